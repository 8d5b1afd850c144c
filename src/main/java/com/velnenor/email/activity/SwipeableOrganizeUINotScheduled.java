/*
 * Draws the organize strip behind a swiped message item that has no schedule, and handles taps on
 * it; the strip has three zones: move, schedule, and mark read or unread. Strings and bitmaps are
 * static, so they load once through the base constructor while resourcesPending is set, and every
 * instance shares them. When drawing, drawIcons always runs; when the item is wide enough,
 * layoutText runs first if needsLayout is set, and it ellipsizes the labels to the zone widths
 * before drawText paints them. For each touch event, handleTouch in the base class calls
 * hitTestZones, which records per-instance hit flags, and onSwipeAction later reads them to choose
 * the listener callback.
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
 * Every drawing and hit-testing method reads the coordinates field, so setCoordinates must be
 * called before drawOrganize or handleTouch reach this class.
 */
public class SwipeableOrganizeUINotScheduled extends SwipeableOrganizeUI {

    // Resources needing load?
    private static boolean resourcesPending = true;

    // Resource strings.
    private static String moveText;

    /**
     * Like the other labels, layoutText replaces this with its ellipsized form, so the full text
     * is only restored when loadResources reads it again.
     */
    private static String scheduleText;

    private static String markUnreadText;

    /**
     * Only one of markReadText and markUnreadText is drawn, chosen by listItem.isRead, and both
     * are fitted to readZoneWidth.
     */
    private static String markReadText;

    // Flag to indicate if layout of resources is needed.
    private static boolean needsLayout = true;

    // Resource bitmaps.
    private static Bitmap moveIcon;

    /**
     * Drawn in place of moveIcon when listItem.canMove is false.
     */
    private static Bitmap moveDisabledIcon;

    /**
     * Its height, along with those of moveIcon and markReadIcon, is used to center icons
     * vertically when the item is too narrow for text.
     */
    private static Bitmap scheduleIcon;

    /**
     * Drawn in place of scheduleIcon when listItem.canSchedule is false.
     */
    private static Bitmap scheduleDisabledIcon;

    /**
     * Shown for an item that is already read, when it can be marked, as the action to mark it
     * unread.
     */
    private static Bitmap markUnreadIcon;

    /**
     * Shown for an unread item that can be marked read; its height also centers whichever read
     * icon is drawn.
     */
    private static Bitmap markReadIcon;

    /**
     * Used for both read states whenever listItem.canMarkRead is false.
     */
    private static Bitmap markUnreadDisabledIcon;

    // Booleans for what zone has been hit by a touch, if any.
    private boolean moveHit;

    /**
     * Unlike the static resources, the hit flags belong to each instance, and hitTestZones
     * rewrites all three on every touch event.
     */
    private boolean scheduleHit;

    private boolean markReadHit;

    /**
     * The super constructor runs before this class's instance initializers and may call the
     * overridden loadResources, which writes only static fields and the shared textPaint.
     */
    public SwipeableOrganizeUINotScheduled(SwipeableMessageListItem listItem, Context appContext) {
        super(listItem, appContext);
    }

    /**
     * Sets the static flag that isResourceLoadPending returns, so the next instance constructed
     * reloads strings and bitmaps and asks for a new layout; existing instances keep the current
     * statics.
     */
    static void resetResourcesPending() {
        resourcesPending = true;
    }

    /**
     * Reached from handleTouch on ACTION_UP after a DOWN inside a zone, and only with a non-null
     * listener. The flags come from hitTestZones for that same UP event. If more than one is set,
     * move takes priority over schedule, and schedule over the read toggle.
     */
    @Override
    protected void onSwipeAction(float x, SwipeableMessageListItem.SwipeableItemListener listener) {
        if (moveHit) {
            listener.onMoveToFolder(listItem);
        } else if (scheduleHit) {
            listener.onSchedule(listItem);
        } else if (markReadHit) {
            listItem.layoutTexts();
            listener.onToggleRead(listItem);
        }
    }

