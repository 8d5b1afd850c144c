/*
 * Draws the organize strip behind a swiped message item that is already scheduled, and handles
 * taps on it; the zones are reschedule, toggle read, and unschedule. It follows the same protocol
 * as the variant for unscheduled items: static strings and bitmaps load once through the base
 * constructor while resourcesPending is set, a static needsLayout flag gates ellipsizing in
 * layoutText, and hitTestZones writes per-instance hit flags that onSwipeAction then reads. Icons
 * and labels for reschedule and unschedule are always drawn at full strength; only the read zone
 * reacts to listItem.canMarkRead.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;

import com.velnenor.email.R;

/**
 * Uses readZoneWidth and the read text sizes shared with the unscheduled layout, but takes
 * read-zone start and positions from the scheduled fields of coordinates.
 */
public class SwipeableOrganizeUIScheduled extends SwipeableOrganizeUI {

    // Resources needing load? Static since resources will be constant across instances.
    private static boolean resourcesPending = true;

    // Resource strings.
    private static String rescheduleText;

    /**
     * Drawn for read items; like markReadText, it is fitted to readZoneWidth.
     */
    private static String markUnreadText;

    private static String markReadText;

    /**
     * Always drawn at full alpha, whatever the item's flags.
     */
    private static String unscheduleText;

    // Flag to indicate if layout of resources is needed.
    private static boolean needsLayout = true;

    // Resource bitmaps.
    private static Bitmap scheduleIcon;

    /**
     * Shown for a read item that can be marked, as the action to mark it unread.
     */
    private static Bitmap markUnreadIcon;

    private static Bitmap markReadIcon;

    /**
     * Used for either read state whenever listItem.canMarkRead is false.
     */
    private static Bitmap markUnreadDisabledIcon;

    /**
     * Its height centers the unschedule icon when the item is too narrow for text.
     */
    private static Bitmap unscheduleIcon;

    // Booleans for what zone has been hit by a touch, if any.
    private boolean rescheduleHit;

    /**
     * Set for the read zone whether the item is read or unread; onSwipeAction treats it as a
     * toggle.
     */
    private boolean markUnreadHit;

    private boolean unscheduleHit;

    /**
     * The super constructor may call the overridden loadResources before this class's instance
     * fields are initialized; that override writes only statics and the shared textPaint.
     */
    public SwipeableOrganizeUIScheduled(SwipeableMessageListItem listItem, Context appContext) {
        super(listItem, appContext);
    }

    /**
     * Called by SwipeableOrganizeUI.resetState alongside the sibling's reset, so the next instance
     * constructed reloads.
     */
    static void resetResourcesPending() {
        resourcesPending = true;
    }

    /**
     * Rescheduling reuses the listener's onSchedule callback. If flags overlap, reschedule wins,
     * then the read toggle, then unschedule. Only the read-toggle and unschedule paths call
     * listItem.layoutTexts before notifying the listener.
     */
    @Override
    protected void onSwipeAction(float x, SwipeableMessageListItem.SwipeableItemListener listener) {
        if (rescheduleHit) {
            listener.onSchedule(listItem);
        } else if (markUnreadHit) {
            listItem.layoutTexts();
            listener.onToggleRead(listItem);
        } else if (unscheduleHit) {
            listItem.layoutTexts();
            listener.onUnschedule(listItem);
        }
    }

