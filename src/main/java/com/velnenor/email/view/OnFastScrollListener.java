/*
 * Adds notification of changed section data to the scroll callback.
 */
package com.velnenor.email.view;

public interface OnFastScrollListener extends OnFastScrollChangedListener {

    void onSectionsChanged(SectionIndexerPercentage sectionIndexerPercentage);
}
