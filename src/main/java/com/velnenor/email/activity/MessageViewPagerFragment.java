package com.velnenor.email.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sonyericsson.email.utils.DeviceType;
import com.velnenor.email.FolderProperties;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.notification.NotificationStatusUpdater;
import com.velnenor.email.undo.controller.DeleteDraftUndoableOperation;
import com.velnenor.email.undo.controller.DeleteMessagesUndoableOperation;
import com.velnenor.email.undo.controller.MoveMessagesUndoableOperation;
import com.velnenor.email.undo.controller.ScheduleMessagesUndoableOperation;
import com.velnenor.email.undo.controller.UndoSnackBarController;
import com.velnenor.email.undo.controller.UnscheduleMessagesUndoableOperation;
import com.velnenor.email.utils.MessageUtils;
import com.velnenor.email.view.EmailViewPager;
import com.velnenor.email.view.MessageViewCoordinatorUpBehaviour;
import com.velnenor.email.view.ReplyBar;
import com.velnenor.emailcommon.provider.EmailContent;
import com.velnenor.emailcommon.provider.Mailbox;
import com.velnenor.emailcommon.utility.TextUtilities;
import com.velnenor.emailcommon.utility.Utility;

import java.util.List;
import java.util.Map;

/**
 * MessageViewPagerFragment is responsible for displaying the pager view
 * with its different message view fragments.
 */
