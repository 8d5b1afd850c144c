package com.velnenor.email.view;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/**
 * A fast scroller implementation designed to work with {@link android.widget.ListView}
 */
public class ListFastScroller extends FastScroller {
    private ListView mListView;

    /**
     * Creates the fast scroller.
     *
     * @param context The context of the application.
     * @param fastScrollView The fast scroller view.
     */
    public ListFastScroller(final Context context, final FastScrollView fastScrollView) {
        super(context, fastScrollView);
    }

    /**
     * Translate a Y coordinate to a list-relative coordinate.
     */
    private int getIndexByRealPosition(final int y) {
        // Returns the adapter position of the first visible child whose bottom is below y. Past
        // all children it falls back to the last visible position.
        final int offset = mListView.getFirstVisiblePosition();
        for (int i = 0; i < mListView.getChildCount(); ++i) {
            final View view = mListView.getChildAt(i);
            if (view.getBottom() > y) {
                return i + offset;
            }
        }
        return mListView.getLastVisiblePosition();
    }

    /**
     * Add a part of the last item's height to the given pixel position.
     *
     * We have to do this to interpolate the last item because the last item
     * might be half visible, thus decreasing the maximum possible scrollTop of
     * the listview.
     */
    private int getLastItemHeight(final int lastItemIndex, final int scrollHeight,
            final int pixelPos) {
        // Look backwards until we find the last item that has a height. There
        // are cases where list items do not have height.
        final View lastView = getLastViewWithValidHeight(lastItemIndex);

        // list doesn't care about the last item not having height. There's
        // nothing we can interpolate here.
        if (lastView == null) {
            return pixelPos;
        }

        final int lastViewHeight = lastView.getHeight();
        final int lastViewTopPos = lastView.getTop();

        // offset is how much of the last view is on screen. With bottom padding it gives percent
        // in 0..1. For example list 800, top 700, height 150, padding 50 gives 100 / 200 = 0.5.
        // Then pixelPos 600 and scrollHeight 1000 give 800.
        final int previousRealHeight = mListView.getHeight();

        final float offset  = previousRealHeight - lastViewTopPos;
        final float percent = offset / (float)(lastViewHeight + mListView.getPaddingBottom());

        final int realPos = (int) (pixelPos + (scrollHeight - pixelPos) * percent);
        return realPos;
    }

    /**
     * Find last item in the list that has a height set.
     */
    private View getLastViewWithValidHeight(final int fromPosition) {
        // fromPosition is a child index and must be valid. If no child has a height, child 0 is
        // returned anyway.
        int offset = fromPosition;
        // Look backwards until we find the last item that has a height. There
        // are cases where list items do not have height.
        View lastView;
        do {
            lastView = mListView.getChildAt(offset);
            if (lastView.getHeight() > 0) {
                return lastView;
            }
        } while (--offset >= 0);
        return lastView;
    }

    @Override
    protected int getCurrentSectionIndex() {
        // Without a section indexer there is no section, so -1.
        if (mSectionIndexable != null) {
            final int currentListPosition = getIndexByRealPosition(getScrollerbarCenterY());
            final int sectionIndex = mSectionIndexable.getSectionForPosition(currentListPosition);
            updateSections(sectionIndex);
            return sectionIndex;
        }
        return -1;
    }

    protected int getThumbPositionForListPosition(final int listPosition,
            final int visibleItemCount, final int totalItemCount) {
        if (listPosition < 0) {
            return 0;
        }
        if (mSectionIndexable == null) {
            // Without sections the thumb moves linearly. For example track 900, position 20, 100
            // items with 10 visible gives 900 * 20 / 90 = 200. onScroll only calls this when total
            // exceeds visible, so the divisor is nonzero.
            return (mListView.getHeight() - mScrollbarHeight) * listPosition
                    / (totalItemCount - visibleItemCount);
        }
        // The default position for the thumb is the start of the list.
        final int realHeight = mListView.getHeight() - mScrollbarHeight;
        final int currentSectionIndex = mSectionIndexable.getSectionForPosition(listPosition);
        final int currentSectionPosition = mSectionIndexable.getPositionForSection(
                currentSectionIndex);
        final int nextSectionPosition = mSectionIndexable.getPositionForSection(
                currentSectionIndex + 1);
        final int totalSections = mSectionIndexable.getSections().length;
        final View visibleItem = mListView.getChildAt(0);
        // A fractional position: the first visible position plus the share of the top child
        // scrolled out. For example position 10 with top -30 and height 60 gives 10.5.
        final float overallProgress = visibleItem == null ? 0 : listPosition
                + (float)(mListView.getPaddingTop() - visibleItem.getTop())
                / visibleItem.getHeight();
        // Every section gets an equal slice of the track whatever its item count, and progress is
        // linear inside it. For example 4 sections, section 1 spanning 10..20, progress 15 gives
        // (1 + 0.5) / 4 = 0.375 of realHeight.
        final float precisePosition =
            (currentSectionIndex + (overallProgress - currentSectionPosition)
                / (nextSectionPosition - currentSectionPosition))
                / totalSections
                * realHeight;
        // On the last page the final item may be only partly visible, so the rest of the track is
        // interpolated.
        final boolean isLastItem = listPosition > 0 && listPosition + visibleItemCount
                == totalItemCount;

        return isLastItem
        ? getLastItemHeight(visibleItemCount - 1, realHeight, (int)precisePosition)
        : (int)precisePosition;
    }

