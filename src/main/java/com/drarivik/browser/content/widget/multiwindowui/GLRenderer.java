/*
 * Owns the GL state for drawing 2D quads. There are three shader programs (solid colour, 2D
 * texture, external texture) sharing one vertex shader, a projection built from the surface size,
 * and a fixed-depth stack of model matrices. Callers choose a program with useColorProgram or
 * useTextureProgram, set its uniforms and bind a texture, then call drawQuad, which draws a unit
 * triangle strip through projection × current model × a per-quad translate and scale.
 * onSurfaceCreated must run on every new context before anything is drawn, and onStartFrame resets
 * the matrix stack and the cached program each frame.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.drarivik.browser.content.widget.multiwindowdata.GLTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws quads with GLES 2.0 for the tab switcher. Coordinates are pixels from the top left of the
 * surface; each quad is drawn as soon as drawQuad is called.
 */
public class GLRenderer {
    private static final String TAG = "GLRenderer";

    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    /**
     * Number of 16-float matrices in the model stack, so pushMatrix can nest at most 15 deep.
     */
    private static final int MAX_MATRIX_DEPTH = 16;

    /**
     * On the unit quad a_position runs from 0 to 1, so it also serves as the texture coordinate
     * and every quad shows its whole texture.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_mvp;\n"
            + "attribute vec2 a_position;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "  v_texCoord = a_position;\n"
            + "  gl_Position = u_mvp * vec4(a_position, 0.0, 1.0);\n"
            + "}\n";

    /** Outputs premultiplied colour, to match the blend function. */
    private static final String COLOR_FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform vec4 u_color;\n"
            + "void main() {\n"
            + "  gl_FragColor = vec4(u_color.rgb * u_color.a, u_color.a);\n"
            + "}\n";

    /**
     * Shared by both texture programs: the texel is turned into a weighted grey, mixed back toward
     * its own colour by u_saturation, and all four channels are scaled by u_alpha; with
     * premultiplied texels this fades the whole quad evenly.
     */
    private static final String TEXTURE_FRAGMENT_BODY =
            "uniform float u_alpha;\n"
            + "uniform float u_saturation;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "  vec4 texel = texture2D(u_texture, v_texCoord);\n"
            + "  float grey = dot(texel.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  gl_FragColor = vec4(mix(vec3(grey), texel.rgb, u_saturation), texel.a) * u_alpha;\n"
            + "}\n";

    private static final String TEXTURE_FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D u_texture;\n"
            + TEXTURE_FRAGMENT_BODY;

    /**
     * Differs from the 2D program only in the extension line and the sampler type, so the same
     * body can be appended.
     */
    private static final String EXTERNAL_TEXTURE_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES u_texture;\n"
            + TEXTURE_FRAGMENT_BODY;

    /** A unit quad as a triangle strip; it is also its own texture coordinates. */
    private static final float[] UNIT_QUAD = {0, 0, 0, 1, 1, 0, 1, 1};

    /**
     * One linked program and the locations of its inputs.
     */
    private static class Program {
        /**
         * Any name the fragment shader lacks gets location -1, for example u_color in the texture
         * programs, and GL ignores uniform calls made at -1.
         */
        final int mId;
        final int mPosition;
        final int mMvp;
        final int mColor;
        final int mAlpha;
        final int mSaturation;
        final int mTexture;

        Program(String fragmentShader) {
            mId = createProgram(VERTEX_SHADER, fragmentShader);
            mPosition = GLES20.glGetAttribLocation(mId, "a_position");
            mMvp = GLES20.glGetUniformLocation(mId, "u_mvp");
            mColor = GLES20.glGetUniformLocation(mId, "u_color");
            mAlpha = GLES20.glGetUniformLocation(mId, "u_alpha");
            mSaturation = GLES20.glGetUniformLocation(mId, "u_saturation");
            mTexture = GLES20.glGetUniformLocation(mId, "u_texture");
        }
    }