    /**
     * Same ellipsizing as the unscheduled variant, using the reschedule and unschedule zone
     * widths, with both read labels fitted to readZoneWidth. Clearing needsLayout stops later
     * draws from measuring again until a reload or setNeedsLayout(true).
     */
    @Override
    protected void layoutText(Context context) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(coordinates.rescheduleTextSize);
        rescheduleText = TextUtils.ellipsize(rescheduleText, paint,
                coordinates.rescheduleZoneWidth, TextUtils.TruncateAt.END).toString();
        paint.setTextSize(coordinates.markUnreadTextSize);
        markUnreadText = TextUtils.ellipsize(markUnreadText, paint,
                coordinates.readZoneWidth, TextUtils.TruncateAt.END).toString();
        paint.setTextSize(coordinates.markReadTextSize);
        markReadText = TextUtils.ellipsize(markReadText, paint,
                coordinates.readZoneWidth, TextUtils.TruncateAt.END).toString();
        paint.setTextSize(coordinates.unscheduleTextSize);
        unscheduleText = TextUtils.ellipsize(unscheduleText, paint,
                coordinates.unscheduleZoneWidth, TextUtils.TruncateAt.END).toString();
        needsLayout  = false;
    }

    /**
     * Draws reschedule at full alpha, then the read label, dimmed when the item cannot be marked
     * read, then unschedule at full alpha again. Size and alpha are set each time because the
     * static paint carries state between calls and between subclasses.
     */
    @Override
    protected void drawText(Canvas canvas) {
        textPaint.setTextSize(coordinates.rescheduleTextSize);
        textPaint.setAlpha(fullAlpha);
        canvas.drawText(rescheduleText, coordinates.rescheduleTextX,
                coordinates.rescheduleTextY - coordinates.rescheduleTextOffset, textPaint);
        // The read or unread text is dimmed unless the item can be marked read, matching the
        // disabled read icon.
        if (!listItem.canMarkRead) {
            textPaint.setAlpha(dimAlpha);
        }
        String text;
        float x;
        int y, offset;
        // Positions come from the scheduled fields of coordinates, while text sizes and offsets
        // are shared with the unscheduled layout.
        if (listItem.isRead) {
            textPaint.setTextSize(coordinates.markUnreadTextSize);
            text = markUnreadText;
            x = coordinates.scheduledMarkUnreadTextX;
            y = coordinates.scheduledMarkUnreadTextY;
            offset = coordinates.markUnreadTextOffset;
        } else {
            textPaint.setTextSize(coordinates.markReadTextSize);
            text = markReadText;
            x = coordinates.scheduledMarkReadTextX;
            y = coordinates.scheduledMarkReadTextY;
            offset = coordinates.markReadTextOffset;
        }
        // As in the sibling, the baseline is Y minus offset; a Y of 50 with an offset of 10 gives
        // 40.
        canvas.drawText(text, x, y - offset, textPaint);
        // Restores full alpha so a dimmed read label does not dim the unschedule label.
        textPaint.setAlpha(fullAlpha);
        textPaint.setTextSize(coordinates.unscheduleTextSize);
        canvas.drawText(unscheduleText, coordinates.unscheduleTextX,
                coordinates.unscheduleTextY - coordinates.unscheduleTextOffset, textPaint);
    }

    /**
     * Places icons vertically as in the sibling: with Y values from coordinates when text fits,
     * otherwise centered in the item height. Example: an item 96 px tall and an icon 40 px tall
     * give 48 - 20 = 28. The reschedule slot draws scheduleIcon.
     */
    @Override
    protected void drawIcons(Canvas canvas, boolean hasEnoughWidthForText) {
        int postponeY, unreadY, unschedY;
        if (hasEnoughWidthForText) {
            postponeY = coordinates.rescheduleIconY;
            unreadY = coordinates.scheduledReadIconY;
            unschedY = coordinates.unscheduleIconY;
        } else {
            postponeY = listItem.getHeight() / 2 - scheduleIcon.getHeight() / 2;
            unreadY = listItem.getHeight() / 2 - markReadIcon.getHeight() / 2;
            unschedY = listItem.getHeight() / 2 - unscheduleIcon.getHeight() / 2;
        }
        canvas.drawBitmap(scheduleIcon, coordinates.rescheduleIconX, postponeY, null);
        Bitmap unreadIcon = null;
        // The disabled icon appears whenever the item cannot be marked read; otherwise the icon
        // shows the action the toggle will take.
        if (!listItem.canMarkRead) {
            unreadIcon = markUnreadDisabledIcon;
        } else {
            unreadIcon = listItem.isRead ? markUnreadIcon
                                          : markReadIcon;
        }
        canvas.drawBitmap(unreadIcon, coordinates.scheduledReadIconX, unreadY, null);
        canvas.drawBitmap(unscheduleIcon, coordinates.unscheduleIconX, unschedY, null);
    }

    /**
     * Static, so setting it affects every instance of this class; the base loadResources calls it
     * with true.
     */
    @Override
    protected void setNeedsLayout(boolean value) {
        needsLayout = value;
    }

    @Override
    protected boolean isResourceLoadPending() {
        return resourcesPending;
    }

    /**
     * Builds ranges that include both ends, from start plus width; the read zone pairs
     * scheduledReadZoneStart with the shared readZoneWidth. Example: a reschedule zone with start
     * 0 and width 90 covers x from 0 to 90, so x = 90.0 hits it and x = 90.5 does not.
     */
    @Override
    protected boolean hitTestZones(float x) {
        int rstart, rend, mstart, mend, usstart, usend;
        rstart = coordinates.rescheduleZoneStart;
        rend = coordinates.rescheduleZoneStart + coordinates.rescheduleZoneWidth;
        mstart = coordinates.scheduledReadZoneStart;
        mend = coordinates.scheduledReadZoneStart + coordinates.readZoneWidth;
        usstart = coordinates.unscheduleZoneStart;
        usend = coordinates.unscheduleZoneStart + coordinates.unscheduleZoneWidth;
        rescheduleHit = isWithinRange(x, rstart, rend);
        markUnreadHit = isWithinRange(x, mstart, mend);
        unscheduleHit = isWithinRange(x, usstart, usend);
        return rescheduleHit || markUnreadHit || unscheduleHit;
    }

    /**
     * Fills the statics, clears the pending flag, then lets the base class set the shared text
     * color, the minimum width for text, and the layout request. The base writes the same resource
     * values the sibling's load writes to those shared fields.
     */
    @Override
    protected void loadResources(Context appContext) {
        Resources res = appContext.getResources();
        rescheduleText = res.getString(R.string.email_message_swipe_ui_reschedule);
        unscheduleText = res.getString(R.string.email_message_swipe_ui_unschedule);
        markUnreadText = res.getString(R.string.email_message_swipe_ui_mark_as_unread);
        markReadText = res.getString(R.string.email_message_swipe_ui_mark_as_read);
        scheduleIcon = BitmapFactory.decodeResource(res, R.drawable.ic_swipe_schedule);
        unscheduleIcon = BitmapFactory.decodeResource(res, R.drawable.ic_swipe_unschedule);
        markUnreadIcon = BitmapFactory.decodeResource(res, R.drawable.ic_swipe_mark_unread);
        markReadIcon = BitmapFactory.decodeResource(res, R.drawable.ic_swipe_mark_read);
        markUnreadDisabledIcon = BitmapFactory.decodeResource(res,
                R.drawable.swipe_markunread_disabled);
        resourcesPending = false;
        super.loadResources(appContext);
    }

    @Override
    protected boolean getNeedsLayout() {
        return needsLayout;
    }
}
