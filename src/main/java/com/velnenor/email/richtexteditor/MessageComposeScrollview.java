package com.velnenor.email.richtexteditor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.view.ComposeSubjectEditText;

/**
 * Custom ScrollView to handle adjustment the docking header
 * and toolbar after the layout has been changed.
 */
public class MessageComposeScrollview extends ScrollView {
    /**
     * Container for the docked subject and toolbar.
     */
    private LinearLayout dockContainer;
    /**
     * Docked Subject EditText.
     */
    private ComposeSubjectEditText dockedSubject;
    /**
     * Docked rich text toolbar.
     */
    private RichTextToolbar dockedToolbar;
    /**
     * Object animator for scrolling.
     */
    private ObjectAnimator scrollAnimator;
    /**
     * Whether or not scrolling is allowed.
     */
    private boolean scrollAllowed;
    /**
     * Rich text toolbar.
     */
    private RichTextToolbar rteToolbar;
    /**
     * Parent container, its height is tracked on size changes.
     */
    private ViewGroup parentContainer;
    /**
     * Container for attachments.
     */
    private ViewGroup attachmentsContainer;
    /**
     * Subject EditText.
     */
    private ComposeSubjectEditText subjectEdit;
    /**
     * Content View.
     */
    private RichEditText2 messageContent;
    /**
     * Total size for attachments.
     */
    private TextView attachmentSizeText;
    /**
     * WebView to show quoted reply portion of the message.
     */
    private WebView quotedTextWebView;
    /**
     * Container for quoted reply and original message portion.
     */
    private ViewGroup quotedTextBar;

    /**
     * An empty view at the bottom of the body of message.
     */
    private View marginView;

    private View imageAttachmentsContainer;

    /**
     * Last known container height.
     */
    private int lastParentHeight;
    /**
     * If the subject is docked.
     */
    private boolean subjectDocked;
    /**
     * If the toolbar is currently docked or not.
     */
    private boolean toolbarDocked;
    /**
     * Whether the layout should be adjusted.
     */
    private boolean shouldAdjustView;
    /**
     * Attachment was added or not.
     */
    private boolean attachmentWasAdded;
    /**
     * Attachment exists or not.
     */
    private boolean attachmentExists;
    /**
     * Whether the scroll is currently animating or not.
     */
    private boolean scrollAnimating;
    /**
     * The view that is the target of currently running automatic scrolling.
     */
    private View scrollTarget;

    /**
     * Last height applied to the margin view. Lets updateMarginView skip setting unchanged layout
     * params.
     */
    private int marginViewHeight;

