/*
 * Shows a message's time line and its priority marker, driven by a Params holder. A caller fills
 * Params through its setters and passes it to configure, which finds the child views with ids time
 * and important_icon, so the layout must be inflated first. A scheduled message gets the
 * scheduled-send text in the accent color with a clock drawable at its start. Any other message
 * gets a relative time span in the view's own default colors with no drawable, and the priority
 * icon is updated last in both cases.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.schedule.SchedulingTextUtils;
import com.velnenor.email.utils.EmailThemes;

public class MessageViewTime extends LinearLayout {

    /**
     * Mutable input for configure; its defaults mean not scheduled, time 0 and NORMAL importance,
     * so unset fields still produce a valid display.
     */
    public static class Params {

        public enum IMPORTANCE {
            LOW,
            NORMAL,
            HIGH
        }

        private boolean mScheduled = false;
        private long mScheduledTime = 0;
        private long mTime = 0;
        private IMPORTANCE mImportance = IMPORTANCE.NORMAL;

        public void setImportance(IMPORTANCE importance) {
            mImportance = importance;
        }

        /**
         * Timestamp in milliseconds, as DateUtils expects, shown only when the message is not
         * scheduled.
         */
        public void setSTime(long time) {
            mTime = time;
        }

        public void setScheduled(boolean scheduled) {
            mScheduled = scheduled;
        }

        /**
         * Time passed to SchedulingTextUtils, used only when the scheduled flag is set.
         */
        public void setScheduledTime(long scheduledTime) {
            mScheduledTime = scheduledTime;
        }
    }

    /**
     * Text colors of the time view as they were on the first configure, kept so the accent tint of
     * a scheduled message can be undone later.
     */
    private ColorStateList mDefaultTimeColors;

    public MessageViewTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageViewTime(Context context) {
        super(context);
    }

    /**
     * LOW and HIGH show the icon with their own drawable and a start padding from their own
     * dimension, with the other three paddings set to zero; NORMAL uses GONE so the icon takes no
     * space.
     */
    private void setImportanceIcon(Params.IMPORTANCE importance) {
        ImageView importantDrawable = (ImageView) findViewById(R.id.important_icon);
        switch (importance) {
            case LOW:
                importantDrawable.setVisibility(View.VISIBLE);
                importantDrawable.setImageResource(R.drawable.email_maillist_priority_low);
                importantDrawable.setPadding(
                        getResources().getDimensionPixelSize(
                                R.dimen.message_view_low_priority_drawable_padding), 0, 0, 0);
                break;
            case NORMAL:
                importantDrawable.setVisibility(View.GONE);
                break;
            case HIGH:
                importantDrawable.setVisibility(View.VISIBLE);
                importantDrawable.setImageResource(R.drawable.email_maillist_priority_high);
                importantDrawable.setPadding(
                        getResources().getDimensionPixelSize(
                                R.dimen.message_view_high_priority_drawable_padding), 0, 0, 0);
                break;
        }
    }

    private void setScheduledIcon(Context context, TextView view) {
        Resources resources = context.getResources();
        // Loaded against the context theme so theme attributes inside the drawable resolve.
        Drawable drawable = resources.getDrawable(
                R.drawable.ic_schedule_accent_16dp, context.getTheme());
        view.setCompoundDrawablePadding(
                resources.getDimensionPixelSize(R.dimen.schedule_drawable_padding));
        // Relative variant puts the clock at the start side, which is the left in left-to-right
        // layouts and the right in right-to-left ones.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    private void setScheduledTime(Context context, TextView view, long scheduledTime) {
        view.setText(SchedulingTextUtils.getScheduledText(context, scheduledTime));
        view.setTextColor(EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT));
    }

    private void setTime(Context context, TextView view, long time) {
        // Phrased relative to the current time.
        view.setText(DateUtils.getRelativeTimeSpanString(context, time).toString());
    }

    public void configure(Context context, Params params) {
        TextView timeTextView = (TextView) findViewById(R.id.time);
        // Captured only once: a later call made after a scheduled configure would otherwise record
        // the accent color as the default.
        if (mDefaultTimeColors == null) {
            mDefaultTimeColors = timeTextView.getTextColors();
        }
        if (params.mScheduled) {
            setScheduledTime(context, timeTextView, params.mScheduledTime);
            setScheduledIcon(context, timeTextView);
        } else {
            setTime(context, timeTextView, params.mTime);
            // Both the color and the drawable are reset because the same view may have been
            // configured as scheduled before.
            timeTextView.setTextColor(mDefaultTimeColors);
            timeTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        setImportanceIcon(params.mImportance);
    }

}
