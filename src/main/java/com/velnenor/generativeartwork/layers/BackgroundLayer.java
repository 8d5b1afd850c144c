package com.velnenor.generativeartwork.layers;

import com.velnenor.generativeartwork.GenerativeArtWork;
import com.velnenor.generativeartwork.gl.Gradient;

/**
 * A layer that renders the background gradient
 */
public final class BackgroundLayer
        implements ColorChangeListener, GenerativeLayer {

    private static final String TAG = BackgroundLayer.class.getName();

    /**
     * Starts empty, so onColorChanged does nothing until setColorPoints is called.
     */
    private float[][][] colorPoints = new float[0][3][4];
    /* The size of the viewport */
    private float[] viewSize = {0, 0};

    /* The gradients rendered */
    private Gradient gradient = new Gradient();

    /* True if the resources have been created */
    private boolean attached = false;

    /**
     * Constructor
     */
    BackgroundLayer() {
    }

    /**
     * Releases the resources of the gradient
     */
    synchronized void release() {
        // release all the textures and gradients
        if (attached) {
            // Only an attached gradient is released, so a repeated release does nothing. Clearing
            // the flag lets the next attach recreate it.
            gradient.release();
        }
        attached = false;
    }

    /**
     * Rotate the background gradient by a given angle
     *
     * @param angle the rotation angle (in degrees)
     */
    void setAngle(float angle) {
        gradient.setAngle(angle);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.generativeartwork.layers.ColorChangeListener
     * #onColorChanged(int)
     */
    @Override
    public void onColorChanged(int index) {
        // Indices past the loaded sets are ignored.
        if (index < colorPoints.length) {
            setColors(colorPoints[index]);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.velnenor.generativeartwork.layers.GenerativeLayer#setSize
     * (int, int)
     */
    @Override
    public void setSize(int width, int height) {
        // Only the size is stored; the gradient's ranges come from setRanges.
        viewSize[0] = width;
        viewSize[1] = height;
    }

    /**
     * Attaches the gradient to the artwork
     *
     * @param artWork the artwork providing the resources
     */
    synchronized void attach(GenerativeArtWork artWork) {
        if (!attached) {
            gradient.attach(artWork);
        }
        attached = true;
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.generativeartwork.layers.GenerativeLayer#draw(Object)
     */
    @Override
    public void draw(Object outputMatrix) {
        gradient.draw(outputMatrix);
    }

    /**
     * Set the ranges that will be considered for each gradient color
     *
     * @param ranges the ranges for all the gradients
     */
    void setRanges(float[] ranges) {
        gradient.setRanges(ranges);
    }

    /**
     * Update the coloring of the background.
     * @param colors RGBA colors to use for each gradient point
     */
    void setColors(float[][] colors) {
        gradient.setColors(colors);
    }


    /**
     * Set the color points to be used with the background
     * @param points the list of sets of RGBA points ranging from 0 to 1
     */
    public void setColorPoints(float[][][] points) {
        colorPoints = new float[points.length][3][4];
        // A shallow copy: colorPoints shares the per-set arrays with the caller.
        System.arraycopy(points, 0, colorPoints, 0, colorPoints.length);
        // Set 0 is applied at once, replacing any colours set before.
        onColorChanged(0);
    }

    /*
     * (non-Javadoc)
     * @see com.velnenor.generativeartwork.layers.GenerativeLayer#getType()
     */
    @Override
    public LayerType getType() {
        return LayerType.BACKGROUND;
    }
}
