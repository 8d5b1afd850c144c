/*
 * Draws one row of the message list, for either a single message or a thread header. Most of the
 * row is painted straight onto the canvas; only the selection checkbox and the star, flag and
 * schedule indicators are real child views. bindMessage or bindThread copies a cursor row into
 * fields, and then bindViews picks the line texts, paints and child visibility and builds a
 * LayoutConfig. onMeasure turns that config and the width into cached coordinates, lays out the
 * text and places the children, and onDraw paints from those coordinates, so the call order must
 * be bind, then measure, then draw. Icons, typefaces and colors are static fields shared by every
 * row and are loaded by init while stylesLoaded is true.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Layout.Alignment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.annotations.VisibleForTesting;
import com.sonyericsson.email.utils.ThreadCursor;
import com.sonyericsson.email.utils.Utilities;
import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.ResourceHelper;
import com.velnenor.email.SomcDateUtil;
import com.velnenor.email.activity.setup.GeneralPreferences;
import com.velnenor.email.utils.EmailThemes;
import com.velnenor.email.view.ExpandableListItem;
import com.velnenor.emailcommon.utility.TextUtilities;
import com.velnenor.emailcommon.utility.Utility;

import java.text.Bidi;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * View corresponding to a single item (a.k.a. row) in the Message List.
 *
 * Handles support for selecting, starring, drawing and updating a message list item (a.k.a a row)
 * Optimization is achieved by:
 * 1) Using paints instead of views
 * 2) Calculating layout parameters only once and saving them in a cache
 * 3) Using a single view for an item
 *
 */
public class MessageListItem extends ExpandableListItem {

    /**
     * Icon bitmaps shared by all rows. They stay null until the first item runs init, and are
     * reloaded only after resetStyles.
     */
    private static Bitmap inviteIcon;
    private static Bitmap priorityLowIcon;
    private static Bitmap priorityHighIcon;
    private static Bitmap attachmentCollapsedIcon;
    private static Bitmap attachmentExpandedIcon;
    private static Bitmap replyIcon;
    private static Bitmap forwardIcon;
    private static Bitmap replyForwardIcon;
    private static Bitmap starCollapsedIcon;
    private static Bitmap starExpandedIcon;
    private static Bitmap flagCollapsedIcon;
    private static Bitmap flagExpandedIcon;
    private static Bitmap signatureFailureIcon;
    private static Bitmap signatureFailureExpandedIcon;
    private static Bitmap signatureSuccessIcon;
    private static Bitmap signatureSuccessExpandedIcon;
    private static Bitmap decryptedFailureIcon;
    private static Bitmap decryptedFailureExpandedIcon;
    private static Bitmap encryptedIcon;
    private static Bitmap encryptedExpandedIcon;

    private static Bitmap scheduleIcon;
    private static Bitmap scheduleExpandedIcon;

    /**
     * Both typefaces are created from the same font family string; getTypeface returns the bold
     * one for unread rows.
     */
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;

    /**
     * ALIGN_OPPOSITE when the locale is right-to-left, otherwise ALIGN_NORMAL; getTextAlignment
     * compares each text's own direction against this value.
     */
    private static Alignment textAlignment;

    /**
     * Resolved from the theme's textColorPrimary in init, falling back to 0 when the attribute
     * gives no color.
     */
    private static int primaryTextColor;

    private static int secondaryTextColor;

    /**
     * Read once in init and shared. drawIcon and layoutTimestamp use it to decide which side the
     * timestamp sits on and which way the icons grow from it.
     */
    private static boolean isRtl;

    /**
     * The theme's horizontal divider, drawn under collapsed rows that are not swipe-highlighted
     * and have showDivider set.
     */
    private static Drawable dividerDrawable;

    /**
     * Merged into the drawable state of unread rows so the background selector can style them.
     */
    private static final int[] stateUnreadAttrs = new int[] {
        R.attr.state_unread
    };

    /**
     * Merged into the drawable state while a thread header is expanded.
     */
    private static final int[] stateExpandedHeaderAttrs = new int[] {
        R.attr.state_expanded_header
    };

    /**
     * True means the shared styles still need loading: init loads them and clears the flag, and
     * resetStyles sets it again.
     */
    protected static boolean stylesLoaded = true;
    /**
     * Shared paints configured once in init: accent for the thread divider and highlight bar,
     * white anti-aliased fill for an expanded thread circle, and an accent stroke for a collapsed
     * one.
     */
    protected static final Paint accentPaint = new Paint();
    protected static final Paint whitePaint = new Paint();
    protected static final Paint threadCirclePaint = new Paint();
    /**
     * Set in bindViews from the checkbox preference, or forced on while the adapter is in
     * select-all mode.
     */
    private boolean checkBoxVisible;
    private boolean hasInvite;
    /**
     * Cursor column 0 for messages, or the thread cursor's current id for thread headers.
     */
    long messageId;
    private int position;
    /**
     * Number of snippet lines to draw. It starts from the preview-rows preference, and bindViews
     * raises it to 1 for expanded thread headers and for unread threads with a value of 0. At 0
     * the third line is neither laid out nor drawn.
     */
    private int snippetLines;
    /**
     * Rebuilt on every bindViews. onMeasure stores the width in it, and layoutThirdLine may lower
     * its snippet line count.
     */
    private MessageListItemCache.LayoutConfig layoutConfig;

    /**
     * The date utils for the date format.
     */
    private SomcDateUtil dateUtil;
    /**
     * Holds either the regular checkbox or, for an expanded thread header, the inverse one; its
     * click listener toggles selection for the whole row.
     */
    private FrameLayout checkBoxContainer;
    private CheckBox checkBox;
    private CheckBox threadHeaderCheckBox;
    /**
     * Holds the star checkbox, the flag and the schedule icon, of which bindViews makes only one
     * visible.
     */
    private FrameLayout smallIndicatorsContainer;
    private CheckBox starCheckBox;
    private Flag flag;
    // The image view to display schedule item
    private ImageView scheduleIconView;
    /**
     * timestampX and timestampWidth are computed in layoutTimestamp and read by drawIndicators to
     * anchor the icon row.
     */
    private int timestampX;
    private int timestampWidth;
    /**
     * X position that centers the thread count text inside the thread circle, computed in
     * layoutThreadCount.
     */
    private int threadCountX;
    /**
     * Pixels kept free at the end of the first line for indicator icons, chosen by
     * computeEndPadding from the icon count.
     */
    private int endPadding;
    /**
     * Subtracted from the second line's ellipsize width; it is nonzero only for thread headers.
     */
    private int rightPadding;
    /**
     * Width of the letter "l" at each line's text size, or -1 while unmeasured. truncateToWidth
     * uses it as a cheap upper bound on how many characters could fit.
     */
    private float firstLineCharWidth;
    private float secondLineCharWidth;
    private float thirdLineCharWidth;
    /**
     * Text layouts rebuilt in onMeasure through layoutTexts. The second layout is skipped while
     * expanded, and the third is skipped when snippetLines is 0.
     */
    private StaticLayout firstLineLayout;
    private StaticLayout secondLineLayout;
    private boolean isStarred;
    // If the item is checked
    private boolean isChecked;
    private boolean isReplied;
    private boolean isForwarded;
    private boolean hasAttachment;
    // The bitmask flags of the message
    private int messageFlags;
    // The security flags that include signature and encryption data.
    private int securityFlags;
    /**
     * Defaults to 1, which draws no priority icon; bindThread resets it to 1 for thread headers.
     */
    private int importance = 1;
    /** Scheduled time */
    private long scheduleTime;
    // Time stamp
    private long timestamp;
    /**
     * Address lists read from the cursor and only handed on through getInfo.
     */
    private String toList;
    private String fromList;
    private CharSequence senderName;
    private CharSequence subject;
    private CharSequence snippetText;
    private ResourceHelper resourceHelper;
    /**
     * Assigned in bindMessage. The click listeners, bindViews and bindThread all call into it.
     */
    private MessagesAdapter adapter;
    /**
     * Null when account colors are off; otherwise it paints the color chip in onDraw and marks the
     * LayoutConfig as having a chip.
     */
    private Paint accountColorPaint;
    // The time stamp text
    private CharSequence timestampText = "";
    /**
     * Thread size rendered as decimal text for the thread circle.
     */
    private String threadCountText;
    private int unreadCount;
    /**
     * highlighted draws the accent bar in onDraw; highlightedBySwipe replaces the divider with the
     * accent thread divider. bindMessage clears both flags.
     */
    private boolean highlighted;
    private boolean highlightedBySwipe;

