/*
 * Hosts the GL surface the tab layouts draw on and bridges the UI and GL threads. setLayoutManager
 * installs a GLUISurfaceRenderer over the manager's renderer and switches to render-on-demand, so
 * frames come only from requestRender calls by the layouts, show and internalInvalidate. Layout
 * requests made through mGLLayoutHost are posted to the main looper to reach the LayoutManager.
 * show and hide notify the renderer on the UI thread, and hide then queues a hidden notice onto
 * the GL thread. Touch, size and focus changes are forwarded to the manager once one is set.
 */
package com.drarivik.browser.content.widget.multiwindowui.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.drarivik.browser.content.widget.multiwindowui.GLBitmapRequester;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutAction;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;
import com.drarivik.browser.content.widget.multiwindowui.GLUISurfaceRenderer;
import com.drarivik.browser.content.widget.multiwindowui.ThreadCheck;

/**
 * The GL host view the layout manager draws into. Frames are drawn only when a render is
 * requested; the layouts' calls back to the UI thread go through its {@link GLLayoutHost}.
 */
public class GLUIFunctorView extends GLSurfaceView implements LayoutManagerHost {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private LayoutManager mLayoutManager;
    private GLUISurfaceRenderer mSurfaceRenderer;
    private boolean mPaused;

    /**
     * Kept in a field and queued by hide, so it runs on the GL thread after any events queued
     * before it.
     */
    private final Runnable mViewHiddenRunnable = new Runnable() {
        @Override
        public void run() {
            mSurfaceRenderer.onViewHidden();
        }
    };

    /**
     * Runs the layouts' requests on the UI thread, where the layout manager lives.
     */
    private final GLLayoutHost mGLLayoutHost = new GLLayoutHost() {
        @Override
        public void postStartHiding(GLTabsLayout currentlyActiveLayout) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLayoutManager.startHiding();
                }
            });
        }

        @Override
        public void postDoneHiding(GLTabsLayout currentlyActiveLayout,
                final Runnable doneHidingCallback) {
            // The caller's callback runs before the manager is told that hiding is done, both on
            // the UI thread. A null callback is skipped.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (doneHidingCallback != null) doneHidingCallback.run();
                    mLayoutManager.doneHiding();
                }
            });
        }

        @Override
        public void postInitGLTabFromUI(final int tabId) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLayoutManager.initGLTabFromUI(tabId);
                }
            });
        }

        @Override
        public void postLoadBitmapFromResource(final GLBitmapRequester requester, final int id) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLayoutManager.tryLoadBitmap(requester, id);
                }
            });
        }

        @Override
        public void getLocationOnScreen(int[] location) {
            // Answers directly on the calling thread instead of posting.
            GLUIFunctorView.this.getLocationOnScreen(location);
        }

        @Override
        public void requestRender() {
            // GLSurfaceView.requestRender may be called from any thread, so this call is not
            // posted.
            GLUIFunctorView.this.requestRender();
        }
    };

    public GLUIFunctorView(Context context) {
        super(context);
        // Asks for an OpenGL ES 2.0 context. GLSurfaceView requires this before setRenderer.
        setEGLContextClientVersion(2);
        // Invisible, not gone, while hidden: the view is laid out, so the layouts know its size
        // before their first show.
        setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the manager this view hosts and starts rendering its layouts. The manager is built
     * on this view, so it is set after construction.
     */
    public void setLayoutManager(LayoutManager manager) {
        // Must be called once and before show or hide. GLSurfaceView accepts setRenderer only
        // once, and show and hide use the renderer created here.
        mLayoutManager = manager;
        mSurfaceRenderer = new GLUISurfaceRenderer(manager.getTabsLayoutRenderer());
        setRenderer(mSurfaceRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // queueEvent runs this on the GL thread, so ThreadCheck.glReset is called from that
        // thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                ThreadCheck.glReset();
            }
        });
    }

    @Override
    public void show() {
        // The renderer is told before the view becomes visible. A frame is then requested, since
        // in render-on-demand mode nothing draws otherwise.
        mSurfaceRenderer.onViewShow();
        setVisibility(View.VISIBLE);
        requestRender();
    }

    @Override
    public void hide() {
        // The renderer hears of hiding at once on the UI thread; the hidden notice follows on the
        // GL thread.
        mSurfaceRenderer.onViewHiding();
        setVisibility(View.INVISIBLE);
        queueEvent(mViewHiddenRunnable);
    }

    @Override
    public GLLayoutHost getGLLayoutHost() {
        return mGLLayoutHost;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void onPause() {
        // isPaused is true from the start of onPause until onResume has finished resuming the GL
        // thread.
        mPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    public LayoutAction createLayoutAction(GLTabsLayout tabsLayout) {
        return new GLLayoutAction(tabsLayout, this);
    }

    @Override
    public void executeOnGLThread(Runnable runnable) {
        queueEvent(runnable);
    }

    /**
     * Redraws the view and its GL content.
     */
    public void internalInvalidate() {
        // invalidate redraws the ordinary view and requestRender schedules a GL frame. Both are
        // needed because the renderer draws only on request.
        invalidate();
        requestRender();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the manager only while it asks for them. Otherwise, and before any manager
        // is set, normal view handling applies.
        if (mLayoutManager != null && mLayoutManager.shouldCatchTouchEvent()) {
            return mLayoutManager.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mLayoutManager != null) mLayoutManager.sizeChanged(w, h);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mLayoutManager != null) mLayoutManager.onHostFocusChanged(hasWindowFocus);
    }
}
