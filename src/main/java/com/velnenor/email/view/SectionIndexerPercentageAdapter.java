/*
 * Wraps a SectionIndexer and precomputes where each section starts as a fraction of the total item
 * count, then maps a fraction back to a section by scanning those values; the remaining
 * SectionIndexer calls pass straight through.
 */
package com.velnenor.email.view;

import android.widget.SectionIndexer;

/**
 * SectionIndexerPercentageAdapter is an adapter that calculate the percentage relative of section
 * directly from SectionIndexer.
 */
public class SectionIndexerPercentageAdapter implements SectionIndexerPercentage {
    /**
     * Holds one entry per section and is filled once, in the constructor; it stays null when the
     * wrapped indexer has no sections, and it is not refreshed afterwards.
     */
    private float[] mSectionPercentage;
    protected SectionIndexer mSectionIndexer;
    protected int mTotalItems;

    /**
     * Constructor
     * @param sectionIndexer SectionIndexer to work upon
     */
    public SectionIndexerPercentageAdapter(SectionIndexer sectionIndexer, int totalItems) {
        mSectionIndexer = sectionIndexer;
        mTotalItems = totalItems;
        calculateSectionPercentage();
    }

    private void calculateSectionPercentage() {
        if (mSectionIndexer.getSections() != null) {
            int numberOfSections = mSectionIndexer.getSections().length;
            mSectionPercentage = new float[numberOfSections];
            for (int section = 0; section < numberOfSections; section++) {
                // Example: sections starting at positions 0, 10 and 30 with 40 items give 0, 0.25
                // and 0.75.
                mSectionPercentage[section] =
                    (float) mSectionIndexer.getPositionForSection(section) / mTotalItems;
            }
        }
    }

    /**
     *
     * @see SectionIndexerPercentage#getPercentageForSection(int)
     */
    @Override
    public float getPercentageForSection(int section) {
        // TODO: Implement
        return 0;
    }

    /**
     *
     * @see SectionIndexerPercentage#getSectionForPercentage(float)
     */
    @Override
    public int getSectionForPercentage(float sectionPercentage) {
        // Returns the last section whose start fraction is at most the given value, assuming the
        // values ascend: with 0, 0.25 and 0.75, a value of 0.5 gives 1, and any value below 0
        // gives -1.
        if (mSectionPercentage == null) {
            return -1;
        }
        int i = -1;
        for (float section : mSectionPercentage) {
            if (section > sectionPercentage) {
                break;
            }
            i++;
        }
        return i;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mSectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mSectionIndexer.getSections();
    }

}