    /**
     * A direct buffer in native order, because glVertexAttribPointer reads this memory from
     * outside the Java heap.
     */
    private final FloatBuffer mQuadVertices;
    private final float[] mProjection = new float[16];
    /**
     * The stack is stored flat: entry i takes floats i * 16 to i * 16 + 15, and mModelTop picks
     * the current entry.
     */
    private final float[] mModelStack = new float[16 * MAX_MATRIX_DEPTH];
    /**
     * Scratch matrices reused by every drawQuad, so drawing allocates nothing.
     */
    private final float[] mQuadMatrix = new float[16];
    private final float[] mMvp = new float[16];
    private int mModelTop;

    private Program mColorProgram;
    private Program mTextureProgram;
    private Program mExternalTextureProgram;
    /**
     * Lets useProgram skip repeated glUseProgram calls; it is set to null whenever the GL program
     * in use may not match it.
     */
    private Program mCurrentProgram;

    private int mWidth;
    private int mHeight;

    public GLRenderer() {
        // 4 bytes per float.
        mQuadVertices = ByteBuffer.allocateDirect(UNIT_QUAD.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuadVertices.put(UNIT_QUAD).position(0);
        Matrix.setIdentityM(mProjection, 0);
        Matrix.setIdentityM(mModelStack, 0);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        // A shader name of 0 means GL made no shader object; callers treat 0 as failure.
        if (shader == 0) {
            Log.e(TAG, "glCreateShader failed");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            // The info log is read before the shader is deleted, because the log goes with it.
            Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vertexShader == 0 || fragmentShader == 0) return 0;

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it needs; these names are no longer.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Builds the programs for a new GL context; the old context's programs died with it.
     */
    public void onSurfaceCreated() {
        mColorProgram = new Program(COLOR_FRAGMENT_SHADER);
        mTextureProgram = new Program(TEXTURE_FRAGMENT_SHADER);
        mExternalTextureProgram = new Program(EXTERNAL_TEXTURE_FRAGMENT_SHADER);
        // The cached program belonged to the old context, so it is forgotten and the first use in
        // the new context calls glUseProgram.
        mCurrentProgram = null;

        // Quads are layered by the order they are drawn in, so depth testing stays off.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Textures from bitmaps are premultiplied, and the shaders premultiply their output.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Sets the viewport and a projection mapping pixels from the top left onto it.
     */
    public void onSurfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // Top 0 and bottom height flip y so pixel (0, 0) is the top left; the near and far planes
        // at ±1000 keep z offsets from setDepth inside the clip volume.
        Matrix.orthoM(mProjection, 0, 0, width, height, 0, -1000, 1000);
    }

    /**
     * Starts a frame with an identity model matrix and nothing pushed.
     */
    public void onStartFrame() {
        // Drops any pushes a previous frame left unpopped.
        mModelTop = 0;
        Matrix.setIdentityM(mModelStack, 0);
        // Forces the first program use of the frame to call glUseProgram again.
        mCurrentProgram = null;
    }

    public void onDrawFrame() {
    }

    public void onFinishFrame() {
        // Ends the frame; drawQuad has already drawn every quad, so only a flush is left.
        flushDeferredDraw();
    }

    public void onViewHidden() {
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    private void useProgram(Program program) {
        if (mCurrentProgram != program) {
            GLES20.glUseProgram(program.mId);
            mCurrentProgram = program;
        }
    }

    /**
     * Next quads are filled with this colour; components are not premultiplied.
     */
    public void useColorProgram(float r, float g, float b, float a) {
        useProgram(mColorProgram);
        // Set after switching, because glUniform writes to the program in use.
        GLES20.glUniform4f(mColorProgram.mColor, r, g, b, a);
    }

    /**
     * Next quads show the bound texture at full alpha and saturation.
     * @param externalTexture Whether the texture is a SurfaceTexture's external (OES) texture.
     */
    public void useTextureProgram(boolean externalTexture) {
        useProgram(externalTexture ? mExternalTextureProgram : mTextureProgram);
        // Points the sampler at texture unit 0, the unit that bind activates.
        GLES20.glUniform1i(mCurrentProgram.mTexture, 0);
        // Alpha and saturation are reset, so settings from an earlier quad never carry over;
        // callers change them after this call.
        setAlpha(1.0f);
        setSaturation(1.0f);
    }

    /**
     * Opacity, 0 to 1, of the next textured quads; call after useTextureProgram.
     */
    public void setAlpha(float alpha) {
        // Writes to whichever program is current; the colour program has no u_alpha, so the call
        // does nothing there.
        GLES20.glUniform1f(mCurrentProgram.mAlpha, alpha);
    }

    /**
     * Saturation of the next textured quads: 0 draws grey, 1 the texture's own colours; call after
     * useTextureProgram.
     */
    public void setSaturation(float saturation) {
        GLES20.glUniform1f(mCurrentProgram.mSaturation, saturation);
    }

    /**
     * Binds the texture to unit 0, the unit the texture programs sample.
     * @return whether a texture was bound.
     */
    public boolean bind(GLTexture texture) {
        // A null texture binds nothing and returns false, and callers then skip their drawQuad.
        if (texture == null) return false;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Whether anything was bound is left to the texture's own bind.
        return texture.bind();
    }

    /**
     * Draws a quad at (x, y) pixels from the top left, moved by the current model matrix.
     */
    public void drawQuad(float x, float y, float width, float height) {
        // With no program chosen yet this frame, nothing is drawn.
        if (mCurrentProgram == null) return;
        // The per-quad matrix scales the unit quad to width × height and then moves it to (x, y):
        // x 10 and width 100 map quad x 0 to 1 onto 10 to 110.
        Matrix.setIdentityM(mQuadMatrix, 0);
        Matrix.translateM(mQuadMatrix, 0, x, y, 0);
        Matrix.scaleM(mQuadMatrix, 0, width, height, 1);
        // The current model matrix is applied after the per-quad matrix, and the projection last.
        Matrix.multiplyMM(mMvp, 0, mModelStack, mModelTop * 16, mQuadMatrix, 0);
        Matrix.multiplyMM(mMvp, 0, mProjection, 0, mMvp, 0);

        GLES20.glUniformMatrix4fv(mCurrentProgram.mMvp, 1, false, mMvp, 0);
        // The shared buffer is rewound before every draw, because GL reads vertices from its
        // current position.
        mQuadVertices.position(0);
        GLES20.glVertexAttribPointer(mCurrentProgram.mPosition, 2, GLES20.GL_FLOAT, false, 0,
                mQuadVertices);
        GLES20.glEnableVertexAttribArray(mCurrentProgram.mPosition);
        // Four vertices as a strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Quads are drawn as they come, so this only hands the issued commands to the GPU.
     */
    public void flushDeferredDraw() {
        GLES20.glFlush();
    }

    /**
     * Saves the model matrix; the next popMatrix restores it.
     */
    public void pushMatrix() {
        assert mModelTop + 1 < MAX_MATRIX_DEPTH : "Matrix stack full";
        // Copying the current matrix up one slot means the new top starts equal to the saved one,
        // so later changes build on it.
        System.arraycopy(mModelStack, mModelTop * 16, mModelStack, (mModelTop + 1) * 16, 16);
        mModelTop++;
    }

    public void popMatrix() {
        assert mModelTop > 0 : "Matrix stack empty";
        // Moving the index down is enough to restore, because the saved matrix below was never
        // changed.
        mModelTop--;
    }

    /**
     * Sets the z translation of the current model matrix.
     */
    public void setDepth(float depth) {
        // Index 14 of a column-major 4×4 matrix is the z translation; this replaces it rather than
        // adding to it.
        mModelStack[mModelTop * 16 + 14] = depth;
    }
}
