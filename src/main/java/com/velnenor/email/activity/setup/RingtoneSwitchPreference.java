/*
 * A preference row that shows a switch widget and keeps its checked state and listener in fields,
 * so either one can be set before the row is bound. Each bind looks up the switch and applies both
 * stored values. Later setChecked and setOnCheckedChangeListener calls also reach the last bound
 * switch directly.
 */
package com.velnenor.email.activity.setup;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.velnenor.email.R;

/**
 * Custom ringtone switch preference
 */
public class RingtoneSwitchPreference extends Preference {

    /**
     * Only setChecked changes this field; flipping the switch by hand does not, so isChecked
     * returns the last value set in code.
     */
    private boolean mChecked;
    private CompoundButton.OnCheckedChangeListener mListener;
    private SwitchCompat mSwitch;

    public RingtoneSwitchPreference(Context context) {
        super(context);
        initSwitch(context);
    }

    public RingtoneSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSwitch(context);
    }

    public RingtoneSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSwitch(context);
    }

    private void initSwitch(Context context) {
        setWidgetLayoutResource(R.layout.switch_widget);
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mSwitch = (SwitchCompat) holder.itemView.findViewById(R.id.switchWidget);
        mSwitch.setChecked(mChecked);
        mSwitch.setOnCheckedChangeListener(mListener);
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        // The switch is null until the first bind, and until then only the field is stored.
        if (mSwitch != null) {
            mSwitch.setChecked(mChecked);
        }
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mListener = listener;
        if (mSwitch != null) {
            mSwitch.setOnCheckedChangeListener(mListener);
        }
    }
}
