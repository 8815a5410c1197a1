/*
 * Acts as both host and provider for the renderer and layout tests. It returns whatever layout a
 * test stores in mLayout and counts hide, cleanup and reload calls in public fields that the tests
 * assert on. The remaining host calls do nothing. FadeLayout counts draws and lets a test start a
 * zero-to-one animation, and join wires a layout to a selector's models and a new thumbnail cache.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;

import com.drarivik.browser.content.widget.ChromeAnimation.Animatable;
import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailCache;
import com.drarivik.browser.content.widget.multiwindowui.view.GLLayoutProvider;

/**
 * Test host and provider: counts what the layouts and the renderer call on them.
 */
public class FrameTestHost implements GLLayoutHost, GLLayoutProvider {
    /**
     * Returned by getLayoutToRender on every frame; null means no layout is drawn.
     */
    public GLTabsLayout mLayout;
    public int mStartHiding;
    public int mDoneHiding;
    public int mCleanups;
    public int mReloads;

    /** A layout that runs one fade through the base class's animation set. */
    public static class FadeLayout extends GLTabsLayout {
        /**
         * Incremented once for each drawLayout call.
         */
        public int mDraws;

        public FadeLayout(Context context, GLLayoutHost host) {
            super(context, host);
        }

        public <T extends Enum<?>> void fade(Animatable<T> target, T property, long durationMs) {
            // Animates the property from 0 to 1 over durationMs through the base class's animation
            // set.
            addToAnimation(target, property, 0f, 1f, durationMs, 0);
        }

        @Override
        protected void drawLayout(GLLayoutRenderer renderer) {
            mDraws++;
        }
    }

    /** Gives the layout the models of that selector and a thumbnail cache. */
    public static <L extends GLTabsLayout> L join(L layout, Context context,
            TabModelSelector selector) {
        // Each call makes its own ThumbnailCache for the layout.
        layout.setModelSelector(new GLTabModelSelector(selector), new ThumbnailCache(context));
        // As the manager does before it shows a layout.
        GLTabsLayout.loadPersistentTextureDataIfNeeded(context);
        return layout;
    }

    @Override public void postDoneHiding(GLTabsLayout layout, Runnable callback) {
        // The callback is never run; only the post is counted.
        mDoneHiding++;
    }
    @Override public void postStartHiding(GLTabsLayout layout) {
        mStartHiding++;
    }
    @Override public void postInitGLTabFromUI(int tabId) {}
    @Override public void postLoadBitmapFromResource(GLBitmapRequester requester, int id) {}
    @Override public void getLocationOnScreen(int[] location) {}
    @Override public void requestRender() {}

    @Override public GLTabsLayout getLayoutToRender() {
        return mLayout;
    }
    @Override public void cleanupLayout() {
        mCleanups++;
    }
    @Override public void deleteAllTexturesAndScheduleReload() {
        mReloads++;
    }
}
