/*
 * Subject field for composing mail that keeps the keyboard's action key and pastes only text. A
 * paste swaps the clipboard for a plain-text clip built from its current content, lets the base
 * edit text paste that, then puts the original clip back.
 */
package com.velnenor.email.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.sonyericsson.email.utils.Utilities;

import java.util.Objects;

public class ComposeSubjectEditText extends AppCompatEditText {
  private static final String TEMPORARY_EMAIL_SUBJECT_CLIP = "TempEmailSubjectClip";

  public ComposeSubjectEditText(Context context) {
    super(context);
  }

  public ComposeSubjectEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ComposeSubjectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
    // Multi-line edit texts set IME_FLAG_NO_ENTER_ACTION, which makes the keyboard show a newline
    // key; clearing it lets the editor action show instead.
    if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
      outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
    }
    return inputConnection;
  }

  /**
   * Pastes the clipboard contents through a temporary plain text clip and then restores
   * the original clipboard data.
   */
  @Override public boolean onTextContextMenuItem(int id) {
    boolean ret;
    if (id == android.R.id.paste) {
      ClipboardManager clipboard = (ClipboardManager) getContext()
          .getSystemService(Context.CLIPBOARD_SERVICE);
      Objects.requireNonNull(clipboard);

      //Get the original clipboard data
      ClipData originalClipboard = clipboard.getPrimaryClip();
      // Both the clipboard service and a current clip are required; with an empty clipboard
      // requireNonNull throws instead of pasting.
      Objects.requireNonNull(originalClipboard);

      //Set the clipboard data to temp email subject
      ClipData tempEmailSubjectClip = ClipData.newPlainText(TEMPORARY_EMAIL_SUBJECT_CLIP,
              Utilities.extractClipText(originalClipboard));
      clipboard.setPrimaryClip(tempEmailSubjectClip);

      super.onTextContextMenuItem(id);

      //Restore original clipboard data
      clipboard.setPrimaryClip(originalClipboard);
      // The paste counts as handled whatever the base method returned.
      ret = true;
    } else {
      ret = super.onTextContextMenuItem(id);
    }
    return ret;
  }
}
