/*
 * Pairs a value with a display label and an optional tag for spinner items. selectValue finds and
 * selects the item whose value equals a given one.
 */
package com.velnenor.email.activity.setup;

import android.widget.Spinner;

public class SpinnerOption {
    public final Object value;
    public final String label;
    private final String tag;

    public SpinnerOption(Object newValue, String newLabel) {
        this(newValue, newLabel, null);
    }

    public SpinnerOption(Object newValue, String newLabel, String newTag) {
        value = newValue;
        label = newLabel;
        tag = newTag;
    }

    /**
     * Scans in order and selects the first match, animated. With no match, the selection stays as
     * it was. Every item must be a SpinnerOption with a non-null value.
     */
    public static void selectValue(Spinner spinner, Object value) {
        final int count = spinner.getCount();
        for (int i = 0; i < count; i++) {
            SpinnerOption option = (SpinnerOption) spinner.getItemAtPosition(i);
            if (option.value.equals(value)) {
                spinner.setSelection(i, true);
                return;
            }
        }
    }

    public String getTag() {
        return tag;
    }

    /**
     * Adapters that display items through toString show the label.
     */
    @Override public String toString() {
        return label;
    }
}
