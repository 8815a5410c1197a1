package com.drarivik.browser.content.widget.multiwindowui;

import com.drarivik.browser.content.widget.multiwindowui.view.GLLayoutProvider;

/**
 * Draws the provider's active layout each frame.
 */
public class GLLayoutRenderer extends GLRenderer {
    private final GLLayoutProvider mProvider;
    private volatile boolean mCancelDraw;

    public GLLayoutRenderer(GLLayoutProvider provider) {
        mProvider = provider;
    }

    public void cancelDraw() {
        mCancelDraw = true;
    }

    public boolean shouldCancelDraw() {
        return mCancelDraw;
    }

    public void pushMatrix() {
    }

    public void popMatrix() {
    }

    public void setDepth(float depth) {
    }
}
