/*
 * Stand-in for the platform settings widget com.velnenor.settings.widget.SwitchBar (vendor
 * platform, not available here): a bar with one on/off switch, hidden until show(), that tells
 * its listeners when the switch changes. Only the members the app calls.
 */
package com.velnenor.settings.widget;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SwitchBar extends LinearLayout {

    public interface OnSwitchChangeListener {
        void onSwitchChanged(SwitchCompat switchView, boolean isChecked);
    }

    private final SwitchCompat mSwitch;
    private final List<OnSwitchChangeListener> mListeners = new ArrayList<>();

    public SwitchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwitch = new SwitchCompat(context);
        mSwitch.setText("On");
        addView(mSwitch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSwitch.setOnCheckedChangeListener((button, checked) -> {
            for (OnSwitchChangeListener l : new ArrayList<>(mListeners)) {
                l.onSwitchChanged(mSwitch, checked);
            }
        });
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void addOnSwitchChangeListener(OnSwitchChangeListener listener) {
        mListeners.add(listener);
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setChecked(boolean checked) {
        mSwitch.setChecked(checked);
    }
}