    /**
     * Listener for animated scroll to recognize when the animation has started and completed.
     */
    private final Animator.AnimatorListener scrollAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
            scrollAnimating = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            scrollAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            scrollAnimating = true;
        }
    };

    /**
     * Constructor.
     * @param context the context to use
     */
    public MessageComposeScrollview(Context context) {
        super(context);
    }

    /**
     * Constructor.
     * @param context the context to use
     * @param attrs the attribute set for this view
     */
    public MessageComposeScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context the context to use
     * @param attrs the attribute set for this view
     * @param defStyle the view's default style
     */
    public MessageComposeScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void findViews() {
        // The parent must be a ViewGroup holding the margin view and the docking container. The
        // docked and in-scroll subject and toolbar share IDs, so the search root (dockContainer or
        // this) picks which instance is found.
        parentContainer = (ViewGroup) getParent();

        marginView = UiUtilities.findRequiredChildView(parentContainer, R.id.message_compose_margin);
        dockContainer = (LinearLayout) UiUtilities.findRequiredChildView(parentContainer,
                R.id.message_content_docking_container);
        dockedSubject = (ComposeSubjectEditText) UiUtilities.findRequiredChildView(dockContainer,
                R.id.subject);
        dockedToolbar = (RichTextToolbar) UiUtilities.findRequiredChildView(dockContainer,
                R.id.toolbar_base);

        rteToolbar = (RichTextToolbar) UiUtilities.findRequiredChildView(this, R.id.toolbar_base);
        subjectEdit = (ComposeSubjectEditText) UiUtilities.findRequiredChildView(this, R.id.subject);
        messageContent = (RichEditText2) UiUtilities.findRequiredChildView(this,
                R.id.message_content);
        quotedTextBar = (ViewGroup) UiUtilities.findRequiredChildView(this, R.id.quoted_text_bar);
        quotedTextWebView = (WebView) UiUtilities.findRequiredChildView(this, R.id.quoted_text);
        // Color 0 is fully transparent.
        quotedTextWebView.setBackgroundColor(0);
        imageAttachmentsContainer = UiUtilities.findRequiredChildView(this, R.id.compose_image_attachments);
    }

    /**
     * Check whether showing the docked view for a setting, which allows the
     * subject to be permanently visible.
     *
     * @return a value indicating whether the container should be docked
     */
    private boolean isDockContainer() {
        return getResources().getBoolean(R.bool.dock_container);
    }
    private int getImageAttachmentsContainerTopBottomMargins() {
        ViewGroup.LayoutParams lp = imageAttachmentsContainer
                .getLayoutParams();
        // The container's layout params must be LinearLayout.LayoutParams, or the cast throws.
        return ((LinearLayout.LayoutParams) lp).topMargin
                + ((LinearLayout.LayoutParams) lp).bottomMargin;
    }
    /**
     * Check whether the body scrolling for a setting, which allows the
     * body being scrolled to be the bottom of the screen.
     *
     * @return a value indicating whether the body should auto adjust
     */
    private boolean isAutoAdjustBody() {
        return getResources().getBoolean(R.bool.auto_adjust_body);
    }

    /**
     * Update docked views.
     * Check if docking of subject and rich text toolbar is needed when the subject EditText is
     * scrolled out of screen. Display or hide the docking parent and docked views accordingly.
     */
    private void updateDockedViews() {
        // Docking is skipped when disabled by resource or when the subject is GONE.
        if (subjectEdit == null || !isDockContainer() || subjectEdit.getVisibility() == View.GONE) {
            return;
        }
        // Get the subject EditText position.
        int[] subjectPosition = new int[2];
        subjectEdit.getLocationOnScreen(subjectPosition);
        // Top = 0 means that the subject EditText is not visible.
        // The view is not ready yet. Skip handling.
        if (subjectPosition[1] == 0) {
            return;
        }
        // Get the scrollview position.
        int[] scrollPosition = new int[2];
        getLocationOnScreen(scrollPosition);

        // Get current text in the subject EditText and the docked subject EditText.
        Editable subjectEditText = subjectEdit.getText();
        Editable dockedSubjectEditText = dockedSubject.getText();

        // subjectEdit is scrolled out of screen.
        if (subjectPosition[1] <= scrollPosition[1] + dockContainer.getPaddingTop()) {
            // Show docking parent.
            if (!subjectDocked) {
                // Keep current text in the dockedSubject
                if (!dockedSubjectEditText.toString().equals(subjectEditText.toString())) {
                    // Text is copied only when it differs, avoiding a redundant setText.
                    dockedSubject.setText(subjectEditText);
                }
                // Display the docking parent.
                UiUtilities.setVisibilityIfChanged(dockedSubject, View.VISIBLE);
                UiUtilities.setVisibilityIfChanged(dockContainer, View.VISIBLE);
                // Focus follows the visible copy, with the caret at the end of the text.
                // isShouldAdjustView reports false after this programmatic focus move.
                if (subjectEdit.isFocused()) {
                    shouldAdjustView = false;
                    dockedSubject.requestFocus();
                    dockedSubject.setSelection(subjectEdit.length());
                }
                subjectDocked = true;
            }
            // Hide the dockedToolbar if the real
            // toolbar is configured to be GONE.
            if (rteToolbar.getVisibility() == View.GONE) {
                UiUtilities.setVisibilityIfChanged(dockedToolbar, View.GONE);
                return;
            }
            // Get the toolbar position.
            int[] toolbarPosition = new int[2];
            rteToolbar.getLocationOnScreen(toolbarPosition);
            // Compare the position of Toolbar and docked subject EditText to
            // decide whether dock the Toolbar or not.
            int dockedSubjectBottom = scrollPosition[1] + dockedSubject.getHeight()
                    + dockContainer.getPaddingTop();
            boolean shouldDock = toolbarPosition[1] <= dockedSubjectBottom;

            if (shouldDock && !toolbarDocked) {
                // The Toolbar needs to be docked.
                // Display it under the docked subject.
                UiUtilities.setVisibilityIfChanged(dockedToolbar, View.VISIBLE);
                // messageContent is attached to whichever toolbar is visible.
                messageContent.attachToolbar(dockedToolbar);
                toolbarDocked = true;
            } else if (!shouldDock && toolbarDocked) {
                // Hide dockedToolbar.
                UiUtilities.setVisibilityIfChanged(dockedToolbar, View.GONE);
                // Attach real toolbar to the message content EditText.
                messageContent.attachToolbar(rteToolbar);
                toolbarDocked = false;
            }
        } else if (subjectDocked) {
            // subjectEdit should be visible on the view, so hide the
            // dockContainer.
            // Keep the text changes in docked Views.
            if (!subjectEditText.toString().equals(dockedSubjectEditText.toString())) {
                // Reverse of docking: edits made in the docked copy are copied back to the
                // in-scroll subject.
                subjectEdit.setText(dockedSubjectEditText);
            }
            if (dockedSubject.isFocused()) {
                shouldAdjustView = false;
                subjectEdit.requestFocus();
                subjectEdit.setSelection(dockedSubject.length());
            }
            UiUtilities.setVisibilityIfChanged(dockContainer, View.GONE);
            UiUtilities.setVisibilityIfChanged(dockedSubject, View.GONE);
            UiUtilities.setVisibilityIfChanged(dockedToolbar, View.GONE);
            // Undocking the subject also undocks the toolbar, so the real toolbar is attached
            // again and both flags are cleared.
            messageContent.attachToolbar(rteToolbar);
            subjectDocked = false;
            toolbarDocked = false;
        }
    }

    /**
     * Reset the state of the docked Views.
     *
     * Called when the ScrollView's view hierarchy needs to be recreated (i.e.
     * when a new message is shown).
     */
    public void resetDockedState() {
        UiUtilities.setVisibilityIfChanged(dockContainer, View.GONE);
        UiUtilities.setVisibilityIfChanged(dockedSubject, View.GONE);
        subjectDocked = false;
        // Called from onAttachedToWindow after findViews, so the docked views exist here.
        hideDockedToolbar();
    }

    /**
     * Animate scrolling of the ScrollView by a given offset.
     *
     * Allows setting duration and delay, for appearance of the scrolling.
     *
     * Note: Cancels any previously running animations.
     *
     * @param byY Y offset
     * @param duration duration in ms
     * @param delay delay in ms
     */
    public void animateScrollBy(int byY, int duration, long delay) {
        // If there is a running scroll animation, cancel it.
        if (scrollAnimating) {
            // cancel() invokes onAnimationCancel and onAnimationEnd, clearing the flag, which is
            // set again below.
            scrollAnimator.cancel();
        }
        // Keep track of the scrolling state.
        scrollAnimating = true;
        // Get current scroll position.
        int fromY = getScrollY();
        // Move down by Y offset.
        scrollAnimator = ObjectAnimator.ofInt(this, "scrollY", fromY, fromY + byY);
        // Configure timing.
        scrollAnimator.setStartDelay(delay);
        scrollAnimator.setDuration(duration);
        // Keep track of the animation state.
        scrollAnimator.addListener(scrollAnimatorListener);
        scrollAnimator.start();
    }

    /**
     * Initialize parameters for AttachmentLayout.
     *
     * @param view The ViewGroup to reference.
     */
    public void findAttachmentViews(View view) {
        // Until this is called, getAttachmentShowHeight returns 0.
        attachmentsContainer = (ViewGroup) UiUtilities.findRequiredChildView(view,
                R.id.compose_attachments);
        attachmentSizeText = (TextView) UiUtilities.findRequiredChildView(view,
                R.id.attachment_total_size);
    }

    /**
     * Scroll to make a view fully visible inside this scroll view using custom animation duration
     * and start delay.
     * @param view the view to scroll to
     * @param duration the animation duration
     * @param delay the animation start delay
     */
    public void scrollToView(final View view, final int duration, final long delay) {
        if (view == null) {
            return;
        }
        // Positions are measured 150 ms after the call, and the animation adds its own delay. E.g.
        // delay 100 starts the scroll about 250 ms after the call.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Do not scroll if placing a new scroll animation to the same target if one is ongoing.
                if (scrollTarget == view && scrollAnimating) {
                    return;
                }
                scrollTarget = view;
                // Measure the current position of the View to be shown.
                int[] viewPos = new int[2];
                int[] parentViewPos = new int[2];
                getLocationInWindow(parentViewPos);
                view.getLocationInWindow(viewPos);

                // Calculate how the View should be re-positioned
                // (Note: this does not take any animations into account).
                int goalY = viewPos[1] - parentViewPos[1] - getChildAt(0).getPaddingTop();

                if (isAutoAdjustBody() && messageContent.isFocused()) {
                    // With no attachment or the caret past the first line, and nothing just
                    // attached, the subject and toolbar heights are kept above the body. If the
                    // subject is docked, there is no scroll. Otherwise the attachment area is kept
                    // visible too, and attachmentWasAdded is consumed.
                    if ((!attachmentExists || messageContent.getLineForSelectionStart() >= 1) && !attachmentWasAdded) {
                        if (!subjectDocked) {
                            // Only scroll to subject EdtiText if it's not already docked.
                            goalY = goalY - getRteAndSubjectHeight();
                        } else {
                            goalY = 0;
                        }
                    } else {
                        goalY = goalY - getRteAndSubjectHeight() - getAttachmentShowHeight();
                        attachmentWasAdded = false;
                    }
                } else if (messageContent.isFocused()) {
                    goalY = 0;
                }

                // A zero offset would start an animation that moves nothing.
                if (goalY != 0) {
                    animateScrollBy(goalY, duration, delay);
                }
            }
        }, 150);
    }

    /**
     * Hide the dockedToolbar.
     * Usually called after an attachment is attached.
     */
    public void hideDockedToolbar() {
        UiUtilities.setVisibilityIfChanged(dockedToolbar, View.GONE);
        toolbarDocked = false;
    }

    /**
     * Whether the layout should be adjusted.
     *
     * @return shouldAdjustView the boolean value
     */
    public boolean isShouldAdjustView() {
        return shouldAdjustView;
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Scrolling to a focused child can be disallowed temporarily, e.g. while the keyboard
        // is opening.
        if (scrollAllowed) {
            return super.computeScrollDeltaToGetChildRectOnScreen(rect);
        }

        return 0;
    }

    /**
     * Returns whether the scroll is currently animating.
     * @return {@code true} if the scroll is animating, {@code false} otherwise
     */
    public boolean isScrollAnimating() {
        return scrollAnimating;
    }

    /**
     * Resizes the margin view to fill the space left below the message content.
     *
     * @return {@code true} if the margin view height was changed, {@code false} otherwise
     */
    public boolean updateMarginView() {
        if (!isDockContainer() || parentContainer == null || messageContent == null) {
            return false;
        }

        int topBottomMargin = getImageAttachmentsContainerTopBottomMargins();
        // E.g. parent 1800, content 600, no quoted text, toolbar plus subject 250, padding 16, no
        // images or margins: h = 934.
        int h = parentContainer.getHeight()
                - messageContent.getHeight()
                - getQuotedTextAndWebViewHeight()
                - getRteAndSubjectHeight()
                - getChildAt(0).getPaddingTop()
                - imageAttachmentsContainer.getHeight()
                - topBottomMargin;
        // Equal height needs no new layout params.
        if (h == marginViewHeight) {
            return false;
        }

        if (h > 0) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
            marginViewHeight = h;
            marginView.setLayoutParams(lp);
            return true;
        } else {
            // A non-positive result collapses the margin to 0, applied once and then skipped while
            // it stays 0.
            if (marginViewHeight != 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                marginViewHeight = 0;
                marginView.setLayoutParams(lp);
                return true;
            }
        }

        return false;
    }

    /**
     * Get the current height of the attachment showing area.
     *
     * @return current height
     */
    @VisibleForTesting
    public int getAttachmentShowHeight() {
        int attachmentShowHeight = 0;
        if (attachmentsContainer != null) {
            // With two or more children, the area shown is one and a half times the first child's
            // height plus margins. E.g. child 120, margins 0: 180.
            if (attachmentExists && attachmentsContainer.getChildCount() >= 2) {
                int topBottomMargin = getImageAttachmentsContainerTopBottomMargins();
                int attachmentHeight = attachmentsContainer.getChildAt(0).getHeight();

                attachmentShowHeight = attachmentHeight + attachmentHeight / 2
                        + topBottomMargin
                        + ((ViewGroup.MarginLayoutParams) attachmentsContainer
                                    .getLayoutParams()).bottomMargin;
            } else {
                if (attachmentExists) {
                    // The size text counts unless GONE; INVISIBLE still takes space.
                    int textViewHeight = attachmentSizeText.getVisibility() == View.GONE
                            ? 0 : attachmentSizeText.getHeight();
                    attachmentShowHeight = attachmentsContainer.getChildAt(0).getHeight()
                            + ((ViewGroup.MarginLayoutParams)
                                    attachmentsContainer.getLayoutParams()).bottomMargin
                            + textViewHeight;
                }
            }
        }
        return attachmentShowHeight;
    }

    /**
     * Get the current height of the quotedTextBar and quotedTextWebView.
     *
     * @return current height of quotedTextBar and quotedTextWebView
     */
    @VisibleForTesting
    public int getQuotedTextAndWebViewHeight() {
        // Heights count unless the view is GONE.
        if (quotedTextBar.getVisibility() == View.GONE) {
            return 0;
        }
        if (quotedTextWebView.getVisibility() == View.GONE) {
            return quotedTextBar.getHeight();
        }
        return quotedTextBar.getHeight() + quotedTextWebView.getHeight();
    }

    /**
     * Get the current height of the RTE Toolbar and subjectEdit.
     *
     * @return current height of toolbar and subjectEdit
     */
    @VisibleForTesting
    public int getRteAndSubjectHeight() {
        if (rteToolbar.getVisibility() != View.GONE) {
            return rteToolbar.getHeight() + subjectEdit.getHeight();
        } else {
            return subjectEdit.getHeight();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // getParent is available once attached, so views are looked up here. All state is then
        // reset, because each attach may bring a new view hierarchy.
        findViews();
        resetDockedState();
        // Undocked, the body is styled from the toolbar in the scroll view
        messageContent.attachToolbar(rteToolbar);

        shouldAdjustView = true;
        subjectDocked = false;
        toolbarDocked = false;
        attachmentWasAdded = false;
        attachmentExists = false;
        scrollAnimating = false;
        marginViewHeight = 0;

        // Evaluates docking once for the initial scroll position.
        updateDockedViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Do not update docking position if the subject_edit has the focus. It prevents the
        // keyboard from hiding if the handles from the select-all feature got stuck.
        if (!subjectEdit.isFocused()) {
            updateDockedViews();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Do not update docking position if the subject_edit has the focus. It prevents the
        // keyboard from hiding if the handles from the select-all feature got stuck.
        if (!subjectEdit.isFocused()) {
            updateDockedViews();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int height = parentContainer.getHeight();
        // Prevent scrolling while keyboard is being opened to prevent large jumps.
        // Only do when the layout has changed due to opening the keyboard or
        // changing orientation. Scrolling while editing should be allowed.
        if (height != lastParentHeight && messageContent.isFocused() && isAutoAdjustBody()) {
            // The flag is cleared only for the duration of super.onSizeChanged. ScrollView scrolls
            // to the focused child there through computeScrollDeltaToGetChildRectOnScreen, and the
            // flag is restored right after.
            scrollAllowed = false;
        }
        // Updated on every call, so only a change since the previous size change suppresses
        // scrolling.
        lastParentHeight = height;
        super.onSizeChanged(w, h, oldw, oldh);
        scrollAllowed = true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Prevent scrolling if the focus has moved to the body to prevent
        // changing scroll when the keyboard is opening/orientation change.
        if (focused instanceof RichEditText2 && isAutoAdjustBody()) {
            // Same window as in onSizeChanged: only the scroll that super.requestChildFocus makes
            // to reveal the body is suppressed.
            scrollAllowed = false;
        }
        super.requestChildFocus(child, focused);
        scrollAllowed = true;
    }

    /**
     * Sets whether an attachment exists.
     * Sets {@code true} when an attachment exists and {@code false} when all the attachments
     * are removed from the respective attach container.
     *
     * @param attachmentExists {@code true} if an attachment exists, {@code false} otherwise
     */
    public void setAttachmentExists(boolean attachmentExists) {
        this.attachmentExists = attachmentExists;
    }

    /**
     * Sets whether an attachment is being attached.
     *
     * @param attachmentWasAdded {@code true} if an attachment is being attached, {@code false}
     *                           otherwise
     */
    public void setAttachmentWasAdded(boolean attachmentWasAdded) {
        this.attachmentWasAdded = attachmentWasAdded;
        // The docked toolbar exists only after findViews has run on attach.
        if (dockedToolbar != null) {
            hideDockedToolbar();
        }
    }

    /**
     * Whether the layout should be adjusted.
     *
     * @param shouldAdjust the boolean value.
     */
    public void setShouldAdjustView(boolean shouldAdjust) {
        shouldAdjustView = shouldAdjust;
    }

}
