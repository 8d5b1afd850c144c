package com.velnenor.generativeartwork.settings;

import android.graphics.Color;

/**
 * A color point derived from a base color: its hue turned, its saturation and brightness scaled
 */
public class ColorSettings {

    private final float hueShift;
    private final float saturationScale;
    private final float valueScale;
    private final float alpha;

    /**
     * @param hueShift degrees added to the hue of the base color
     * @param saturationScale factor for the saturation, the result is capped at 1
     * @param valueScale factor for the brightness, the result is capped at 1
     * @param alpha the alpha of the color point, from 0 to 1
     */
    public ColorSettings(float hueShift, float saturationScale, float valueScale, float alpha) {
        this.hueShift = hueShift;
        this.saturationScale = saturationScale;
        this.valueScale = valueScale;
        this.alpha = alpha;
    }

    /**
     * @param baseColor the base color as an ARGB integer
     * @param rgba receives the color point as RGBA from 0 to 1
     */
    public void computeColor(int baseColor, float[] rgba) {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);
        hsv[0] = ((hsv[0] + hueShift) % 360 + 360) % 360;
        hsv[1] = Math.min(1f, hsv[1] * saturationScale);
        hsv[2] = Math.min(1f, hsv[2] * valueScale);
        int color = Color.HSVToColor(hsv);
        rgba[0] = Color.red(color) / 255f;
        rgba[1] = Color.green(color) / 255f;
        rgba[2] = Color.blue(color) / 255f;
        rgba[3] = alpha;
    }
}