    @Override
    public void onScroll(final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
        // View is not ready yet.
        if (mListView == null) {
            return;
        }
        // The thumb is only recomputed when content exceeds one screen and no drag is active, so a
        // drag position is not overwritten.
        if (totalItemCount - visibleItemCount > 0 && !isDragging()) {
            mScrollbarTopY = getThumbPositionForListPosition(firstVisibleItem, visibleItemCount,
                    totalItemCount);
            updateScrollbarBound();
        }
        handleScrollbar(firstVisibleItem);
    }

    @Override
    public void onViewsReady() {
        // The child must be a ListView. Until this runs, onScroll returns early.
        mListView = (ListView)mFastScrollView.getChild();
    }

    @Override
    protected void scrollTo(final float positionFraction) {
        final int itemCount = mListView.getCount();
        // Near a section start, a fraction within 1/(8 * itemCount) snaps to the section's first
        // item. For example 100 items gives 0.00125.
        final float emptySpaceWeight = 1f/itemCount/8f;
        final Object[] sections = mSectionIndexable != null ?
                mSectionIndexable.getSections() : null;
        int position;

        if (sections != null && sections.length > 1) {
            final int sectionCount = sections.length;
            // The fraction picks a section uniformly: 0.55 with 4 sections is index 2. A fraction
            // of 1.0 is clamped to the last section.
            int fractionSectionIndex = (int)(positionFraction * sectionCount);
            if (fractionSectionIndex >= sectionCount) {
                fractionSectionIndex = sectionCount - 1;
            }
            final int fractionSectionPosition = mSectionIndexable
                    .getPositionForSection(fractionSectionIndex);
            int nextSectionIndex = fractionSectionIndex + 1;
            final int nextSectionPosition;
            if (fractionSectionIndex < sectionCount - 1) {
                nextSectionPosition = mSectionIndexable.getPositionForSection(nextSectionIndex);
            } else {
                nextSectionPosition = itemCount;
            }

            int targetSectionIndex = fractionSectionIndex;
            int targetSectionNewPosition = fractionSectionPosition;
            if (nextSectionPosition == fractionSectionPosition) {
                // The section is empty: look back for the nearest section that starts
                // at another position.
                int index = fractionSectionIndex;
                while (index > 0) {
                    index--;
                    final int indexPosition = mSectionIndexable.getPositionForSection(index);
                    if (indexPosition != fractionSectionPosition) {
                        targetSectionIndex = index;
                        targetSectionNewPosition = indexPosition;
                        break;
                    }
                }
            }

            // Skip the following sections that start at the same position.
            while (nextSectionIndex + 1 < sectionCount
                    && mSectionIndexable.getPositionForSection(nextSectionIndex + 1)
                    == nextSectionPosition) {
                nextSectionIndex++;
            }

            // positionAfterDrag is the track fraction where the target section starts, and
            // positionBeforeDrag is where the next distinct section starts.
            final float positionAfterDrag = targetSectionIndex / ((float) sectionCount);
            final float positionBeforeDrag = nextSectionIndex / ((float) sectionCount);

            // Assign a weight to an item in a section
            // and calculate position relative to section size.
            if (targetSectionIndex != fractionSectionIndex
                    || !(positionFraction - positionAfterDrag < emptySpaceWeight)) {
                targetSectionNewPosition += (int)((nextSectionPosition - targetSectionNewPosition)
                        * (positionFraction - positionAfterDrag)
                        / (positionBeforeDrag - positionAfterDrag));
            }

            // Clamp to the last item.
            position = itemCount - 1;
            if (targetSectionNewPosition <= position) {
                position = targetSectionNewPosition;
            }
        } else {
            // Select the exact position if we have no section indexer.
            position = (int)(positionFraction * itemCount);
            if (position > itemCount - 1) {
                position = itemCount - 1;
            }
        }
        // use the mListView.setSelectionFromTop to force the list to go to
        // the exact position
        mListView.setSelectionFromTop(position, 0);
    }

    @Override
    protected void startDragging() {
        if (mSectionIndexable != null) {
            final int position = getIndexByRealPosition(getScrollerbarCenterY());
            mOldSectionIndex = mSectionIndexable.getSectionForPosition(position);
        }
        super.startDragging();
    }

}
