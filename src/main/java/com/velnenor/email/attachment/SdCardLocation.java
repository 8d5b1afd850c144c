/*
 * Places attachments on a removable card. The constructor looks for the card directory once, and
 * every path method builds on it, returning null when no card was found. An account's attachments
 * go in "<accountId>.db_att" under the card directory, one file per attachment id, and deletion
 * resolves the file through getPartFile.
 */
package com.velnenor.email.attachment;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.velnenor.email.R;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.io.File;

public class SdCardLocation implements StorageLocation {

    /**
     * Fixed at construction; a card mounted or removed later is not noticed by this instance.
     */
    private File mCardDir;

    public SdCardLocation(Context context) {
        mCardDir = findExternalCard(context);
    }

    /**
     * Picks the first external files directory whose path does not contain "emulated", and looks
     * only when external storage is reported as mounted. The outcome is logged, and the method
     * returns null when nothing matches.
     */
    private File findExternalCard(Context context) {
        File result = null;
        if (Utility.isExternalStorageMounted(context)) {
            final File[] paths = ContextCompat.getExternalFilesDirs(context, null);
            if (paths != null) {
                for (File path : paths) {
                    if (path != null && path.getAbsolutePath() != null
                            && !path.getAbsolutePath().contains("emulated")) {
                        result = path;
                        break;
                    }
                }
            }
        }

        String presentText = result != null ? "true, path: " + result.getPath() : "false";
        Elog.info(SdCardLocation.class, "SD card present: " + presentText);
        return result;
    }

    @Override
    public File getAttachmentFile(Context context, long accountId) {
        if (mCardDir != null) {
            // For example, account 7 maps to <card>/7.db_att, and attachment 42 of that account to
            // <card>/7.db_att/42.
            return new File(mCardDir, accountId + ".db_att");
        }
        return null;
    }

    @Override
    public void deleteAttachment(Context context, long accountId, long attachmentId) {
        File file = getPartFile(context, accountId, attachmentId);
        if (file != null) {
            // The result of delete is not checked, so a file that cannot be removed fails
            // silently.
            file.delete();

        }
    }

    @Override
    public boolean isAvailable(Context context) {
        /**
         * We could also verify whether we can write to it but for simplicity
         * just use the mere presense
         */
        return mCardDir != null;
    }

    @Override
    public File getPartFile(Context context, long ownerId,
            long attachmentId) {
        File accountDir = getAttachmentFile(context, ownerId);
        if (accountDir != null) {
            return new File(accountDir, Long.toString(attachmentId));
        }
        return null;
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getResources().getString(
                R.string.email_strings_preferred_attachment_store_dialog_option_sdcard_txt);
    }

    @Override
    public String getStorageKey(Context context) {
        return "sdcard";
    }
}
