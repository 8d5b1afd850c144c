/*
 * Lets the user pick where attachment temporary files are kept, from the values and labels
 * AttachmentStorage supplies, and saves the choice in Preferences. Choosing "sdcard" first checks
 * the external write permission. If it is missing, the dialog either shows an explanation or has
 * the target fragment request it. While the dialog is up, a receiver registered in onCreateDialog
 * dismisses it on media mount or eject broadcasts; onDismiss unregisters it.
 */
package com.velnenor.email.activity.setup;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.attachment.AttachmentStorage;
import com.velnenor.emailcommon.utility.PermissionsHelper;

import java.util.Arrays;
import java.util.List;

public class StorageSelectDialog extends DialogFragment {
    public static final String TAG = StorageSelectDialog.class.getSimpleName();
    private Preferences mPreferences;
    private Context mContext;
    /**
     * Uses dismissAllowingStateLoss because a broadcast can arrive after the host has saved its
     * state, when a plain dismiss would throw.
     */
    private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissAllowingStateLoss();
        }
    };
    private static IntentFilter sMediaFilter = new IntentFilter();

    /**
     * The actions and scheme are added to the shared static filter each time an instance is made.
     * Registration uses a copy of that filter.
     */
    public static StorageSelectDialog newInstance() {
        sMediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sMediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sMediaFilter.addDataScheme("file");
        return new StorageSelectDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = Preferences.getPreferences(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String preferredName = mPreferences.getAttachmentTempFilesLocation(getContext());
        final String[] names = AttachmentStorage.getStorageValues(getContext());
        final List<String> storageList = Arrays.asList(names);
        final int selectedIndex;
        // A stored location that is not among the current values gives -1 and falls back to the
        // first entry.
        int preSelected = storageList.indexOf(preferredName);
        if (preSelected < 0) {
            preSelected = 0;
        }
        selectedIndex = preSelected;
        builder.setSingleChoiceItems(AttachmentStorage.getStorageLabels(getContext()), preSelected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // indexOf gives -1 when no "sdcard" value exists, so the permission branch
                        // is then skipped.
                        if (which == storageList.indexOf("sdcard")) {
                            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            permission = PermissionsHelper.getMissingPermissions(mContext, permission);
                            if (permission.length != 0) {
                                if (mPreferences.isWriteStoragePermissionBlocked()) {
                                    EmailPermissionsContinueDialogFragment.newInstance(
                                            R.string.email_external_storage_permission_txt)
                                            .show(getFragmentManager(), null);
                                } else {
                                    // Needs a target fragment set by the caller, whose
                                    // onRequestPermissionsResult receives code 3. The choice is
                                    // not saved on this path.
                                    getTargetFragment().requestPermissions(permission, 3);
                                }
                                dialog.dismiss();
                                return;
                            }
                        }
                        // Picking the entry that was already stored writes nothing.
                        if (selectedIndex != which) {
                            mPreferences.setAttachmentTempFilesLocation(names[which]);
                        }
                        dialog.dismiss();
                    }
                });

        builder.setTitle(R.string.email_strings_preferred_location_temporary_files_title_txt);
        builder.setNegativeButton(getString(R.string.cancel_action), null);

        AlertDialog dialog = builder.create();
        getContext().registerReceiver(mUnmountReceiver, new IntentFilter(sMediaFilter));
        // onDismiss unregisters through this context, matching the context used for registration
        // just above.
        mContext = getContext();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mContext.unregisterReceiver(mUnmountReceiver);
    }
}
