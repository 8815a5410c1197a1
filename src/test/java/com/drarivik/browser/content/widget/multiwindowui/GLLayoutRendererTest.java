/*
 * Drives GLLayoutRenderer frame by frame against FrameTestHost. It checks what reaches the layout
 * and the host: surface sizes, draws, hide completion, draw cancelling, cleanup when the view
 * hides, and a texture reload when the surface is created again. frame runs the three frame
 * callbacks in start, draw, finish order each time, and hide completion is observed through them.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarivik.browser.content.widget.TabModel.TabLaunchType;
import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.multiwindowui.layouts.GLSideSwitchLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLLayoutRendererTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final FrameTestHost mHost = new FrameTestHost();
    /**
     * The renderer reads the layout to draw from the host on every frame.
     */
    private final GLLayoutRenderer mRenderer = new GLLayoutRenderer(mHost);

    private void frame() {
        mRenderer.onStartFrame();
        mRenderer.onDrawFrame();
        mRenderer.onFinishFrame();
    }

    /** A side swipe to the next tab fades it in; the hide it starts completes after the fade. */
    @Test
    public void swipeHideCompletesOnceAfterFade() throws Exception {
        TabModelSelector selector = new TabModelSelector(mContext);
        for (int i = 0; i < 3; i++) {
            // Three tabs are created; only the first gets the true flag.
            selector.getModel(false).createTab("about:blank", -1, null, TabLaunchType.FROM_LINK,
                    i == 0, false);
        }
        GLSideSwitchLayout layout = FrameTestHost.join(
                new GLSideSwitchLayout(mContext, mHost), mContext, selector);
        mHost.mLayout = layout;
        mRenderer.onSurfaceCreated();
        // The surface is set up before the swipe so the layout has a size.
        mRenderer.onSurfaceChanged(480, 800);

        layout.swipeStarted(false);
        // A move of 1000 pixels to the left goes far past the 480-pixel width.
        layout.swipeUpdated(-1000f, 0f);
        layout.swipeFinished();
        // The start of the hide is posted when the swipe finishes, before any frame runs.
        assertEquals(1, mHost.mStartHiding);
        frame();
        assertTrue(layout.isHiding());
        // The fade is still running, so no done-hiding post has been made.
        assertEquals(0, mHost.mDoneHiding);

        long end = System.currentTimeMillis() + 2000;
        // Frames are run 10 ms apart, for up to 2 seconds, until the fade ends.
        while (layout.isHiding() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            frame();
        }
        frame();
        // The frame after the hide ends posts done-hiding exactly once.
        assertEquals(1, mHost.mDoneHiding);
    }

    @Test
    public void frameRules() throws Exception {
        TabModelSelector selector = new TabModelSelector(mContext);
        FrameTestHost.FadeLayout first = FrameTestHost.join(
                new FrameTestHost.FadeLayout(mContext, mHost), mContext, selector);
        FrameTestHost.FadeLayout second = FrameTestHost.join(
                new FrameTestHost.FadeLayout(mContext, mHost), mContext, selector);

        // No layout: frames only clear.
        mRenderer.onSurfaceCreated();
        mRenderer.onSurfaceChanged(300, 200);
        // With no layout, a frame only clears and must not fail.
        frame();

        // The size reaches a layout that becomes active after the change, on its first frame.
        mHost.mLayout = first;
        frame();
        // A size set before the layout was active reaches it on its first frame.
        assertEquals(300, first.getWidth());
        assertEquals(1, first.mDraws);
        mRenderer.onSurfaceChanged(640, 360);
        // The active layout gets a size change at once, without waiting for a frame.
        assertEquals(640, first.getWidth());
        mHost.mLayout = second;
        frame();
        // The newly active layout gets the current 640x360 size on its frame.
        assertEquals(360, second.getHeight());

        // A hide with no animation completes on the next frame, and once per hide.
        second.startHiding(-1);
        frame();
        frame();
        // Two frames after one hide still give one completion.
        assertEquals(1, mHost.mDoneHiding);
        second.startHiding(-1);
        frame();
        // A second hide completes again, for a total of 2.
        assertEquals(2, mHost.mDoneHiding);

        // cancelDraw lasts until the next frame starts.
        mRenderer.cancelDraw();
        assertTrue(mRenderer.shouldCancelDraw());
        mRenderer.onStartFrame();
        assertFalse(mRenderer.shouldCancelDraw());

        // Hidden view: the provider cleans up. Surface created again: the context was lost.
        mRenderer.onViewHidden();
        // Hiding the view makes the provider clean up the layout, but no reload is asked for.
        assertEquals(1, mHost.mCleanups);
        assertEquals(0, mHost.mReloads);
        mRenderer.onSurfaceCreated();
        // A second onSurfaceCreated is taken as a lost context, so all textures are deleted and a
        // reload is scheduled.
        assertEquals(1, mHost.mReloads);
    }
}
