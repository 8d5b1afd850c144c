package com.velnenor.email.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * ImageAttachmentGridLayout
 * This layout is specifically used for image attachment in message compose. It adds image views
 * to the columns in a left to right order. Then moving down to the next row.
 * This layout also takes margin into account when defining the size of its child views.
 */
public class ImageAttachmentGridLayout extends GridLayout {
    private static final int GRID_LAYOUT_MARGIN = 15;

    public ImageAttachmentGridLayout(final Context context) {
        super(context);
    }

    public ImageAttachmentGridLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageAttachmentGridLayout(final Context context,
                                     final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageAttachmentGridLayout(final Context context,
                                     final AttributeSet attrs,
                                     final int defStyleAttr,
                                     final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(final View child, final int index) {
        final GridLayout.LayoutParams lp = new GridLayout.LayoutParams();

        lp.leftMargin = GRID_LAYOUT_MARGIN;
        lp.topMargin = GRID_LAYOUT_MARGIN;
        lp.bottomMargin = GRID_LAYOUT_MARGIN;
        lp.rightMargin = GRID_LAYOUT_MARGIN;

        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Each column gets an equal share of the current width after both side margins. For
        // example width 1000 and 3 columns gives (1000 - 45 - 45) / 3 = 303. The column count must
        // be at least 1.
        lp.width = (getWidth() - (lp.leftMargin * getColumnCount()) -
                (lp.rightMargin * getColumnCount())) / getColumnCount();
        lp.setGravity(Gravity.CENTER);

        // The cell comes from the current child count. With 3 columns the fifth child (count 4)
        // goes to row 1, column 1.
        lp.rowSpec = GridLayout.spec(getChildCount() / getColumnCount());
        lp.columnSpec = GridLayout.spec(getChildCount() % getColumnCount());

        child.setLayoutParams(lp);
        // The three-argument addView does not call back into this override, so there is no
        // recursion.
        addView(child, index, lp);
    }

}
