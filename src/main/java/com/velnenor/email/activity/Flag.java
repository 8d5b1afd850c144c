/*
 * Draws a message's flag state as one of a small set of icons held in static fields, loaded once
 * on the first construction and shared by all instances. Each instance maps its cleared, complete
 * and active states to either list or dimmed variants in initialize. setState swaps in the white
 * variants for cleared and complete when the alternate color preference is on. toFlagValue and
 * fromFlagValue convert between Status and stored integers, and toggleState cycles through the
 * flagged states.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;

/**
 * Image view showing the flag status of a message, with an icon depending on its status.
 */
public class Flag extends AppCompatImageView {

    /**
     * Set by loadDrawables; once true, later instances reuse the static drawables loaded with the
     * first instance's resources and theme.
     */
    private static boolean resourcesLoaded = false;
    private static Drawable dimOutlineDrawable;
    private static Drawable dimDoneDrawable;
    private static Drawable outlineDrawable;
    private static Drawable doneDrawable;
    private static Drawable whiteFlagDrawable;
    private static Drawable whiteOutlineDrawable;
    private static Drawable whiteDoneDrawable;
    private static Drawable redFlagDrawable;
    /**
     * Per-instance icon choices set in initialize; the white variants are the same for every
     * instance.
     */
    private Drawable activeDrawable;

    private Drawable clearedDrawable;
    private Drawable completeDrawable;
    private Drawable clearedWhiteDrawable;
    private Drawable completeWhiteDrawable;

    public enum Status {
        /**
         * The status is unsupported and nothing should be visible.
         */
        UNSUPPORTED,

        /** The message has not yet been flagged */
        CLEARED,

        /** The message has been flagged */
        ACTIVE,

        /** The message has been marked as complete */
        COMPLETE
    }

    public Flag(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(true);
    }

    public Flag(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(true);
    }

    public Flag(Context context, boolean isMessageList){
        super(context);
        initialize(isMessageList);
    }

    /**
     * CLEARED maps to 0, COMPLETE to 1 and ACTIVE to 2, while UNSUPPORTED gets -1.
     */
    public static int toFlagValue(Status status) {
        switch (status) {
            case CLEARED:
                return 0;
            case ACTIVE:
                return 2;
            case COMPLETE:
                return 1;
            // All other states have no flag value.
        }
        return -1;
    }

    /**
     * Inverse of toFlagValue; any other value, -1 included, gives UNSUPPORTED, so every status
     * survives a round trip.
     */
    public static Status fromFlagValue(int flagValue) {
        switch (flagValue) {
            case 2:
                return Status.ACTIVE;
            case 1:
                return Status.COMPLETE;
            case 0:
                return Status.CLEARED;
        }
        return Status.UNSUPPORTED;
    }

    /**
     * When isMessageList is true, the full-strength outline and done icons are used, otherwise the
     * dimmed ones; the red flag is used either way. Ending with setState(CLEARED) means state is
     * set before any caller reads it.
     */
    private void initialize(boolean isMessageList){
        if (!resourcesLoaded) {
            loadDrawables();
        }
        if (isMessageList) {
            clearedDrawable = outlineDrawable;
            completeDrawable = doneDrawable;
            activeDrawable = redFlagDrawable;
        } else {
            clearedDrawable = dimOutlineDrawable;
            completeDrawable = dimDoneDrawable;
            activeDrawable = redFlagDrawable;
        }
        clearedWhiteDrawable = whiteOutlineDrawable;
        completeWhiteDrawable = whiteDoneDrawable;
        setState(Status.CLEARED);
    }

    private void loadDrawables() {
        Resources res = getResources();
        Resources.Theme theme = getContext().getTheme();
        int white = res.getColor(android.R.color.white, theme);

        // mutate gives these drawables their own state, so the alpha and tint set on them do not
        // change other drawables loaded from the same resource.
        dimOutlineDrawable =
                res.getDrawable(R.drawable.ic_flag_outline, theme).mutate();
        dimOutlineDrawable.setAlpha(138);
        dimDoneDrawable = res.getDrawable(R.drawable.ic_flag_done, theme).mutate();
        dimDoneDrawable.setAlpha(138);
        outlineDrawable = res.getDrawable(R.drawable.ic_flag_outline, theme);
        doneDrawable = res.getDrawable(R.drawable.ic_flag_done, theme);

        redFlagDrawable = res.getDrawable(R.drawable.ic_flag, theme);
        redFlagDrawable.setAlpha(255);
        redFlagDrawable.setTint(res.getColor(R.color.red_icon, theme));

        whiteFlagDrawable = res.getDrawable(R.drawable.ic_flag, theme).mutate();
        whiteFlagDrawable.setAlpha(255);
        whiteFlagDrawable.setTint(white);

        whiteOutlineDrawable = res.getDrawable(R.drawable.ic_flag_outline, theme).mutate();
        whiteOutlineDrawable.setAlpha(255);
        whiteOutlineDrawable.setTint(white);

        whiteDoneDrawable = res.getDrawable(R.drawable.ic_flag_done, theme).mutate();
        whiteDoneDrawable.setAlpha(255);
        whiteDoneDrawable.setTint(white);

        resourcesLoaded = true;
    }

    /**
     * Changed only through setState; initialize starts it at CLEARED.
     */
    private Status state;

    /**
     * Moves the flag to its next status
     *
     * @return The new status that was set
     */
    public Status toggleState() {
        // Cycles CLEARED to ACTIVE to COMPLETE and back to CLEARED; UNSUPPORTED matches no case
        // and is returned unchanged.
        switch (this.getState()) {
            case CLEARED:
                setState(Status.ACTIVE);
                break;
            case ACTIVE:
                setState(Status.COMPLETE);
                break;
            case COMPLETE:
                setState(Status.CLEARED);
                break;
        }
        return getState();
    }

    public boolean isSupported() {
        boolean isSupported = !getState().equals(Status.UNSUPPORTED);
        return isSupported;
    }

    @VisibleForTesting
    Drawable getActiveStateDrawable() {
        return activeDrawable;
    }

    public Status getState() {
        return this.state;
    }

    @VisibleForTesting
    Drawable getWhiteFlagDrawable() {
        return whiteFlagDrawable;
    }

    public void setState(Status status) {
        this.state = status;

        // The preference is read on every call, so a change shows the next time the state is set.
        boolean alternateColor = Preferences.getPreferences(getContext()).useAlternateColor();
        switch (this.state) {
            case ACTIVE:
                // The active icon is the same red flag whatever the alternate color setting.
                setImageDrawable(activeDrawable);
                setContentDescription(getResources().getString(R.string.accessibility_flag_complete));
                break;
            case COMPLETE:
                setImageDrawable(alternateColor ? completeWhiteDrawable : completeDrawable);
                setContentDescription(getResources().getString(R.string.accessibility_flag_delete_flag));
                break;
            case CLEARED:
                setImageDrawable(alternateColor ? clearedWhiteDrawable : clearedDrawable);
                setContentDescription(getResources().getString(R.string.accessibility_flag_todo));
                break;
            case UNSUPPORTED:
                // Clears the image but leaves the previous content description in place.
                setImageDrawable(null);
                break;
        }
    }
}
