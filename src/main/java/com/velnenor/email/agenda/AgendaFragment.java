/*
 * Shows upcoming calendar events above the message list, one "time  title" line each. The view is
 * a padded TextView built in code. Each onResume reloads the events on a background task
 * registered on mTracker. onDestroyView and clearData cancel those tasks, so a result that arrives
 * late cannot reach a removed or emptied view.
 */
package com.velnenor.email.agenda;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.emailcommon.utility.EmailAsyncTask;

/**
 * The sticky agenda above the message list: today's calendar events, one line each. The message
 * list adds it only while calendar permission is granted.
 */
public class AgendaFragment extends Fragment {

    public static final String TAG = "AgendaFragment";

    /**
     * loadAgenda reads the columns by position: 0 is the title and 1 is the begin time.
     */
    private static final String[] PROJECTION = {
        CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN
    };

    private final EmailAsyncTask.Tracker mTracker = new EmailAsyncTask.Tracker();
    private TextView mAgendaView;

    public static AgendaFragment newInstance() {
        return new AgendaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mAgendaView = new TextView(inflater.getContext());
        // Converts 8 dp to pixels; for example, a density of 2.0 gives 16 px on each side.
        int padding = (int) (8 * inflater.getContext().getResources().getDisplayMetrics().density);
        mAgendaView.setPadding(padding, padding, padding, padding);
        return mAgendaView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAgenda();
    }

    @Override
    public void onDestroyView() {
        mTracker.cancelAll();
        // A task that finishes after this point finds the view null in onSuccess and skips it.
        mAgendaView = null;
        super.onDestroyView();
    }

    /** Empties the agenda, for when the calendar may no longer be read. */
    public void clearData() {
        mTracker.cancelAll();
        if (mAgendaView != null) {
            mAgendaView.setText(null);
        }
    }

    private void loadAgenda() {
        // The background query holds the application context instead of the activity.
        final Context context = getActivity().getApplicationContext();
        new EmailAsyncTask<Void, Void, String>(mTracker) {
            @Override
            protected String doInBackground(Void... params) {
                long now = System.currentTimeMillis();
                StringBuilder sb = new StringBuilder();
                try (Cursor c = CalendarContract.Instances.query(context.getContentResolver(),
                        PROJECTION, now, now + DateUtils.DAY_IN_MILLIS)) {
                    // A null cursor simply leaves the agenda empty.
                    while (c != null && c.moveToNext()) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(DateUtils.formatDateTime(context, c.getLong(1),
                                DateUtils.FORMAT_SHOW_TIME)).append("  ").append(c.getString(0));
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // No calendar access or no calendar provider: the agenda stays empty.
                }
                return sb.toString();
            }

            @Override
            protected void onSuccess(String agenda) {
                if (mAgendaView != null) {
                    mAgendaView.setText(agenda);
                    // An empty result, including the one left after a caught exception, hides the
                    // view instead of showing a blank line.
                    mAgendaView.setVisibility(agenda.isEmpty() ? View.GONE : View.VISIBLE);
                }
            }
        }.executeParallel();
    }
}
