package com.velnenor.email;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.AttachmentUtilities;

/**
 * What the screens and the download queue need to know about one attachment: whether it is
 * loaded, whether it may be viewed, saved or fetched ahead, and the intent that views it.
 */
public class AttachmentInfo {

    /** Columns 0 to 7 are read by the cursor constructor in this order. */
    public static final String[] PROJECTION = {
        "_id", "size", "fileName", "mimeType", "accountKey", "flags", "contentId", "contentUri"
    };

    /** Attachments up to this size are fetched ahead, before the user asks for them. */
    private static final long MAX_PREFETCH_SIZE = 5 * 1024 * 1024;
    private static final String PACKAGE_MIME_TYPE = "application/vnd.android.package-archive";

    public final long id;
    public final long size;
    public final String fileName;
    public final String mimeType;
    public final long accountKey;
    public final int flags;
    public final String contentId;
    public final String contentUri;
    /** 1 when the file is downloaded (it has a content URI), else 0. */
    public final int loadState;
    /** Pictures and text open in any viewer without a further check. */
    public final boolean allowView;
    /** Installable packages are never saved from a message. */
    public final boolean allowSave;
    private final Context mContext;

    public AttachmentInfo(Context context, EmailContent.Attachment attachment) {
        this(context, attachment.id, attachment.size, attachment.fileName, attachment.mimeType,
                attachment.accountKey, attachment.flags, attachment.contentId,
                attachment.getContentUri());
    }

    public AttachmentInfo(Context context, Cursor c) {
        this(context, c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), c.getLong(4),
                c.getInt(5), c.getString(6), c.getString(7));
    }

    private AttachmentInfo(Context context, long id, long size, String fileName, String mimeType,
            long accountKey, int flags, String contentId, String contentUri) {
        mContext = context;
        this.id = id;
        this.size = size;
        this.fileName = fileName;
        this.mimeType = AttachmentUtilities.inferMimeType(fileName, mimeType);
        this.accountKey = accountKey;
        this.flags = flags;
        this.contentId = contentId;
        this.contentUri = contentUri;
        loadState = contentUri != null ? 1 : 0;
        String type = this.mimeType != null ? this.mimeType : "";
        allowSave = !PACKAGE_MIME_TYPE.equals(type);
        allowView = loadState == 1 && (type.startsWith("image/") || type.startsWith("text/"));
    }

    public boolean isSaveDisabled() {
        return !allowSave;
    }

    /** True when some installed activity can show the attachment. */
    public boolean isOpenable() {
        return !mContext.getPackageManager()
                .queryIntentActivities(getAttachmentIntent(mContext, accountKey), 0).isEmpty();
    }

    public boolean isEligibleForDownload() {
        return loadState == 0 && size > 0 && size <= MAX_PREFETCH_SIZE;
    }

    public Intent getAttachmentIntent(Context context, long accountId) {
        Uri uri = AttachmentUtilities.getAttachmentUri(accountId, id);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }
}
