package com.velnenor.email.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.sonyericsson.email.ui.AppListPreference;
import com.velnenor.email.R;

/**
 * DialogFragment for AppListPreference.
 */
public class AppListPreferenceDialogFragment extends ListPreferenceDialogFragmentCompat {

    /**
     * Create a new instance of the AppListPreferenceDialogFragment.
     *
     * @param preference The preference that the fragment is associated with
     * @return The AppListPreferenceDialogFragment instance
     */
    public static AppListPreferenceDialogFragment newInstance(AppListPreference preference) {
        // The base preference dialog fragment finds its preference through the "key" argument, so
        // this name must stay "key".
        AppListPreferenceDialogFragment fragment = new AppListPreferenceDialogFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", preference.getKey());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        AppListPreference preference = (AppListPreference)getPreference();
        // findIndexOfValue gives -1 for a value that is not among the entries, and then no row is
        // shown checked.
        AppArrayAdapter adapter = new AppArrayAdapter(getContext(),
                R.layout.app_preference_item, preference.getEntries(), preference.getIcons(),
                preference.findIndexOfValue(preference.getValue()));
        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * ArrayAdapter for the application list in the preference.
     */
    public class AppArrayAdapter extends ArrayAdapter<CharSequence> {

        /**
         * Indexed by list position, so it must have at least as many elements as there are
         * entries.
         */
        private final Drawable[] icons;
        private final LayoutInflater inflater;
        private final int selectedIndex;
        private final int layoutRes;

        /**
         * AppArrayAdapter constructor
         *
         * @param context The Context that is needed to build the list
         * @param layoutRes The layout for the elements
         * @param entries Array of the name of the entries
         * @param icons Array of the icon drawables of the applications in the entries array
         * @param selectedIndex Integer value of the application which is selected
         */
        public AppArrayAdapter(Context context, int layoutRes, CharSequence[] entries,
                Drawable[] icons, int selectedIndex) {
            super(context, layoutRes, entries);
            this.selectedIndex = selectedIndex;
            this.icons = icons;
            inflater = LayoutInflater.from(context);
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(layoutRes, parent, false);
            }
            // The holder is stored under the layout id as the tag key. The instanceof check gives
            // rows that carry no holder a new one.
            Object tag = row.getTag(layoutRes);
            ViewHolder holder = tag instanceof ViewHolder ? (ViewHolder) tag : null;
            if (holder == null) {
                holder = new ViewHolder(row);
                row.setTag(layoutRes, holder);
            }
            holder.label.setText(getItem(position));
            // Both states are set because a recycled row keeps the checked state of its previous
            // position.
            if (position == selectedIndex) {
                holder.label.setChecked(true);
            } else {
                holder.label.setChecked(false);
            }
            holder.icon.setImageDrawable(icons[position]);
            return row;
        }
    }

    /**
     * ViewHolder for faster access of the elements in the list views
     */
    private static class ViewHolder {
        final ImageView icon;
        final CheckedTextView label;

        /**
         * ViewHolder constructor.
         * Will initialize the holders views
         */
        public ViewHolder(View row) {
            label = (CheckedTextView) row.findViewById(R.id.app_label);
            icon = (ImageView) row.findViewById(R.id.app_image);
        }
    }
}
