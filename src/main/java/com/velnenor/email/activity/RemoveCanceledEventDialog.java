/*
 * Asks with a yes/no dialog whether a canceled meeting should be removed from the calendar and
 * reports a yes to the target fragment through Callback. showDialog() is the entry point and
 * creates nothing when a fragment with the dialog's tag is already in the fragment manager.
 */
package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velnenor.email.R;

/**
 * Dialog asking whether to remove a canceled meeting from the calendar.
 */
public class RemoveCanceledEventDialog extends DialogFragment {
  public interface Callback {
      void onRemoveConfirmed();
  }

  private class MeetingDialogListener implements DialogInterface.OnClickListener {

	public MeetingDialogListener() {
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonClicked) {
	    // Only the positive button uses this listener; the negative button has no listener and
	    // just closes the dialog.
	    getCallback().onRemoveConfirmed();
	}
  }

  private Callback getCallback() {
      final Fragment targetFragment = getTargetFragment();
      // Without a target fragment a no-op callback is returned, so a click does nothing instead of
      // failing.
      return targetFragment != null ? (Callback)targetFragment : new EmptyCallback();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
          .setPositiveButton(R.string.email_strings_dialog_btn_yes_txt,
                  new MeetingDialogListener())
          .setNegativeButton(R.string.email_strings_dialog_btn_no_txt, null)
          .setTitle(R.string.email_strings_ics_note_popup_title_txt)
          .setMessage(R.string.eas_strings_dialog_remove_from_calendar_content_txt)
          .create();
  }

  /**
   * Private so that callers go through showDialog, which avoids duplicate dialogs.
   */
  private static <T extends Fragment & Callback> RemoveCanceledEventDialog newInstance(
          T target) {
      RemoveCanceledEventDialog dialog = new RemoveCanceledEventDialog();
      dialog.setTargetFragment(target, 0 /* requestCode */);
      return dialog;
  }

  public static <T extends Fragment & Callback> void showDialog(FragmentManager fm, T target) {
      // A second call while a dialog with this tag is registered adds nothing.
      if (!isShowing(fm)) {
          newInstance(target).show(fm, "RemoveCanceledEventDialog");
      }
  }

  private static boolean isShowing(FragmentManager fm) {
      return (fm.findFragmentByTag("RemoveCanceledEventDialog") != null);
  }

  private static class EmptyCallback implements Callback {
      public EmptyCallback() {
      }
      // Do nothing.
      @Override
      public void onRemoveConfirmed() {
      }
  }
}
