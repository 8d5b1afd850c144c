/*
 * Email address entry that pairs a text field with an optional spinner of allowed domains. Views
 * are looked up once inflation finishes, and setDomainEntries then installs a TextInfo strategy.
 * With no domains that is a plain text field, with one it is a field prefilled with "@domain", and
 * with several it is a spinner-backed field. Reads and writes of the address go through that
 * strategy, while error, typeface, emptiness and text watchers act on the edit text directly.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velnenor.email.R;

import java.util.Arrays;

public class EmailDomainSpinnerView extends LinearLayout {

  private String[] mDomains;
  private TextInfo mTextInfo;
  private EditText mEditText;
  private Spinner mSpinner;

  public EmailDomainSpinnerView(Context context) {
    super(context);
  }

  public EmailDomainSpinnerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EmailDomainSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  private void enableDomainSection(boolean enable, int numberOfDomains) {
    if (!enable) {
      mSpinner.setVisibility(View.GONE);
      mEditText.setHint(R.string.account_setup_basics_email_label);
      mTextInfo = new OnlyTextField(mEditText);
    } else if (numberOfDomains > 1) {
      mEditText.setHint(R.string.account_setup_basics_email_label);
      mSpinner.setVisibility(View.VISIBLE);
      mTextInfo = new DomainSpinnerField(getContext(), mEditText, mSpinner, mDomains);
    } else {
      mEditText.setHint(R.string.account_setup_basics_email_label);
      mSpinner.setVisibility(View.GONE);
      mEditText.setHint(R.string.account_setup_basics_email_label);
      mTextInfo = new OnlyTextField(mEditText);
      mTextInfo.setText("@" + mDomains[0]);
    }
  }

  public void addTextChangedListener(TextWatcher watcher) {
    if (mEditText != null) {
      mEditText.addTextChangedListener(watcher);
    }
  }

  public CharSequence getError() {
    return mEditText != null ? mEditText.getError() : null;
  }

  public String getText() {
    // Before inflation there is no strategy, so an empty string is returned.
    return mTextInfo != null ? mTextInfo.getText() : "";
  }

  public Typeface getTypeface() {
    return mEditText != null ? mEditText.getTypeface() : null;
  }

  public boolean isEmpty() {
    return mEditText == null || TextUtils.isEmpty(mEditText.getText());
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    mEditText = (EditText) findViewById(R.id.account_email);

    // Make sure a text field is installed even before domain entries have been set.
    mTextInfo = new OnlyTextField(mEditText);

    mSpinner = (Spinner) findViewById(R.id.email_domain_spinner);
  }

  public void setDomainEntries(String[] domains) {
    mDomains = domains;
    if (mDomains != null && mDomains.length > 0) {
      enableDomainSection(true, mDomains.length);
    } else {
      enableDomainSection(false, 0);
    }
  }

  public void setError(CharSequence error) {
    if (mEditText != null) {
      mEditText.setError(error);
    }
  }

  public void setText(CharSequence text) {
    if (mTextInfo != null) {
      mTextInfo.setText(text);
    }
  }

  /**
   * Strategy for several domains: the spinner lists them, and picking one rewrites the domain part
   * of the field's text.
   */
  private class DomainSpinnerField extends OnlyTextField {

    private Spinner mSpinner;
    private String[] mDomains;

    public DomainSpinnerField(Context context, EditText editText, Spinner spinner,
      String[] domains) {
      super(editText);
      mSpinner = spinner;
      mDomains = domains;

      ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, domains);
      adapter.setDropDownViewResource(R.layout.domain_spinner_dropdown_item);
      mSpinner.setAdapter(adapter);
      mSpinner.setVisibility(View.VISIBLE);
      mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          String localPart = "";
          String text = mEditText.getText().toString();
          if (text.contains("@")) {
            String[] split = mEditText.getText().toString().split("@");
            if (split.length >= 1) {
              localPart = split[0];
            }
          }
          String finalText = localPart + "@" + mSpinner.getSelectedItem().toString();
          mEditText.setText(finalText);
        }
      });
    }

    @Override public void setText(CharSequence text) {
      // Moves the spinner to the domain after the first "@", or to the first entry when that
      // domain is not listed, then writes the full text; the text must contain "@" followed by a
      // domain.
      String[] ids = text.toString().split("@");
      String domain = ids[1];
      int index = Arrays.asList(mDomains).indexOf(domain);
      if (index < 0) {
        index = 0;
      }
      mSpinner.setSelection(index);
      super.setText(text);
    }
  }

  private interface TextInfo {
    String getText();

    void setText(CharSequence text);
  }

  /**
   * Strategy that reads and writes the edit text with no domain handling; the spinner variant
   * builds on it.
   */
  private static class OnlyTextField implements TextInfo {
    private EditText mEditText;

    public OnlyTextField(EditText editText) {
      mEditText = editText;
    }

    @Override public String getText() {
      return mEditText.getText().toString();
    }

    @Override public void setText(CharSequence text) {
      mEditText.setText(text);
    }
  }
}
