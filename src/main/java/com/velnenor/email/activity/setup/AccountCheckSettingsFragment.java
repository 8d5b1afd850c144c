/*
 * Checks the setup account's server settings off the main thread and reports the outcome. runCheck
 * shows the progress dialog and starts a CheckTask built from SetupData.getAccount() and the mode
 * bits. The task runs autodiscover, or the incoming check and then the outgoing check, and hands
 * any MessagingException to onCheckDone on the main thread. onCheckDone dismisses the progress
 * dialog, may show an ErrorDialogFragment, sends result 0 or 1 to the target
 * AccountServerBaseFragment or else to the activity's Callbacks, and then removes this fragment.
 * mMode and mTask are the state shared across these steps, and mTask also stops a second check
 * from starting while one is running.
 */
package com.velnenor.email.activity.setup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.sonyericsson.email.utils.Protocol;
import com.velnenor.email.MessagingExceptionStrings;
import com.velnenor.email.R;
import com.velnenor.email.mail.Sender;
import com.velnenor.email.mail.Store;
import com.velnenor.email.service.EmailServiceUtils;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.emailcommon.service.HostAuthCompat;
import com.velnenor.emailcommon.service.IEmailService;
import com.velnenor.exchange.eas.EasAutoDiscover;
import com.velnenor.exchange.eas.EasFolderSync;
import com.velnenor.mail.log.Elog;

/**
 * Headless fragment that checks the server settings of the setup account against the servers:
 * the incoming store, the outgoing sender, or Exchange through the EAS service. Mode bits:
 * 1 incoming, 2 outgoing, 4 Exchange autodiscover. Shows a progress dialog while it runs and the
 * error of a failed check, then reports result 0 (ok) or 1 (failed) to its target fragment
 * (AccountServerBaseFragment) or, without one, to the activity (Callbacks).
 */
public class AccountCheckSettingsFragment extends Fragment {
    private static final String ARG_MODE = "AccountCheckSettingsFragment.mode";
    static final String PROGRESS_TAG = "AccountCheckSettingsFragment.progress";
    static final String ERROR_TAG = "AccountCheckSettingsFragment.error";

    /**
     * The activity, when there is no target fragment. The activities name these methods
     * differently, so each pair is joined and an activity implements one name of each.
     */
    public interface Callbacks {
        default void onCheckSettingsResult(int result) {
            onSettingsCheckDone(result);
        }
        default void onSettingsCheckDone(int result) {
            onCheckSettingsResult(result);
        }
        /** Autodiscover ended: result 0 with the server settings found. */
        default void onCheckSettingsError(int result, HostAuth hostAuth) {
            onAuthResult(result, hostAuth);
        }
        default void onAuthResult(int result, HostAuth hostAuth) {
            onCheckSettingsError(result, hostAuth);
        }
        default void setFinished(boolean finished) {
            onCheckingChanged(!finished);
        }
        default void onCheckingChanged(boolean checking) {
            setFinished(!checking);
        }
    }

    /**
     * The mode bits of the check, read from the arguments in onCreate and replaced by startCheck.
     */
    private int mMode;
    /**
     * Null until the first check starts; onStart and runCheck use it to tell whether a check was
     * started or is still running.
     */
    private CheckTask mTask;

    public static AccountCheckSettingsFragment newInstance(int mode, Fragment target) {
        AccountCheckSettingsFragment f = new AccountCheckSettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        f.setArguments(args);
        // The mode also serves as the request code, and the target is what onCheckDone reports to;
        // with a null target, the activity's Callbacks receive the result.
        f.setTargetFragment(target, mode);
        return f;
    }

