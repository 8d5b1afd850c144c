/*
 * List adapter that turns proposed schedule times into view models once, at construction, and
 * renders each as an icon, label and time row. Extra rows can be appended with addEntry, and
 * clicks are resolved by position through getEntry.
 */
package com.velnenor.email.schedule.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.email.R;

import java.util.ArrayList;
import java.util.List;

class ScheduleAdapter extends BaseAdapter {

    /**
     * Precomputed display data for one row; timeMillis is the value passed on when the row is
     * chosen.
     */
    static class ProposedTimeEntryVM {
        final int iconRes;
        final String text;
        final String timeText;
        final long timeMillis;

        public ProposedTimeEntryVM(int iconRes, String text,
                                       String timeText, long timeMillis) {
            this.iconRes = iconRes;
            this.text = text;
            this.timeText = timeText;
            this.timeMillis = timeMillis;
        }
    }

    final List<ProposedTimeEntryVM> entries = new ArrayList<>();
    final LayoutInflater inflater;

    public ScheduleAdapter(Context context, List<ScheduleTimeStrategy.ProposedTimeEntry> entries) {
        for (ScheduleTimeStrategy.ProposedTimeEntry e : entries) {
            this.entries.add(e.toViewModel());
        }

        this.inflater = LayoutInflater.from(context);
    }

    public ProposedTimeEntryVM getEntry(int position) {
        return entries.get(position);
    }

    /**
     * notifyDataSetChanged makes an attached list refresh so the new row appears.
     */
    void addEntry(ProposedTimeEntryVM entry) {
        entries.add(entry);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so a fresh row is inflated on every call.
        final View listItem = inflater.inflate(R.layout.schedule_list_item, parent, false);
        ((ImageView) listItem.findViewById(R.id.schedule_item_icon)).setImageResource(
                getEntry(position).iconRes);
        ((TextView) listItem.findViewById(R.id.schedule_item_text)).setText(
                getEntry(position).text);
        ((TextView) listItem.findViewById(R.id.schedule_item_time)).setText(
                getEntry(position).timeText);

        return listItem;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
