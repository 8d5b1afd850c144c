package com.velnenor.generativeartwork.layers;

import android.util.Log;

import com.velnenor.generativeartwork.GenerativeArtWork;

import java.util.ArrayList;

/**
 * Layer factory for creating layer instances
 */
public class LayerFactory {

    /**
     * TAG for logging
     */
    private static final String TAG = LayerFactory.class.getName();

    /**
     * Create a specific layer
     *
     * @param requestedType the type desired
     * @param gaw the artwork
     * @return the layer instance matching the given type
     */
    public static GenerativeLayer create(LayerType requestedType,
            GenerativeArtWork gaw) {
        GenerativeLayer layer = null;
        // A null type throws NullPointerException from the switch. Any other unlisted type is
        // logged and gives null, which callers must check.
        switch (requestedType) {
            case BACKGROUND:
                layer = new BackgroundLayer();
                break;
            case ARTISTIC:
                layer = new ArtisticLayer();
                break;
            default:
                Log.e(TAG, "Uknown layer type");
        }
        return layer;
    }

    /**
     * Useful for releasing the resources used by this layer
     * this allows a layer to release it's resources or reset or save some data
     * if needed.
     *
     * @param layer the layer instance to be released
     */
    public static void release(GenerativeLayer layer) {
        // based on the generative layer type, make the appropriate tear down
        switch (layer.getType()) {
            // The cast relies on getType matching the class. A layer that reports BACKGROUND but
            // is not a BackgroundLayer throws ClassCastException.
            case BACKGROUND:
                ((BackgroundLayer) layer).release();
                break;
            case ARTISTIC:
                ((ArtisticLayer) layer).release();
                break;
            default:break;
        }
    }

    /**
     * Handle the initialization of resources required by the specific layers
     *
     * @param layer the layer instance to be attached
     * @param artwork the artwork providing some resources that might be
     *              required by the layer when attached
     */
    public static void attach(GenerativeLayer layer,
                               GenerativeArtWork artwork) {
        // this allows a layer to attach it's resources or load textures etc
        switch (layer.getType()) {
            // The same type-to-class rule as in release applies here.
            case BACKGROUND:
                ((BackgroundLayer) layer).attach(artwork);
                break;
            case ARTISTIC:
                ((ArtisticLayer) layer).attach(artwork);
                break;
            default:break;
        }
    }

    /**
     * Release resources for a given list of layers
     *
     * @param layers The set of layers to release
     */
    public static void releaseAll(ArrayList<GenerativeLayer> layers) {
        // Layers are released in list order; already released layers are skipped by their own
        // flag.
        for (GenerativeLayer layer : layers) {
            release(layer);
        }
    }


    /**
     * Attach a list of layers one at time
     *
     * @param layers the list of layers
     * @param artWork the artwork from where to get resources for the layers
     */
    public static void attachAll(ArrayList<GenerativeLayer> layers,
                                  GenerativeArtWork artWork) {
        // Layers are attached in list order. A second attach without a release is a no-op in each
        // layer.
        for (GenerativeLayer layer : layers) {
            attach(layer, artWork);
        }
    }
}
