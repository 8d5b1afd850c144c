package com.velnenor.email;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class implements the Set interface and encapsulates a Map internally
 * Keys that have been added to the set will be stored as keys in the encapsulated Map.
 * Values will be added using the abstract {@link #createValue()} method.
 *
 * @param <S> Type of the values in the Set
 * @param <T> Type of the values in the the encapsulated Map
 */
public abstract class MapWrapperSet<S, T> implements Set<S> {

    /**
     * Creates a MapWrapperSet that encapsulates a specific Map.
     *
     * @param map Map to be encapsulated
     */
    public MapWrapperSet(final Map<S, T> map) {
        // The map is used as given, so changes made through it show in this set, and changes made
        // here show in the map.
        mMap = map;
    }

    /**
     * Creates a value. This is called when {@link #add(Object)} is called
     * with a key.
     *
     * @return Value to be inserted in the Map.
     */
    public abstract T createValue();

    @Override
    public boolean add(final S object) {
        // A fresh value is created on every call. Adding a key that is already present replaces
        // its value but still returns false.
        return mMap.put(object, createValue()) == null;
    }

    @Override
    public boolean addAll(final Collection<? extends S> collection) {
        boolean addedElements = false;
        for (final S key : collection) {
            // Uses |= rather than || so every element is added, not only those up to the first
            // success.
            addedElements |= add(key);
        }
        return addedElements;
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @Override
    public boolean contains(final Object object) {
        return mMap.containsKey(object);
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        // An empty collection yields true.
        for (final Object key : collection) {
            if (!mMap.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(final Object object) {
        // Delegating to the key set makes this set equal to any Set holding the same elements, as
        // the Set contract requires.
        return mMap.keySet().equals(object);
    }

    @Override
    public int hashCode() {
        return mMap.keySet().hashCode();
    }

    @Override
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @Override
    public Iterator<S> iterator() {
        // Removing through this iterator removes the whole map entry.
        return mMap.keySet().iterator();
    }

    @Override
    public boolean remove(final Object object) {
        return mMap.remove(object) != null;
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        boolean removedElements = false;
        for (final Object key : collection) {
            removedElements |= remove(key);
        }
        return removedElements;
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        // Iterating the entries lets removal happen in place, in a single pass.
        final Iterator<Map.Entry<S, T>> iterator = mMap.entrySet().iterator();
        boolean removedElements = false;
        while (iterator.hasNext()) {
            if (!collection.contains(iterator.next().getKey())) {
                removedElements = true;
                iterator.remove();
            }
        }
        return removedElements;
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public Object[] toArray() {
        return mMap.keySet().toArray();
    }

    @Override
    public <U> U[] toArray(final U[] array) {
        return mMap.keySet().toArray(array);
    }

    private final Map<S, T> mMap;
}
