package com.velnenor.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.sonyericsson.email.utils.AccountUtilities;
import com.velnenor.email.R;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

/**
 * Dialog that lets the user pick the mailbox to move messages to.
 *
 * Only one dialog is active at a time: attaching a new one dismisses
 * the previous one.
 */
public class MoveMessageToDialog extends DialogFragment implements
        DialogInterface.OnClickListener {

	/**
	 * Dialog target must implement this interface.
	 */
	public interface Callback {
		/**
		 * Called when user has picked the mailbox to move emails.
		 *
		 * @param newMailboxId id of the picked mailbox
		 * @param messageIds Messages that will be moved
		 */
		void onMoveTo(long newMailboxId, long[] messageIds);
	}

	/**
	 * Keys for the argument bundle written by newInstance and read in onCreate. Arguments survive
	 * fragment recreation, so these values outlive the instance.
	 */
	private static final String SENDING_SCHEDULED = "is_sending";
	private static final String MESSAGE_IDS = "message_ids";

	/**
	 * The current active dialog. This is only used from the UI thread.
	 */
	static MoveMessageToDialog currentDialog;

	private long[] messageIds;
	/**
	 * Set only after MessageChecker finds one account and one mailbox. The mailbox loader reads
	 * both, so it must not start earlier.
	 */
	private long accountId;
	private long mailboxId;
	/**
	 * Set in onDestroy. The posted dismiss and both loader callbacks check it so they don't act on
	 * a destroyed fragment.
	 */
	private boolean destroyed;
	private boolean sending;


	/**
	 * Created in onCreateDialog. onStart, onClick and the cursor callbacks dereference it, so they
	 * rely on onCreateDialog having run first.
	 */
	private MailboxMoveToAdapter adapter;

	/**
	 * Creates a new dialog instance.
	 *
	 * You have to pass your target class as type parameter as it contains supported Callback.
	 *
	 * @param messageIds messages to move.
	 * @param target the target of the dialog.
	 * @param isSending true if at least one message is currently being sent.
	 * @return the new MessageMoveToDialog instance.
	 */
	public static <T extends Fragment & Callback> MoveMessageToDialog newInstance(
			long[] messageIds, final T target, boolean isSending) {
		// An empty array throws here. A null array throws NullPointerException from length.
		if (messageIds.length == 0) {
			throw new IllegalArgumentException();
		}
		if (target == null) {
			throw new IllegalArgumentException();
		}

		MoveMessageToDialog instance = new MoveMessageToDialog();

		Bundle args = new Bundle();
		args.putLongArray(MESSAGE_IDS, messageIds);
		args.putBoolean(SENDING_SCHEDULED, isSending);
		instance.setArguments(args);

		// The target receives onMoveTo from onClick. The request code is not read anywhere here.
		instance.setTargetFragment(target, 0);
		return instance;
	}

	/**
	 * The dismiss runs on a later main-thread turn. By then the fragment may be destroyed, hence
	 * the destroyed check.
	 */
	private void scheduleDismiss() {
		Utility.getMainThreadHandler().post(this::dismissIfNotDestroyed);
	}

	private void dismissIfNotDestroyed() {
		if (!destroyed) {
			// Allows state loss because the posted run may happen after the instance state was
			// saved.
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (currentDialog != null) {
			// Dismiss any dialog this new dialog replaces
			currentDialog.scheduleDismiss();
		}
		// onDetach clears this only when it still points here, so an older dialog detaching late
		// cannot unregister a newer one.
		currentDialog = this;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The toast does not stop the move: onMoveTo is still called when sending is true.
		dismiss();
		if (sending) {
			Utility.showToast(getActivity(), R.string.cannot_edit_move_sending_email_toast);
		}
		// which is the clicked row position; the adapter maps it to the mailbox id.
		long newMailboxId = adapter.getItemId(which);
		((Callback) getTargetFragment()).onMoveTo(newMailboxId, messageIds);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Logging.PROTOCOL_LOGGING) {
			String target = String.valueOf(getTargetFragment());
			Elog.verbose(MoveMessageToDialog.class, "onCreate  target=" + target);
		}
		super.onCreate(savedInstanceState);

		messageIds = getArguments().getLongArray(MESSAGE_IDS);

        sending = getArguments().getBoolean(SENDING_SCHEDULED);
	}

    /**
     * Result of MessageChecker. A -1 in either field means the messages can't be moved.
     */
    private static class IdContainer {
        private final long accountId;
        private final long mailboxId;

        private IdContainer(long accountId, long mailboxId) {
            this.accountId = accountId;
            this.mailboxId = mailboxId;
        }
    }

    /**
     * Loader that reads each message, its account and its mailbox from the provider through
     * checkMessages.
     */
    private static class MessageChecker extends AsyncTaskLoader<IdContainer> {
        private final Activity activity;
        private final long[] messageIds;

        /**
         * Creates an AsyncTask that checks messages.
         * @param activity the current activity
         * @param messageIds the message ids to check move status for
         */
        public MessageChecker(Activity activity, long[] messageIds) {
            super(activity);
            this.activity = activity;
            this.messageIds = messageIds;
        }

        @Override
        public IdContainer loadInBackground() {
            return checkMessages();
        }

        /**
         * Checks that all target messages belong to the same account and mailbox,
         * that the account supports moving and that the mailbox may be moved from.
         * Shows a toast and returns -1 ids if not.
         * @return tuple account id and mailbox id
         */
        public IdContainer checkMessages() {
            Context context = getContext();
            // result holds the account id and stays -1 until the first message that loads.
            // Example: ids {10, 11}, both in account 3 and mailbox 7, give (3, 7). If 11 is in
            // mailbox 8, the result is (-1, -1) plus a toast.
            long result = -1;
            long mailboxID = -1;
            for (long messageId : messageIds) {
                EmailContent.Message message = EmailContent.Message.loadById(context, messageId);
                // Messages that fail to load are skipped. If none load, (-1, -1) is returned with
                // no toast.
                if (message != null) {
                    if (result == -1) {
                        result = message.accountKey;
                        Account account = Account.loadById(context, result);
                        if (account == null || !AccountUtilities.isEasOrImap(account, context)) {
                            // Moving is not supported for this account
                            result = -1;
                            Utility.showToast(activity, R.string.cannot_move_protocol_not_supported_toast);
                            break;
                        }
                        mailboxID = message.mailboxKey;
                        Mailbox mailbox = Mailbox.loadById(context, mailboxID);
                        // A mailbox that fails to load does not block the move; only a loaded
                        // mailbox that refuses canMoveFrom does.
                        if (mailbox != null && !mailbox.canMoveFrom()) {
                            // Special mailbox, moving from it is not supported
                            result = -1;
                            mailboxID = -1;
                            Utility.showToast(activity, R.string.cannot_move_special_mailboxes_toast);
                            break;
                        }
                    } else if (result != message.accountKey || mailboxID != message.mailboxKey) {
                        // Multiple accounts or account/mailbox pair involved, not supported
                        result = -1;
                        mailboxID = -1;
                        Utility.showToast(activity, R.string.cannot_move_multiple_accounts_toast);
                        break;
                    }
                }
            }
            return new IdContainer(result, mailboxID);
        }

        @Override
        protected void onStartLoading() {
            cancelLoad();
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            stopLoading();
        }
    }

    private class MessageCheckerCallback implements LoaderManager.LoaderCallbacks<IdContainer> {

        @Override
        public Loader<IdContainer> onCreateLoader(int id, Bundle args) {
            return new MessageChecker(getActivity(), messageIds);
        }

        @Override
        public void onLoadFinished(Loader<IdContainer> loader, IdContainer data) {
            if (destroyed) {
                return;
            }
            // Any -1 closes the dialog. The toast, if any, was already shown by checkMessages.
            if (data == null || data.accountId == -1 || data.mailboxId == -1) {
                // Messages can't be moved
                scheduleDismiss();
            } else {
                accountId = data.accountId;
                mailboxId = data.mailboxId;
                // The mailbox list can only start now, because its loader needs accountId and
                // mailboxId.
                getLoaderManager().initLoader(4, null, new MailboxesLoaderCallbacks());
            }
        }

        @Override
        public void onLoaderReset(Loader<IdContainer> loader) {
            // Unused
        }
    }

    private class MailboxesLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return MailboxMoveToAdapter.createLoader(
                    getActivity().getApplicationContext(), accountId, mailboxId);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor so the adapter doesn't keep one the loader is releasing.
            adapter.swapCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (destroyed) {
                return;
            }
            // Only the first cursor shows the dialog; later reloads just swap data.
            boolean firstTime = adapter.getCursor() == null;
            adapter.swapCursor(data);
            // The dialog was hidden while loading, show it now
            if (getDialog() != null && firstTime && isAdded()) {
                getDialog().show();
            }
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.move_to_folder_dialog_title));
		adapter = new MailboxMoveToAdapter(builder.getContext());
		// A click on a row reaches onClick with the row position.
		builder.setSingleChoiceItems(adapter,
				// no item checked
				-1, this);

        // Check the messages first, then load the related mailboxes
        getLoaderManager().initLoader(5, null, new MessageCheckerCallback());

		return builder.create();
	}

	/**
	 * Clean up hook.
	 */
	@Override
	public void onDestroy() {
        // Set before super so that callbacks arriving during or after destruction already see it.
        destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (currentDialog == this) {
		    currentDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Check if the target fragment has gone away
		Fragment target = getTargetFragment();
		// A target that is no longer added is not called with onMoveTo; the dialog closes instead.
		if (target != null && !target.isAdded()) {
			dismiss();
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        // If we are in loading state hide the dialog until loading is finished
        if (adapter.getCursor() == null) {
            // Pairs with the show in MailboxesLoaderCallbacks. If the messages can't be moved, the
            // dialog is dismissed without ever being shown.
            getDialog().hide();
        }
    }
}
