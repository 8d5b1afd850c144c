/*
 * Shows a dialog that lists one account's quick responses and passes the tapped text to a
 * callback. newInstance stores the account in the arguments and sets an optional target fragment.
 * onCreateDialog starts a QuickResponseFinder task that fills a ListView, passing this fragment to
 * it. When a row is clicked, onItemClick gives the row text to the target fragment, or to the
 * hosting activity if there is none, and then dismisses. onDestroy cancels the tracker, so a
 * pending load stops along with the dialog.
 */
package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velnenor.email.R;
import com.velnenor.email.activity.setup.AccountSettingsEditQuickResponsesFragment;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.utility.EmailAsyncTask;

public class InsertQuickResponseDialog extends DialogFragment
        implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    public interface Callback {
        void onQuickResponseSelected(CharSequence text);
    }

    private EmailAsyncTask.Tracker tracker;
    private ListView listView;

    /**
     * The target fragment takes priority over the activity. A ClassCastException is thrown if the
     * chosen one does not implement Callback.
     */
    private Callback getCallback() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            return (Callback) targetFragment;
        } else {
            return (Callback) getActivity();
        }
    }

    public static InsertQuickResponseDialog newInstance(Fragment targetFragment,
            Account account) {
        InsertQuickResponseDialog dialog = new InsertQuickResponseDialog();

        if (targetFragment != null) {
            // Checking here makes a wrong target fail when the dialog is created, not at the first
            // click.
            if (!(targetFragment instanceof Callback)) {
                throw new ClassCastException(targetFragment.toString()
                        + " must implement Callback");
            }
            dialog.setTargetFragment(targetFragment, 0);
        }

        Bundle args = new Bundle();
        // onCreateDialog reads the account back under this same key.
        args.putParcelable("account", account);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button is handled; cancel also fires any cancel listener.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity context = getActivity();

        // sanity check
        if (getTargetFragment() != null && !(context instanceof Callback)) {
            throw new ClassCastException(getActivity().toString() + " must implement Callback");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        listView = new ListView(context);
        Account account = getArguments().getParcelable("account");
        // A new tracker is made for each dialog that is created, and onDestroy cancels it.
        tracker = new EmailAsyncTask.Tracker();
        (new AccountSettingsEditQuickResponsesFragment.QuickResponseFinder(
                tracker,
                account.id,
                listView,
                context,
                null,
                this,
                false)).execute();
        builder.setTitle(getResources().getString(R.string.
                message_compose_insert_quick_response_list_title))
                .setView(listView)
                .setNegativeButton(R.string.cancel_action, this);

        return builder.create();
    }

    @Override
    public void onDestroy() {
        tracker.cancelAll();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // arg2 is the clicked position. The item's toString() is the text handed to the callback.
        getCallback().onQuickResponseSelected(listView.getItemAtPosition(arg2).toString());
        dismiss();
    }
}
