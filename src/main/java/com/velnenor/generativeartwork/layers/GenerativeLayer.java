package com.velnenor.generativeartwork.layers;

/**
 * A generative layer is a piece of artwork that can be integrated into the
 * overall artwork pipeline and perform certain renders (like actual drawing,
 * rendering into textures).
 */
public interface GenerativeLayer {

    /**
     * Software reset of the geometry/color sizes to match the viewport's (used
     * for scaling of the geometry to match the given size)
     *
     * @param width The width of the surface
     * @param height The height of the surface
     */
    void setSize(int width, int height);

    /**
     * The method used for drawing the actual layer. This method can be assumed
     * to always be called after the attach method call
     * @param outputMatrix the transformation matrix of the output (float[16])
     */
    void draw(Object outputMatrix);

    /**
     * The way of identifying the layer is to use its type
     * @return the type of the layer
     */
    LayerType getType();

    /**
     * This generic interface allows for implementations of this layer that wish
     * to provide access to the framebuffer result of the current layer
     */
    interface FBResultAccess {

        /**
         * The method shall return the result id of the current layer that has
         * been rendered
         * @return the result id of the current layer
         */
        int getResultId();
    }
}
