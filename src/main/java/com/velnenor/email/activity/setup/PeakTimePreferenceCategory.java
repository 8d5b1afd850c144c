package com.velnenor.email.activity.setup;

import android.content.Context;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velnenor.email.R;

/**
 * The Peak time custom preference category class. Lets peak time preferences have a switch widget in the header.
 */
public class PeakTimePreferenceCategory extends PreferenceCategory {

    /**
     * An interface for notifying the enclosing fragment/activity about switch state changes.
     */
    public interface PeakTimePreferenceSwitchCallback {
        /**
         * Called when the switch state has changed.
         *
         * @param state The new state of the switch
         */
        void onSwitchChanged(boolean state);
    }

    /**
     * Receives the switch state changes.
     */
    private PeakTimePreferenceSwitchCallback mPeakTimePreferenceSwitchCallback;
    /**
     * Assigned in onBindViewHolder. The click and key handlers rely on a bound view.
     */
    protected Switch mSwitch;

    /**
     * Listens to changes of the peak time header switch.
     */
    private CompoundButton.OnCheckedChangeListener mSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The callback is optional. Switch changes made before one is set are not reported.
            if (mPeakTimePreferenceSwitchCallback != null) {
                mPeakTimePreferenceSwitchCallback.onSwitchChanged(isChecked);
            }
        }
    };

    /**
     * Toggle the switch when the whole checkbox area is clicked.
     */
    private View.OnClickListener mSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSwitch.performClick();
        }
    };

    public PeakTimePreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PeakTimePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PeakTimePreferenceCategory(Context context) {
        super(context);
    }

    @Override
    public boolean isSelectable() {
        // Keeps the header row clickable even though it is a category.
        return true;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Clicking the switch container toggles the switch
        ViewGroup switchContainer = (ViewGroup) holder.itemView.findViewById(R.id.peak_time_checkbox_container);
        switchContainer.setOnClickListener(mSwitchClickListener);
        mSwitch = (Switch) holder.itemView.findViewById(R.id.peak_time_switch);
        mSwitch.setOnCheckedChangeListener(mSwitchChangeListener);
    }

    /**
     * Enter on key down toggles the switch through performClick, which also triggers the change
     * listener. All other keys are left unconsumed.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            mSwitch.performClick();
            return true;
        }
        return false;
    }

    /**
     * Define who listens to changes in the switch state.
     */
    public void setPeakTimePreferenceSwitchCallback(
            PeakTimePreferenceSwitchCallback switchCallback) {
        mPeakTimePreferenceSwitchCallback = switchCallback;
    }

}
