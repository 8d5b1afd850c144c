package com.velnenor.exchange.eas;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.CommandStatusException;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.FolderCreateMailParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;

/**
 * Send a FolderCreate command to create a mail folder on the server. The new folder
 * is stored locally once the server has created it.
 */
public class EasCreateMailFolder extends EasOperation {

    // The name of the folder without folder path.
    private final String displayName;
    // The ServerId of parent folder.
    private final String serverId;
    // The LocalId of possible local folder.
    @Nullable
    private final Long localFolderId;

    /**
     * The serverId field receives the parent folder's server id, not the id of the folder being
     * created; saveFolderResult uses it as the new folder's parentServerId and to look up the
     * parent row.
     */
    private EasCreateMailFolder(Context context, long accountId, String serverId
            , String displayName, @Nullable Long localFolderID) {
        super(context, accountId);
        this.serverId = serverId;
        this.displayName = displayName;
        this.localFolderId = localFolderID;
    }

    private static ContentProviderOperation createMailboxInsert(String displayName, String
            serverId, String parentServerId, long accountKey, long parentKey) {

        // Initial capacity 11 matches the eleven columns put below.
        ContentValues cv = new ContentValues(11);

        cv.put("displayName", displayName);
        cv.put("serverId", serverId);
        cv.put("parentServerId", parentServerId);
        cv.put("parentKey", parentKey);
        cv.put("accountKey", accountKey);
        cv.put("type", 1);
        cv.put("syncInterval", 1);
        cv.put("uiSyncStatus", 0);
        cv.put("flags", 88);
        cv.put("flagVisible", true);
        cv.put("syncedFolder", false);

        return ContentProviderOperation.newInsert(Mailbox.CONTENT_URI).withValues(cv).build();
    }

    /**
     * Create a new EasCreateMailFolder operation.
     * @param context Context for executing the operation.
     * @param accountId account to use.
     * @param parentServerId The server id of the parent folder.
     * @param displayName The display name of the new folder.
     * @return A new EasCreateMailFolder object.
     */
    public static EasCreateMailFolder create(Context context, long accountId,
            String parentServerId, String displayName) {
        // A null localFolderId means no local folder is deleted on success or on status 2 or 5.
        return new EasCreateMailFolder(context, accountId, parentServerId, displayName, null);
    }

    /**
     * Create a new EasCreateMailFolder operation.
     * @param context Context for executing the operation.
     * @param accountId account to use.
     * @param parentServerId The server id of the parent folder.
     * @param displayName The display name of the new folder.
     * @param idOfLocalFolder Local folder to remove on successful server operation.
     * @return A new EasCreateMailFolder object.
     */
    public static EasCreateMailFolder create(Context context, long accountId, String parentServerId,
            String displayName, long idOfLocalFolder) {
        // Only negative ids are rejected; 0 is accepted.
        if (idOfLocalFolder < 0) {
            throw new IllegalArgumentException(
                    "idOfLocalFolder has to be valid id, >= 0.");
        }
        return new EasCreateMailFolder(context, accountId, parentServerId, displayName,
                idOfLocalFolder);
    }

    /**
     * Save result from server into database.
     *
     * @param syncKey Added folder syncKey.
     * @param folderServerId Added folder serverId.
     */
    private void saveFolderResult(@NonNull String syncKey, @NonNull String folderServerId) {
        // The batch runs in list order: delete the local folder (only when one was given), store
        // the new account syncKey, then insert the new mailbox. Capacity 3 covers all of them.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(3);
        final ContentResolver cr = mContext.getContentResolver();
        if (localFolderId != null) {
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Mailbox
                    .CONTENT_URI, localFolderId)).build());
        }

        ContentProviderOperation.Builder updateSyncKey = ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(Account.CONTENT_URI, getAccountId()))
                .withValue("syncKey", syncKey);
        ops.add(updateSyncKey.build());

        // Stays -1 when no local mailbox matches the parent's serverId for this account. The new
        // row is then inserted with parentKey -1.
        long idOfParentFolder = -1L;
        // find local id of the new folder parent
        try (Cursor c = cr.query(Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION,
                "serverId = ? and accountKey = ?",
                new String[]{serverId, "" + getAccountId()}, null)){
            // Only the first match is used if several rows share the serverId.
            if (c != null && c.moveToFirst()) {
                idOfParentFolder = c.getLong(0);
            }
        }
        ops.add(createMailboxInsert(displayName, folderServerId, serverId, getAccountId(),
                idOfParentFolder));
        // All operations go in one applyBatch call. A failure is only logged, so the caller still
        // gets status 1 even though neither the syncKey nor the new mailbox was stored.
        try {
            cr.applyBatch(EmailContent.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            Elog.error(EasCreateMailFolder.class,
                    "FolderCreate: Error while inserting new mailbox");
        }
    }

    /**
     * Remove the local folder.
     */
    private void deleteLocalFolder() {
        // Without a local folder id this does nothing.
        if (localFolderId == null) {
            return;
        }

        final ContentResolver cr = mContext.getContentResolver();
        cr.delete(ContentUris.withAppendedId(Mailbox.CONTENT_URI, localFolderId), null, null);
    }

    @Override
    protected int handleResponse(EasResponse response) throws CommandStatusException, IOException {
        // An empty body, a parse that returns false, and an IOException from the parser all return
        // -1202.
        if (response.isEmpty()) {
            Elog.printError(EasCreateMailFolder.class, "FolderCreate: Response is empty.");
            return -1202;
        }

        InputStream is = response.getInputStream();
        FolderCreateMailParser parser = new FolderCreateMailParser(is);
        try {
            if (parser.parse()) {
                return handleResult(parser.getResult());
            }
        } catch (IOException e) {
            Elog.errorWithThrowable(EasCreateMailFolder.class, "FolderCreate: parser error.", e);
            return -1202;
        }
        Elog.error(EasCreateMailFolder.class, "FolderCreate: Error during parsing response.");
        return -1202;
    }

    @VisibleForTesting
    int handleResult(FolderCreateMailParser.Result result) {
        // Only status 1 writes to the database. Statuses 2 and 5 return 2 after removing the local
        // folder, and every other value maps to -1202.
        switch (result.status) {
            case 1:
                saveFolderResult(result.syncKey, result.serverId);
                return 1;
            case 2:
            case 5:
                // The folder already exists on the server, drop the local one
                deleteLocalFolder();
                return 2;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                Elog.warnFormatted(EasCreateMailFolder.class,
                        "Error while creating folder on server. Status code = %d",
                        result.status);
                return -1202;
            default:
                Elog.error(EasCreateMailFolder.class,
                        "Unexpected status value!");
                return -1202;
        }
    }

    @Override
    protected String getCommand() {
        return "FolderCreate";
    }

    @Override
    protected HttpEntity getRequestEntity() {
        return makeEntity(createRequestSerializer());
    }

    @NonNull
    @VisibleForTesting
    Serializer createRequestSerializer() {
        // An account without a stored syncKey sends "0".
        String syncKey = mAccount.syncKey != null ? mAccount.syncKey : "0";

        // Tags: 467 FolderCreate, 466 SyncKey, 457 ParentId, 455 DisplayName, 458 Type
        Serializer s = new Serializer();
        // Tag order follows the comment above: SyncKey, ParentId, DisplayName, then Type. The
        // single end() closes the FolderCreate element.
        s.start(467).data(466, syncKey).data(
                457, serverId).data(455,
                displayName).data(458, Integer.toString(12))
                .end().done();
        return s;
    }
}
