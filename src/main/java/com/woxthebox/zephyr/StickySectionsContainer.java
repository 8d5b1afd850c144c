/*
 * Pins a section header over a ListView and pushes it up as the next section scrolls in. After
 * inflation the container finds the child list with id android.R.id.list and listens to its
 * scrolling. setAdapter creates the header and registers a DataSetObserver. Each scroll event and
 * each data change calls updateStickyHeader. That method asks the adapter for the title and bounds
 * of the first visible item's section. It rebinds the header only when the title changes, then
 * offsets the header against the next section's row.
 */
package com.woxthebox.zephyr;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class StickySectionsContainer extends FrameLayout {
    private StickySectionsAdapter adapter;
    private ListView listView;
    private View stickyHeader;
    /**
     * Filled by getSectionTitle on each update: index 0 is the position used to bind the header,
     * index 1 the row whose top pushes the header up.
     */
    private int[] sectionPosition = new int[2];
    /**
     * Last title shown; compared with the new title to skip rebinding, and reset to null in
     * setAdapter so the first update always binds.
     */
    private String currentSection;
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // A data change brings no scroll callback, so the list's current first position and
            // child count are read directly.
            updateStickyHeader(listView.getFirstVisiblePosition(), listView.getChildCount(), getAdapter().getCount());
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            if (stickyHeader != null) {
                stickyHeader.setVisibility(INVISIBLE);
            }
        }
    };

    public interface StickySectionsAdapter {
        View createHeaderView(Context context, ViewGroup parent);

        void bindHeaderView(Context context, View view, int position);

        /**
         * Must return a non-null title, since updateStickyHeader calls equals on it; leaving
         * sectionPos[0] at -1 hides the header.
         */
        String getSectionTitle(int firstItemPos, int[] sectionPos);
    }

    public StickySectionsContainer(Context context) {
        super(context);
    }

    public StickySectionsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickySectionsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only attached children are searched, so a row scrolled off-screen yields null and the header
     * is not shifted.
     */
    private View findViewForPosition(int position) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            if (listView.getPositionForView(listView.getChildAt(i)) == position) {
                return view;
            }
        }
        return null;
    }

    private void updateStickyHeader(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty adapter or a list with no visible children hides the header instead.
        if (totalItemCount > 0 && visibleItemCount > 0 && firstVisibleItem >= 0) {
            stickyHeader.setVisibility(VISIBLE);
            // Reset before each query so an adapter that writes nothing leaves both at -1.
            sectionPosition[0] = -1;
            sectionPosition[1] = -1;
            String currentHeaderTitle = getAdapter().getSectionTitle(firstVisibleItem, sectionPosition);
            boolean headerChanged = !currentHeaderTitle.equals(currentSection);
            currentSection = currentHeaderTitle;

            if (sectionPosition[0] != -1) {
                if (headerChanged) {
                    getAdapter().bindHeaderView(getContext(), stickyHeader, sectionPosition[0]);
                    // Re-measured after binding because new content can change its size; width is
                    // fixed to the container, height left free.
                    stickyHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                }

                // Push the sticky header up while the next section's view overlaps it
                View nextSectionView = findViewForPosition(sectionPosition[1]);
                int translationY = 0;
                if (nextSectionView != null) {
                    // With a 48px header and the next section's row at top 30, offset is -18 and
                    // the header moves up 18px; at top 60 it stays at 0.
                    if (nextSectionView.getTop() < stickyHeader.getHeight()) {
                        int offset = nextSectionView.getTop() - stickyHeader.getHeight();
                        if (offset < 0) {
                            translationY = offset;
                        }
                    }
                }
                // Set on every pass so an earlier push is cleared once the next section is lower
                // or off-screen.
                stickyHeader.setTranslationY(translationY);
            } else {
                stickyHeader.setVisibility(INVISIBLE);
            }
        } else if (stickyHeader != null) {
            stickyHeader.setVisibility(INVISIBLE);
        }
    }

    /**
     * Unchecked cast giving both BaseAdapter and StickySectionsAdapter methods on one value;
     * yields null when no adapter is set.
     */
    private <T extends BaseAdapter & StickySectionsAdapter> T getAdapter() {
        return (T) adapter;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflation fails unless the layout contains a ListView with this id.
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnScrollListener(new ListViewOnScrollListener());
    }

    /**
     * Null detaches the current adapter's observer; a non-null adapter replaces the header view
     * with a new one, bound on the next update.
     */
    public void setAdapter(@Nullable BaseAdapter adapter) {
        if (adapter != null && !(adapter instanceof StickySectionsAdapter)) {
            throw new ClassCastException("adapter must implement StickySectionsAdapter interface");
        }

        if (this.adapter != null) {
            // The old observer is detached first so it stops updating a header that is about to be
            // replaced.
            getAdapter().unregisterDataSetObserver(adapterObserver);
            this.adapter = null;
        }

        if (adapter != null) {
            this.adapter = (StickySectionsAdapter) adapter;
            removeView(stickyHeader);
            stickyHeader = this.adapter.createHeaderView(getContext(), this);
            currentSection = null;
            // A clickable header consumes touches, so they do not reach the list rows underneath.
            stickyHeader.setClickable(true);
            addView(stickyHeader);
            // Registered only after the header exists, since onChanged uses it.
            adapter.registerDataSetObserver(adapterObserver);
        }
    }

    private class ListViewOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Forwards the event when the list itself implements OnScrollListener, because
            // setOnScrollListener replaced any listener it had.
            if (listView instanceof AbsListView.OnScrollListener) {
                ((AbsListView.OnScrollListener) listView).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updateStickyHeader(firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (listView instanceof AbsListView.OnScrollListener) {
                ((AbsListView.OnScrollListener) listView).onScrollStateChanged(view, scrollState);
            }
        }
    }
}
