package com.velnenor.generativeartwork.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velnenor.generativeartwork.GenerativeArtWork;
import com.velnenor.generativeartwork.utils.Utils;

/**
 * The program that draws the letters, or the stock images, in two colors over the layer below
 */
public class Letter {

    /**
     * What the letter is made of
     */
    public enum Type {
        /** The rasterized font only */
        FONT_IMAGE,
        /** The rasterized font and one stock image */
        FONT_AND_STOCK_IMAGES,
        /** One or two stock images */
        STOCK_IMAGES
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
            + "uniform mat4 uLetterMatrix;\n"
            + "attribute vec2 aPosition;\n"
            + "varying vec2 vBackground;\n"
            + "varying vec2 vLetter;\n"
            + "void main() {\n"
            + "  vBackground = vec2(0.5 + 0.5 * aPosition.x, 0.5 - 0.5 * aPosition.y);\n"
            + "  vec4 p = uLetterMatrix * vec4(aPosition, 0.0, 1.0);\n"
            + "  vLetter = vec2(0.5 + 0.5 * p.x, 0.5 - 0.5 * p.y);\n"
            + "  gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uBackground;\n"
            + "uniform sampler2D uFont;\n"
            + "uniform sampler2D uStock1;\n"
            + "uniform sampler2D uStock2;\n"
            + "uniform vec3 uWeights;\n"
            + "uniform vec4 uColors[2];\n"
            + "varying vec2 vBackground;\n"
            + "varying vec2 vLetter;\n"
            + "void main() {\n"
            + "  float inside = step(0.0, vLetter.x) * step(vLetter.x, 1.0)"
            + " * step(0.0, vLetter.y) * step(vLetter.y, 1.0);\n"
            + "  float mask = max(uWeights.x * texture2D(uFont, vLetter).a,"
            + " max(uWeights.y * texture2D(uStock1, vLetter).a,"
            + " uWeights.z * texture2D(uStock2, vLetter).a)) * inside;\n"
            + "  vec4 color = mix(uColors[0], uColors[1], vLetter.y);\n"
            + "  gl_FragColor = mix(texture2D(uBackground, vBackground),"
            + " vec4(color.rgb, 1.0), mask * color.a);\n"
            + "}\n";

    private Type type = Type.FONT_IMAGE;
    private int stockIndex1 = -1;
    private int stockIndex2 = -1;
    private final float[] matrix = new float[16];
    /* The two RGBA color points, top and bottom */
    private final float[] colors = new float[2 * 4];

    private GenerativeArtWork artWork = null;
    private LetterStock stock = null;
    private int program = 0;
    private final int[] fontTexture = new int[1];
    private boolean fontTextureSized = false;

    public Letter() {
        android.opengl.Matrix.setIdentityM(matrix, 0);
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * @param first the first stock image
     * @param second the second stock image, -1 for none
     */
    public void setStockIndices(int first, int second) {
        stockIndex1 = first;
        stockIndex2 = second;
    }

    /**
     * @param matrix the transformation of the letter, copied
     */
    public void setMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }

    /**
     * @param colors the two RGBA color points, from 0 to 1
     */
    public void setColors(float[][] colors) {
        for (int i = 0; i < colors.length && i < 2; i++) {
            System.arraycopy(colors[i], 0, this.colors, i * 4, 4);
        }
    }

    /**
     * The font texture is allocated again at the next font upload
     */
    public void resize() {
        fontTextureSized = false;
    }

    /**
     * Creates the program and the font texture; the artwork's context must be current
     *
     * @param artWork the artwork, which gives the layer drawn below
     * @param stock the loaded stock images
     */
    public void attach(GenerativeArtWork artWork, LetterStock stock) {
        this.artWork = artWork;
        this.stock = stock;
        program = Utils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        GLES20.glGenTextures(1, fontTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fontTexture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        fontTextureSized = false;
        Utils.checkGlError();
    }

    /**
     * Deletes the program and the font texture
     */
    public void release() {
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteTextures(1, fontTexture, 0);
        program = 0;
    }

    /**
     * Uploads the rasterized font; the artwork's context must be current
     */
    public void setFontTexture(Bitmap font) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fontTexture[0]);
        if (fontTextureSized) {
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, font);
        } else {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, font, 0);
            fontTextureSized = true;
        }
        Utils.checkGlError();
    }

    private void bind(int unit, String name, int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
    }

    /**
     * Draws the letter over the layer below into the bound framebuffer
     *
     * @param outputMatrix the transformation matrix of the output (float[16])
     */
    public void draw(Object outputMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false,
                (float[]) outputMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uLetterMatrix"), 1,
                false, matrix, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColors"), 2, colors, 0);
        boolean font = type != Type.STOCK_IMAGES;
        boolean stock1 = type != Type.FONT_IMAGE && stockIndex1 >= 0;
        boolean stock2 = type == Type.STOCK_IMAGES && stockIndex2 >= 0;
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uWeights"),
                font ? 1 : 0, stock1 ? 1 : 0, stock2 ? 1 : 0);
        bind(0, "uBackground", artWork.getResultId());
        bind(1, "uFont", fontTexture[0]);
        bind(2, "uStock1", stock.getTexture(stock1 ? stockIndex1 : 0));
        bind(3, "uStock2", stock.getTexture(stock2 ? stockIndex2 : 0));
        Utils.drawQuad(GLES20.glGetAttribLocation(program, "aPosition"));
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
