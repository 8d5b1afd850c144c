/*
 * Keeps a static pool of pre-built SwipeableMessageListItem views and a cache of measured row
 * coordinates keyed by layout settings. acquire takes an item from the pool, or builds one when
 * the pool is empty, then starts a low-priority thread that refills the pool to twenty when fewer
 * than ten remain. getCoordinates returns a cached MessageListItemCoordinates for a LayoutConfig
 * hash and measures a shared template row only on a miss. configure rebuilds the cache and
 * template when scaled density or default locale changes; on every call it also resets item styles
 * and empties the pool, so items built under old settings are not handed out.
 */
package com.velnenor.email.activity;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.velnenor.email.R;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageListItemCache {

    /**
     * Row inflated by configure and shared by every coordinates computation; each computation
     * rewrites its child visibilities before measuring.
     */
    private static ViewGroup sTemplate;
    /**
     * Density and locale the current cache and template were built for, compared in configure to
     * detect a change.
     */
    private static float sDensity;
    private static Locale sLocale;
    /**
     * Keyed by LayoutConfig.computeHash; null until configure first runs.
     */
    private static SparseArray<MessageListItemCoordinates> sPixelValues;
    /**
     * Copy-on-write, so the prefetch thread can add items while acquire removes them on another
     * thread.
     */
    private static CopyOnWriteArrayList<MessageListItem> sItems =
            new CopyOnWriteArrayList<MessageListItem>();
    /**
     * Non-null while a prefetch thread runs; startPrefetch checks it so it does not start a second
     * thread, and prefetchItems clears it when the pool is full.
     */
    private static Thread sThread;

    /**
     * Refilling starts below this size and stops at twice it: below 10, up to 20.
     */
    private static final int MIN_POOL_SIZE = 10;

    public static MessageListItem acquire(final Context context) {
        MessageListItem item;
        // With an empty pool the item is built on the calling thread.
        if (sItems.size() == 0) {
            item = new SwipeableMessageListItem(context);
        } else {
            item = sItems.remove(0);
        }
        // Called after every acquire; it returns at once when the pool already holds 10 or more
        // items or a fill is running.
        startPrefetch(context);
        return item;
    }

    public static MessageListItemCoordinates getCoordinates(Context context,
            LayoutConfig config) {
        // Lazily configures on first use so sPixelValues and sTemplate exist.
        if (sPixelValues == null) {
            configure(context);
        }
        // Example: two configs with equal width, snippet lines and flags produce the same hash and
        // share one measured entry.
        int hashCode = config.computeHash();
        MessageListItemCoordinates result = sPixelValues.get(hashCode);
        if (result != null) {
            return result;
        } else {
            result = new MessageListItemCoordinates(context, config, sTemplate);
            sPixelValues.put(hashCode, result);
            return result;
        }
    }

    public static void configure(Context context) {
        final float density = context.getResources().getDisplayMetrics().scaledDensity;
        final Locale locale = Locale.getDefault();
        // A rebuild happens on the first call, when the scaled density changes (for example after
        // a font-scale change) or when the default locale differs from the stored one.
        if (sPixelValues == null || sDensity != density || !locale.equals(sLocale)) {
            sPixelValues = new SparseArray<MessageListItemCoordinates>();
            sDensity = density;
            sLocale = locale;
            sTemplate = (ViewGroup) LayoutInflater.from(context).inflate(
                    R.layout.message_list_item_normal, null);
        }
        // Runs on every call, even when nothing was rebuilt.
        MessageListItem.resetStyles();
        sItems.clear();
    }

    private static void startPrefetch(final Context context) {
        // Example: with 12 pooled items nothing happens; with 3 and no running thread, a thread
        // starts and fills the pool to 20.
        if (sItems.size() >= MIN_POOL_SIZE || sThread != null) {
            return;
        }
        sThread = new Thread(() -> prefetchItems(context));
        sThread.setPriority(Thread.MIN_PRIORITY);
        sThread.start();
    }

    private static void prefetchItems(final Context context) {
        // One item is added about every 50 ms, so filling from empty to 20 takes at least a
        // second.
        while (sItems.size() < MIN_POOL_SIZE * 2) {
            try {
                // The pause paces creation on this low-priority thread; an interruption only cuts
                // the pause short.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // ignore
            }
            sItems.add(new SwipeableMessageListItem(context));
        }
        // Cleared only after the loop ends, so a later acquire can start a new fill.
        sThread = null;
    }

    /**
     * Describes which optional parts of a row are shown; width and indentation are set through
     * setters afterwards and default to 0 and false.
     */
    public static final class LayoutConfig {

        private boolean showSecondLine;
        private boolean showCheckbox;
        private boolean showReplyState;
        private boolean showColorChip;
        private boolean showStarFlag;
        private boolean showSwipeDelete;
        private boolean indented;
        private int width;
        private int snippetLines;

        public LayoutConfig(int snippetLines, boolean showSecondLine,
                boolean showCheckbox, boolean showReplyState,
                boolean showColorChip, boolean showStarFlag, boolean showSwipeDelete) {
            this.snippetLines = snippetLines;
            this.showSecondLine = showSecondLine;
            this.showCheckbox = showCheckbox;
            this.showReplyState = showReplyState;
            this.showColorChip = showColorChip;
            this.showStarFlag = showStarFlag;
            this.showSwipeDelete = showSwipeDelete;
        }

        /**
         * True maps to VISIBLE and false to GONE, so hidden parts take no space when the template
         * is measured.
         */
        private int visibility(boolean value) {
            return value ? View.VISIBLE : View.GONE;
        }

        /**
         * Every field goes into the hash, so calling setWidth or setIndented after construction
         * changes the cache key.
         */
        private int computeHash() {
            return Objects.hashCode(width, snippetLines,
                    showSecondLine, showCheckbox, showReplyState, indented, showColorChip,
                    showStarFlag, showSwipeDelete);
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setIndented(boolean indented) {
            this.indented = indented;
        }

        public int getSnippetLines() {
            return snippetLines;
        }

        public void setSnippetLines(int lines) {
            this.snippetLines = lines;
        }

        public boolean isIndented() {
            return indented;
        }

        public int getCheckboxVisibility() {
            return visibility(showCheckbox);
        }

        public int getSecondLineVisibility() {
            return visibility(showSecondLine);
        }

        public int getReplyStateVisibility() {
            return visibility(showReplyState);
        }

        public int getColorChipVisibility() {
            return visibility(showColorChip);
        }

        public int getStarFlagVisibility() {
            return visibility(showStarFlag);
        }

        public int getSwipeDeleteVisibility() {
            return visibility(showSwipeDelete);
        }
    }
}
