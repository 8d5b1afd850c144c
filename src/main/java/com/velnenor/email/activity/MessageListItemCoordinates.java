/*
 * Records pixel positions, sizes and text metrics for each part of a message list row by laying
 * out a template view once for a given LayoutConfig. The constructor applies the config's
 * visibilities, star padding and snippet lines to the template, measures it at exactly the
 * configured width with unbounded height, and lays it out at the origin. Each child's position
 * relative to the template root is then read through the edge helpers, which add up getX or getY
 * across all ancestors and add padding. All fields are final, so an instance is a fixed snapshot;
 * MessageListItemCache keeps one per config hash.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.email.R;

public class MessageListItemCoordinates {
    /**
     * Measured height of the whole row after layout.
     */
    final int itemHeight;
    /**
     * Left and top fields hold content edges, meaning view position plus start or top padding, in
     * template coordinates; widths and heights are the full view sizes.
     */
    final int firstLineLeft, firstLineTop, firstLineHeight;
    final int firstLineWidth;
    /**
     * Text sizes are kept as floats here and in the other float fields; the int text-size fields
     * below are truncated, so 14.7 becomes 14.
     */
    final float firstLineTextSize;
    final int secondLineLeft, secondLineTop;
    final int secondLineWidth;
    final int secondLineHeight;
    final float secondLineTextSize;
    final int snippetLeft, snippetTop;
    final int snippetWidth;
    final int snippetHeight;
    final float snippetTextSize;
    final int replyStateLeft, replyStateTop;
    /**
     * dateRight is the inner right edge, position plus width minus end padding; dateMarginStart
     * comes from the date's layout params, and dateAscent is the paint ascent rounded to an int.
     */
    final int dateLeft, dateRight, dateTop, dateMarginStart, dateAscent;
    final float dateTextSize;
    /**
     * Only the top edge of the importance view is recorded.
     */
    final int importanceTop;
    final int checkboxLeft, checkboxTop;
    final int checkboxWidth;
    final int checkboxHeight;
    /**
     * Right is computed as the padded left edge plus the full width, not from getRightEdge.
     */
    final int checkboxContainerLeft, checkboxContainerRight;
    final int checkboxContainerWidth;
    final int starLeft, starTop;
    final int starWidth;
    final int starHeight;
    final int starFlagContainerLeft, starFlagContainerRight;
    final int starFlagContainerWidth;
    final int flagLeft, flagTop;
    final int flagWidth;
    final int flagHeight;
    /**
     * Thread child count text: left and right content edges, top edge, rounded ascent, text size
     * and height.
     */
    final int threadNumberLeft, threadNumberRight, threadNumberTop, threadNumberAscent;
    final int threadNumberHeight;
    final float threadNumberTextSize;
    /**
     * Circle drawn behind the thread child count.
     */
    final int threadCircleLeft, threadCircleTop;
    final int threadCircleWidth;
    final int threadCircleHeight;
    /**
     * Only the left edge and width of the indentation view are kept.
     */
    final int threadIndentationLeft;
    final int threadIndentationWidth;
    /**
     * Two divider variants, each with position and size.
     */
    final int threadDividerLeft, threadDividerTop;
    final int threadDividerHeight, threadDividerWidth;
    final int defaultDividerLeft, defaultDividerTop;
    final int defaultDividerHeight, defaultDividerWidth;
    /**
     * Color chip: left edge and width only.
     */
    final int colorChipLeft, colorChipWidth;
    @VisibleForTesting
    public final int moveZoneStart, moveZoneWidth;
    /**
     * Trash can and lid positions are top-left content edges only.
     */
    final int trashCanX, trashCanY;
    final int trashCanLidX, trashCanLidY;
    /**
     * undoTextBaseline holds the top content edge from getTopEdge; the offset is the rounded paint
     * ascent, and the size is truncated to an int.
     */
    final int undoTextX, undoTextBaseline, undoTextSize, undoTextOffset;
    final int undoX, undoY;
    /**
     * Delete text uses the same scheme as the undo text fields.
     */
    final int deleteTextX, deleteTextBaseline, deleteTextSize, deleteTextOffset;

    // Move button, icon and text
    final int moveIconX, moveIconY;
    final int moveTextX, moveTextY, moveTextSize, moveTextOffset;

    // Read/Unread button, icon and text
    @VisibleForTesting
    public final int readZoneStart, readZoneWidth;
    final int readIconX, readIconY;
    final int markUnreadTextX, markUnreadTextY, markUnreadTextSize, markUnreadTextOffset;
    final int markReadTextX, markReadTextY, markReadTextSize, markReadTextOffset;

    // Schedule button, icon and text
    @VisibleForTesting
    public final int scheduleZoneStart, scheduleZoneWidth;
    final int scheduleIconX, scheduleIconY;
    final int scheduleTextX, scheduleTextY, scheduleTextSize, scheduleTextOffset;

    // Read/Unread Schedule button, icon and text
    @VisibleForTesting
    public final int scheduledReadZoneStart;
    @VisibleForTesting
    public final int scheduledReadIconX;
    final int scheduledReadIconY;
    final int scheduledMarkUnreadTextX, scheduledMarkUnreadTextY;
    final int scheduledMarkReadTextX, scheduledMarkReadTextY;

    // Re-Schedule button, icon and text
    @VisibleForTesting
    public final int rescheduleZoneStart, rescheduleZoneWidth;
    final int rescheduleIconX, rescheduleIconY;
    final int rescheduleTextX, rescheduleTextY, rescheduleTextSize, rescheduleTextOffset;

    // Unschedule button, icon and text
    @VisibleForTesting
    public final int unscheduleZoneStart, unscheduleZoneWidth;
    final int unscheduleIconX, unscheduleIconY;
    final int unscheduleTextX, unscheduleTextY, unscheduleTextSize, unscheduleTextOffset;

    public MessageListItemCoordinates(Context context, MessageListItemCache.LayoutConfig config,
            ViewGroup template) {
        // Visibilities are set before measuring so GONE parts take no space and the other children
        // shift. The template is shared, so every visibility the config controls is set again on
        // each call.
        template.findViewById(R.id.second_line).setVisibility(config.getSecondLineVisibility());
        template.findViewById(R.id.checkbox).setVisibility(config.getCheckboxVisibility());
        template.findViewById(R.id.reply_state_icon).setVisibility(config.getReplyStateVisibility());
        template.findViewById(R.id.threaded_email_child_color_indentation).setVisibility(
                config.isIndented() ? View.VISIBLE : View.GONE);
        template.findViewById(R.id.star_flag_container).setVisibility(
                config.getStarFlagVisibility());
        template.findViewById(R.id.color_chip).setVisibility(config.getColorChipVisibility());
        template.findViewById(R.id.swipe_delete_text).setVisibility(
                config.getSwipeDeleteVisibility());
        // Star bottom padding depends on whether a snippet is shown: paddingBottom with snippet
        // lines, noSnippetPaddingBottom without.
        int paddingBottom = context.getResources().getDimensionPixelSize(
                R.dimen.list_item_star_bottom_padding);
        int noSnippetPaddingBottom = context.getResources().getDimensionPixelSize(
                R.dimen.list_item_star_no_snippet_bottom_padding);
        template.findViewById(R.id.star).setPadding(0, 0, 0,
                config.getSnippetLines() > 0 ? paddingBottom : noSnippetPaddingBottom);
        TextView snippet = ((TextView) template.findViewById(R.id.snippet));
        // Example: snippetLines 2 shows the snippet with two lines; 0 leaves it invisible but
        // still taking space.
        if (config.getSnippetLines() > 0) {
            snippet.setLines(config.getSnippetLines());
            snippet.setVisibility(View.VISIBLE);
        } else {
            snippet.setVisibility(View.INVISIBLE);
            // The invisible snippet gets a fixed height so the row keeps its bottom spacing;
            // getDimension returns a float, which the cast truncates.
            snippet.setHeight((int) context.getResources()
                    .getDimension(R.dimen.snippet_bottom_padding));
        }

        // Exact width with unspecified height lets the row grow as tall as its content needs at
        // the configured width.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(config.getWidth(),
                View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The template was inflated without a parent, so it gets layout params here with the
        // configured width and wrap-content height.
        template.setLayoutParams(new ViewGroup.LayoutParams(config.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        template.measure(widthSpec, heightSpec);
        // Laying out at the origin gives every child its final position; all reads below depend on
        // this happening first.
        template.layout(0, 0, template.getMeasuredWidth(), template.getMeasuredHeight());

        // After layout the height equals the measured height.
        itemHeight = template.getHeight();
        final TextView firstLine = ((TextView) template.findViewById(R.id.first_line));
        firstLineLeft = getLeftEdge(firstLine);
        firstLineTop = getTopEdge(firstLine);
        firstLineHeight = firstLine.getHeight();
        firstLineWidth = firstLine.getWidth();
        firstLineTextSize = firstLine.getTextSize();
        final TextView secondLine = ((TextView) template.findViewById(R.id.second_line));
        secondLineLeft = getLeftEdge(secondLine);
        secondLineTop = getTopEdge(secondLine);
        secondLineWidth = secondLine.getWidth();
        secondLineHeight = secondLine.getHeight();
        secondLineTextSize = secondLine.getTextSize();
        snippetLeft = getLeftEdge(snippet);
        snippetTop = getTopEdge(snippet);
        snippetWidth = snippet.getWidth();
        snippetHeight = snippet.getHeight();
        snippetTextSize = snippet.getTextSize();
        final View replyState = template.findViewById(R.id.reply_state_icon);
        replyStateLeft = getLeftEdge(replyState);
        replyStateTop = getTopEdge(replyState);
        final TextView date = (TextView) template.findViewById(R.id.date);
        dateLeft = getLeftEdge(date);
        dateRight = getRightEdge(date);
        dateTop = getTopEdge(date);
        // The cast requires the date view's layout params to be MarginLayoutParams.
        dateMarginStart = ((ViewGroup.MarginLayoutParams) date.getLayoutParams()).getMarginStart();
        // Android font ascent is negative, so this is negative too; for example -28.6 rounds to
        // -29.
        dateAscent = Math.round(date.getPaint().ascent());
        dateTextSize = date.getTextSize();
        importanceTop = getTopEdge(template.findViewById(R.id.importance));
        final View checkboxView = template.findViewById(R.id.checkbox);
        checkboxLeft = getLeftEdge(checkboxView);
        checkboxTop = getTopEdge(checkboxView);
        checkboxWidth = checkboxView.getWidth();
        checkboxHeight = checkboxView.getHeight();
        final View checkboxContainerView = template.findViewById(R.id.checkbox_container);
        checkboxContainerLeft = getLeftEdge(checkboxContainerView);
        // Example: container at x 16 with start padding 8 and width 48 gives left 24 and right 72.
        checkboxContainerRight = checkboxContainerLeft + checkboxContainerView.getWidth();
        checkboxContainerWidth = checkboxContainerView.getWidth();
        final View starView = template.findViewById(R.id.star);
        starLeft = getLeftEdge(starView);
        starTop = getTopEdge(starView);
        starWidth = starView.getWidth();
        starHeight = starView.getHeight();
        final View starFlagContainerView = template.findViewById(R.id.star_flag_container);
        starFlagContainerLeft = getLeftEdge(starFlagContainerView);
        // Same scheme as the checkbox container: padded left edge plus full width.
        starFlagContainerRight = starFlagContainerLeft + starFlagContainerView.getWidth();
        starFlagContainerWidth = starFlagContainerView.getWidth();
        final View flagView = template.findViewById(R.id.flag);
        flagLeft = getLeftEdge(flagView);
        flagTop = getTopEdge(flagView);
        flagWidth = flagView.getWidth();
        flagHeight = flagView.getHeight();
        final TextView threadNumberOfChilds =
                ((TextView) template.findViewById(R.id.thread_number_of_childs));
        threadNumberLeft = getLeftEdge(threadNumberOfChilds);
        threadNumberRight = getRightEdge(threadNumberOfChilds);
        threadNumberTop = getTopEdge(threadNumberOfChilds);
        // Rounded paint ascent of the count text, read before its text size and height.
        threadNumberAscent = Math.round(threadNumberOfChilds.getPaint().ascent());
        threadNumberTextSize = threadNumberOfChilds.getTextSize();
        threadNumberHeight = threadNumberOfChilds.getHeight();
        final View threadNumberCircle =
                template.findViewById(R.id.thread_number_of_childs_circle);
        threadCircleLeft = getLeftEdge(threadNumberCircle);
        threadCircleTop = getTopEdge(threadNumberCircle);
        threadCircleWidth = threadNumberCircle.getWidth();
        threadCircleHeight = threadNumberCircle.getHeight();
        final View threadIndentation =
                template.findViewById(R.id.threaded_email_child_color_indentation);
        threadIndentationLeft = getLeftEdge(threadIndentation);
        threadIndentationWidth = threadIndentation.getWidth();
        final View threadDivider =
                template.findViewById(R.id.list_item_divider_thread);
        threadDividerLeft = getLeftEdge(threadDivider);
        threadDividerTop = getTopEdge(threadDivider);
        threadDividerWidth = threadDivider.getWidth();
        threadDividerHeight = threadDivider.getHeight();
        final View defaultDivider =
                template.findViewById(R.id.list_item_divider_default);
        defaultDividerLeft = getLeftEdge(defaultDivider);
        defaultDividerTop = getTopEdge(defaultDivider);
        defaultDividerWidth = defaultDivider.getWidth();
        defaultDividerHeight = defaultDivider.getHeight();
        final View colorChip = template.findViewById(R.id.color_chip);
        colorChipLeft = getLeftEdge(colorChip);
        colorChipWidth = colorChip.getWidth();
        // Lid and can are separate views, each recorded by top-left content edge.
        final View swipeDeleteLid = template.findViewById(R.id.swipe_trash_can_lid);
        trashCanLidX = getLeftEdge(swipeDeleteLid);
        trashCanLidY = getTopEdge(swipeDeleteLid);
        final View swipeDeleteCan = template.findViewById(R.id.swipe_trash_can);
        trashCanX = getLeftEdge(swipeDeleteCan);
        trashCanY = getTopEdge(swipeDeleteCan);
        final View swipeUndoIcon = template.findViewById(R.id.swipe_undo_icon);
        undoX = getLeftEdge(swipeUndoIcon);
        undoY = getTopEdge(swipeUndoIcon);
        final TextView swipeUndoText = (TextView) template.findViewById(R.id.swipe_undo_text);
        undoTextX = getLeftEdge(swipeUndoText);
        // The top content edge is stored in the baseline field.
        undoTextBaseline = getTopEdge(swipeUndoText);
        undoTextSize = (int) swipeUndoText.getTextSize();
        undoTextOffset = Math.round(swipeUndoText.getPaint().ascent());
        final TextView swipeDeleteText = (TextView) template.findViewById(R.id.swipe_delete_text);
        deleteTextX = getLeftEdge(swipeDeleteText);
        deleteTextBaseline = getTopEdge(swipeDeleteText);
        deleteTextSize = (int) swipeDeleteText.getTextSize();
        deleteTextOffset = Math.round(swipeDeleteText.getPaint().ascent());

        // Move button, icon and text
        final View swipeMoveButton = template.findViewById(R.id.swipe_move_button);
        // The zone starts at the button's padded left edge, but its width is the full view width
        // including padding.
        moveZoneStart = getLeftEdge(swipeMoveButton);
        moveZoneWidth = swipeMoveButton.getWidth();
        final View swipeMoveIcon = template.findViewById(R.id.swipe_move_icon);
        moveIconX = getLeftEdge(swipeMoveIcon);
        moveIconY = getTopEdge(swipeMoveIcon);
        final TextView swipeMoveText = (TextView) template.findViewById(R.id.swipe_move_text);
        moveTextX = getLeftEdge(swipeMoveText);
        moveTextY = getTopEdge(swipeMoveText);
        moveTextSize = (int) swipeMoveText.getTextSize();
        moveTextOffset = Math.round(swipeMoveText.getPaint().ascent());

        // Schedule button, icon and text 'schedule'
        final View swipeScheduleButton = template.findViewById(R.id.swipe_schedule_button);
        scheduleZoneStart = getLeftEdge(swipeScheduleButton);
        scheduleZoneWidth = swipeScheduleButton.getWidth();
        // Icon and text are searched inside the schedule button rather than the whole template, so
        // their ids must sit under that button.
        final View swipeScheduleIcon = swipeScheduleButton.findViewById(R.id.swipe_schedule_icon);
        scheduleIconX = getLeftEdge(swipeScheduleIcon);
        scheduleIconY = getTopEdge(swipeScheduleIcon);
        final TextView swipeScheduleText =
                (TextView) swipeScheduleButton.findViewById(R.id.swipe_schedule_text);
        scheduleTextX = getLeftEdge(swipeScheduleText);
        scheduleTextY = getTopEdge(swipeScheduleText);
        scheduleTextSize = (int) swipeScheduleText.getTextSize();
        scheduleTextOffset = Math.round(swipeScheduleText.getPaint().ascent());

        // Re-Schedule button, icon and text
        final View swipeRescheduleButton = template.findViewById(R.id.swipe_reschedule_button);
        rescheduleZoneStart = getLeftEdge(swipeRescheduleButton);
        rescheduleZoneWidth = swipeRescheduleButton.getWidth();
        // Looked up inside the reschedule button, as with the schedule parts.
        final View swipeRescheduleIcon =
                swipeRescheduleButton.findViewById(R.id.swipe_reschedule_icon);
        rescheduleIconX = getLeftEdge(swipeRescheduleIcon);
        rescheduleIconY = getTopEdge(swipeRescheduleIcon);
        final TextView swipeRescheduleText =
                (TextView) swipeRescheduleButton.findViewById(R.id.swipe_reschedule_text);
        rescheduleTextX = getLeftEdge(swipeRescheduleText);
        rescheduleTextY = getTopEdge(swipeRescheduleText);
        rescheduleTextSize = (int) swipeRescheduleText.getTextSize();
        rescheduleTextOffset = Math.round(swipeRescheduleText.getPaint().ascent());

        // Unschedule button, icon and text 'unschedule'
        final View swipeUnscheduleButton = template.findViewById(R.id.swipe_unschedule_button);
        unscheduleZoneStart = getLeftEdge(swipeUnscheduleButton);
        unscheduleZoneWidth = swipeUnscheduleButton.getWidth();
        // Looked up inside the unschedule button, as with the schedule parts.
        final View swipeUnscheduleIcon =
                swipeUnscheduleButton.findViewById(R.id.swipe_unschedule_icon);
        unscheduleIconX = getLeftEdge(swipeUnscheduleIcon);
        unscheduleIconY = getTopEdge(swipeUnscheduleIcon);
        final TextView swipeUnscheduleText =
                (TextView) swipeUnscheduleButton.findViewById(R.id.swipe_unschedule_text);
        unscheduleTextX = getLeftEdge(swipeUnscheduleText);
        unscheduleTextY = getTopEdge(swipeUnscheduleText);
        unscheduleTextSize = (int) swipeUnscheduleText.getTextSize();
        unscheduleTextOffset = Math.round(swipeUnscheduleText.getPaint().ascent());

        // Scheduled read/unread parts record positions only; no widths, text sizes or ascents are
        // kept for them.
        scheduledReadZoneStart =
                getLeftEdge(template.findViewById(R.id.swipe_read_unread_button_sch));
        final View swipeReadUnreadScheduleIcon =
                template.findViewById(R.id.swipe_read_unread_icon_sch);
        scheduledReadIconX = getLeftEdge(swipeReadUnreadScheduleIcon);
        scheduledReadIconY = getTopEdge(swipeReadUnreadScheduleIcon);
        final TextView swipeMarkUnreadScheduleText =
                (TextView) template.findViewById(R.id.swipe_mark_unread_text_sch);
        scheduledMarkUnreadTextX = getLeftEdge(swipeMarkUnreadScheduleText);
        scheduledMarkUnreadTextY = getTopEdge(swipeMarkUnreadScheduleText);
        final TextView swipeMarkReadScheduleText =
                (TextView) template.findViewById(R.id.swipe_mark_read_text_sch);
        scheduledMarkReadTextX = getLeftEdge(swipeMarkReadScheduleText);
        scheduledMarkReadTextY = getTopEdge(swipeMarkReadScheduleText);

        // Read/Unread button, icon and text
        final View swipeReadUnreadButton = template.findViewById(R.id.swipe_read_unread_button);
        // Plain read/unread zone: padded start and full button width, then icon and both text
        // variants.
        readZoneStart = getLeftEdge(swipeReadUnreadButton);
        readZoneWidth = swipeReadUnreadButton.getWidth();
        final View swipeReadUnreadIcon = template.findViewById(R.id.swipe_read_unread_icon);
        readIconX = getLeftEdge(swipeReadUnreadIcon);
        readIconY = getTopEdge(swipeReadUnreadIcon);
        final TextView swipeMarkUnreadText = (TextView) template.findViewById(R.id.swipe_mark_unread_text);
        markUnreadTextX = getLeftEdge(swipeMarkUnreadText);
        markUnreadTextY = getTopEdge(swipeMarkUnreadText);
        markUnreadTextSize = (int) swipeMarkUnreadText.getTextSize();
        markUnreadTextOffset = Math.round(swipeMarkUnreadText.getPaint().ascent());
        // Mark-read text uses the same scheme as mark-unread: position, truncated size and rounded
        // ascent.
        final  TextView swipeMarkReadText = (TextView) template.findViewById(R.id.swipe_mark_read_text);
        markReadTextX = getLeftEdge(swipeMarkReadText);
        markReadTextY = getTopEdge(swipeMarkReadText);
        markReadTextSize = (int) swipeMarkReadText.getTextSize();
        markReadTextOffset = Math.round(swipeMarkReadText.getPaint().ascent());
    }

    /**
     * Absolute x plus start padding gives where content begins inside the view.
     */
    private static int getLeftEdge(final View view) {
        return getAbsoluteX(view) + view.getPaddingStart();
    }

    /**
     * Example: absolute x 100, width 40 and end padding 4 give 136.
     */
    private static int getRightEdge(final View view) {
        return getAbsoluteX(view) + (view.getWidth() - view.getPaddingEnd());
    }

    /**
     * Absolute y plus top padding.
     */
    private static int getTopEdge(final View view) {
        return getAbsoluteY(view) + view.getPaddingTop();
    }

    /**
     * Adds getX of the view and every ancestor, each truncated to an int. The template was
     * inflated without a parent, so the walk ends at the root, which was laid out at 0.
     */
    private static int getAbsoluteX(final View view) {
        int result = 0;
        View currentView = view;
        while (currentView != null) {
            result += (int) currentView.getX();
            currentView = (View) currentView.getParent();
        }
        return result;
    }

    /**
     * Same walk as getAbsoluteX using getY, giving the view's top relative to the template root.
     */
    private static int getAbsoluteY(final View view) {
        int result = 0;
        View currentView = view;
        while (currentView != null) {
            result += (int) currentView.getY();
            currentView = (View) currentView.getParent();
        }
        return result;
    }
}
