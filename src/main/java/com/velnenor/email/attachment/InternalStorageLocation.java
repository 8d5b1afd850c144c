/*
 * Stores attachments in app-internal storage, passing path lookup and deletion to
 * AttachmentUtilities, and identifies itself with the key "internal" and a localized label.
 */
package com.velnenor.email.attachment;

import android.content.Context;

import com.velnenor.email.R;
import com.velnenor.emailcommon.utility.AttachmentUtilities;

import java.io.File;

public class InternalStorageLocation implements StorageLocation {

    @Override
    public File getAttachmentFile(Context context, long accountId) {
        return AttachmentUtilities.getAttachmentDirectory(context, accountId);
    }

    @Override
    public void deleteAttachment(Context context, long accountId, long attachmentId) {
        AttachmentUtilities.deleteAttachmentFile(context, accountId, attachmentId);
    }

    @Override
    public boolean isAvailable(Context context) {
        // Reported as present in every case, unlike SdCardLocation, whose availability depends on
        // a card being found.
        return true;
    }

    @Override
    public File getPartFile(Context context, long accountId, long attachmentId) {
        return AttachmentUtilities.getAttachmentFilename(context, accountId, attachmentId);
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getResources().getString(
                R.string.email_strings_preferred_attachment_store_dialog_option_internal_txt);
    }

    @Override
    public String getStorageKey(Context context) {
        return "internal";
    }

}
