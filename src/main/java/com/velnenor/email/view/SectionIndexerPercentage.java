package com.velnenor.email.view;

import android.widget.SectionIndexer;

/**
 * This interface extend on SectionIndexer to provide information about percentage of sections in the list.
 *
 */
public interface SectionIndexerPercentage extends SectionIndexer {

    /**
     * getPercentageForSection is to find percentage relative of section for given section.
     * returned value should be i [0-1] 0 -> section first item is in the list top and
     * 1 -> last item is in the list top.
     * @param section index
     * @return Percentage relative of the passed index
     */
    float getPercentageForSection(int section);

    /**
     * Given a percentage, get corresponding sectionIndex, get the Index of the passed percentage.
     * @param sectionPercentage the percentage to find.
     * @return Returns the section.
     */
    int getSectionForPercentage(float sectionPercentage);

    /**
     * Redeclared from SectionIndexer. SectionIndexerPercentageAdapter treats a null result as no
     * sections and then answers -1 from getSectionForPercentage.
     */
    @Override
    Object[] getSections();

}
