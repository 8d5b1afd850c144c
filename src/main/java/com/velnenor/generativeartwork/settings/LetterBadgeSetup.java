package com.velnenor.generativeartwork.settings;

import android.content.Context;

/**
 * The letter badge setup: a diagonal gradient in one of six base colors with light letters
 */
public class LetterBadgeSetup extends LayerSettings {

    private static final int[] PALETTE = {
        0xff1e88e5, 0xff43a047, 0xffe53935, 0xff8e24aa, 0xfffb8c00, 0xff00897b
    };

    /**
     * @param context the context of the artwork; the setup holds fixed values
     */
    public LetterBadgeSetup(Context context) {
    }

    @Override
    protected Object load(Item item) {
        switch (item) {
            case PaletteColors:
                return PALETTE.clone();
            case GradientColorPoints:
                return new ColorSettings[] {
                    new ColorSettings(0, 1f, 1.1f, 1f),
                    new ColorSettings(-10, 1f, 0.9f, 1f),
                    new ColorSettings(-20, 1.1f, 0.7f, 1f)
                };
            case GradientRanges:
                return new float[] {0f, 0.5f, 1f};
            case GradientAngle:
                return 45f;
            case LetterColorPoints:
                return new ColorSettings[] {
                    new ColorSettings(0, 0.1f, 2f, 1f),
                    new ColorSettings(0, 0.25f, 2f, 1f)
                };
            case LetterScale:
                return 1f;
            default:
                // no rotation and no offsets
                return 0f;
        }
    }
}
