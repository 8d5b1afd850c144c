/*
 * Draws a preference as a single full-width button labelled with the preference title. Each
 * constructor swaps in the button widget layout, and binding looks up the button, applies the
 * stored listener and title, and hides the rest of the standard row. The listener and title
 * setters also update a button that is already bound, so they work before or after the row is
 * shown.
 */
package com.velnenor.email.activity.setup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.email.R;

/**
 * A preference shown as a button that carries the preference title.
 *
 * Use this button just like an "ordinary" {@link Preference} with the addition that the Listener
 * for the button shall be set using {@link #setOnClickListener(View.OnClickListener)}.
 */
public class FolderButtonPreference extends Preference {

    /**
     * The button from the most recent bind; null until the first bind.
     */
    private Button mButton;
    private View.OnClickListener mListener;

    public FolderButtonPreference(Context context) {
        super(context);
        initSwitch(context);
    }

    public FolderButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSwitch(context);
    }

    public FolderButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSwitch(context);
    }

    public FolderButtonPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initSwitch(context);
    }

    private void initSwitch(Context context) {
        this.setWidgetLayoutResource(R.layout.button_preference_widget);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View view = holder.itemView;
        mButton = (Button)view.findViewById(R.id.buttonPreferenceWidget);

        mButton.setOnClickListener(mListener);

        // The button shows the preference title.
        mButton.setText(getTitle());
        if (view instanceof ViewGroup) {
            // Hide everything but the widget frame and let the widget frame fill the width.
            ViewGroup vg = (ViewGroup)view;
            // Only direct children of the row are checked: each one other than the widget frame is
            // set to GONE, and the frame loses its padding and takes the full width so the button
            // spans the row.
            for (int i = 0; i < vg.getChildCount(); ++ i) {
                View child = vg.getChildAt(i);
                int id = child.getId();
                if (id != android.R.id.widget_frame) {
                    child.setVisibility(View.GONE);
                } else {
                    child.setPadding(0, 0, 0, 0);
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    child.setLayoutParams(params);
                }
            }
        }
        // The row background is replaced with a ColorDrawable of its default color.
        view.setBackground(new ColorDrawable());
    }

    /**
     * The listener is kept so that later binds apply it again.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
        if (mButton != null) {
            mButton.setOnClickListener(mListener);
        }
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
        if (mButton != null) {
            mButton.setText(charSequence);
        }
    }
}
