package com.drarivik.browser.content.widget.multiwindowui.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;

/**
 * The GL host view the layout manager draws into.
 */
public class GLUIFunctorView extends GLSurfaceView implements LayoutManagerHost {
    public GLUIFunctorView(Context context) {
        super(context);
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    @Override
    public GLLayoutHost getGLLayoutHost() {
        return null;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public LayoutAction createLayoutAction(GLTabsLayout tabsLayout) {
        return null;
    }

    @Override
    public void executeOnGLThread(Runnable runnable) {
        queueEvent(runnable);
    }

    public void internalInvalidate() {
    }
}
