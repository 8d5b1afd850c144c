/*
 * Manages the attachment area of the compose screen. It turns picked or shared URIs, forwarded
 * messages and saved drafts into EmailContent.Attachment entries, keeps them in the attachments
 * list, and mirrors them as rows in its own container and in an image container that the host
 * supplies. New entries either go straight into the list and UI, or go through an
 * AttachmentProcessorHandler that reports back through AttachmentProcessorCallbackImp to add,
 * replace or drop them after size checks and resizing. Loading waits for storage permission:
 * requests carry a RequestOrigin through the host Callback, and each onResume runs
 * handleStoragePermissionChange, which compares the grant with the last seen one and dispatches
 * the pending origin. Removal paths take an entry out of the list before updating the UI, because
 * image rows are rebuilt from the list.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.AccountUtilities;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Controller;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.activity.setup.EmailPermissionContinueDialogWithFragmentCallback;
import com.velnenor.email.activity.setup.EmailPermissionsContinueDialogFragment;
import com.velnenor.email.attachment.AttachmentProcessor;
import com.velnenor.email.attachment.AttachmentProcessorHandler;
import com.velnenor.email.attachment.AttachmentViewable;
import com.velnenor.email.attachment.ImageAttachmentProcessor;
import com.velnenor.email.attachment.SomcAttachmentUtils;
import com.velnenor.email.attachment.UpdatePreviewIconTask;
import com.velnenor.email.attachment.dialog.ImageResizeDialog;
import com.velnenor.email.attachment.resize.ImageResizeUtils;
import com.velnenor.email.richtexteditor.MessageComposeScrollview;
import com.velnenor.email.runtimepermissions.MessageComposePermissionsHandler;
import com.velnenor.email.utils.SizeUnit;
import com.velnenor.emailcommon.internet.MimeUtility;
import com.velnenor.emailcommon.provider.Account;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.AttachmentUtilities;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.PermissionsHelper;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageComposeAttachmentsFragment extends Fragment implements View.OnClickListener,
        EmailPermissionsContinueDialogFragment.Callback, AttachmentViewable {

    /**
     * Tag under which attachWithBundle adds the fragment to the activity's fragment manager.
     */
    public static final String fragmentTag = "MessageComposeAttachmentsFragment";

    /**
     * Prefix that isInAppStorage compares canonical file paths against; it is computed once, when
     * the class is loaded.
     */
    private static final String dataDirectory = Environment.getDataDirectory().toString();

    private Controller controller;

    private MessageComposeScrollview scrollView;

    private TextView totalSizeView;
    private TextView missingAttachmentsTextView;
    private ViewGroup attachmentsContainer;
    private ViewGroup imageAttachmentsContainer;
    private ViewGroup missingAttachmentsContainer;

    /**
     * Attachments of the message last loaded for forwarding or from the draft.
     * onForwardAttachmentsLoaded and onAttachmentsLoaded replace it with a fresh list, and
     * replaceInlineImages and mergeCurrentAttachments read it.
     */
    private ArrayList<EmailContent.Attachment> currentAttachments =
            new ArrayList<EmailContent.Attachment>();

    /**
     *  A list of attachments that are applied to the draft message, i.e.
     *  attachments that have been loaded in, or picked from some source.
     */
    @NonNull
    final List<EmailContent.Attachment> attachments = new CopyOnWriteArrayList<EmailContent.Attachment>();

    /**
     * True while the pending flags of the attachments have not been cleared yet.
     */
    boolean isInitialState = true;

    /**
     * True until the user adds, removes or replaces an attachment; the saved message is then
     * marked as keeping the original attachments.
     */
    boolean attachmentsUnchanged = true;

    /**
     * Intent of an unfinished resize task, read back in onViewStateRestored and handed to
     * restoreResizeTask.
     */
    private Intent resizeIntent;

    /**
     * Placeholder row shown while draft attachments load. onCreate gives it uiState 6, which
     * bindAttachmentView, hasLoadingAttachments and removeFailedAttachments treat as the loading
     * state.
     */
    private EmailContent.Attachment loadingAttachment;

    /**
     * Attachments the processor handler still held when the state was saved;
     * restorePendingAttachments queues them again and then clears the list.
     */
    private List<EmailContent.Attachment> pendingAttachments;

    /**
     * Processing state passed by addProcessedAttachment for every attachment after the first one.
     */
    private static final int STATE_READY = 0;

    /**
     * Processing state handed to the first attachment passed to the processor handler.
     */
    private int processingState;

    /**
     * Number of attachments handed to the processor handler so far; addProcessedAttachment passes
     * the saved processingState only while this is zero.
     */
    private int processingCount;

    /**
     * Task for scaling down and compressing images.
     */
    private ImageAttachmentProcessor.ResizeImageTask resizeImageTask = null;

    /**
     * Flag set to true if the fragment view has been resumed.
     */
    private boolean isResumed;

    /**
     * Helper class responsible for managing attachment processors and their
     * state transitions such as processing, cancelling and completing.
     */
    private final AttachmentProcessorHandler attachmentProcessorHandler =
            new AttachmentProcessorHandler(new AttachmentProcessorCallbackImp());

    /**
     * Receives the processor handler's events and applies them to the outer fragment's list, views
     * and fields.
     */
    private class AttachmentProcessorCallbackImp implements AttachmentProcessor.AttachmentProcessorCallback {
        /**
         * Last size-limit toast, kept so that a newer error cancels it instead of queueing behind
         * it.
         */
        private Toast statusToast;

        @Override
        public Intent getLaunchIntent() {
            return null;
        }

        /**
         * The boolean is true when the attachment fits; the integer is the limit to report when it
         * does not.
         */
        @Override
        public Pair<Boolean, Integer> checkLimits(EmailContent.Attachment attachment) {
            return checkAttachmentLimits(attachment);
        }

        /**
         * The stored state is written by onSaveInstanceState and handed back to the first
         * attachment processed after recreation.
         */
        @Override
        public void setProcessingState(int state) {
            processingState = state;
        }

        /**
         * Makes the next onResume call cancelProcessing, so the handler's queue is worked through
         * again after the fragment returns.
         */
        @Override
        public void onProcessorStarted(final AttachmentProcessor processor) {
            needsPreviewRefresh = true;
        }

        @Override
        public void onProcessorFinished(AttachmentProcessor processor) {
        }

        @Override
        public void onAttachmentCompleted(final EmailContent.Attachment attachment) {
            // Each finished attachment lets the handler go on through its queue.
            cancelProcessing();
        }

        @Override
        public void onResizeTaskStarted(ImageAttachmentProcessor.ResizeImageTask resizeImageTask) {
            // The task is kept so onSaveInstanceState can save its intent while it runs and
            // onDestroy can cancel it.
            MessageComposeAttachmentsFragment.this.resizeImageTask = resizeImageTask;
            MessageComposeAttachmentsFragment.this.resizeImageTask.startResize();
        }

        @Override
        public void onAttachmentTooLarge(EmailContent.Attachment attachment, int maxSize) {
            // List removal comes first because removeAttachmentFromUi rebuilds image rows only for
            // attachments that are no longer listed.
            removeAttachmentFromList(attachments, attachment);
            removeAttachmentFromUi(attachment);

            showAttachmentsTooLargeError(maxSize);
        }

        @Override
        public void addAttachment(EmailContent.Attachment attachment) {
            // Processed attachments enter the list here; their row is added later, in
            // onAttachmentPrepared.
            attachments.add(attachment);
        }

        @Override
        public void onAttachmentReplaced(EmailContent.Attachment oldAttachment,
                EmailContent.Attachment newAttachment, boolean hasChanged) {
            // An attachment has been replaced with a new one with a different content.
            int attachmentIndex = attachments.indexOf(oldAttachment);
            // Removal and insertion at the same index keep the entry's position in the list, and
            // the existing rows are rebound in place instead of rebuilt.
            attachments.remove(attachmentIndex);
            attachments.add(attachmentIndex, newAttachment);
            replaceAttachmentView(oldAttachment, newAttachment);
            // Image rows outside a forward live in the host's image container, so that container
            // is searched too. The check uses the old attachment's MIME type.
            if (MimeUtility.mimeTypeMatches(oldAttachment.mimeType, "image/*")) {
                replaceImageAttachmentView(oldAttachment, newAttachment);
            }
            // The host is told only after the list and the rows reflect the new attachment.
            callback.onAttachmentsChanged();
        }

        @Override
        public void onAttachmentPrepared(EmailContent.Attachment attachment) {
            // Adds only the row; the entry itself was listed earlier through addAttachment.
            addAttachmentView(attachment);
            updateAttachmentVisibility();
        }

        @Override
        public boolean isActive() {
            // Processors see the fragment as active only between onResume and onSaveInstanceState.
            return isResumed;
        }

        @Override
        public boolean hasStoragePermission() {
            // False while the fragment has no host, for example after onDestroy has cleared the
            // callback.
            return callback != null && callback.hasStoragePermission();
        }

        @Override
        public void onAttachmentError(EmailContent.Attachment attachment, int errorCode) {
            // Code 100 is handled by onResizeFailed plus a resize toast and returns early. Codes
            // 101 and 102 show their toast first, and any other code only removes the attachment.
            // On every path the entry leaves the list before the UI.
            if (errorCode == 100) {
                onResizeFailed(attachment);
                Toast.makeText(getActivity(), R.string.message_compose_attachment_error_image_resize,
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (errorCode == 101) {
                showToast(attachment.fileName,
                        R.string.completed_no_file);
            } else if (errorCode == 102) {
                showToast(null, R.string.attachment_info_unknown);
            }

            removeAttachmentFromList(attachments, attachment);
            removeAttachmentFromUi(attachment);
        }

        @Override
        public void onAttachmentsCleared() {
            // All processing is cancelled first; then entries still in the loading state are
            // dropped.
            attachmentProcessorHandler.cancelAll();
            removeFailedAttachments();
        }

        /**
         * maxSize is the limit returned by checkAttachmentLimits, formatted with SizeUnit into the
         * message; a previous toast is cancelled so only the newest one shows.
         */
        private void showAttachmentsTooLargeError(int maxSize) {
            if (statusToast != null) {
                statusToast.cancel();
            }

            String error = getContext()
                    .getString(R.string.message_compose_attachment_size_max,
                            SizeUnit.BYTES.fromBytes(maxSize));
            statusToast = Toast.makeText(getContext(), error, Toast.LENGTH_LONG);
            statusToast.show();
        }
    }

    /**
     * Returns null, without adding anything, for file URIs inside the app's data directory, for
     * the app's own provider URIs, and when the name or size cannot be read (with a toast). The
     * MIME type is inferred from the final file name together with the resolver's type.
     */
    private EmailContent.Attachment createAttachmentFromUri(Uri uri) {
        String displayName = null;
        long size;
        try {
            // Files from the app's own data directory may not be attached.
            if (isFileUri(uri) && isInAppStorage(uri)) {
                return null;
            }
            // The match is a substring test on the whole URI string, so the app's own attachment
            // or S/MIME provider is refused wherever its authority appears.
            if (isProviderUri(uri)) {
                return null;
            }
            // Reading the name and size can fail on a revoked grant or an unreadable file. Both
            // exceptions end in the same load-failure toast and a null result.
            displayName = SomcAttachmentUtils.getDisplayName(getActivity(), uri);
            size = SomcAttachmentUtils.getFileSizeFromUri(getActivity(), uri);
        } catch (SecurityException e) {
            Elog.errorWithThrowable(MessageComposeAttachmentsFragment.class, "Could not access attachment file", e);
            showToast("", R.string.message_view_load_attachment_failed_toast);
            return null;
        } catch (IOException e) {
            Elog.errorWithThrowable(MessageComposeAttachmentsFragment.class, "Could not access attachment file", e);
            showToast("", R.string.message_view_load_attachment_failed_toast);
            return null;
        }
        final EmailContent.Attachment attachment = new EmailContent.Attachment();
        final String contentType =
                getActivity().getContentResolver().getType(uri);

        // A name without an extension gets one derived from the resolver's type. For example, if
        // the type maps to "pdf", "report" becomes "report.pdf". When no extension can be derived,
        // the name stays as it is.
        if (TextUtils.isEmpty(AttachmentUtilities.getFilenameExtension(displayName))) {
            String fileExtension = AttachmentUtilities.getExtensionFromMimeType(contentType);
            if (!TextUtils.isEmpty(fileExtension)) {
                displayName += "." + fileExtension;
            }
        }
        attachment.fileName = displayName;
        attachment.setContentUri(uri.toString());
        attachment.size = size;
        // The type is inferred after the name has been completed, so a name extended from the
        // resolver type agrees with it.
        String mimeType = AttachmentUtilities.inferMimeType(attachment.fileName, contentType);
        attachment.mimeType = mimeType;
        return attachment;
    }

    private void showToast(String errorMsg, int errorResource) {
        // Null or empty text becomes an empty string before it is formatted into the resource
        // string, so the format argument is never null.
        errorMsg = TextUtils.isEmpty(errorMsg) ? "" : errorMsg;
        Toast.makeText(getActivity(), getString(errorResource, errorMsg), Toast.LENGTH_LONG).show();
    }

    private boolean isFileUri(Uri uri){
        return "file".equals(uri.getScheme());
    }

    /**
     * The canonical path resolves ".." segments and symbolic links, so a path such as
     * /sdcard/../data/x is still recognised as lying under the data directory. getCanonicalPath
     * may throw IOException, which createAttachmentFromUri turns into a toast.
     */
    private boolean isInAppStorage(Uri uri) throws IOException {
        return new File(uri.getPath()).getCanonicalPath().startsWith(dataDirectory);
    }

    private boolean isProviderUri(Uri uri) {
        String uriString = uri.toString();
        return uriString.contains(EmailContent.Attachment.AUTHORITY)
                || uriString.contains("com.velnenor.email.smimeprovider");
    }

    /**
     * Arguments for the fragment. This is required so that the fragment will have these
     * parameters even if the activity is terminated and restored. In this case, savedInstance
     * will be null.
     */
    private boolean handleAttachmentsOnForward;
    /**
     * Set from the "handleAttachmentsFromUris" argument; onCreateView then requests
     * OPEN_ATTACHMENTS_FROM_URIS.
     */
    private boolean handleAttachmentsFromUris;
    /**
     * URIs to attach, taken from the arguments or from the saved state, and used once storage
     * permission is present.
     */
    private ArrayList<Uri> attachmentsUris;
    /**
     * Grant state seen by the last handleStoragePermissionChange; it tells a revoked permission
     * apart from one that was never given.
     */
    private boolean storagePermissionsGranted;

    /**
     * Key names come from the caller. createFromBundle only reads
     * "handleAttachmentsOnForwardMessage", "handleAttachmentsFromUris" and "attachmentsUris", so
     * other names end up in the fragment's arguments.
     */
    public static Bundle buildArgsWithList(String attHandlerBooleanName,
            boolean handleAttachmentBoolean, String attHandlerListName,
            ArrayList<? extends Parcelable> attachmentListUris) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(attHandlerBooleanName, handleAttachmentBoolean);
        arguments.putParcelableArrayList(attHandlerListName, attachmentListUris);

        return arguments;
    }

    /**
     * Holds two booleans under caller-chosen keys, for example the forward flag together with
     * "isSmartForward", which handlePermissionOrigin reads from the arguments.
     */
    public static Bundle buildArgsWithFlags(String fragmentArgument, boolean flagOneValue,
            String fragmentBoolean, boolean flagTwoValue) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(fragmentArgument, flagOneValue);
        arguments.putBoolean(fragmentBoolean, flagTwoValue);

        return arguments;
    }

    /**
     * Copies the recognised keys into fields, then strips them from the bundle together with
     * "messageId". Whatever is left, such as "isSmartForward", becomes the fragment's arguments. A
     * null, empty or fully consumed bundle leaves the arguments unset, so getArguments later
     * returns null. The caller's bundle is modified.
     */
    private static MessageComposeAttachmentsFragment createFromBundle(Bundle arguments) {
        final MessageComposeAttachmentsFragment fragment = new MessageComposeAttachmentsFragment();

        if (arguments == null || arguments.isEmpty()) {
            return fragment;
        }

        fragment.handleAttachmentsOnForward =
                arguments.getBoolean("handleAttachmentsOnForwardMessage", false);
        fragment.handleAttachmentsFromUris =
                arguments.getBoolean("handleAttachmentsFromUris", false);

        // The URI list is read only when its flag is set, so a list passed without the flag is
        // ignored.
        if (fragment.handleAttachmentsFromUris) {
            fragment.attachmentsUris = arguments.getParcelableArrayList("attachmentsUris");
        }

        arguments.remove("messageId");
        arguments.remove("handleAttachmentsOnForwardMessage");
        arguments.remove("handleAttachmentsFromUris");
        arguments.remove("attachmentsUris");

        if (!arguments.isEmpty()) {
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    public static MessageComposeAttachmentsFragment attachTo(FragmentActivity fragmentActivity) {
        return attachWithBundle(fragmentActivity, null);
    }

    /**
     * commit() is asynchronous, so the fragment is not yet attached, and has no callback, when
     * this method returns.
     */
    public static MessageComposeAttachmentsFragment attachWithBundle(
            FragmentActivity fragmentActivity, @Nullable Bundle arguments) {
        final MessageComposeAttachmentsFragment fragment = createFromBundle(arguments);

        fragmentActivity.getSupportFragmentManager().beginTransaction()
                .add(R.id.attachments_fragment_container, fragment, fragmentTag).commit();

        return fragment;
    }

    /**
     * Interface to MessageCompose.
     */
    public interface Callback {

        /**
         * Implemented by the host activity, which onAttach casts its context to. The draft id is
         * compared with messageKey in removeAttachmentFromList.
         */
        long getDraftMessageId();

        long getMessageId();

        /**
         * Both limits are in the same unit as attachment sizes; checkAttachmentLimits picks one by
         * account type.
         */
        long getDefaultAttachmentLimit();

        long getExchangeAttachmentLimit();

        void setAttachmentsShown(boolean shown);

        boolean hasUnloadedAttachments();

        ViewGroup getImageAttachmentsContainer();

        Account getAccount();

        MessageComposePermissionsHandler.RequestOrigin getPendingPermissionOrigin();

        void resetPermissionState();

        void clearPendingState();

        void onAttachmentAdded();

        /**
         * Also called with EMPTY after a request has been handled or abandoned.
         */
        void requestPermissions(MessageComposePermissionsHandler.RequestOrigin requestOrigin);

        void addAttachmentUri(Uri uri);

        void onUrisPicked(ArrayList<Uri> uris);

        boolean isProcessing();

        boolean hasStoragePermission();

        String getIntentAction();

        EmailAsyncTask.Tracker getTracker();

        void onAttachmentsChanged();
    }

    /**
     * Host activity, set in onAttach and set to null in onDestroy.
     */
    private Callback callback;

    /**
     * Get the attachments fragment callback.
     * @return the callback or null if no callback exists.
     */
    private Callback getCallback() {
        return callback;
    }

    /**
     * Forwards clicks to the hosting activity if it listens for them.
     */
    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        // Skipped while the activity is finishing, and when the activity does not implement
        // View.OnClickListener.
        if (activity != null && !activity.isFinishing() && activity instanceof View.OnClickListener) {
            View.OnClickListener listener = (View.OnClickListener) activity;
            listener.onClick(view);
        }
    }

    /**
     * Restore the state of the message.
     */
    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        // Runs after onCreate has set isNewInstance to true, so only a restored instance ends up
        // false here. Processor attachments are queued again only now, once the views exist.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            isNewInstance = false;
            pendingAttachments = savedInstanceState
                    .getParcelableArrayList(MessageCompose.StateKey.PROCESSED_ATTACHMENTS);
            resizeIntent = (Intent) savedInstanceState
                    .getParcelable("resizeTaskIntent");
            restorePendingAttachments();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Clears the flag that setStopped raises.
        isStopped = false;
    }

    /**
     * True if the attachment fragment has been stopped.
     */
    boolean isStopped;

    /**
     * Marks the fragment as stopped.
     */
    @Override
    public void setStopped() {
        isStopped = true;
    }

    /**
     * Cleans up the attachments of the given draft and resets the attachment views.
     */
    void onMessageSaved(long draftId) {
        // A draft id of -1 skips the database cleanup, so only the list and rows are reset.
        if (draftId != -1L) {
            cleanUpAttachments(draftId);
        }

        resetAttachments();
    }

    /**
     * Initializes the AttachmentsFragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The placeholder takes its label from resources, so it is built here, once the fragment
        // is attached.
        loadingAttachment = new EmailContent.Attachment();
        loadingAttachment.fileName = getString(R.string.attachments_are_loading);
        loadingAttachment.uiState = 6;

        isPickingAttachments = false;
        isNewInstance = true;

        // Only flags and URIs are restored here; pending processor attachments wait for
        // onViewStateRestored, when the views exist.
        if (savedInstanceState != null) {
            processingState = savedInstanceState.getInt(MessageCompose.StateKey.PROCESSING_STATE);

            // Restore the fragment state, i.e. initial attachment setup processes.
            isPickingAttachments = savedInstanceState.getBoolean("isPickingAttachments", false);
            attachmentsUris = savedInstanceState
                    .getParcelableArrayList("attachmentsUris");
            storagePermissionsGranted = savedInstanceState
                    .getBoolean("storagePermissionsGranted", false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.message_compose_attachments, container, false);
        attachmentsContainer = (ViewGroup) view.findViewById(R.id.compose_attachments);
        totalSizeView = (TextView) view.findViewById(R.id.attachment_total_size);
        missingAttachmentsTextView = (TextView) view.findViewById(R.id.missing_attachments_text);
        missingAttachmentsContainer = (ViewGroup) view.findViewById(R.id.missing_attachments);
        // The scroll view belongs to the activity layout, not to this fragment's view, and is told
        // where the attachment rows are.
        scrollView = (MessageComposeScrollview) UiUtilities.findView(getActivity(),
                R.id.message_compose_scrollview);
        scrollView.findAttachmentViews(view);

        // The forward request is made once: the flag is cleared after the first request. The
        // origin is handled when handleStoragePermissionChange finds the permission granted.
        if (handleAttachmentsOnForward) {
            getCallback().requestPermissions(
                    MessageComposePermissionsHandler.RequestOrigin.RESUME_FORWARD_ATTACHMENTS);
            handleAttachmentsOnForward = false;
        }

        if (handleAttachmentsFromUris) {
            getCallback().requestPermissions(
                    MessageComposePermissionsHandler.RequestOrigin.OPEN_ATTACHMENTS_FROM_URIS);
        }

        return view;
    }

    /**
     * Adds an attachment to the fragment.
     * @param showAnimation true to pass the attachment to the attachment processor handler,
     * false to add it to the list and the UI directly
     */
    @VisibleForTesting
    public void addAttachment(EmailContent.Attachment attachment, boolean showAnimation) {
        // Processed entries reach the list and UI through
        // AttachmentProcessorCallbackImp.addAttachment and onAttachmentPrepared; direct entries
        // are added here.
        if (showAnimation) {
            addProcessedAttachment(attachment);
        } else {
            attachments.add(attachment);
            addAttachmentView(attachment);
            updateAttachmentVisibility();
        }

        // Both paths mark the attachments as changed and notify the host, including when draft
        // attachments are loaded through onAttachmentsLoaded.
        attachmentsUnchanged = false;
        getCallback().onAttachmentAdded();
    }

    /**
     * Removes the attachment of the clicked delete button. The button's tag is the
     * attachment view, whose tag is the attachment.
     */
    void onAttachmentDeleted(View view) {
        // A deletion ends the initial state, so the pending bit of the remaining attachments is
        // cleared once.
        clearPendingFlags();
        attachmentsUnchanged = false;
        // The removal goes through onResizeFailed, which drops the entry from the list and the UI,
        // and for a saved draft attachment also from the database.
        onResizeFailed((EmailContent.Attachment) ((View) view.getTag()).getTag());
    }

    /**
     * Sets the attachment flag on the message if any non-inline attachment exists.
     */
    void updateMessageFlags(final EmailContent.Message messageBeingEdited) {
        // The bit is cleared first so that a message whose last non-inline attachment was removed
        // loses it. For example, with only inline images left, it stays cleared.
        messageBeingEdited.flags &= ~0x20000000;
        for (EmailContent.Attachment attachment : attachments) {
            if (!attachment.isInline()) {
                messageBeingEdited.flags |= 0x20000000;
                break;
            }
        }
    }

    /**
     * Either answer records in Preferences that the add-attachment storage prompt was shown.
     */
    @Override
    public void onAccepted() {
        markPromptShown();
    }

    @Override
    public void onDenied() {
        markPromptShown();
    }

    private void markPromptShown() {
        Preferences.getPreferences(getContext()).setExternalStoragePermissionAddAttachmentShown(true);
    }

    /**
     * Counts items against a maximum, and the check fails once the count goes above it. With a
     * maximum of 50, calls 1 to 50 return true and call 51 returns false and fires
     * onLimitExceeded.
     */
    @VisibleForTesting
    static class Limit {
        private final int maxCount;
        private int count;
        private final Callback callback;

        Limit(int max, Callback callback) {
            maxCount = max;
            this.callback = callback;
        }

        interface Callback {
            public void onLimitExceeded();
        }

        /**
         * Each call past the maximum fires the callback again; addAttachmentsFromUris stops at the
         * first false, so there it fires once.
         */
        public boolean incrementAndCheck() {
            count++;
            if (isExceeded()) {
                if (callback != null) {
                    callback.onLimitExceeded();
                }
                return false;
            }
            return true;
        }

        boolean isExceeded() {
            // The comparison is strictly greater, so exactly maxCount items is not exceeded.
            return count > maxCount;
        }
    }

    /**
     * Replaces the cid references of the current inline attachments in the HTML
     * by their content uris.
     */
    String applyInlineImages(String htmlBody) {
        if (currentAttachments != null) {
            htmlBody = replaceInlineImages(htmlBody);
        }

        return htmlBody;
    }

    private String replaceInlineImages(String htmlBody) {
        boolean inlineAttachmentAdded = false;
        for (EmailContent.Attachment attachment : currentAttachments) {
            String contentUri = attachment.getContentUri();
            if (htmlBody != null && attachment.isInline() && contentUri != null) {
                // \Q and \E quote the content id, so regex characters in it match literally. The
                // (?i) part makes `src="cid` case-insensitive, and (?-i) keeps the colon and id
                // case-sensitive. For content id a1, `<img  SRC="CID:a1">` becomes `<img
                // src="uri">`, with the leading whitespace collapsed to one space.
                String cidPattern = "\\s+(?i)src=\"cid(?-i):\\Q" + attachment.contentId + "\\E\"";
                String srcReplacement = " src=\"" + contentUri + "\"";
                // Inline images of replies are kept as attachments for non-Exchange accounts.
                if (!AccountUtilities.isExchangeAccount(getCallback().getAccount(), getContext())
                        && htmlBody.contains("src=\"cid:" + attachment.contentId)
                        && ("com.velnenor.email.intent.action.REPLY".equals(getCallback().getIntentAction())
                        || "com.velnenor.email.intent.action.REPLY_ALL".equals(getCallback().getIntentAction()))) {
                    // The contains check avoids a duplicate entry when the same body is processed
                    // more than once.
                    if (!attachments.contains(attachment)) {
                        attachments.add(attachment);
                    }
                    inlineAttachmentAdded = true;
                }
                // replaceAll returns a new string, which becomes the input for the next
                // attachment's replacement.
                htmlBody = htmlBody.replaceAll(cidPattern, srcReplacement);
            }
        }

        // Rows are rebuilt only when a reply kept an inline image. refreshAttachmentViews puts
        // inline images into the image container, which addAttachmentView would skip.
        if (!attachments.isEmpty() && inlineAttachmentAdded) {
            refreshAttachmentViews();
            getCallback().setAttachmentsShown(true);
        }

        return htmlBody;
    }

    /**
     * Update the current attachment account.
     */
    public void updateAttachmentAccount() {
        // Rewrites accountKey on every listed attachment with the current account's id; the host
        // must have an account.
        final long accountId = getCallback().getAccount().getId();
        for (final EmailContent.Attachment attachment : attachments) {
            attachment.accountKey = accountId;
        }
    }

    /**
     * Adds the origin attachments missing from the current list if keepOriginAttachments
     * is true, otherwise removes the matching ones. Returns true if the current list changed.
     */
    boolean mergeAttachments(List<EmailContent.Attachment> current,
            List<EmailContent.Attachment> origin, final boolean keepOriginAttachments) {
        // Entries are matched with AttachmentUriComparator, not by object identity.
        final AttachmentUtilities.AttachmentUriComparator attachmentUriComparator =
                new AttachmentUtilities.AttachmentUriComparator();

        boolean attachmentsRemoved = false;

        if (keepOriginAttachments) {
            for (final EmailContent.Attachment attachment : origin) {
                if (Utility.findItem(current, attachment, attachmentUriComparator) == null) {
                    // Example: origin [a, b] while current already holds a match for a; only b is
                    // added, and true is returned.
                    current.add(attachment);
                    attachmentsRemoved = true;
                }
            }
        } else {
            for (final EmailContent.Attachment attachment : origin) {
                final EmailContent.Attachment existingAttachment = Utility.findItem(current,
                        attachment, attachmentUriComparator);
                if (existingAttachment != null) {
                    // Removal goes through removeAttachmentFromList, so a saved draft attachment
                    // is also deleted from the database in the background.
                    removeAttachmentFromList(current, existingAttachment);
                    attachmentsRemoved = true;
                }
            }
        }

        return attachmentsRemoved;
    }

    /**
     * Merges the current attachments into the attachments of the fragment.
     */
    boolean mergeCurrentAttachments(boolean keepOriginAttachmentsInFragment) {
        // Uses the flag either to re-add the loaded message's attachments to the list or to drop
        // them from it.
        return mergeAttachments(attachments, currentAttachments, keepOriginAttachmentsInFragment);
    }

    /**
     * Returns the total size of the current attachments.
     * @return The number of total bytes used.
     */
    long getTotalAttachmentSize() {
        // An empty list gives 0; sizes 1000 and 2500 give 3500.
        long total = 0;
        for (EmailContent.Attachment attachment : attachments) {
            total += attachment.size;
        }

        return total;
    }

    /**
     * Show or hide the attachments view.
     */
    public void setAttachmentsVisible(boolean visible) {
        // Only the regular container is toggled; the image container keeps its own visibility.
        attachmentsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears and reloads the attachment views from the current attachments.
     */
    void refreshAttachmentViews() {
        // Both containers are emptied first because the loop adds a row for every listed
        // attachment.
        attachmentsContainer.removeAllViews();
        clearImageViews();

        for (EmailContent.Attachment attachment : attachments) {
            // Image entries get an image row here even when they are inline, because this loop
            // calls addImageAttachmentView directly instead of addAttachmentView.
            if (isImageAttachment(attachment)) {
                addImageAttachmentView(attachment);
            } else {
                addAttachmentView(attachment);
            }
        }

        updateAttachmentVisibility();
    }

    /**
     * Add an attachment view to the UI from an EmailContent.Attachment.
     */
    private void addAttachmentView(final EmailContent.Attachment attachment) {
        // Null entries and inline attachments get no row on this path.
        if (attachment == null || attachment.isInline()) {
            return;
        }

        if (isImageAttachment(attachment)) {
            addImageAttachmentView(attachment);
        } else {
            final View view = getActivity().getLayoutInflater().inflate(
                    R.layout.message_compose_attachment, attachmentsContainer, false);
            bindAttachmentView(view, attachment);
            attachmentsContainer.addView(view);
        }
    }

    private boolean isImageAttachment(EmailContent.Attachment attachment) {
        // In a forward every attachment, images included, is shown as a regular row.
        return attachment.mimeType != null
                && MimeUtility.mimeTypeMatches(attachment.mimeType, "image/*")
                && !"com.velnenor.email.intent.action.FORWARD".equals(callback.getIntentAction());
    }

    /**
     * Binds an attachment view with data.
     */
    private void bindAttachmentView(final View view,
            final EmailContent.Attachment attachment) {
        final TextView nameView = (TextView) UiUtilities.findRequiredChildView(view,
                R.id.attachment_name);
        final ImageView deleteButton = (ImageView) UiUtilities.findRequiredChildView(view,
                R.id.attachment_delete);
        final TextView sizeView = (TextView) UiUtilities.findRequiredChildView(view,
                R.id.attachment_size);

        // Binding also rewrites the attachment's account key to the current account, so the host
        // must have an account.
        long accountId = getCallback().getAccount().getId();
        attachment.accountKey = accountId;

        ImageView thumbnail = null;
        // By operator precedence, the icon is set when the MIME type is known and is not an image,
        // or in any forward. An attachment without a MIME type outside a forward gets no icon.
        if (attachment.mimeType != null
                && !MimeUtility.mimeTypeMatches(attachment.mimeType, "image/*")
                || "com.velnenor.email.intent.action.FORWARD".equals(callback.getIntentAction())) {
            thumbnail = (ImageView) UiUtilities.findRequiredChildView(
                    view, R.id.attachment_thumbnail);
            thumbnail.setImageResource(
                    UiUtilities.getAttachmentIconResId(attachment.mimeType, attachment.fileName));
        }

        nameView.setText(attachment.fileName);

        // Entries in the loading state, uiState 6 as on the placeholder, show no delete button,
        // and show their size text only when sizeTextResId names a resource.
        if (attachment.uiState == 6) {
            deleteButton.setVisibility(View.GONE);
            if (attachment.sizeTextResId == 0) {
                sizeView.setVisibility(View.GONE);
                if (thumbnail != null) {
                    thumbnail.setVisibility(View.GONE);
                }
            } else {
                sizeView.setText(attachment.sizeTextResId);
            }
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            // Image rows load the preview into their preview view. Other rows with an icon load it
            // into the icon, passing the info view, tagged with the attachment, as the second
            // view.
            if (isImageAttachment(attachment)) {
                final ImageView previewView = (ImageView) UiUtilities
                        .findRequiredChildView(view, R.id.attachment_image_preview);

                UpdatePreviewIconTask.loadPreview(getContext(), this, getCallback().getTracker(),
                        attachment, previewView, previewView);
            } else if (thumbnail != null) {
                final View infoView = UiUtilities
                        .findRequiredChildView(view, R.id.message_compose_attachment_info);
                infoView.setTag(attachment);
                UpdatePreviewIconTask.loadPreview(getContext(), this, getCallback().getTracker(),
                        attachment, thumbnail, infoView);
            }

            // The content description is meaningless without the file name.
            deleteButton.setContentDescription(
                    getString(R.string.delete_action) + " " +
                            attachment.fileName);

            // A size of 0 or less hides the size text instead of showing a zero size.
            if (attachment.size > 0) {
                sizeView.setText(UiUtilities.formatFileSize(getActivity(), attachment.size));
            } else {
                sizeView.setVisibility(View.GONE);
            }

            // The button carries its row, so onAttachmentDeleted can reach the attachment through
            // the row's tag. Clicks reach the host through onClick.
            deleteButton.setOnClickListener(this);
            deleteButton.setTag(view);
        }

        // The row's tag is what removeAttachmentView and the replace methods compare with equals.
        view.setTag(attachment);
    }

    /**
     * Update the visibility of the total attachment size based on the number of attachments.
     */
    private void updateTotalSize() {
        // The total appears only for two or more attachments. Sizes 1000 and 2000 show the label
        // followed by 3000 bytes, formatted.
        if (attachments.size() > 1) {
            final String sizeText = String.format("%s %s",
                    getResources().getString(R.string.message_compose_total_attachment_size),
                    UiUtilities.formatFileSize(getActivity(), getTotalAttachmentSize()));
            totalSizeView.setText(sizeText);
            totalSizeView.setVisibility(View.VISIBLE);
        } else {
            totalSizeView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the visibility of the attachments container and scroll view based on whether
     * or not the container holds any attachment views.
     */
    void updateAttachmentVisibility() {
        boolean hasAttachments = false;
        // Only the regular container's child count counts here; image rows live in the host's
        // container and are handled by updateImageContainerVisibility.
        if (attachmentsContainer.getChildCount() == 0) {
            attachmentsContainer.setVisibility(View.GONE);
        } else {
            attachmentsContainer.setVisibility(View.VISIBLE);
            hasAttachments = true;
        }

        scrollView.setAttachmentExists(hasAttachments);

        updateTotalSize();
    }

    boolean hasLoadingAttachments() {
        for (EmailContent.Attachment attachment : attachments) {
            // Loading is marked by uiState 6, the value the placeholder gets in onCreate.
            if (attachment.uiState == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the attachments that are still in the loading state.
     */
    private void removeFailedAttachments() {
        // The CopyOnWriteArrayList iterator walks a snapshot, so removing entries inside the loop
        // does not throw, and each original entry is still visited.
        for (final EmailContent.Attachment attachment : attachments) {
            if (attachment.uiState == 6) {
                attachments.remove(attachment);
                removeAttachmentFromUi(attachment);
            }
        }
        updateAttachmentVisibility();
    }

    /**
     * Remove the attachment view from the container.
     */
    private void removeAttachmentView(EmailContent.Attachment attachment) {
        // Search for the attachment view in the list of attachments views and delete.
        int viewCount = attachmentsContainer.getChildCount();
        // The first row whose tagged attachment equals the argument is removed. With no match,
        // nothing changes and the visibility is not updated.
        for (int i = 0; i < viewCount; ++i) {
            EmailContent.Attachment deletedAttachment = (EmailContent.Attachment) attachmentsContainer
                    .getChildAt(i).getTag();

            if (deletedAttachment.equals(attachment)) {
                attachmentsContainer.removeViewAt(i);
                updateAttachmentVisibility();
                return;
            }
        }
    }

    void clearPendingFlags() {
        // Clears only once: the 0x100 bit, set on smart-forward attachments in
        // onForwardAttachmentsLoaded, is removed on the first call, and later calls only keep
        // isInitialState false.
        if (isInitialState) {
            for (final EmailContent.Attachment attachment : attachments) {
                attachment.flags &= ~0x100;
            }
        }
        // setting the fact that from now on, we can't have
        // any pending attachment anymore
        isInitialState = false;
    }

    /**
     * Returns true if attachments exist, false otherwise.
     * @return true if attachments exist, false otherwise.
     */
    boolean hasAttachments() {
        return attachments.size() > 0;
    }

    /**
     * Request code of the attachment picker.
     */
    private static final int DONE_PICK_ATTACHMENT = 1;

    /**
     * Guards openAttachmentPicker against a second picker. It is saved and restored across
     * recreation and cleared when the picker result arrives.
     */
    boolean isPickingAttachments;

    /**
     * Sets the fragment as resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The image container belongs to the host and is fetched here, so the image-row helpers,
        // which dereference it, need a first onResume before they run.
        imageAttachmentsContainer = getCallback().getImageAttachmentsContainer();

        // Without an account, permission handling is skipped. The change is handled before
        // isRequestingPermission is cleared, so a return from the settings screen is handled as
        // the outcome of a permission request.
        if (getCallback().getAccount() != null) {
            handleStoragePermissionChange();
            isRequestingPermission = false;
        }

        // A processor has started since the last resume, so the handler is asked to work through
        // its queue.
        if (needsPreviewRefresh) {
            cancelProcessing();
        }

        // Set last, so processors see isActive as false during the permission handling above.
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reset the click listener.
        missingAttachmentsContainer.setOnClickListener(null);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys written here are read back in onCreate and onViewStateRestored.
        savedInstanceState.putInt(MessageCompose.StateKey.PROCESSING_STATE, processingState);

        // Store resize task.
        if (resizeImageTask != null && resizeImageTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Only a task that has not finished is saved; its intent is handed to
            // restoreResizeTask after recreation.
            Intent resizeTaskIntent = resizeImageTask.getIntent();
            savedInstanceState.putParcelable("resizeTaskIntent", resizeTaskIntent);
        }

        // Store attachments.
        final ArrayList<EmailContent.Attachment> attachmentsProcessed = attachmentProcessorHandler
                .getPendingAttachments();
        // Attachments still held by the processor handler are saved, so restorePendingAttachments
        // can queue them again.
        if (attachmentsProcessed != null && attachmentsProcessed.size() > 0) {
            savedInstanceState.putParcelableArrayList(MessageCompose.StateKey.PROCESSED_ATTACHMENTS,
                    attachmentsProcessed);
        }

        // Store the state of the fragment.
        savedInstanceState.putBoolean("isPickingAttachments", isPickingAttachments);
        if (attachmentsUris != null) {
            savedInstanceState.putParcelableArrayList("attachmentsUris", attachmentsUris);
        }
        savedInstanceState.putBoolean("storagePermissionsGranted", storagePermissionsGranted);

        // From here on, processors see the fragment as inactive until the next onResume.
        isResumed = false;
    }

    private void showLimitExceeded(int uriSize) {
        // Example: 60 picked URIs log a limit of 50 and 10 skipped, then the limit dialog is
        // requested.
        Elog.warnFormatted(MessageComposeAttachmentsFragment.class,
                "Max number of attachments reached. Limit is %d. Skipped %d attachment(s).",
                MAX_NUMBER_OF_ATTACHMENTS, uriSize - MAX_NUMBER_OF_ATTACHMENTS);
        AttachmentLimitExceededDialog.showIfNotShown(getFragmentManager());
    }

    /**
     * Returns whether the attachment fits the size limits, together with the limit
     * that applies to it.
     */
    private Pair<Boolean,Integer> checkAttachmentLimits(final EmailContent.Attachment attachment) {
        long maxAttachmentLimit;
        if (AccountUtilities.isExchangeAccount(getCallback().getAccount(), getContext())) {
            maxAttachmentLimit = getCallback().getExchangeAttachmentLimit();
        } else {
            maxAttachmentLimit = getCallback().getDefaultAttachmentLimit();
        }

        // An attachment already in the list is counted only once in the total.
        long totalSizeAfter = getTotalAttachmentSize();
        if (!attachments.contains(attachment)) {
            totalSizeAfter += attachment.size;
        }
        // Both caps are bounded by the account limit and cast to int. Example: 3,000,000 bytes
        // listed, a new 2,000,000, a single cap of 4,000,000 and a total cap of 4,500,000. The
        // file fits alone, but 5,000,000 exceeds the total, so the result is (false, 4,500,000).
        int maxTotalAttachmentSize = (int) Math
                .min(SomcAttachmentUtils.getTotalAttachmentLimit(getActivity()),
                        maxAttachmentLimit);
        int maxIndividualAttachmentSize = (int) Math
                .min(SomcAttachmentUtils.getSingleAttachmentLimit(getActivity()),
                        maxAttachmentLimit);

        boolean individualAttachmentTooLarge = attachment.size > maxIndividualAttachmentSize;
        boolean totalTooLarge = totalSizeAfter > maxTotalAttachmentSize;
        boolean hasNotFailed = !individualAttachmentTooLarge && !totalTooLarge;

        // The single-file cap is returned when that check failed; otherwise the total cap is
        // returned, even when nothing failed.
        return new Pair<Boolean,Integer>(hasNotFailed, individualAttachmentTooLarge
                ? maxIndividualAttachmentSize : maxTotalAttachmentSize);
    }

    /**
     * Reset the attachments in the compose view.
     */
    private void resetAttachments() {
        // Only rows and the in-memory list are cleared; database rows are not touched here.
        attachmentsContainer.removeAllViews();
        updateAttachmentVisibility();

        clearImageViews();
        updateImageContainerVisibility();

        attachments.clear();

        getCallback().setAttachmentsShown(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // scrollView and the container come from onCreateView, which has run before this call.
        updateAttachmentVisibility();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DONE_PICK_ATTACHMENT) {
            if (data != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                ClipData clipData = data.getClipData();

                // A multiple selection arrives as ClipData; a single pick arrives only through
                // getData().
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }
                } else {
                    uris.add(data.getData());
                }

                // With the document picker the grants are persisted, so the URIs stay readable
                // after the app restarts.
                if (usePersistedFilePicker()) {
                    for (Uri uri : uris) {
                        getContext().getContentResolver().takePersistableUriPermission(uri, 1);
                    }
                }

                // The rows are rebuilt from the list before the new URIs are added.
                refreshAttachmentViews();
                addAttachmentsFromUris(uris);
            }
            // Also cleared for a cancelled pick with null data, so the picker can be opened again.
            isPickingAttachments = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement Callback; any other context fails with a ClassCastException.
            callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MessageComposeAttachmentsFragment.Listener");
        }

        controller = Controller.getInstance(context.getApplicationContext());
    }

    /**
     * True unless the fragment state has been restored from a saved instance.
     */
    public boolean isNewInstance;

    /**
     * Set when an attachment processor has started.
     */
    private boolean needsPreviewRefresh;

    /**
     * Set when the settings screen is opened from the permission banner, and cleared in onResume
     * after handleStoragePermissionChange has handled the return.
     */
    public boolean isRequestingPermission;

    /**
     * Maximum number of URIs taken from one call to addAttachmentsFromUris.
     */
    private static final int MAX_NUMBER_OF_ATTACHMENTS = 50;

    /**
     * For a smart forward, each loaded attachment gets the 0x100 bit, which clearPendingFlags
     * removes later. The set is merged with keepOriginAttachments true, so only attachments not
     * yet present by URI are added. Only when the list changed are the rows rebuilt,
     * RESUME_FORWARD_ATTACHMENTS requested again and the attachments shown.
     */
    private void onForwardAttachmentsLoaded(final boolean isSmartForward,
            final EmailContent.Attachment[] attachmentsParsed) {
        currentAttachments = new ArrayList<EmailContent.Attachment>();

        for (final EmailContent.Attachment attachment : attachmentsParsed) {
            if (isSmartForward) {
                attachment.flags |= 0x100;
            }
            currentAttachments.add(attachment);
        }

        if (mergeAttachments(attachments, currentAttachments, true)) {
            refreshAttachmentViews();

            getCallback().requestPermissions(MessageComposePermissionsHandler.RequestOrigin.RESUME_FORWARD_ATTACHMENTS);

            getCallback().setAttachmentsShown(true);
        }
    }

    private void loadForwardAttachments(final boolean isSmartForward) {
        if (getCallback().hasUnloadedAttachments()) {
            return;
        }

        final AttachmentLoadedCallback loadCallback = new AttachmentLoadedCallback() {
            @Override
            public void onAttachmentLoaded(final EmailContent.Attachment[] attachments) {
                onForwardAttachmentsLoaded(isSmartForward, attachments);
            }
        };

        // Loads the attachments of the message being forwarded, not those of the draft.
        loadAttachments(callback.getMessageId(), loadCallback);
    }

    /**
     * Replaces the loading placeholder by the loaded attachments.
     */
    private void onAttachmentsLoaded(final EmailContent.Attachment[] attachmentsParsed) {
        currentAttachments = new ArrayList<>();

        // The placeholder exists only as a row, so removing it from the UI is enough.
        removeAttachmentFromUi(loadingAttachment);

        for (final EmailContent.Attachment attachment : attachmentsParsed) {
            // Added directly without processing; each call also marks the attachments changed and
            // notifies the host.
            addAttachment(attachment, false);

            currentAttachments.add(attachment);
        }

        // The processor queue is worked through only when the resize dialog can be shown.
        if (ImageResizeDialog.canShow(getFragmentManager())) {
            cancelProcessing();
        }
    }

    /**
     * Loads the attachments of a saved draft, or continues with the storage
     * permission handling if the permission is missing.
     *
     * @param messageId The id of the draft to query for attachments.
     */
    private void loadAttachmentsById(long messageId) {
        if (getCallback().isProcessing()) {
            // Do nothing if a task is still running.
            return;
        }

        // Without permission, the permission UI path runs with no URIs to hand over.
        if (getCallback().hasStoragePermission()) {
            getCallback().clearPendingState();
            // The view is provisionary, until the attachments are loaded.
            addAttachmentView(loadingAttachment);
            updateAttachmentVisibility();

            AttachmentLoadedCallback loadCallback = new AttachmentLoadedCallback() {
                @Override
                public void onAttachmentLoaded(final EmailContent.Attachment[] attachments) {
                    onAttachmentsLoaded(attachments);
                }
            };

            loadAttachments(messageId, loadCallback);
        } else {
            processPickedUris(null);
        }
    }

    /**
     * Loads the attachments of a message in the background and passes them to the callback.
     */
    private void loadAttachments(final long messageId, final AttachmentLoadedCallback callback) {
        // The parameter named callback shadows the field, so inside the task getCallback() reaches
        // the host and callback reaches the load listener.
        new EmailAsyncTask<Void, Void, EmailContent.Attachment[]>(getCallback().getTracker()) {
            @Override
            protected EmailContent.Attachment[] doInBackground(Void... params) {
                if (getCallback().hasUnloadedAttachments()
                        && Utility.hasUnloadedAttachments(getActivity().getApplicationContext(), messageId)) {
                    Elog.debug(MessageComposeAttachmentsFragment.class,
                            "MessageCompose.loadAttachment() - hasUnloadedAttachments");
                }

                // getContext is null once the fragment is detached; an empty array is then
                // delivered, so the listener sees no attachments.
                Context context = getContext();
                if (context != null) {
                    return EmailContent.Attachment.getAttachmentsForMessage(context, messageId);
                }
                return new EmailContent.Attachment[0];
            }

            @Override
            protected void onSuccess(EmailContent.Attachment[] attachmentsParsed) {
                callback.onAttachmentLoaded(attachmentsParsed);
            }
        }.executeParallel((Void[]) null);
    }

    private interface AttachmentLoadedCallback {
        void onAttachmentLoaded(final EmailContent.Attachment[] attachmentsParsed);
    }

    private void addAttachmentsFromUris(ArrayList<Uri> uriList) {
        if (uriList == null || uriList.isEmpty() || getCallback().isProcessing()) {
            return;
        }

        if (getCallback().hasStoragePermission()) {
            // The loop stops at the first URI over MAX_NUMBER_OF_ATTACHMENTS; 55 URIs add 50 and
            // report the limit once.
            Limit limit = new Limit(MAX_NUMBER_OF_ATTACHMENTS, () -> checkAttachmentCount(uriList));

            for (final Uri uri : uriList) {
                if (!limit.incrementAndCheck()) {
                    break;
                }

                // The host records each URI before its attachment is built, so refused URIs are
                // recorded too.
                getCallback().addAttachmentUri(uri);
                addAttachmentFromUri(uri);
            }

            // The image row count is taken now and compared 100 ms later in scrollToNewAttachment.
            if (imageAttachmentsContainer != null) {
                final int numberOfAttachmentsBeforeAddingCurrent =
                        imageAttachmentsContainer.getChildCount();
                EmailAsyncTask.runAsyncDelayed(getCallback().getTracker(),
                        () -> scrollToNewAttachment(numberOfAttachmentsBeforeAddingCurrent), 100);
            }

            // When the limit was hit, the queue is not worked through here.
            if (!limit.isExceeded()) {
                cancelProcessing();
            }
        } else {
            // Without permission the URIs go to processPickedUris, which may hand them to the
            // host.
            processPickedUris(uriList);
        }
    }

    private void checkAttachmentCount(ArrayList uriList) {
        showLimitExceeded(uriList.size());
    }

    private void scrollToNewAttachment(int numberOfAttachmentsBeforeAddingCurrent) {
        // Scrolls only when image rows existed before and their number grew, for example from 2 to
        // 3. The distance is the height of the scroll view's first child.
        if (numberOfAttachmentsBeforeAddingCurrent > 0 && imageAttachmentsContainer.getChildCount() > numberOfAttachmentsBeforeAddingCurrent) {
            final int imageWidth = scrollView.getChildAt(0).getHeight();
            scrollView.animateScrollBy(imageWidth, 300, 300L);
        }
    }

    private void addAttachmentFromUri(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return;
        }

        final EmailContent.Attachment attachment = createAttachmentFromUri(uri);
        if (attachment != null) {
            // URI attachments always take the processor path, where size limits are checked.
            addAttachment(attachment, true);
        }
    }

    /**
     * Used both for failed resizes and for user deletions. The list goes first, as
     * removeAttachmentFromUi requires.
     */
    private void onResizeFailed(EmailContent.Attachment attachment) {
        removeAttachmentFromList(attachments, attachment);
        removeAttachmentFromUi(attachment);
        getCallback().setAttachmentsShown(true);
    }

    private void removeAttachmentFromList(List<EmailContent.Attachment> attachmentsCollectionInit,
            final EmailContent.Attachment attachment) {
        // The draft id is read on the calling thread before the background task starts.
        final long draftId = getCallback().getDraftMessageId();
        attachmentsCollectionInit.remove(attachment);
        // Only attachments saved as rows of the current draft touch the database; others only lose
        // their resized copy.
        if (attachment.messageKey == draftId && attachment.isSaved()) {
            // Detach the attachment from its row and clean up in the background.
            final long attachmentId = attachment.id;
            // The old id was captured just before, so the background work can still delete the row
            // after the in-memory entry is marked with -1.
            attachment.id = -1L;
            EmailAsyncTask.runAsyncParallel(() -> {
                // The list is checked when the task runs, so an attachment added in the meantime
                // keeps the draft's flag.
                if (attachmentsCollectionInit.isEmpty()) {
                    // No more attachments on the draft, clear the attachment flag.
                    final ContentValues cv = new ContentValues();
                    cv.put("flagAttachment", 0);
                    final Uri uri = ContentUris.withAppendedId(
                            EmailContent.Message.CONTENT_URI, draftId);
                    getActivity().getContentResolver()
                            .update(uri,
                                    cv, null, null);
                }

                // The stored file is deleted only when the attachment has the 0x800 bit set.
                if ((attachment.flags & 0x800) != 0) {
                    AttachmentUtilities
                            .deleteAttachmentFile(getContext(),
                                    attachment.accountKey, attachmentId);
                }
                controller.deleteAttachment(getActivity(), attachmentId);
            });
        }
        // Runs for every removed attachment, saved or not.
        ImageResizeUtils.deleteResizedAttachment(getActivity(), attachment);
    }

    private void cleanUpAttachments(long draftId) {
        EmailAsyncTask.runAsyncParallel(() -> deleteDraftAttachments(draftId));
    }

    /**
     * Deletes the draft's temporary attachment rows and cached resized files; cleanUpAttachments
     * runs it through runAsyncParallel.
     */
    private void deleteDraftAttachments(long draftId) {
        EmailContent.Attachment.deleteTemporaryAttachments(getActivity().getApplicationContext(), draftId);
        ImageResizeUtils.deleteCachedFiles(draftId);
    }

    /**
     * Replace the attachment in the provided set to the new attachment.
     */
    private void replaceAttachmentView(final EmailContent.Attachment oldAttachment,
            final EmailContent.Attachment newAttachment) {

        // Rebinding reuses the row, and bindAttachmentView retags it with the new attachment, so
        // later lookups find the new one.
        int viewCount = attachmentsContainer.getChildCount();
        for (int i = 0; i < viewCount; ++i) {
            final View attachmentView = attachmentsContainer.getChildAt(i);
            EmailContent.Attachment viewAttachment = (EmailContent.Attachment) attachmentView
                    .getTag();
            if (viewAttachment.equals(oldAttachment)) {
                bindAttachmentView(attachmentView, newAttachment);
                updateAttachmentVisibility();
                break;
            }
        }
    }

    /**
     * Replace the image attachment in the provided set to the new attachment.
     */
    private void replaceImageAttachmentView(final EmailContent.Attachment oldAttachment,
            final EmailContent.Attachment newAttachment) {

        for (int i = 0; i < imageAttachmentsContainer.getChildCount(); ++i) {
            final View attachmentView = imageAttachmentsContainer.getChildAt(i);
            EmailContent.Attachment viewAttachment = (EmailContent.Attachment) attachmentView
                    .getTag();
            if (viewAttachment.equals(oldAttachment)) {
                // Only the first matching image row is rebound; then the image container
                // visibility and total are refreshed.
                bindAttachmentView(attachmentView, newAttachment);
                updateImageContainerVisibility();
                break;
            }
        }
    }

    /**
     * Remove an attachment view from the UI.
     * @see #removeAttachmentView(EmailContent.Attachment)
     * @see #refreshImageAttachments()
     * @param attachment The attachment to remove from the UI.
     */
    void removeAttachmentFromUi(final EmailContent.Attachment attachment) {
        if (isImageAttachment(attachment)) {
            // Image rows are rebuilt from the list, so the entry must already be gone from it.
            // Otherwise only a warning is logged and the row stays.
            if (!attachments.contains(attachment)) {
                refreshImageAttachments();
            } else {
                Elog.warn(MessageComposeAttachmentsFragment.class, "Trying to delete image attachment from UI, but it has to be deleted from the list of attachments first");
            }
        } else {
            removeAttachmentView(attachment);
        }
    }

    /**
     * Updates the UI for the image container visibility.
     */
    private void updateImageContainerVisibility() {
        if (imageAttachmentsContainer.getChildCount() == 0) {
            imageAttachmentsContainer.setVisibility(View.GONE);
        } else {
            imageAttachmentsContainer.setVisibility(View.VISIBLE);
        }

        updateTotalSize();
    }

    /**
     * Redraw the image attachments view in the UI.
     */
    private void refreshImageAttachments() {
        // Rebuilds the host's image container from the list, skipping non-image entries and all
        // entries of a forward.
        clearImageViews();

        for (EmailContent.Attachment attachment : attachments) {
            if (!isImageAttachment(attachment)) {
                    continue;
            }

            addImageAttachmentView(attachment);
        }

        updateTotalSize();
    }

    /**
     * Add an attachment view to the image attachment container.
     * @param attachment The attachment to add.
     */
    private void addImageAttachmentView(EmailContent.Attachment attachment) {
        // Inflated with the container as parent for layout parameters, then added to it
        // explicitly.
        final View attachmentView = getActivity().getLayoutInflater().inflate(
                R.layout.message_compose_image_attachment, imageAttachmentsContainer, false);
        bindAttachmentView(attachmentView, attachment);
        imageAttachmentsContainer.addView(attachmentView);
    }

    /**
     * Clears the image views, i.e. removes all views from the image
     * attachment container.
     */
    private void clearImageViews() {
        imageAttachmentsContainer.removeAllViews();
    }

    void handleStoragePermissionChange() {
        boolean storagePermissionsGrantedNewState = getCallback().hasStoragePermission();

        // Three cases. Granted then revoked clears the draft's attachments through onMessageSaved.
        // Never granted cancels processing and shows the permission UI with the pending URIs.
        // Granted hides the banner and dispatches any pending origin.
        if (!storagePermissionsGrantedNewState) {
            if (storagePermissionsGranted) {
                // Permissions were granted and now revoked.
                onMessageSaved(getCallback().getDraftMessageId());
            } else {
                // Permissions are not granted.
                attachmentProcessorHandler.cancelAll();
                removeFailedAttachments();
                processPickedUris(attachmentsUris);
            }
        } else {
            updateStoragePermissionUi(false);
            // Both permission dialogs are dismissed because the permission is now present.
            dismissDialogByTag(EmailPermissionsContinueDialogFragment.TAG + "_email");
            dismissDialogByTag(EmailPermissionsContinueDialogFragment.TAG + "_exchange");
            MessageComposePermissionsHandler.RequestOrigin requestOrigin = getCallback()
                    .getPendingPermissionOrigin();

            if (requestOrigin != MessageComposePermissionsHandler.RequestOrigin.EMPTY) {
                handlePermissionOrigin(requestOrigin);
                // The origin is cleared after dispatch, so a later resume does not handle it
                // twice.
                getCallback().requestPermissions(MessageComposePermissionsHandler.RequestOrigin.EMPTY);
            }
        }

        // Stored last, so the next call can tell a revocation from a permission that was never
        // given.
        storagePermissionsGranted = storagePermissionsGrantedNewState;
    }

    private void handlePermissionOrigin(MessageComposePermissionsHandler.RequestOrigin origin) {
        switch (origin) {
            case RESUME_FORWARD_ATTACHMENTS:
                // isSmartForward is read from the arguments left over by createFromBundle; with no
                // arguments it is false.
                Bundle arguments = getArguments();
                final boolean isSmartForward = arguments != null
                        && arguments.getBoolean("isSmartForward");
                loadForwardAttachments(isSmartForward);
                break;

            case OPEN_ATTACHMENTS_FROM_URIS:
                addAttachmentsFromUris(attachmentsUris);
                break;

            case RESUME_DRAFT_ATTACHMENTS:
                loadAttachmentsById(getCallback().getDraftMessageId());
                break;

            case ADD_ATTACHMENTS:
                openAttachmentPicker();
                break;
            default:
                // Nothing to do.
                break;
        }
    }

    private void processPickedUris(ArrayList<Uri> uriList) {
        // After a return from the settings screen, the pending origin is cleared, and any listed
        // attachments are dropped and the host's permission state reset.
        if (isRequestingPermission) {
            getCallback().requestPermissions(MessageComposePermissionsHandler.RequestOrigin.EMPTY);
            if (!attachments.isEmpty()) {
                resetAttachments();
                getCallback().resetPermissionState();
            }
        }

        // A resize dialog is dismissed before any permission UI appears.
        dismissDialogByTag(ImageResizeDialog.TAG);

        Preferences preferences = Preferences.getPreferences(getActivity());

        if (!getCallback().hasStoragePermission()) {
            if (preferences.isExternalStoragePermissionShown()) {
                // Show empty UI while the permission dialog is shown.
                getCallback().clearPendingState();
                attachmentProcessorHandler.cancelAll();

                if (hasAttachments()) {
                    resetAttachments();
                }

                // The explanation dialog appears only if it has not been shown before, no settings
                // round trip is in progress, and the instance was not restored, so it does not
                // appear again after rotation.
                if (!preferences.isEmailExternalStoragePermissionAddAttachmentShown()
                        && !isRequestingPermission
                        && isNewInstance) {
                    EmailPermissionContinueDialogWithFragmentCallback
                            .newInstance(R.string.email_external_storage_permission_txt, this)
                            .show(getFragmentManager(), EmailPermissionsContinueDialogFragment.TAG
                                    + "_email");
                }
            } else if (!isRequestingPermission && isNewInstance) {
                // When the storage prompt has not been shown yet, the URIs, possibly null, go to
                // the host.
                getCallback().onUrisPicked(uriList);
            }
        } else {
            getCallback().clearPendingState();
        }

        // The banner appears only without permission and after the add-attachment prompt was
        // shown; updateStoragePermissionUi adds its own checks.
        updateStoragePermissionUi(!getCallback().hasStoragePermission()
                && preferences.isEmailExternalStoragePermissionAddAttachmentShown());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancel all active processing.
        attachmentProcessorHandler.cancelAll();

        if (resizeImageTask != null) {
            // A running resize task is cancelled with interruption allowed.
            resizeImageTask.cancel(true);
        }

        // From here on getCallback returns null.
        callback = null;

        // The preview cache survives a configuration change such as rotation and is cleared only
        // on a real destroy.
        if (!getActivity().isChangingConfigurations()) {
            UpdatePreviewIconTask.clearCache();
        }
    }

    /**
     * Passes the attachments restored from the saved state to the attachment processor
     * handler again, skipping the ones it already holds.
     */
    private void restorePendingAttachments() {
        if (pendingAttachments == null || pendingAttachments.isEmpty()) {
            return;
        }

        // Attachments the handler already holds, matched by content URI, are dropped so they are
        // not processed twice.
        removeExistingAttachments(pendingAttachments);
        for (EmailContent.Attachment attachment : pendingAttachments) {
            addAttachment(attachment, true);
        }

        // Cleared so a later restore does not queue the same attachments again.
        pendingAttachments.clear();
        if (resizeIntent != null) {
            attachmentProcessorHandler.restoreResizeTask(resizeIntent);
        }

        if (ImageResizeDialog.canShow(getFragmentManager())) {
            cancelProcessing();
        }
    }

    /**
     * Asks the processor handler to work through its queue; called after additions, on resume and
     * after each completed attachment.
     */
    void cancelProcessing() {
        attachmentProcessorHandler.processQueue();
    }

    /**
     * Dismisses a dialog from a fragment manager, if it exists.
     * @param dialogTag The tag to search for.
     */
    private void dismissDialogByTag(String dialogTag) {
        final Fragment fragment = getFragmentManager().findFragmentByTag(dialogTag);
        if (fragment != null) {
            // Dismissal is posted through EmailAsyncTask.runAsync with the host's tracker instead
            // of being done inline.
            EmailAsyncTask.runAsync(getCallback().getTracker(),
                    () -> dismissDialog(fragment));
        }
    }

    /**
     * The fragment is assumed to be a DialogFragment. dismiss() does not trigger onCancel, so
     * permission dialogs get onCancel called explicitly with their dialog.
     */
    private static void dismissDialog(Fragment fragment) {
        ((DialogFragment) fragment).dismiss();

        if (fragment instanceof EmailPermissionsContinueDialogFragment) {
            EmailPermissionsContinueDialogFragment permissionsDialog = (EmailPermissionsContinueDialogFragment) fragment;
            permissionsDialog.onCancel(permissionsDialog.getDialog());
        }
    }

    /**
     * Updates the state of the UI when the storage permissions are not granted.
     */
    void updateStoragePermissionUi(boolean shouldDisplay) {
        final Context context = getContext();
        Preferences preferences = Preferences.getPreferences(context);
        // The permission is read directly through PermissionsHelper rather than through the host.
        boolean permissionGranted = PermissionsHelper.hasPermission(context,
                "android.permission.READ_EXTERNAL_STORAGE");
        boolean permissionsRequested = preferences.isExternalStoragePermissionShown();

        // The banner needs all three: the caller asks for it, the permission is missing, and it
        // was requested before.
        if (shouldDisplay && !permissionGranted && permissionsRequested) {
            getCallback().resetPermissionState();
            final CharSequence permissionRationaleMessage =
                    getText(R.string.email_revoked_storage_permission_info_txt);
            final Intent permissionsIntent =
                    Utilities.createAppDetailsIntent(context.getPackageName());
            missingAttachmentsTextView.setText(permissionRationaleMessage);
            missingAttachmentsContainer.setVisibility(View.VISIBLE);
            // Clicking the banner opens the app's system details screen through
            // launchPermissionIntent.
            missingAttachmentsContainer.setOnClickListener(view ->
                    launchPermissionIntent(permissionsIntent, view));
        } else {
            missingAttachmentsContainer.setVisibility(View.GONE);
        }
    }

    private void launchPermissionIntent(Intent permissionsIntent, View view) {
        // Marks the settings round trip so the next onResume and processPickedUris treat the
        // return as a permission outcome; any pending origin is cleared before the screen opens.
        isRequestingPermission = true;
        getCallback().requestPermissions(MessageComposePermissionsHandler.RequestOrigin.EMPTY);
        startActivity(permissionsIntent);
    }

    private void addProcessedAttachment(final EmailContent.Attachment attachment) {
        // Only the first attachment since the fragment was created gets the saved processing
        // state. With a saved state of 2, the first gets 2 and later ones get STATE_READY, which
        // is 0.
        final int state = processingCount == 0 ? processingState : STATE_READY;
        attachmentProcessorHandler.processAttachment(getContext(), getFragmentManager(), attachment,
                state, getCallback().getDraftMessageId());
        processingCount++;
    }

    /**
     * Removes the attachments from the given list that the attachment processor
     * handler already holds.
     */
    private void removeExistingAttachments(List<EmailContent.Attachment> pendingAttachments) {
        List<EmailContent.Attachment> currentAttachments = attachmentProcessorHandler
                .getPendingAttachments();

        if (pendingAttachments != null && !pendingAttachments.isEmpty()) {
            Iterator<EmailContent.Attachment> iterator = pendingAttachments.iterator();
            while (iterator.hasNext()) {
                EmailContent.Attachment inputAttachment = iterator.next();
                for (EmailContent.Attachment currentAttachment : currentAttachments) {
                    // TextUtils.equals compares the content URIs and treats two null URIs as
                    // equal.
                    if (TextUtils.equals(currentAttachment.getContentUri(), inputAttachment.getContentUri())) {
                        // The iterator's own remove changes the list without a
                        // ConcurrentModificationException.
                        iterator.remove();
                        break;
                    }
                }
            }
        }
    }

    private void openAttachmentPicker() {
        // Do not allow opening when picking attachments.
        if (isPickingAttachments) {
            return;
        }

        // Callers must hold storage permission; handlePermissionOrigin reaches this only from the
        // granted branch of handleStoragePermissionChange.
        if (!getCallback().hasStoragePermission()) {
            isPickingAttachments = false;
            throw new IllegalStateException("Cannot call this method if permissions are not granted.");
        }
        isPickingAttachments = true;

        UiUtilities.hideSoftKeyboard(getContext(), getActivity().getWindow());

        // The picker asks for openable documents of any type and allows multiple selection.
        final Intent i = createPickerIntent();
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The result comes back to onActivityResult under DONE_PICK_ATTACHMENT.
        startActivityForResult(i, DONE_PICK_ATTACHMENT);
    }

    /**
     * Resource flag; when true, the document picker is used and onActivityResult persists the URI
     * grants.
     */
    private boolean usePersistedFilePicker() {
        return getResources()
                .getBoolean(R.bool.use_persisted_file_picker);
    }

    private Intent createPickerIntent() {
        return usePersistedFilePicker() ? new Intent(Intent.ACTION_OPEN_DOCUMENT) :
                new Intent(Intent.ACTION_GET_CONTENT);
    }
}
