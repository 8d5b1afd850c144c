/*
 * Dialog fragment that shows a time or date picker for one of four start/end buttons and reports
 * the choice to its hosting activity. A caller builds it with the matching newInstance, and those
 * arguments survive recreation. onAttach binds the activity as listener, onCreateDialog reads the
 * button type and values, and the picker callbacks forward the result tagged with that type.
 */
package com.velnenor.email.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

public class DateOrTimePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener,
  TimePickerDialog.OnTimeSetListener {
  /** Dialog date/time set call back */
  public interface OnDateTimeListener {
    void onDateSet(ButtonType type, int year, int month, int day);

    void onTimeSet(ButtonType type, int hour, int minute);
  }

  /** Button type */
  public enum ButtonType {
    START_TIME, END_TIME, START_DATE, END_DATE
  }

  private static final String BUTTON_TYPE = "button_type";
  private static final String YEAR = "year";
  private static final String MONTH = "month";
  private static final String MONTH_DAY = "month_day";
  private static final String HOUR = "hour";
  private static final String MINUTE = "minute";
  private ButtonType mButtonType;
  private OnDateTimeListener mCallback;

  /**
   * Time variant: hours in 24-hour form plus minutes; the date keys stay unset.
   */
  public static DateOrTimePicker newInstance(ButtonType type, int hours, int minutes) {
    DateOrTimePicker frag = new DateOrTimePicker();
    Bundle args = new Bundle();
    args.putInt(HOUR, hours);
    args.putInt(MINUTE, minutes);
    args.putSerializable(BUTTON_TYPE, type);
    frag.setArguments(args);
    return frag;
  }

  /**
   * Date variant; the month goes to DatePickerDialog unchanged, so it uses that dialog's
   * zero-based months, e.g. 0 for January.
   */
  public static DateOrTimePicker newInstance(ButtonType type, int year, int month, int day) {
    DateOrTimePicker frag = new DateOrTimePicker();
    Bundle args = new Bundle();
    args.putInt(YEAR, year);
    args.putInt(MONTH, month);
    args.putInt(MONTH_DAY, day);
    args.putSerializable(BUTTON_TYPE, type);
    frag.setArguments(args);
    return frag;
  }

  @Override public void onAttach(Activity activity) {
    try {
      // The host activity must implement OnDateTimeListener; otherwise the cast fails and a new
      // exception naming the activity is thrown.
      mCallback = (OnDateTimeListener) activity;
    } catch (ClassCastException cce) {
      throw new ClassCastException(activity.toString() + " must implement OnDateTimeListener");
    }
    super.onAttach(activity);
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = this.getArguments();
    // The listener is the attached activity, so it also serves as the dialog's context.
    Context context = (Context) mCallback;

    mButtonType = (ButtonType) args.getSerializable(BUTTON_TYPE);
    switch (mButtonType) {
      case END_TIME:
      case START_TIME:
        int hours24 = args.getInt(HOUR);
        int minutes = args.getInt(MINUTE);
        // Only the display follows the device's 12/24-hour setting; the callback still receives an
        // hour from 0 to 23.
        return new TimePickerDialog(context, this, hours24, minutes,
          DateFormat.is24HourFormat(context));
      case END_DATE:
      case START_DATE:
        int year = args.getInt(YEAR);
        int month = args.getInt(MONTH);
        int day = args.getInt(MONTH_DAY);
        return new DatePickerDialog(context, this, year, month, day);
      default:
        return super.onCreateDialog(savedInstanceState);
    }
  }

  @Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    // mButtonType is set in onCreateDialog, before any picker callback, so the listener learns
    // which button the value belongs to.
    mCallback.onDateSet(mButtonType, year, monthOfYear, dayOfMonth);
  }

  @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    mCallback.onTimeSet(mButtonType, hourOfDay, minute);
  }
}
