package com.veltabex.framework.arise.assets.augmentedreality;

import android.content.Context;
import android.opengl.GLES20;

import com.veltabex.framework.arise.utils.SALog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The Augmented Reality video's quad: a unit square from -1 to 1 in x and y at z = 0, textured
 * with the video frame that the SurfaceTexture bound to the external (OES) texture target. The
 * caller's matrix scales and places it.
 *
 * Create it and draw it on the GL thread, with the GL context current.
 */
public class ARVideo {

    private static final String TAG = "SA-sdk.ARVideo";                                             // Log tag

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Triangle strip of the unit square: x, y, z, then u, v. The video's first row is its top, so
     * v runs from 1 at the bottom edge to 0 at the top edge.
     */
    private static final float[] QUAD_VERTICES = {
            -1f, -1f, 0f,   0f, 1f,
             1f, -1f, 0f,   1f, 1f,
            -1f,  1f, 0f,   0f, 0f,
             1f,  1f, 0f,   1f, 0f,
    };
    private static final int FLOAT_SIZE = 4;
    private static final int STRIDE = 5 * FLOAT_SIZE;

    private final FloatBuffer mVertices;
    private final int mProgram;
    private final int mMvpMatrixHandle;
    private final int mPositionHandle;
    private final int mTextureCoordHandle;
    private final int mTextureHandle;

    /**
     * Build the quad and its shader program. Must run on the GL thread.
     *
     * @param context   Context of the video surface view. Not read: the shaders are in this class.
     */
    public ARVideo(Context context) {
        mVertices = ByteBuffer.allocateDirect(QUAD_VERTICES.length * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertices.put(QUAD_VERTICES).position(0);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);

        int[] linked = new int[1];
        GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            SALog.e(TAG, "Failed to link the video program: " + GLES20.glGetProgramInfoLog(mProgram));
        }

        mMvpMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mTextureHandle = GLES20.glGetUniformLocation(mProgram, "sTexture");
    }

    /**
     * Draw the quad with the video frame currently bound to the external texture target of the
     * active texture unit; call it right after SurfaceTexture.updateTexImage().
     *
     * @param mvpMatrix     Column-major 4x4 matrix that places the quad, or null to draw nothing.
     */
    public void draw(float[] mvpMatrix) {
        if (mvpMatrix == null) {
            return;
        }

        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(mMvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform1i(mTextureHandle, 0);

        mVertices.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, STRIDE, mVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        mVertices.position(3);
        GLES20.glVertexAttribPointer(mTextureCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, mVertices);
        GLES20.glEnableVertexAttribArray(mTextureCoordHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mTextureCoordHandle);
    }

    /**
     * Compile one shader. A failure is logged and leaves the program unlinked.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            SALog.e(TAG, "Failed to compile a video shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
