/*
 * Runs RetryHandler, Utility and FilterUtilities queries against the provider through
 * Robolectric's content resolver. Helpers insert raw rows from ContentValues and read them back,
 * so each test sets up only the columns its rule looks at.
 */
package com.velnenor.emailcommon.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.HostAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules over the stored mail that sending, attachment downloads and account setup rest on, run
 * against the app's own provider.
 */
@RunWith(RobolectricTestRunner.class)
public class OutboxAndAccountRulesTest {
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
    }

    private long insert(Uri uri, ContentValues cv) {
        // The provider returns the new row's URI; its last path segment is the id the tests keep.
        return ContentUris.parseId(mResolver.insert(uri, cv));
    }

    private long addAccount(String email, String host, String login) {
        ContentValues h = new ContentValues();
        h.put("protocol", "imap");
        h.put("address", host);
        h.put("login", login);
        // The account refers to its receive settings by row id, so the HostAuth row has to exist
        // first for login and server matching to find it.
        long hostAuthId = insert(HostAuth.CONTENT_URI, h);
        ContentValues a = new ContentValues();
        a.put("emailAddress", email);
        a.put("hostAuthKeyRecv", hostAuthId);
        return insert(Account.CONTENT_URI, a);
    }

    private int sendStatus(long messageId) {
        // Reads the sendStatus column of the single message row addressed by its id URI.
        return Utility.getFirstRowInt(mContext,
                ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId),
                new String[] {"sendStatus"}, null, null, null, 0, -1);
    }

    @Test
    public void resetClearsTheSendStatusOfTheAccountsMessageOnly() {
        ContentValues m = new ContentValues();
        m.put("accountKey", 1L);
        m.put("sendStatus", 449);
        long messageId = insert(EmailContent.Message.CONTENT_URI, m);

        // Account 2 does not own the message, so its status stays 449; only the owning account 1
        // resets it to 0.
        RetryHandler.resetMessage(mContext, 2L, messageId);
        assertEquals(449, sendStatus(messageId));
        RetryHandler.resetMessage(mContext, 1L, messageId);
        assertEquals(0, sendStatus(messageId));
    }

    @Test
    public void outgoingMessageWaitsUntilEveryAttachmentHasContent() {
        ContentValues a = new ContentValues();
        a.put("messageKey", 5L);
        a.put("flags", 0);
        long attachmentId = insert(EmailContent.Attachment.CONTENT_URI, a);
        Uri attachmentUri = ContentUris.withAppendedId(EmailContent.Attachment.CONTENT_URI,
                attachmentId);
        // With flags 0 and no contentUri the attachment counts as unloaded, and no download has
        // been asked for yet.
        assertTrue(Utility.hasUnloadedAttachments(mContext, 5L));
        assertFalse(Utility.hasPendingDownloads(mContext, 5L));

        // Download asked for to forward the message (flag 4).
        ContentValues requested = new ContentValues();
        requested.put("flags", 4);
        mResolver.update(attachmentUri, requested, null, null);
        // Setting flag 4 moves it from unloaded to pending: the message still waits, but now for a
        // download that has already been requested.
        assertFalse(Utility.hasUnloadedAttachments(mContext, 5L));
        assertTrue(Utility.hasPendingDownloads(mContext, 5L));

        ContentValues loaded = new ContentValues();
        loaded.put("contentUri", AttachmentUtilities.getAttachmentUri(1, attachmentId).toString());
        mResolver.update(attachmentUri, loaded, null, null);
        // Once contentUri is set it is neither unloaded nor pending; message 6 has no attachments
        // at all and also answers false.
        assertFalse(Utility.hasUnloadedAttachments(mContext, 5L));
        assertFalse(Utility.hasPendingDownloads(mContext, 5L));
        assertFalse(Utility.hasUnloadedAttachments(mContext, 6L));
    }

    @Test
    public void duplicateAccountIsFoundByLoginWithServerOrAddress() {
        long id = addAccount("Bob@Example.com", "imap.example.com", "bob");
        // A second account on the same server with a different login checks that a server match
        // alone is not enough.
        addAccount("eve@example.com", "imap.example.com", "eve");

        // Backup restore and provisioning pass (server, login); setup passes (login, address)
        // or (address, login).
        Account found = Utility.findExistingAccount(mContext, -1L, "imap.example.com", "BOB");
        assertNotNull(found);
        assertNotNull(Utility.findExistingAccount(mContext, -1L, "bob", "bob@example.com"));
        assertNotNull(Utility.findExistingAccount(mContext, -1L, "bob@example.com", "bob"));
        // Passing the found account's own id as the first argument excludes it, so no match is
        // left.
        assertNull(Utility.findExistingAccount(mContext, id, "imap.example.com", "bob"));
        assertNull(Utility.findExistingAccount(mContext, -1L, "imap.other.com", "bob"));
        assertNull(Utility.findExistingAccount(mContext, -1L, "imap.example.com", "alice"));
    }

    @Test
    public void toMeFilterMatchesTheAccountAddress() {
        long id = addAccount("me@example.com", "imap.example.com", "me");
        // Filter ids -9 and -10 both resolve to the account's address, while -12 yields no
        // selection argument.
        assertEquals("me@example.com", FilterUtilities.getFilterSelectionArg(mContext, -9L, id));
        assertEquals("me@example.com", FilterUtilities.getFilterSelectionArg(mContext, -10L, id));
        assertNull(FilterUtilities.getFilterSelectionArg(mContext, -12L, id));
    }
}