    /**
     * Ellipsizes each label at its own text size to fit its zone width, cutting at the end, then
     * clears needsLayout so drawOrganize skips this until a reload or setNeedsLayout(true).
     * Measuring with a local paint leaves the size and alpha of the shared textPaint unchanged.
     * Example: a move zone 80 px wide and a label measuring 110 px at moveTextSize leave moveText
     * as a prefix plus an ellipsis within 80 px.
     */
    @Override
    protected void layoutText(Context context) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(coordinates.markUnreadTextSize);
        markUnreadText = TextUtils.ellipsize(markUnreadText, paint,
                coordinates.readZoneWidth, TextUtils.TruncateAt.END).toString();
        paint.setTextSize(coordinates.markReadTextSize);
        markReadText = TextUtils.ellipsize(markReadText, paint,
                coordinates.readZoneWidth, TextUtils.TruncateAt.END).toString();
        paint.setTextSize(coordinates.moveTextSize);
        moveText = TextUtils.ellipsize(moveText, paint,
                coordinates.moveZoneWidth, TextUtils.TruncateAt.END).toString();
        paint.setTextSize(coordinates.scheduleTextSize);
        scheduleText = TextUtils.ellipsize(scheduleText, paint,
                coordinates.scheduleZoneWidth, TextUtils.TruncateAt.END).toString();
        needsLayout  = false;
    }

    /**
     * Sets size and alpha on the static textPaint before each label, because the paint keeps
     * whatever the previous label, or the other subclass, left on it.
     */
    @Override
    protected void drawText(Canvas canvas) {
        textPaint.setTextSize(coordinates.moveTextSize);
        // Starts from full alpha, since an earlier draw by either subclass may have left the
        // shared paint dimmed.
        textPaint.setAlpha(fullAlpha);
        // The read or unread text is dimmed unless the item can be marked read, matching the
        // disabled icon chosen in drawIcons.
        if (!listItem.canMarkRead) {
            textPaint.setAlpha(dimAlpha);
        }
        String text;
        float x;
        int y, offset;
        // A read item offers mark unread, so the unread label and its coordinates are used; an
        // unread item offers mark read.
        if (listItem.isRead) {
            textPaint.setTextSize(coordinates.markUnreadTextSize);
            text = markUnreadText;
            x = coordinates.markUnreadTextX;
            y = coordinates.markUnreadTextY;
            offset = coordinates.markUnreadTextOffset;
        } else {
            textPaint.setTextSize(coordinates.markReadTextSize);
            text = markReadText;
            x = coordinates.markReadTextX;
            y = coordinates.markReadTextY;
            offset = coordinates.markReadTextOffset;
        }
        // The baseline is the zone's Y minus its offset; a Y of 60 with an offset of 12 draws the
        // text with its baseline at 48.
        canvas.drawText(text, x, y - offset, textPaint);
        // Move text is at full alpha only when the item can be moved, matching moveIcon versus
        // moveDisabledIcon.
        textPaint.setTextSize(coordinates.moveTextSize);
        textPaint.setAlpha(!listItem.canMove ? dimAlpha : fullAlpha);
        canvas.drawText(moveText, coordinates.moveTextX,
                coordinates.moveTextY - coordinates.moveTextOffset, textPaint);
        // Resets to full alpha so a dimmed move label does not carry over to the schedule label.
        textPaint.setAlpha(fullAlpha);
        // Schedule text is dimmed unless the item can be scheduled, matching the schedule icon
        // choice.
        if (!listItem.canSchedule) {
            textPaint.setAlpha(dimAlpha);
        }
        textPaint.setTextSize(coordinates.scheduleTextSize);
        canvas.drawText(scheduleText, coordinates.scheduleTextX,
                coordinates.scheduleTextY - coordinates.scheduleTextOffset, textPaint);
    }

    /**
     * X positions always come from coordinates. When text fits, Y does too; otherwise each icon is
     * centered in the item height. Example: an item 96 px tall and an icon 48 px tall give 96/2 -
     * 48/2 = 24.
     */
    @Override
    protected void drawIcons(Canvas canvas, boolean hasEnoughWidthForText) {
        int moveY, unreadY, schedY;
        if (hasEnoughWidthForText) {
            moveY = coordinates.moveIconY;
            unreadY = coordinates.readIconY;
            schedY = coordinates.scheduleIconY;
        } else {
            moveY = listItem.getHeight() / 2 - moveIcon.getHeight() / 2;
            unreadY = listItem.getHeight() / 2 - markReadIcon.getHeight() / 2;
            schedY = listItem.getHeight() / 2 - scheduleIcon.getHeight() / 2;
        }
        canvas.drawBitmap(listItem.canMove ? moveIcon : moveDisabledIcon,
                coordinates.moveIconX, moveY, null);
        Bitmap unreadIcon = null;
        // The disabled read icon is used whenever the item cannot be marked read, whatever its read
        // state.
        if (!listItem.canMarkRead) {
            unreadIcon = markUnreadDisabledIcon;
        } else {
              unreadIcon = listItem.isRead ? markUnreadIcon
                                            : markReadIcon;
        }
        canvas.drawBitmap(unreadIcon, coordinates.readIconX, unreadY, null);
        canvas.drawBitmap(listItem.canSchedule ? scheduleIcon
                                                 : scheduleDisabledIcon,
                coordinates.scheduleIconX, schedY, null);
    }

    /**
     * needsLayout is static, so this marks layout as needed for every instance of this class; the
     * base loadResources calls it with true.
     */
    @Override
    protected void setNeedsLayout(boolean value) {
        needsLayout = value;
    }

    /**
     * Static, so once any instance has loaded, later instances skip loading until
     * resetResourcesPending.
     */
    @Override
    protected boolean isResourceLoadPending() {
        return resourcesPending;
    }

    /**
     * Each zone runs from start to start + width, with both ends included, so a touch exactly on a
     * shared edge sets two flags. Example: a move zone with start 0 and width 100, next to a read
     * zone starting at 100, sets both moveHit and markReadHit at x = 100, and onSwipeAction then
     * picks move.
     */
    @Override
    protected boolean hitTestZones(float x) {
        int mstart, mend, ustart, uend, sstart, send;
        mstart = coordinates.moveZoneStart;
        mend = coordinates.moveZoneStart + coordinates.moveZoneWidth;
        ustart = coordinates.readZoneStart;
        uend = coordinates.readZoneStart + coordinates.readZoneWidth;
        sstart = coordinates.scheduleZoneStart;
        send = coordinates.scheduleZoneStart + coordinates.scheduleZoneWidth;
        moveHit = isWithinRange(x, mstart, mend);
        scheduleHit = isWithinRange(x, sstart, send);
        markReadHit = isWithinRange(x, ustart, uend);
        return moveHit || scheduleHit || markReadHit;
    }

    /**
     * Fills the static labels and bitmaps and clears resourcesPending. The base class then sets
     * the shared textPaint and minWidthToShowText and requests layout, so the full-length labels
     * read here are ellipsized again on the next draw.
     */
    @Override
    protected void loadResources(Context appContext) {
        Resources res = appContext.getResources();
        moveText = res.getString(R.string.email_message_swipe_ui_move);
        scheduleText = res.getString(R.string.email_message_swipe_ui_schedule);
        markUnreadText = res.getString(
                R.string.email_message_swipe_ui_mark_as_unread);
        markReadText = res.getString(
                R.string.email_message_swipe_ui_mark_as_read);
        moveIcon = BitmapFactory.decodeResource(res,
                R.drawable.ic_swipe_move_to_folder);
        moveDisabledIcon = BitmapFactory.decodeResource(res,
                R.drawable.swipe_move_to_folder_disabled);
        scheduleIcon = BitmapFactory.decodeResource(res,
                R.drawable.ic_swipe_schedule);
        scheduleDisabledIcon = BitmapFactory.decodeResource(res,
                R.drawable.ic_swipe_schedule_disabled);
        markUnreadIcon = BitmapFactory.decodeResource(res,
                R.drawable.ic_swipe_mark_unread);
        markReadIcon = BitmapFactory.decodeResource(res,
                R.drawable.ic_swipe_mark_read);
        markUnreadDisabledIcon = BitmapFactory.decodeResource(res,
                R.drawable.swipe_markunread_disabled);
        resourcesPending = false;
        super.loadResources(appContext);
    }

    /**
     * drawOrganize reads this to decide whether layoutText must run before drawText.
     */
    @Override
    protected boolean getNeedsLayout() {
        return needsLayout;
    }
}
