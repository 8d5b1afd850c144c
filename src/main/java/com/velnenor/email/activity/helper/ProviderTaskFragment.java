/*
 * Shows a progress dialog, not closed by outside touches, while a background task waits for the
 * provider lookup started through ProviderHelper, then hands the result to a callback. The
 * constructor binds a private AsyncTask to the fragment, onCreate starts it, its doInBackground
 * blocks in fetchProvider, and onPostExecute returns to onProviderResult on the main thread. The
 * instance is retained across configuration changes, which keeps the task, the callback and the
 * asyncTask state alive; a null asyncTask marks that the result has already been delivered.
 */
package com.velnenor.email.activity.helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.activity.setup.AccountSettingsUtils;
import com.velnenor.email.activity.setup.AccountSettingsUtils.Provider;

/**
 * ProviderTaskFragment. Shows a progress dialog while fetching provider.
 */
public class ProviderTaskFragment extends DialogFragment {

    private ProviderTaskFragmentAsyncTask asyncTask;

    private TaskFragmentCallback callback;

    /**
     * The callback is kept only in a field, not in arguments, so an instance rebuilt through the
     * no-argument constructor has none and its result is dropped by the null check in
     * onProviderResult.
     */
    public static ProviderTaskFragment newInstance(TaskFragmentCallback callback) {
        ProviderTaskFragment taskFragment = new ProviderTaskFragment();
        taskFragment.setCallback(callback);
        return taskFragment;
    }

    public ProviderTaskFragment() {
        asyncTask = new ProviderTaskFragmentAsyncTask();
        asyncTask.setFragment(this);
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        dismiss();
    }

    protected Dialog createProgressDialog() {
        FragmentActivity activity = getActivity();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(
                UiUtilities.createSizedString(getString(R.string.account_setup_check_settings_retr_info_msg),
                        R.dimen.progress_dialog_font_size, activity));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_action),
                this::onCancelClicked);
        return dialog;
    }

    public void showTaskDialog(FragmentManager fragmentManager) {
        show(fragmentManager, "provider_task");
    }

    public void onProviderResult(Provider provider) {
        // Dismissing is done only while resumed; otherwise asyncTask becomes null and onResume
        // dismisses when the fragment comes back.
        if (this.isResumed()) {
            this.dismiss();
        }
        asyncTask = null;
        if (callback != null) {
            callback.onProviderFound(provider);
        }
    }

    protected Provider fetchProvider() {
        return ProviderHelper.getInstance().getProvider();
    }

    public interface TaskFragmentCallback {
        void onProviderFound(AccountSettingsUtils.Provider provider);
    }

    public void setCallback(TaskFragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once, so the task executes once; an
        // AsyncTask cannot be executed twice.
        setRetainInstance(true);

        if (asyncTask != null) {
            asyncTask.execute();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createProgressDialog();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // A retained dialog would otherwise fire its dismiss message while the view is torn down
        // on a configuration change, reaching onDismiss and cancelling the task.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers the Cancel button and any other dismissal before a result: cancel(false) lets the
        // blocked lookup run on but skips onPostExecute, so the callback is never told.
        if (asyncTask != null) {
            asyncTask.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (asyncTask == null) {
            this.dismiss();
        }
    }

    private static class ProviderTaskFragmentAsyncTask extends AsyncTask<Void, Void, Provider> {

        ProviderTaskFragment fragment;

        @Override
        protected Provider doInBackground(Void... params) {
            return fragment.fetchProvider();
        }

        public void setFragment(ProviderTaskFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPostExecute(Provider provider) {
            deliverProvider(provider);
        }

        protected void deliverProvider(Provider result) {
            if (fragment != null) {
                fragment.onProviderResult(result);
            }
        }
    }
}
