package com.velnenor.email.activity.navigationdrawer.viewholders;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.email.FolderProperties;
import com.velnenor.email.R;
import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;
import com.velnenor.email.utils.NavigationDrawerUtil;

/**
 * Contains all views which shows an settings
 * or other options item inside the drawer.
 */
public class OptionsViewHolder extends AbstractViewHolder {

    private ImageView icon;

    private TextView displayName;

    private Context context;

    /**
     * Constructor will set all the views in the layout file.
     *
     * @param view the item view
     * @param adapter by which this object holder is bound to
     */
    public OptionsViewHolder(RecyclerViewCursorAdapter adapter, View view) {
        super(adapter, view);

        // The context is read from icon, so the layout must provide drawer_settings_icon or the
        // constructor throws a NullPointerException.
        icon = (ImageView) view.findViewById(R.id.drawer_settings_icon);
        displayName = (TextView) view.findViewById(R.id.drawer_settings_display_name);
        context = icon.getContext();
    }

    /**
    * Bind the data
    *
    * @param cursor with access to the row item
    * @param isSelected true if the row item is the one selected by the user
    * @param color to color itself
    */
    @Override
    public void bindOptions(Cursor cursor, boolean isSelected, int color) {
        // This is always the plain icon, even for the selected row; only the label takes the
        // accent color.
        Drawable icondrawble = FolderProperties.getInstance().
                getIcon(context, NavigationDrawerUtil.getRowId(cursor),
                        NavigationDrawerUtil.getMailboxType(cursor));
        icon.setImageDrawable(icondrawble);
        displayName.setText(NavigationDrawerUtil.getDisplayName(cursor));

        // Only the selected row is recolored, with the color passed in by the caller.
        if (isSelected) {
            displayName.setTextColor(color);
        }
    }
}
