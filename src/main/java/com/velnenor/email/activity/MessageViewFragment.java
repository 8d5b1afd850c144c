/*
 * Shows one email message inside a pager and handles the actions on it: reply, reply all, forward,
 * delete, move, schedule, flag or star, mark read or unread, calendar and print. The mailbox load
 * sets the flags that decide which menu items are visible. A nested loader reads the message by id
 * and reloads it whenever the provider reports an update or delete for that id. Marking the
 * message read is deferred: becoming visible to the user starts a delay, and the read state is
 * written later at a visibility change, a resume, or a stop. Delete, move and schedule requests
 * are passed to the parent pager fragment, which is expected to be a MessageViewPagerFragment.
 */
package com.velnenor.email.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonyericsson.email.utils.DeviceType;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Controller;
import com.velnenor.email.DelayedExecuter;
import com.velnenor.email.EmailFactory;
import com.velnenor.email.R;
import com.velnenor.email.activity.att.MessageViewFragmentAtt;
import com.velnenor.email.activity.setup.GeneralPreferences;
import com.velnenor.email.schedule.dialog.ScheduleDialog;
import com.velnenor.email.utils.MessageUtils;
import com.velnenor.email.view.FastscrollableMessageScrollView;
import com.velnenor.email.view.ReplyBar;
import com.velnenor.emailcommon.provider.EmailContent.Message;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.FilterUtilities;
import com.velnenor.emailcommon.utility.Utility;

/**
 * This fragment contains the logic for displaying the content in an email message.
 */
