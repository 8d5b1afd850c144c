/*
 * Receives the first visible item, the visible count and the total count.
 */
package com.velnenor.email.view;

public interface OnFastScrollChangedListener {
    void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
