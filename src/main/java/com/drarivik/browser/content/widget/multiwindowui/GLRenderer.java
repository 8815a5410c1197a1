package com.drarivik.browser.content.widget.multiwindowui;

import com.drarivik.browser.content.widget.multiwindowdata.GLTexture;

/**
 * Draws quads with GLES 2.0 for the tab switcher.
 */
public class GLRenderer {
    private int mWidth;
    private int mHeight;

    public void onSurfaceCreated() {
    }

    public void onSurfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void onStartFrame() {
    }

    public void onDrawFrame() {
    }

    public void onFinishFrame() {
    }

    public void onViewHidden() {
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void useColorProgram(float r, float g, float b, float a) {
    }

    public void useTextureProgram(boolean externalTexture) {
    }

    public boolean bind(GLTexture texture) {
        return texture != null && texture.bind();
    }

    public void drawQuad(float x, float y, float width, float height) {
    }

    public void flushDeferredDraw() {
    }
}