    /**
     * Is this item a thread header
     */
    private boolean isThread;
    private boolean isExpanded;
    /**
     * Null for single messages; for thread headers it holds the adapter's item ids at this
     * position, and its length is announced for accessibility.
     */
    private long[] childIds = null;
    long mailboxId;
    /**
     * Built in layoutThirdLine. getAccessibilityText reads its last line end so that only the
     * visible part of the snippet is spoken.
     */
    private StaticLayout thirdLineLayout;
    private CharSequence firstLineText;
    private CharSequence secondLineText;
    private CharSequence thirdLineText;
    /**
     * Set by the owner of the row; it only matters for collapsed rows that are not highlighted by
     * a swipe.
     */
    public boolean showDivider;
    /**
     * Capabilities passed into bindMessage; bindThread forces canSchedule to false.
     */
    protected boolean canMove;
    protected boolean canMarkRead;
    protected boolean canSchedule;
    /**
     * While true, taps on the checkbox or the indicators show a toast instead of changing the
     * message.
     */
    protected boolean isServerSearch;
    /**
     * Comes from cursor column 6 for messages; for threads it is true when no message in the
     * thread is unread.
     */
    protected boolean isRead;
    /* The scheduled flag caption. */
    protected int scheduleState;

    /**
     * The amount that the view is currently swiped. Tracked here so that we can draw the background
     * (including divider) appropriately.
     */
    protected float swipeOffset;
    protected boolean flagOverride;

    /**
     * The cached coordinates of the item's elements.
     */
    @VisibleForTesting
    public MessageListItemCoordinates layoutCoordinates;
    /**
     * Each row has its own text paints. Their text sizes are set from the coordinates in each
     * layout method, and their typefaces and colors are set in bindViews.
     */
    private final TextPaint timestampPaint = new TextPaint();
    private final TextPaint firstLinePaint = new TextPaint();
    private final TextPaint secondLinePaint = new TextPaint();
    private final TextPaint thirdLinePaint = new TextPaint();
    private final TextPaint threadCountPaint = new TextPaint();

    /**
     * The set which hold the mailbox types which the small indicators should be hidden for.
     */
    private Set<Integer> hiddenIndicatorTypes = new HashSet<>(Arrays.asList(Integer.valueOf(3),
            Integer.valueOf(6)));

    public MessageListItem(Context context) {
        super(context);
        // init must run in the constructor because it creates the child views that binding and
        // measuring rely on.
        init(context);
    }

    private static int getSecondLinePadding(Context context, boolean isThreadHeader) {
        // Extra second-line padding applies to thread headers only; all other rows get 0.
        return isThreadHeader ? context.getResources().getDimensionPixelSize(R.dimen.list_item_second_line_padding_when_thread_header) : 0;
    }

    private int drawIcon(Canvas canvas, int right, int iconTop, Bitmap icon) {
        // In LTR the icon's left edge is the given x minus its width, and that left edge is
        // returned, so icons stack leftwards; for example x 300 and width 24 draws at 276 and
        // returns 276. In RTL the icon starts at x and x plus its width is returned, so icons
        // stack rightwards.
        if (!isRtl) {
            right -= icon.getWidth();
        }
        canvas.drawBitmap(icon, right, iconTop, null);
        return (isRtl) ? right + icon.getWidth() : right;
    }

