package com.velnenor.email.attachment;

import android.content.Context;

import java.io.File;

/**
 * A place attachment files can be stored; InternalStorageLocation and SdCardLocation implement it.
 */
public interface StorageLocation {

    /**
     * Get the attachment directory for the specified owner id, if it is available
     *
     * @param context The context
     * @param accountId The id of the account owning the attachments
     * @return The directory or null if the location is no longer available
     */
    File getAttachmentFile(Context context, long accountId);

    /**
     * Delete the attached file if it's located on this path
     *
     * @param context the context
     * @param ownerid The account id owner
     * @param attachmentid the id
     */
    void deleteAttachment(Context context, long ownerid, long attachmentid);

    /**
     * Whether the location can be used now. When false, getAttachmentFile and getPartFile may
     * return null.
     */
    boolean isAvailable(Context context);

    /**
     * Get the file of an attachment part
     * @param context The context
     * @param ownerId the id of the owner
     * @param attachmentId the id of the attachment
     * @return the file or null of the file is located on an unavailable path
     */
    File getPartFile(Context context, long ownerId, long attachmentId);

    /**
     * The display name for the location
     * @param context The context
     * @return The string that describes the location
     */
    String getDisplayName(Context context);

    /**
     * Short fixed key identifying the location, such as "internal" or "sdcard".
     */
    String getStorageKey(Context context);
}