public class MessageViewFragment extends MessageViewFragmentBase
       implements DeleteMessageConfirmationDialog.Callback,
       MoveMessageToDialog.Callback, ScheduleDialog.Callback,
       FastscrollableMessageScrollView.ScrollingListener {

    /**
     * Static, so one executer is shared by every instance of this fragment in the process.
     */
    private static DelayedExecuter sDelayedExecuter = new DelayedExecuter();
    /**
     * Boxed so that null can mean the id has not yet been read from the fragment arguments; see
     * loadMessageId.
     */
    private Long mMessageId;
    /**
     * Taken from the contact-local-folder argument of onMailboxLoaded; it gates the move menu
     * item.
     */
    private boolean mMoveAllowed;
    private boolean mMarkUnreadAllowed;
    private boolean mScheduleAllowed;
    /**
     * Set when the read-mark delay elapses or the fragment pauses. markReadIfPending then writes
     * the read state once the fragment is also visible to the user.
     */
    private boolean mPendingReadMark;
    /** Set when the user marks the message unread: leaving the page then keeps it unread. */
    private boolean mMarkedUnread;
    /**
     * Becomes true the first time the user-visible hint is true; markReadIfPending acts only while
     * it is set.
     */
    private boolean mVisibleToUser;
    private View mLoadMoreContainer;
    private View mLoadMoreButton;
    private TextView mLoadMoreInfo;
    private TextView mNotFullyDownloadedInfo;
    private Flag mFlagView;
    protected View mActionsView;
    private View mPolicyRestrictionInfo;
    private ReplyBar mReplyBar;
    private CheckBox mStarCheckBox;
    private FrameLayout mStarContainer;
    /**
     * Stays -1 until onMailboxLoaded stores the real type, which updateStarState compares against
     * 6.
     */
    private int mMailboxType = -1;

    private Toolbar mToolbar;

    /**
     * Starts as the no-op callback so calls like mCallback.refreshMessageList() never need a null
     * check.
     */
    protected Callback mCallback = EmptyCallback.INSTANCE;

    /**
     * Host hooks that the fragment queries for menu visibility and notifies after changes to the
     * list or the read state.
     */
    public interface Callback extends MessageViewFragmentBase.Callback {
        public void onMailboxTypeChanged(int mailboxType);
        public void onMessageMarkedRead(long messageId);
        public void onMessageMarkedUnread(long messageId);
        public boolean canMoveMessage();
        public boolean isSpecialFolder();
        public void refreshMessageList();
        public void onNavigateNext();
        public void onNavigatePrevious();
        public boolean canDelete();
        public void isActive();
        public long getMailboxId();
        public int getListMode();
    }

    /**
     * No-op callback: every query answers false or -1. While it is installed, the delete and print
     * items stay hidden because canDelete() is false.
     */
    public static final class EmptyCallback extends MessageViewFragmentBase.EmptyCallback
          implements Callback {
        public static final Callback INSTANCE = new EmptyCallback();
        @Override public void onMailboxTypeChanged(int mailboxType) { }
        @Override
        public void onMessageMarkedRead(long messageId) { }

        @Override
        public void onMessageMarkedUnread(long messageId) { }

        @Override
        public boolean canMoveMessage() {
            return false;
        }

        @Override
        public boolean isSpecialFolder() {
            return false;
        }

        @Override
        public void refreshMessageList() { }

        @Override
        public void onNavigateNext() { }

        @Override
        public void onNavigatePrevious() { }

        @Override
        public boolean canDelete() {
            return false;
        }

        @Override
        public void isActive() { }

        @Override
        public long getMailboxId() {
            return -1;
        }

		@Override
		public int getListMode() {
			return -1;
		}
    }

    /**
     * Starts the read-mark delay. The listener only sets the pending flag and does not write
     * anything itself, so the write happens at the next markReadIfPending call. If the user marked
     * the message unread before the delay ended, the flag is set to false.
     */
    private void scheduleReadMark() {
        sDelayedExecuter.schedule(new DelayedExecuter.DelayedExecuterListener() {
            @Override
            public void onExecute() {
                mPendingReadMark = !mMarkedUnread;
            }
        });
    }

    /**
     * Each call builds a new callback bound to this fragment; getLoaderCallback relies on this.
     */
    public MailLoaderCallback createMailLoaderCallback() {
        return new MailLoaderCallback();
    }

    /**
     * Swaps the load-more button for its progress indicator, if the layout has one, and then asks
     * the base class to start fetching the rest of the current message.
     */
    private void loadMore() {
        mLoadMoreButton.setVisibility(View.GONE);
        View progressBar = mLoadMoreContainer.findViewById(R.id.load_more_progress);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        setLoadingMore(getMessage(), true);
    }

    private void showMoveDialog() {
        final String DIALOG_MOVE_MESSAGE_TO = "MoveMessageToDialog";
        FragmentManager fragmentManager = getFragmentManager();
        // Looking the dialog up by tag keeps repeated taps from stacking a second move dialog on
        // top of the first.
        Fragment dialogFragment = fragmentManager.findFragmentByTag(DIALOG_MOVE_MESSAGE_TO);
        if (dialogFragment == null) {
            final MoveMessageToDialog dialog = MoveMessageToDialog.newInstance(
                    new long[] { getMessageId() }, this, false);
            dialog.show(getFragmentManager(), DIALOG_MOVE_MESSAGE_TO);
        }
    }

    /**
     * Hands the deletion of this single message to the parent pager and then asks the host to
     * refresh its list.
     */
    private void moveToPager() {
        final MessageViewPagerFragment mvpf =
                (MessageViewPagerFragment) getParentFragment();
        mvpf.deleteMessages(new long[] { getMessageId() });
        mCallback.refreshMessageList();
    }

    /**
     * Both conditions are needed: the delay or a pause must have set the flag, and the page must
     * have been shown to the user. The flag is cleared so the read state is written only once.
     */
    private void markReadIfPending() {
        if (mVisibleToUser && mPendingReadMark) {
            setReadState(true);
            mPendingReadMark = false;
        }
    }

    /**
     * Is the message fully loaded?
     * @return true if nothing of the message is left to download
     */
    private boolean isFullyLoaded() {
        Message message = getMessage();
        // A message counts as fully loaded only when it exists and has neither a body download nor
        // an attachment download pending; a null message counts as not loaded.
        return message != null && (message.mPendingBodyDownload == null
                && message.mPendingAttachmentDownload == null);

    }

    /**
     * A load state of exactly 6 is the one this class treats as restricted. Because
     * isMessageTruncated also accepts 6, a restricted message also counts as truncated.
     */
    private boolean isPolicyRestricted() {
        Message message = getMessage();
        return message != null && message.mFlagLoaded
                == 6;
    }

    // Sets an Intent to a Calendar MenuItem.
    private void setItemIntent(Intent intent, MenuItem item) {
        if (item != null && null != intent) {
            item.setIntent(intent);
        }
    }

    // Hide, enable, or disable menu items according to the state of this view.
    private void updateOptionsMenu(Menu menu) {
        final Message message = getMessage();

        // The calendar items are shown only if a create-event intent can be built, and that same
        // intent is attached to both items.
        final Intent calendarIntent = Utilities.createInsertEventIntent(mContext);
        updateMenuItems(menu, message, calendarIntent != null);
        setCalendarIntents(menu, calendarIntent);
        boolean isTablet = UiUtilities.isLandscapeOnDevice(getActivity(), DeviceType.TABLET);
        // With no message loaded yet, only the item visibility and the calendar intents are
        // updated.
        if (message != null) {
            updateScheduleTitle(menu, message.isScheduled());
            // The unread item's icon and title are swapped only in tablet landscape mode. That is
            // the only mode where the fragment's own toolbar menu is in use.
            if (isTablet && mMarkUnreadAllowed) {
                updateUnreadItem(menu, message.mFlagRead);
            }
            updateFlagFromMessage(message);
        }
    }

    /**
     * Converts the stored flag value to a Flag.Status and forwards it with the favorite bit;
     * updateFlagState ignores the call if the message is no longer the current one.
     */
    private void updateFlagFromMessage(Message message) {
        if (message == null) {
            return;
        }
        Flag.Status flagStatus = Flag.fromFlagValue(message.mFlagStatus);
        updateFlagState(message.id, message.mFlagFavorite, flagStatus);
    }

    private void setCalendarIntents(Menu menu, Intent calendarIntent) {
        setItemIntent(calendarIntent, menu.findItem(R.id.add_to_calendar));
        setItemIntent(calendarIntent, menu.findItem(R.id.create_meeting));
    }

    /**
     * Derives visibility from the host's answers and the mailbox permissions. Example: on a tablet
     * with mMoveAllowed true and an unscheduled message, Move is shown even if canMoveMessage()
     * returns false. A scheduled message hides Move in every case.
     */
    private void updateMenuItems(
            Menu menu, Message message, boolean calendarIntent) {

        final boolean canMove = mCallback.canMoveMessage();
        final boolean canDelete = mCallback.canDelete();
        final boolean isSpecialFolder = mCallback.isSpecialFolder();
        final boolean isTablet = UiUtilities.isLandscapeOnDevice(
                getActivity(), DeviceType.TABLET);

        UiUtilities.setMenuItemVisible(
                menu.findItem(R.id.move),
                (canMove || isTablet) && mMoveAllowed
                        && (message == null || !message.isScheduled()));
        UiUtilities.setMenuItemVisible(
                menu.findItem(R.id.mark_as_unread), mMarkUnreadAllowed);
        UiUtilities.setMenuItemVisible(
                menu.findItem(R.id.schedule), mScheduleAllowed);
        // Unschedule appears only when scheduling is allowed and the loaded message is already
        // scheduled; the schedule item itself is then retitled by updateScheduleTitle.
        UiUtilities.setMenuItemVisible(
                menu.findItem(R.id.unschedule),
                mScheduleAllowed && message != null && message.isScheduled());

        UiUtilities.setMenuItemVisible(
                menu.findItem(R.id.add_to_calendar), calendarIntent);
        UiUtilities.setMenuItemVisible(
                menu.findItem(R.id.create_meeting), calendarIntent);

        // Delete and Print share one condition: the host allows deletion and the folder is not a
        // special one.
        UiUtilities.setMenuItemVisible(
                menu.findItem(R.id.delete), (canDelete && !isSpecialFolder));
        UiUtilities.setMenuItemVisible(
                menu.findItem(R.id.print), (canDelete && !isSpecialFolder));
    }

    /**
     * The argument receives the message's read flag. For a read message the item offers "mark as
     * unread" and is unchecked, so selecting it calls setReadState(false). For an unread message
     * it offers "read" and is checked, so selecting it calls setReadState(true).
     */
    private void updateUnreadItem(Menu menu, boolean isUnread) {
        MenuItem unreadMenu = menu.findItem(R.id.mark_as_unread);
        if (unreadMenu != null) {
            unreadMenu.setIcon(getUnreadIcon(isUnread));
            unreadMenu.setTitle(getUnreadTitle(isUnread));
            unreadMenu.setChecked(!isUnread);
        }
    }

    /**
     * Used only in tablet landscape mode. Menu clicks on the toolbar go through the same
     * onOptionsItemSelected path as the activity menu.
     */
    private void setupToolbar(View view) {
        mToolbar = (Toolbar) UiUtilities.findRequiredChildView(
                view, R.id.message_view_toolbar);
        mToolbar.inflateMenu(getMenuResource());
        // The star or flag item stays hidden until onMailboxLoaded calls updateStarState, because
        // the mailbox type decides whether it appears.
        mToolbar.getMenu().findItem(R.id.star_or_flag).setVisible(false);
        mToolbar.setOnMenuItemClickListener(
                this::onOptionsItemSelected);
    }

    /**
     * A truncated message first gets a confirmation dialog, which carries the action and the id so
     * it can start the composer itself. Otherwise the composer opens at once.
     */
    private void openComposer(String intentToken) {

        if (isMessageTruncated()) {
            MessageTruncatedDialog.show(
                    getFragmentManager(), intentToken, getMessageId());
        } else {
            MessageCompose.startWithAction(getActivity(), intentToken, getMessageId());
        }
    }

    /**
     * While a search is active, every flag state counts as supported, so the flag view is used
     * instead of the star.
     */
    private boolean isFlagSupported(Flag.Status flagStatus) {
        return searchActive || !flagStatus.equals(Flag.Status.UNSUPPORTED);
    }

    /**
     * Create a new instance with initialization parameters
     *
     * @param messageId the message ID to initialize this fragment with.
     * @param searchQuery The search query to be highlighted in the MessageSummaryView
     * @return A new MessageViewFragment instance.
     */
    public static MessageViewFragment newInstance(long messageId, String searchQuery) {
        // -1 is rejected at once, before any fragment is built.
        if (messageId == -1) {
            throw new IllegalArgumentException();
        }
        MessageViewFragment f;
        // The operator name picks the subclass; both get the same two arguments, read back later
        // by loadMessageId and the base class.
        if (EmailFactory.getOperatorName().equals("att")) {
            f = new MessageViewFragmentAtt();
        } else {
            f = new MessageViewFragment();
        }
        Bundle args = new Bundle();
        args.putLong("messageId", messageId);
        args.putString("searchQuery", searchQuery);
        f.setArguments(args);
        return f;
    }

    /**
     * Retitles the schedule item as reschedule when the message already has a schedule.
     */
    private void updateScheduleTitle(Menu menu, boolean isScheduled) {
        MenuItem unreadMenu = menu.findItem(R.id.schedule);
        if (unreadMenu != null) {
            unreadMenu.setTitle(getScheduleTitle(isScheduled));
        }
    }

    /**
     * Applies setActionVisible to the reply, reply-all, forward and floating-button views of the
     * given container; a null container is skipped.
     */
    private void setActionButtonsVisible(View container, boolean visible) {
        if (container != null) {
            setActionVisible(container, R.id.action_reply, visible);
            setActionVisible(container, R.id.action_reply_all, visible);
            setActionVisible(container, R.id.action_forward, visible);
            setActionVisible(container, R.id.fab_holder, visible);
        }
    }

    /**
     * Picks the drawable for the current read state, in the same sense as getUnreadTitle.
     */
    private final int getUnreadIcon(boolean isUnread) {
        return isUnread ? (R.drawable.ic_unread_email_black)
                : (R.drawable.ic_read_email_black);
    }

    private final int getUnreadTitle(boolean isUnread) {
        return isUnread ? (R.string.mark_as_unread_action)
                : (R.string.read_action);
    }

    /**
     * Title resource for the schedule item: reschedule if the message is already scheduled.
     */
    private final int getScheduleTitle(boolean isScheduled) {
        return isScheduled ? (R.string.reschedule_action)
                : (R.string.schedule_action);
    }

    @SuppressWarnings("synthetic-access")
    private void loadMessageId() {
        // The id is read from the arguments only once and then cached. Bundle.getLong returns 0
        // when the key is absent.
        if (mMessageId != null) {
            return;
        }

        mMessageId = getArguments().getLong("messageId");
    }

    /**
     * Updates flag.
     * */
    @Override
    protected void refreshFlags() {
        // Reapplies the flag or star state from the current message.
        updateFlagFromMessage(getMessage());
    }

    @Override
    protected void onMailboxLoaded(long mailboxId, Mailbox mailbox, boolean isContactLocalFolder) {
        super.onMailboxLoaded(mailboxId, mailbox, isContactLocalFolder);
        // Each permission is stored before the menu is invalidated, so the rebuilt menu sees the
        // new values.
        mMoveAllowed = isContactLocalFolder;
        mMarkUnreadAllowed = mailbox.canMarkUnread();
        mScheduleAllowed = mailbox.canSchedule();
        mMailboxType = mailbox.type;
        // The menu was built before the mailbox was known: build it again for what it allows.
        getActivity().invalidateOptionsMenu();

        // mToolbar exists only in tablet landscape mode, so the star or flag views are wired only
        // there.
        if (mToolbar != null) {
            updateStarState(mToolbar.getMenu().findItem(R.id.star_or_flag));
        }

    }

    /*
     * Update status of flag view
     */
    public void updateFlagState(long messageId, boolean isFavorite, Flag.Status flagStatus) {
        // Updates for any message other than the one currently shown are dropped, so a message
        // loaded elsewhere cannot overwrite this view.
        if (messageId != this.currentMessageId) {
            return;
        }

        if (mFlagView != null) {
            mFlagView.setState(flagStatus);
        }
        // A supported flag state shows the flag view; otherwise the star checkbox shows the
        // favorite bit. Both views stay null until updateStarState has run.
        if (isFlagSupported(flagStatus)) {
            if (mFlagView != null) {
                mFlagView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mStarCheckBox != null) {
                mStarCheckBox.setChecked(isFavorite);
                mStarCheckBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The move itself is done by the parent pager; the host list is then refreshed so the moved
     * message is no longer listed.
     */
    @Override
    public void onMoveTo(long targetMailboxId, long[] messageIds) {
        final MessageViewPagerFragment fragment = (MessageViewPagerFragment) getParentFragment();
        fragment.moveMessages(targetMailboxId, messageIds);
        mCallback.refreshMessageList();
    }

    /**
     * Caches the star checkbox and flag view from the menu item's action view and wires its
     * clicks. A tap toggles through onFlagClicked. A long press shows a toast naming the action
     * that a tap would perform.
     */
    public void updateStarState(MenuItem menuItem) {
        // Mailboxes of type 6 show no star or flag
        if (mMailboxType != 6) {
            menuItem.setVisible(true);
            mStarContainer = (FrameLayout) menuItem.getActionView();
            mStarCheckBox = (CheckBox) mStarContainer.findViewById(R.id.star);

            mFlagView = (Flag) mStarContainer.findViewById(R.id.flag);

            mStarContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFlagClicked(mFlagView);
                }
            });
            mStarContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Names the action a tap would take: the flag view's content description when
                    // flags are supported, otherwise set star or remove star, based on the
                    // message's favorite bit.
                    String action;
                    if (isFlagSupported(mFlagView.getState())) {
                        action = mFlagView.getContentDescription().toString();
                    } else {
                        action = v.getContext().getString(R.string.set_star_action);
                        final Message message = getMessage();
                        if (message != null) {
                            if (message.mFlagFavorite) {
                                action = v.getContext().getString(R.string.remove_star_action);
                            } else {
                                action = v.getContext().getString(R.string.set_star_action);
                            }
                        }
                    }
                    MessageUtils.showToastAbove(v.getContext(), mStarContainer, action);
                    return true;
                }
            });
        }
    }

    /**
     * "visible" only attaches or removes this fragment as the click listener; the view's own
     * visibility is not changed here.
     */
    protected void setActionVisible(View containers, int actionId, boolean visible) {

        View view = null;
        view = UiUtilities.findRequiredChildView(containers, actionId);

        if (view != null) {
            View.OnClickListener listener = visible ? this : null;
            view.setOnClickListener(listener);
        }
    }

    /**
     * Looks up the action bar inside the given view and enables or disables its buttons together.
     */
    public void setupActions(View view, boolean visible) {
        mActionsView = UiUtilities.findRequiredChildView(
                view, R.id.message_view_actions_email);
        setActionButtonsVisible(mActionsView, visible);
    }

    /**
     * Two paths, depending on whether the flag is supported. The flag path toggles the flag view
     * and stores its value, and the status it sends is the new state. The star path flips the
     * favorite bit, and the status it sends stays UNSUPPORTED. In both paths the controller
     * persists the message's favorite bit together with that status.
     */
    public void onFlagClicked(Flag v) {
        if (!isFragmentReady()) return;

        // Messages from a server search cannot be flagged; the user gets a toast instead.
        if (serverSearch) {
            Utility.showToast(mContext,
                    R.string.email_message_server_search_flag_click);
            return;
        }

        final Message message = getMessage();
        Flag.Status status = Flag.Status.UNSUPPORTED;
        if (isFlagSupported(v.getState())) {
            status = v.toggleState();
            // Unflagging while the host shows a flagged filter refreshes the list, because the
            // message no longer matches that filter.
            if (!status.equals(Flag.Status.ACTIVE)) {
                if (FilterUtilities.isFlaggedFilter(mCallback.getMailboxId())) {
                    mCallback.refreshMessageList();
                }
            }
            message.mFlagStatus = Flag.toFlagValue(status);
        } else {
            // In a starred filter the list is refreshed on every star toggle, since the change can
            // add the message to the filter or remove it.
            if (FilterUtilities.isStarredFilter(mCallback.getMailboxId())) {
                mCallback.refreshMessageList();
            }
            message.mFlagFavorite = !message.mFlagFavorite;
            mStarCheckBox.setChecked(message.mFlagFavorite);
        }
        getController().setMessageFlags(mContext, message.id,
                message.mFlagFavorite, status);
    }

    /**
     * A null callback is replaced by the no-op instance, and the same object is given to the base
     * class so both layers notify the same host.
     */
    public void setCallback(final Callback callback) {
        mCallback = callback == null ? EmptyCallback.INSTANCE : callback;
        super.setCallback(mCallback);
    }

    /**
     * Chooses among three states. Truncated and still downloading, or truncated with force, hides
     * the "not fully downloaded" note. Other pending downloads show that note and hide the
     * load-more info and button. A fully loaded message hides the info. A restricted message then
     * overrides all of these and shows only the restriction note.
     */
    @Override
    protected void updateBottomBar(boolean force) {
        setViewVisible(mLoadMoreContainer, true);

        if (isMessageTruncated() &&
                (!isFullyLoaded() || force)) {
             setViewVisible(mNotFullyDownloadedInfo, false);
        } else if (!isFullyLoaded()) {
            setViewVisible(mNotFullyDownloadedInfo, true);
            setViewVisible(mLoadMoreInfo, false);
            setViewVisible(mLoadMoreButton, false);
        } else {
            // Message is fully downloaded.
            setViewVisible(mLoadMoreInfo, false);
        }
        if (isPolicyRestricted()) {
            setViewVisible(mLoadMoreInfo, false);
            setViewVisible(mNotFullyDownloadedInfo, false);
            setViewVisible(mLoadMoreButton, false);
            setViewVisible(mPolicyRestrictionInfo, true);
        }
    }

    /**
     * For a message with no schedule yet, the pager is told this is a new schedule and the host
     * list is refreshed. Rescheduling an already scheduled message leaves the list as it is.
     */
    @Override
    public void onTimeSelected(long[] messageIds, long schedule) {
        Message message = getMessage();
        boolean schedulingExistingMessage = message.isScheduled();
        final MessageViewPagerFragment mvpf =
                (MessageViewPagerFragment) getParentFragment();
        mvpf.scheduleMessages(messageIds, schedule, !schedulingExistingMessage);
        if (!schedulingExistingMessage) {
            mCallback.refreshMessageList();
        }
    }

    /**
     * Hides the whole load-more area, including the button and both info texts.
     */
    @Override
    protected void hideLoadMore() {
        setViewVisible(mLoadMoreContainer, false);
    }

    /**
     * Does nothing until the fragment is ready, and nothing for server-search results. The
     * controller is called only if the read state actually changes. Marking the message unread
     * always cancels any pending read mark and sets mMarkedUnread, so later delays and pauses will
     * not mark it read again.
     */
    public void setReadState(boolean read) {
        if (!isFragmentReady() || serverSearch) {
            return;
        }
        final Message message = getMessage();
        if (message.mFlagRead != read) {
            message.mFlagRead = read;
            getController().setMessageRead(mContext, message.id,
                    read);
        }
        if (!read) {
            mPendingReadMark = false;
            mMarkedUnread = true;
            mCallback.onMessageMarkedUnread(message.id);
        }
    }

    /**
     * Load states 2 and 6 both count as truncated. This decides whether replying asks for
     * confirmation and which branch updateBottomBar takes.
     */
    @Override
    protected boolean isMessageTruncated() {
        final Message message = getMessage();
        return message != null
                && (message.mFlagLoaded == 2
                        || message.mFlagLoaded == 6);
    }

    /**
     * Returns a new callback on each call; its loader is bound to this fragment's message id.
     */
    @Override
    public MessageLoaderCallback getLoaderCallback() {
        return createMailLoaderCallback();
    }

    /**
     * Menu resource inflated into the tablet toolbar; subclasses may return a different one.
     */
    public int getMenuResource() {
        return R.menu.message_view_fragment_option;
    }

    /**
     * Reads the id lazily, so it also works before onCreate has processed the arguments.
     */
    public long getMessageId() {
        loadMessageId();
        return mMessageId;
    }

    /**
     * Skipped when the fragment is not ready or for server-search results. The dialog reports the
     * chosen time through onTimeSelected.
     */
    @SuppressWarnings("synthetic-access")
    public void showScheduleDialog() {
        if (!isFragmentReady() || serverSearch) {
            return;
        }
        ScheduleDialog.getOrShow(
                new long[] { getMessageId() }, this);
    }

    /**
     * Same guards as scheduling. The pager removes the schedule and the host list is refreshed.
     */
    public void unscheduleMessage() {
        if (!isFragmentReady() || serverSearch) {
            return;
        }
        final MessageViewPagerFragment mvpf = (MessageViewPagerFragment) getParentFragment();
        mvpf.unscheduleMessages(new long[] { getMessageId() });
        mCallback.refreshMessageList();
    }

    /**
     * A boolean preference decides whether deletion asks first. If it does not, or once the dialog
     * confirms through onConfirmed, the same moveToPager path runs.
     */
    public void onDeleteClicked() {
        final boolean askConfirm = GeneralPreferences.getBooleanPreference(mContext,
                "display_delete_message_dialog");
        if (askConfirm) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                DeleteMessageConfirmationDialog.newInstance(1, this)
                        .show(fragmentManager, "dialog");
            }
        } else {
            moveToPager();
        }
    }

    @Override
    public void onConfirmed() {
        moveToPager();
    }

    /**
     * Only a load state of 2 blocks forwarding with a toast; state 6 and a null message both go
     * straight to the composer.
     */
    protected void forwardMessage() {
        final Message message = getMessage();
        //Condition check for message truncation
        if (message != null && message.mFlagLoaded == 2) {
            Utility.showToast(mContext, R.string.email_message_incompletely_downloaded);
        } else {
            // Freely allowed to forward
            MessageCompose.startWithAction(getActivity(),
                    "com.velnenor.email.intent.action.FORWARD", getMessageId());
        }
    }

    /**
     * Uses openComposer, so a truncated message asks for confirmation first.
     */
    protected void replyMessage() {
        openComposer("com.velnenor.email.intent.action.REPLY");
    }

    protected void replyAllMessage() {
        openComposer("com.velnenor.email.intent.action.REPLY_ALL");
    }

    /**
     * Clicks are ignored until the fragment is ready. Ids not handled here, such as those the base
     * class wires, are passed on to it.
     */
    @Override
    public void onClick(View view) {
        if (!isFragmentReady() || mCallback == null) {
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.action_reply:
                replyMessage();
                break;
            case R.id.action_reply_all:
                replyAllMessage();
                break;
            case R.id.action_forward:
                forwardMessage();
                break;
            case R.id.load_more_button:
                loadMore();
                break;
            // The floating button toggles the reply bar's animation and does not open the composer
            // directly.
            case R.id.fab_holder:
                mReplyBar.animateReplyBar();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        boolean isTablet = UiUtilities.isLandscapeOnDevice(getActivity(), DeviceType.TABLET);
        // Only tablet landscape gets the fragment's own toolbar; other layouts use the activity
        // menu.
        if (isTablet) {
            setupToolbar(rootView);
        }

        mLoadMoreContainer = UiUtilities.findRequiredChildView(
                rootView, R.id.load_more_container);
        mLoadMoreInfo = (TextView) UiUtilities.findRequiredChildView(
                rootView, R.id.load_more_info);
        mNotFullyDownloadedInfo = (TextView) UiUtilities.findRequiredChildView(
                rootView, R.id.message_not_fully_downloaded);
        mLoadMoreButton = UiUtilities.findRequiredChildView(
                rootView, R.id.load_more_button);
        mLoadMoreButton.setOnClickListener(this);
        mPolicyRestrictionInfo = UiUtilities.findRequiredChildView(
                rootView, R.id.policy_restriction_info);
        // The reply bar is looked up in the activity's view tree, not in this fragment's view, so
        // pages in the pager can share it.
        mReplyBar = (ReplyBar) UiUtilities.findRequiredActivityView(
                getActivity(), R.id.message_view_floating_actions);
        // Scroll events are forwarded to the reply bar through onScroll and onTopOrBottomReached.
        scrollView.setScrollingListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared before the views go, so the scroll view no longer calls back
        // into this fragment.
        scrollView.setScrollingListener(null);
        super.onDestroyView();
    }

    /**
     * Organizing actions on server-search results show a toast instead of running. Unschedule,
     * calendar and print are not gated this way, and any other id is passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent = item.getIntent();

        switch (item.getItemId()) {
            case R.id.delete:
                if (serverSearch) {
                    Utility.showToast(mContext,
                            R.string.email_message_server_search_swipe_to_delete_or_delete);
                } else {
                    onDeleteClicked();
                }
                break;
            case R.id.move:
                if (serverSearch) {
                    Utility.showToast(mContext,
                            R.string.email_message_server_search_swipe_to_organize);
                } else {
                    showMoveDialog();
                }
                break;
            case R.id.mark_as_unread:
                if (serverSearch) {
                    Utility.showToast(mContext,
                            R.string.email_message_server_search_swipe_to_organize);
                } else {
                    // The item's checked state encodes the target state set by updateUnreadItem:
                    // checked means mark read.
                    setReadState(item.isChecked());
                }
                break;
            case R.id.schedule:
                if (serverSearch) {
                    Utility.showToast(mContext,
                            R.string.email_message_server_search_swipe_to_organize);
                } else {
                    showScheduleDialog();
                }
                break;
            case R.id.unschedule:
                unscheduleMessage();
                break;
            case R.id.add_to_calendar:
                startCalendar(intent, false);
                break;
            case R.id.create_meeting:
                startCalendar(intent, true);
                break;
            case R.id.print:
                printMessage();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * On a tablet with a toolbar, the toolbar's menu is updated in place of the menu that was
     * passed in, because that is the menu the user sees.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final boolean isTablet = UiUtilities.isLandscapeOnDevice(
                getActivity(), DeviceType.TABLET);
        if (isTablet && mToolbar != null) {
            menu = mToolbar.getMenu();
        }
        updateOptionsMenu(menu);
    }

    /**
     * Forwards scroll events from the message scroll view to the reply bar.
     */
    @Override
    public void onScroll() {
        mReplyBar.onScroll();
    }

    @Override
    public void onStop() {
        super.onStop();
        final MessageViewPagerFragment mvpf =
                (MessageViewPagerFragment) getParentFragment();
        // A configuration change never marks the message read. Otherwise the pending mark is
        // applied in tablet landscape, or when the parent pager has adjacent pages.
        if (!getActivity().isChangingConfigurations() &&
                (UiUtilities.isLandscapeOnDevice(getActivity(), DeviceType.TABLET) ||
                (mvpf != null && mvpf.hasAdjacentPages()))) {
            markReadIfPending();
        }
    }

    /**
     * Lets the reply bar react when the scroll view reaches either end.
     */
    @Override
    public void onTopOrBottomReached() {
        mReplyBar.onTopOrBottomReached();
    }

    /**
     * A pause sets the pending flag (see onFragmentPause), so resuming a page that was already
     * shown marks it read without another delay.
     */
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        markReadIfPending();
    }

    /**
     * Setting the flag here means the next resume marks the message read if it has been visible,
     * without waiting for the delay again, unless the user marked it unread.
     */
    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        mPendingReadMark = !mMarkedUnread;
    }

    // For Loader
    public static class MailLoader
            extends MessageLoader {
        /**
         * Observes provider changes for the loaded message id and triggers a reload through
         * onContentChanged.
         */
        private MessageObserver mObserver;
        long mMessageId;

        /**
         * The observer's Handler is created here, so its callbacks run on the thread that builds
         * the loader.
         */
        public MailLoader(Context context, Controller controller,
                String searchQuery, long messageId) {
            super(context, controller, searchQuery);
            mObserver = new MessageObserver(new Handler(), context);
            mMessageId = messageId;
        }

        /**
         * Reads the message fresh from the provider by id on each load.
         */
        @Override
        public Message loadMessage() {
            return Message.restoreMessageWithId(getContext(), mMessageId);
        }

        /**
         * Observation starts with loading and ends in onReset, so a stopped and reset loader no
         * longer gets notified.
         */
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            mObserver.registerFor(mMessageId);
        }

        @Override
        protected void onReset() {
            super.onReset();
            mObserver.unregister();
        }

        /**
         * Helper for observing to provider data.
         *
         */
        public class MessageObserver extends ContentObserver {

            /**
             * Tracks registration so that unregister can be called repeatedly and registerFor can
             * replace an earlier registration.
             */
            private boolean mRegistered;
            private final ContentResolver mResolver;
            /**
             * Notifications for updates and deletes go to separate "update" and "delete" paths
             * below the message content URI; the id is appended to each in registerFor.
             */
            private final Uri mUpdateUri = Message.CONTENT_URI.buildUpon()
                    .appendEncodedPath("update").build();
            private final Uri mDeleteUri = Message.CONTENT_URI.buildUpon()
                    .appendEncodedPath("delete").build();
            private Uri mUpdatedMessageUri;
            private Uri mDeletedMessageUri;

            public MessageObserver(Handler handler, Context context) {
                super(handler);
                mResolver = context.getContentResolver();
            }

            public void unregister() {
                if (!mRegistered) {
                    return;
                }
                mResolver.unregisterContentObserver(this);
                mRegistered = false;
            }

            /**
             * Unregisters first, so calling this again, even for another id, never leaves the
             * observer registered twice.
             */
            public void registerFor(long messageId) {
                unregister();
                mUpdatedMessageUri = ContentUris.withAppendedId(mUpdateUri, messageId);
                mDeletedMessageUri = ContentUris.withAppendedId(mDeleteUri, messageId);
                // Descendant notifications are included, so URIs that extend these paths also
                // count as changes.
                mResolver.registerContentObserver(mUpdatedMessageUri, true, this);
                mResolver.registerContentObserver(mDeletedMessageUri, true, this);

                mRegistered = true;
            }

            /**
             * Returning true lets changes made by this app's own process reload the message too.
             */
            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

            /**
             * Any update or delete notice reloads the whole message; the URI is not inspected.
             */
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                onContentChanged();
            }

        }
    }

    /**
     * Creates the loader for the displayed message.
     */
    class MailLoaderCallback
            extends MessageLoaderCallback {
        /**
         * An instance is tied to its enclosing fragment, whose message id and search query it
         * passes to the loader.
         */
        MailLoaderCallback() {
        }

        /**
         * The searchQuery parameter is not used; the loader takes the fragment's own query and
         * message id.
         */
        @Override
        public Loader createLoader(Context context, Controller controller,
                String searchQuery) {
            return (new MailLoader(context, controller,
                    MessageViewFragment.this.searchQuery, getMessageId()));
        }

    }

    /**
     * Asks for confirmation before composing from a truncated message.
     *
     */
    public static class MessageTruncatedDialog extends DialogFragment {
        /**
         * The action and id are stored as arguments, so the dialog still has them after being
         * recreated.
         */
        public static MessageTruncatedDialog newInstance(String intentToken, long id) {
            MessageTruncatedDialog dialog = new MessageTruncatedDialog();
            Bundle args = new Bundle();
            args.putString("action", intentToken);
            args.putLong("messageId", id);
            dialog.setArguments(args);
            return dialog;
        }

        /**
         * Builds the dialog and shows it under a fixed tag.
         */
        public static void show(
                FragmentManager fragmentManager, String intentToken, long id) {
            final MessageTruncatedDialog dialog = newInstance(intentToken, id);
            dialog.show(fragmentManager, "MessageTruncatedDialog");
        }

        /**
         * OK opens the composer with the stored action and id; Cancel only dismisses the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle instanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.message_truncated_dialog_message)
            .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    MessageCompose.startWithAction(getActivity(),
                                            getArguments().getString("action"),
                                            getArguments().getLong("messageId"));
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                // Empty onClick for button to dismiss dialog.
                                }
                            });
            return builder.create();
        }
    }

    /**
     * Each time the page becomes visible, the read-mark delay is started again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            mVisibleToUser = true;
            scheduleReadMark();
        }
        // Runs whether or not the page is visible; it acts only if the page has been visible at
        // some point and a mark is already pending.
        markReadIfPending();
    }

    /**
     * Includes the message id, which this class loads lazily from the arguments.
     */
    @Override
    public String toString() {
        return "MessageId: " + getMessageId() + "; " + super.toString();
    }
}
