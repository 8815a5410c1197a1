/*
 * Tests ThumbnailCache using a single-thread executor as the GL thread and Robolectric's paused
 * main looper for UI work. The tests cover captures from tabs, compression, upload, writes to the
 * private textures directory, reads back from disk, pinning, low-memory eviction and cleanup of
 * closed tabs' files. Work hops between the two threads, so each step that expects a result first
 * calls settle, which idles the looper and drains the executor several times. Every cache made and
 * every id used is recorded, so tearDown can unpin and remove them before the executor stops.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.drarivik.browser.content.widget.Tab;
import com.drarivik.browser.content.widget.TabModel;
import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.multiwindowui.ThreadCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailCacheTest {
    /**
     * All GL work runs here; with one thread, tasks run in the order submitted, so an empty task
     * waits for all earlier ones.
     */
    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor();
    private final List<ThumbnailCache> mCaches = new ArrayList<ThumbnailCache>();
    /**
     * Filled by each test with the ids it uses, so tearDown can release them in every tracked
     * cache.
     */
    private final Set<Integer> mIds = new HashSet<Integer>();
    private Context mContext;
    private File mTexturesDir;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Thumbnails are written here, one file per tab, named by the id (see file).
        mTexturesDir = mContext.getDir("textures", Context.MODE_PRIVATE);
        // AsyncTasks run inline when their posted start runs on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The GL state is reset and a context made current on the executor's thread, so later GL
        // calls there find one.
        onGL(() -> {
            ThreadCheck.glReset();
            EGLContext.makeContextCurrent();
            return null;
        });
    }

    /** Frees the GL textures the test made, as the app would before dropping them. */
    @After
    public void tearDown() throws Exception {
        for (ThumbnailCache cache : mCaches) {
            for (int id : mIds) {
                // Unpinning comes first, because a pinned texture outlives remove, as the pin test
                // shows.
                cache.unpinTexture(id);
                cache.remove(id);
            }
        }
        // Lets the queued frees run before the executor stops.
        settle();
        mGLThread.shutdownNow();
    }

    private <T> T onGL(Callable<T> work) throws Exception {
        // The 5-second limit makes a stuck GL thread fail the test instead of hanging it.
        return mGLThread.submit(work).get(5, TimeUnit.SECONDS);
    }

    /** Runs posted UI work and queued GL work until both are drained. */
    private void settle() throws Exception {
        // One step can post to the other thread, which can post back, so several rounds are run to
        // drain chains of hops.
        for (int i = 0; i < 4; i++) {
            shadowOf(getMainLooper()).idle();
            onGL(() -> null);
        }
    }

    private ThumbnailCache newCache() {
        ThumbnailCache cache = new ThumbnailCache(mContext);
        // Sends the cache's GL work to the test's executor.
        cache.setGLExecutor(mGLThread::execute);
        mCaches.add(cache);
        return cache;
    }

    private void show(Tab tab) throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        controller.get().setContentView(tab.getView());
        // The tab's view is shown in a visible activity so it can lay out and render before a
        // capture.
        controller.start().resume().visible();
        settle();
    }

    private static ThumbnailBitmap bitmap() {
        // A 16x12 bitmap at scale 1; the low-memory test relies on its width of 16.
        return new ThumbnailBitmap(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888), 1f);
    }

    @Test
    public void capturedThumbnailIsCompressedWrittenAndReadBackWhenVisible() throws Exception {
        Tab tab = new Tab(mContext, "http://example.com/", false, false);
        show(tab);
        int id = tab.getId();
        mIds.add(id);
        ThumbnailCache cache = newCache();
        cache.cacheTabThumbnail(tab);
        GLOptimizedTexture captured = cache.getTexture(id);
        // The capture is taken at once, so raw pixels exist before any queued work runs.
        assertNotNull(captured.getRawData());
        settle();

        // Compressed, uploaded and written, so no CPU data is left.
        assertNull(captured.getRawData());
        assertNull(captured.getCompressedData());
        assertTrue(captured.hasGLTexture());
        assertTrue(file(id).exists());

        // A second cache shares only the files on disk with the first.
        ThumbnailCache reader = newCache();
        // Nothing is in this cache's memory yet, so the lookup returns null.
        assertNull(reader.getTexture(id, true));
        // Once the id is marked visible, the disk read runs during the next settle.
        reader.updateVisibleIds(Arrays.asList(id));
        settle();
        GLOptimizedTexture read = reader.getTexture(id, true);
        assertNotNull(read);
        assertEquals(captured.getValidWidth(), read.getValidWidth());
        assertEquals(captured.getValidHeight(), read.getValidHeight());
        assertEquals(captured.getTextureWidth(), read.getTextureWidth());
        assertEquals(captured.getScale(), read.getScale(), 0f);
        assertTrue(read.hasGLTexture());
        // The texture came from disk, so it needs no further write.
        assertFalse(read.dataWriteRequired());
    }

    @Test
    public void pinKeepsRemovedTextureAndLowMemoryFreesPinnedAndHalfTheCache() throws Exception {
        ThumbnailCache cache = newCache();
        mIds.addAll(Arrays.asList(1, 2, 3));
        for (int id : mIds) cache.putTexture(id, bitmap());
        // Uploads the three bitmaps on the GL thread.
        settle();
        GLOptimizedTexture one = cache.getTexture(1);
        GLOptimizedTexture two = cache.getTexture(2);
        assertTrue(one.hasGLTexture());

        cache.pinTexture(1);
        cache.remove(1);
        settle();
        // A pinned texture survives remove as the same object and keeps its GL texture.
        assertSame(one, cache.getTexture(1));
        assertTrue(one.hasGLTexture());
        cache.unpinTexture(1);
        settle();
        assertNull(cache.getTexture(1));
        // After the unpin, the removed entry is gone and its GL texture is freed.
        assertFalse(one.hasGLTexture());

        cache.pinTexture(3);
        cache.handleLowMemory(true);
        settle();
        // Visible ids are evicted from the list's tail: 2 was put before 3.
        assertEquals(1, cache.getCurrentCacheSize());
        // Of the two entries left, one is evicted; 2 loses its GL texture.
        assertFalse(two.hasGLTexture());
        GLOptimizedTexture approximation = cache.getTexture(2);
        // In its place a lookup gives an approximation 4 pixels wide, a quarter of the 16-pixel
        // bitmap, with scale 0.25.
        assertEquals(4, approximation.getValidWidth());
        assertEquals(0.25f, approximation.getScale(), 0f);
        // 3 is still returned after the low-memory call.
        assertNotNull(cache.getTexture(3));
    }

    @Test
    public void aCaptureKeepsItsScaleInItsApproximation() throws Exception {
        Tab tab = new Tab(mContext, "http://example.com/", false, false) {
            @Override
            public ThumbnailBitmap getBitmap() {
                // Wraps the default capture with scale 0.5.
                return new ThumbnailBitmap(super.getBitmap().bitmap(), 0.5f);
            }
        };
        settle();
        int id = tab.getId();
        mIds.add(id);
        ThumbnailCache cache = newCache();
        cache.cacheTabThumbnail(tab);
        GLOptimizedTexture captured = cache.getTexture(id);
        cache.handleLowMemory(true);
        GLOptimizedTexture approximation = cache.getTexture(id);
        // The approximation's scale is the capture's 0.5 times the width ratio; for a
        // quarter-width copy that gives 0.125.
        assertEquals(0.5f * approximation.getValidWidth() / captured.getValidWidth(),
                approximation.getScale(), 1e-6f);
    }

    @Test
    public void anEntryEvictedWhenAReadForAnIdScrolledAwayEndsIsFreed() throws Exception {
        mIds.addAll(Arrays.asList(1, 2, 3));
        // Another cache writes id 1 to disk so that it can be read back later.
        newCache().putTexture(1, bitmap());
        settle();
        ThumbnailCache cache = newCache();
        // With a maximum of 2, the entries for 2 and 3 fill the cache.
        cache.setMaximumCacheSize(2);
        cache.putTexture(2, bitmap());
        cache.putTexture(3, bitmap());
        settle();
        GLOptimizedTexture two = cache.getTexture(2);
        cache.getTexture(3);
        assertTrue(two.hasGLTexture());

        // 1 is read from disk, and leaves the visible ids before its read ends.
        for (int id : new int[] {1, 7, 8}) cache.getTexture(id, true);
        // The read of 1 ends after the later lookups have moved the visible ids away from it.
        settle();
        assertNotNull(cache.getTexture(1));
        // The read of 1 is still stored, the size stays at the maximum of 2, and 2 is evicted with
        // its GL texture freed.
        assertEquals(2, cache.getCurrentCacheSize());
        assertFalse(two.hasGLTexture());
    }

    @Test
    public void cleanupPersistentDataDeletesFilesOfClosedTabsOnly() throws Exception {
        TabModelSelector selector = new TabModelSelector(mContext);
        Tab open = selector.getModel(true).createTab("http://example.com/", -1, null,
                TabModel.TabLaunchType.FROM_MENU, true, false);
        ThumbnailCache cache = newCache();
        // Adding 1000 to the open tab's id gives an id that no tab in the selector has.
        int closedId = open.getId() + 1000;
        mIds.addAll(Arrays.asList(open.getId(), closedId, -2));
        for (int id : mIds) cache.putTexture(id, bitmap());
        settle();
        assertTrue(file(closedId).exists());

        cache.cleanupPersistentData(selector);
        settle();
        // Only the file of the id unknown to the selector is deleted; the open tab's file stays,
        // and so does the file for -2.
        assertFalse(file(closedId).exists());
        assertTrue(file(open.getId()).exists());
        assertTrue(file(-2).exists());
    }

    @Test
    public void viewTextureAttachesOnGLOnceRenderedAndReturnsToUIOnHide() throws Exception {
        Tab tab = new Tab(mContext, "http://example.com/", false, true);
        int id = tab.getId();
        ThumbnailCache cache = newCache();
        cache.cacheTabThumbnail(tab);
        // After detaching from the UI, the view's mSurfaceTextureOwner is still set, and the GL
        // side has no view texture until the page has rendered.
        cache.detachAllSurfaceTexturesFromUI();
        assertNotNull(ReflectionHelpers.getField(tab.getView(), "mSurfaceTextureOwner"));
        assertNull(onGL(() -> cache.getViewTexture(id)));

        // The page loads and renders.
        settle();
        GLViewTexture view = onGL(() -> cache.getViewTexture(id));
        assertNotNull(view);
        assertTrue(onGL(view::isAvailable));

        // Detaching from GL runs on the GL thread, after which the view texture is not available.
        onGL(() -> {
            cache.detachAllSurfaceTexturesFromGL();
            return null;
        });
        assertFalse(onGL(view::isAvailable));
        cache.tryAttachSurfaceTexturesToUI();
        // Reattaching to the UI clears the view's owner field.
        assertNull(ReflectionHelpers.getField(tab.getView(), "mSurfaceTextureOwner"));

        // Back on the UI side, the view is captured when pinned (as a close does) and written.
        mIds.add(id);
        cache.pinTexture(id);
        // settle lets the capture started by the pin compress and write its file.
        settle();
        assertTrue(file(id).exists());
    }

    @Test
    public void aCaptureWhoseDetachOutlastsItsWaitLeavesTheGLThreadFree() throws Exception {
        Tab tab = new Tab(mContext, "http://example.com/", false, true);
        int id = tab.getId();
        mIds.add(id);
        ThumbnailCache cache = newCache();
        cache.cacheTabThumbnail(tab);
        cache.detachAllSurfaceTexturesFromUI();
        settle();
        assertNotNull(onGL(() -> cache.getViewTexture(id)));

        // The GL thread is busy past the capture's 200 ms wait for the detach.
        mGLThread.submit(() -> {
            // The sleep of 400 ms keeps the GL thread busy for twice the 200 ms the capture waits.
            Thread.sleep(400);
            return null;
        });
        cache.cacheTabThumbnail(tab, true);
        // A frame blocks on the thumbnail cache first.
        onGL(() -> {
            // The test passes only if this returns within onGL's 5 seconds, so the GL thread is
            // not left blocked.
            cache.blockGLThreadIfNeeded();
            return null;
        });
    }

    @Test
    public void closingATabRemovesItsThumbnailEvenWhileItsCaptureCompresses() throws Exception {
        TabModel model = new TabModelSelector(mContext).getModel(false);
        ThumbnailCache cache = model.getThumbnailCache();
        // The model's own cache is pointed at the executor and tracked so tearDown can release it.
        cache.setGLExecutor(mGLThread::execute);
        mCaches.add(cache);
        Tab written = model.createTab("http://example.com/", -1, null,
                TabModel.TabLaunchType.FROM_MENU, true, false);
        Tab closing = model.createTab("http://example.org/", -1, null,
                TabModel.TabLaunchType.FROM_MENU, true, false);
        mIds.addAll(Arrays.asList(written.getId(), closing.getId()));
        settle();
        cache.cacheTabThumbnail(written);
        settle();
        assertTrue(file(written.getId()).exists());
        model.closeTab(written);
        settle();
        // Closing the tab deletes its file and drops its texture.
        assertFalse(file(written.getId()).exists());
        assertNull(cache.getTexture(written.getId()));

        // As a close with animation does: captured and pinned, then closed while compressing.
        cache.cacheTabThumbnail(closing);
        // Pinning straight after the capture means the close comes while compression may still be
        // queued.
        cache.pinTexture(closing.getId());
        GLOptimizedTexture pinned = cache.getTexture(closing.getId());
        model.closeTab(closing);
        settle();
        // No file is left for the closed tab, even though its capture finished after the close.
        assertFalse(file(closing.getId()).exists());
        // The close animation still draws it.
        assertSame(pinned, cache.getTexture(closing.getId()));
    }

    private File file(int id) {
        // Each thumbnail file is named by the decimal tab id inside the textures directory.
        return new File(mTexturesDir, Integer.toString(id));
    }
}
