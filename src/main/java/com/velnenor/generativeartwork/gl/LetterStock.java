package com.velnenor.generativeartwork.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velnenor.generativeartwork.utils.Utils;

/**
 * The stock images drawn in place of letters that the font can't draw: circle patterns, white on
 * transparent, kept as GL textures
 */
public class LetterStock {

    /* The number of stock images */
    private static final int COUNT = 4;

    private final int[] textures = new int[COUNT];
    private boolean loaded = false;

    /**
     * @return the number of stock images
     */
    public static int getCount() {
        return COUNT;
    }

    /**
     * Draws the stock images and loads them as textures; a GL context must be current
     *
     * @param context the context of the artwork
     * @param width the width of the images
     * @param height the height of the images
     */
    public void load(Context context, int width, int height) {
        GLES20.glGenTextures(COUNT, textures, 0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        float cx = width / 2f;
        float cy = height / 2f;
        float r = Math.min(width, height) / 4f;
        for (int i = 0; i < COUNT; i++) {
            bitmap.eraseColor(0);
            paint.setStyle(i == 0 || i == 2 ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(r / 4);
            if (i == 2) {
                // two dots side by side
                canvas.drawCircle(cx - r / 2, cy, r / 2, paint);
                canvas.drawCircle(cx + r / 2, cy, r / 2, paint);
            } else {
                canvas.drawCircle(cx, cy, r, paint);
                if (i == 3) {
                    canvas.drawCircle(cx, cy, r / 2, paint);
                }
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                    GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            Utils.checkGlError();
        }
        bitmap.recycle();
        loaded = true;
    }

    /**
     * @param index the stock image, from 0 to {@link #getCount()} - 1
     * @return its texture id
     */
    public int getTexture(int index) {
        return textures[index];
    }

    /**
     * Deletes the textures
     */
    public void release() {
        if (loaded) {
            GLES20.glDeleteTextures(COUNT, textures, 0);
        }
        loaded = false;
    }
}
