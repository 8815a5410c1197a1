/*
 * Adds the tab-switcher frame loop on top of GLRenderer. Each frame it asks the provider for the
 * active layout, clears to that layout's background colour, gives the layout the surface size if
 * it has not had it, advances its animation, draws it, and finishes a pending hide once the
 * animation reports it is done. It also asks the provider to reload textures after a lost context,
 * lets any thread cancel drawing for the rest of a frame, and hands layout cleanup to the provider
 * when the view is hidden.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.graphics.Color;
import android.opengl.GLES20;

import com.drarivik.browser.content.widget.multiwindowui.view.GLLayoutProvider;

/**
 * Draws the provider's active layout each frame, and finishes its hide once its animations end.
 */
public class GLLayoutRenderer extends GLRenderer {
    private final GLLayoutProvider mProvider;
    /**
     * Volatile because cancelDraw may be called from another thread while the GL thread reads the
     * flag.
     */
    private volatile boolean mCancelDraw;
    /**
     * A second onSurfaceCreated means the GL context, and every texture in it, was lost.
     */
    private boolean mSurfaceCreated;
    /**
     * The layout last given the surface size. A layout that becomes active later gets it on its
     * first frame.
     */
    private GLTabsLayout mSizedLayout;

    public GLLayoutRenderer(GLLayoutProvider provider) {
        mProvider = provider;
    }

    @Override
    public void onSurfaceCreated() {
        // The base class builds its programs first, so they exist before any reload.
        super.onSurfaceCreated();
        // The first creation has nothing to reload; only a later one follows a lost context.
        if (mSurfaceCreated) {
            mProvider.deleteAllTexturesAndScheduleReload();
        }
        mSurfaceCreated = true;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        // Remembered so that onDrawFrame can tell whether a layout that becomes active later still
        // needs the size.
        mSizedLayout = mProvider.getLayoutToRender();
        if (mSizedLayout != null) {
            mSizedLayout.onSurfaceChanged(this, width, height);
        }
    }

    @Override
    public void onStartFrame() {
        super.onStartFrame();
        // Cleared at the start of every frame, so one cancelDraw affects only the frame that is in
        // progress.
        mCancelDraw = false;
    }

    @Override
    public void onDrawFrame() {
        GLTabsLayout layout = mProvider.getLayoutToRender();
        if (layout != null) {
            int color = layout.getBackgroundColor();
            GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f,
                    Color.blue(color) / 255f, Color.alpha(color) / 255f);
        }
        // The clear runs even when there is no layout, which then uses whatever clear colour was
        // set last.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (layout == null) return;

        if (layout != mSizedLayout) {
            mSizedLayout = layout;
            // Reads the size the base class stored in onSurfaceChanged.
            layout.onSurfaceChanged(this, getWidth(), getHeight());
        }
        // The animation is advanced before drawing, so this frame already shows its new state.
        boolean animationDone = layout.onUpdateAnimation();
        layout.onDrawFrame(this);
        // doneHiding clears isHiding, so each hide completes once.
        if (animationDone && layout.isHiding()) {
            layout.doneHiding();
        }
    }

    @Override
    public void onViewHidden() {
        super.onViewHidden();
        mProvider.cleanupLayout();
    }

    /**
     * Tells the layouts to skip drawing until the next frame starts. Any thread.
     */
    public void cancelDraw() {
        mCancelDraw = true;
    }

    public boolean shouldCancelDraw() {
        return mCancelDraw;
    }
}
