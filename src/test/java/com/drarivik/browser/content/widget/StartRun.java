/*
 * Start drives ChromeActivity through Robolectric. It builds the activity, reads its private
 * selector, layout manager, GL view and content by reflection, and prepares the renderer on the GL
 * thread. After every user step, show calls frames(), which pumps the main looper and draws one
 * frame on the GL thread for each pending render request. It then prints one line describing the
 * screen. All GL work goes through onGLThread, which waits for the queued runnable and rethrows
 * what it threw. The run method picks the phone or tablet steps by the type of layout manager the
 * activity made.
 */
package com.drarivik.browser.content.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.drarivik.browser.content.widget.multiwindowui.GLTab;
import com.drarivik.browser.content.widget.multiwindowui.GLTabModelSelector;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;
import com.drarivik.browser.content.widget.multiwindowui.GLUISurfaceRenderer;
import com.drarivik.browser.content.widget.multiwindowui.view.GLUIFunctorView;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutAction;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutManager;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutManagerPhone;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs ChromeActivity on a phone (StartRunTablet: on a tablet), takes the user's
 * steps and prints what the app shows after each. Robolectric has no display, so this stands in
 * for it: on the GL view's thread it makes an EGL context current, creates and sizes the surface,
 * then draws a frame when a render was requested while the GL view is shown.
 * Run: mvn -q test -Dtest='StartRun*'
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    /**
     * Caps the frames drawn per step, so a layout that never stops asking for renders still ends
     * the loop: at 16 ms a pass, 240 passes take about 3.8 s.
     */
    private static final int MAX_FRAMES = 240;

    /**
     * Replaced on every start; mSelector, mManager, mGLView and mContent are read from the new
     * activity's private fields.
     */
    private ActivityController<ChromeActivity> mController;
    private TabModelSelector mSelector;
    private LayoutManager mManager;
    private GLUIFunctorView mGLView;
    private FrameLayout mContent;
    /**
     * Label printed in front of each step's line.
     */
    private String mDevice;
    /**
     * Draws one frame; it must run on the GL thread, through onGLThread.
     */
    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            renderer().onDrawFrame(null);
        }
    };

    @After
    public void tearDown() {
        // Destroys the activity of the last start, then releases the EGL context that start made
        // current.
        if (mController != null) mController.pause().stop().destroy();
        EGLContext.releaseContext();
    }

    /** Starts ChromeActivity and takes the user's steps, those of a tablet on a tablet. */
    @Test
    public void run() {
        mDevice = ChromeActivity.isTabletUi(RuntimeEnvironment.getApplication())
                ? "tablet" : "phone";
        start("start", new Intent(RuntimeEnvironment.getApplication(), ChromeActivity.class));
        // An OverviewLayout manager means the phone UI; any other takes the tablet steps.
        if (mManager instanceof OverviewLayout) {
            phone();
        } else {
            tablet();
        }
    }

    private void phone() {
        TabModel model = mSelector.getModel(false);
        Tab before = model.getCurrentTab();

        menu(R.id.menu_overview, "open overview");
        assertTrue(((OverviewLayout) mManager).overviewVisible());
        assertEquals(View.VISIBLE, mGLView.getVisibility());
        // The background tabs have loaded too.
        assertTrue(cards().startsWith(" stalled=[]"));

        // Taps the middle of the GL view near its top: for a 1000 px tall view, y is 70.
        tap(mGLView, mGLView.getWidth() / 2, mGLView.getHeight() * 0.07f);
        show("pick a tab");
        assertFalse(((OverviewLayout) mManager).overviewVisible());
        assertNotEquals(before, model.getCurrentTab());
        // After the pick, the GL selector and the real model agree on the current tab.
        assertEquals(glSelector().getCurrentTabId(), model.getCurrentTab().getId());

        swipeToAnotherTab("swipe to another tab", model);

        menu(R.id.menu_overview, "open overview");
        menu(R.id.menu_tilt, "tilt on");
        // The stack's mScroll is read before tilting, and the gyroscope events must raise it.
        float scroll = stackScroll();
        tilt("tilt");
        assertTrue(stackScroll() > scroll);
        mController.get().onBackPressed();
        show("back");
        assertFalse(((OverviewLayout) mManager).overviewVisible());

        Tab first = model.getCurrentTab();
        menu(R.id.menu_new_tab, "new tab");
        // Start leaves three tabs, so a new one makes four.
        assertEquals(4, model.getCount());
        assertNotEquals(first, model.getCurrentTab());
        Tab opened = model.getCurrentTab();

        menu(R.id.menu_close_tab, "close tab");
        assertEquals(3, model.getCount());
        assertEquals(-1, model.getTabIndexById(opened.getId()));
        // Closing a tab also deletes its thumbnail file, named by its id in the "textures"
        // directory.
        assertFalse(thumbnailFile(opened).exists());

        menu(R.id.menu_incognito, "incognito on");
        assertTrue(mSelector.isIncognitoSelected());
        assertEquals(1, mSelector.getModel(true).getCount());

        menu(R.id.menu_close_all, "close all incognito");
        assertEquals(0, mSelector.getModel(true).getCount());
        assertEquals(3, model.getCount());

        menu(R.id.menu_incognito, "incognito off");
        assertFalse(mSelector.isIncognitoSelected());

        // "+land" adds landscape to the qualifiers; the overview stays open and the stack layout
        // takes the GL view's new size.
        turn("turn to landscape", "+land");
        assertTrue(((OverviewLayout) mManager).overviewVisible());
        GLTabsLayout stack = ((LayoutManagerPhone) mManager).getStackLayout().getLayoutToRender();
        assertEquals(mGLView.getWidth(), (int) ReflectionHelpers.getField(stack, "mWidth"));
        assertEquals(mGLView.getHeight(), (int) ReflectionHelpers.getField(stack, "mHeight"));

        // Kept to show that the restarted activity loads a new shared texture rather than reusing
        // this one.
        Object shadow = ReflectionHelpers.getStaticField(GLTabsLayout.class, "sShadow");
        restart("start again with texture-view tabs", "--texture-view", "--thumbnails=4");
        model = mSelector.getModel(false);
        // The --thumbnails=4 switch sets the thumbnail cache's maximum size to 4.
        assertEquals(4, model.getThumbnailCache().getMaximumCacheSize());
        assertTrue(model.getCurrentTab().useTextureView());
        menu(R.id.menu_overview, "open overview");
        // Loaded afresh in the new activity's GL context.
        Object newShadow = ReflectionHelpers.getStaticField(GLTabsLayout.class, "sShadow");
        assertNotNull(newShadow);
        assertNotSame(shadow, newShadow);
        Tab current = model.getCurrentTab();
        // Only the current tab's card is drawn through a live view texture.
        assertTrue(cards().endsWith("live=[" + current.getId() + "]"));

        // Hidden, the live view returns to the tab: closing it captures the view for the close
        // animation, and its thumbnail goes with it.
        mController.get().onBackPressed();
        show("back");
        menu(R.id.menu_close_tab, "close tab");
        assertEquals(2, model.getCount());
        assertFalse(thumbnailFile(current).exists());
    }

    /**
     * The file may or may not exist; callers check exists() after a close.
     */
    private File thumbnailFile(Tab tab) {
        return new File(mController.get().getDir("textures", Context.MODE_PRIVATE),
                Integer.toString(tab.getId()));
    }

    /**
     * Ends the activity, as a user leaving it does, and starts a new one in the same process,
     * launched with those switches.
     */
    private void restart(String step, String... switches) {
        mController.pause().stop().destroy();
        // Its GL thread freed the persistent textures.
        assertNull(ReflectionHelpers.getStaticField(GLTabsLayout.class, "sShadow"));
        start(step, new Intent(RuntimeEnvironment.getApplication(), ChromeActivity.class)
                .putExtra(ChromeActivity.EXTRA_SWITCHES, switches));
    }

    private void tablet() {
        TabModel model = mSelector.getModel(false);
        int index = model.index();

        menu(R.id.menu_next_tab, "next tab");
        // Next tab wraps around three tabs: from index 2 it goes to 0.
        assertEquals((index + 1) % 3, model.index());
        // The content shows the current tab's page view as its only child.
        assertSame(model.getCurrentTab().getView(), mContent.getChildAt(0));

        swipeToAnotherTab("swipe to another tab", model);

        menu(R.id.menu_new_tab, "new tab");
        assertEquals(4, model.getCount());

        menu(R.id.menu_close_tab, "close tab");
        assertEquals(3, model.getCount());

        menu(R.id.menu_incognito, "incognito on");
        assertTrue(mSelector.isIncognitoSelected());
        assertSame(mSelector.getModel(true).getCurrentTab().getView(), mContent.getChildAt(0));
    }

    private void start(String step, Intent intent) {
        // The device's gyroscope, which Robolectric leaves out.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // setup takes the activity through create, start and resume to visible; window focus is
        // then given as a real window would.
        mController = Robolectric.buildActivity(ChromeActivity.class, intent).setup()
                .windowFocusChanged(true);
        ChromeActivity activity = mController.get();
        mSelector = ReflectionHelpers.getField(activity, "mModelSelector");
        mManager = ReflectionHelpers.getField(activity, "mLayoutManager");
        mGLView = ReflectionHelpers.getField(activity, "mGLView");
        mContent = ReflectionHelpers.getField(activity, "mContent");
        final GLUISurfaceRenderer renderer = renderer();
        onGLThread(new Runnable() {
            @Override
            public void run() {
                // The EGL context is made current on the GL thread before onSurfaceCreated, since
                // GL calls need a current context on their own thread.
                EGLContext.makeContextCurrent();
                renderer.onSurfaceCreated(null, null);
            }
        });
        // The surface takes the content's size, because the GL view is laid out over the content.
        surfaceChanged();
        show(step);
        assertEquals(3, mSelector.getModel(false).getCount());
        assertEquals(View.INVISIBLE, mGLView.getVisibility());
        // Laid out while hidden, so its first show has a size.
        assertEquals(mContent.getWidth(), mGLView.getWidth());
        assertSame(mSelector.getCurrentModel().getCurrentTab().getView(), mContent.getChildAt(0));
    }

    /**
     * Turns the device: the activity handles the change itself and keeps its tabs, and the
     * display resizes the GL view's surface.
     */
    private void turn(String step, String qualifiers) {
        ChromeActivity activity = mController.get();
        // The tab list is captured before the change so it can be compared after.
        String tabs = tabs(mSelector.getModel(false));
        int width = mContent.getWidth();
        RuntimeEnvironment.setQualifiers(qualifiers);
        mController.configurationChange();
        ShadowLooper.idleMainLooper();
        // A changed content width shows the new configuration was laid out before the surface is
        // resized.
        assertNotEquals(width, mContent.getWidth());
        surfaceChanged();
        show(step);
        // The same instance means the activity handled the change itself instead of being
        // recreated.
        assertSame(activity, mController.get());
        assertEquals(tabs, tabs(mSelector.getModel(false)));
    }

    private void surfaceChanged() {
        final GLUISurfaceRenderer renderer = renderer();
        // The size is read on the test thread before queueing, and the GL thread only uses the
        // copies.
        final int width = mContent.getWidth();
        final int height = mContent.getHeight();
        onGLThread(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceChanged(null, width, height);
            }
        });
    }

    private void menu(int id, String step) {
        shadowOf(mController.get()).clickMenuItem(id);
        show(step);
    }

    /**
     * Drags from the content's left edge to the right (the tab before), or from the right edge to
     * the left when the first tab is current, by one and a half switch distances.
     */
    private void swipeToAnotherTab(String step, TabModel model) {
        Tab before = model.getCurrentTab();
        float distance = mContent.getResources().getDimension(R.dimen.side_switcher_switch_width);
        // Drags right from x = 2 when a tab lies before the current one, otherwise left from the
        // right edge. With a switch width of 100 px, the moves run 25, 50, … 150 px from the start
        // point.
        float sign = model.index() > 0 ? 1 : -1;
        float x = sign > 0 ? 2 : mContent.getWidth() - 2;
        float y = mContent.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(mContent, down, MotionEvent.ACTION_DOWN, x, y);
        // After each move, the queued UI work runs and one frame is drawn, so the switcher renders
        // during the drag; moves are 100 ms apart from the down time.
        for (int i = 1; i <= 6; i++) {
            touch(mContent, down + i * 100, MotionEvent.ACTION_MOVE, x + sign * distance * i / 4, y);
            ShadowLooper.idleMainLooper();
            onGLThread(mFrame);
        }
        // The up comes 700 ms after the down, at one and a half switch widths, past the distance
        // needed to switch.
        touch(mContent, down + 700, MotionEvent.ACTION_UP, x + sign * distance * 1.5f, y);
        show(step);
        // Once the swipe ends, the GL view is hidden and the new current tab's page is in the
        // content.
        assertEquals(View.INVISIBLE, mGLView.getVisibility());
        assertNotEquals(before, model.getCurrentTab());
        assertSame(model.getCurrentTab().getView(), mContent.getChildAt(0));
    }

    /** The device turning about x for 0.8 s, once the sensor listener has been registered. */
    private void tilt(String step) {
        // Advances the main looper's clock by 1 s so delayed work runs before the events are sent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        SensorManager sensors =
                (SensorManager) mController.get().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        long time = SystemClock.elapsedRealtimeNanos();
        // 40 events 20,000,000 ns apart span 0.8 s; {1, 0, 0} is a steady turn about x only.
        for (int i = 0; i < 40; i++, time += 20000000L) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(gyroscope).setValues(new float[] {1, 0, 0}).setTimestamp(time)
                    .build());
        }
        show(step);
    }

    private float stackScroll() {
        return ReflectionHelpers.getField(
                ((LayoutManagerPhone) mManager).getStackLayout().getLayoutToRender(), "mScroll");
    }

    private void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        // The up comes 50 ms after the down at the same point, so no drag is seen.
        touch(view, down + 50, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        // Both the down time and the event time are the given time; meta state is 0.
        MotionEvent event = MotionEvent.obtain(down, down, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event comes from a pool through obtain, so it is returned once dispatched.
        event.recycle();
    }

    /**
     * What the display does while the GL view is shown: every 16 ms, a frame when a render was
     * requested.
     */
    private int frames() {
        int frames = 0;
        ShadowLooper.idleMainLooper();
        // The GL thread takes what the UI thread queued for it, and posts back.
        onGLThread(() -> { });
        ShadowLooper.idleMainLooper();
        // Stops once a shown layout rests: no render asked for over a few turns.
        for (int i = 0, rest = 0; i < MAX_FRAMES && rest < 5
                && mGLView.getVisibility() == View.VISIBLE; i++) {
            // A drawn frame resets the rest count. A pass without a request counts as rest only
            // once the manager is FOREGROUND, so a layout still coming in does not end the loop
            // early.
            if (renderRequested()) {
                onGLThread(mFrame);
                frames++;
                rest = 0;
            } else if (ReflectionHelpers.getField(mManager, "mVisibilityState")
                    == LayoutManager.VisibilityState.FOREGROUND) {
                rest++;
            }
            try {
                // Both real time and the looper clock advance 16 ms per pass: clock-driven
                // animations and delayed messages both move on.
                Thread.sleep(16);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        // Runs whatever the last frame posted back to the UI thread.
        ShadowLooper.idleMainLooper();
        return frames;
    }

    /** Takes the GL view's pending render request, as its GL thread would with a surface. */
    private boolean renderRequested() {
        // The flag is read and cleared, so each request draws at most one frame, and requests made
        // while it is already set count once.
        Object glThread = ReflectionHelpers.getField(mGLView, "mGLThread");
        boolean requested = ReflectionHelpers.getField(glThread, "mRequestRender");
        ReflectionHelpers.setField(glThread, "mRequestRender", false);
        return requested;
    }

    private void show(String step) {
        int frames = frames();
        LayoutAction active = mManager.getActiveLayout();
        TabModel model = mSelector.getCurrentModel();
        System.out.println("[" + mDevice + "] " + step + ": layout="
                + (active == null ? "none" : active.getLayoutToRender().getClass().getSimpleName())
                + " glView=" + (mGLView.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " model=" + (model.isIncognito() ? "incognito" : "standard")
                + " tabs=[" + tabs(model) + "] content="
                + (mContent.getChildCount() == 0 ? "empty" : "current tab's page")
                + " frames=" + frames
                + (mGLView.getVisibility() == View.VISIBLE ? cards() : ""));
    }

    /**
     * The shown layout's cards that are stalled (their page not loaded when they were made) and
     * those drawn through a live view texture.
     */
    private String cards() {
        // Filled on the GL thread; onGLThread waits on a latch before returning, so the test
        // thread sees the appended text.
        final StringBuilder stalled = new StringBuilder();
        final StringBuilder live = new StringBuilder();
        onGLThread(new Runnable() {
            @Override
            public void run() {
                Map<Integer, GLTab> cards =
                        ReflectionHelpers.getStaticField(GLTabsLayout.class, "sGLTabCache");
                // Copied into a TreeMap so the cards print in id order whatever the cache's own
                // order.
                for (GLTab card : new TreeMap<Integer, GLTab>(cards).values()) {
                    if (card.isStalled()) stalled.append(' ').append(card.getId());
                    if (ReflectionHelpers.<Boolean>getField(card, "mTextureIsView")) {
                        live.append(' ').append(card.getId());
                    }
                }
            }
        });
        // With none stalled and tab 7 live this gives " stalled=[] live=[7]", the form the
        // startsWith and endsWith checks expect.
        return " stalled=[" + stalled.toString().trim() + "] live=[" + live.toString().trim()
                + "]";
    }

    /** The model's tab ids in order, the current one starred. */
    private static String tabs(TabModel model) {
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < model.getCount(); i++) {
            // For ids 3, 5, 8 with index 1 this builds " 3 *5 8", trimmed to "3 *5 8".
            tabs.append(i == model.index() ? " *" : " ").append(model.getTab(i).getId());
        }
        return tabs.toString().trim();
    }

    private GLUISurfaceRenderer renderer() {
        return ReflectionHelpers.getField(mGLView, "mSurfaceRenderer");
    }

    private GLTabModelSelector glSelector() {
        return ReflectionHelpers.getField(mManager, "mGLModelSelector");
    }

    private void onGLThread(final Runnable runnable) {
        final CountDownLatch done = new CountDownLatch(1);
        // One-slot array, since the runnable can only write to a final reference.
        final Throwable[] failure = new Throwable[1];
        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        try {
            // Fails with "GL thread stalled" if the runnable has not finished within 5 s.
            assertTrue("GL thread stalled", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A throwable from the GL thread is rethrown here with it as cause, so the test fails on
        // its own thread.
        if (failure[0] != null) throw new AssertionError("on the GL thread", failure[0]);
    }
}
