package com.velnenor.generativeartwork.gl;

import android.opengl.GLES20;

import com.velnenor.generativeartwork.GenerativeArtWork;
import com.velnenor.generativeartwork.utils.Utils;

/**
 * A linear gradient through three color points, filling the whole viewport
 */
public class Gradient {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
            + "attribute vec2 aPosition;\n"
            + "varying vec2 vPosition;\n"
            + "void main() {\n"
            + "  vPosition = aPosition;\n"
            + "  gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec2 uDirection;\n"
            + "uniform vec3 uRanges;\n"
            + "uniform vec4 uColors[3];\n"
            + "varying vec2 vPosition;\n"
            + "void main() {\n"
            + "  float t = clamp(dot(vPosition, uDirection) * 0.5 + 0.5, 0.0, 1.0);\n"
            + "  vec4 color = mix(uColors[0], uColors[1],"
            + " smoothstep(uRanges.x, uRanges.y, t));\n"
            + "  gl_FragColor = mix(color, uColors[2], smoothstep(uRanges.y, uRanges.z, t));\n"
            + "}\n";

    /* The three RGBA color points, one after the other */
    private final float[] colors = new float[3 * 4];
    /* Where along the gradient each color point lies, from 0 to 1 */
    private final float[] ranges = {0f, 0.5f, 1f};
    /* The direction of the gradient, from the angle */
    private final float[] direction = {1f, 0f};

    private int program = 0;

    /**
     * @param angle the direction of the gradient in degrees, 0 runs left to right
     */
    public void setAngle(float angle) {
        direction[0] = (float) Math.cos(Math.toRadians(angle));
        direction[1] = (float) Math.sin(Math.toRadians(angle));
    }

    /**
     * @param ranges where each color point lies along the gradient, from 0 to 1
     */
    public void setRanges(float[] ranges) {
        System.arraycopy(ranges, 0, this.ranges, 0, Math.min(ranges.length, this.ranges.length));
    }

    /**
     * @param colors the RGBA color points, from 0 to 1
     */
    public void setColors(float[][] colors) {
        for (int i = 0; i < colors.length && i < 3; i++) {
            System.arraycopy(colors[i], 0, this.colors, i * 4, 4);
        }
    }

    /**
     * Creates the GL program; the artwork's context must be current
     *
     * @param artWork the artwork the gradient is drawn in
     */
    public void attach(GenerativeArtWork artWork) {
        program = Utils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * Deletes the GL program
     */
    public void release() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }

    /**
     * Draws the gradient into the bound framebuffer
     *
     * @param outputMatrix the transformation matrix of the output (float[16])
     */
    public void draw(Object outputMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false,
                (float[]) outputMatrix, 0);
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "uDirection"), 1, direction, 0);
        GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "uRanges"), 1, ranges, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColors"), 3, colors, 0);
        Utils.drawQuad(GLES20.glGetAttribLocation(program, "aPosition"));
    }
}
