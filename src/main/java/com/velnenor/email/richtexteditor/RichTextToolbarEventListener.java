package com.velnenor.email.richtexteditor;

/**
 * Receives the formatting requests made from the rich text toolbar.
 */
public interface RichTextToolbarEventListener {
    /**
     * Called for bold, italic or underline from buttons or Ctrl shortcuts.
     */
    void onFontStyleChanged(FontStyle style);
    void onFontColorChanged(FontColor color);
    void onFontSizeChanged(FontSize size);
}
