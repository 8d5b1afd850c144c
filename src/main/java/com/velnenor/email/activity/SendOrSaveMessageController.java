package com.velnenor.email.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.email.provider.AddressCache;
import com.velnenor.email.utils.MessageUtils;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.AttachmentUtilities;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

/**
 * This class contains the tasks related to sending messages:
 * - Updating the message
 * - Adding the message to the outbox
 * - Updating attachment db
 * - Saving the message
 *
 * Each call to send or save will trigger a new task.
 */
public class SendOrSaveMessageController {

    public static final String TAG = "SendOrSaveMessageController";

    /**
     * Shared by all controllers. Each task gets the next value (the first is 0), so onPostExecute
     * can tell whether its task is still the latest one.
     */
    private static long requestCounter = 0;

    /** The message associated with this controller*/
    private EmailContent.Message message;

    /** The application context */
    private Context context;

    /** The attachment fragment to get the attachments from*/
    private MessageComposeAttachmentsFragment attachmentsFragment;

    /**
     * The most recently started task, or null when idle. Each task's constructor overwrites it, so
     * a newer request replaces an older one here.
     */
    private SendOrSaveMessageTask sendTask;

    /** Callback when the message is updated to the database */
    private UpdateMessageCallback callback;

    /**
     * Interface of the callback
     */
    public interface UpdateMessageCallback {

        /**
         * Called when the asynctask is updating the message to prepare for either sending or
         * saving the message.
         * If the update is for sending the message then fillsendoutbox is true.
         * This can be used to show progress dialogs or messages to the user.
         *
         * @param fillSendOutbox if the message will be added to the send outbox, hence for sending
         *        the message.
         */
        public void onMessageUpdated(boolean fillSendOutbox);
    }

    /**
     * mailboxKey is always resolved with findOrCreateMailboxOfType(…, 3), which may create that
     * mailbox. The message's current mailbox is not kept.
     */
    private ContentValues buildValues(EmailContent.Message message) {
        ContentValues values = new ContentValues();
        values.put("timeStamp", message.timeStamp);
        values.put("fromList", message.from);
        values.put("toList", message.to);
        values.put("ccList", message.cc);
        values.put("bccList", message.bccList);
        values.put("subject", message.subject);
        values.put("displayName", message.displayName);
        values.put("flagRead", message.mFlagRead);
        values.put("flagLoaded", message.mFlagLoaded);
        values.put("flagAttachment", message.flagAttachment);
        values.put("flags", message.flags);
        values.put("accountKey", message.accountKey);
        values.put("mailboxKey", Controller.getInstance(context)
                .findOrCreateMailboxOfType(context, message.accountKey, 3));
        values.put("importance", message.importance);
        values.put("emailSize", message.messageSize);
        values.put("security", message.security);
        values.put("snippet", message.snippet);
        return values;
    }

    /**
     * @param context Application context
     * @param message The message to be saved or send
     */
    public SendOrSaveMessageController(Context context, EmailContent.Message message) {
        this.message = message;
        this.context = context.getApplicationContext();
    }