    private Alignment getTextAlignment(CharSequence text) {
        // Picks the alignment so that text appears on its own natural side whatever the locale:
        // pure LTR text in an RTL locale, or pure RTL text in an LTR locale, gets ALIGN_OPPOSITE.
        // Mixed text is judged by its first character that is neither a digit nor whitespace, and
        // mixed text with no such character stays ALIGN_NORMAL.
        Bidi bidi = new Bidi(text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        boolean isTextLeftToRight = bidi.isLeftToRight();
        boolean isTextMixed = bidi.isMixed();
        // Bidi reports mixed text as neither left-to-right nor right-to-left, so this is true only
        // when every run is right-to-left.
        boolean isTextRightToLeft = !isTextLeftToRight && !isTextMixed;

        Alignment alignment = Alignment.ALIGN_NORMAL;
        if ((isTextLeftToRight && textAlignment.equals(Alignment.ALIGN_OPPOSITE))
          || (isTextRightToLeft && textAlignment.equals(Alignment.ALIGN_NORMAL))) {
            alignment = Alignment.ALIGN_OPPOSITE;
        } else if (isTextMixed) {
            int firstNonDigit = findFirstNonDigitIndex(text);
            if (firstNonDigit == -1) {
                return alignment;
            }
            String stringFirstChar = Character.toString(text.charAt(firstNonDigit));
            Bidi bidiFirstChar = new Bidi(stringFirstChar, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
            if ((bidiFirstChar.isLeftToRight() && textAlignment.equals(Alignment.ALIGN_OPPOSITE))
               || (bidiFirstChar.isRightToLeft() && textAlignment.equals(Alignment.ALIGN_NORMAL))) {
                alignment = Alignment.ALIGN_OPPOSITE;
            }
        }
        return alignment;
    }

    private static CharSequence truncateToWidth(CharSequence text, int width,
            float single) {
        // The count of "l"-wide characters that fit is an upper bound, because "l" is narrow. With
        // width 600 and single 6.0 the limit is 100, so a 250-character text is cut to its first
        // 100 characters while an 80-character text is returned unchanged. When single is 0 the
        // quotient becomes infinite and casts to Integer.MAX_VALUE, so the text is kept whole.
        int maxLetters = (int) (width / single);
        if (text.length() < maxLetters) {
            return text;
        }
        return text.subSequence(0, maxLetters);
    }

    private static CharSequence ellipsize(CharSequence text, TextPaint paint,
            int width) {
        // Cuts the text at the end with an ellipsis so that it fits the given pixel width.
        CharSequence ellipsized = TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END);
        return ellipsized;
    }

    static void resetStyles() {
        // Makes the next constructed item reload every shared icon, color, typeface and the RTL
        // flag, and also resets the swipe UI state.
        stylesLoaded = true;
        SwipeableOrganizeUI.resetState();
    }

    /**
     * Draws the timestamp and the indicator icons next to it.
     */
    private void drawIndicators(Canvas canvas) {
        // The baseline is dateTop minus the ascent, which is negative, so the top of the text
        // lands on dateTop.
        canvas.drawText(timestampText, 0, timestampText.length(), timestampX,
                    layoutCoordinates.dateTop -
                    layoutCoordinates.dateAscent, timestampPaint);

        // The icon row starts dateMarginStart away from the timestamp on the side facing the text.
        // Because each drawIcon call returns the next edge, the order of the blocks below is the
        // visual order outward from the timestamp: schedule, attachment, star, flag, priority,
        // invite, then security.
        int xPos = isRtl ? (timestampX + timestampWidth) +
                layoutCoordinates.dateMarginStart : timestampX - layoutCoordinates.dateMarginStart;
        Bitmap dstImage;
        if (scheduleState == 2) {
            dstImage = isExpanded ? scheduleExpandedIcon : scheduleIcon;
            xPos = drawIcon(canvas, xPos, layoutCoordinates.importanceTop, dstImage);
        }

        if (hasAttachment) {
            dstImage = isExpanded ? attachmentExpandedIcon : attachmentCollapsedIcon;
            xPos = drawIcon(canvas, xPos, layoutCoordinates.importanceTop, dstImage);
        }

        // Star and flag are drawn as bitmaps only for thread headers; single messages show them
        // through the child views, which bindViews hides for threads.
        if (isThread) {
            if (isStarred) {
                dstImage = isExpanded ? starExpandedIcon : starCollapsedIcon;
                xPos = drawIcon(canvas, xPos, layoutCoordinates.importanceTop, dstImage);
            }

            if (flag.getState().equals(Flag.Status.ACTIVE)) {
                dstImage = isExpanded ? flagExpandedIcon : flagCollapsedIcon;
                xPos = drawIcon(canvas, xPos, layoutCoordinates.importanceTop, dstImage);
            }
        }

        // 0 is low importance, 2 is high importance
        if (importance == 0) {
            xPos = drawIcon(canvas, xPos, layoutCoordinates.importanceTop, priorityLowIcon);
        } else if (importance == 2) {
            xPos = drawIcon(canvas, xPos, layoutCoordinates.importanceTop, priorityHighIcon);
        }

        if (hasInvite) {
            xPos = drawIcon(canvas, xPos, layoutCoordinates.importanceTop, inviteIcon);
        }

        // Both bits are tested independently, so a message can get an encrypted icon and a
        // signature icon side by side.
        boolean isEncrypted = (securityFlags & 0x10) != 0;
        boolean isSigned = (securityFlags & 2) != 0;

        // Covers unread messages that have security flags but neither the encrypted nor the signed
        // bit; this branch and the two below never both fire.
        if ((securityFlags != 0) && !isRead) {
            if (!isEncrypted && !isSigned) {
                dstImage = isExpanded ? decryptedFailureExpandedIcon : decryptedFailureIcon;
                xPos = drawIcon(canvas, xPos, layoutCoordinates.importanceTop, dstImage);
            }
        }

        if (isEncrypted) {
            // When bit 0x40 is set alongside the encrypted bit, the decrypted-failure icon is
            // drawn instead of the encrypted one.
            if ((securityFlags & 0x40) != 0) {
                dstImage = isExpanded ? decryptedFailureExpandedIcon : decryptedFailureIcon;
            } else {
                dstImage = isExpanded ? encryptedExpandedIcon : encryptedIcon;
            }
            xPos = drawIcon(canvas, xPos, layoutCoordinates.importanceTop, dstImage);
        }

        if (isSigned) {
            // When bit 8 is set the failure variant is drawn. This is the last icon in the row, so
            // its returned position is not kept.
            if ((securityFlags & 8) != 0) {
                dstImage = isExpanded ? signatureFailureExpandedIcon : signatureFailureIcon;
            } else {
                dstImage = isExpanded ? signatureSuccessExpandedIcon : signatureSuccessIcon;
            }
            drawIcon(canvas, xPos, layoutCoordinates.importanceTop, dstImage);
        }
    }

    private void setTexts(CharSequence messageSubject,
            CharSequence messageSnippetText, CharSequence messageSenderName) {
        subject = messageSubject;
        senderName = messageSenderName;
        snippetText = messageSnippetText;

        String emptyDesc = getResources().getString(R.string.message_is_empty_description);
        subject = TextUtils.isEmpty(subject) ? emptyDesc : TextUtilities.cleanDisplayText(subject.toString());
        senderName = TextUtils.isEmpty(senderName) ? "" : TextUtilities.cleanDisplayText(senderName.toString());
        snippetText = TextUtils.isEmpty(messageSnippetText) ? "" : messageSnippetText;
    }

    private void setHighlightedTexts(String filter, String senderName, String subject,
            String snippetText) {
        // Parameters come in sender, subject, snippet order, unlike setTexts. Each text is
        // converted to a String, which drops any spans, before matches of the filter are
        // highlighted in the accent color.
        setTexts(subject, snippetText, senderName);
        this.subject = TextUtilities.highlightText(this.subject.toString(), filter,
                UiUtilities.getAccentColor(mContext));
        this.snippetText = TextUtilities.highlightText(this.snippetText.toString(), filter,
                UiUtilities.getAccentColor(mContext));
        this.senderName = TextUtilities.highlightText(this.senderName.toString(), filter,
                UiUtilities.getAccentColor(mContext));
    }

    private int findFirstNonDigitIndex(CharSequence text) {
        // Returns -1 for null, empty or all-digit-and-whitespace text; for example "  42 abc"
        // returns 5.
        if (!TextUtils.isEmpty(text)) {
            for (int i = 0; i < text.length(); i++) {
                char character = text.charAt(i);
                if (!Character.isDigit(character) && !Character.isWhitespace(character)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static Typeface getTypeface(boolean isRead) {
        // Unread rows get bold text on the first and second lines.
        return isRead ? regularTypeface : boldTypeface;
    }

    private CheckBox createInverseCheckBox(int styleRes) {
        // The inverse theme styles the checkbox for an expanded thread header, and it is centered
        // within its container. Duplicating the parent state makes it follow the row's pressed and
        // checked look. Keeping it unfocusable and unclickable sends taps to the container's
        // listener instead.
        Context inverseWrapper = new ContextThemeWrapper(mContext,
                R.style.ApplicationWidget_Light_Checkbox_Inverse);
        CheckBox checkBox = new CheckBox(inverseWrapper, null, styleRes);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        checkBox.setLayoutParams(lp);
        checkBox.setDuplicateParentStateEnabled(true);
        checkBox.setFocusable(false);
        checkBox.setClickable(false);
        return checkBox;
    }

    private CheckBox createCheckBox(int styleRes) {
        // Unlike the inverse variant this one has no gravity, because onMeasure places it with
        // translations computed from the coordinates.
        CheckBox checkBox = new CheckBox(mContext, null, styleRes);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        checkBox.setLayoutParams(lp);
        checkBox.setDuplicateParentStateEnabled(true);
        checkBox.setFocusable(false);
        checkBox.setClickable(false);
        return checkBox;
    }

    private CheckBox createStarCheckBox(int styleRes) {
        CheckBox checkBox = new CheckBox(mContext, null, styleRes);
        // The 10dp top and start margin is converted to pixels for the current display, and the
        // box is scaled to 90 percent.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER;
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics()));
        lp.setMargins(margin, margin, 0, 0);
        checkBox.setLayoutParams(lp);
        checkBox.setButtonDrawable(R.drawable.message_list_item_star_checkbox);
        checkBox.setScaleX(0.9f);
        checkBox.setScaleY(0.9f);
        checkBox.setDuplicateParentStateEnabled(true);
        checkBox.setFocusable(false);
        checkBox.setClickable(false);
        return checkBox;
    }

    @NonNull
    private ImageView createScheduleIcon(Context context) {
        // Shown only when scheduleState is 1; onMeasure places it at the flag's position.
        ImageView view = new ImageView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_schedule_accent,
                context.getTheme()));
        view.setLayoutParams(lp);
        return view;
    }

    private void drawTexts(Canvas canvas) {
        // Each layout is drawn at its cached coordinates by translating inside a save and restore
        // pair. The second line is skipped while expanded because it was not laid out then.
        canvas.save();
        canvas.translate(layoutCoordinates.firstLineLeft,
                layoutCoordinates.firstLineTop);
        firstLineLayout.draw(canvas);
        canvas.restore();
        if (!isExpanded) {
            canvas.save();
            canvas.translate(layoutCoordinates.secondLineLeft, layoutCoordinates.secondLineTop);
            secondLineLayout.draw(canvas);
            canvas.restore();
        }
        if (snippetLines > 0) {
            canvas.save();
            canvas.translate(layoutCoordinates.snippetLeft, layoutCoordinates.snippetTop);
            thirdLineLayout.draw(canvas);
            canvas.restore();
        }
    }

    private Bitmap loadBitmap(int drawableId) {
        // Rasterizes a themed drawable at its intrinsic size so that onDraw can use drawBitmap.
        // Bitmap.createBitmap rejects a width or height of zero or less, so the drawable must
        // report a positive intrinsic size.
        Drawable result = getResources().getDrawable(drawableId, mContext.getTheme());
        int height = result.getIntrinsicHeight();
        int width = result.getIntrinsicWidth();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setBounds(0, 0, width, height);
        result.draw(new Canvas(bitmap));
        return bitmap;
    }

    private Drawable loadDividerDrawable() {
        // Resolves the theme's dividerHorizontal attribute to a resource id and loads that
        // drawable.
        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(
                android.R.attr.dividerHorizontal, value, true);
        Drawable divider = getContext().getDrawable(value.resourceId);
        return divider;
    }

    private void layoutTexts() {
        // The order matters: layoutThirdLine can replace layoutCoordinates, so the second line and
        // the thread count, laid out after it, use the recalculated values, while the timestamp
        // and first line use the coordinates from onMeasure.
        layoutTimestamp();
        layoutFirstLine();

        if (snippetLines > 0) {
            layoutThirdLine();
        }

        if (!isExpanded) {
            layoutSecondLine();
        }

        if (isThread) {
            layoutThreadCount();
        }
    }

    private void layoutFirstLine() {
        // The layout keeps the full width, but the text is ellipsized endPadding short of it so
        // the indicator icons have room. For example, width 500 with endPadding 72 ellipsizes the
        // text at 428 pixels.
        firstLinePaint.setTextSize(layoutCoordinates.firstLineTextSize);
        if (firstLineCharWidth == -1) {
            firstLineCharWidth = firstLinePaint.measureText("l");
        }
        firstLineText = truncateToWidth(firstLineText, layoutCoordinates.firstLineWidth,
                firstLineCharWidth);
        firstLineText = ellipsize(firstLineText, firstLinePaint,
                layoutCoordinates.firstLineWidth - endPadding);
        firstLineLayout = new StaticLayout(firstLineText, firstLinePaint,
                layoutCoordinates.firstLineWidth, getTextAlignment(firstLineText), 1.0f, 0.0f,
                false /* includepad */);
    }

    private CharSequence getAccessibilityText() {
        // Joins the visible texts with commas: first line, second line when collapsed, the snippet
        // up to the end of its last laid-out line, and the timestamp. Thread headers then add the
        // expanded or collapsed phrase with their child count, and unread single messages add the
        // unread label.
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(firstLineText)) {
            buffer.append(firstLineText + ", ");
        }
        if (!TextUtils.isEmpty(secondLineText) && !isExpanded) {
            buffer.append(secondLineText + ", ");
        }

        if (thirdLineLayout != null
                && !TextUtils.isEmpty(thirdLineText) && layoutConfig.getSnippetLines() > 0) {
            // getLineEnd of the last line is the count of characters the layout holds, so text
            // ellipsized or cut away is not read aloud.
            int endIndex = thirdLineLayout.getLineEnd(thirdLineLayout.getLineCount()-1);
            buffer.append(thirdLineText.subSequence(0, endIndex) + ", ");
        }
        if (!TextUtils.isEmpty(timestampText)) {
            buffer.append(timestampText);
        }

        int unreadresId  = -1;
        if (isThread && childIds != null) {
            unreadresId = isExpanded ? R.string.message_list_thread_expanded :
                R.string.message_list_thread_collapsed;
            String threadLength = String.format(getResources().getString(
                    unreadresId), childIds.length);
            buffer.append(", " + threadLength);
        } else  if (!isRead) {
            unreadresId = R.string.mailbox_name_display_unread;
            buffer.append(", " + getResources().getString(unreadresId));
        }

        return buffer.toString();
    }

