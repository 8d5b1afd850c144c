package com.velnenor.email.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Implementation of LRU cache storing bitmaps.
 * Overrides sizeOf method to take into account bitmap allocations.
 *
 * @param <K> class of the key that maps to a stored bitmap.
 */
public class BitmapCache<K> extends LruCache {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Used when calculating size of a stored bitmap.
     *
     * @param key the key that maps to a value that is requested to calculate size of.
     * @param value value the key that maps to.
     * @return a size in bytes.
     */
    protected int getBitmapSize(K key, Bitmap value) {
        // Allocation size is used rather than pixel size, because a reused bitmap can own a buffer
        // larger than its current dimensions.
        return value.getAllocationByteCount();
    }

    /**
     * The result must be in bytes, the same unit as the maxSize passed to the constructor.
     */
    @Override @SuppressWarnings("unchecked") // assume key is of type K
    protected int sizeOf(Object key, Object value) {
        return getBitmapSize((K) key, (Bitmap) value);
    }
}
