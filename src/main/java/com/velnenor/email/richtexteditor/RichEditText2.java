/*
 * Keeps formatting in a rich-text editor as five per-character lists of style wrappers (size,
 * color, bold, italic, underline), each meant to hold one entry per character of the text. After
 * every edit, a text watcher splices entries into these lists at the cursor and then rebuilds that
 * attribute's spans from the lists. When the selection changes, the styles under it are read back
 * into a five-slot array and sent to listeners such as the toolbar. Toolbar events rewrite the
 * entries for the selected range. HTML import and export convert between spans and markup, and
 * after either a paste or an import the lists are rebuilt from the spans actually in the text.
 */
package com.velnenor.email.richtexteditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.ArraySet;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenor.email.Preferences;
import com.velnenor.email.R;
import com.velnenor.email.richtexteditor.spans.BoldSpan;
import com.velnenor.email.richtexteditor.spans.ItalicSpan;
import com.velnenor.email.richtexteditor.wrappers.BoldSpanWrapper;
import com.velnenor.email.richtexteditor.wrappers.ColorSpanWrapper;
import com.velnenor.email.richtexteditor.wrappers.ItalicSpanWrapper;
import com.velnenor.email.richtexteditor.wrappers.SizeSpanWrapper;
import com.velnenor.email.richtexteditor.wrappers.SpanWrapper;
import com.velnenor.email.richtexteditor.wrappers.UnderlineSpanWrapper;
import com.velnenor.emailcommon.ApiHelper;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@UiThread
public class RichEditText2 extends AppCompatEditText implements RichTextToolbarEventListener {
    /**
     * Set by a paste menu action and cleared by the next afterTextChanged, which then rebuilds the
     * lists from the pasted spans instead of splicing in entries.
     */
    private boolean pasting = false;

    /**
     * One-shot flag: the next afterTextChanged clears it and returns without touching the lists.
     */
    private boolean ignoreTextChange;
    /**
     * Selection action mode callback used only to show or hide the toolbar; it adds no menu items.
     */
    private ActionMode.Callback2 actionModeCallback = new ActionMode.Callback2() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean showToolbar = false;
            boolean hideToolbar = false;
            boolean richTextEnabled = Preferences.getInstance(getContext()).isRichTextEnabled();
            int curLine = getLineForSelectionStart();
            boolean selectionIsOnFirstLine = curLine >= 0 && curLine < 2;

            if (richTextEnabled && selectionIsOnFirstLine && !toolbarVisible) {
                showToolbar = true;
            }

            if (toolbarVisible && !selectionIsOnFirstLine) {
                hideToolbar = true;
            }

