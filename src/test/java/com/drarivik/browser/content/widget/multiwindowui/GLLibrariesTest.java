package com.drarivik.browser.content.widget.multiwindowui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.Surface;

import com.drarivik.browser.content.widget.R;
import com.drarivik.browser.content.widget.Tab;
import com.drarivik.browser.content.widget.TabModel;
import com.drarivik.browser.content.widget.TabModel.TabLaunchType;
import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.multiwindowui.TiltScrollAdapter.Requirement;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLContext;

import org.chromium.base.WeakContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GLLibrariesTest {
    /**
     * The Robolectric application context is shared by every test for resources, sensors and tab
     * models.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void glErrorCheckerDrainsErrorsAndThrowsByKind() throws Exception {
        final ArrayDeque<Integer> errors = new ArrayDeque<Integer>();
        // The queue is served in order, and the lambda returns 0 once it is empty, which the
        // checker treats as no more errors.
        GLErrorChecker.setErrorSource(() -> errors.isEmpty() ? 0 : errors.poll());
        try {
            // With nothing queued, checkGlError does not throw and clearGlError returns false.
            GLErrorChecker.checkGlError("op");
            assertFalse(GLErrorChecker.clearGlError());
            // With two codes queued, clearGlError returns true and keeps reading until it gets 0,
            // so the queue ends empty.
            errors.addAll(Arrays.asList(1280, 1281));
            assertTrue(GLErrorChecker.clearGlError());
            assertTrue(errors.isEmpty());
            // The message is formatted from the arguments and names only the first code, "tex a/7
            // : glError 1282", yet the trailing 1281 is still drained.
            errors.addAll(Arrays.asList(1282, 1281));
            try {
                GLErrorChecker.checkGlError("tex %s/%d", "a", 7);
                fail();
            } catch (RuntimeException e) {
                assertEquals("tex a/7 : glError 1282", e.getMessage());
            }
            assertTrue(errors.isEmpty());
            // The out-of-memory check ignores a lone 1280 but still consumes it.
            errors.add(1280);
            GLErrorChecker.checkGlOutOfMemoryError("op");
            assertTrue(errors.isEmpty());
            // Here the earlier 1280 is skipped, the exception names 1285, and the trailing 1281 is
            // drained too.
            errors.addAll(Arrays.asList(1280, 1285, 1281));
            try {
                GLErrorChecker.checkGlOutOfMemoryError("op");
                fail();
            } catch (RuntimeException e) {
                assertEquals("op : glError 1285", e.getMessage());
            }
            assertTrue(errors.isEmpty());
            // An empty queue raises nothing here either.
            GLErrorChecker.throwExceptionOnGLError("op");
            // If 1285 is anywhere in the queue, the out-of-memory exception is chosen, while 1282
            // alone gives the general GLException.
            errors.addAll(Arrays.asList(1280, 1285, 1281));
            try {
                GLErrorChecker.throwExceptionOnGLError("op");
                fail();
            } catch (GLErrorChecker.GLOutOfMemoryException expected) {
            }
            assertTrue(errors.isEmpty());
            errors.add(1282);
            try {
                GLErrorChecker.throwExceptionOnGLError("op");
                fail();
            } catch (GLErrorChecker.GLException expected) {
            }
        } finally {
            // Restores the real GLES20 source so that later code in the same process is not fed
            // from the queue.
            GLErrorChecker.setErrorSource(() -> GLES20.glGetError());
        }
    }

    /**
     * The field read by reflection is cast to a generic SparseArray without a type check.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void glResourcesUsesAFinishedPreloadOnceThenLoadsDirectly() throws Exception {
        // A direct load decodes the resource as ARGB_8888, and resource id 0 yields null instead
        // of throwing.
        int id = R.drawable.logo_card_back;
        Bitmap direct = GLResources.loadBitmap(mContext.getResources(), id);
        assertEquals(Bitmap.Config.ARGB_8888, direct.getConfig());
        assertNull(GLResources.loadBitmap(mContext.getResources(), 0));

        GLResources resources = new GLResources();
        resources.preloadBitmap(mContext, id);
        // Reads the private mBitmapLoaders map by name, so renaming that field breaks this test.
        Field field = GLResources.class.getDeclaredField("mBitmapLoaders");
        field.setAccessible(true);
        SparseArray<AsyncTask<Void, Void, Bitmap>> loaders =
                (SparseArray<AsyncTask<Void, Void, Bitmap>>) field.get(resources);
        AsyncTask<Void, Void, Bitmap> task = loaders.get(id);
        // A second preload of the same id keeps the task that already exists rather than starting
        // another.
        resources.preloadBitmap(mContext, id);
        assertSame(task, loaders.get(id));
        // Waits at most 10 s for the background decode to finish.
        Bitmap preloaded = task.get(10, TimeUnit.SECONDS);
        assertNotNull(preloaded);
        // The first getBitmap hands back the preloaded bitmap itself.
        assertSame(preloaded, resources.getBitmap(mContext, id));
        // Later calls decode a fresh bitmap, because the preload is used only once.
        Bitmap again = resources.getBitmap(mContext, id);
        assertNotNull(again);
        assertNotSame(preloaded, again);
    }

    @Test
    public void glBitmapTextureLoadsUploadsAndPostsOneLoadRequest() {
        final ArrayList<Integer> posted = new ArrayList<Integer>();
        // The proxy host records only the resource id, args[1], of each postLoadBitmapFromResource
        // call and returns null for every method.
        GLLayoutHost host = (GLLayoutHost) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GLLayoutHost.class}, (proxy, method, args) -> {
                    if (method.getName().equals("postLoadBitmapFromResource")) {
                        posted.add((Integer) args[1]);
                    }
                    return null;
                });
        GLResources resources = new GLResources();
        int id = R.drawable.logo_card_back;
        GLBitmapTexture texture = new GLBitmapTexture();
        // Uploads need a current context, and the finally block releases it so that later tests
        // start without one.
        EGLContext.makeContextCurrent();
        try {
            // A new texture has no data, and bind reports false.
            assertFalse(texture.wasDataLoadedCorrectly());
            assertFalse(texture.bind());
            // setBitmap uploads the bitmap and sets width and height, after which bind succeeds.
            assertTrue(texture.setBitmap(mContext, resources, id));
            assertTrue(texture.width > 0 && texture.height > 0);
            assertTrue(texture.bind());
            assertTrue(texture.wasDataLoadedCorrectly());
            // With data loaded, no load request is posted.
            texture.confirmTextureDataIsLoadedOrPostLoadRequest(host);
            assertTrue(posted.isEmpty());

            texture.cleanup();
            assertFalse(texture.wasDataLoadedCorrectly());
            // After cleanup, the first call posts one request carrying the id; the second posts
            // nothing while that request is still pending.
            texture.confirmTextureDataIsLoadedOrPostLoadRequest(host);
            texture.confirmTextureDataIsLoadedOrPostLoadRequest(host);
            assertEquals(Arrays.asList(id), posted);
            try {
                // Setting a bitmap while a request is pending trips an assertion.
                texture.setBitmap(mContext, resources, id);
                fail();
            } catch (AssertionError expected) {
            }
            texture.loadRequestAbandoned();
            try {
                // Abandoning a request when none is pending also trips an assertion.
                texture.loadRequestAbandoned();
                fail();
            } catch (AssertionError expected) {
            }
            // Once the pending state is cleared, a new request is posted, making two in all.
            texture.confirmTextureDataIsLoadedOrPostLoadRequest(host);
            assertEquals(2, posted.size());
            // Clears that request so the synchronous load below is not blocked.
            texture.loadRequestAbandoned();

            // This variant loads through GLResources at once instead of posting a request to the
            // host.
            assertTrue(texture.confirmTextureDataIsLoadedOrLoad(mContext, resources));
            assertTrue(texture.bind());
            texture.cleanup();
            // Id 0 decodes to no bitmap, so setBitmap returns false.
            assertFalse(texture.setBitmap(mContext, resources, 0));
            texture.cleanup();
        } finally {
            EGLContext.releaseContext();
        }
    }

    /**
     * Compares the Arrays.toString forms so that a failure prints both full orderings.
     */
    private static void assertIds(GLTabModel model, int... ids) {
        int[] actual = new int[model.getCount()];
        for (int i = 0; i < actual.length; i++) actual[i] = model.getTabId(i);
        assertEquals(Arrays.toString(ids), Arrays.toString(actual));
    }

    @Test
    public void glTabModelKeepsOrderAndCurrentTabThroughAddMoveRemove() {
        GLTabModel model = new GLTabModel();
        // The true flag given to TabModel shows up as isIncognito; an empty model reports -1 as
        // its current id.
        model.init(new TabModel(mContext, true, null));
        assertTrue(model.isIncognito());
        assertEquals(-1, model.getCurrentTabId());
        // Trace of the adds: [4] with 4 selected, then [4,7], then [9,4,7], then index 99 appends
        // to give [9,4,7,5]; 4 stays current and moves to index 1.
        model.addTab(4, 0, true);
        model.addTab(7, 1, false);
        model.addTab(9, 0, false);
        model.addTab(5, 99, false);
        assertIds(model, 9, 4, 7, 5);
        assertEquals(1, model.getCurrentTabIndex());
        // An existing id is moved, not added again.
        model.addTab(7, 0, true);
        assertIds(model, 7, 9, 4, 5);
        assertEquals(0, model.getCurrentTabIndex());
        // Moving 7 to index 2 gives [9,4,7,5]; index 4, equal to the count, leaves the order
        // unchanged.
        model.moveTab(7, 2);
        model.moveTab(7, 4);
        assertIds(model, 9, 4, 7, 5);
        assertEquals(2, model.getCurrentTabIndex());

        // Removing 4, which is not current, keeps 7 current, now at index 1.
        assertTrue(model.removeTabById(4, -1));
        assertEquals(7, model.getCurrentTabId());
        assertEquals(1, model.getCurrentTabIndex());
        // Removing the current tab with next id 5 makes 5 current; with -1, the remaining 9
        // becomes current.
        assertTrue(model.removeTabById(7, 5));
        assertEquals(5, model.getCurrentTabId());
        assertEquals(1, model.getCurrentTabIndex());
        assertTrue(model.removeTabById(5, -1));
        assertEquals(9, model.getCurrentTabId());
        assertEquals(0, model.getCurrentTabIndex());
        // An unknown id returns false and is not recorded as removed.
        assertFalse(model.removeTabById(42, -1));
        // Removed ids come back in removal order, and after a flush the next result is null rather
        // than an empty list.
        assertEquals(Arrays.asList(4, 7, 5), model.flushRemovedIds());
        assertNull(model.flushRemovedIds());

        // With one tab left, index 1 and the absent id 3 are both rejected.
        assertFalse(model.setCurrentTabIndex(1));
        assertFalse(model.setCurrentTabId(3));
        // removeAllTabs resets the current index to -1 and records the removed ids like single
        // removals.
        model.removeAllTabs();
        assertEquals(0, model.getCount());
        assertEquals(-1, model.getCurrentTabIndex());
        assertEquals(Arrays.asList(9), model.flushRemovedIds());
    }

    @Test
    public void glTabModelSelectorRoutesIdsAcrossModelsAndPropagatesClosing() {
        // The real selector starts on its standard model, with a and b there and c in the
        // incognito model.
        TabModelSelector selector = new TabModelSelector(mContext);
        TabModel standard = selector.getModel(false);
        Tab a = standard.createTab("a", -1, null, TabLaunchType.FROM_MENU, true, false);
        Tab b = standard.createTab("b", -1, null, TabLaunchType.FROM_MENU, false, false);
        Tab c = selector.getModel(true).createTab("c", -1, null, TabLaunchType.FROM_MENU, true,
                false);
        GLTabModelSelector glSelector = new GLTabModelSelector(selector);
        assertEquals(a.getId(), glSelector.getCurrentTabId());
        // Setting c's id switches the GL selector to the incognito model and returns the new
        // current id.
        assertEquals(c.getId(), glSelector.setCurrentTabId(c.getId()));
        assertTrue(glSelector.isIncognitoSelected());
        // An unknown id changes nothing, and the current id, still c, is returned.
        assertEquals(c.getId(), glSelector.setCurrentTabId(12345));
        assertSame(glSelector.getGLTabModel(false), glSelector.getModelFromTabId(b.getId()));
        assertNull(glSelector.getModelFromTabId(12345));

        // b is not in the selected (incognito) model, so the standard one closes it.
        glSelector.closeTab(b.getId(), -1);
        // The GL model drops b at once, before the real model is told.
        assertEquals(1, glSelector.getGLTabModel(false).getCount());
        glSelector.propagateTabClosing(null);
        glSelector.propagateModel(null);
        // After both propagate calls, running the main looper lets the real standard model lose b
        // while keeping a, and incognito stays selected.
        ShadowLooper.idleMainLooper();
        assertEquals(1, standard.getCount());
        assertNull(standard.getTabById(b.getId()));
        assertTrue(selector.isIncognitoSelected());
    }

    @Test
    public void tiltScrollAdapterActivatesOnceAllRequirementsPassAndScrollsWithTheTilt() {
        SensorManager sensorManager =
                (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // A gyroscope is registered on the shadow manager so that the adapter has a sensor to
        // listen to.
        ShadowSensorManager shadowManager = Shadows.shadowOf(sensorManager);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowManager.addSensor(gyroscope);
        WeakContext.initializeWeakContext(mContext);
        // Arrays let the anonymous listener update values: index 0 sums the scroll amounts and
        // index 1 counts callbacks.
        final float[] scrolled = {0, 0};
        // Toggling this flag checks that events are ignored while isListening returns false.
        final boolean[] listening = {true};
        TiltScrollAdapter adapter = new TiltScrollAdapter(mContext, new TiltScrollListener() {
            @Override
            public void onTiltScroll(float scroll) {
                scrolled[0] += scroll;
                scrolled[1]++;
            }

            @Override
            public void pushDebugValues(float x, float y, float z) {}

            @Override
            public boolean isListening() {
                return listening[0];
            }
        });

        adapter.resume(Requirement.FOCUSED);
        adapter.resume(Requirement.VISIBLE);
        adapter.resume(Requirement.ENABLED);
        // With ALLOWED still missing, no listener is registered even after a full second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shadowManager.hasListener(adapter));
        adapter.resume(Requirement.ALLOWED);
        // Registration waits for a delay: there is none after 400 ms, and there is one by 500 ms.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(shadowManager.hasListener(adapter));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(shadowManager.hasListener(adapter));
        // Dropping any requirement unregisters at once.
        adapter.pause(Requirement.NOT_TOUCHED);
        assertFalse(shadowManager.hasListener(adapter));
        // A pause within the activation delay cancels it.
        adapter.resume(Requirement.NOT_TOUCHED);
        adapter.pause(Requirement.NOT_TOUCHED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shadowManager.hasListener(adapter));

        adapter.onRotationChange(Surface.ROTATION_0);
        // 41 events give 40 callbacks, because the first event only sets the time baseline; at
        // rotation 0, a positive rate about x scrolls forward.
        long time = tilt(adapter, gyroscope, 1000000000L, 41);
        assertEquals(40, scrolled[1], 0);
        assertTrue(scrolled[0] > 0);
        // Passively paused or not listening: ignored. A gap over 0.05 s: no scroll.
        adapter.passivePause(Requirement.VISIBLE);
        // These events are dropped, so the count stays 40 while passively paused and while not
        // listening.
        time = tilt(adapter, gyroscope, time, 2);
        adapter.passiveResume(Requirement.VISIBLE);
        listening[0] = false;
        time = tilt(adapter, gyroscope, time, 2);
        listening[0] = true;
        // Each single event arriving after a 0.1 s gap produces no scroll.
        time = tilt(adapter, gyroscope, time + 100000000L, 1);
        assertEquals(40, scrolled[1], 0);
        time = tilt(adapter, gyroscope, time + 100000000L, 1);
        assertEquals(40, scrolled[1], 0);

        float forward = scrolled[0];
        adapter.onRotationChange(Surface.ROTATION_180);
        // The passive pause and resume reset the time baseline; otherwise the first event below,
        // 20 ms after the last, would scroll and make 81 callbacks.
        adapter.passivePause(Requirement.VISIBLE);
        adapter.passiveResume(Requirement.VISIBLE);
        tilt(adapter, gyroscope, time, 41);
        assertEquals(80, scrolled[1], 0);
        // At rotation 180 the same tilt scrolls the other way, so the total returns to within 1%
        // of the forward sum from zero.
        assertEquals(0, scrolled[0], forward * 0.01f);
        try {
            // 7 is not one of the Surface rotation constants, so it is rejected.
            adapter.onRotationChange(7);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Sends count events 20 ms apart, tilting about x at 1 rad/s; returns the next time. */
    private static long tilt(TiltScrollAdapter adapter, Sensor sensor, long time, int count) {
        // Timestamps are in nanoseconds, so 20000000 is 20 ms; the returned time is one step past
        // the last event sent.
        for (int i = 0; i < count; i++, time += 20000000L) {
            adapter.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[] {1, 0, 0}).setTimestamp(time).build());
        }
        return time;
    }
}
