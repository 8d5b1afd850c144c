/*
 * Adds an on/off switch to an editable text preference: the entered text doubles as the summary,
 * and the switch state lives in mChecked. Binding pushes mChecked into the switch, and the
 * switch's listener writes changes back. Switch changes are reported through callChangeListener
 * with a Boolean. mChecked survives recreation through SavedState, which the save and restore
 * overrides pair up.
 */
package com.velnenor.email.activity.setup;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.AbsSavedState;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.email.R;

public class EditTextSwitchPreference extends EditTextPreference {

    private static final int DEFAULT_SUMMARY_MAXLINES = 2;

    /**
     * On by default until setChecked or a restored state says otherwise.
     */
    private boolean mChecked = true;
    private int mSummaryMaxLines;

    public EditTextSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.EditTextSwitchPreference, 0, 0);
        // Index 0 is the first attribute of the EditTextSwitchPreference styleable; when it is
        // absent the summary is capped at two lines.
        mSummaryMaxLines = a.getInt(0, DEFAULT_SUMMARY_MAXLINES);
        a.recycle();
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView textView = (TextView) holder.findViewById(android.R.id.summary);
        if (textView != null) {
            textView.setMaxLines(mSummaryMaxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        SwitchCompat switchWidget;
        // The row layout is expected to hold a SwitchCompat with this id.
        switchWidget = (SwitchCompat) holder.findViewById(R.id.switchWidget);
        switchWidget.setChecked(mChecked);
        switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // mChecked changes before, and regardless of, the result of callChangeListener, so
                // a listener returning false does not undo it.
                mChecked = b;
                callChangeListener(b);
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a state of exactly SavedState is unpacked; anything else, null included, goes to
        // the superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());
        mChecked = s.checked;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState s = new SavedState(superState);
        s.checked = mChecked;
        return s;
    }

    /**
     * Only stores the flag; a visible switch shows it after the next bind.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // Keeps the summary equal to the stored text whenever the text is set.
        setSummary(text);
    }

    private static class SavedState extends AbsSavedState {
        Boolean checked;

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.ClassLoaderCreator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in, getClass().getClassLoader());
                    }

                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        public SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            // Read right after the superclass state, in the order writeToParcel wrote it: 1 means
            // on, anything else off.
            checked = source.readInt() == 1;
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(checked ? 1 : 0);
        }
    }
}
