/*
 * Shows an alert that lists the security policies an account asks for but the app cannot apply.
 * newInstance packs the policy string and a finish flag into the fragment arguments, and
 * onCreateDialog reads them back, so a re-created fragment rebuilds the same dialog. Pressing OK
 * dismisses the dialog and, when the flag was set, finishes the hosting activity.
 */
package com.velnenor.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A {@link DialogFragment} class which displays the unsupported security policies.
 *
 */
public class UnsupportedPoliciesDialog extends DialogFragment {

    /**
     * Tag for {@link DialogFragment}
     */
    public static final String TAG = "UnsupportedPoliciesDialog";

    private static final String UNSUPPORTED_POLICIES_LIST_KEY = "unsupported_policies_list_key";
    private static final String FINISH_ACTIVITY_KEY = "finish_activity_key";

    /**
     * Creates a new instance of {@link UnsupportedPoliciesDialog}
     * @param policies the unsupported security policies as string.
     * @param finishActivity finishes the hosting activity when the dialog is confirmed if it is true.
     * @return a new instance of {@link UnsupportedPoliciesDialog}.
     */
    public static UnsupportedPoliciesDialog newInstance(final String policies,
            final boolean finishActivity) {
        // The values go into the arguments Bundle rather than fields, so the framework still has
        // them when it re-creates the fragment through its no-argument constructor.
        UnsupportedPoliciesDialog fragment = new UnsupportedPoliciesDialog();
        Bundle args = new Bundle();
        args.putString(UNSUPPORTED_POLICIES_LIST_KEY, policies);
        args.putBoolean(FINISH_ACTIVITY_KEY, finishActivity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final String unsupportedList = getArguments().getString(UNSUPPORTED_POLICIES_LIST_KEY);
        final boolean finishActivity = getArguments().getBoolean(FINISH_ACTIVITY_KEY);
        String[] securitySupports = unsupportedList.split(String.valueOf((char) 1));

        StringBuilder sb = new StringBuilder();
        sb.append(getActivity().getResources()
                .getString(
                        R.string.account_setup_failed_security_policies_unsupported));
        sb.append("\n");
        sb.append("\n");

        // Puts ", " before every entry except the first, so ["A","B"] becomes "A, B" with no
        // trailing comma.
        boolean firstRun = true;
        for (String securitySupport : securitySupports) {
            if (firstRun) {
                firstRun = false;
            } else {
                sb.append(", ");
            }
            sb.append(securitySupport);
        }

        final String msg = sb.toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg).setPositiveButton(R.string.okay_action,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dismiss();
                        if (finishActivity) {
                            getActivity().finish();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        // Touching outside the dialog does not close it, so the user has to leave through OK, the
        // only path that may finish the activity.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
