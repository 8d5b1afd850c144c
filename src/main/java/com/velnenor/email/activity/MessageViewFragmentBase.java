/*
 * Shows one message in a scroll view, with its header, HTML body and attachment list. Loading
 * starts in onActivityCreated with the message loader, using the MessageLoaderCallback that a
 * subclass supplies. A loaded message fills the header, then restarts a body loader and an
 * attachment loader keyed to that message's id, whose results fill the web view and the attachment
 * rows. An empty result shows the empty view and reports to the Callback. Attachment taps go
 * through charge and warning dialogs whose callbacks come back here, and onDestroyView cancels
 * tracked tasks and drops view references.
 */
package com.velnenor.email.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.email.AttachmentInfo;
import com.velnenor.email.Controller;
import com.velnenor.email.EmailAddressMetaInfoActivity;
import com.velnenor.email.EmailConnectivityManager;
import com.velnenor.email.R;
import com.velnenor.email.printing.EmailPrint;
import com.velnenor.email.service.attachment.AttachmentDownloadService;
import com.velnenor.email.view.EmailWebView;
import com.velnenor.email.view.FastscrollableMessageScrollView;
import com.velnenor.emailcommon.mail.Address;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.EmailContent.Attachment;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.EmailAsyncTask;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.ui.MailAsyncTaskLoader;

/**
 * Shows one message: the header (sender, recipients, date, subject) and the body, which a
 * BodyLoader reads once the message itself is loaded. Subclasses say which message to load
 * through their MessageLoaderCallback, and add their own actions.
 */
