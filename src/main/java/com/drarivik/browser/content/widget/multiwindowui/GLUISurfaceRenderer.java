package com.drarivik.browser.content.widget.multiwindowui;

import android.opengl.GLSurfaceView.Renderer;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A simple class that passes calls onto the current GLRenderer.
 */
public class GLUISurfaceRenderer implements Renderer {
    private static final String TAG = "GLUISurfaceRenderer";

    private final GLRenderer mGLRenderer;
    /**
     * Written on the UI thread and read on the GL thread, so it must be visible across threads.
     */
    private final AtomicBoolean mCancelDraw = new AtomicBoolean();
    private final GLUIPerformanceMonitor mPerformanceMonitor = new GLUIPerformanceMonitor();

    public GLUISurfaceRenderer(GLRenderer renderer) {
        mGLRenderer = renderer;
    }

    public void onDrawFrame(GL10 gl) {
        assert ThreadCheck.gl() : "GL thread expected";

        // Skipped frames also skip stopDraw. The next measured frame interval therefore spans the
        // whole hidden period.
        if (mCancelDraw.get()) {
            // Drawing is skipped while the view is hiding.
            return;
        }

        mGLRenderer.onStartFrame();
        // Timing brackets only onDrawFrame; onStartFrame and onFinishFrame are excluded.
        mPerformanceMonitor.startDraw();
        mGLRenderer.onDrawFrame();
        mPerformanceMonitor.stopDraw(mGLRenderer);
        mGLRenderer.onFinishFrame();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        assert ThreadCheck.gl() : "GL thread expected";

        mGLRenderer.onSurfaceChanged(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        synchronized (this) {
            assert ThreadCheck.gl() : "GL thread expected";

            mGLRenderer.onSurfaceCreated();
            // Statistics restart whenever the surface is recreated.
            mPerformanceMonitor.init();
        }
    }

    /**
     * Notifies the renderer that the view has been hidden. Must be called on the GL thread.
     */
    public void onViewHidden() {
        assert ThreadCheck.gl() : "GL thread expected";

        mGLRenderer.onViewHidden();
    }

    /**
     * Stops drawing frames while the view is being hidden. Must be called on the UI thread.
     */
    public void onViewHiding() {
        assert ThreadCheck.ui() : "UI thread expected";

        mCancelDraw.set(true);
    }

    /**
     * Resumes drawing frames once the view is shown. Must be called on the UI thread.
     */
    public void onViewShow() {
        assert ThreadCheck.ui() : "UI thread expected";

        mCancelDraw.set(false);
    }
}