    /** Runs the check again, for a checker that is already added. */
    public void startCheck(int mode, AccountServerBaseFragment target) {
        // runCheck returns at once while an earlier task is unfinished, so this starts a new check
        // only after the previous one has ended.
        mMode = mode;
        setTargetFragment(target, mode);
        runCheck();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = getArguments().getInt(ARG_MODE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the first start runs a check; on later starts the fragment keeps the task it has,
        // so coming back to the activity does not check again.
        if (mTask == null) {
            runCheck();
        }
    }

    private void runCheck() {
        // A pending or running task blocks a new one, while a FINISHED task may be replaced, which
        // is how startCheck runs again.
        if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        Callbacks callbacks = getCallbacks();
        if (callbacks != null) {
            callbacks.onCheckingChanged(true);
        }
        new ProgressDialogFragment().show(getFragmentManager(), PROGRESS_TAG);
        // The account object that is current when the check begins, and the mode at that moment,
        // are copied into the task.
        mTask = new CheckTask(getActivity().getApplicationContext(), SetupData.getAccount(), mMode);
        // The thread pool executor lets this check run alongside other AsyncTasks instead of
        // queueing behind them on the serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Callbacks getCallbacks() {
        // A target fragment takes precedence: while one is set, the activity is never called, even
        // if it implements Callbacks.
        return (getTargetFragment() == null && getActivity() instanceof Callbacks)
                ? (Callbacks) getActivity() : null;
    }

    private void onCheckDone(MessagingException error, HostAuth found) {
        // A fragment that is no longer attached has no fragment manager or activity to report to,
        // so its result is dropped.
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        DialogFragment progress = (DialogFragment) fm.findFragmentByTag(PROGRESS_TAG);
        if (progress != null) {
            // Allowing state loss here and in the commits below matters because the task may
            // finish after the activity has saved its state.
            progress.dismissAllowingStateLoss();
        }
        // Any error at all counts as failure 1; the kind of error only decides which dialog or
        // handler is used.
        int result = (error == null) ? 0 : 1;
        Fragment target = getTargetFragment();
        AccountServerBaseFragment serverFragment = (target instanceof AccountServerBaseFragment)
                ? (AccountServerBaseFragment) target : null;
        if (error != null) {
            Elog.warn(AccountCheckSettingsFragment.class, "settings check failed: " + error);
            // With a server fragment and a required client certificate, the fragment handles it as
            // error 3 and no dialog appears; without a server fragment, that error falls through
            // to the generic dialog.
            if (serverFragment != null
                    && error.getExceptionType() == MessagingException.CLIENT_CERTIFICATE_REQUIRED) {
                serverFragment.handleSetupError(3);
            } else if ((mMode & 4) == 0) {
                fm.beginTransaction().add(ErrorDialogFragment.newInstance(
                        MessagingExceptionStrings.getFormattedErrorString(getActivity(), error,
                        SetupData.getAccount().getEmailAddress())), ERROR_TAG).commitAllowingStateLoss();
            }
        }
        Callbacks callbacks = getCallbacks();
        // Autodiscover also passes on the settings it found, and found is null on failure because
        // autoDiscover throws before mFound is set. For example, mode 4 with a server fragment
        // leads to forwardHostAuth(0, found) on success.
        if ((mMode & 4) != 0) {
            if (serverFragment != null) {
                serverFragment.forwardHostAuth(result, found);
            } else if (callbacks != null) {
                callbacks.onCheckSettingsError(result, found);
            }
        } else if (serverFragment != null) {
            // Other modes pass the mode back, so the screen knows whether incoming (1), outgoing
            // (2) or both (3) were checked.
            serverFragment.onCheckSettingsComplete(result, mMode);
        } else if (callbacks != null) {
            callbacks.onCheckSettingsResult(result);
        }
        if (callbacks != null) {
            // Sent after the result in every case, so the activity gets the result before checking
            // is marked as over.
            callbacks.onCheckingChanged(false);
        }
        // The checker removes itself after each check, so startCheck only works while it is still
        // added.
        fm.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    private class CheckTask extends AsyncTask<Void, Void, MessagingException> {
        private final Context mAppContext;
        private final Account mAccount;
        private final int mCheckMode;
        private HostAuth mFound;

        CheckTask(Context context, Account account, int mode) {
            mAppContext = context;
            mAccount = account;
            mCheckMode = mode;
        }

        @Override
        protected MessagingException doInBackground(Void... params) {
            try {
                // The incoming HostAuth decides the protocol even for an outgoing-only check.
                HostAuth recv = mAccount.getOrCreateHostAuthRecv(mAppContext);
                boolean eas = Protocol.isEas(mAppContext, recv.mProtocol);
                // Bit 4 takes priority over the others: mode 5 runs only autodiscover and skips
                // the incoming check.
                if ((mCheckMode & 4) != 0) {
                    mFound = autoDiscover(recv);
                    return null;
                }
                if ((mCheckMode & 1) != 0) {
                    if (eas) {
                        validateExchange(recv);
                    } else {
                        Store.getInstance(recv, mAppContext).checkSettings();
                    }
                }
                // With mode 3 on a non-Exchange account, the store is checked and then the sender;
                // if the store check throws, the sender is never checked. For Exchange, bit 2 is
                // ignored.
                if ((mCheckMode & 2) != 0 && !eas) {
                    Sender.getInstance(mAppContext, mAccount.getOrCreateHostAuthSend(mAppContext))
                            .checkSettings();
                }
                return null;
            } catch (MessagingException e) {
                return e;
            } catch (Exception e) {
                // Any other failure is wrapped as UNSPECIFIED_EXCEPTION, so onPostExecute always
                // receives either null or a MessagingException.
                return new MessagingException(MessagingException.UNSPECIFIED_EXCEPTION,
                        e.toString(), e);
            }
        }

        private void validateExchange(HostAuth recv) throws Exception {
            // The check is delegated to the Exchange service, which returns its verdict as a
            // result code inside a bundle.
            IEmailService service = EmailServiceUtils.getExchangeService(mAppContext);
            Bundle bundle = service.validate(new HostAuthCompat(recv));
            int code = bundle.getInt(EasFolderSync.VALIDATE_RESULT_CODE);
            // A server that requires security policies still passes: the policy is stored in
            // SetupData instead of failing the check.
            if (code == MessagingException.SECURITY_POLICIES_REQUIRED) {
                // The server's policy goes with the new account; AccountSecurity enforces it
                Parcel parcel = Parcel.obtain();
                // The parcel is built by hand, first a long and then the policy values; rewinding
                // to 0 lets Policy.CREATOR read it from the start.
                parcel.writeLong(0);
                ((ContentValues) bundle.getParcelable(EasFolderSync.VALIDATE_POLICY_SET))
                        .writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                SetupData.setPolicy(Policy.CREATOR.createFromParcel(parcel));
                parcel.recycle();
            } else if (code != EasFolderSync.VALIDATE_OK) {
                // Any other code that is not OK becomes the check's error.
                throw new MessagingException(code);
            }
        }

        private HostAuth autoDiscover(HostAuth recv) throws Exception {
            IEmailService service = EmailServiceUtils.getExchangeService(mAppContext);
            // Autodiscover uses only the login and password already in the incoming HostAuth.
            Bundle bundle = service.autoDiscover(recv.mLogin, recv.mPassword);
            int code = bundle.getInt(EasAutoDiscover.BUNDLE_ERROR_CODE);
            ContentValues values = bundle.getParcelable(EasAutoDiscover.BUNDLE_HOST_AUTH);
            // Missing settings mean failure whatever the code says; the code only names the error.
            if (values == null) {
                throw new MessagingException(code);
            }
            HostAuth found = new HostAuth();
            found.setConnection(values.getAsString("protocol"), values.getAsString("address"),
                    values.getAsInteger("port"), values.getAsInteger("flags"));
            found.setLogin(values.getAsString("login"), values.getAsString("password"));
            found.mDomain = values.getAsString("domain");
            return found;
        }

        @Override
        protected void onPostExecute(MessagingException error) {
            // Runs on the main thread, and mFound is still null unless autodiscover succeeded.
            onCheckDone(error, mFound);
        }
    }

    /** "Checking server settings…" while the check runs. */
    public static class ProgressDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.account_setup_check_settings_retr_info_msg));
            return dialog;
        }
    }

    /** The error of a failed check, as the app words it (MessagingExceptionStrings). */
    public static class ErrorDialogFragment extends DialogFragment {
        private static final String ARG_MESSAGE = "message";

        static ErrorDialogFragment newInstance(String message) {
            ErrorDialogFragment f = new ErrorDialogFragment();
            Bundle args = new Bundle();
            // The message is kept in the arguments, so a recreated dialog shows the same text.
            args.putString(ARG_MESSAGE, message);
            f.setArguments(args);
            return f;
        }

        public String getMessage() {
            return getArguments().getString(ARG_MESSAGE);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The positive button has no listener, so it only dismisses the dialog.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.account_setup_failed_dlg_title)
                    .setMessage(getMessage())
                    .setPositiveButton(R.string.okay_action, null)
                    .create();
        }
    }
}
