/*
 * Shows an email message read from a file URI instead of from a mailbox, reusing the base message
 * view. setFileArguments stores the URI and size as arguments, and onCreate reads them back into
 * mFileUri and mMessageSize. onActivityCreated then requires the URI to be present. The fragment's
 * loader callback builds a MailFileLoader, which asks the controller to open the file and stamps
 * the size on the parsed message. Replying is disabled, and a static count of live instances
 * decides when onDestroy asks the controller to release the opened message.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.email.Controller;
import com.velnenor.email.R;
import com.velnenor.emailcommon.Logging;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.utility.Utility;
import com.velnenor.mail.log.Elog;

public class MessageFileViewFragment extends MessageViewFragmentBase {

    /**
     * Parsed from the "message_file_uri" argument in onCreate; it stays null when no arguments
     * were set, and onActivityCreated rejects that case.
     */
    private Uri mFileUri;
    /**
     * Size read from the "message_size" argument, 0 when absent; MailFileLoader copies it onto the
     * loaded message.
     */
    private long mMessageSize = 0;
    /**
     * Shared by all instances of this fragment: incremented in onCreate and decremented in
     * onDestroy, so it counts fragments created and not yet destroyed.
     */
    private static int sInstanceCount;

    @Override
    protected void loadContent() {
        super.loadContent();
        // The base class starts loading first; the content view is then hidden while that load is
        // in progress.
        setViewVisible(mContentView, false);
    }

    @Override
    protected void onEmptyState() {
        setViewVisible(mEmptyView, true);
    }

    @Override
    protected void onClearState() {
    }

    @Override
    public MessageLoaderCallback createLoaderCallback() {
        return new MailFileLoaderCallback();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setFileArguments must have run before the fragment was created, or there is no file for
        // the loader to open.
        if (mFileUri == null) {
            throw new IllegalStateException();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The keys match those written by setFileArguments.
            mFileUri = Uri.parse(args.getString("message_file_uri", null));
            mMessageSize = args.getLong("message_size", 0);
        }
        sInstanceCount++;
    }

    @Override
    protected boolean canReply() {
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // An empty Bundle is passed instead of the saved state, so the base view is always built
        // fresh.
        View view = super.onCreateView(inflater, container, new Bundle());
        // In single-pane mode the bottom bar and floating actions are hidden; both lookups may
        // find nothing in the layout, hence the null checks.
        if (!UiUtilities.isTwoPaneEnabled((Context) getActivity())) {
            View bottomBar = UiUtilities.findChildView(view, R.id.bottom_bar);
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
            View messageViewFloatingActions = UiUtilities.findChildView(view,
                    R.id.message_view_floating_actions);
            if (messageViewFloatingActions != null) {
                messageViewFloatingActions.setVisibility(View.GONE);
            }
        }
        TextView mailSize = (TextView) UiUtilities.findChildView(view, R.id.mailsize);
        if (mailSize != null) {
            mailSize.setVisibility(View.VISIBLE);
        }
        setViewVisible(mContentView, true);

        return view;
    }

    @Override
    protected void onLoadingChanged(boolean isLoadMore) {
    }

    @Override
    protected void onMessageLoaded(EmailContent.Message message) {
        // Only messages whose loaded flag is exactly 1 are shown; any other value ends in
        // IllegalStateException before the base class sees the message.
        if (message.mFlagLoaded != 1) {
            throw new IllegalStateException();
        }
        super.onMessageLoaded(message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sInstanceCount--;
        // The message is released only when the last instance goes away and the activity is not
        // just being recreated for a configuration change, so a rotation keeps the opened message.
        if (sInstanceCount == 0 && !getActivity().isChangingConfigurations()) {
            getController().releaseMessage(mMessageId);
        }
    }

    /**
     * Must be called before the fragment is created, because onCreate reads these arguments; the
     * Bundle is sized for its two entries.
     */
    public void setFileArguments(String uri, long size) {
        Bundle args = new Bundle(2);
        args.putString("message_file_uri", uri);
        args.putLong("message_size", size);
        setArguments(args);
    }

    public static class MailFileLoader extends MessageLoader {

        private Uri mFileUri;
        private long mMessageSize;

        public MailFileLoader(Context context, Controller controller, String filter,
                Uri fileUri, long messageSize) {
            super(context, controller, filter);
            mFileUri = fileUri;
            mMessageSize = messageSize;
        }

        @Override
        public EmailContent.Message loadMessage() {
            // Logging happens only when the protocol logging flag is on and runtime logging is
            // enabled.
            if (Logging.PROTOCOL_LOGGING && Elog.isLoggingEnabled()) {
                String logInfo = String.valueOf(this);
                Elog.info(MessageFileViewFragment.class, logInfo + " openMessage");
            }
            Utility.showToast(getContext(), R.string.message_view_parse_message_toast);

            // Runs inside buildResult on the loader's background thread; a null return means the
            // file could not be opened as a message.
            EmailContent.Message message = getController().openMessageFile(getContext(), mFileUri);

            if (message == null) {
                // A second toast reports the failure, and null makes buildResult produce a result
                // with no message, mailbox or account.
                Utility.showToast(getContext(), R.string.message_view_display_attachment_toast);
                return null;
            }

            // The size taken from the fragment arguments overwrites whatever size the parsed
            // message carried.
            message.messageSize = mMessageSize;
            return message;
        }
    }

    /**
     * A non-static inner class, so it reads the fragment's URI and size at the moment the loader
     * is created.
     */
    class MailFileLoaderCallback extends MessageLoaderCallback {

        @Override
        public Loader createLoader(Context context, Controller controller, String filter) {
            // The filter parameter is not used; the enclosing fragment's mFilter is passed
            // instead.
            return new MailFileLoader(context, controller, mFilter, mFileUri, mMessageSize);
        }
    }
}
