package com.velnenor.exchange.eas;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;

import com.google.common.primitives.Longs;
import com.velnenor.email.Controller;
import com.velnenor.email.security.SmimeHandlerFactory;
import com.velnenor.emailcommon.internet.MimeMessage;
import com.velnenor.emailcommon.internet.MimeUtility;
import com.velnenor.emailcommon.mail.MessagingException;
import com.velnenor.emailcommon.mail.Part;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.provider.Policy;
import com.velnenor.emailcommon.security.SmimeUtility;
import com.velnenor.emailcommon.service.EmailServiceStatus;
import com.velnenor.emailcommon.utility.TextUtilities;
import com.velnenor.exchange.CommandStatusException;
import com.velnenor.exchange.EasResponse;
import com.velnenor.exchange.adapter.FetchBodyParser;
import com.velnenor.exchange.adapter.Serializer;
import com.velnenor.exchange.utility.EmailUtilities;
import com.velnenor.mail.log.Elog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;

/**
 * Fetches message bodies with the ItemOperations command and stores them.
 */
public class EasItemOperations extends EasOperation {

    private final Account account;
    private final Mailbox mailbox;
    private final boolean smimeEnabled;
    private final boolean htmlAllowed;
    private final int textSizeLimit;
    private final int htmlSizeLimit;
    private final String collectionId;
    private final Policy policy;
    private List<String> serverIds = new ArrayList<String>();

    protected EasItemOperations(Context context, Account acct, Mailbox mbx, Policy pol, boolean fullEmail) {
        super(context, acct.id);
        int textSize = acct.emailSizeLimit;
        int htmlSize = acct.emailSizeLimit;
        boolean htmlAllow = true;
        // Without a policy, the account limit applies to both types and html stays allowed.
        if (pol != null) {
            textSize = resolveSizeLimit(textSize, pol.maxTextTruncationSize);
            htmlSize = resolveSizeLimit(htmlSize, pol.maxHtmlTruncationSize);
            htmlAllow = !pol.disallowHtml;
        }
        // A full fetch drops all truncation. writeOptions then sends no size for either body type.
        if (fullEmail) {
            textSize = -1;
            htmlSize = -1;
        }
        collectionId = mbx.serverId;
        smimeEnabled = SmimeUtility.isSmimeEnabled(context);
        textSizeLimit = textSize;
        htmlSizeLimit = htmlSize;
        htmlAllowed = htmlAllow;
        policy = pol;
        account = acct;
        mailbox = mbx;
    }

    /**
     * Resolve the textSize based and the emailSize, returning the smallest.
     *
     * @param textSize the size in bytes
     * @param emailSize the policy limit, -1 gives no size limit
     * @return the size limit in bytes.
     */
    private int resolveSizeLimit(int textSize, int emailSize) {
        //NOTE: Measure everything in bytes

        //Update email size limit from Kb to byte unless it is already given in bytes
        if (!EmailUtilities.isPolicySizeInBytes(mContext) && emailSize != -1) {
            emailSize = emailSize * 1024;
        }

        // The smaller of the two limits wins, with -1 meaning unlimited. For example, text 51200
        // and policy 20 KB give 20480. Text -1 takes the policy value, and both -1 gives -1.
        int newSize = textSize;
        if (textSize == -1) {
            newSize = emailSize;
        } else if (emailSize != -1) {
            newSize = Math.min(textSize, emailSize);
        }
        return newSize;
    }

    /**
     * Start fetching and store the given message.
     *
     * @param context the Android context
     * @param account the account owning the mail.
     * @param message the message that will have its body fetched
     * @return the result of the operation.
     */
    public static int fetchMessage(Context context, Account account, Mailbox mailbox,
                                   EmailContent.Message message, boolean weLoadHugeBodies) {
        // Policy may be null, in which case the constructor keeps the account limits. When
        // weLoadHugeBodies is true, no size limit is requested at all.
        Policy policy = Policy.loadById(context, account.policyKey);
        EasItemOperations itemOperation = new EasItemOperations(
                context,
                account,
                mailbox,
                policy,
                weLoadHugeBodies);
        itemOperation.addServerId(message.serverId);
        return itemOperation.performOperation();
    }

