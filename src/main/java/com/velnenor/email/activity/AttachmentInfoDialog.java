package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.velnenor.email.R;

/**
 * Dialog for when the user taps with no supporting application for the content type
 */
public class AttachmentInfoDialog extends DialogFragment {

    /**
     * Create a new AttachmentInfoDialog to show the user warning based on the attachment flags as
     * well as to allow the user to act on it in some way.
     *
     * @param activity the activity used to do resource lookups.
     * @param flags Attachment flags to determine what type of attachment this is.
     * @return the new dialog
     */
    public static AttachmentInfoDialog newInstance(Context activity, int flags) {
        String bodyText = activity.getString(R.string.attachment_info_unknown);
        // -1 means no action button. onCreateDialog reads the same default and adds the neutral
        // button only when an intent is also present.
        int actionButtonText = -1;
        Intent actionIntent = null;
        // The bits are tested in this order and only the first set bit picks the text, e.g. flags
        // 0x24 gives the policy text. With none of them set, the unknown text stays.
        if ((flags & 0x20) != 0) {
            bodyText = activity.getString(R.string.attachment_info_policy);
        } else if ((flags & 4) != 0) {
            bodyText = activity.getString(R.string.attachment_info_no_intent);
        } else if ((flags & 8) != 0) {
            actionButtonText = R.string.attachment_info_application_settings;
            actionIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

            // The settings screen is started in a new task with that task cleared.
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final PackageManager pm = activity.getPackageManager();
            final ResolveInfo resolvedActivity = pm.resolveActivity(actionIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);

            // resolveActivity returns null when no activity handles the intent, and then the text
            // without the settings label is used.
            if (resolvedActivity != null) {
                // Embed the "Settings" menu title into a small sentence to provide more
                // information.
                bodyText = activity.getString(
                        R.string.attachment_info_sideload_disabled_with_settings_name_placeholder,
                        resolvedActivity.activityInfo.loadLabel(pm));
            } else {
                bodyText = activity.getString(R.string.attachment_info_sideload_disabled);
            }

        } else if ((flags & 0x10) != 0) {
            bodyText = activity.getString(R.string.attachment_info_apk_install_disabled);
        }
        AttachmentInfoDialog dialog = new AttachmentInfoDialog();
        Bundle args = new Bundle();
        args.putInt("title", R.string.attachment_info_dialog_default_title);
        args.putCharSequence("body_text", bodyText);
        args.putInt("action_text", actionButtonText);
        args.putParcelable("action_intent", actionIntent);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final FragmentActivity activity = getActivity();
        int title = args.getInt("title");
        CharSequence bodyText = args.getCharSequence("body_text");
        int actionButtonText = args.getInt("action_text", -1);
        final Intent actionIntent = args.getParcelable("action_intent");

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button only closes the dialog. The neutral button launches the
                // stored intent.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        dialog.dismiss();
                        break;
                    }
                    case DialogInterface.BUTTON_NEUTRAL: {
                        startActivity(actionIntent);
                        break;
                    }
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(bodyText);
        builder.setPositiveButton(R.string.okay_action, listener);
        if (actionButtonText != -1 && actionIntent != null) {
            builder.setNeutralButton(actionButtonText, listener);
        }
        return builder.show();
    }
}