            if (showToolbar) {
                setToolbarVisible(true);
            } else if (hideToolbar) {
                setToolbarVisible(false);
            }
            // Returns false, reporting that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action mode always takes back the toolbar's margin if it was added.
            if (toolbarVisible) {
                setToolbarVisible(false);
            }
        }
    };

    /**
     * Builds one wrapper per character by reading the text's spans of the base wrapper's style
     * class. Example: "abc" with a bold span over [0,2) gives bold, bold, default, because at
     * index 2 the span only touches its end.
     */
    private ArrayList<SpanWrapper> collectWrappers(SpanWrapper baseSpan) {
        ArrayList<SpanWrapper> collectedSpans = new ArrayList<SpanWrapper>();
        Editable text = getText();
        for (int i = 0; i < text.length(); ++i) {
            collectedSpans.add(baseSpan.createDefault(getContext()));
            CharacterStyle[] realSpans = text.getSpans(i, i, baseSpan.getStyle().getClass());
            if (realSpans.length > 0) {
                // When several spans of the class meet at one index, the last one returned decides
                // the character's style.
                CharacterStyle beginningSpan = realSpans[realSpans.length - 1];
                //Skip spans at the end of text
                if (text.getSpanEnd(beginningSpan) != i) {
                    collectedSpans.set(i, baseSpan.fromStyle(getContext(), beginningSpan));
                }
            }
        }
        return collectedSpans;
    }

    /**
     * Removes only CharacterStyle spans that carry the SPAN_COMPOSING flag.
     */
    private void removeComposingSpans(Editable editable) {
        final int end = editable.length();
        final CharacterStyle[] spans = editable.getSpans(0, end, CharacterStyle.class);
        for (CharacterStyle span : spans) {
            if ((editable.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                editable.removeSpan(span);
            }
        }
    }

    /**
     * Replaces all spans of one style class with one span per run of matching non-default entries.
     * Example: bold list B,B,D,B gives spans [0,2) and [3,4), and the default run [2,3) gets none.
     */
    private void applySpans(ArrayList<SpanWrapper> spans) {
        Spannable content = getText();
        // The style class is taken from the first entry, so an empty list leaves the existing
        // spans in place.
        if (spans.size() > 0) {
            CharacterStyle[] styles = content.getSpans(0, content.length(), spans.get(0).getStyle().getClass());
            for (CharacterStyle style : styles) {
                content.removeSpan(style);
            }
        }
        int i = 0;
        while (i < spans.size()) {
            SpanWrapper current = spans.get(i);
            int startIndex = i;
            // Advances to the first index whose wrapper does not match the run's first wrapper, so
            // startIndex ends up as the run's exclusive end.
            while (startIndex < spans.size() && spans.get(startIndex).matches(current)) {
                startIndex++;
            }
            if (!current.isDefault()) {
                // When the run reaches past the text, the last branch clamps the span's end to the
                // text length.
                if (startIndex <= content.length()) {
                    content.setSpan(current.getStyle(), i, startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (content.length() < i){
                    content.setSpan(current.getStyle(), content.length(), i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    content.setSpan(current.getStyle(), i, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            i = startIndex;
        }
    }

    public RichEditText2(Context context) {
        super(context);
        initialize();
    }

    public RichEditText2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public RichEditText2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Moves the message_content view's top margin down by 120 when showing and back up by 120 when
     * hiding. This is not idempotent, so callers check toolbarVisible first to avoid shifting
     * twice.
     */
    private void setToolbarVisible(boolean visible) {
        TextView tw = (TextView) findViewById(R.id.message_content);
        LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) tw.getLayoutParams();
        int toolbarHeight = 120;
        int topMargin;
        if (visible){
            topMargin = l.topMargin + toolbarHeight;
        } else {
            topMargin = l.topMargin - toolbarHeight;
        }
        l.setMargins(l.leftMargin, topMargin, l.rightMargin, l.bottomMargin);
        tw.setLayoutParams(l);
        toolbarVisible = visible;
    }

    /**
     * Tracks whether the margin shift from setToolbarVisible is currently applied.
     */
    private boolean toolbarVisible;

    /**
     * Keeps the five style lists in step with edits and schedules a delayed re-set of the text
     * after some line-level changes.
     */
    private class SpanSetter implements TextWatcher {

        private int changeStart;
        private int changeCount;
        private int selectionBefore;
        private int changeDelta;
        private int newlineCount;

        /**
         * Counts '\n' characters in the whole text after the change.
         */
        private int countNewlines(Editable s) {
            int count = 0;
            final int end = s.length();
            for (int i = 0; i < end; i++) {
                if (s.charAt(i) == '\n') {
                    count++;
                }
            }
            return count;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Records the cursor end before the edit; it is the index where entries are inserted
            // or removed, and it is 0 when the text was empty.
            if (charSequence.length() == 0) {
                selectionBefore = 0;
            } else {
                selectionBefore = RichEditText2.this.getSelectionEnd();
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            changeStart = i;
            changeCount = i2;
            // The net change in length: positive for insertion, negative for deletion, 0 for a
            // replacement of equal length.
            changeDelta = changeCount - i1;
            // The stored newline count is reset when the change is at the start of the text or the
            // text is blank.
            if (changeStart == 0 || charSequence.toString().trim().length() == 0) {
                newlineCount = 0;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Consumes the flag set by setText and the style updater, whose refreshSpans rebuilds
            // the lists itself.
            if (ignoreTextChange) {
                ignoreTextChange = false;
                return;
            }
            // A selection end of -1 means there was no selection, so there is no position at which
            // to splice.
            if (selectionBefore != -1) {
                // Pasted text can bring platform StyleSpans, so they are converted first and the
                // lists are then read back from the spans.
                if (pasting) {
                    convertStyleSpans(getText());
                    refreshSpans();

                    pasting = false;
                    return;
                }
                try {
                    // Each new character gets entries built from the current styles, inserted at
                    // the old cursor. Example: typing two characters at cursor 3 inserts two equal
                    // entries at index 3, filling indices 3 and 4.
                    if (changeDelta > 0) {
                        for (int i = 0; i < changeDelta; i++) {
                            sizeSpans.add(selectionBefore, fontSizeSpan.withSize(getContext(), currentSize));
                            colorSpans.add(selectionBefore, colorSpan.withColor(getContext(), currentColor));
                            boldSpans.add(selectionBefore, boldSpan.create(boldActive));
                            italicSpans.add(selectionBefore, italicSpan.create(italicActive));
                            underlineSpans.add(selectionBefore, underlineSpan.create(underlineActive));
                        }
                    } else {
                        // Removes entries from the old cursor backwards. Example: deleting the
                        // selection [2,5), with the cursor end at 5 and delta -3, removes indices
                        // 4, 3 and 2.
                        for (int i = 0; i > changeDelta; i--) {
                            sizeSpans.remove(selectionBefore - 1 + i);
                            colorSpans.remove(selectionBefore - 1 + i);
                            boldSpans.remove(selectionBefore - 1 + i);
                            italicSpans.remove(selectionBefore - 1 + i);
                            underlineSpans.remove(selectionBefore - 1 + i);
                        }
                    }
                    applySpans(sizeSpans);
                    applySpans(colorSpans);
                    applySpans(boldSpans);
                    applySpans(italicSpans);
                    applySpans(underlineSpans);
                } catch (IndexOutOfBoundsException e) {
                    Log.w("[RichEditText2]", "afterTextChanged: invalid index");
                    refreshSpans();
                }

                // A pure deletion at the start of a line schedules a re-set of the text; otherwise
                // a change in the newline count schedules one, but only if newlines were already
                // counted before.
                if (changeCount == 0 && changeDelta != 0
                        && (changeStart == 0 || editable.toString().charAt(changeStart - 1) == '\n')) {
                    scheduleStyleUpdate();
                } else {
                    int tempNewlineCount = countNewlines(editable);
                    if (tempNewlineCount != newlineCount && changeDelta != 0) {
                        if (newlineCount > 0) {
                            scheduleStyleUpdate();
                        }
                        newlineCount = tempNewlineCount;
                    }
                }
            }
        }
    }

    /**
     * Prototype wrappers used to make defaults, read wrappers from spans and build wrappers for
     * given values.
     */
    private SizeSpanWrapper fontSizeSpan;
    private ColorSpanWrapper colorSpan;
    private BoldSpanWrapper boldSpan;
    private ItalicSpanWrapper italicSpan;
    private UnderlineSpanWrapper underlineSpan;

    /**
     * Style array sent to listeners, indexed 0 size, 1 color, 2 bold, 3 italic, 4 underline; it
     * stays null until the first selection change or refresh after initialization.
     */
    private SpanWrapper[] currentStyles;

    private void initialize() {
        fontSizeSpan = new SizeSpanWrapper();
        colorSpan = new ColorSpanWrapper(getContext());
        boldSpan = new BoldSpanWrapper(false);
        italicSpan = new ItalicSpanWrapper(false);
        underlineSpan = new UnderlineSpanWrapper(false);
        addTextChangedListener(new SpanSetter());
        setCustomSelectionActionModeCallback(actionModeCallback);
        // Set last, so selection changes and setText calls made while the superclass is
        // constructed skip the style work.
        initialized = true;
    }

    private final int DELAY_STYLE_UPDATE_MS = 100;
    private final Handler handler = new Handler();
    private int updateSequence;
    /**
     * The posted message carries styleUpdater as its callback, so removeCallbacks(styleUpdater)
     * matches it. Any pending update is cancelled before the next one is posted with the
     * incremented tag.
     */
    private void scheduleStyleUpdate() {
        handler.removeCallbacks(styleUpdater);
        Message delayed = Message.obtain(handler, styleUpdater);
        updateSequence++;
        delayed.obj = updateSequence;
        handler.sendMessageDelayed(delayed, DELAY_STYLE_UPDATE_MS);
    }

    /**
     * Re-sets the text to itself and restores the selection, since setText moves the cursor. The
     * ignore flag keeps the SpanSetter from splicing, and the setText override calls refreshSpans,
     * which rebuilds the lists.
     */
    private final Runnable styleUpdater = new Runnable() {
        @Override
        public void run() {
            ignoreTextChange = true;
            int start = getSelectionStart();
            int end = getSelectionEnd();
            Editable before = getText();
            removeComposingSpans(before);
            setText(before);
            setSelection(start, end);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending style update so that it does not run after the view is detached.
        handler.removeCallbacks(styleUpdater);
    }

    private boolean initialized;

    /**
     * Each list should hold one entry per character; the current values below supply the entries
     * for newly typed characters.
     */
    private ArrayList<SpanWrapper> sizeSpans = new ArrayList<SpanWrapper>();
    private SizeSpanWrapper.Sizes currentSize = SizeSpanWrapper.Sizes.M;
    private ArrayList<SpanWrapper> colorSpans = new ArrayList<SpanWrapper>();
    private ColorSpanWrapper.Colors currentColor = ColorSpanWrapper.Colors.BLACK;
    private ArrayList<SpanWrapper> boldSpans = new ArrayList<SpanWrapper>();
    private boolean boldActive = false;
    private ArrayList<SpanWrapper> italicSpans = new ArrayList<SpanWrapper>();
    private boolean italicActive = false;
    private ArrayList<SpanWrapper> underlineSpans = new ArrayList<SpanWrapper>();
    private boolean underlineActive = false;


    private void clearSpanLists() {
        sizeSpans.clear();
        colorSpans.clear();
        boldSpans.clear();
        italicSpans.clear();
        underlineSpans.clear();
    }
    private void notifyStyleListeners() {
        // Iterates over a copy, so a listener can add listeners during the callback.
        for (RichEditTextInterface rti : (new CopyOnWriteArrayList<RichEditTextInterface>(listeners))) {
            rti.onTextStyleChanged(currentStyles);
        }
    }

    /**
     * Reads the style under the range for each attribute. It also updates the current values, so
     * text typed next takes on the style at the cursor.
     */
    private SpanWrapper[] getWrappersForRange(int start, int end) {
        SpanWrapper[] result = new SpanWrapper[5];
        // With empty text there are no spans to read, so defaults are returned and the current
        // values are left as they are.
        if (getText() == null || getText().toString().equals("")) {
            result[0] = fontSizeSpan.createDefault(getContext());
            result[1] = colorSpan.createDefault(getContext());
            result[2] = boldSpan.createDefault(getContext());
            result[3] = italicSpan.createDefault(getContext());
            result[4] = underlineSpan.createDefault(getContext());
            return result;
        }
        SpanWrapper sizeResult = fontSizeSpan.findWrapper(getContext(), getText(), start, end);
        currentSize = ((SizeSpanWrapper) sizeResult).getSizes();
        result[0] = sizeResult;

        SpanWrapper colorResult = colorSpan.findWrapper(getContext(), getText(), start, end);
        currentColor = ((ColorSpanWrapper) colorResult).getColors();
        result[1] = colorResult;

        BoldSpanWrapper boldResult = (BoldSpanWrapper) boldSpan.findWrapper(getContext(), getText(), start, end);
        boldActive = !boldResult.isDefault();
        result[2] = boldResult;

        ItalicSpanWrapper italicResult = (ItalicSpanWrapper) italicSpan.findWrapper(getContext(), getText(), start, end);
        italicActive = !italicResult.isDefault();
        result[3] = italicResult;

        UnderlineSpanWrapper underlineResult = (UnderlineSpanWrapper) underlineSpan.findWrapper(getContext(), getText(), start, end);
        underlineActive = !underlineResult.isDefault();
        result[4] = underlineResult;

        return result;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Skipped while the superclass constructor runs, before the wrappers and listeners exist.
        if (initialized) {
            currentStyles = getWrappersForRange(selStart, selEnd);
            notifyStyleListeners();
        }
    }

    /**
     * Only the selected indices change. With a collapsed selection the loop does nothing and only
     * the color for future typing is set.
     */
    private void setCurrentColor(ColorSpanWrapper.Colors color) {
        currentColor = color;

        int start = getSelectionStart();
        int end = getSelectionEnd();
        for (int i = start; i < end; i++) {
            colorSpans.set(i, new ColorSpanWrapper(getContext(), currentColor));
        }
        applySpans(colorSpans);
    }

    private void setFontSize(SizeSpanWrapper.Sizes size) {
        currentSize = size;

        int start = getSelectionStart();
        int end = getSelectionEnd();
        for (int i = start; i < end; i++) {
            sizeSpans.set(i, new SizeSpanWrapper(getContext(), currentSize));
        }
        applySpans(sizeSpans);

        // Only a non-empty selection set to S or L schedules a delayed re-set of the text.
        if (start != end && (size == SizeSpanWrapper.Sizes.S || size == SizeSpanWrapper.Sizes.L)) {
           scheduleStyleUpdate();
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            // The flag is set before the paste runs, so the afterTextChanged that the paste
            // triggers sees it.
            pasting = true;
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * Rebuilds all five lists from the spans now in the text, so each list again has one entry per
     * character.
     */
    public void refreshSpans() {
        sizeSpans = collectWrappers(fontSizeSpan);
        colorSpans = collectWrappers(colorSpan);
        boldSpans = collectWrappers(boldSpan);
        italicSpans = collectWrappers(italicSpan);
        underlineSpans = collectWrappers(underlineSpan);

        if (initialized) {
            currentStyles = getWrappersForRange(getSelectionStart(), getSelectionEnd());
            notifyStyleListeners();
        }
    }

    @Override
    public void onFontColorChanged(FontColor fontColor) {
        // Maps by ordinal, so FontColor must list its constants in the same order as
        // ColorSpanWrapper.Colors. currentStyles must already be set.
        setCurrentColor(ColorSpanWrapper.Colors.values()[fontColor.ordinal()]);
        currentStyles[1] = colorSpan.withColor(getContext(), ColorSpanWrapper.Colors.values()[fontColor.ordinal()]);
        notifyStyleListeners();
    }

    @Override
    public void onFontSizeChanged(FontSize fontSize) {
        setFontSize(SizeSpanWrapper.Sizes.values()[fontSize.ordinal()]);
        currentStyles[0] = fontSizeSpan.withSize(getContext(), SizeSpanWrapper.Sizes.values()[fontSize.ordinal()]);
        notifyStyleListeners();
    }

    public interface RichEditTextInterface {
        void onTextStyleChanged(SpanWrapper[] styles);
    }

    /**
     * The set ignores a listener that is added twice.
     */
    private Set<RichEditTextInterface> listeners = new ArraySet<RichEditTextInterface>();

    @Override
    public void onFontStyleChanged(FontStyle fontStyle) {
        // Each style acts as a toggle decided by its active flag, which getWrappersForRange sets
        // from the selection.
        if (fontStyle == FontStyle.BOLD) {
            if (boldActive) {
                removeBold();
                currentStyles[2] = boldSpan.create(false);
            } else {
                applyBold();
                currentStyles[2] = boldSpan.create(true);
            }
        } else if (fontStyle == FontStyle.ITALIC) {
            if (italicActive) {
                removeItalic();
                currentStyles[3] = italicSpan.create(false);
            } else {
                applyItalic();
                currentStyles[3] = italicSpan.create(true);
            }
        } else if (fontStyle == FontStyle.UNDERLINE) {
            if (underlineActive) {
                removeUnderline();
                currentStyles[4] = underlineSpan.create(false);
            } else {
                applyUnderline();
                currentStyles[4] = underlineSpan.create(true);
            }
        }
        notifyStyleListeners();
    }

    public void addListener(RichEditTextInterface listener) {
        listeners.add(listener);
    }

    /** Joins the toolbar both ways: it shows this editor's styles and changes them. */
    public void attachToolbar(RichTextToolbar toolbar) {
        addListener(toolbar);
        toolbar.addEventListener(this);
    }

    @SuppressLint("InlinedApi")
    public String getHtml() {
        /*Never save composing spans.*/
        removeComposingSpans(getText());

        // Composing spans are already removed. The newer API writes each paragraph line
        // separately, and a single trailing newline is cut off.
        if (ApiHelper.isNewHtmlApi()) {
            String result = Html.toHtml(getText(), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
            if (result.endsWith("\n")) {
                return result.substring(0, result.length() - 1);
            } else {
                return result;
            }
        } else {
            return Html.toHtml(getText());
        }
    }

    /**
     * Marks bold for future typing and sets the selected entries to bold; the apply and remove
     * methods below follow the same pattern for each style.
     */
    public void applyBold() {
        boldActive = true;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        for (int i = start; i < end; i++) {
            boldSpans.set(i, new BoldSpanWrapper(true));
        }
        applySpans(boldSpans);
    }

    public void removeBold() {
        boldActive = false;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        for (int i = start; i < end; i++) {
            boldSpans.set(i, new BoldSpanWrapper(false));
        }
        applySpans(boldSpans);
    }

    public void applyItalic() {
        italicActive = true;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        for (int i = start; i < end; i++) {
            italicSpans.set(i, new ItalicSpanWrapper(true));
        }
        applySpans(italicSpans);
    }


    public void removeItalic() {
        italicActive = false;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        for (int i = start; i < end; i++) {
            italicSpans.set(i, new ItalicSpanWrapper(false));
        }
        applySpans(italicSpans);
    }

    public void applyUnderline() {
        underlineActive = true;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        for (int i = start; i < end; i++) {
            underlineSpans.set(i, new UnderlineSpanWrapper(true));
        }
        applySpans(underlineSpans);
    }

    /**
     * Returns -1 when there is no selection or the text has not been laid out yet.
     */
    public int getLineForSelectionStart() {
        int start = Selection.getSelectionStart(getText());
        Layout layout = getLayout();
        if (start != -1 && layout != null) {
            return layout.getLineForOffset(start);
        }
        return -1;
    }

    public void removeUnderline() {
        underlineActive = false;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        for (int i = start; i < end; i++) {
            underlineSpans.set(i, new UnderlineSpanWrapper(false));
        }
        applySpans(underlineSpans);
    }

    /**
     * Empties the lists while the text remains; the scheduled re-set calls refreshSpans, which
     * refills them with default entries. An edit made before then causes an index error that
     * triggers a rebuild.
     */
    public void clearStyles() {
        Editable current = getText();
        CharacterStyle[] spans = current.getSpans(0, getText().length(), CharacterStyle.class);
        for (CharacterStyle span : spans) {
            getText().removeSpan(span);
        }
        clearSpanLists();
        scheduleStyleUpdate();
    }

    /**
     * Replaces platform bold and italic StyleSpans with the editor's own span types over the same
     * range; StyleSpans of any other style are removed without a replacement.
     */
    private void convertStyleSpans(Editable text) {
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        for (StyleSpan span : spans) {
            if (span.getStyle() == android.graphics.Typeface.BOLD) {
                BoldSpan newSpan = (BoldSpan) boldSpan.create(true).getStyle();
                text.setSpan(newSpan, text.getSpanStart(span), text.getSpanEnd(span),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (span.getStyle() == android.graphics.Typeface.ITALIC) {
                ItalicSpan newSpan = (ItalicSpan) italicSpan.create(true).getStyle();
                text.setSpan(newSpan, text.getSpanStart(span), text.getSpanEnd(span),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.removeSpan(span);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Consumed by the next afterTextChanged, so the SpanSetter does not patch lists that
        // refreshSpans is about to rebuild. The TextView constructor's setText comes before
        // initialize adds the SpanSetter, so nothing would consume it then.
        ignoreTextChange = initialized;
        super.setText(text, type);
        refreshSpans();
    }

    @SuppressLint("InlinedApi")
    public void setTextFromHtml(String htmlText) {
        // setText also sets this flag, so both setText calls below skip the SpanSetter.
        ignoreTextChange = true;
        if (ApiHelper.isNewHtmlApi()) {
            SpannableStringBuilder text = (SpannableStringBuilder) Html.fromHtml(
                    htmlText, Html.FROM_HTML_MODE_COMPACT);
            String result = text.toString();
            if (result.endsWith("\n")) {
                setText(text.delete(result.length() - 1, result.length()));
            } else {
                setText(text);
            }
        } else {
            setText(Html.fromHtml(htmlText));
            // With the older API, the last two characters are removed when there are more than
            // two.
            if (getText().length() > 2) {
                setText(getText().delete(getText().length() - 2, getText().length()));
            }
        }
        // Runs after the text is final, so the conversions and the size spans read from the HTML
        // are included in the closing refreshSpans.
        convertStyleSpans(getText());
        SizeSpanWrapper.applyHtml(getContext(), getText(), htmlText);
        refreshSpans();
    }
}