    /**
     * Find the message id from the database for a specific server id.
     *
     * @param context The android context
     * @param serverId The server id for the message
     * @param mailboxKey Should be the same as the mailbox field in Message.class
     * @return The id of the found message, -1 if no message was found.
     */
    private long findMessageId(Context context, String serverId, long mailboxKey) {
        return queryFirstColumn(
                context,
                serverId,
                mailboxKey,
                new String[] { "_id" });
    }

    private static long queryFirstColumn(Context context,
                                         String serverId,
                                         long mailboxKey,
                                         String[] projection) {
        long returnValue = -1L;
        Cursor cursor = null;
        final String[] selectionArgs = new String[] {
                serverId, String.valueOf(mailboxKey)
        };

        try {
            cursor = context.getContentResolver().query(
                    EmailContent.Message.CONTENT_URI,
                    projection,
                    "syncServerId=? AND mailboxKey=?",
                    selectionArgs,
                    null);

            // Only the first matching row is read. The value is read as an int, and -1 means no
            // row matched.
            if (null != cursor && cursor.moveToNext()) {
                // Found the message
                returnValue = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnValue;
    }

    private ContentProviderOperation buildBodyUpdate(long messageID, FetchBodyParser.FetchedBody body) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(EmailContent.Body.CONTENT_URI);
        builder.withSelection("messageKey=?",
                new String[] {Long.toString(messageID)});

        // Plain text is stored as text and also converted to cleaned html. Html bodies set only
        // htmlContent, and any other type updates no columns.
        if (body.isPlainText()) {
            builder.withValue("textContent", body.bodyText);
            String html = TextUtilities.convertTextToHtml(body.bodyText);
            html = TextUtilities.cleanHtml(html);
            builder.withValue("htmlContent", html);
        } else if (body.isHtml()) {
            String html = body.bodyText;
            html = TextUtilities.cleanHtml(html);
            builder.withValue("htmlContent", html);
        }
        return builder.build();
    }

    /**
     * A null row leaves the builder unchanged, and a null builder starts a new one. Rows are
     * joined with '\n'.
     */
    private StringBuilder appendText(StringBuilder sb, String row) {
        if (null == row) {
            return sb;
        }
        if (null == sb) {
            return new StringBuilder(row);
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(row);
        return sb;
    }


    /**
     * Return all the messages still waiting for content.
     *
     * @param context the Android context
     * @return a hash map with all message ids that map to the messages server id.
     */
    private HashMap<String, Long> getUnloadedMessageIds(Context context) {
        HashMap<String, Long> map = new HashMap<String, Long>();
        Cursor cursor = null;
        final String[] projection = {
                "_id",
                "syncServerId",
        };

        final String[] condition = {
                Integer.toString(5),
        };

        try {
            cursor = context.getContentResolver().query(
                    EmailContent.Message.CONTENT_URI,
                    projection,
                    "flagLoaded=? AND mailboxKey=?",
                    condition,
                    null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    // Maps server id to row id. If a server id repeats, the last row wins.
                    map.put(cursor.getString(1), id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Notify content provider about change in sync status.
     */
    private static void notifySyncStatus(Context context, int status, long[] messageID) {
        Bundle bundle = new Bundle();
        bundle.putString("callback_uri",
                EmailContent.CONTENT_URI.toString());
        bundle.putString("callback_method",
                "sync_status");

        EmailServiceStatus.reportMessageStatus(
                context.getContentResolver(),
                bundle,
                messageID,
                0,
                100,
                0);
    }

    /**
     * Update a single message to fail fetching.
     *
     * @param context
     * @param messageId
     */
    private void setFetchFailedFlag(Context context, long messageId) {
        EmailContent.Message message = EmailContent.Message.loadById(context,
                messageId);
        if (message != null) {
            // ORs the 0x400 bit so all other flag bits are kept. A missing message is only logged.
            int newFlags = message.flags | 0x400;
            ContentValues values = new ContentValues();
            values.put("flags", newFlags);
            message.update(context, values);
        } else {
            Elog.printErrorFormatted(
                    EasItemOperations.class,
                    "setFetchFailedFlagForMessage: Message with id %d is null",
                    messageId);
        }
    }

    /**
     * Fetch the full body for the given messages and store it into the database.
     *
     * @param context The android context from which the operation is granted.
     * @param account The account that owns the messages
     * @param mailbox The mailbox from which the messages are expected to be fetched
     * @param list The list of server ids
     */
    public static void fetchInBatches(Context context, Account account,
                                            Mailbox mailbox, Policy policy, List<String> list) {
        final int cap = 10;
        final int serverListSize = list.size();
        int start = 0;

        while (start < serverListSize) {
            int end = Math.min(start + cap, serverListSize);
            List<String> partialList = new ArrayList<String>(cap);

            // Collect up to cap server ids of messages whose flagLoaded value is 5.
            for (int i = 0; i < cap && start < serverListSize; start++, i++) {
                String str = list.get(start);
                // Read the loaded flag of the message from the message db
                long loadedFlag = findFlaggedMessageId(context, str, mailbox.id);
                if (5L == loadedFlag) {
                    partialList.add(str);
                } else {
                    i--;
                }
            }

            // Send the request only if at least one message was collected
            if (!partialList.isEmpty()) {
                EasItemOperations itemOperationService = new EasItemOperations(
                        context,
                        account,
                        mailbox,
                        policy,
                        false);
                for (String serverId : partialList) {
                    itemOperationService.addServerId(serverId);
                }
                itemOperationService.performOperation();
            }
            start = Math.max(start, end);
        }
    }

    private void storeBodies(Context cx, ArrayList<FetchBodyParser.FetchedBody> inputBodies) {
        try {
            storeFetchedBodies(cx, inputBodies);
        } catch (Exception e) {
            Elog.error(EasItemOperations.class, "Storing body failed: " + e);
        }
    }

    private void writeBodyToStream(Context cx,
                                   ArrayList<ContentProviderOperation> operations,
                                   long messageID, FetchBodyParser
                                           .FetchedBody body) throws IOException {
        OutputStream outputStream = null;
        try {
            Uri messageURI = SmimeUtility.getMessageUri(messageID);
            outputStream = cx.getContentResolver().openOutputStream(messageURI);
            // The raw body is written as US-ASCII bytes. The stream is closed even if the write
            // fails.
            outputStream.write(body.bodyText.getBytes("US-ASCII"));
            operations.add(buildFlagUpdate(messageID, body));
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Store the fetched bodies to the database Notifies the ui when at least one message have been
     * updated
     *
     * @param context the context to the email provider.
     * @param inputBodies a list with parsed bodies to store in the db
     * @throws OperationApplicationException
     * @throws IOException
     * @throws RemoteException
     */
    private void storeFetchedBodies(Context context,
                                    List<FetchBodyParser.FetchedBody> inputBodies)
            throws OperationApplicationException, RemoteException, IOException {
        HashMap<String, Long> messageServerIds = getUnloadedMessageIds(context);
        List<Long> messagesProcessed = new ArrayList<Long>(inputBodies.size());
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        final long maxArraySize = 500 * 1024;
        long estimatedArraySizeInBytes = 0;
        for (FetchBodyParser.FetchedBody body : inputBodies) {
            long cacheLastId;

            if (messageServerIds.get(body.bodyId) == null) {
                cacheLastId = findMessageId(context, body.bodyId, mailbox.id);
            } else {
                cacheLastId = -1L;
            }

            // -1 means no row was found for this body; it is skipped.
            if (cacheLastId == -1) {
                continue;
            }

            // An incomplete body marks the message as fetch-failed and is left out of the
            // processed list, so no status is reported for it.
            if (!body.isComplete()) {
                setFetchFailedFlag(context, cacheLastId);
                continue;
            }

            messagesProcessed.add(cacheLastId);
            boolean writeBodyToStream = false;
            long estimatedSize = 1024;
            if (body.isMime()) {
                boolean extracted = extractMimeText(
                        operations,
                        cacheLastId,
                        body);
                writeBodyToStream = !extracted;
            }
            // Add 1024 for decoded body as estimation for mail body length. It does not need to be exact.
            if (!body.isMime()) {
                // Non-MIME text is estimated at 2 bytes per char on top of the 1024 base. MIME
                // bodies keep just the base, even when extraction replaced their text.
                estimatedSize += body.bodyText.length() * 2;
            }
            // A body that would push the batch past the ceiling first flushes whatever is queued,
            // so one binder transaction stays under about 500 KB. Only a body that is too large on
            // its own is truncated.
            if ((estimatedArraySizeInBytes + estimatedSize) > maxArraySize) {
                if (operations.size() > 0) {
                    applyBatchSafely(context, operations);
                    operations.clear();
                    estimatedArraySizeInBytes = 0L;
                } else {
                    // 255488 characters at 2 bytes each plus the 1024 base is exactly 512000
                    // bytes, the batch ceiling. Only a non-MIME body can get here, since its
                    // estimate must exceed 512000, so its length is above 255488 and the substring
                    // cannot run out of range.
                    body.bodyText = body.bodyText.substring(0, 255488) + "...";
                    Elog.info(EasItemOperations.class, "Body text to large, truncating to ~500kb");
                }
            }
            estimatedArraySizeInBytes += estimatedSize;
            // S/MIME or unparsable MIME is stored raw. The security flag is set before the stream
            // is written, and the flag update is queued and only lands with a later batch.
            if (writeBodyToStream) {
                ensureSecurityFlag(context, cacheLastId);
                writeBodyToStream(context, operations,
                        cacheLastId, body);
                addSmimeText(context, operations, cacheLastId, body);
            } else {
                operations.add(buildBodyUpdate(cacheLastId, body));
                operations.add(buildFlagUpdate(cacheLastId, body));
            }
        }

        // Status is reported once for every processed message, including those whose operations
        // were flushed earlier. This happens only after the last batch is applied.
        if (operations.size() > 0) {
            applyBatchSafely(context, operations);
            notifySyncStatus(context, 0, Longs.toArray(
                    messagesProcessed));
        }
    }

    /**
     * Extract text from the mime encoded body.
     *
     * @param operations the list of operations that will be using to update the database.
     * @param cacheLastId The db id for the message
     * @param body The body of the email
     * @return true if text was extracted from the mime body, false if the mime body itself has
     *         to be stored.
     */
    private boolean extractMimeText(ArrayList<ContentProviderOperation> operations,
                                    long cacheLastId,
                                    FetchBodyParser.FetchedBody body) {
        InputStream is = null;
        try {
            MimeMessage mime = new MimeMessage(is = new ByteArrayInputStream(body.bodyText.getBytes(
                    "US-ASCII")));
            // S/MIME content is never unpacked here. Returning false makes the caller write the
            // raw body to the message stream.
            if (SmimeUtility.isSmimeMessage(mime)) {
                return false;
            }

            setViewableText(mime, body);
            // If neither html nor other viewable text was found, bodyType keeps its value. When
            // that is "4", false is returned and the raw MIME is stored instead.
            if (!body.bodyType.equals("4")) {
                return true;
            }
        } catch (Exception e) {
            Elog.printError(EasItemOperations.class, "Failed to parse mime message:" + e);
            return false;
        } finally {
            IOUtils.closeQuietly(is);
        }
        return false;
    }

    /** Sets the body's text and type from the message's viewable parts, if it has any. */
    private void setViewableText(Part mime, FetchBodyParser.FetchedBody body)
            throws MessagingException {
        ArrayList<Part> parts = new ArrayList<>();
        MimeUtility.collectParts(mime, parts, new ArrayList<Part>(), htmlAllowed);
        StringBuilder viewableNonHtml = null;
        StringBuilder html = null;
        for (Part viewable: parts) {
            String text = MimeUtility.getTextFromPart(viewable);
            if ("text/html".equalsIgnoreCase(viewable.getMimeType())) {
                html = appendText(html, text);
            } else {
                viewableNonHtml = appendText(viewableNonHtml, text);
            }
        }
        // Html wins over other viewable text. bodyText and bodyType are overwritten in place,
        // and the caller then stores this text and not the MIME source.
        if (!TextUtils.isEmpty(html)) {
            body.bodyText = html.toString();
            body.bodyType = "2";
        } else if (!TextUtils.isEmpty(viewableNonHtml)) {
            body.bodyText = viewableNonHtml.toString();
            body.bodyType = "1";
        }
    }

    /**
     * Decrypts and verifies the stored S/MIME message, as the IMAP sync does: its files are those
     * of the content shown, and the text it shows and the outcome (security) are queued after the
     * message's flag update.
     */
    private void addSmimeText(Context context, ArrayList<ContentProviderOperation> operations,
                              long messageID, FetchBodyParser.FetchedBody body) {
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(context,
                messageID);
        if (message == null) {
            return;
        }
        try {
            body.bodyType = "1";
            body.bodyText = "";
            MimeMessage shown = SmimeHandlerFactory.getHandler().loadSmimeMessage(context,
                    message);
            setViewableText(shown, body);
            Controller.getInstance(context).saveSmimeFiles(message, shown);
            operations.add(buildBodyUpdate(messageID, body));
            operations.add(buildFlagUpdate(messageID, body));
        } catch (MessagingException e) {
            Elog.error(EasItemOperations.class, "Failed to load S/MIME message: " + e);
        }
        operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                EmailContent.Message.CONTENT_URI, messageID))
                .withValue("security", message.security).withValue("flags", message.flags)
                .withValue("flagAttachment", message.flagAttachment).build());
    }

    private static long findFlaggedMessageId(Context context, String serverId, long mailboxKey) {
        return queryFirstColumn(
                context,
                serverId,
                mailboxKey,
                new String[] {"flagLoaded"});
    }

    private ContentProviderOperation buildFlagUpdate(long messageID, FetchBodyParser.FetchedBody body) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageID));
        // Not partial gives 1. Partial gives 6 when the policy limit is below the account limit,
        // otherwise 2.
        builder.withValue("flagLoaded", body.isPartial ? isWithinSizeLimit(body.isHtml()) ? 6 : 2 : 1);
        String snippet = null;
        if (body.isHtml()) {
            snippet = TextUtilities.snippetFromHtml(body.bodyText);
        } else if (body.isPlainText()) {
            snippet = TextUtilities.snippetFromText(body.bodyText);
        } else if (body.isMime()) {
            // MIME bodies carry no snippet and are marked as secure.
            builder.withValue("security", Integer.valueOf(1));
        }
        if (!TextUtils.isEmpty(snippet)) {
            builder.withValue("snippet", snippet);
        }
        return builder.build();
    }

    private void ensureSecurityFlag(Context context, long messageId) {
        Uri messageUri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, messageId);
        boolean markedAsSecure = EmailContent.count(context, messageUri, "security>0", null) > 0;
        if (!markedAsSecure) {
            Elog.debugFormatted(
                    EasItemOperations.class,
                    "Message %d is smime but not marked in db. Set to secured before continuing",
                    messageId);
            ContentValues flagUpdate = new ContentValues(1);
            flagUpdate.put("security", Integer.valueOf(1));
            EmailContent.updateById(
                    context,
                    EmailContent.Message.CONTENT_URI,
                    messageId,
                    flagUpdate);
        }
    }

    private void applyBatchSafely(Context context, ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException, RemoteException {
        try {
            context.getContentResolver().applyBatch(EmailContent.AUTHORITY, operations);
        } catch (TransactionTooLargeException e) {
            // A batch too large for one transaction is retried one operation at a time. An
            // operation that is still too large is logged and dropped, while the others are
            // applied. Other exceptions reach the caller.
            ArrayList<ContentProviderOperation> smallOperations =
                    new ArrayList<ContentProviderOperation>(1);
            for (ContentProviderOperation operation : operations) {
                smallOperations.add(operation);
                try {
                    context.getContentResolver().applyBatch(
                            EmailContent.AUTHORITY,
                            smallOperations);
                } catch (TransactionTooLargeException ex) {
                    Elog.error(
                            EasItemOperations.class,
                            "Failed save data into email provider!");
                }
                smallOperations.remove(0);
            }
        }
    }

    /**
     * Check if the limit set by the policy is smaller than the account limit
     *
     * @param htmlBody True for html body and false for text body
     * @return True if the policy limit is smaller than the accounts email limit
     */
    private boolean isWithinSizeLimit(boolean htmlBody) {
        boolean withinLimit = false;
        if (policy != null && account != null) {
            if (htmlBody) {
                // Policy limits are read as KB here. For example, 100 KB is 102400 bytes, which is
                // below an account limit of 204800, so this returns true. An account limit of -1
                // counts as no account limit, and a negative policy limit is never within it.
                withinLimit =
                        (policy.maxHtmlTruncationSize >= 0)
                        && (account.emailSizeLimit == -1
                                || (policy.maxHtmlTruncationSize * 1024) < account.emailSizeLimit);
            } else {
                withinLimit =
                        (policy.maxTextTruncationSize >= 0)
                        && (account.emailSizeLimit == -1
                                || (policy.maxTextTruncationSize * 1024) < account.emailSizeLimit);
            }
        }
        return withinLimit;
    }

    private void writeOptions(Serializer serializer) {
        serializer.start(1288);
        if (smimeEnabled) {
            // Tell the server that we want mime
            serializer.data(34, "1");
            serializer.start(1093);
            serializer.data(1094, "4");
            serializer.end(); // BODY PREFERENCE
        }
        if (htmlAllowed) {
            // tell the server that we want html body
            serializer.start(1093);
            serializer.data(1094, "2");
            if (htmlSizeLimit > -1) {
                serializer.data(1095, Integer.toString(htmlSizeLimit));
            }
            serializer.end();
        }
        // Preference order is MIME (only with S/MIME enabled), then html (if allowed), then plain
        // text, which is always requested. A size is sent only when a limit is set. At -1 it is
        // left out, so the whole body is requested.
        serializer.start(1093);
        serializer.data(1094, "1");
        if (textSizeLimit > -1) {
            serializer.data(1095, Integer.toString(textSizeLimit));
        }
        serializer.end(); // BODY PREFERENCE
        serializer.end(); // OPTIONS
    }

    @Override
    protected int handleResponse(EasResponse response) throws CommandStatusException, IOException {
        // An empty response returns 1 and nothing is stored. The stream is closed even when
        // parsing throws.
        if (response.isEmpty()) {
            return 1;
        } else {
            InputStream inputStream = response.getInputStream();
            try {
                FetchBodyParser bp = new FetchBodyParser(inputStream);
                bp.parse();
                final ArrayList<FetchBodyParser.FetchedBody> bodies = bp.getBodies();
                storeBodies(mContext, bodies);
            } finally {
                inputStream.close();
            }
            return 0;
        }
    }

    /**
     * Add a server id to the list of messages to fetch from server.
     *
     * @param serverId the server id for a message
     */
    public void addServerId(String serverId) {
        serverIds.add(serverId);
    }

    @Override
    protected String getCommand() {
        return "ItemOperations";
    }

    @Override
    protected HttpEntity getRequestEntity() {
        try {
            Serializer s = new Serializer();
            s.start(1285);
            // One fetch element per server id. All of them use this mailbox's serverId.
            for (String serverId : serverIds) {
                s.start(1286);
                s.data(1287, "Mailbox");
                s.data(18, collectionId);
                s.data(13, serverId);
                writeOptions(s);
                s.end();
            }
            s.end();
            s.done();
            return makeEntity(s);
        } catch (IllegalStateException e) {
            Elog.warnWithThrowable(EasItemOperations.class, "ItemOperations exception", e);
        }
        Elog.warn(EasItemOperations.class, "end returning null");
        return null;
    }
}
