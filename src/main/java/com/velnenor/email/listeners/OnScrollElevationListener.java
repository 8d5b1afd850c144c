package com.velnenor.email.listeners;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class OnScrollElevationListener extends RecyclerView.OnScrollListener {

    private final Callback callback;
    protected final LinearLayoutManager layoutManager;

    public OnScrollElevationListener(@NonNull Callback callback,
            @NonNull LinearLayoutManager layoutManager) {
        this.callback = callback;
        this.layoutManager = layoutManager;
    }

    /**
     * Elevated when the first fully visible item is past position 0, e.g. 3 gives true and 0
     * false.
     */
    private void updateElevation() {
        int completelyVisibleFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
        int visibleFirst = layoutManager.findFirstVisibleItemPosition();
        boolean elevated;
        // With no item fully visible, such as one item taller than the list, this is true when
        // the first partially visible item is past position 0.
        if (completelyVisibleFirst == RecyclerView.NO_POSITION) {
            // There is no Item fully visible so I check 'partially' visible
            elevated = visibleFirst > 0;
        } else {
            // There is one 'fully' visible Item so I just have to check is
            // completelyVisibleFirst > 0
            elevated = completelyVisibleFirst > 0 ;
        }

        // Sent on every scroll event, even when the value has not changed.
        callback.onElevationChanged(elevated);
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        updateElevation();
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        updateElevation();
    }

    public interface Callback {
        void onElevationChanged(boolean toolbarElevation);
    }
}
