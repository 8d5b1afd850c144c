package com.velnenor.generativeartwork.layers;

/**
 * The kinds of layers an artwork is built from, in drawing order.
 */
public enum LayerType {
    /** The gradient behind the letters */
    BACKGROUND,
    /** The letters, or stock images where the letters can't be drawn */
    ARTISTIC
}
