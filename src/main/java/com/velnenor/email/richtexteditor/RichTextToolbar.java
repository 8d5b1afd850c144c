/*
 * Shows the compose screen's formatting bar and turns button taps, popup picks and Ctrl shortcuts
 * into requests sent to every registered RichTextToolbarEventListener. The toolbar does not apply
 * formatting itself. The editor reports the style at the cursor back through onTextStyleChanged,
 * which refreshes the size icon, the color indicator and the style toggles. onFinishInflate must
 * run before use, because it binds the child views and builds both popups. The current size and
 * color are kept as enum tags on the size selector and the color indicator, which the shortcuts
 * and popups read to know what is selected, and both popups share a base window that opens and
 * closes with a circular reveal.
 */
package com.velnenor.email.richtexteditor;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.ArraySet;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.common.annotations.VisibleForTesting;
import com.velnenor.email.R;
import com.velnenor.email.activity.UiUtilities;
import com.velnenor.email.richtexteditor.wrappers.ColorSpanWrapper;
import com.velnenor.email.richtexteditor.wrappers.SizeSpanWrapper;
import com.velnenor.email.richtexteditor.wrappers.SpanWrapper;
import com.velnenor.email.utils.EmailThemes;

import java.util.HashMap;
import java.util.Set;

/**
* Class for the rich text toolbar in compose.
*/
public class RichTextToolbar extends LinearLayout implements View.OnClickListener,
        RichEditText2.RichEditTextInterface {
    /**
     * Used for theme color and resource lookups, including from inside the popup classes.
     */
    private final Context context;
    private PopupWindow fontSizePopup;
    private PopupWindow fontColorPopup;
    private ImageView textSizeSelector;
    private ImageView selectedColorIndicator;
    private View fontColorSelector;
    private TextView boldButton;
    private TextView italicButton;
    private TextView underlineButton;
    /**
     * This flag and the next two record whether bold, italic and underline were non-default at the
     * cursor, as last reported through onTextStyleChanged.
     */
    private boolean boldActive;
    private boolean italicActive;
    private boolean underlineActive;

    /**
     * Every formatting request goes to each listener here; because this is a set, adding the same
     * listener twice registers it only once.
     */
    private Set<RichTextToolbarEventListener> eventListeners = new ArraySet<>();

    public RichTextToolbar(Context context) {
        super(context);
        this.context = context;
    }

    public RichTextToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Binds the text style buttons.
     */
    private void bindViews() {
        boldButton = (TextView) findViewById(R.id.style_bold);
        // The tag holds the plain spoken name so setButtonSelected can rebuild the content
        // description in both the on and off states.
        boldButton.setTag(getResources().getString(R.string.message_compose_toolbar_bold_description));
        boldButton.setOnClickListener(this);
        italicButton = (TextView) findViewById(R.id.style_italic);
        italicButton.setTag(getResources().getString(R.string.message_compose_toolbar_italic_description));
        italicButton.setOnClickListener(this);
        underlineButton = (TextView) findViewById(R.id.style_underline);
        underlineButton.setTag(getResources().getString(R.string.message_compose_toolbar_underline_description));
        underlineButton.setOnClickListener(this);
    }

    private void setItemEnabled(View item, boolean enable, float alpha) {
        item.setAlpha(alpha);
        item.setEnabled(enable);
    }

    /**
     * Shows a style toggle as on or off by swapping its background, text color and spoken
     * description. When on, the name stored in the tag by bindViews is wrapped in the
     * selected-item format string.
     */
    private void setButtonSelected(TextView view, boolean isSelected) {
        if (isSelected) {
            view.setBackgroundColor(EmailThemes.getThemeColor(context, EmailThemes.ThemeResource.COLOR_ACCENT));
            view.setTextColor(getResources().getColor(R.color.toolbar_button_text_selected, getContext().getTheme()));
            view.setContentDescription(String.format(getResources().getString(
                    R.string.message_compose_selected_toolbar_item_description), view.getTag()));
        } else {
            view.setBackgroundResource(R.drawable.custom_highlight_selector);
            view.setContentDescription((CharSequence) view.getTag());
            view.setTextColor(getResources().getColor(R.color.toolbar_button_text, getContext().getTheme()));
        }
    }

    /**
     * Initializes the font size selector and popup
     */
    private void initFontSizeSelector() {
        textSizeSelector = UiUtilities.findRequiredChildView(this, R.id.text_size_tool_selector);
        textSizeSelector.setOnClickListener(this);
        fontSizePopup = new FontSizePopupWindow();
        // Starting at MEDIUM means the selector's tag, which the shortcuts and the size popup
        // read, is set as soon as inflation finishes.
        setCurrentFontSize(FontSize.MEDIUM);
    }

    /**
     * Initializes the font color selector and popup
     */
    private void initFontColorSelector() {
        fontColorSelector = UiUtilities.findRequiredChildView(this, R.id.font_color_tool_selector);
        selectedColorIndicator = UiUtilities.findRequiredChildView(this, R.id.selected_color_indicator);
        fontColorSelector.setOnClickListener(this);
        fontColorPopup = new FontColorPopupWindow();
        // Starting at BLACK gives the indicator a tag before the color popup or the editor ever
        // reads it.
        setCurrentFontColor(FontColor.BLACK);
    }

    private void setCurrentFontColor(FontColor selectedColor) {
        // MULTIPLY tints the indicator image with the chosen color's value.
        selectedColorIndicator.setColorFilter(selectedColor.getColor(context),
                PorterDuff.Mode.MULTIPLY);
        String contentDescription = String.format(getResources().getString(
                R.string.message_compose_selected_color_description), selectedColor.getName(context));
        selectedColorIndicator.setContentDescription(contentDescription);
        // This tag is the toolbar's record of the current color. FontColorPopupWindow compares it
        // by identity, which works because enum constants are single instances.
        selectedColorIndicator.setTag(selectedColor);
    }

    private void setCurrentFontSize(FontSize selectedFontSize) {
        textSizeSelector.setImageResource(selectedFontSize.mDrawableResId);
        String contentDescription = String.format(getResources().getString(
                R.string.message_compose_selected_fontsize_description), selectedFontSize.getName(context));
        textSizeSelector.setContentDescription(contentDescription);
        // This tag is the toolbar's record of the current size. handleKeyShortcut reads it to step
        // one size up or down, and FontSizePopupWindow reads it to highlight the current row.
        textSizeSelector.setTag(selectedFontSize);
    }

    @VisibleForTesting
    void notifyFontColor(FontColor fontColor) {
        // The request is passed on unchanged. Apart from initialization, the toolbar's display
        // changes only when the editor answers through onTextStyleChanged.
        for (RichTextToolbarEventListener listener : eventListeners) {
            listener.onFontColorChanged(fontColor);
        }
    }

    @VisibleForTesting
    void notifyFontSize(FontSize fontSize) {
        for (RichTextToolbarEventListener listener : eventListeners) {
            listener.onFontSizeChanged(fontSize);
        }
    }

    @VisibleForTesting
    void notifyFontStyle(FontStyle fontStyle) {
        for (RichTextToolbarEventListener listener : eventListeners) {
            listener.onFontStyleChanged(fontStyle);
        }
    }

    public void addEventListener(RichTextToolbarEventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Basic keyboard shortcut handling for font styling.
     * @param keyCode The keyCode of the event
     * @param event The event
     * @return False for an unhandled key pressed with Ctrl, true otherwise.
     */
    public boolean handleKeyShortcut(int keyCode, KeyEvent event) {
        // Only Ctrl combinations are interpreted; letters toggle styles, plus or minus keys step
        // the size, and digits pick colors.
        if (event.isCtrlPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_B:
                    notifyFontStyle(FontStyle.BOLD);
                    break;
                case KeyEvent.KEYCODE_U:
                    notifyFontStyle(FontStyle.UNDERLINE);
                    break;
                case KeyEvent.KEYCODE_I:
                    notifyFontStyle(FontStyle.ITALIC);
                    break;
                case KeyEvent.KEYCODE_PLUS:
                case KeyEvent.KEYCODE_RIGHT_BRACKET:
                case KeyEvent.KEYCODE_NUMPAD_ADD:
                    // Steps one size up: SMALL goes to MEDIUM and MEDIUM goes to LARGE. At LARGE
                    // nothing is sent, but the key still counts as handled.
                    FontSize currentSize = (FontSize) textSizeSelector.getTag();
                    if (currentSize == FontSize.SMALL) {
                        notifyFontSize(FontSize.MEDIUM);
                    } else if (currentSize == FontSize.MEDIUM) {
                        notifyFontSize(FontSize.LARGE);
                    }
                    break;
                case KeyEvent.KEYCODE_MINUS:
                case KeyEvent.KEYCODE_LEFT_BRACKET:
                case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                    // Steps one size down: LARGE goes to MEDIUM and MEDIUM goes to SMALL. At SMALL
                    // nothing is sent, but the key is still reported as handled.
                    currentSize = (FontSize) textSizeSelector.getTag();
                    if (currentSize == FontSize.MEDIUM) {
                        notifyFontSize(FontSize.SMALL);
                    } else if (currentSize == FontSize.LARGE) {
                        notifyFontSize(FontSize.MEDIUM);
                    }
                    break;
                // Ctrl with a digit from 1 to 8 picks a color directly, with no popup shown.
                case KeyEvent.KEYCODE_1:
                    notifyFontColor(FontColor.BLACK);
                    break;
                case KeyEvent.KEYCODE_2:
                    notifyFontColor(FontColor.GRAY);
                    break;
                case KeyEvent.KEYCODE_3:
                    notifyFontColor(FontColor.RED);
                    break;
                case KeyEvent.KEYCODE_4:
                    notifyFontColor(FontColor.GREEN);
                    break;
                case KeyEvent.KEYCODE_5:
                    notifyFontColor(FontColor.DKBLUE);
                    break;
                case KeyEvent.KEYCODE_6:
                    notifyFontColor(FontColor.BLUE);
                    break;
                case KeyEvent.KEYCODE_7:
                    notifyFontColor(FontColor.ORANGE);
                    break;
                case KeyEvent.KEYCODE_8:
                    notifyFontColor(FontColor.PINK);
                    break;
                // Any other Ctrl combination is returned to the caller as unhandled.
                default:
                    return false;
            }
            return true;
        }
        // A key pressed without Ctrl is reported as handled, and no notification is sent.
        return true;
    }

    @Override
    public void onClick(View v) {
        // The two selector buttons choose a popup and its anchor, then fall through to
        // showAsDropDown. The style buttons notify and return, so p is used only after one of the
        // selector cases has set it.
        PopupWindow p = null;
        View source = null;
        switch (v.getId()) {
            case R.id.font_color_tool_selector:
                p = fontColorPopup;
                source = fontColorSelector;
                break;
            case R.id.text_size_tool_selector:
                p = fontSizePopup;
                source = textSizeSelector;
                break;
            case R.id.style_bold:
                notifyFontStyle(FontStyle.BOLD);
                return;
            case R.id.style_italic:
                notifyFontStyle(FontStyle.ITALIC);
                return;
            case R.id.style_underline:
                notifyFontStyle(FontStyle.UNDERLINE);
                return;
            default:
                return;
        }
        p.showAsDropDown(source);
    }

    @Override
    protected void onFinishInflate() {
        // Child views exist only after inflation, so binding and popup creation happen here rather
        // than in the constructors.
        super.onFinishInflate();
        bindViews();
        initFontSizeSelector();
        initFontColorSelector();
    }

    @Override
    public void onTextStyleChanged(SpanWrapper[] spans) {
        // The spans array is read by position: 0 is size, 1 is color, 2 is bold, 3 is italic and 4
        // is underline. Size and color are converted by ordinal, so the wrapper enums must list
        // their values in the same order as FontSize and FontColor. For example, a wrapper size
        // with ordinal 2 becomes FontSize.values()[2].
        setCurrentFontSize(FontSize.values()[((SizeSpanWrapper) spans[0]).getSizes().ordinal()]);
        setCurrentFontColor(FontColor.values()[((ColorSpanWrapper) spans[1]).getColors().ordinal()]);

        // update bold, italic and underline toggles
        setButtonSelected(boldButton, !spans[2].isDefault());
        setButtonSelected(italicButton, !spans[3].isDefault());
        setButtonSelected(underlineButton, !spans[4].isDefault());
        // The flags mirror the toggle states just drawn, using the same default checks.
        boldActive = !spans[2].isDefault();
        italicActive = !spans[3].isDefault();
        underlineActive = !spans[4].isDefault();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // When disabled, items stay visible at 30% opacity and stop taking clicks.
        float alpha = enabled ? 1 : 0.3f;
        setItemEnabled(boldButton, enabled, alpha);
        setItemEnabled(italicButton, enabled, alpha);
        setItemEnabled(underlineButton, enabled, alpha);
        setItemEnabled(textSizeSelector, enabled, alpha);
        setItemEnabled(fontColorSelector, enabled, alpha);
    }

    /**
     * Base popup: its content is built once in the constructor, it opens over its toolbar button
     * with a growing circular reveal, and it closes with the reverse reveal.
     */
    private abstract class ToolBarPopupWindow extends PopupWindow {

        private Handler handler = new Handler();

        // Blocks reopening for a short time after an outside touch dismissed the popup.
        private boolean ready = true;
        /**
         * Computed when the popup opens and reused by dismiss, so the closing animation shrinks
         * toward the same point the opening grew from.
         */
        int[] revealCenter = new int[2];

        public ToolBarPopupWindow() {
            super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
            setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            // createContentView runs inside this constructor, before subclass field initializers.
            // Subclasses therefore create their maps inside createContentView and leave those
            // fields without initializers; otherwise an initializer would replace the filled map.
            setContentView(createContentView());
            // The popup covers its anchor button instead of appearing below it.
            setOverlapAnchor(true);
            // Outside touches reach handleTouch as ACTION_OUTSIDE events, which close the popup.
            setOutsideTouchable(true);
            setTouchInterceptor((v, event) -> handleTouch(v, event));
        }

        private boolean handleTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                // Reopening stays blocked for 100 ms. If the dismissing touch lands on the
                // selector button, its onClick therefore finds ready false and does not reopen the
                // popup at once.
                ready = false;
                handler.postDelayed(() -> setReady(), 100);
                return true;
            }
            return false;
        }

        private void setReady() {
            ready = true;
        }

        private void startRevealAnimation(View anchor) {
            View contentView = getContentView();
            int[] anchorPos = new int[2];
            anchor.getLocationOnScreen(anchorPos);
            int[] contentPos = new int[2];
            contentView.getLocationOnScreen(contentPos);
            // Center of the anchor relative to the content view. For example, an anchor at x=200
            // that is 48 px wide, with the content at x=200, gives 24.
            revealCenter[0] = anchorPos[0] - contentPos[0] + anchor.getWidth() / 2;
            revealCenter[1] = anchorPos[1] - contentPos[1] + anchor.getHeight() / 2;
            // The radius grows from 0 to the full content width, so the reveal spreads out from
            // the anchor's center.
            ViewAnimationUtils.createCircularReveal(contentView, revealCenter[0], revealCenter[1],
                    0, contentView.getWidth()).start();
        }

        @Override
        public void showAsDropDown(View anchor) {
            // Ignored during the 100 ms block that follows an outside-touch dismissal.
            if (!ready) {
                return;
            }
            // With overlap enabled and zero offsets, top-start gravity lines the popup's corner up
            // with the anchor.
            super.showAsDropDown(anchor, 0, 0, Gravity.TOP | Gravity.START);
            // Posted for later so the anchor and content positions and the content width are read
            // after the show call has attached the content view.
            handler.post(() -> startRevealAnimation(anchor));
        }

        @Override
        public void dismiss() {
            View contentView = getContentView();
            // With no content view there is nothing to animate, so the window is left as it is.
            if (contentView == null) {
                return;
            }
            // Runs the reveal backwards, from full width to zero, around the center stored when
            // the popup opened.
            Animator reveal = ViewAnimationUtils.createCircularReveal(contentView, revealCenter[0],
                    revealCenter[1], contentView.getWidth(), 0);
            reveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The real dismissal waits until the animation ends, so the window stays on
                    // screen while it shrinks.
                    ToolBarPopupWindow.super.dismiss();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            reveal.start();
        }

        /**
         * Called in the constructor when the content view for the popup is being created.
         *
         * @return the view to be used as the popup's contents.
         */
        protected abstract View createContentView();
    }

    private class FontSizePopupWindow extends ToolBarPopupWindow implements
            View.OnClickListener {

        /**
         * Maps each FontSize to its row so showAsDropDown can restyle the rows; it is filled
         * during construction by createContentView.
         */
        private HashMap<FontSize, TextView> sizeViews;

        @Override
        protected View createContentView() {
            sizeViews = new HashMap<>();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            LinearLayout container = (LinearLayout) inflater.inflate(
                    R.layout.toolbar_popup_layout, null);
            LinearLayout parent = (LinearLayout) container.findViewById(R.id.popup_container);
            FontSize[] sizes = FontSize.values();
            // Adds one row per FontSize in enum order. The first row loses its start margin and
            // the last loses its end margin, so the outer rows sit flush with the container.
            for (int i = 0; i < sizes.length; i++) {
                TextView sizeView = (TextView) inflater.inflate(R.layout.font_size_row, parent,
                        false);
                sizeView.setOnClickListener(this);
                FontSize size = sizes[i];
                // Each row's text is drawn at the pixel size from getTextSizePx, so every row
                // previews its own size.
                sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizePx(size));
                // The tag carries the FontSize that onClick reads back.
                sizeView.setTag(size);
                sizeViews.put(size, sizeView);
                sizeView.setContentDescription(size.getName(context));
                LayoutParams params = (LayoutParams) sizeView.getLayoutParams();
                if (i == 0) {
                    params.setMarginStart(0);
                } else if (i == sizes.length - 1) {
                    params.setMarginEnd(0);
                }
                sizeView.setLayoutParams(params);
                parent.addView(sizeView);
            }
            return container;
        }

        /**
         * Returns the text size in pixels used to show the given font size in the popup.
         */
        private float getTextSizePx(FontSize size) {
            if (size == FontSize.LARGE) {
                return getResources().getDimensionPixelSize(R.dimen.toolbar_dropdown_t_size_large);
            } else if (size == FontSize.MEDIUM) {
                return getResources().getDimensionPixelSize(R.dimen.toolbar_dropdown_t_size_medium);
            } else if (size == FontSize.SMALL) {
                return getResources().getDimensionPixelSize(R.dimen.toolbar_dropdown_t_size_small);
            } else {
                // Any size other than the three named here falls back to the enum's own pixel
                // size.
                return size.getSizePixels(context);
            }
        }

        @Override
        public void onClick(View v) {
            // Sends the choice and closes the popup. The selector icon changes only when the
            // editor reports the new style.
            FontSize size = (FontSize) v.getTag();
            notifyFontSize(size);
            dismiss();
        }

        @Override
        public void showAsDropDown(View anchor) {
            // The current size may have changed since the last opening, so after showing, the row
            // whose tag is the same constant as the toolbar's current size is highlighted and
            // every other row is reset.
            super.showAsDropDown(anchor);
            for (TextView view : sizeViews.values()) {
                if (view.getTag() == textSizeSelector.getTag()) {
                    view.setBackgroundColor(EmailThemes.getThemeColor(context,
                            EmailThemes.ThemeResource.COLOR_ACCENT));
                    view.setTextColor(getResources().getColor(R.color.toolbar_button_text_selected,
                            getContext().getTheme()));
                } else {
                    view.setBackground(null);
                    view.setTextColor(getResources().getColor(R.color.toolbar_button_text,
                            getContext().getTheme()));
                }
            }
        }
    }

    private class FontColorPopupWindow extends ToolBarPopupWindow implements
            View.OnClickListener {

        /**
         * Maps each FontColor to its swatch view; it is filled during construction by
         * createContentView.
         */
        private HashMap<FontColor, View> colorViews;

        @Override
        protected View createContentView() {
            colorViews = new HashMap<>();
            LayoutInflater i = LayoutInflater.from(getContext());
            LinearLayout container = (LinearLayout) i.inflate(
                    R.layout.toolbar_popup_layout, null);
            LinearLayout parent = (LinearLayout) container.findViewById(R.id.popup_container);
            // Swatches sit side by side without dividers, and weight 1 lets them share the row's
            // spare space evenly.
            parent.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            for (FontColor color : FontColor.values()) {
                // The swatch is inflated without a parent, so its layout comes from the params
                // passed to addView below.
                FrameLayout view = (FrameLayout) i.inflate(R.layout.color_palette_item_view, null);
                view.setOnClickListener(this);
                ImageView colorImage = (ImageView) view.findViewById(R.id.color);
                // Tints the swatch image with its color, the same way the toolbar's indicator is
                // tinted.
                colorImage.setColorFilter(color.getColor(context), PorterDuff.Mode.MULTIPLY);
                colorViews.put(color, view);
                view.setTag(color);
                view.setContentDescription(color.getName(context));
                parent.addView(view, params);
            }
            return container;
        }

        @Override
        public void onClick(View v) {
            // Sends the chosen color and closes the popup; the indicator updates only when the
            // editor reports back.
            FontColor color = (FontColor) v.getTag();
            notifyFontColor(color);
            dismiss();
        }

        @Override
        public void showAsDropDown(View anchor) {
            super.showAsDropDown(anchor);
            for (View view : colorViews.values()) {
                // Only the swatch whose tag is the same enum constant as the indicator's tag gets
                // the selected background. All others are cleared, because the selection may have
                // changed since the popup last opened.
                if (view.getTag() == selectedColorIndicator.getTag()) {
                    View colorImg = view.findViewById(R.id.color);
                    colorImg.setBackgroundResource(R.drawable.sketch_color_palette_selected);
                } else {
                    View colorImg = view.findViewById(R.id.color);
                    colorImg.setBackground(null);
                }
            }
        }
    }
}