    private void layoutSecondLine() {
        // A single line ellipsized at the end, rightPadding short of the full width. The paragraph
        // direction comes from the first strong character and falls back to LTR when there is
        // none.
        secondLinePaint.setTextSize(layoutCoordinates.secondLineTextSize);
        if (secondLineCharWidth == -1) {
            secondLineCharWidth = thirdLinePaint.measureText("l");
        }
        secondLineLayout = StaticLayout.Builder
                .obtain(secondLineText, 0, secondLineText.length(), secondLinePaint,
                        layoutCoordinates.secondLineWidth)
                .setAlignment(getTextAlignment(secondLineText))
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setLineSpacing(0.0f, 1.0f).setIncludePad(false)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setEllipsizedWidth(layoutCoordinates.secondLineWidth - rightPadding).setMaxLines(1)
                .build();
    }

    private void layoutThirdLine() {
        // The snippet is first cut to what could fit on every configured line (snippetWidth times
        // the line count), then laid out.
        thirdLinePaint.setTextSize(layoutCoordinates.snippetTextSize);
        if (thirdLineCharWidth == -1) {
            thirdLineCharWidth = thirdLinePaint.measureText("l");
        }
        thirdLineText = truncateToWidth(thirdLineText, layoutCoordinates.snippetWidth
                * layoutConfig.getSnippetLines(), thirdLineCharWidth);
        // One line is ellipsized by hand; several lines use the builder, which ellipsizes the last
        // line one text-size short of the width, so snippetWidth 600 at size 40 ellipsizes at 560.
        if (snippetLines == 1) {
            thirdLineText = ellipsize(thirdLineText, thirdLinePaint,
                    layoutCoordinates.snippetWidth);
            thirdLineLayout = new StaticLayout(thirdLineText, thirdLinePaint,
                                    layoutCoordinates.snippetWidth,
                                    getTextAlignment(thirdLineText), 1.0f, 0.0f, false);
        } else {
            thirdLineLayout = StaticLayout.Builder
                    .obtain(thirdLineText, 0, thirdLineText.length(), thirdLinePaint,
                            layoutCoordinates.snippetWidth)
                    .setAlignment(getTextAlignment(thirdLineText))
                    .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                    .setLineSpacing(0.0f, 1.0f).setIncludePad(false)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .setEllipsizedWidth(layoutCoordinates.snippetWidth - (int) thirdLinePaint.getTextSize()).setMaxLines(layoutConfig.getSnippetLines())
                    .build();
            // maxLines caps the count, so this only lowers it, for example from 3 to 1 for a short
            // snippet. onMeasure reads itemHeight after layoutTexts, so the row is measured with
            // the recalculated, shorter height.
            if (thirdLineLayout.getLineCount() != layoutConfig.getSnippetLines()) {
                layoutConfig.setSnippetLines(thirdLineLayout.getLineCount());
                // We have to re-calculate again as MessageListItem needs correct coordinates.
                layoutCoordinates = MessageListItemCache.getCoordinates(mContext, layoutConfig);
            }
        }
    }

