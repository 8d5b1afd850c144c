/*
 * Builds a settings row by inflating its own layout in the constructor and caching the radio
 * button, title, help text, spinner and divider. A tap anywhere on the text area acts as a tap on
 * the radio button. The row saves and restores only its own state, packing the checked flag,
 * spinner position and both texts into SavedState. The spinner adapter, the divider and the
 * checked-change listener are handled by callers through the getters and setters.
 */
package com.velnenor.email.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnenor.email.R;
import com.velnenor.email.activity.setup.SpinnerOption;

/**
 * This control contains a radio button with title and help text and a spinner.
 */
public class RadioButtonTwoRows extends RelativeLayout {
    private TextView mTitleText;
    private TextView mHelpText;
    private Spinner mSpinner;
    private RadioButton mRadioButton;
    private View mDivider;

    public RadioButtonTwoRows(Context context) {
        this(context, null);
    }

    public RadioButtonTwoRows(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioButtonTwoRows(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * Every other constructor chains here. The layout is inflated with this view as its root, so
     * its children attach directly and findViewById can locate them right away.
     */
    public RadioButtonTwoRows(Context context, AttributeSet attrs, int defStyle, int defaultStyle) {
        super(context, attrs, defStyle, defaultStyle);

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.radio_button_two_rows, this);

        mRadioButton = (RadioButton) findViewById(R.id.radiobutton);
        mTitleText = (TextView) findViewById(R.id.radiobutton_title);
        mHelpText = (TextView) findViewById(R.id.radiobutton_help_text);
        mSpinner = (Spinner) findViewById(R.id.radiobutton_spinner);
        mDivider = findViewById(R.id.radiobutton_spinner_divider);
        View textContainer = findViewById(R.id.radiobutton_text_container);

        // performClick runs the same click path as a direct tap, so the button's checked change
        // and listener fire as usual.
        textContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mRadioButton.performClick();
            }
        });
    }

    /**
     * Every instance of this row inflates children with the same ids, so letting children save by
     * id would make instances overwrite one another; their state travels through SavedState
     * instead.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    /**
     * Mirrors the restore side by freezing only this view.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchFreezeSelfOnly(container);
    }

    public View getDivider() {
        return mDivider;
    }

    public RadioButton getRadioButton() {
        return mRadioButton;
    }

    /**
     * Gets the selected spinner Option.
     *
     * @return The spinner option that is selected.
     */
    public SpinnerOption getSelectedSpinnerOption() {
        // The cast requires the caller's adapter to hold SpinnerOption items; the result is null
        // when the spinner has no selection.
        return (SpinnerOption) mSpinner.getSelectedItem();
    }

    public Spinner getSpinner() {
        return mSpinner;
    }

    public boolean isChecked() {
        return mRadioButton.isChecked();
    }

    /**
     * The state must be the SavedState created by onSaveInstanceState, and the superclass gets
     * back only the state it wrapped. Selection is restored without animation, and a layout pass
     * is requested because the restored texts may change the row's size.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        mRadioButton.setChecked(savedState.isRadioButtonChecked);
        mSpinner.setSelection(savedState.spinnerPos, false);
        mTitleText.setText(savedState.textTitle);
        mHelpText.setText(savedState.textHelpText);

        requestLayout();
    }

    /**
     * Wraps the superclass state so onRestoreInstanceState can unwrap it in the same order.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        savedState.spinnerPos = mSpinner.getSelectedItemPosition();
        savedState.isRadioButtonChecked = mRadioButton.isChecked();
        savedState.textTitle = (String) mTitleText.getText();
        savedState.textHelpText = (String) mHelpText.getText();

        return savedState;
    }

    public void setChecked(boolean isChecked) {
        mRadioButton.setChecked(isChecked);
    }

    public void setOnCheckedChangeListener(
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        mRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setTexts(String titleText, String helpText) {
        mTitleText.setText(titleText);
        mHelpText.setText(helpText);
    }

    /**
     * Carries the row's values across state saving, on top of the superclass state it wraps.
     */
    static class SavedState extends BaseSavedState {
        /**
         * Saved value for the spinner value.
         */
        private int spinnerPos;

        /**
         * Saved value for the radio button.
         */
        private boolean isRadioButtonChecked;

        /**
         * Saved value for the title text.
         */
        private String textTitle;

        /**
         * Saved value for the help text.
         */
        private String textHelpText;

        /**
         * Reads fields in exactly the order writeToParcel writes them: position, checked flag
         * stored as 1 or 0, title, then help text.
         */
        private SavedState(Parcel source) {
            super(source);
            spinnerPos = source.readInt();
            isRadioButtonChecked = (source.readInt() == 1);
            textTitle = source.readString();
            textHelpText = source.readString();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(spinnerPos);
            out.writeInt(isRadioButtonChecked ? 1 : 0);
            out.writeString(textTitle);
            out.writeString(textHelpText);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<RadioButtonTwoRows.SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