    /**
     * Sets the callback when the message is updated to the database
     * @param callback the callback
     */
    public void setCallback(final UpdateMessageCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the message to be saved or send
     * @param message the message to be saved or send
     */
    public void setMessage(final EmailContent.Message message) {
        this.message = message;
    }

    /**
     * Sends or saves the message
     *
     * @param showOutboxToast true if the send should add to outbox and show the Toast
     * @param attachmentsFragment the fragment holding the attachments, may be null
     */
    public void sendOrSave(boolean showOutboxToast, @Nullable
            MessageComposeAttachmentsFragment attachmentsFragment) {
        this.attachmentsFragment = attachmentsFragment;
        new SendOrSaveMessageTask(showOutboxToast, callback, requestCounter++).execute();
    }

    /**
     * Test to see if send or save has finished.
     *
     * @return whether sendOrSave has finished
     */
    public boolean isIdle() {
        return sendTask == null;
    }

    /**
     * Returns the message ID, waiting for a running send or save task to finish.
     *
     * @return the message ID
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public long getMessageId() throws InterruptedException, ExecutionException {
        // When a task is pending, this waits for its result, which is the saved message id.
        return (sendTask != null) ? sendTask.get() : message.id;
    }

    /**
     * Async task that will update the message and its attachments and also send to the outbox
     * or save as draft.
     */
    private class SendOrSaveMessageTask extends EmailAsyncTask<Void, Void, Long> {

        private final boolean showToast;
        private UpdateMessageCallback callback;
        private long requestId;

        private long getRequestId() {
            return requestId;
        }

        /**
         * @param showToast true if the message is sent and the Toast is shown
         * @param callback the callback notified before the update
         * @param requestIdd the id of this request
         */
        public SendOrSaveMessageTask(final boolean showToast, UpdateMessageCallback callback,
                long requestIdd) {
            super(null);
            this.showToast = showToast;
            this.requestId = requestIdd;
            this.callback = callback;
            sendTask = this;
        }

        @Override
        protected Long doInBackground(Void... v) {
            // Holding the message's lock serialises this work with onPreExecute and with other
            // tasks on the same message object.
            synchronized (message) {
                ContentResolver resolver = context.getContentResolver();
                // Compute the size of the message together with its attachments
                final long totalSize =
                        MessageUtils.getMessageSize(message, attachmentsFragment != null
                                ? attachmentsFragment.attachments : null);

                // 1. Update the message and its body if it is already saved, otherwise save it.
                if (message.isSaved()) {
                    resolver.update(
                            ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, message.id),
                            buildValues(message), null, null);
                    ContentValues bodyValues = new ContentValues();
                    bodyValues.put("textContent", message.text);
                    bodyValues.put("htmlContent", message.html);
                    bodyValues.put("textReply", message.textReply);
                    bodyValues.put("htmlReply", message.htmlReply);
                    bodyValues.put("introText", message.introText);
                    bodyValues.put("sourceMessageKey", message.sourceKey);
                    EmailContent.Body.updateBodyWithMessageId(context, message.id, bodyValues);
                } else {
                    // An unsaved message is saved first, so that message.id is available to link
                    // the attachments below.
                    Controller.getInstance(context)
                            .saveToMailbox(context, message, 3);
                }

                // 2. Save or update each attachment of the message in the database.
                boolean atLeastOneAttachmentBeingLoaded = false;
                if (attachmentsFragment != null) {
                    for (int i=0; i < attachmentsFragment.attachments.size(); i++) {
                        EmailContent.Attachment attachmentToBeUpdated =
                                attachmentsFragment.attachments.get(i);

                        // Skip missing attachments and attachments with status 6
                        if (attachmentToBeUpdated == null
                                || attachmentToBeUpdated.status == 6) {
                            continue;
                        }

                        // Saved attachments are reloaded from the database. A record that no
                        // longer exists gives null and is skipped below.
                        if (attachmentToBeUpdated.isSaved()) {
                            attachmentToBeUpdated = EmailContent.Attachment.restoreAttachmentWithId(
                                    context, attachmentToBeUpdated.id);
                        }

                        if (attachmentToBeUpdated != null) {
                            // An attachment needs loading when it has no content URI and bit 0x100
                            // is clear. Bit 4 is then set before the record is saved or cloned
                            // below.
                            boolean needLoad = attachmentToBeUpdated.getContentUri() == null
                                    && ((attachmentToBeUpdated.flags & 0x100) == 0);
                            if (needLoad) {
                                attachmentToBeUpdated.flags |= 4;
                                long attachmentId = attachmentToBeUpdated.id;
                                Elog.verbose(MessageCompose.class,
                                        "Requesting download of attachment #"
                                                + attachmentId);
                                atLeastOneAttachmentBeingLoaded = true;
                            }

                            // 2.1 Attach the attachment to this message.
                            if (!attachmentToBeUpdated.isSaved()) {
                                attachmentToBeUpdated.messageKey = message.id;
                                attachmentToBeUpdated.save(context);

                                // Copy the attachment file if it is served by an internal host
                                if (AttachmentUtilities.isInternalHost(Uri.parse(
                                        attachmentToBeUpdated.getContentUri()).getHost())) {
                                    AttachmentUtilities.copyAttachmentFile(context, attachmentToBeUpdated);
                                }
                            } else if (attachmentToBeUpdated.messageKey != message.id) {
                                // Clone the attachment record for this message
                                attachmentToBeUpdated.messageKey = message.id;
                                ContentValues cv = attachmentToBeUpdated.toContentValues();
                                cv.put("flags", attachmentToBeUpdated.flags);
                                cv.put("messageKey", message.id);
                                final Uri uri = resolver.insert(
                                        EmailContent.Attachment.CONTENT_URI,
                                        cv);
                                if (uri != null) {
                                    try {
                                        // set the new attachment id created from the custom
                                        // clone
                                        attachmentToBeUpdated.id = Long.parseLong(
                                                uri.getLastPathSegment());
                                    } catch (NumberFormatException e) {
                                        Elog.error(MessageCompose.class, "Could not "
                                                + "update attachmentId; " + e.getMessage());
                                    }
                                }
                            }
                            // Put the reloaded or cloned attachment back into the fragment.
                            attachmentsFragment.attachments.set(i,
                                    attachmentToBeUpdated);

                        }
                    }
                }

                // 3. Request loading of the outstanding attachments of the source message.
                if (message.sourceKey != -1L) {
                    final long refId = message.sourceKey;
                    EmailContent.Attachment[] atts =
                            EmailContent.Attachment.restoreAttachmentsWithMessageId(context, refId);
                    boolean needSave = false;
                    for (EmailContent.Attachment attachment : atts) {
                        if (attachment
                                .isNotLoaded()
                                && attachment.isLoadable()) {
                            Controller.getInstance(context)
                                    .loadAttachment(context,
                                    attachment.id,
                                    refId,
                                    message.accountKey);
                            needSave = true;
                        }
                    }
                    // The source message is flagged once if at least one of its attachments was
                    // queued.
                    if (needSave) {
                        // Flag the source message
                        Controller.getInstance(context)
                                .setMessageFlag(context, refId,
                                33554432);
                        atLeastOneAttachmentBeingLoaded = true;
                    }
                }

                // 4. Update the size and the unchanged flag of the message.
                message.messageSize = totalSize;
                Uri uri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, message.id);
                // The high flag bit is cleared first, so a previous run cannot leave it set. It is
                // set again only with no fragment or unchanged attachments.
                message.flags &= 0x7fffffff;
                if (attachmentsFragment == null || attachmentsFragment.attachmentsUnchanged) {
                    message.flags |= 0x80000000;
                }

                resolver.update(uri, buildValues(message), null, null);

                // showToast marks a send. The address cache and sending run only on this path, and
                // a plain save stops after the database update.
                if (showToast) {
                    if (atLeastOneAttachmentBeingLoaded) {
                        // Inform the user, that the background download has started
                        Utility.showToast(context,
                                R.string.message_view_attachment_background_load);
                    }
                    // Update the address cache weights
                    AddressCache.addAddresses(context,
                            message.to, AddressCache.WeightOption.TO);
                    AddressCache.addAddresses(context,
                            message.cc, AddressCache.WeightOption.CC);
                    AddressCache.addAddresses(context,
                            message.bccList, AddressCache.WeightOption.BCC);

                    // When any attachment is still loading, the send waits for it.
                    if (atLeastOneAttachmentBeingLoaded) {
                        Controller.getInstance(context)
                                .sendMessageAfterLoading(context, message);
                    } else {
                        Controller.getInstance(context)
                                .sendMessage(context, message);
                    }
                }
                // This runs after the database update, so only the in-memory message gets the new
                // timestamp.
                message.timeStamp = System.currentTimeMillis();

                return message.id;
            }
        }

        @Override
        protected void onPreExecute() {
            synchronized (message) {
                // The callback has no null check here, so setCallback must be called before
                // sendOrSave.
                callback.onMessageUpdated(showToast);
            }
        }

        @Override
        protected void onPostExecute(final Long result) {
            if (sendTask != null && sendTask.getRequestId() == requestId) {
                // Only remove the task if it hasn't been replaced
                sendTask = null;
            }
            if (showToast) {
                Toast.makeText(context, R.string.message_sending, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }
}
