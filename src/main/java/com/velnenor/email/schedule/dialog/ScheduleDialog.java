/*
 * Dialog fragment that lets the user pick when to send the messages whose ids it was created with,
 * either from a list of proposed times or through a custom date and time pane. onCreate builds the
 * list adapter from DefaultScheduleTimeStrategy, appends a custom-time row marked with timeMillis
 * -1, and restores the selected date and pane state. onViewCreated then wires the list and calls
 * bindViews for the custom pane. Picking a proposal or confirming the custom time dismisses the
 * dialog and reports the ids and timestamp to the parent fragment through Callback. Picker results
 * arrive in onDateSet and onTimeSet, which accept only future values.
 */
package com.velnenor.email.schedule.dialog;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.R;
import com.velnenor.email.activity.DatePickerDialogFragment;
import com.velnenor.email.activity.TimePickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScheduleDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    public interface Callback {
        /**
         * No-op callback used when the dialog has no parent fragment, so notifyCallback never
         * needs a null check.
         */
        Callback NONE = new Callback() {
            @Override
            public void onTimeSelected(long[] messageIds, long timestamp) {
                // Do nothing.
            }
        };

        void onTimeSelected(long[] messageIds, long timestamp);
    }

    private static final String TAG = "ScheduleDialog";
    private static final String KEY_MESSAGE_IDS = TAG + "MESSAGE_IDS";
    private static final String KEY_CUSTOM_TIME = TAG + "CUSTOM_TIME";
    private static final String KEY_CUSTOM_TIME_PICKING = TAG + "CUSTOM_TIME_PICKING";

    private Date selectedDate;
    private long[] messageIds;

    /**
     * The cast throws ClassCastException if the parent fragment does not implement Callback;
     * getOrShow enforces this through its type bound.
     */
    private Callback getCallback() {
        Callback ret = (Callback) getParentFragment();
        return ret == null ? Callback.NONE : ret;
    }

    /**
     * The ids travel in the arguments bundle so they are available again when the framework
     * recreates the fragment.
     */
    private static ScheduleDialog newInstance(long[] messageIds) {
        ScheduleDialog dialog = new ScheduleDialog();
        Bundle args = new Bundle(1);
        args.putLongArray(KEY_MESSAGE_IDS, messageIds);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Looks up an existing dialog by tag in the fragment's child manager, so repeated calls return
     * the shown instance instead of stacking a second one; in that case the passed messageIds are
     * not applied.
     */
    public static <T extends Fragment & Callback> ScheduleDialog getOrShow(long[] messageIds, T fragment) {
        FragmentManager fm = fragment.getChildFragmentManager();
        ScheduleDialog scheduleDialog = (ScheduleDialog) fm.findFragmentByTag(TAG);
        if (scheduleDialog == null) {
            scheduleDialog = ScheduleDialog.newInstance(messageIds);
            scheduleDialog.show(fm, TAG);
        }

        return scheduleDialog;
    }

    /**
     * Relies on getDialog() being non-null, which holds once the dialog has been created, as in
     * onViewCreated and showCustomTime.
     */
    private void setDialogTitle(int titleRes) {
        getDialog().setTitle(titleRes);
    }

    private void notifyCallback(long[] messageIds, long time) {
        getCallback().onTimeSelected(messageIds, time);
    }

    private ListView listView;
    private View customTimeLayout;
    private TextView timeView, dateView;

    private ScheduleAdapter adapter;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private boolean is24Hour;
    private boolean customTimeShowing;

    /**
     * Must run after onViewCreated has found customTimeLayout, since every lookup here goes
     * through it.
     */
    private void bindViews() {
        dateView = (TextView) customTimeLayout.findViewById(R.id.schedule_dialog_set_date);
        timeView = (TextView) customTimeLayout.findViewById(R.id.schedule_dialog_set_time);

        customTimeLayout.findViewById(R.id.schedule_dialog_confirm_custom_time).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the current selectedDate, which onDateSet and onTimeSet replace
                        // only with a future time.
                        dismiss();
                        notifyCallback(messageIds, selectedDate.getTime());
                    }
                });

        timeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker is seeded with the current selection; the chosen hour and minute are
                // applied in onTimeSet.
                Calendar time = Calendar.getInstance();
                time.setTime(selectedDate);
                TimePickerDialogFragment frag = TimePickerDialogFragment.newInstance(
                        null,
                        time.get(Calendar.HOUR_OF_DAY),
                        time.get(Calendar.MINUTE),
                        is24Hour,
                        0);
                frag.show(getChildFragmentManager(), "TimePickerDialogFrag");
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar date = Calendar.getInstance();
                date.setTime(selectedDate);
                DatePickerDialogFragment frag = DatePickerDialogFragment.newInstance(
                        null,
                        date.get(Calendar.YEAR),
                        date.get(Calendar.MONTH),
                        date.get(Calendar.DAY_OF_MONTH),
                        0);
                frag.show(getChildFragmentManager(), "TimePickerDialogFrag");
            }
        });

        // After a restore the custom pane is already visible without showCustomTime having run, so
        // its texts are filled here.
        if (customTimeShowing) {
            updateTimeTexts();
        }
    }

    private void showCustomTime() {
        customTimeShowing = true;
        customTimeLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        setDialogTitle(R.string.schedule_dialog_title_custom_time);

        updateTimeTexts();
    }

    private void updateTimeTexts() {
        dateView.setText(dateFormat.format(selectedDate.getTime()));
        timeView.setText(timeFormat.format(selectedDate.getTime()));
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScheduleTimeStrategy scheduleStrategy = new DefaultScheduleTimeStrategy(getContext());

        FragmentActivity activity = getActivity();

        // Proposals are computed once, relative to the moment the dialog is created.
        adapter = new ScheduleAdapter(activity, scheduleStrategy.proposeTimes(new Date()));

        // Add custom time option
        ScheduleAdapter.ProposedTimeEntryVM customTimeEntry = new ScheduleAdapter.ProposedTimeEntryVM(
                R.drawable.ic_schedule, getString(R.string.schedule_dialog_custom_time), "", -1);
        // timeMillis -1 marks this row as the custom-time entry; the list click handler checks for
        // it.
        adapter.addEntry(customTimeEntry);
        final Bundle arguments = getArguments();
        messageIds = arguments.getLongArray(KEY_MESSAGE_IDS);
        // A missing id array is rejected at once rather than failing later on confirmation.
        if (messageIds == null) {
            throw new IllegalStateException("Array is null.");
        }

        is24Hour = DateFormat.is24HourFormat(activity);
        dateFormat = new SimpleDateFormat(Utilities.getBestDatePattern("EEE, MMM d"));
        timeFormat = new SimpleDateFormat(Utilities.getBestDatePattern(is24Hour ? "H:mm"
                : "h:mm"));

        // The default custom time is the next whole hour; a saved value replaces it after
        // recreation.
        selectedDate = scheduleStrategy.getDefaultTime(new Date());

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_CUSTOM_TIME)) {
                long time = savedInstanceState.getLong(KEY_CUSTOM_TIME);
                selectedDate = new Date(time);
            }
            customTimeShowing = savedInstanceState.getBoolean(KEY_CUSTOM_TIME_PICKING, false);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.schedule_dialog, null);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        final Calendar calendar = Calendar.getInstance();
        // Only year, month and day change; the hour, minute and second of the current selection
        // are kept. Example: a selection of 15:00 tomorrow with yesterday picked gives 15:00
        // yesterday, which is in the past, so a toast is shown and the selection stays unchanged.
        calendar.setTime(selectedDate);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        final Date newDate = calendar.getTime();

        if (newDate.getTime() < System.currentTimeMillis()) {
            Toast.makeText(getActivity(), R.string.schedule_choose_date_in_the_future,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        selectedDate = newDate;
        updateTimeTexts();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate, so a recreation keeps the custom selection and
        // which pane was showing.
        outState.putLong(KEY_CUSTOM_TIME, selectedDate.getTime());
        outState.putBoolean(KEY_CUSTOM_TIME_PICKING, customTimeShowing);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        final Calendar calendar = Calendar.getInstance();
        // Only hour and minute change, keeping the selected day; seconds and milliseconds carry
        // over from selectedDate.
        calendar.setTime(selectedDate);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        final Date newDate = calendar.getTime();

        if(newDate.getTime() < System.currentTimeMillis()) {
            Toast.makeText(getActivity(), R.string.schedule_choose_time_in_the_future, Toast.LENGTH_SHORT).show();
            return;
        }
        selectedDate = newDate;
        updateTimeTexts();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setDialogTitle(R.string.schedule_dialog_title);

        View dialogRootView = getView();
        if (dialogRootView == null) {
            return;
        }

        customTimeLayout = dialogRootView.findViewById(R.id.schedule_dialog_custom_time_layout);
        // Visibility follows customTimeShowing, so a recreated dialog reopens on the pane it was
        // left on.
        customTimeLayout.setVisibility(customTimeShowing ? View.VISIBLE : View.GONE);

        listView = (ListView) dialogRootView.findViewById(R.id.schedule_dialog_proposed_times_list);
        listView.setVisibility(customTimeShowing ? View.GONE : View.VISIBLE);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {

                final ScheduleAdapter.ProposedTimeEntryVM ptev = adapter.getEntry(i);
                // The -1 sentinel from onCreate opens the custom pane; any other row sends its
                // precomputed time immediately.
                if (ptev.timeMillis == -1) {
                    showCustomTime();
                } else {
                    dismiss();
                    notifyCallback(messageIds, ptev.timeMillis);
                }
            }
        });

        // Called last because bindViews needs customTimeLayout, which is found above.
        bindViews();
    }
}
