/*
 * Holder that overrides no bind hook, so its row keeps the layout it was given, unchanged.
 */
package com.velnenor.email.customize.view;

import android.view.View;

import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

/**
 * The divider viewholder.
 */
public class ViewHolderDivider extends AbstractViewHolder {

    public ViewHolderDivider(final RecyclerViewCursorAdapter adapter, View itemView) {
        super(adapter, itemView);
    }
}