public class MessageViewPagerFragment extends Fragment implements EmailActivity.SnackBarCallback,
        UndoSnackBarController.Callback, ReplyBar.AnimationStatus {

    private static final String SEARCH_QUERY = "searchQuery";

    private static final String KEY_MESSAGE_ID = "messageId";

    private static final String KEY_OLD_POSITION = "oldPagerPosition";

    private static final int PAGE_MARGIN = 100;

    private EmailViewPager viewPager;

    private TextView swipeNewerHint;

    private TextView swipeOlderHint;

    private View fakeHeader;

    private MessageViewFragment.Callback callback;

    private MessageSlidePagerAdapter pagerAdapter;

    private Fragment currentFragment;

    private String searchQuery;

    private List<Long> messageIds;

    private Map<Long, Integer> messageFlags;

    private ReplyBar replyBar;

    private View bottomContainer;

    private int currentIndex;

    private int messageCount;

    private Animator pagerAnimator;

    private long messageId = -1;

    private boolean noSearchQuery;

    private int newerUnreadCount;

    private int olderUnreadCount;

    private UndoSnackBarController undoController;

    private BroadcastReceiver receiver;

    private boolean refreshPending;

    private boolean resumed;

    private boolean swipeAllowed;

    /** Whether a message load is pending until the message list has been set. */
    private boolean pendingMessageLoad = false;

    /**
     * Pager position to return to after the undo snack bar has been dismissed.
     */
    private int savedPagerPosition;

    /**
     * Creates a pager fragment for the given message.
     *
     * @param messageId The id of the message to show, must not be -1.
     * @param searchQuery The search query to highlight, may be null.
     * @return A new MessageViewPagerFragment.
     */
    public static MessageViewPagerFragment newInstance(final long messageId,
            final String searchQuery) {

        // -1 is rejected because the fragment uses -1 to mean "no message loaded yet", as in
        // hasMessageId.
        if (messageId != -1) {

            final MessageViewPagerFragment pagerFragment = new MessageViewPagerFragment();
            final Bundle args = new Bundle();
            args.putLong(KEY_MESSAGE_ID, messageId);
            args.putString(SEARCH_QUERY, searchQuery);
            pagerFragment.setArguments(args);

            return pagerFragment;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private final Runnable hideHintRunnable = this::onHintTimeout;

    /**
     * Update the reply bar.
     */
    private void updateReplyBar(final long messageId, final boolean isMeetingMessage) {
        // The bottom container stays visible even when the reply bar itself is hidden.
        bottomContainer.setVisibility(View.VISIBLE);
        if (shouldShowReplyBar(messageId, isMeetingMessage)) {
            replyBar.setVisibility(View.VISIBLE);
            final View calendarLayout =
                    replyBar.findViewById(R.id.message_view_actions_calendar);
            final View emailLayout =
                    replyBar.findViewById(R.id.message_view_actions_email);

            if (isMeetingMessage) {
                emailLayout.setVisibility(View.GONE);
                calendarLayout.setVisibility(View.VISIBLE);
            } else {
                emailLayout.setVisibility(View.VISIBLE);
                calendarLayout.setVisibility(View.GONE);
            }
        } else {
            replyBar.setVisibility(View.GONE);
        }
    }

    private void animateFakeHeader(final Bundle bundle) {
        // The header slides from the tapped row's vertical position to the top. A centerY of 420
        // starts it 420 px down and ends it at 0.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(fakeHeader,
                "translationY", bundle.getInt("centerY"), 0);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(
                getResources().getInteger(R.integer.open_email_animation_duration));
        animator.start();
    }

    private void showFakeHeader(final Bundle bundle) {

        final EmailContent.Message m = new EmailContent.Message();
        m.subject = bundle.getString("subject");
        m.from = bundle.getString("fromList");
        m.to = bundle.getString("toList");
        m.timeStamp = bundle.getLong("time");
        m.flags = bundle.getInt("flags");
        m.importance = bundle.getInt("importance");
        m.mFlagFavorite = bundle.getBoolean("favorite");
        m.security = bundle.getInt("security");

        m.scheduledTime = bundle.getLong("scheduleTime");
        m.scheduleStatus = bundle.getInt("scheduleFlags");

        final String accountAddress = bundle.getString("accountAddress");

        // Show the fake header, since we are going to animate
        // it from the current Y position to 0, giving the illusion
        // that the header is coming from the original place.
        fakeHeader.setVisibility(View.VISIBLE);
        MessageViewFragmentBase.populateHeaderView(
                getActivity(), fakeHeader, m, null, accountAddress);
    }

    private boolean shouldShowReplyBar(final long messageId, boolean isMeetingMessage) {

        // Non-meeting messages always get the reply bar. Meeting messages get it only when both
        // checks on the mailbox type and the message flags pass. The message id must be a key of
        // messageFlags, or unboxing the missing value throws.
        return !isMeetingMessage ||
                (callback.getMailboxType() != 5 &&
                        (messageFlags.get(messageId) & 8) == 0);

    }

    private void restoreState(final Bundle bundle) {

        savedPagerPosition = bundle.getInt(KEY_OLD_POSITION);
        messageId = bundle.getLong(KEY_MESSAGE_ID);
        searchQuery = bundle.getString(SEARCH_QUERY);
    }

    /**
     * Any pending hide is cancelled so an older timeout cannot hide hints just shown. The delayed
     * update posted here is not cancelled by later calls. The activity check skips the update once
     * the fragment is detached.
     */
    private void scheduleSwipeHints(final boolean animate) {

        // Cancel any pending hide hint runnable and update the hints after a short delay.
        Utility.getMainThreadHandler().removeCallbacks(hideHintRunnable);

        Utility.getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getActivity() != null) {
                    if (animate && noSearchQuery) {
                        showSwipeHints();
                    } else {
                        hideSwipeHints();
                    }
                }
            }
        }, 20);
    }

    /**
     * Lets the current message fragment set up the reply bar actions.
     *
     * @param start False while the pager is dragged, true when it is idle.
     */
    private void dispatchReplyBarAnimation(final boolean start) {
        // Actions are only set up on a visible reply bar. They are passed false while dragging and
        // true once the pager is idle.
        if (replyBar.getVisibility() == View.VISIBLE) {
            MessageViewFragment currentFragment = getCurrentMessageFragment();
            if (currentFragment != null) {
                currentFragment.setupActions(replyBar, start);
            }
        }
    }

    /**
     * Hides the hints pointing to a newer and/or older message.
     */
    private void hideSwipeHints() {
        swipeNewerHint.setVisibility(View.GONE);
        swipeOlderHint.setVisibility(View.GONE);
    }

    /**
     * Shows the hints pointing to a newer and/or older message.
     */
    private void showSwipeHints() {

        // With nothing unread on either side both hints stay hidden and no hide timeout is posted.
        if (newerUnreadCount == 0 && olderUnreadCount == 0) {
            hideSwipeHints();
            return;
        }

        if (newerUnreadCount > 0) {
            swipeNewerHint.setVisibility(View.VISIBLE);
            swipeNewerHint.setText(String.format(
                    getActivity().getString(R.string.message_view_pager_swipe_unread_hint),
                    newerUnreadCount));
        } else {
            swipeNewerHint.setVisibility(View.GONE);
        }

        if (olderUnreadCount > 0) {
            swipeOlderHint.setVisibility(View.VISIBLE);
            swipeOlderHint.setText(String.format(
                    getActivity().getString(R.string.message_view_pager_swipe_unread_hint),
                    olderUnreadCount));
        } else {
            swipeOlderHint.setVisibility(View.GONE);
        }

        // Hide the hint after some time.
        Utility.getMainThreadHandler().postDelayed(hideHintRunnable,
                getResources().getInteger(R.integer.swipe_hint_duration));
    }

    private void refreshPagerAdapter() {
        // Notifying with an empty id list would make getItem index into it, so the refresh is
        // skipped until ids exist.
        if (pagerAdapter != null
                && messageIds != null
                && !messageIds.isEmpty()) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Restores the message written on the fake header in case the user coming back to the pager.
     */
    private void restoreFakeHeaderMessage() {

        final MessageViewFragmentBase messageFragment = (MessageViewFragmentBase) currentFragment;
        // The "messageInfo" bundle is present only for pagers opened with the header animation.
        // The header is then refilled from the loaded message instead of the launch data.
        final Bundle bundle = getArguments().getBundle("messageInfo");
        if (bundle != null) {
            EmailContent.Message m = messageFragment.getMessage();
            if (m != null) {
                MessageViewFragmentBase.populateHeaderView(getActivity(),
                        fakeHeader, m, null, bundle.getString("accountAddress"));
            }
        }
    }

    /**
     * Called when the swipe hint duration has passed. Hides the hints.
     */
    private void onHintTimeout() {
        scheduleSwipeHints(false);
    }

    /**
     * Hands the deletion of the given draft to the undo controller.
     */
    @Override
    public void onDraftSaved(final long messageId) {

        final DeleteDraftUndoableOperation op = new DeleteDraftUndoableOperation(getContext(), messageId);
        undoController.showOperation(op);
    }

    public void moveMessages(final long targetFolderId, final long[] messageIds) {

        final Context context = getContext();
        // The display name is taken from the target mailbox loaded here.
        final Mailbox mailbox = Mailbox.loadById(getContext(), targetFolderId);
        final String folderDisplayName =
                FolderProperties.getInstance().getDisplayName(context, mailbox);
        final MoveMessagesUndoableOperation op = new MoveMessagesUndoableOperation(
                context, messageIds, targetFolderId, folderDisplayName, true);

        // The position is captured before the operation runs, so it can be restored after the undo
        // snack bar closes.
        savedPagerPosition = viewPager.getCurrentItem();
        undoController.showOperation(op);
    }

    /**
     * Updates the ordering of the pager from cursor position data.
     * @param position The current position and order of this message.
     * @param fullReload Whether or not to recreate all fragments in pager.
     */
    public void updateMessageOrder(final MessageOrderManager position, final boolean fullReload) {

        if (position != null) {

            final int oldMessageCount = messageCount;
            final int lastIndex = currentIndex;
            final long lastId = messageId;

            currentIndex = position.getPosition();
            messageId = position.getCurrentMessageId();
            messageCount = position.getCount();

            // The message gone from the list (deleted or moved) gives way to the one that took its
            // place, or to the list when none did.
            if (currentIndex == -1 && lastIndex != -1 && messageIds != null) {
                if (lastIndex >= messageCount) {
                    callback.onMessageNotExists();
                    return;
                }
                currentIndex = lastIndex;
                messageId = position.getMessageIds().get(currentIndex);
            }

            messageIds = Lists.newArrayList(position.getMessageIds());
            messageFlags = Maps.newHashMap(position.getFlagsByMessageId());

            // The containsKey guard is what lets shouldShowReplyBar unbox the flags without a null
            // check.
            if (messageFlags.containsKey(messageId)) {
                boolean isMeetingMessage =
                        MessageUtils.hasStateFlags(messageFlags.get(messageId));
                updateReplyBar(messageId, isMeetingMessage);
            }

            // Update unread information.
            if (!fullReload && oldMessageCount == messageCount) {

                if (position.getUnreadIds().contains(messageId)) {
                    if (currentIndex > lastIndex) {
                        --olderUnreadCount;
                    } else if (currentIndex < lastIndex) {
                        --newerUnreadCount;
                    }
                }

            } else {
                refreshPagerAdapter();
                viewPager.setCurrentItem(currentIndex, false);
                newerUnreadCount = position.getUnreadBeforeCount();
                olderUnreadCount = position.getUnreadAfterCount();
            }

            // Update the hint that describes possible future swipe(s).
            if (viewPager.isSwipeEnabled()) {
                // Hints are rescheduled only when the message or the count changed, not on every
                // order update.
                if (lastId != messageId || oldMessageCount != messageCount) {
                    scheduleSwipeHints(true);
                }
            }

            // Only a real change of message selects the new message (in the list) and marks it as
            // notified.
            if (lastId != messageId) {
                EmailActivity activity = (EmailActivity) getActivity();
                if (activity != null) {
                    activity.selectMailbox(messageId);
                }
                new NotificationStatusUpdater(getContext())
                        .markMessageNotifiedAsync(messageId);
            }

            // A load requested before any ids existed is completed here, once, on the first
            // non-empty list.
            if (pendingMessageLoad && !messageIds.isEmpty()) {
                onMessageLoaded(messageId);
                pendingMessageLoad = false;
            }
        }
    }

    /**
     * Sets the callback for the fragment.
     * @param callback The callback.
     */
    public void setCallback(MessageViewFragment.Callback callback) {
        this.callback = callback;

    }

    /**
     * Enables and disables the ViewPager swipe ability.
     * @param enable True if the ViewPager should be swipeable and false otherwise.
     */
    public void setSwipeEnabled(boolean enable) {
        setSwipeEnabled(enable, true);
    }

    /**
     * Enables and disables the ViewPager swipe ability.
     * @param enable True if the ViewPager should be swipeable and false otherwise.
     * @param showHint True if the swipe hint should be displayed.
     */
    public void setSwipeEnabled(boolean enable, boolean showHint) {
        if (viewPager != null) {
            final boolean swipeEnabled = viewPager.isSwipeEnabled();
            // hasChanged compares the requested state, not the effective one, with the pager's
            // current state. The adapter is refreshed because isPagingLocked, and with it the page
            // count, depends on isSwipeEnabled.
            final boolean hasChanged = enable != swipeEnabled;
            // Swiping is only ever enabled when the host has also allowed it through
            // setSwipeAllowed.
            viewPager.setSwipeEnabled(enable && swipeAllowed);

            if (showHint) {
                scheduleSwipeHints(enable && swipeAllowed);
            }

            if (hasChanged) {
                refreshPagerAdapter();
            }
        }
    }

    /**
     * Hands the deletion of the given messages to the undo controller.
     */
    public void deleteMessages(final long[] messageIds) {

        final DeleteMessagesUndoableOperation op =
                new DeleteMessagesUndoableOperation(getContext(), messageIds);

        savedPagerPosition = viewPager.getCurrentItem();
        undoController.showOperation(op);
    }

    /**
     * Schedules the given messages to be sent at the given time.
     */
    public void scheduleMessages(final long[] ids, final long scheduleTime, boolean showToast) {

        final ScheduleMessagesUndoableOperation op = new ScheduleMessagesUndoableOperation(
                getContext(), ids, scheduleTime, showToast);
        savedPagerPosition = viewPager.getCurrentItem();
        undoController.showOperation(op);
    }

    /**
     * Unschedules the given messages.
     */
    public void unscheduleMessages(final long[] ids) {
        // The application context is used so the operation does not hold on to this fragment's
        // activity.
        final UnscheduleMessagesUndoableOperation op = new UnscheduleMessagesUndoableOperation(
                getContext().getApplicationContext(), ids, true);

        savedPagerPosition = viewPager.getCurrentItem();
        undoController.showOperation(op);
    }

    /**
     * Get if the adjacent pages are in place, or if there is only one message.
     * @return True if there are adjacent pages or only a single message.
     */
    public boolean hasAdjacentPages() {
        // With one offscreen page on each side, three children mean both neighbours are in place.
        // At index 0 only the newer side is absent and at the last index only the older side, so
        // two children are enough there, and a single message has no neighbours to wait for.
        return viewPager.getChildCount() >= 3 ||
                ((currentIndex == 0 || currentIndex == messageCount - 1)
                        && viewPager.getChildCount() >= 2) ||
                messageCount == 1;
    }

    private class MessageSlidePagerAdapter extends FragmentPagerAdapter {

        private final FragmentManager fragmentManager;

        MessageSlidePagerAdapter(final FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        private boolean isPagingLocked() {
            return !viewPager.isFirstContentLoaded() || !viewPager.isSwipeEnabled();
        }

        @Override
        public int getItemPosition(final Object object) {

            int index;
            final Fragment f = (Fragment) object;
            final long id = f.getArguments().getLong(KEY_MESSAGE_ID);
            final int indexOfMessageId = messageIds.indexOf(id);
            // An id that is no longer in the list returns POSITION_NONE, which makes the pager
            // drop that page and rebuild it. While locked, POSITION_UNCHANGED keeps the single
            // page in place even though its index in the full list differs.
            if (indexOfMessageId == -1) {
                // new id:  return POSITION_NONE to make sure we are relayouting
                index = POSITION_NONE;
            } else if (isPagingLocked()) {
                // keep the current fragment while paging is locked
                index = POSITION_UNCHANGED;
            } else {
                index = indexOfMessageId;
            }
            return index;
        }

        @Override
        public Fragment getItem(final int position) {
            int actualPosition = position;

            // While paging is locked the adapter holds one page, so every position maps to the
            // current message rather than to the requested index.
            if (isPagingLocked()) {
                actualPosition = currentIndex;
            }

            final long id = messageIds.get(actualPosition);
            final Fragment fragment;
            if (MessageUtils.hasStateFlags(messageFlags.get(id))) {
                fragment = MessageViewCalendarFragment.newInstance(
                        id,
                        searchQuery);
            } else {
                fragment = MessageViewFragment.newInstance(id, searchQuery);
            }
            // getItemPosition reads this argument back, so every page fragment must carry its
            // message id under KEY_MESSAGE_ID.
            fragment.getArguments().putLong(KEY_MESSAGE_ID, id);
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position,
                final Object object) {
            // Pages are removed from the child fragment manager rather than detached, so a page
            // that scrolls out of range is rebuilt from getItem when it returns.
            this.fragmentManager.beginTransaction().remove((Fragment) object).commit();
        }

        @Override
        public int getCount() {
            // While the open animation runs the pager reports no pages, so no message fragment is
            // built until the animator is cleared. While paging is locked it reports at most one
            // page, so only the current message is shown.
            int count = pagerAnimator != null ? 0 : messageCount;
            if (count > 1 && isPagingLocked()) {
                // limit number of fragments while paging is locked
                count = 1;
            }
            return count;
        }

        @Override
        public long getItemId(final int position) {
            int actualPosition = position;

            // Under lock the single page takes the current message's id, so the page is keyed to
            // the message and not to position zero. The size check stops an index past the end of
            // a shrunken list from being used.
            if (isPagingLocked() && currentIndex < messageIds.size()) {
                actualPosition = currentIndex;
            }

            return messageIds.get(actualPosition);
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            // The first primary page arrives after the menu was first built with no current
            // fragment, so the menu is rebuilt to include that page's items.
            boolean startingUp = currentFragment == null && object != null;
            currentFragment = (Fragment) object;

            if (null != currentFragment) {

                if (startingUp) {
                    // if we are starting, we most likely need to update menu.
                    getActivity().invalidateOptionsMenu();
                }

                // The primary page is assumed to be a MessageViewFragment. The reply bar is wired
                // only while attached, since getActivity is needed to find it.
                final MessageViewFragment f = (MessageViewFragment) currentFragment;
                // New and restored pages alike get the callback that their menu items ask.
                f.setCallback(callback);
                if (isAdded()) {
                    final View rb =
                            getActivity().findViewById(R.id.message_view_floating_actions);
                    if (rb != null) {
                        f.setupActions(rb, true);
                    }
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        Fragment getPrimaryFragment() {
            return currentFragment;
        }
    }

    private class MessageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(final int position) {
            if (callback != null) {
                // A lower position means moving toward newer messages, which matches
                // newerUnreadCount counting the unread messages before the current index. That
                // direction maps to onNavigateNext.
                if (position < currentIndex) {
                    callback.onNavigateNext();
                } else if (position > currentIndex) {
                    callback.onNavigatePrevious();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(final int state) {

            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                dispatchReplyBarAnimation(false);
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                dispatchReplyBarAnimation(true);
            }
        }
    }

    /** Refreshes the current message view when the message list asks for it. */
    public class BroadcastReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getExtras();
            // Each broadcast overwrites the flag, so a later broadcast with false clears an
            // earlier pending refresh. The extras must be present.
            refreshPending = extra.getBoolean("refreshMessageList");

            // While not resumed, the refresh stays pending and onResume performs it.
            if (refreshPending && resumed) {
                ((MessageViewFragmentBase) currentFragment).reloadMessage();
                refreshPending = false;
            }
        }
    }

    public void setSwipeAllowed(boolean enabled) {
        swipeAllowed = enabled;
    }

    /**
     * Hides the fake header.
     */
    public void hideFakeHeader() {
        UiUtilities.setVisibilityIfChanged(fakeHeader, View.GONE);
    }

    /**
     * Signals the fragment that the first message of the pager has been loaded.
     */
    public void onMessageLoaded(final long loadedMessageId) {

        if (getActivity() == null) {
            return;
        }

        int loadedMessageIndex = messageIds.indexOf(loadedMessageId);
        // Only the load of the message at the current index unlocks paging. Loads of neighbouring
        // pages are ignored. Setting first content loaded releases the one-page lock, and the
        // refresh then adds the adjacent pages.
        if (loadedMessageIndex != -1 && currentIndex == loadedMessageIndex) {
            viewPager.setFirstContentLoaded(true);
            // the first content is loaded, update pager view
            refreshPagerAdapter();
        }
    }

    /**
     * Returns true if the fake header is visible.
     * @return True if the fake header is visible, false otherwise.
     */
    public boolean isFakeHeaderVisible() {
        return fakeHeader != null && fakeHeader.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the loaded messageId or the one being asked for if it has not been loaded yet.
     * @return The id for the message.
     */
    public long getMessageId() {
        // Before updateMessageOrder has run, the id the fragment was created for is returned.
        return messageId == -1 ? getArguments().getLong(KEY_MESSAGE_ID) : messageId;
    }

    /**
     * Returns the message of the pager's current page: the one a swipe went to, also while the
     * swipe settles and the page before it is still the primary one.
     */
    public long getCurrentItemMessageId() {
        return messageIds == null || messageIds.isEmpty() ? getMessageId()
                : pagerAdapter.getItemId(viewPager.getCurrentItem());
    }

    /**
     * Checks if a message has been loaded.
     * @return True if the message has been loaded.
     */
    public final boolean hasMessageId() {
        return messageId != -1;
    }

    /**
     * Returns the message for the current selected position in the pager.
     * @return Message, null if the current item is null.
     */
    public final EmailContent.Message getMessage() {
        MessageViewFragment f = getCurrentMessageFragment();
        return f != null ? f.getMessage() : null;
    }

    /**
     * Returns the current fragment of the pager.
     * @return MessageViewFragment, null if the current position is empty.
     */
    public MessageViewFragment getCurrentMessageFragment() {
        return (MessageViewFragment) pagerAdapter.getPrimaryFragment();
    }

    public CharSequence getHighlightedSubject() {
        EmailContent.Message m = getMessage();
        return m != null ?
                TextUtils.isEmpty(searchQuery) ?
                        m.subject : TextUtilities.highlightQuery(
                                m.subject, searchQuery, UiUtilities.getAccentColor(getActivity()))
                : null;
    }

    @Override
    public View getAnchorView() {
        return bottomContainer;
    }

    @Override
    public void animationEnded() {
        setSwipeEnabled(true, false);
    }

    /**
     * Swiping is locked while the reply bar animates, without flashing the hints.
     */
    @Override
    public void animationStarted() {
        setSwipeEnabled(false, false);
    }

    private final Runnable setPageRunnable = new Runnable() {
        @Override
        public void run() {
            if (viewPager != null) {
                viewPager.setCurrentItem(savedPagerPosition);
            }
        }
    };

    @Override
    public void onSnackBarDismissed() {
        // The saved position is restored half a second after dismissal. The runnable checks
        // viewPager because the view may be gone by then.
        Utility.getMainThreadHandler().postDelayed(setPageRunnable, 500);
    }

    public void loadPendingMessage() {

        // onMessageLoaded needs the id list to find the index, so with no list the load is
        // deferred until updateMessageOrder supplies one.
        if (messageIds == null || messageIds.isEmpty()) {
            // if list is not yet loaded we need to set a pending message load
            pendingMessageLoad = true;
        } else {
            // if list exists, message can be fake loaded and not set a pending
            onMessageLoaded(messageId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state overrides the id and query read from the arguments in onCreate.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        UiUtilities.installFragment(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        final Bundle bundle = getArguments();
        // The notification for the opened message is marked as handled as soon as the fragment is
        // created. Later messages are marked in updateMessageOrder when the current id changes.
        messageId = bundle.getLong(KEY_MESSAGE_ID);
        new NotificationStatusUpdater(getContext()).markMessageNotifiedAsync(messageId);

        searchQuery = bundle.getString(SEARCH_QUERY);
        // Hints are only animated in when there is no search query.
        noSearchQuery = TextUtils.isEmpty(searchQuery);
    }

    @Override
    public Animator onCreateAnimator(
            final int transit,
            final boolean enter,
            final int nextAnim) {

        // The open transition is only taken when entering with an animation resource and a
        // "messageInfo" bundle. In every other case the fake header is hidden and no animator is
        // returned.
        if (enter && nextAnim != 0) {
            final Bundle bundle = getArguments().getBundle("messageInfo");
            if (bundle != null) {

                pagerAnimator = AnimatorInflater.loadAnimator(
                        getActivity(),
                        nextAnim);

                if (pagerAnimator != null) {
                    // Set up a listener for showing the pageviews when the
                    // animation is finished.
                    pagerAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator au) {
                            // Posting defers clearing the animator to the main loop. Clearing it
                            // lets getCount report the real message count, and the refresh then
                            // fills the pager.
                            Utility.getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    pagerAnimator = null;
                                    if (null != viewPager) {
                                        refreshPagerAdapter();
                                    }
                                }
                            });
                        }
                    });
                }

                // Show the fake header.
                showFakeHeader(bundle);

                // Animate the fake header.
                animateFakeHeader(bundle);

                return pagerAnimator;
            }
        }

        // Hide the fake header when it is not animated.
        fakeHeader.setVisibility(View.GONE);

        return null;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu comes from the current page, and none is added in tablet landscape.
        MessageViewFragment current = getCurrentMessageFragment();

        if (current != null && !UiUtilities.isLandscapeOnDevice(getActivity(),
                DeviceType.TABLET)) {
            inflater.inflate(current.getMenuResource(), menu);
            current.setupStarItem(menu.findItem(R.id.star_or_flag));
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.message_view_pager, container, false);

        fakeHeader = view.findViewById(R.id.fake_header);

        viewPager = (EmailViewPager) view.findViewById(R.id.message_viewpager);
        // One offscreen page on each side is what hasAdjacentPages counts on.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMargin(PAGE_MARGIN);

        pagerAdapter = new MessageSlidePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        final ViewPager.OnPageChangeListener messageChangeListener = new MessageChangeListener();
        viewPager.addOnPageChangeListener(messageChangeListener);

        replyBar = (ReplyBar) view.findViewById(R.id.message_view_floating_actions);
        replyBar.setAnimationStatusListener(this);

        swipeNewerHint = (TextView) view.findViewById(R.id.swipe_newer);
        swipeOlderHint = (TextView) view.findViewById(R.id.swipe_older);

        bottomContainer = view.findViewById(R.id.message_viewpager_bottom_container);
        CoordinatorLayout.LayoutParams bottomParams =
                (CoordinatorLayout.LayoutParams) view.findViewById(R.id.bottom_container)
                        .getLayoutParams();
        bottomParams.setBehavior(new MessageViewCoordinatorUpBehaviour());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            LocalBroadcastManager
                    .getInstance(getContext())
                    .unregisterReceiver(receiver);
            receiver = null;
        }

    }

    @Override
    public void onDestroyView() {
        UiUtilities.uninstallFragment(this);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // On becoming visible the activity is told loading is over, and the pager is refreshed
        // before the current page is told.
        if (!hidden) {
            // When we are visible again, notify the activity.
            final EmailActivity activity = (EmailActivity) getActivity();
            if (activity != null) {
                activity.onLoadingChanged(false);

                //Refresh the pager view when coming back to the pager
                refreshPagerAdapter();

                if (currentFragment != null) {

                    restoreFakeHeaderMessage();
                    currentFragment.onHiddenChanged(hidden);
                }
            }
        } else {
            if (currentFragment != null) {
                currentFragment.onHiddenChanged(hidden);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        savedPagerPosition = viewPager.getCurrentItem();
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // The receiver is registered once and kept until onDestroy, so broadcasts arriving while
        // paused still set refreshPending.
        if (receiver == null) {
            receiver = new BroadcastReceiver();
            IntentFilter filter = new IntentFilter("MessageListBroadcast");
            LocalBroadcastManager
                    .getInstance(getContext())
                    .registerReceiver(receiver, filter);
        }

        if (refreshPending) {
            ((MessageViewFragmentBase) currentFragment).reloadMessage();
            refreshPending = false;
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_OLD_POSITION, savedPagerPosition);
        outState.putLong(KEY_MESSAGE_ID, messageId);
        outState.putString(SEARCH_QUERY, searchQuery);

        // resumed is cleared here rather than in onPause, so reloads stop once state has been
        // saved.
        resumed = false;
    }

    @Override
    public void onStart() {

        // The undo controller is only created when the fragment is visible at start. Operations
        // and onStop must therefore tolerate a missing controller.
        if (!isHidden()) {
            final Preferences pref = Preferences.getPreferences(getContext());
            // The snack bar flag passed below is the inverse of this layout mode check.
            boolean mWideMode = pref.getLayoutMode() == 2;

            undoController = new UndoSnackBarController(this, 500, !mWideMode);
            undoController.showPendingOperation();
        }

        super.onStart();
    }

    @Override
    public void onStop() {

        if (undoController != null) {
            undoController.dismissSnackBar();
        }

        super.onStop();
    }
}
