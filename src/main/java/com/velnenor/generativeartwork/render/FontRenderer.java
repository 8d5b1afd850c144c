package com.velnenor.generativeartwork.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Rasterizes one or two characters, white on transparent, into a bitmap
 */
public class FontRenderer {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int width = 1;
    private int height = 1;
    private Bitmap bitmap = null;

    public FontRenderer() {
        paint.setColor(0xffffffff);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextSize(height / 2f);
    }

    /**
     * Sets the characters to draw; blanks are left out
     */
    public void setCharacters(char character1, char character2) {
        text = (String.valueOf(character1) + character2).trim();
    }

    /**
     * Sets the size of the bitmap, the text takes half its height
     */
    public void setSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        paint.setTextSize(this.height / 2f);
        bitmap = null;
    }

    /**
     * @param index the first character to measure, 0 for the whole text
     * @return the bounds of the text from that character on, as drawn at the origin
     */
    public RectF getBounds(int index) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, Math.min(index, text.length()), text.length(), bounds);
        return new RectF(bounds);
    }

    /**
     * Draws the text centred in the bitmap
     *
     * @param halfWidth half the width of the text, see {@link #getBounds(int)}
     * @return the bitmap, reused by the next call
     */
    public Bitmap render(float halfWidth) {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(0);
        RectF bounds = getBounds(0);
        new Canvas(bitmap).drawText(text, width / 2f - halfWidth - bounds.left,
                (height - bounds.top - bounds.bottom) / 2f, paint);
        return bitmap;
    }
}