public abstract class MessageViewFragmentBase extends Fragment implements View.OnClickListener,
        AttachmentWarningDialog.Callback, AttachmentChargeConfirmDialog.Callback {

    /**
     * Loader ids in this fragment's LoaderManager: each id holds one loader, so restartLoader with
     * the same id replaces the earlier load for it.
     */
    private static final int LOADER_MESSAGE = 1;
    private static final int LOADER_BODY = 2;
    private static final int LOADER_ATTACHMENTS = 3;

    protected Context mContext;
    /** The scroll view's only child: header, body and bottom bar. */
    protected View mContentView;
    protected View mEmptyView;
    protected FastscrollableMessageScrollView scrollView;
    /**
     * Set together with currentMessageId on every load.
     */
    protected long mMessageId = -1;
    /** The id of the message on screen, -1 before the first load. */
    protected long currentMessageId = -1;
    protected String searchQuery;
    /** The filter (search text) that the message loader applies; the same as searchQuery. */
    protected String mFilter;
    protected boolean searchActive;
    protected boolean serverSearch;

    /**
     * Collects the background tasks started here so onDestroyView can cancel them together.
     */
    private final EmailAsyncTask.Tracker mTracker = new EmailAsyncTask.Tracker();
    /**
     * Never null: setCallback puts the empty callback in place of null, so calls need no null
     * check.
     */
    private Callback mBaseCallback = EmptyCallback.BASE_INSTANCE;
    private Message mMessage;
    private View mHeaderView;
    private EmailWebView mWebView;
    /**
     * The HTML last put into the web view, kept for printing; null until a body has loaded and
     * again after onClearState.
     */
    private String mBodyHtml;
    private ViewGroup mAttachmentsView;
    /** The attachment whose download the user asked for: it opens once it is loaded. */
    private long mOpenWhenLoaded = -1;

    public interface Callback {
        /** The message is gone from the provider (deleted or moved away). */
        void onMessageNotExists();

        /** The type of the mailbox whose messages are shown, -1 when unknown. */
        int getMailboxType();
    }

    /**
     * Does nothing and reports an unknown mailbox type; it stands in whenever no callback is set.
     */
    public static class EmptyCallback implements Callback {
        static final Callback BASE_INSTANCE = new EmptyCallback();

        @Override
        public void onMessageNotExists() {
        }

        @Override
        public int getMailboxType() {
            return -1;
        }
    }

    /**
     * Loads the message for this fragment. createLoader names the loader; the results go to the
     * fragment's onMessageLoaded, onMailboxLoaded or onEmptyState.
     */
    public abstract class MessageLoaderCallback implements LoaderManager.LoaderCallbacks<Object> {

        /**
         * Called from onCreateLoader with searchQuery as the filter; the loader's result must be a
         * MessageLoader.MessageLoaderResult, because onLoadFinished casts it.
         */
        public abstract Loader createLoader(Context context, Controller controller, String filter);

        @Override
        public Loader<Object> onCreateLoader(int id, Bundle args) {
            // The busy state set here is cleared in onLoadFinished.
            onLoadingChanged(true);
            return createLoader(getActivity(), getController(), searchQuery);
        }

        @Override
        public void onLoadFinished(Loader<Object> loader, Object data) {
            onLoadingChanged(false);
            MessageLoader.MessageLoaderResult result = (MessageLoader.MessageLoaderResult) data;
            // A null result or one with no message means the message is gone: the empty view
            // shows, the host is told, and no body or attachments are loaded.
            if (result == null || result.message == null) {
                onEmptyState();
                mBaseCallback.onMessageNotExists();
                return;
            }
            onMessageLoaded(result.message);
            // result.mailbox is read without a check, so a result that has a message must also
            // carry its mailbox.
            onMailboxLoaded(result.mailbox.id, result.mailbox, result.canSync);
        }

        @Override
        public void onLoaderReset(Loader<Object> loader) {
        }
    }

    /**
     * Fills a message header view: sender, recipients, date and subject. Views the header does
     * not hold are skipped, so any view can be passed.
     *
     * @param highlight unused spans for a search term, may be null
     * @param accountAddress the address of the account, shown as "me" among the recipients
     */
    public static void populateHeaderView(Activity activity, View header, Message message,
            Object highlight, String accountAddress) {
        setText(header, R.id.message_view_subject, message.subject);
        Address from = Address.unpackFirst(message.from);
        // A sender with a personal name shows as "name <address>"; without one, only the address
        // shows, and with no sender at all the view is cleared.
        setText(header, R.id.message_view_from, from == null ? null
                : (TextUtils.isEmpty(from.getPersonal()) ? from.getAddress()
                        : from.getPersonal() + " <" + from.getAddress() + ">"));
        String to = Address.toFriendly(Address.unpack(message.to));
        // Every occurrence of the account address in the recipient text becomes the "me" string;
        // with no account address or no recipients the text stays as it is.
        if (accountAddress != null && to != null) {
            to = to.replace(accountAddress, activity.getString(R.string.message_view_me));
        }
        setText(header, R.id.message_view_to, to);
        // A zero timestamp clears the date view instead of showing the start of the epoch.
        setText(header, R.id.message_view_date, message.timeStamp == 0 ? null
                : DateUtils.formatDateTime(activity, message.timeStamp,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
    }

    /**
     * Only a TextView gets the text; a missing id or another view type is skipped, which lets
     * populateHeaderView fill a partial header.
     */
    private static void setText(View parent, int id, CharSequence text) {
        View view = parent.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    protected void loadContent() {
        // initLoader reuses a loader that already has this id, so a recreated view gets the result
        // already loaded; reloadMessage uses restartLoader to force a new read.
        getLoaderManager().initLoader(LOADER_MESSAGE, null, getLoaderCallback());
    }

    /** No message to show: the empty view replaces the content. */
    protected void onEmptyState() {
        setViewVisible(mContentView, false);
        setViewVisible(mEmptyView, true);
    }

    /** Called before another message is loaded into this fragment. */
    protected void onClearState() {
        // Afterwards isFragmentReady is false and printMessage does nothing until the next message
        // loads.
        mMessage = null;
        mBodyHtml = null;
    }

    /**
     * The base has no callback; subclasses that load a message return theirs here, and
     * getLoaderCallback asks for a new one on every call.
     */
    public MessageLoaderCallback createLoaderCallback() {
        return null;
    }

    public MessageLoaderCallback getLoaderCallback() {
        return createLoaderCallback();
    }

    protected boolean canReply() {
        return true;
    }

    protected void onLoadingChanged(boolean isLoading) {
    }

    protected void onMessageLoaded(Message message) {
        mMessage = message;
        // Both ids follow the loaded message, so updateMessage, refreshMessage and updateFlag can
        // match it by id.
        currentMessageId = message.id;
        mMessageId = message.id;
        setViewVisible(mEmptyView, false);
        setViewVisible(mContentView, true);
        populateHeaderView(getActivity(), mHeaderView, message, null, null);
        updateBottomBar(false);
        refreshFlags();
        final long messageId = message.id;
        // restartLoader rather than initLoader, so a different message loaded into this fragment
        // replaces the earlier message's body load; messageId is final so the callbacks can
        // capture it.
        getLoaderManager().restartLoader(LOADER_BODY, null,
                new LoaderManager.LoaderCallbacks<Object>() {
                    @Override
                    public Loader<Object> onCreateLoader(int id, Bundle args) {
                        return new BodyLoader(mContext, messageId);
                    }

                    @Override
                    public void onLoadFinished(Loader<Object> loader, Object data) {
                        showBody((BodyLoader.BodyLoaderResult) data);
                    }

                    @Override
                    public void onLoaderReset(Loader<Object> loader) {
                    }
                });
        // Restarted for the same reason as the body loader, with the same captured id.
        getLoaderManager().restartLoader(LOADER_ATTACHMENTS, null,
                new LoaderManager.LoaderCallbacks<Object>() {
                    @Override
                    public Loader<Object> onCreateLoader(int id, Bundle args) {
                        // Reloaded when an attachment row changes, as when a download ends
                        return new MailAsyncTaskLoader<Object>(mContext, Attachment.CONTENT_URI) {
                            @Override
                            public Object loadInBackground() {
                                return Attachment.restoreAttachmentsWithMessageId(getContext(),
                                        messageId);
                            }

                            @Override
                            protected void releaseResources(Object result) {
                            }
                        };
                    }

                    @Override
                    public void onLoadFinished(Loader<Object> loader, Object data) {
                        showAttachments((Attachment[]) data);
                    }

                    @Override
                    public void onLoaderReset(Loader<Object> loader) {
                    }
                });
        // Inside the pager, the pager is told that this page has loaded, so it can load its
        // pending message.
        if (getParentFragment() instanceof MessageViewPagerFragment) {
            ((MessageViewPagerFragment) getParentFragment()).loadPendingMessage();
        }
    }

    /** Lists the message's attachments; a tap opens one, or first asks for its download. */
    private void showAttachments(Attachment[] attachments) {
        // Results can arrive after onDestroyView cleared the view; they are dropped then.
        if (mAttachmentsView == null) {
            return;
        }
        // Rows are rebuilt on each delivery, since the loader runs again whenever an attachment
        // row changes.
        mAttachmentsView.removeAllViews();
        for (Attachment attachment : attachments) {
            TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(
                    R.layout.message_view_attachment, mAttachmentsView, false);
            row.setText(attachment.fileName + "  "
                    + UiUtilities.formatFileSize(mContext, attachment.size));
            row.setTag(attachment);
            row.setOnClickListener(this);
            mAttachmentsView.addView(row);
            // The attachment the user asked to download opens by itself on the first delivery
            // where it has a content URI; clearing the mark first makes it open only once.
            if (attachment.id == mOpenWhenLoaded && attachment.getContentUri() != null) {
                mOpenWhenLoaded = -1;
                onAttachmentClicked(attachment);
            }
        }
        setViewVisible(mAttachmentsView, attachments.length > 0);
    }

    private void onAttachmentClicked(Attachment attachment) {
        AttachmentInfo info = new AttachmentInfo(mContext, attachment);
        // With loadState 0 the tap takes the download path: on a metered network, an attachment
        // not eligible for download asks about the charge first, otherwise the download starts at
        // once. Any other state opens the attachment, with an info dialog if it cannot be opened
        // and a warning if viewing is not allowed.
        if (info.loadState == 0) {
            if (EmailConnectivityManager.getConnectivityManager(mContext).isActiveNetworkMetered()
                    && !info.isEligibleForDownload()) {
                AttachmentChargeConfirmDialog.newInstance(this, attachment, (int) info.size)
                        .show(getFragmentManager(), "AttachmentChargeConfirmDialog");
            } else {
                onChargeConfirmed(attachment);
            }
        } else if (!info.isOpenable()) {
            AttachmentInfoDialog.newInstance(getActivity(), 4)
                    .show(getFragmentManager(), "AttachmentInfoDialog");
        } else if (!info.allowView) {
            AttachmentWarningDialog.newInstance(this, info)
                    .show(getFragmentManager(), "AttachmentWarningDialog");
        } else {
            onWarningConfirmed(info);
        }
    }

    /** Asks the download service for the attachment, as a download the user asked for. */
    @Override
    public void onChargeConfirmed(Object item) {
        final Attachment attachment = (Attachment) item;
        // Set before the request, so the attachment loader, which runs again when the row changes,
        // opens this attachment once its content URI is set.
        mOpenWhenLoaded = attachment.id;
        EmailAsyncTask.runAsync(mTracker, new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                // Runs off the main thread; the same new flag value goes to the provider row and
                // to the download service.
                values.put("flags", attachment.flags | 2);
                EmailContent.update(mContext, Attachment.CONTENT_URI, attachment.id, values);
                AttachmentDownloadService.attachmentChanged(mContext, attachment.id,
                        attachment.flags | 2);
            }
        });
    }

    @Override
    public void onChargeCancelled(Object item) {
    }

    /** Opens the loaded attachment, through the attachment provider, in a viewer app. */
    @Override
    public void onWarningConfirmed(Object item) {
        AttachmentInfo info = (AttachmentInfo) item;
        try {
            // With no app to handle the intent, a toast shows instead of a crash.
            startActivity(info.getAttachmentIntent(mContext, info.accountKey));
        } catch (ActivityNotFoundException e) {
            Utility.showToast(mContext, R.string.application_not_found_toast);
        }
    }

    private void showBody(BodyLoader.BodyLoaderResult body) {
        // Skipped when the view is gone or the loader found no body.
        if (body == null || mWebView == null) {
            return;
        }
        // HTML wins when present; plain text is HTML-escaped and put in a pre block that wraps
        // long lines, so "a < b" shows literally; with neither, the body is empty.
        mBodyHtml = body.html != null ? body.html : (body.text == null ? ""
                : "<pre style=\"white-space:pre-wrap\">" + Html.escapeHtml(body.text) + "</pre>");
        // Network images stay blocked unless the body result allows them.
        mWebView.getSettings().setBlockNetworkImage(!body.loadImages);
        // Loaded with no base URL, so relative links in the body have nothing to resolve against.
        mWebView.loadDataWithBaseURL(null, mBodyHtml, "text/html", "utf-8", null);
    }

    protected void onMailboxLoaded(long mailboxId, Mailbox mailbox, boolean isContactLocalFolder) {
    }

    /** Shows the message's star and flag state; the base has none. */
    protected void refreshFlags() {
    }

    protected void updateBottomBar(boolean force) {
    }

    protected void hideLoadMore() {
    }

    protected boolean isMessageTruncated() {
        return false;
    }

    public Controller getController() {
        return Controller.getInstance(mContext);
    }

    protected void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean isFragmentReady() {
        // True only while attached, with a view and a loaded message; actions that need the
        // message check this first.
        return isAdded() && getView() != null && mMessage != null;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void setCallback(Callback callback) {
        mBaseCallback = callback == null ? EmptyCallback.BASE_INSTANCE : callback;
    }

    /** Fetches the rest of a partly downloaded message, then shows it again. */
    protected void setLoadingMore(final Message message, boolean loadMore) {
        // Does nothing without a message or when no more is asked for.
        if (message == null || !loadMore) {
            return;
        }
        onLoadingChanged(true);
        new EmailAsyncTask<Void, Void, Message>(mTracker) {
            @Override
            protected Message doInBackground(Void... params) {
                return getController().loadFullMessage(mContext, message);
            }

            @Override
            protected void onSuccess(Message full) {
                onLoadingChanged(false);
                // A null full message is reported as a network error, but the message reloads
                // either way, so the view shows what the provider now holds.
                if (full == null) {
                    Utility.showToast(mContext, R.string.status_network_error);
                }
                reloadMessage();
            }
        }.executeParallel();
    }

    public void reloadMessage() {
        // Only while attached, because the loader manager belongs to an added fragment.
        if (isAdded()) {
            getLoaderManager().restartLoader(LOADER_MESSAGE, null, getLoaderCallback());
        }
    }

    /** Another part of the app changed the message: it is read again if it is this one. */
    public void updateMessage(long messageId) {
        // Ids of other messages are ignored, as they are in refreshMessage and updateFlag.
        if (messageId == currentMessageId) {
            reloadMessage();
        }
    }

    public void refreshMessage(long messageId) {
        // Redraws from the message already held, with no provider read.
        if (messageId == currentMessageId && mMessage != null) {
            populateHeaderView(getActivity(), mHeaderView, mMessage, null, null);
            refreshFlags();
        }
    }

    /** Takes over a read and flag change made in the message list. */
    public void updateFlag(long messageId, boolean read, Flag.Status status) {
        if (messageId == currentMessageId && mMessage != null) {
            // The held message is changed in place and only the flags are redrawn; nothing is
            // reloaded.
            mMessage.mFlagRead = read;
            mMessage.mFlagStatus = Flag.toFlagValue(status);
            refreshFlags();
        }
    }

    public void setupStarItem(MenuItem item) {
        if (item != null) {
            updateStarState(item);
        }
    }

    /** Subclasses that show a star or flag in the menu set it up here. */
    public void updateStarState(MenuItem menuItem) {
    }

    /** The fragment came on screen; subclasses apply what waited for that. */
    public void onFragmentResume() {
    }

    public void onFragmentPause() {
    }

    /** Adds an event (or, for a meeting, an invitation to the message's people) to the calendar. */
    protected void startCalendar(Intent intent, boolean meeting) {
        if (intent == null || mMessage == null) {
            return;
        }
        // A copy, so the caller's intent does not get the added extras.
        Intent event = new Intent(intent);
        event.putExtra(CalendarContract.Events.TITLE, mMessage.subject);
        event.putExtra(CalendarContract.Events.DESCRIPTION, mMessage.snippet);
        if (meeting) {
            Address from = Address.unpackFirst(mMessage.from);
            // For a meeting the sender's address becomes the invitee; with no sender the extra is
            // null.
            event.putExtra(Intent.EXTRA_EMAIL, from == null ? null : from.getAddress());
        }
        try {
            startActivity(event);
        } catch (ActivityNotFoundException e) {
            Utility.showToast(mContext, R.string.application_not_found_toast);
        }
    }

    protected void printMessage() {
        // Does nothing until both the message and its body HTML have loaded.
        if (mMessage != null && mBodyHtml != null) {
            EmailPrint.print(getActivity(), mBodyHtml, mMessage);
        }
    }

    @Override
    public void onClick(View view) {
        // Attachment rows carry their Attachment as the tag; a tap on the sender line opens
        // details for the sender's first address.
        if (view.getTag() instanceof Attachment) {
            onAttachmentClicked((Attachment) view.getTag());
        } else if (view.getId() == R.id.message_view_from && mMessage != null) {
            Address from = Address.unpackFirst(mMessage.from);
            if (from != null) {
                EmailAddressMetaInfoActivity.start(getActivity(), from, mMessage.accountKey,
                        from.toFriendly());
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context lives beyond this fragment, so the loaders and tasks that hold
        // mContext keep no activity alive.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            searchQuery = args.getString("searchQuery");
            mFilter = searchQuery;
            // Any non-empty query counts as an active search.
            searchActive = !TextUtils.isEmpty(searchQuery);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_view_fragment, container, false);
        scrollView = (FastscrollableMessageScrollView) view.findViewById(R.id.message_scroll);
        mContentView = view.findViewById(R.id.message_view_content);
        mEmptyView = view.findViewById(android.R.id.empty);
        mHeaderView = view.findViewById(R.id.message_view_header);
        mWebView = (EmailWebView) view.findViewById(R.id.message_content);
        mAttachmentsView = (ViewGroup) view.findViewById(R.id.attachments);
        // Routes taps on the sender line to onClick.
        mHeaderView.findViewById(R.id.message_view_from).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only after the view exists, because the results are written into the
        // views found in onCreateView.
        loadContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResume();
    }

    @Override
    public void onPause() {
        // The subclass hook runs before the superclass pause, mirroring onResume, where it runs
        // after.
        onFragmentPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancels the tracked tasks and clears the view references; showBody and showAttachments
        // return early once these are null.
        mTracker.cancelAll();
        mWebView = null;
        mHeaderView = null;
        mAttachmentsView = null;
        super.onDestroyView();
    }
}