    private void layoutTimestamp() {
        // Expanded thread headers draw the date in white. In RTL the text starts at dateLeft;
        // otherwise it ends at dateRight, so dateRight 700 with width 80 puts it at x 620.
        timestampPaint.setTextSize(layoutCoordinates.dateTextSize);
        int color = isExpanded ? Color.WHITE : secondaryTextColor;
        timestampPaint.setColor(color);
        timestampWidth = (int) timestampPaint.measureText(timestampText, 0, timestampText.length());
        timestampX = isRtl ? layoutCoordinates.dateLeft :
                layoutCoordinates.dateRight - timestampWidth;
    }

    private void layoutThreadCount() {
        // Centers the count in the circle using integer division: left 40, width 48 and text width
        // 14 give 40 + 24 - 7 = 57.
        threadCountPaint.setTextSize(layoutCoordinates.threadNumberTextSize);
        int textWidth = (int) threadCountPaint.measureText(threadCountText, 0,
                threadCountText.length());
        threadCountX = layoutCoordinates.threadCircleLeft +
                layoutCoordinates.threadCircleWidth / 2 - textWidth / 2;
    }

    private void computeEndPadding() {
        // Thread headers count the attachment, star and active flag; messages count the
        // attachment, invite and priority. The count therefore stays between 0 and 3, and every
        // value has a case.
        int count = 0;

        if (hasAttachment) {
            count++;
        }

        if (isThread) {
            if (isStarred) {
                count++;
            }
            if (flag.getState().equals(Flag.Status.ACTIVE)) {
                count++;
            }
        } else {
            if (hasInvite) {
                count++;
            }
            if (importance == 0
                    || importance == 2) {
                    count++;
            }
        }
        switch (count) {
            case 0:
                endPadding = getResources().getDimensionPixelSize(
                            R.dimen.list_item_first_line_padding_end_0);
                break;
            case 1:
                endPadding = getResources().getDimensionPixelSize(
                            R.dimen.list_item_first_line_padding_end_1);
                break;
            case 2:
                endPadding = getResources().getDimensionPixelSize(
                            R.dimen.list_item_first_line_padding_end_2);
                break;
            case 3:
                endPadding = getResources().getDimensionPixelSize(
                            R.dimen.list_item_first_line_padding_end_3);
                break;
        }
    }

    private void updateStarDescription() {
        // The description names the action a tap would perform, so it must be refreshed whenever
        // isStarred changes.
        int resId = isStarred ? R.string.remove_star_action : R.string.set_star_action;
        starCheckBox.setContentDescription(getResources().getString(resId));
    }

    private void setTimestamp(long newTimestamp) {
        // Recycled rows rebound with the same time skip reformatting. A first timestamp of 0
        // leaves the text empty, because it equals the field's initial value.
        if (timestamp != newTimestamp) {
            timestampText = dateUtil.formatDate(newTimestamp);
            timestamp = newTimestamp;
        }
    }

    /**
     * Initialize the data required for the view.
     */
    protected void init(Context context) {
        // This block loads the state shared by every row, so it runs for the first item and again
        // only after resetStyles.
        if (stylesLoaded) {
            int accentColor = EmailThemes.getThemeColor(getContext(),
                    EmailThemes.ThemeResource.COLOR_ACCENT);
            Resources res = context.getResources();
            // The locale direction is sampled here and kept until the next reload of the styles.
            isRtl = UiUtilities.isRtlLocale();
            textAlignment = isRtl ? Alignment.ALIGN_OPPOSITE : Alignment.ALIGN_NORMAL;
            accentPaint.setColor(accentColor);
            whitePaint.setColor(Color.WHITE);
            whitePaint.setAntiAlias(true);
            threadCirclePaint.setColor(accentColor);
            threadCirclePaint.setStyle(Paint.Style.STROKE);
            threadCirclePaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.list_item_thread_circle_stroke_width));
            threadCirclePaint.setAntiAlias(true);

            regularTypeface = Typeface.create(res.getString(R.string.roboto_regular), Typeface.NORMAL);
            boldTypeface = Typeface.create(res.getString(R.string.roboto_regular), Typeface.BOLD);

            // These three are decoded straight from resources, while the rest are rasterized
            // through loadBitmap with the current theme.
            inviteIcon = BitmapFactory.decodeResource(res, R.drawable.message_list_invite);
            priorityLowIcon =
                    BitmapFactory.decodeResource(res, R.drawable.email_maillist_priority_low);
            priorityHighIcon =
                    BitmapFactory.decodeResource(res, R.drawable.email_maillist_priority_high);

            replyIcon = loadBitmap(R.drawable.message_list_reply);
            forwardIcon = loadBitmap(R.drawable.message_list_forward);
            replyForwardIcon = loadBitmap(R.drawable.message_list_reply_forward);

            attachmentCollapsedIcon = loadBitmap(R.drawable.message_list_attachment_collapsed);
            attachmentExpandedIcon = loadBitmap(R.drawable.message_list_attachment_expanded);

            starCollapsedIcon = loadBitmap(R.drawable.message_list_star_collapsed);
            starExpandedIcon = loadBitmap(R.drawable.message_list_star_expanded);

            flagCollapsedIcon = loadBitmap(R.drawable.message_list_flag_collapsed);
            flagExpandedIcon = loadBitmap(R.drawable.message_list_flag_expanded);

            signatureFailureIcon = loadBitmap(R.drawable.message_list_signature_failure);
            signatureFailureExpandedIcon = loadBitmap(R.drawable.message_list_signature_failure_expanded);
            signatureSuccessIcon = loadBitmap(R.drawable.message_list_signature_success);
            signatureSuccessExpandedIcon = loadBitmap(R.drawable.message_list_signature_success_expanded);

            decryptedFailureIcon = loadBitmap(R.drawable.message_list_security_decrypted_failure);
            decryptedFailureExpandedIcon = loadBitmap(R.drawable.message_list_security_decrypted_failure_expanded);
            encryptedIcon = loadBitmap(R.drawable.message_list_security_encrypted);
            encryptedExpandedIcon = loadBitmap(R.drawable.message_list_security_encrypted_expanded);
            scheduleIcon = loadBitmap(R.drawable.message_list_schedule);
            scheduleExpandedIcon = loadBitmap(R.drawable.message_list_schedule_expanded);
            dividerDrawable = loadDividerDrawable();

            // Reads both theme text colors in one styled-attribute lookup; index 0 is primary and
            // index 1 is secondary. The TypedArray is recycled after use.
            TypedArray a = context
                    .obtainStyledAttributes(new int[] {
                            android.R.attr.textColorPrimary,
                            android.R.attr.textColorSecondary,
                            });
            primaryTextColor = a.getColor(0, 0);
            secondaryTextColor = a.getColor(1, 0);
            a.recycle();

