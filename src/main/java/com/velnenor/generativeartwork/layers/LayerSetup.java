package com.velnenor.generativeartwork.layers;

import com.velnenor.generativeartwork.settings.ColorSettings;
import com.velnenor.generativeartwork.settings.LayerSettings;

import java.util.ArrayList;

/**
 * Simple static class for configuring layers according to values in
 * LayerSettings
 */
public final class LayerSetup {

    /**
     * For the letters of the artwork this will apply all the relevant settings
     * for the current base color.
     *
     * @param layer The instance of the letter layer to configure
     * @param baseColor The base color as an RGBA integer
     * @param settings The LayerSettings to be used for configuring, will ensure
     *            that the relevant settings are newly loaded
     */
    private static void applyArtisticSettings(ArtisticLayer layer,
            int baseColor, LayerSettings settings) {
        // Each item is reloaded before it is read, so the values match the stored settings rather
        // than a cached copy.
        settings.reload(LayerSettings.Item.LetterColorPoints);
        settings.reload(LayerSettings.Item.LetterAngle);
        settings.reload(LayerSettings.Item.LetterXOffset);
        settings.reload(LayerSettings.Item.LetterYOffset);
        settings.reload(LayerSettings.Item.LetterScale);

        ColorSettings[] letterSettings = (ColorSettings[])settings
                .get(LayerSettings.Item.LetterColorPoints);
        // There is one RGBA array per colour point; computeColor fills each in place.
        float[][] colorSet = new float[letterSettings.length][4];

        for (int colorIndex = 0; colorIndex < letterSettings.length; colorIndex++) {
            letterSettings[colorIndex].computeColor(baseColor, colorSet[colorIndex]);
        }
        layer.setLetterColors(colorSet);
        // Each item must hold a Float; a null value fails on unboxing.
        layer.setTransform(
                (Float) settings.get(LayerSettings.Item.LetterAngle),
                (Float) settings.get(LayerSettings.Item.LetterXOffset),
                (Float) settings.get(LayerSettings.Item.LetterYOffset),
                (Float) settings.get(LayerSettings.Item.LetterScale));
    }

    /**
     * For the background of the artwork this will apply all the relevant
     * settings for the current base color.
     *
     * @param layer The instance of the background gradient layer to configure
     * @param baseColor The base color as an RGBA integer
     * @param settings The LayerSettings to be used for configuring, will ensure
     *            that the relevant settings are newly loaded
     */
    private static void applyBackgroundSettings(BackgroundLayer layer,
            int baseColor, LayerSettings settings) {
        settings.reload(LayerSettings.Item.GradientColorPoints);
        settings.reload(LayerSettings.Item.GradientRanges);
        settings.reload(LayerSettings.Item.GradientAngle);

        ColorSettings[] gradientSettings = (ColorSettings[])settings
                .get(LayerSettings.Item.GradientColorPoints);
        float[][] cs = new float[gradientSettings.length][4];

        for (int colorIndex = 0; colorIndex < gradientSettings.length; colorIndex++) {
            gradientSettings[colorIndex].computeColor(baseColor, cs[colorIndex]);
        }
        layer.setColors(cs);
        // The ranges array is passed as read, without a copy here.
        layer.setRanges((float[])settings.get(LayerSettings.Item.GradientRanges));
        layer.setAngle((Float) settings.get(LayerSettings.Item.GradientAngle));
    }

    /**
     * This will apply all the currently set layer settings to a given list of
     * layers.
     *
     * @param layers The list of layers to configure
     * @param settings The settings object to use for configuring the layers
     */
    public static void applySettings(ArrayList<GenerativeLayer> layers,
            LayerSettings settings) {
        settings.reload(LayerSettings.Item.PaletteColors);
        settings.reload(LayerSettings.Item.GradientColorPoints);
        settings.reload(LayerSettings.Item.LetterColorPoints);

        // Palette colour 0 is read by applyBaseColor, so an empty palette fails there with an
        // index error.
        final int[] baseColors = (int[])settings.get(LayerSettings.Item.PaletteColors);

        /*
         * Apply the first palette color first, then the color sets for all
         * palette colors
         */
        applyBaseColor(layers, settings);

        // create an array of rgba color arrays for the gradient points
        ColorSettings[] gradientSettings = (ColorSettings[])settings
                .get(LayerSettings.Item.GradientColorPoints);
        ColorSettings[] letterSettings = (ColorSettings[])settings
                .get(LayerSettings.Item.LetterColorPoints);
        // Indexed as [palette colour][point][RGBA], e.g. 3 palette colours and 4 gradient points
        // give 3×4×4.
        float[][][] gradientColors = new float[baseColors.length][gradientSettings.length][4];
        float[][][] letterColors = new float[baseColors.length][letterSettings.length][4];

        // Palette index pi becomes colour set pi. The index from setCharacters therefore picks a
        // palette colour for every layer.
        for (int pi = 0; pi < baseColors.length; pi++) {
            for (int colorIndex = 0; colorIndex < gradientSettings.length; colorIndex++) {
                gradientSettings[colorIndex].computeColor(baseColors[pi],
                        gradientColors[pi][colorIndex]);
            }
            for (int colorIndex = 0; colorIndex < letterSettings.length; colorIndex++) {
                letterSettings[colorIndex].computeColor(baseColors[pi],
                        letterColors[pi][colorIndex]);
            }
        }

        // apply the changes for each layer based on it's type
        for (GenerativeLayer layer : layers) {
            // setColorPoints reapplies set 0, which equals the colours applyBaseColor just
            // computed from palette colour 0.
            switch (layer.getType()) {
                case BACKGROUND:
                    ((BackgroundLayer)layer).setColorPoints(gradientColors);
                    break;
                case ARTISTIC:
                    ((ArtisticLayer)layer).setColorPoints(letterColors);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the settings for the first palette color to all the layers
     */
    private static void applyBaseColor(ArrayList<GenerativeLayer> layers,
            LayerSettings settings) {

        // reload the palette colors
        settings.reload(LayerSettings.Item.PaletteColors);

        // the base color is the first palette color
        final int baseColor = ((int[])settings.get(LayerSettings.Item.PaletteColors))[0];

        // Each apply*Settings call reloads its own items again, once per layer.
        for (GenerativeLayer l : layers) {
            switch (l.getType()) {
                case BACKGROUND:
                    applyBackgroundSettings((BackgroundLayer)l,
                            baseColor, settings);
                    break;
                case ARTISTIC:
                    applyArtisticSettings((ArtisticLayer)l,
                            baseColor, settings);
                    break;
                default:
                    break;
            }
        }
    }
}
