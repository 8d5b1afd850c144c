/*
 * Turns a View click into a call on a Listener and passes along the integer id given at
 * construction, so one listener can tell several click sources apart.
 */
package com.velnenor.email.generated.callback;

import android.view.View;

public final class OnClickListener implements View.OnClickListener {
    final Listener mListener;
    final int mId;
    public OnClickListener(Listener listener, int id) {
        mListener = listener;
        mId = id;
    }
    @Override
    public void onClick(View view) {
        mListener.onViewClicked(mId, view);
    }
    public interface Listener {
        void onViewClicked(int id, View view);
    }
}
