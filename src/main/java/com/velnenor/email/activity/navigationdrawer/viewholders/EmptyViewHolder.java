package com.velnenor.email.activity.navigationdrawer.viewholders;

import android.view.View;

import com.velnenor.email.recyclerview.RecyclerViewCursorAdapter;

/**
 * Has no bind override, so bindItem binds nothing for it.
 */
public class EmptyViewHolder extends AbstractViewHolder {
    public EmptyViewHolder(RecyclerViewCursorAdapter adapter, View v) {
        super(adapter, v);
    }
}
