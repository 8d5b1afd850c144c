package com.velnenor.exchange.eas;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.Uri;
import android.provider.SyncStateContract;

import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.exchange.adapter.AbstractSyncParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.mail.log.Elog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Base class for implementing EAS collection types.
 */
@SuppressWarnings("MagicNumber")
public abstract class EasSyncCollectionTypeBase {

    /**
     * The account manager account used for the sync state.
     */
    protected final Account account;

    /**
     * Constructs a new EasSyncCollectionTypeBase.
     *
     * @param accountName Name of the account manager account
     */
    public EasSyncCollectionTypeBase(final String accountName) {
        // getSyncKey and setSyncKey key their sync-state row by this account, so both see the same
        // value only when they use the same account name.
        this.account = new Account(accountName, "com.velnenor.exchange");
    }

    /**
     * Write the standard set of sync options.
     *
     * @param s The serializer to use.
     * @param filterType The filter type to write in the options, if not {@code null}.
     * @param protocolVersion The protocol version in use.
     * @param windowSize The window size to write before the options.
     */
    protected static void writeSyncOptions(final Serializer s, final String filterType,
            final double protocolVersion, final int windowSize) {
        // Element order matters here. The start at 23 is closed by the final end(), and the start
        // at 1093 by the end() just after it.
        s.tag(30);
        s.tag(19);
        // The window size is written as decimal text, for example 4096 becomes "4096".
        s.data(21, String.valueOf(windowSize));
        s.start(23);
        // With a null filter type the element is left out, not written empty.
        if (filterType != null) {
            s.data(24, filterType);
        }
        // Version 12.0 and above takes the nested block; older versions write the single value "7"
        // instead.
        if (protocolVersion >= 12.0) {
            s.start(1093);
            s.data(1094, "1");
            s.data(1095, "200000");
            s.end();
        } else {
            s.data(25, "7");
        }
        s.end();
    }

    /**
     * Get the collection type.
     *
     * @return the collection type.
     */
    public abstract int getCollectionType();

    /**
     * Get the parser to use when parsing a response from the EAS server.
     *
     * @param context The context to use.
     * @param account The account to use.
     * @param mailbox The mailbox to use.
     * @param stream The stream to use.
     *
     * @return A Parser for the requested input.
     * @throws IOException
     */
    public abstract AbstractSyncParser createParser(Context context,
            com.velnenor.emailcommon.provider.Account account,
            Mailbox mailbox, InputStream stream) throws IOException;

    /**
     * Gets the sync key stored in the content provider if one exists
     *
     * @return the syncKey from the content provider. If none exists "0" is returned. If an
     *         error occurs "-1" is returned.
     */
    protected String getSyncKey(final Context context, final Uri contentUri, final Uri syncstateUri) {
        // "0" is returned both when no row exists and when the stored value is an empty byte
        // array.
        String syncKey = "0";

        final ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(contentUri);
        try {
            final byte[] syncKeyBytes = SyncStateContract.Helpers.get(client, syncstateUri, this.account);
            if (syncKeyBytes == null || syncKeyBytes.length == 0) {
                return syncKey;
            }
            // Decodes with the platform default charset, the same charset setSyncKey uses to
            // encode "1".
            syncKey = new String(syncKeyBytes);
        } catch (final Exception e) {
            Elog.errorFormattedWithThrowable(EasSyncCollectionTypeBase.class, e,
                    "Failed to get synckey of provider [%s]", contentUri);
            // Any failure gives "-1", so callers can tell an error apart from having no key ("0").
            syncKey = "-1";
        } finally {
            // The client is released on every path, including the early return and errors.
            client.release();
        }
        return syncKey;
    }

    /**
     * Gets the pending server ids. The default implementation returns an empty list.
     *
     * @param context The context to use.
     * @param mailbox The mailbox to use
     * @param onlyDirty If the ids should be of dirty items or not.
     * @return the pending server ids
     */
    public ArrayList<String> getPendingIds(final Context context, final Mailbox mailbox, final boolean onlyDirty) {
        // A new list is returned on each call, so callers may modify it.
        return new ArrayList<String>();
    }

    /**
     * Gets whether this collection type needs to be synced. The default implementation
     * returns {@code false}.
     */
    public boolean isSyncNeeded(final Context context) {
        return false;
    }

    /**
     * Prepare to send sync request.
     * @param context The context to use.
     */
    public abstract void prepare(Context context);

    /**
     * Writes the request for the EAS server to this serializer.
     *
     * @param context The context to use.
     * @param s The serializer to use.
     * @param protocolVersion The protocol version in use.
     * @param account The account to use.
     * @param mailbox The mailbox to use.
     * @param isPartRequest Whether the request is a part request.
     * @param windowSize The window size to use.
     * @throws IOException
     */
    public abstract void writeRequest(Context context, Serializer s, double protocolVersion,
            com.velnenor.emailcommon.provider.Account account, Mailbox mailbox,
            boolean isPartRequest, int windowSize)
            throws IOException;

    /**
     * Called once after the mailbox has synced successfully.
     *
     * @param context The context to use.
     * @param mailboxId The id of the mailbox that was synced.
     */
    public abstract void processItem(Context context, long mailboxId);

    /**
     * To be called when all updates have been applied. The default implementation does nothing.
     *
     * @param context The context to use.
     * @param account The account that is being synced.
     */
    @SuppressWarnings("UnusedParameters")
    public void onSyncComplete(final Context context, final com.velnenor.emailcommon.provider.Account account) {

    }

    /**
     * Sets the content provider's sync key to "1".
     *
     * @param authority The authority of the content provider.
     * @param syncstateUri The path to the ContentProvider + /syncstate
     */
    protected void setSyncKey(final Context context, final String authority, final Uri syncstateUri) {
        // The key is always the fixed value "1"; a later getSyncKey returns "1" once this batch
        // has been applied.
        final ContentProviderOperation op = SyncStateContract.Helpers.newSetOperation(syncstateUri,
                this.account, "1".getBytes());

        final ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>(1);
        ops.add(op);

        try {
            // A failed batch is only logged; the caller is not told, and the stored key stays as
            // before.
            context.getContentResolver().applyBatch(authority, ops);
        } catch (final Exception e) {
            Elog.errorFormattedWithThrowable(EasSyncCollectionTypeBase.class, e,
                    "Failed to set synckey of provider [%s]", authority);
        }
    }

}
