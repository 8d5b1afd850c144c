/*
 * Sends FolderSync with the account's stored sync key and applies the reply to its mailbox rows.
 * handleResponse parses with the nested FolderSyncParser, which collects added, changed and
 * deleted folders; applyChanges writes them and the new sync key in one provider batch, then
 * linkParents resolves parent links over all the account's mailboxes. Status 9 clears the key and
 * mailboxes, and performOperation runs once more from key 0. Built from a HostAuth alone, the
 * request only validates the server, stores nothing, and getResultBundle reports the outcome as a
 * MessagingException code.
 */
package com.velnenor.exchange.eas;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.CommandStatusException;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.Parser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * FolderSync: brings the account's mailboxes in line with the server's folder hierarchy. Without
 * an account (server settings being validated) it only checks that the server answers, and
 * reports the outcome in {@link #getResultBundle()}.
 */
public class EasFolderSync extends EasOperation {
    /** Keys of the validation result bundle. */
    public static final String VALIDATE_RESULT_CODE = "validate_result_code";
    public static final String VALIDATE_PROTOCOL_VERSION = "validate_protocol_version";
    public static final String VALIDATE_POLICY_SET = "validate_policy_set";
    public static final String VALIDATE_REDIRECT_ADDRESS = "validate_redirect_address";
    /** Result code of a validation that succeeded. */
    public static final int VALIDATE_OK = -1;

    /** Extra of an account-only sync: folders only, no mailbox unless the folder list is new. */
    public static final String EXTRA_ACCOUNT_ONLY = "__account_only__";

    /**
     * True only for the HostAuth constructor; it keeps the request on key 0 and skips storing
     * changes.
     */
    private final boolean mValidate;
    /**
     * Last result of performOperation, read by getResultBundle.
     */
    private int mResult;
    /**
     * Host given to onRedirect, reported by getResultBundle when set.
     */
    private String mRedirectAddress;
    /**
     * Set by applyChanges when the batch fails, since applyChanges returns nothing.
     */
    private boolean mStoreFailed;

    public EasFolderSync(Context context, long accountId) {
        super(context, accountId);
        mValidate = false;
    }

    public EasFolderSync(Context context, Account account) {
        super(context, account);
        mValidate = false;
    }

    /** Validates the given server settings. */
    public EasFolderSync(Context context, HostAuth hostAuth) {
        super(context, hostAuth);
        mValidate = true;
    }

    /** Requests a sync of the account's folders only. */
    public static void sync(android.accounts.Account account) {
        requestFolderSync(account);
    }

    /** Requests a sync of the account's folders only (account-only sync). */
    public static void requestFolderSync(android.accounts.Account account) {
        // The sync is flagged manual and expedited for the sync framework, plus EXTRA_ACCOUNT_ONLY
        // for the code that handles the sync.
        Bundle extras = new Bundle(3);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(EXTRA_ACCOUNT_ONLY, true);
        ContentResolver.requestSync(account, EmailContent.AUTHORITY, extras);
    }

    @Override
    protected String getCommand() {
        return "FolderSync";
    }

    @Override
    protected void onRedirect(String newHost) {
        // Recorded before the base class handles the redirect so that a validation can report the
        // new host.
        mRedirectAddress = newHost;
        super.onRedirect(newHost);
    }

    @Override
    protected HttpEntity getRequestEntity() {
        // Key 0 is used when validating, without an account or with no stored key; otherwise the
        // key stored by the last successful sync is sent.
        String syncKey = (mAccount != null && mAccount.syncKey != null && !mValidate)
                ? mAccount.syncKey : "0";
        Serializer s = new Serializer();
        // data opens 466 inside 470 and closes it, end closes 470, and done throws if any tag is
        // still open.
        s.start(470).data(466, syncKey).end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response)
            throws IOException, CommandStatusException {
        if (response.isEmpty()) {
            // An empty reply is treated as a failure, not as an empty hierarchy.
            return RESULT_OTHER_FAILURE;
        }
        FolderSyncParser parser = new FolderSyncParser(response.getInputStream());
        // Statuses that need provisioning or deny access are thrown from parse as
        // CommandStatusException and leave this method; other statuses are checked below.
        parser.parse();
        if (parser.mStatus != 1) {
            Elog.error(EasFolderSync.class, "FolderSync status " + parser.mStatus);
            // Status 9 restarts only when there is an account whose key and mailboxes can be
            // reset; otherwise it is a plain failure.
            if (parser.mStatus == 9 && mAccount != null) {
                // Bad sync key: start over with an empty hierarchy
                resetSyncKey();
                return RESULT_RESTART;
            }
            return RESULT_OTHER_FAILURE;
        }
        if (!mValidate && mAccount != null) {
            // Cleared first because the field outlives a call, for example across a restart, and
            // applyChanges only ever sets it.
            mStoreFailed = false;
            applyChanges(parser);
            if (mStoreFailed) {
                return RESULT_OTHER_FAILURE;
            }
        }
        // Success is 1, a non-negative code that getResultBundle maps to VALIDATE_OK.
        return 1;
    }

    /**
     * Runs the folder sync; a bad sync key starts it over once.
     */
    @Override
    public int performOperation() {
        mResult = super.performOperation();
        // Only one restart: if the second run again returns RESULT_RESTART, that code is kept and
        // returned.
        if (mResult == RESULT_RESTART) {
            mResult = super.performOperation();
        }
        return mResult;
    }

    private void resetSyncKey() {
        // The key is changed in memory too so the restarted request sends 0, and the account's
        // mailboxes are deleted so the folders that come back as adds do not meet old rows.
        mAccount.syncKey = "0";
        ContentValues cv = new ContentValues(1);
        cv.put("syncKey", "0");
        mAccount.update(mContext, cv);
        mContext.getContentResolver().delete(Mailbox.CONTENT_URI, "accountKey=?",
                new String[] {String.valueOf(mAccount.id)});
    }

    /**
     * The outcome of a validation: result code (a MessagingException code, or
     * {@link #VALIDATE_OK}), protocol version, the policy the server requires and a new server
     * address after a redirect.
     */
    public Bundle getResultBundle() {
        Bundle bundle = new Bundle(4);
        int code;
        switch (mResult) {
            case RESULT_AUTHENTICATION_ERROR:
                code = MessagingException.AUTHENTICATION_FAILED;
                break;
            case RESULT_PROVISIONING_ERROR:
                // A provisioning error counts as policies required when a policy was received, and
                // as unsupported when none was.
                code = mProvisionedPolicy != null ? MessagingException.SECURITY_POLICIES_REQUIRED
                        : MessagingException.SECURITY_POLICIES_UNSUPPORTED;
                break;
            case RESULT_PROTOCOL_VERSION_UNSUPPORTED:
                code = MessagingException.PROTOCOL_VERSION_UNSUPPORTED;
                break;
            case RESULT_FORBIDDEN:
                code = MessagingException.ACCESS_DENIED;
                break;
            case RESULT_CERTIFICATE_ERROR:
                code = MessagingException.CERTIFICATE_VALIDATION_ERROR;
                break;
            case RESULT_CLIENT_CERTIFICATE_REQUIRED:
                code = MessagingException.CLIENT_CERTIFICATE_REQUIRED;
                break;
            case RESULT_NETWORK_PROBLEM:
            case RESULT_TOO_MANY_REDIRECTS:
                code = MessagingException.IOERROR;
                break;
            default:
                // Any other non-negative result, such as 1, counts as success; any other negative
                // result becomes UNSPECIFIED_EXCEPTION.
                code = mResult >= 0 ? VALIDATE_OK : MessagingException.UNSPECIFIED_EXCEPTION;
                break;
        }
        bundle.putInt(VALIDATE_RESULT_CODE, code);
        bundle.putString(VALIDATE_PROTOCOL_VERSION, getProtocolVersionString());
        // Policy and redirect entries are added only when present, so readers must allow them to
        // be missing.
        if (mProvisionedPolicy != null) {
            bundle.putParcelable(VALIDATE_POLICY_SET, mProvisionedPolicy.toContentValues());
        }
        if (mRedirectAddress != null) {
            bundle.putString(VALIDATE_REDIRECT_ADDRESS, mRedirectAddress);
        }
        return bundle;
    }

    /** Maps an EAS folder type to a mailbox type; -1 for folders that are not kept. */
    static int getMailboxType(int easType) {
        // Several folder types share a mailbox type, e.g. 12 maps to 1 just like 1, and 15 to 67
        // like 7; any type not listed, including the default 0 of a folder with no type tag, gives
        // -1.
        switch (easType) {
            case 2:
                return 0; // inbox
            case 3:
                return 3; // drafts
            case 4:
                return 6; // trash
            case 5:
                return 5; // sent
            case 6:
                return 4; // outbox
            case 1:
            case 12:
                return 1; // mail
            case 7:
            case 15:
                return 67; // tasks
            case 8:
            case 13:
                return 65; // calendar
            case 9:
            case 14:
                return 66; // contacts
            default:
                return -1;
        }
    }

    /** Writes the folder changes and the new sync key of the account. */
    private void applyChanges(FolderSyncParser parser) {
        ContentResolver cr = mContext.getContentResolver();
        String accountKey = String.valueOf(mAccount.id);
        // Order in the batch: deletes, then updates, then inserts, then the account's sync key
        // last.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (String serverId : parser.mDeletes) {
            ops.add(ContentProviderOperation.newDelete(Mailbox.CONTENT_URI)
                    .withSelection("serverId=? AND accountKey=?",
                            new String[] {serverId, accountKey}).build());
        }
        for (Folder folder : parser.mUpdates) {
            // Updates change only the name and parent server id; the type column is left as it is.
            ops.add(ContentProviderOperation.newUpdate(Mailbox.CONTENT_URI)
                    .withSelection("serverId=? AND accountKey=?",
                            new String[] {folder.serverId, accountKey})
                    .withValue("displayName", folder.displayName)
                    .withValue("parentServerId", folder.parentId).build());
        }
        for (Folder folder : parser.mAdds) {
            int type = getMailboxType(folder.type);
            // Folders of unmapped types are never inserted, so a later update or delete for them
            // matches no row.
            if (type < 0) {
                continue;
            }
            ContentValues cv = new ContentValues();
            cv.put("displayName", folder.displayName);
            cv.put("serverId", folder.serverId);
            // A parent id of "0" is stored as null, which linkParents turns into parentKey -1; the
            // -1 here is a placeholder that linkParents replaces.
            cv.put("parentServerId", "0".equals(folder.parentId) ? null : folder.parentId);
            cv.put("parentKey", -1);
            cv.put("accountKey", mAccount.id);
            cv.put("type", type);
            cv.put("syncKey", "0");
            // The inbox syncs as often as the account; other folders when asked
            cv.put("syncInterval", type == 0 ? mAccount.syncInterval : -1);
            // Types 64 and above (the calendar, contacts and tasks types from getMailboxType) get
            // no flags; mail types get bits 8, 16 and 64.
            cv.put("flags", type < 64 ? 8 | 16 | 64 : 0);
            cv.put("flagVisible", true);
            cv.put("syncedFolder", type == 0);
            ops.add(ContentProviderOperation.newInsert(Mailbox.CONTENT_URI).withValues(cv)
                    .build());
        }
        // The new sync key goes in the same batch as the folder changes.
        ops.add(ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.id))
                .withValue("syncKey", parser.mSyncKey).build());
        try {
            cr.applyBatch(EmailContent.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            Elog.errorWithThrowable(EasFolderSync.class, "FolderSync: cannot store folders", e);
            // On failure the in-memory key stays as it was and parent links are not touched;
            // handleResponse sees the flag and reports failure.
            mStoreFailed = true;
            return;
        }
        mAccount.syncKey = parser.mSyncKey;
        // Runs after every stored sync, since a new child can point at a parent stored earlier or
        // added in this batch.
        linkParents(cr, accountKey);
    }

    /** Sets parentKey of the account's mailboxes, and the has-children flag of parents. */
    private void linkParents(ContentResolver cr, String accountKey) {
        // One query loads every mailbox of the account into three maps keyed by server id or row
        // id.
        Map<String, Long> idByServerId = new HashMap<>();
        Map<Long, String> parentById = new HashMap<>();
        Map<Long, Integer> flagsById = new HashMap<>();
        try (Cursor c = cr.query(Mailbox.CONTENT_URI,
                new String[] {"_id", "serverId", "parentServerId", "flags"}, "accountKey=?",
                new String[] {accountKey}, null)) {
            while (c != null && c.moveToNext()) {
                idByServerId.put(c.getString(1), c.getLong(0));
                parentById.put(c.getLong(0), c.getString(2));
                flagsById.put(c.getLong(0), c.getInt(3));
            }
        }
        for (Map.Entry<Long, String> entry : parentById.entrySet()) {
            // A null parent server id, or one naming no stored mailbox, gives parentKey -1; e.g. a
            // row with parentServerId 7 and a row with serverId 7 and _id 12 gives parentKey 12.
            Long parentId = entry.getValue() != null ? idByServerId.get(entry.getValue()) : null;
            ContentValues cv = new ContentValues(1);
            cv.put("parentKey", parentId != null ? parentId : -1);
            // Every mailbox row is written, whether or not its parent changed.
            cr.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, entry.getKey()), cv, null,
                    null);
            // parentId came from the same query, so its flags are in the map; checking bit 1 in
            // the cached flags and updating the cache means a parent with many children is written
            // once, gaining bits 1 and 2.
            if (parentId != null && (flagsById.get(parentId) & 1) == 0) {
                int flags = flagsById.get(parentId) | 1 | 2;
                flagsById.put(parentId, flags);
                ContentValues pcv = new ContentValues(1);
                pcv.put("flags", flags);
                cr.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, parentId), pcv, null,
                        null);
            }
        }
    }

    /** A folder as the server describes it. */
    static class Folder {
        /**
         * Fields stay null, or type 0, when the reply omits their tag.
         */
        String serverId;
        String parentId;
        String displayName;
        int type;
    }

    /**
     * Parses a FolderSync response: status, sync key and the added, changed and deleted folders.
     */
    static class FolderSyncParser extends Parser {
        /**
         * 0 until a 460 tag is read; handleResponse reads this field directly rather than the
         * result of parse.
         */
        int mStatus;
        String mSyncKey;
        final ArrayList<Folder> mAdds = new ArrayList<>();
        final ArrayList<Folder> mUpdates = new ArrayList<>();
        final ArrayList<String> mDeletes = new ArrayList<>();

        FolderSyncParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException, CommandStatusException {
            // The reply must open with tag 470, the same tag the request is wrapped in.
            if (nextTag(START_DOCUMENT) != 470) {
                throw new EasParserException();
            }
            while (nextTag(START_DOCUMENT) != DONE) {
                if (tag == 460) {
                    mStatus = getValueInt();
                    // These statuses stop parsing at once with a CommandStatusException, leaving
                    // everything after the status unread.
                    if (CommandStatusException.CommandStatus.isNeedsProvisioning(mStatus)
                            || CommandStatusException.CommandStatus.isDeniedAccess(mStatus)) {
                        throw new CommandStatusException(mStatus);
                    }
                } else if (tag == 466) {
                    mSyncKey = getValue();
                } else if (tag == 462) {
                    parseChanges();
                } else {
                    skipTag();
                }
            }
            return mStatus == 1;
        }

        private void parseChanges() throws IOException {
            while (nextTag(462) != END) {
                if (tag == 463) {
                    mAdds.add(parseFolder(463));
                } else if (tag == 465) {
                    mUpdates.add(parseFolder(465));
                } else if (tag == 464) {
                    // A delete keeps only the server id; any other fields it carried are dropped.
                    mDeletes.add(parseFolder(464).serverId);
                } else {
                    skipTag();
                }
            }
        }

        private Folder parseFolder(int endTag) throws IOException {
            Folder folder = new Folder();
            // endTag is the tag that opened this folder, 463, 465 or 464, so the loop reads only
            // that element's children.
            while (nextTag(endTag) != END) {
                switch (tag) {
                    case 456:
                        folder.serverId = getValue();
                        break;
                    case 457:
                        folder.parentId = getValue();
                        break;
                    case 455:
                        folder.displayName = getValue();
                        break;
                    case 458:
                        folder.type = getValueInt();
                        break;
                    default:
                        skipTag();
                        break;
                }
            }
            return folder;
        }
    }
}
