package com.velnenor.generativeartwork.layers;

/**
 * Defines a listener for color changes in case of layers that require
 * transforming (or rebuilding) when a color change takes place.
 */
public interface ColorChangeListener {

    /**
     * Called upon changing the current color set that is used by all the layers
     * @param index the index of the new color set that shall be applied
     */
    void onColorChanged(int index);

}
