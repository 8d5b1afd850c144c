package com.velnenor.generativeartwork.settings;

import java.util.EnumMap;

/**
 * The values an artwork setup gives its layers. Each item is loaded from the setup when first
 * read and again on {@link #reload(Item)}.
 */
public abstract class LayerSettings {

    /**
     * The settings items and the type of their values
     */
    public enum Item {
        /** int[]: the base colors, one color set each */
        PaletteColors,
        /** ColorSettings[3]: the gradient color points */
        GradientColorPoints,
        /** float[3]: where each gradient color point lies, from 0 to 1 */
        GradientRanges,
        /** Float: the gradient direction in degrees */
        GradientAngle,
        /** ColorSettings[2]: the letter color points */
        LetterColorPoints,
        /** Float: the letter rotation in degrees */
        LetterAngle,
        /** Float: the letter offset along X */
        LetterXOffset,
        /** Float: the letter offset along Y */
        LetterYOffset,
        /** Float: the letter scale */
        LetterScale
    }

    private final EnumMap<Item, Object> values = new EnumMap<>(Item.class);

    /**
     * @param item the item to load
     * @return its value as the setup defines it
     */
    protected abstract Object load(Item item);

    /**
     * Loads the item again from the setup
     */
    public synchronized void reload(Item item) {
        values.put(item, load(item));
    }

    /**
     * @return the loaded value of the item, see {@link Item} for its type
     */
    public synchronized Object get(Item item) {
        if (!values.containsKey(item)) {
            reload(item);
        }
        return values.get(item);
    }
}
