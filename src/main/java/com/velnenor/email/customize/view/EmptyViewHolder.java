/*
 * Placeholder holder around a bare View with no adapter; every bind hook stays empty.
 */
package com.velnenor.email.customize.view;

import android.content.Context;
import android.view.View;

public class EmptyViewHolder extends AbstractViewHolder {
    public EmptyViewHolder(final Context context) {
        super(null, new View(context));
    }
}
