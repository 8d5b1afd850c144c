package com.velnenor.generativeartwork.utils;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Helpers shared by the artwork classes
 */
public final class Utils {

    /** The corners of a quad covering the whole viewport, as a triangle strip */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});

    private Utils() {
    }

    /**
     * Draws a quad covering the viewport with the current program
     *
     * @param positionAttribute the vec2 attribute that takes the corners
     */
    public static void drawQuad(int positionAttribute) {
        QUAD.position(0);
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttribute);
        checkGlError();
    }

    /**
     * Picks an index from two characters, so that the same pair always gives the same index.
     *
     * @param first the first character
     * @param second the second character
     * @param length the number of indices to pick from
     * @return an index from 0 to length - 1, or 0 when there is nothing to pick from
     */
    public static int computeIndex(char first, char second, int length) {
        if (length <= 0) {
            return 0;
        }
        return (first * 31 + second) % length;
    }

    /**
     * Throws if the last GL call failed
     */
    public static void checkGlError() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException("GL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Compiles and links a shader program
     *
     * @param vertexSource the vertex shader
     * @param fragmentSource the fragment shader
     * @return the program id
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Program link failed: " + log);
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Shader compile failed: " + log);
        }
        return shader;
    }
}
