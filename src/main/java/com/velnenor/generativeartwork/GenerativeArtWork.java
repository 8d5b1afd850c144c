package com.velnenor.generativeartwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.velnenor.generativeartwork.layers.GenerativeLayer;
import com.velnenor.generativeartwork.layers.LayerFactory;
import com.velnenor.generativeartwork.layers.LayerSetup;
import com.velnenor.generativeartwork.layers.LayerType;
import com.velnenor.generativeartwork.render.OffscreenRenderer;
import com.velnenor.generativeartwork.settings.LayerSettings;

import java.util.ArrayList;

/**
 * An artwork of a background and a letter layer, rendered off screen into bitmaps
 */
public class GenerativeArtWork implements GenerativeLayer.FBResultAccess {

    private static final String TAG = GenerativeArtWork.class.getName();

    /* The layers in drawing order */
    private final ArrayList<GenerativeLayer> layers = new ArrayList<GenerativeLayer>();
    /* Made in init, as the GL stack it uses may be missing */
    private OffscreenRenderer renderer = null;
    private Context context = null;
    /* False when the device gave no GL context, then render draws nothing */
    private boolean canRender = false;

    /**
     * Creates the layers and the off screen GL context they draw in
     *
     * @param context the context giving the resources
     * @param redDepth bits of red, likewise green, blue, alpha, depth and stencil
     * @param outputWidth the width of the rendered images
     * @param outputHeight the height of the rendered images
     */
    public void init(Context context, int redDepth, int greenDepth, int blueDepth,
            int alphaDepth, int depthDepth, int stencilDepth, int outputWidth,
            int outputHeight) {
        this.context = context;
        for (LayerType type : LayerType.values()) {
            GenerativeLayer layer = LayerFactory.create(type, this);
            layer.setSize(outputWidth, outputHeight);
            layers.add(layer);
        }
        try {
            renderer = new OffscreenRenderer();
            // initialize leaves its context current for the layers' resources
            renderer.initialize(redDepth, greenDepth, blueDepth, alphaDepth, depthDepth,
                    stencilDepth, outputWidth, outputHeight);
            LayerFactory.attachAll(layers, this);
            canRender = true;
        } catch (RuntimeException | LinkageError e) {
            // No EGL display or context, or no GL library at all
            Log.e(TAG, "Off screen rendering is not available, images stay as given", e);
        } finally {
            if (renderer != null) {
                renderer.restoreContext();
            }
        }
    }

    /**
     * @return the layer of the given type, null if there is none
     */
    public GenerativeLayer getLayer(LayerType type) {
        for (GenerativeLayer layer : layers) {
            if (layer.getType() == type) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Applies the colors and transformations of a setup to all the layers
     */
    public void applySetup(LayerSettings settings) {
        LayerSetup.applySettings(layers, settings);
    }

    /**
     * Renders the layers into the bitmap. Without a GL context the bitmap is left as it is.
     *
     * @param output the bitmap to draw into, ARGB_8888
     */
    public synchronized void render(Bitmap output) {
        if (!canRender) {
            return;
        }
        renderer.makeContextCurrent();
        try {
            renderer.renderLayers(output, layers, OffscreenRenderer.Mode.Stretch);
        } finally {
            renderer.restoreContext();
        }
    }

    /**
     * @return the context given to {@link #init}
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return the texture the layer below the one being drawn was rendered into
     */
    @Override
    public int getResultId() {
        return renderer.getResultTexture();
    }
}