            stylesLoaded = false;
        }

        // The rest of init is per instance and runs for every item.
        resourceHelper = ResourceHelper.getInstance(context);
        dateUtil = new SomcDateUtil(mContext);
        // The row and its containers are forced to left-to-right so the framework does not mirror
        // them; right-to-left placement comes from isRtl and the cached coordinates instead.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        // The check box that is shown in the list item if selected
        checkBoxContainer = new FrameLayout(mContext);
        checkBoxContainer.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        checkBox = createCheckBox(android.R.attr.checkboxStyle);
        checkBoxContainer.addView(checkBox);
        addView(checkBoxContainer);
        // A tap anywhere in the checkbox column toggles selection through the adapter. During a
        // server search it shows a toast instead.
        checkBoxContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isServerSearch) {
                    adapter.toggleChecked(MessageListItem.this);
                } else {
                    Utility.showToast(mContext, R.string.email_message_server_search_checkbox_click);
                }
            }
        });

        smallIndicatorsContainer = new FrameLayout(mContext);
        smallIndicatorsContainer.setId(R.id.message_list_item_small_indicators);
        smallIndicatorsContainer.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        starCheckBox = createStarCheckBox(android.R.attr.starStyle);
        flag = new Flag(mContext, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flag.setLayoutParams(lp);
        scheduleIconView = createScheduleIcon(context);
        smallIndicatorsContainer.addView(starCheckBox);
        smallIndicatorsContainer.addView(flag);
        smallIndicatorsContainer.addView(scheduleIconView);
        addView(smallIndicatorsContainer);

        // When flags are supported, a tap cycles the flag; otherwise it flips the star locally and
        // updates its description. Either way the adapter is told the current star and flag state.
        smallIndicatorsContainer.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isServerSearch) {
                    if (flag.isSupported()) {
                        flag.toggleState();
                    } else {
                        isStarred = !isStarred;
                        starCheckBox.setChecked(isStarred);
                        updateStarDescription();
                    }
                    adapter.notifyFlagChanged(MessageListItem.this, isStarred, flag.getState());
                } else {
                    Utility.showToast(mContext, R.string.email_message_server_search_flag_click);
                }
            }
        });


        // Paints start with the regular typeface; bindViews switches the first and second lines to
        // bold for unread rows.
        firstLinePaint.setAntiAlias(true);
        firstLinePaint.setTypeface(regularTypeface);

        secondLinePaint.setAntiAlias(true);
        secondLinePaint.setTypeface(regularTypeface);

        thirdLinePaint.setAntiAlias(true);
        thirdLinePaint.setTypeface(regularTypeface);

        timestampPaint.setAntiAlias(true);
        timestampPaint.setTypeface(regularTypeface);

        threadCountPaint.setAntiAlias(true);
        threadCountPaint.setTypeface(regularTypeface);
        // Takes the accent color that the shared block put on accentPaint.
        threadCountPaint.setColor(accentPaint.getColor());

        // -1 marks the character widths as unmeasured, so each layout method measures them once at
        // its own text size.
        firstLineCharWidth = -1;
        secondLineCharWidth = -1;
        thirdLineCharWidth = -1;

        // ViewGroups skip onDraw by default; clearing willNotDraw makes the painted content
        // appear.
        setBackgroundResource(R.drawable.list_item_selector);
        setWillNotDraw(false);
    }

    // Called if we are a single message and a data row changed.
    public void bindMessage(MessagesAdapter adapter, Cursor cursor, String constraint,
            boolean showAccountColor, boolean canMove, boolean canMarkRead, boolean canSchedule) {
        // Columns are read by fixed index, so the adapter's projection must keep this column
        // order.
        messageId = cursor.getLong(0);
        mailboxId = cursor.getLong(1);
        // Holds the previous expanded state; since this method always sets isExpanded to false, a
        // change happened exactly when this was true.
        boolean isExpandedChanged = isExpanded;
        snippetLines = Preferences.getPreferences(mContext).getMessagePreviewRows();
        position = cursor.getPosition();
        highlighted = false;
        isThread = false;
        isExpanded = false;
        childIds = null;
        highlightedBySwipe = false;
        this.canMove = canMove;
        this.canMarkRead = canMarkRead;
        this.canSchedule = canSchedule;
        // The adapter decides from the mailbox whether this row comes from a server search.
        isServerSearch = adapter.isExcluded(mailboxId);

        this.adapter = adapter;

        boolean isRowReadChanged;
        // The drawable state is refreshed below only when the read state or the expanded state
        // actually changed.
        boolean newRead = cursor.getInt(6) != 0;
        isRowReadChanged = newRead != isRead;
        isRead = newRead;
        isStarred = cursor.getInt(7) != 0;
        Flag.Status flagStatus =
                Flag.fromFlagValue(cursor.getInt(17));
        flag.setState(flagStatus);

        messageFlags = cursor.getInt(9);
        // The invite, replied, forwarded and attachment states each come from a separate bit of
        // the message flags.
        hasInvite = (messageFlags & 4) != 0;
        isReplied = (messageFlags & 0x40000) != 0;
        isForwarded = (messageFlags & 0x80000) != 0;
        hasAttachment = (messageFlags & 0x20000000) != 0;

        long newTimestamp = cursor.getLong(5);
        setTimestamp(newTimestamp);

        String displayString = cursor.getString(10);
        String displayName = Utilities.stripNewLines(cursor.getString(3), " ");
        String subject = Utilities.stripNewLines(cursor.getString(4), " ");
        // With a search constraint, matches are highlighted in all three texts; otherwise the
        // plain texts are used.
        if (TextUtils.isEmpty(constraint)) {
            setTexts(subject, displayString, displayName);
        } else {
            setHighlightedTexts(constraint, displayName, subject, displayString);
        }

        toList = cursor.getString(16);
        fromList = cursor.getString(15);

        securityFlags = cursor.getInt(14);

        long accountId = cursor.getLong(2);
        accountColorPaint = showAccountColor ? resourceHelper.getPaint(accountId) : null;

        // Set the message importance
        importance = cursor.getInt(11);

        // Set scheduled message caption type
        scheduleState = cursor.getInt(19);

        // Schedule time
        scheduleTime = cursor.getLong(18);

        if (isRowReadChanged || isExpandedChanged) {
            refreshDrawableState();
        }

        // A recycled row that last showed an expanded thread header may have had this checkbox
        // removed from its container, so it is put back.
        if (checkBox.getParent() == null) {
            checkBoxContainer.removeAllViews();
            checkBoxContainer.addView(checkBox);
        }
        bindViews();
    }

    // Called if we are a thread and a data row changed.
    public void bindThread(MessagesAdapter adapter, ThreadCursor cursor, String constraint, boolean showAccountColor) {
        // Thread headers take their ids and columns from the ThreadCursor. Single-message fields
        // such as the invite and priority are reset further down.
        messageId = cursor.getCurrentId();
        position = cursor.getPosition();
        snippetLines = Preferences.getPreferences(mContext).getMessagePreviewRows();

        isThread = true;
        canSchedule = false;

        String threadId = cursor.getString(21);
        // The adapter's match on the thread id decides whether this header shows as expanded.
        boolean exp = this.adapter.matchesSearch(threadId);

        boolean isExpandedChanged = exp != isExpanded;
        isExpanded = exp;

        // Column 25 is the thread size, turned into the text shown inside the thread circle.
        int size = cursor.getInt(25);
        threadCountText = "" + size;
        unreadCount = cursor.getUnreadCount();
        boolean isRowReadChanged;
        // A thread counts as read only when it has no unread messages.
        boolean newRead = unreadCount <= 0;
        isRowReadChanged = newRead != isRead;
        isRead = newRead;

        hasAttachment = (cursor.getInt(23) & 0x20000000) != 0;

        long newTimestamp = cursor.getLong(5);
        setTimestamp(newTimestamp);

        String displayName = Utilities.stripNewLines(cursor.getString(26), " ");
        long accountId = cursor.getLong(2);
        accountColorPaint = showAccountColor ? resourceHelper.getPaint(accountId) : null;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The unread count line gets its own text appearance, which differs between expanded and
        // collapsed headers, through a span over the whole string.
        if (unreadCount > 0) {
            SpannableString unreadText = new SpannableString(getResources().getQuantityString(
                            R.plurals.thread_number_of_unread_mail_in_thread, unreadCount,
                            unreadCount));
            unreadText.setSpan(new TextAppearanceSpan(mContext, isExpanded ?
                    R.style.unreadMailsInThreadExpanded : R.style.unreadMailsInThreadCollapsed),
                    0, unreadText.length(), 0);
            builder.append(unreadText);
        }

        // The current snippetText is appended only to collapsed headers, and only when there is
        // room: more than one preview row, or no unread line. With an unread line, two line breaks
        // put the snippet below it.
        if (!isExpanded && (snippetLines > 1 || unreadCount == 0)) {
            //add additional line breaks before snippet if unread text is showing
            builder.append(unreadCount > 0 ? "\n\n" + snippetText : snippetText);
        }
        // The span-bearing builder is passed as the snippet, and setTexts keeps it as is.
        setTexts(cursor.getString(12), builder, displayName);
        hasInvite = false;
        importance = 1;
        isReplied = false;
        isForwarded = false;
        isStarred = cursor.getInt(24) != 0;
        Flag.Status flagStatus =
                Flag.fromFlagValue(cursor.getInt(27));
        flag.setState(flagStatus);
        // Stored so that accessibility text can announce the number of messages in the thread.
        childIds = adapter.getItemIdsAtPosition(position);

        if (isRowReadChanged || isExpandedChanged) {
            refreshDrawableState();
        }

        // The inverse checkbox appears only on the bind where the header changes to expanded;
        // every other bind puts the regular checkbox back.
        checkBoxContainer.removeAllViews();
        if (isExpandedChanged && exp) {
            // Created lazily and kept for later binds of this view.
            if (threadHeaderCheckBox == null) {
                threadHeaderCheckBox = createInverseCheckBox(android.R.attr.checkboxStyle);
            }
            checkBoxContainer.addView(threadHeaderCheckBox);
            threadHeaderCheckBox.setChecked(this.adapter.isItemChecked(this));
        } else {
            checkBoxContainer.addView(checkBox);
        }
        bindViews();
    }

    public void setHighlighted(boolean highLight) {
        // Requires a prior bindViews, because it modifies the current layoutConfig, which the next
        // bind replaces. highlighted is always set to true; the argument only sets
        // highlightedBySwipe.
        layoutConfig.setIndented(true);
        highlighted = true;
        highlightedBySwipe = highLight;
    }

    protected void bindViews() {
        // The sender-above-subject preference swaps which text goes on the first and second lines.
        boolean senderAbovSubject = GeneralPreferences.getBooleanPreference(mContext,
                "SenderAboveSubject");

        checkBoxVisible = GeneralPreferences.getBooleanPreference(mContext,
                "messagelist_checkbox");
        checkBoxVisible = checkBoxVisible || adapter.isSelectAll();
        // Selection state comes from the adapter on every bind, because rows are recycled.
        isChecked = adapter.isItemChecked(this);
        checkBox.setChecked(isChecked);
        checkBoxContainer.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);

        // Exactly one of the star, flag and schedule views ends up visible: schedule when
        // scheduleState is 1, otherwise the flag if supported, otherwise the star.
        if (scheduleState == 1) {
            starCheckBox.setVisibility(View.GONE);
            flag.setVisibility(View.GONE);
            scheduleIconView.setVisibility(View.VISIBLE);
        } else {
            if (flag.isSupported()) {
                starCheckBox.setVisibility(View.GONE);
                flag.setVisibility(View.VISIBLE);
            } else {
                starCheckBox.setChecked(isStarred);
                updateStarDescription();

                flag.setVisibility(View.GONE);
                starCheckBox.setVisibility(View.VISIBLE);
            }
            scheduleIconView.setVisibility(View.GONE);
        }
        // The indicator container is hidden for thread headers and for adapter active positions
        // listed in hiddenIndicatorTypes.
        smallIndicatorsContainer.setVisibility(!isThread
                && !hiddenIndicatorTypes.contains(adapter.getActivePosition()) ? View.VISIBLE :
                        View.GONE);

        // If setting is set to sender above subject then when layout it
        // will choose the firstline object as sender instead of subject
        firstLineText = senderAbovSubject ? senderName : subject;
        firstLineText = Utilities.stripNewLinesAndTabs(firstLineText);
        // An expanded header draws its first line in white. The typeface is compared by identity
        // so it is only set when the read state changes it.
        int firstLineColor = isExpanded ? Color.WHITE : primaryTextColor;
        firstLinePaint.setColor(firstLineColor);
        Typeface firstTypeface = getTypeface(isRead);
        if (firstLinePaint.getTypeface() != firstTypeface) {
            firstLinePaint.setTypeface(firstTypeface);
        }

        // The second line gets whichever of sender and subject the first line did not use.
        secondLineText = senderAbovSubject ? subject : senderName;
        secondLineText = Utilities.stripNewLinesAndTabs(secondLineText);
        int secondLineColor = primaryTextColor;
        secondLinePaint.setColor(secondLineColor);
        Typeface secondTypeface = getTypeface(isRead);
        if (secondLinePaint.getTypeface() != secondTypeface) {
            secondLinePaint.setTypeface(secondTypeface);
        }

        thirdLineText = Utilities.stripNewLinesAndTabs(snippetText);
        thirdLinePaint.setColor(secondaryTextColor);

        // An expanded header always shows the subject first and a one-line snippet. A collapsed
        // unread thread with 0 preview rows gets one line so its unread count is visible.
        if (isThread) {
            if (isExpanded) {
                firstLineText = Utilities.stripNewLinesAndTabs(subject);
                snippetLines = 1;
            }

            if (snippetLines == 0 && unreadCount > 0) {
                snippetLines = 1;
            }

        }

        // computeEndPadding relies on the indicator fields set by the bind methods, so it must run
        // after them.
        computeEndPadding();
        rightPadding = getSecondLinePadding(getContext(), isThread);
        boolean isDeleteMessageDisplayed = GeneralPreferences.getBooleanPreference(mContext,
                "display_delete_message_dialog");
        // A fresh config is built on each bind. onMeasure adds the width, and the cache turns the
        // config into coordinates; rows are indented unless expanded.
        layoutConfig = new MessageListItemCache.LayoutConfig(snippetLines,
                !isExpanded /* isIndented */, checkBoxVisible,
                isReplied || isForwarded, accountColorPaint != null,
                !isThread, isDeleteMessageDisplayed);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * @return true if and only if the message item represents a thread
     */
    public boolean isThreadItem() {
        return isThread;
    }

    /**
     * Fills the event from the content description that onMeasure set. Returning true reports the
     * event as complete, so the children add nothing of their own.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        event.setClassName(getClass().getName());
        event.setPackageName(getContext().getPackageName());
        event.setEnabled(true);
        event.setContentDescription(getContentDescription());
        return true;
    }
    /**
     * For a thread the ids of the child messages are returned.
     * For a single message null is returned.
     * @return ids of corresponding list items
     */
    public long[] getChildIds() {
        return childIds;
    }

    @VisibleForTesting
    public Flag getEasFlag() {
        return flag;
    }

    @VisibleForTesting
    public CharSequence getFirstLineText() {
        return firstLineText;
    }

    public Bundle getInfo() {
        // Snapshot of the bound row for other screens; the key names must match what the reader of
        // the Bundle expects.
        Bundle b = new Bundle();
        b.putString("subject", subject != null ? subject.toString() : "");
        b.putString("fromList", fromList);
        b.putString("toList", toList);
        b.putBoolean("favorite", isStarred);
        b.putSerializable("flagStatus", flag.getState());
        b.putLong("time", timestamp);
        b.putInt("flags", messageFlags);
        b.putInt("importance", importance);
        b.putInt("security", securityFlags);
        b.putLong("scheduleTime", scheduleTime);
        b.putInt("scheduleFlags", scheduleState);
        b.putInt("centerX", getWidth() / 2);
        // The vertical center uses getTop, so it is in the parent's coordinates, while centerX is
        // half the row's own width.
        b.putInt("centerY", getTop() + getHeight() / 2);
        return b;
    }

    @VisibleForTesting
    public CheckBox getMessageItemCheckBox() {
        return checkBox;
    }

    @VisibleForTesting
    public CheckBox getMessageItemStarCheckBox() {
        return starCheckBox;
    }

    public int getPosition() {
        return position;
    }

    @VisibleForTesting
    public CheckBox getThreadHeaderCheckBox() {
        return threadHeaderCheckBox;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {

        final int[] drawableState;

        // One extra slot is reserved for each custom state merged below, because
        // mergeDrawableStates needs that room; an unread expanded header reserves 2.
        int extra = 0;
        if (!isRead) {
            extra++;
        }

        if (isExpanded) {
            extra++;
        }

        drawableState = super.onCreateDrawableState(extraSpace + extra);

        if (!isRead) {
            mergeDrawableStates(drawableState, stateUnreadAttrs);
        }

        if (isExpanded) {
            mergeDrawableStates(drawableState, stateExpandedHeaderAttrs);
        }

        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Everything drawn before the restore slides with the swipe. The child views are moved
        // separately through their translation, because they are not painted here.
        canvas.save();
        canvas.translate(swipeOffset, 0);

        checkBoxContainer.setTranslationX(swipeOffset + layoutCoordinates.checkboxContainerLeft);
        smallIndicatorsContainer.setTranslationX(
                swipeOffset + layoutCoordinates.starFlagContainerLeft);

        // Divider
        if (!highlightedBySwipe && !isExpanded) {
            if (showDivider) {
                // The divider's bounds are reset on every draw, because the drawable is shared by
                // all rows.
                dividerDrawable.setBounds(
                        layoutCoordinates.defaultDividerLeft,
                        layoutCoordinates.defaultDividerTop,
                        layoutCoordinates.defaultDividerLeft
                                + layoutCoordinates.defaultDividerWidth,
                        layoutCoordinates.defaultDividerTop
                                + layoutCoordinates.defaultDividerHeight);
                dividerDrawable.draw(canvas);
            }
        } else {
            // Expanded headers and swipe-highlighted rows draw an accent bar in place of the
            // divider.
            canvas.drawRect(layoutCoordinates.threadDividerLeft,
                    layoutCoordinates.threadDividerTop,
                    layoutCoordinates.threadDividerLeft
                    + layoutCoordinates.threadDividerWidth,
                    layoutCoordinates.threadDividerTop
                    + layoutCoordinates.threadDividerHeight,
                    accentPaint);
        }

        // Thread circle
        if (isThread) {
            // The circle is centered in its cached box with a radius of half its height: filled
            // white when expanded, an accent outline otherwise.
            canvas.drawCircle(layoutCoordinates.threadCircleLeft
                    + layoutCoordinates.threadCircleWidth / 2,
                    layoutCoordinates.threadCircleTop
                    + layoutCoordinates.threadCircleHeight
                    / 2,
                    layoutCoordinates.threadCircleHeight / 2,
                    isExpanded ? whitePaint : threadCirclePaint);
            // As with the timestamp, subtracting the negative ascent puts the top of the count
            // text at threadNumberTop.
            canvas.drawText(threadCountText, 0,
                    threadCountText.length(), threadCountX,
                    layoutCoordinates.threadNumberTop -
                    layoutCoordinates.threadNumberAscent,
                    threadCountPaint);
        }

        // Show reply/forward icons
        if (isReplied) {
            // Replied and forwarded together use a single combined icon rather than two.
            if (isForwarded) {
                canvas.drawBitmap(replyForwardIcon,
                        layoutCoordinates.replyStateLeft, layoutCoordinates.replyStateTop,
                        null);
            } else {
                canvas.drawBitmap(replyIcon, layoutCoordinates.replyStateLeft,
                        layoutCoordinates.replyStateTop, null);
            }
        } else if (isForwarded) {
            canvas.drawBitmap(forwardIcon, layoutCoordinates.replyStateLeft,
                    layoutCoordinates.replyStateTop, null);
        }

        drawIndicators(canvas);
        drawTexts(canvas);
        // The highlight bar and the account color chip are drawn after the restore, so they stay
        // fixed while the row is swiped.
        canvas.restore();

        // Draw highlight
        if (highlighted) {
            // The accent bar spans the full height of the indentation area.
            canvas.drawRect(layoutCoordinates.threadIndentationLeft, 0,
                    layoutCoordinates.threadIndentationLeft
                    + layoutCoordinates.threadIndentationWidth
                    , getHeight(), accentPaint);
        }

        if (accountColorPaint != null) {
            canvas.drawRect(layoutCoordinates.colorChipLeft, 0,
                    layoutCoordinates.colorChipLeft + layoutCoordinates.colorChipWidth, getHeight(), accountColorPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width comes from the parent. The height always comes from the cached
        // coordinates for this config and width.
        final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        layoutConfig.setWidth(viewWidth);
        layoutCoordinates = MessageListItemCache.getCoordinates(mContext, layoutConfig);
        // While the row is animating, the text layouts and child positions are left as they are;
        // only the coordinates and the measured size are updated.
        if (!isAnimating()) {
            // layoutTexts may replace layoutCoordinates, so the container sizes and positions
            // below read the possibly recalculated values.
            layoutTexts();
            setContentDescription(getAccessibilityText());

            checkBoxContainer.getLayoutParams().width = layoutCoordinates.checkboxContainerWidth;
            checkBoxContainer.getLayoutParams().height = layoutCoordinates.itemHeight;

            smallIndicatorsContainer.getLayoutParams().width = layoutCoordinates.starFlagContainerWidth;
            smallIndicatorsContainer.getLayoutParams().height = layoutCoordinates.itemHeight;
            checkBoxContainer.setTranslationX(swipeOffset + layoutCoordinates.checkboxContainerLeft);
            // Child offsets are relative to their container, which already sits at its cached left
            // edge, so the container's left is subtracted.
            checkBox.setTranslationX(layoutCoordinates.checkboxLeft
                    - layoutCoordinates.checkboxContainerLeft);
            checkBox.setTranslationY(layoutCoordinates.checkboxTop);

            smallIndicatorsContainer.setTranslationX(swipeOffset + layoutCoordinates.starFlagContainerLeft);
            starCheckBox.setTranslationX(layoutCoordinates.starLeft
                    - layoutCoordinates.starFlagContainerLeft);
            starCheckBox.setTranslationY(layoutCoordinates.starTop);

            flag.setTranslationX(layoutCoordinates.flagLeft
                    - layoutCoordinates.starFlagContainerLeft);
            flag.setTranslationY(layoutCoordinates.flagTop);
            scheduleIconView.setTranslationX(layoutCoordinates.flagLeft
                    - layoutCoordinates.starFlagContainerLeft);
            scheduleIconView.setTranslationY(layoutCoordinates.flagTop);
        }

        // Both dimensions are passed as EXACTLY, so the row is exactly the view width wide and
        // exactly the cached itemHeight tall.
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layoutCoordinates.itemHeight, MeasureSpec.EXACTLY));
    }

    @VisibleForTesting
    public void setServerSearchResults(boolean searchResults) {
        // Lets tests switch the server-search click behavior without binding a cursor.
        isServerSearch = searchResults;
    }

}
