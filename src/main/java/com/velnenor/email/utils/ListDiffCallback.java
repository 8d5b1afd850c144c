package com.velnenor.email.utils;

import android.support.v7.util.DiffUtil;

import java.util.List;

/**
 * Calls {@link #compareContents(Object, Object)} and {@link #compareItems(Object, Object)}
 * accordingly to (recommended) {@link DiffUtil.Callback} structure.
 *
 * <p><b>TL;DR</b> The only overrides to implement are {@link #compareContents(Object, Object)}
 * and {@link #compareItems(Object, Object)}, instead of
 * {@link DiffUtil.Callback#areItemsTheSame(int, int)} and
 * {@link DiffUtil.Callback#areContentsTheSame(int, int)}.</p>
 *
 * @param <T> Class of item in list to compare.
 */
public abstract class ListDiffCallback<T> extends DiffUtil.Callback {

    /**
     * Both lists are held by reference; changing either before the diff finishes changes the
     * result.
     */
    private final List<? extends T> oldList;
    private final List<? extends T> newList;

    /**
     * Constructor fine for all {@link List} subtypes.
     *
     * @param oldList List to compare the other to.
     * @param newList List to compare first to.
     */
    public ListDiffCallback(List<? extends T> oldList, List<? extends T> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    /**
     * Whole object comparison is needed for diff dispatcher to know when to bind view again.
     *
     * @param first Object from first list.
     * @param second Object from second list.
     * @return True if {@param first} should be considered to be view wise the same as
     * {@param second} that is, view binding should not be triggered again for those items.
     */
    protected abstract boolean compareContents(T first, T second);

    /**
     * Compare items meta information to answer whether they are effectively the same in contexts
     * of {@link android.support.v7.widget.RecyclerView} data set.
     *
     * @param first Object from first list.
     * @param second Object from second list.
     * @return True if {@param first} and {@param second} represent the same logical item, false
     * means they're different.
     */
    protected abstract boolean compareItems(T first, T second);

    /**
     * DiffUtil calls this only for pairs where areItemsTheSame returned true. Positions index the
     * old and new lists respectively.
     */
    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return compareContents(oldList.get(oldItemPosition), newList.get(newItemPosition));
    }

    /**
     * Made final so subclasses compare items rather than positions.
     */
    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return compareItems(oldList.get(oldItemPosition), newList.get(newItemPosition));
    }

    @Override
    public final int getNewListSize() {
        return newList.size();
    }

    @Override
    public final int getOldListSize() {
        return oldList.size();
    }
}
