package com.velnenor.email.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.velnenor.email.R;

/**
 * Base for the organize strip drawn behind a swiped list item. Subclasses keep their strings,
 * icons and layout flag in static fields, so one load and one layout serve every instance until
 * resetState runs.
 */
public abstract class SwipeableOrganizeUI {

    // Alpha values for full and dimmed text.
    protected int fullAlpha = 255;

    protected int dimAlpha = 127;

    // Shared text paint for different SwipeableOrganizeUI subclasses.
    protected static final TextPaint textPaint = new TextPaint();

    // Minimum width required for showing text.
    private static int minWidthToShowText;

    // The underlying list item that holds this instance.
    protected SwipeableMessageListItem listItem;

    // Coordinate data for correct layout of text and icon.
    protected MessageListItemCoordinates coordinates;

    /**
     * Only the first instance of each subclass loads resources; later ones see the pending flag
     * cleared. The check is a virtual call made during construction, which works only because
     * subclasses keep that flag in static fields.
     */
    protected SwipeableOrganizeUI(SwipeableMessageListItem listItem, Context appContext) {
        this.listItem = listItem;
        if (isResourceLoadPending()) {
            loadResources(appContext);
        }
    }

    /**
     * Reverts the resources pending variables for the SwipeableOrganizeUI subclasses so that
     * their resources are loaded again.
     */
    static void resetState() {
        // Both subclasses must be reset, or the one left out keeps the text and icons from its
        // earlier load.
        SwipeableOrganizeUIScheduled.resetResourcesPending();
        SwipeableOrganizeUINotScheduled.resetResourcesPending();
    }

    /**
     * Called when a touch is released within a clickable zone.
     *
     * @param x The x position where the list item was touched.
     * @param listener The swipe listener to notify about the action taking place as a result of
     *            the touch.
     */
    protected abstract void onSwipeAction(float x, SwipeableMessageListItem.SwipeableItemListener listener);

    protected abstract void layoutText(Context appContext);

    abstract void drawText(Canvas canvas);

    /**
     * Draws the background, the icons and, if the item is wide enough, the texts.
     *
     * @param canvas The canvas to draw onto.
     * @param backgroundPaint Paint instance for drawing the background.
     */
    public void drawOrganize(Canvas canvas, Paint backgroundPaint, Context appContext) {
        // The background covers the full item bounds first, so icons and text are painted on top
        // of it.
        canvas.drawRect(0, 0, listItem.getWidth(), listItem.getHeight(), backgroundPaint);
        // Checked on every draw, so the text appears or disappears as the item width crosses the
        // threshold.
        boolean hasEnoughWidthForText = listItem.getWidth() >= minWidthToShowText;
        drawIcons(canvas, hasEnoughWidthForText);
        if (hasEnoughWidthForText) {
            // Layout is deferred to the first draw wide enough for text, and it reads coordinates.
            // setCoordinates must have been called by then.
            if (getNeedsLayout()) {
                layoutText(appContext);
            }
            drawText(canvas);
        }
    }

    abstract void drawIcons(Canvas canvas, boolean hasEnoughWidthForText);

    public void setCoordinates(MessageListItemCoordinates coordinates) {
        this.coordinates = coordinates;
    }

    protected abstract void setNeedsLayout(boolean value);

    protected abstract boolean getNeedsLayout();

    protected abstract boolean isResourceLoadPending();

    /**
     * Checks if the horizontal position intersects a clickable zone or not. The hit flag of
     * each zone is set such that {@code onSwipeAction} can take the appropriate action.
     *
     * @param x Horizontal position of touch.
     * @return true if touch intersected a clickable zone, false otherwise.
     */
    protected abstract boolean hitTestZones(float x);

    /**
     * Verifies if a value is within the provided range, inclusive.
     *
     * @param value The value to check.
     * @param start Inclusive lower limit of range to check.
     * @param end Inclusive upper limit of range to check.
     * @return true if value is within the range, false otherwise.
     */
    protected boolean isWithinRange(float value, int start, int end) {
        // Both ends are inclusive, so a touch exactly on an edge shared by two zones sets both hit
        // flags. The if/else order in onSwipeAction then decides which action runs.
        return value >= start && value <= end;
    }

    /**
     * Handles touch events.
     *
     * @param ev Motion event, dispatched on {@code MotionEvent.getActionMasked}.
     * @return true if the motion event has been consumed.
     */
    protected boolean handleTouch(MotionEvent ev, SwipeableMessageListItem.SwipeableItemListener listener) {
        // The hit test runs for every action before the switch, so the hit flags match the current
        // x when UP arrives.
        boolean isWithinOneZone = hitTestZones(ev.getX());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture must not fire an action on a later UP.
                listItem.flagOverride = false;
                break;
            case MotionEvent.ACTION_DOWN:
                if (isWithinOneZone) {
                    // Marks a press that started inside a zone. Only such a press can trigger an
                    // action on release.
                    listItem.flagOverride = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A press that started outside every zone does nothing on release, even if
                // released inside one. The action follows the zone under the release point, which
                // may differ from the pressed zone.
                if (listItem.flagOverride) {
                    if (isWithinOneZone) {
                        if (listener != null) {
                            onSwipeAction(ev.getX(), listener);
                        }
                    }
                    // Cleared whether or not the release hit a zone, so every gesture starts from
                    // a clean state.
                    listItem.flagOverride = false;
                    return isWithinOneZone;
                }
                break;
        }
        return false;
    }

    /**
     * Called when this instance's resources needs to be loaded.
     *
     * @param appContext The application context for this instance.
     */
    protected void loadResources(Context appContext) {
        Resources res = appContext.getResources();
        // textPaint is static and shared by both subclasses, so this colour applies to both.
        textPaint.setColor(res.getColor(R.color.swipe_ui_text_color));
        textPaint.setAntiAlias(true);
        minWidthToShowText = res.getDimensionPixelSize(R.dimen.swipe_ui_min_width_to_show_organize_text);
        // New strings are not yet ellipsized, so layout is forced before the next text draw.
        setNeedsLayout(true);
    }
}
