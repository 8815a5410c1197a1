/*
 * Keeps tab thumbnails as GL textures in memory and on disk, using an LRU cache of full textures,
 * an LRU cache of smaller approximation textures, a map of pinned textures and a two-entry cache
 * of live view textures. New bitmaps enter through putTexture or cacheTabThumbnail and are queued
 * first for compression and then for writing to a per-id file. Ids that are missing are read back
 * from those files. Reads, compressions and writes each run one task at a time, and each task's
 * onPostExecute starts the next one. GL work that cannot run on the calling thread is collected in
 * rebuild, cleanup and detach lists and flushed on the GL thread through the GLExecutor. Id -2
 * goes to the pinned map instead of the LRU cache, is read at construction and is spared by file
 * cleanup and the low-memory queue purge.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.drarivik.browser.content.widget.ChromeActivity;
import com.drarivik.browser.content.widget.ChromeNotificationCenter;
import com.drarivik.browser.content.widget.R;
import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.TabThumbnailProvider;
import com.drarivik.browser.content.widget.kutilities.NonThreadSafe;
import com.drarivik.browser.content.widget.kutilities.ResourceUtilities;
import com.drarivik.browser.content.widget.kutilities.StreamUtils;
import com.drarivik.browser.content.widget.multiwindowui.ThreadCheck;
import com.drarivik.browser.content.widget.multiwindowui.view.GLExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import org.chromium.content.common.TraceEvent;

/**
 * Public entry points lock this instance, and most private helpers are reached only from code that
 * already holds that lock.
 */
public class ThumbnailCache implements GLThumbnailCache {
    /**
     * Every call made in this class passes true for success.
     */
    public static interface TextureChangeListener {
        void onTextureChange(int id, boolean success);
    }

    /**
     * An access-ordered LinkedHashMap used as an LRU cache. Both get and put move an entry to the
     * end, so the first key in iteration order is always the least recently used one.
     */
    public static class ExpiringCache<K, V> extends LinkedHashMap<K, V> {
        /**
         * Hook called once for each value that setMaximumCacheSize removes while shrinking the
         * map. The base version does nothing.
         */
        protected void entryRemovedFromMaximumCacheSizeChange(V value) {
            return;
        }

        public int maximumCacheSize() {
            synchronized (this) {
                return mMaximumCacheSize;
            }
        }

        /**
         * LinkedHashMap calls this after each put, and returning true drops the eldest entry.
         * Example: with a limit of 3, a fourth put makes the size 4, which is above 3, so the
         * least recently accessed entry is removed.
         */
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > mMaximumCacheSize;
        }

        /**
         * Shrinking removes the first key in iteration order (the least recently used) one at a
         * time until the size fits, passing each removed value to the hook. Growing the limit
         * removes nothing. The size must be positive, as the assert states. Example: 5 entries and
         * a new size of 3 remove the two oldest entries.
         */
        public void setMaximumCacheSize(int size) {
            synchronized (this) {
                mMaximumCacheSize = size;
                assert (mMaximumCacheSize > 0);
                while ((size() > mMaximumCacheSize)) {
                    K eldest = this.keySet().iterator().next();
                    entryRemovedFromMaximumCacheSizeChange(this.remove(eldest));
                }
            }
        }

        private int mMaximumCacheSize;

        /**
         * The initial capacity equals the limit, the load factor is 0.75, and true selects access
         * order, so gets count as use when choosing what to evict.
         */
        public ExpiringCache(int size) {
            super(size, 0.75f, true);
            mMaximumCacheSize = size;
            assert (mMaximumCacheSize > 0);
        }
    }

    /**
     * LRU of textures keyed by tab id. Values evicted by overflow or by a smaller limit are passed
     * to cleanupGLTexture, which frees them at once on the GL thread or queues them for the next
     * flush.
     */
    public class ExpiringTextureCache extends ExpiringCache<Integer, GLOptimizedTexture> {
        protected void entryRemovedFromMaximumCacheSizeChange(GLOptimizedTexture value) {
            cleanupGLTexture(value);
        }

        /**
         * Evicts the entry itself and then returns false, so LinkedHashMap does not try to remove
         * the same entry a second time.
         */
        protected boolean removeEldestEntry(Map.Entry<Integer, GLOptimizedTexture> eldest) {
            boolean evict = super.removeEldestEntry(eldest);
            if (evict) {
                // Removed first, so the cleanup no longer finds it cached and frees it.
                remove(eldest.getKey());
                cleanupGLTexture(eldest.getValue());
            }
            return false;
        }

        public ExpiringTextureCache(int cacheSize) {
            super(cacheSize);
        }
    }

    /**
     * Holds at most MAX_VIEW_TEXTURES live view textures. Views that are evicted or shrunk away
     * are queued to be detached from GL.
     */
    public class ExpiringViewTextureCache extends ExpiringCache<Integer, GLViewTexture> {
        protected void entryRemovedFromMaximumCacheSizeChange(GLViewTexture value) {
            cleanupGLViewTexture(value);
        }

        /**
         * Unlike the texture cache, this lets LinkedHashMap remove the eldest entry. That works
         * because cleanupGLViewTexture does not check cache membership; it only queues the view
         * once for detaching.
         */
        protected boolean removeEldestEntry(Map.Entry<Integer, GLViewTexture> eldest) {
            boolean evict = super.removeEldestEntry(eldest);
            if (evict) {
                cleanupGLViewTexture(eldest.getValue());
            }
            return evict;
        }

        public ExpiringViewTextureCache(int cacheSize) {
            super(cacheSize);
        }
    }

    /**
     * Time and URL of the last capture for a tab, used to refuse repeated captures of the same URL
     * within CAPTURE_MIN_REQUEST_TIME_MS. A null URL is replaced, so mUrl is never null and equals
     * can always be called on it.
     */
    private static class ThumbnailMetaData {
        private final String mUrl;
        private final long mCaptureTime;

        ThumbnailMetaData(long time, String url) {
            mCaptureTime = time;
            mUrl = url != null ? url : "";
        }
    }

    /**
     * Lower-resolution texture kept in the approximation cache. It never needs compression or a
     * data write, and it reports that its source data may not be freed. shouldCleanupGLTexture
     * always treats it as free to clean.
     */
    private static class GLOptimizedApproximationTexture extends GLOptimizedTexture {
        @Override
        public synchronized String toString() {
            return "Approx - " + getId() + "";
        }

        @Override
        public synchronized boolean dataWriteRequired() {
            return false;
        }

        @Override
        public synchronized boolean compressionRequired() {
            return false;
        }

        @Override
        public synchronized boolean canFreeSourceData() {
            return false;
        }

        public GLOptimizedApproximationTexture(int id, Bitmap bitmap, float scale) {
            super(id, bitmap, scale);
        }
    }

    /**
     * Loads one id's texture from disk on the serial executor and hands the result to the cache on
     * the main thread. readNextTexture starts these tasks one at a time.
     */
    private class ReadTextureTask extends AsyncTask<Void, Void, GLOptimizedTexture> {
        private final int mId;

        public ReadTextureTask(int id) {
            mId = id;
        }

        @Override
        protected GLOptimizedTexture doInBackground(Void... nothing) {
            InputStream is = null;
            GLOptimizedTexture texture = null;
            try {
                is = getTextureInputStream(mId);
                texture = GLOptimizedTexture.buildTextureFromStream(mId, is);
                if (texture == null) {
                    Log.w(TAG, "Deleting corrupt texture for tab " + mId);
                    deleteCorruptTextureSource(mId);
                }
            } catch (java.io.FileNotFoundException e) {
                // Do nothing.
            } catch (java.io.IOException e) {
                Log.w(TAG, "IO exception while reading texture for tab");
            } catch (java.lang.OutOfMemoryError e) {
                Log.w(TAG, "OutOfMemoryError thrown while trying to load tab thumbnail from disk.");
            } finally {
                StreamUtils.closeQuietly(is);
            }

            return texture;
        }

        @Override
        protected void onPostExecute(GLOptimizedTexture result) {
            synchronized (ThumbnailCache.this) {
                if (mReadQueue.contains(mId)) {
                    mReadQueue.remove(mId);
                    if (result != null) {
                        // Id -2 replaces any earlier pinned texture and skips both the
                        // approximation cache and the LRU cache. The old pin is removed before it
                        // is cleaned up, so shouldCleanupGLTexture no longer finds it pinned.
                        if (mId == -2) {
                            cleanupGLTexture(mPinnedTextures.remove(mId));
                            mPinnedTextures.put(mId, result);
                        } else {
                            GLOptimizedApproximationTexture approxTexture = null;
                            // An approximation is built only when none is cached for the id, the
                            // raw bitmap is still present, and approximations are enabled (they
                            // are turned off on tablet UI).
                            if (!mApproximationCache.containsKey(mId)) {
                                if (result.getRawData() != null && mUseApproximationTextures) {
                                    ThumbnailBitmap approximation = ThumbnailBitmap
                                            .createApproximation(result.getRawData(), result
                                                    .getScale());
                                    if (approximation != null) {
                                        approxTexture = new GLOptimizedApproximationTexture(mId,
                                                approximation.bitmap(), approximation.getScale());
                                    }
                                }
                            }

                            // This may first evict another texture if the id is visible and the
                            // cache is full. The put then replaces any older texture for the id,
                            // and cleanupGLTexture frees that older one because it is no longer
                            // the cached value.
                            makeSpaceForNewItemIfNecessary(result.getId());
                            cleanupGLTexture(mCache.put(mId, result));
                            if (approxTexture != null) {
                                cleanupGLTexture(mApproximationCache.put(mId, approxTexture));
                            }

                            // Queues a GL rebuild without forcing CPU cleanup. This always happens
                            // unless a subclass overrides aggressivelyRebuildTextures.
                            if (aggressivelyRebuildTextures()) {
                                rebuildGLTexture(result, false);
                            }
                        }
                        notifyListenersOfTextureChange(mId, true);
                        // Textures read from disk that still need compression join the compression
                        // queue directly, skipping the duplicate check and size limit in
                        // compressTextureIfNecessary.
                        if (result.compressionRequired()) {
                            mCompressionQueue.add(result);
                            compressNextTexture();
                        }
                    }
                } else if (result != null) {
                    result.cleanupCPUData(true);
                }
                // Clearing the flag before calling readNextTexture lets the next queued id start.
                // The finished id has already been removed above, or earlier by whoever took it
                // off the queue.
                mReadTaskRunning = false;
                readNextTexture();
            }
        }
    }

    /**
     * Writes one texture's data to its id's file on the serial executor. On the main thread it
     * then offers the texture to cleanupGLTexture, which frees it only if no cache, pin or queue
     * still holds it; it has already been polled from the write queue.
     */
    private class WriteTextureTask extends AsyncTask<GLOptimizedTexture, Void, GLOptimizedTexture> {
        @Override
        protected GLOptimizedTexture doInBackground(GLOptimizedTexture... textures) {
            GLOptimizedTexture tex = textures[0];
            OutputStream os = null;
            try {
                os = getTextureOutputStream(tex.getId());
                tex.writeDataToStream(os);
            } catch (java.io.FileNotFoundException e) {
                Log.w(TAG, "Could not open file to write texture for tab " + tex.getId());
            } finally {
                StreamUtils.closeQuietly(os);
            }

            return tex;
        }

        @Override
        protected void onPostExecute(GLOptimizedTexture result) {
            synchronized (ThumbnailCache.this) {
                cleanupGLTexture(result);
                mWriteTaskRunning = false;
                writeNextTexture();
            }
        }
    }

    /**
     * Compresses one texture on the thread pool executor. Only an OutOfMemoryError is caught, and
     * it marks the texture to be dropped.
     */
    private class CompressTextureTask extends
            AsyncTask<GLOptimizedTexture, Void, GLOptimizedTexture> {
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes the background
         * write visible there.
         */
        private boolean mErrorWhileCompressing = false;

        @Override
        protected GLOptimizedTexture doInBackground(GLOptimizedTexture... textures) {
            GLOptimizedTexture tex = textures[0];
            try {
                tex.compressTexture();
            } catch (OutOfMemoryError er) {
                mErrorWhileCompressing = true;
            }
            return tex;
        }

        @Override
        protected void onPostExecute(GLOptimizedTexture result) {
            synchronized (ThumbnailCache.this) {
                // On failure the texture is removed from the LRU cache and the pinned map, its CPU
                // and GL memory are freed, and a notification is broadcast.
                if (mErrorWhileCompressing) {
                    Log.w(TAG, "Dropping texture " + result.getId() + " because compression failed.");
                    cleanupGLTexture(mCache.remove(result.getId()));
                    unpinTexture(result.getId());
                    result.cleanupCPUData(true);
                    cleanupGLTexture(result);
                    ChromeNotificationCenter.broadcastImmediateNotification(49);
                } else {
                    // Rebuilds only if the compressed texture is still the object cached or pinned
                    // for its id. A texture that was replaced while compressing is not rebuilt.
                    if (aggressivelyRebuildTextures()
                            && (mCache.get(result.getId()) == result || mPinnedTextures.get(result
                                    .getId()) == result)) {
                        rebuildGLTexture(result, false);
                    }
                    // Not written once its id was taken off the queues while it compressed.
                    if (mCompressingTexture == result) writeTextureIfNecessary(result);
                    // If the write call above queued the texture, the write queue now holds it, so
                    // this call leaves it alone. Otherwise it is freed unless it is cached or
                    // pinned.
                    cleanupGLTexture(result);
                    notifyListenersOfTextureChange(result.getId(), true);
                }
                // The marker and flag are cleared and the next compression starts, on success and
                // on failure alike.
                mCompressingTexture = null;
                mCompressionTaskRunning = false;
                compressNextTexture();
            }
        }
    }

    /**
     * Checks that the call is on the thread mNonThreadSafe accepts. A wrong thread is logged and
     * trips the assert, but with assertions disabled the listeners are still called.
     */
    private void notifyListenersOfTextureChange(int id, boolean success) {
        if (!mNonThreadSafe.calledOnValidThread()) {
            Log.e(TAG, "notifyListenersOfTextureChange not called on valid thread");
            assert (false);
        }
        for (TextureChangeListener listener : mListeners) {
            listener.onTextureChange(id, success);
        }
    }

    @Override
    public void addTextureChangeListener(TextureChangeListener listener) {
        // Each listener is added at most once, and listeners are notified in the order they were
        // registered.
        synchronized (this) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public void removeTextureChangeListener(TextureChangeListener listener) {
        synchronized (this) {
            mListeners.remove(listener);
        }
    }

    /**
     * Starts a write only when none is running. The texture is polled now, so it leaves the write
     * queue while it is being written. The task is started from the main-looper handler, and its
     * onPostExecute calls this method again to continue the chain.
     */
    private void writeNextTexture() {
        if (!mNonThreadSafe.calledOnValidThread()) {
            Log.e(TAG, "writeNextTexture not called on valid thread");
            assert (false);
        }
        if (!mWriteTaskRunning && !mWriteQueue.isEmpty()) {
            final GLOptimizedTexture ot = mWriteQueue.poll();
            mWriteTaskRunning = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        new WriteTextureTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, ot);
                    }
                }
            });
        }
    }

    /**
     * Follows the same single-task pattern as writeNextTexture but uses the thread pool executor.
     * mCompressingTexture records the polled texture so removeFromQueues can stop it from being
     * written once its compression finishes.
     */
    private void compressNextTexture() {
        if (!mNonThreadSafe.calledOnValidThread()) {
            Log.e(TAG, "compressNextTexture not called on valid thread");
            assert (false);
        }
        if (!mCompressionTaskRunning && !mCompressionQueue.isEmpty()) {
            final GLOptimizedTexture ot = mCompressionQueue.poll();
            mCompressingTexture = ot;
            mCompressionTaskRunning = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        new CompressTextureTask()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ot);
                    }
                }
            });
        }
    }

    /**
     * Removes every other queued texture with the same id as current, and hands each one to
     * cleanupGLTexture. Returns whether current itself is queued; it then stays queued.
     */
    private boolean removeDuplicateIdsFromQueueHelper(
            ConcurrentLinkedQueue<GLOptimizedTexture> queue, GLOptimizedTexture current) {
        // Example: with queue [A(5), B(5), C(7)] and current B, A is removed and offered for
        // cleanup, C stays, and the method returns true because B itself is queued.
        boolean found = false;
        Iterator<GLOptimizedTexture> iter = queue.iterator();
        while (iter.hasNext()) {
            GLOptimizedTexture inQueue = iter.next();
            if (inQueue == current) {
                found = true;
            } else if (current.getId() == inQueue.getId()) {
                iter.remove();
                cleanupGLTexture(inQueue);
            }
        }
        return found;
    }

    /**
     * Returns false when no write is needed. Otherwise older queued textures for the same id are
     * dropped so only the newest is written, and a texture already queued keeps its place.
     * Example: a full queue of 4 with a new id polls and cleans the head, then appends the new
     * texture.
     */
    private boolean writeTextureIfNecessary(GLOptimizedTexture tex) {
        if (!tex.dataWriteRequired())
            return false;

        if (removeDuplicateIdsFromQueueHelper(mWriteQueue, tex))
            return true;

        if (mWriteQueue.size() >= mWriteQueueMaxSize) {
            Log.w(getClass().getName(), "Write queue is full, dropping thumbnail from queue");
            cleanupGLTexture(mWriteQueue.poll());
        }
        mWriteQueue.add(tex);
        writeNextTexture();
        return true;
    }

    /**
     * Applies the same dedupe and drop-oldest rules as writeTextureIfNecessary, using the
     * compression queue and its own limit.
     */
    private boolean compressTextureIfNecessary(GLOptimizedTexture tex) {
        if (!tex.compressionRequired())
            return false;

        if (removeDuplicateIdsFromQueueHelper(mCompressionQueue, tex))
            return true;

        if (mCompressionQueue.size() >= mCompressionQueueMaxSize) {
            Log.w(getClass().getName(),
                    "Compression queue is full, dropping thumbnail from queue");
            cleanupGLTexture(mCompressionQueue.poll());
        }
        mCompressionQueue.add(tex);
        compressNextTexture();
        return true;
    }

    /**
     * Builds the collections and runnables that need no Context. The metadata cache holds
     * MAX_META_DATA_SIZE * 2 = 20 entries and the File cache holds 100.
     */
    private ThumbnailCache() {
        mCleanupQueue = new ArrayList<GLOptimizedTexture>();
        mRebuildQueue = new ArrayList<GLOptimizedTexture>();
        mRebuildAndForceCleanupCPUDataQueue = new ArrayList<GLOptimizedTexture>();
        mViewTextureToDetachFromGL = new ArrayList<GLViewTexture>();
        mViewTextureToAttachToUI = new ArrayList<GLViewTexture>();
        mListeners = new ArrayList<TextureChangeListener>();
        mLastVisibleListIds = new ArrayList<Integer>();
        mReadQueue = new ConcurrentLinkedQueue<Integer>();
        mWriteQueue = new ConcurrentLinkedQueue<GLOptimizedTexture>();
        mCompressionQueue = new ConcurrentLinkedQueue<GLOptimizedTexture>();
        mPinnedTextures = new HashMap<Integer, GLOptimizedTexture>();
        mGLUpdateBlocked = 0;
        mGLThreadBlocker = new Semaphore(0);
        mVisibleIdsList = new ArrayDeque<Integer>();
        mThumbnailMetaData = new ExpiringCache<Integer, ThumbnailMetaData>(MAX_META_DATA_SIZE * 2);
        mCleanupCPUMemoryRunnable = new CleanupCPURunnable();
        mNonThreadSafe = new NonThreadSafe();
        mWriteTaskRunning = false;
        mReadTaskRunning = false;
        mCompressionTaskRunning = false;
        mViewTextureCache = new ExpiringViewTextureCache(MAX_VIEW_TEXTURES);
        mUseApproximationTextures = true;
        mStackedReads = true;
        mTextureFiles = new ExpiringCache<Integer, File>(100);
        // Created once, so the same Runnable object is handed to the GL executor on every flush
        // request.
        mFlushGLTextureQueuesRunnable = new Runnable() {
            @Override
            public void run() {
                flushGLTextureQueues();
            }
        };
        // Attaches each view that finished detaching from GL back to the UI, then empties the
        // list. It is posted to the main handler by postAttachAllSurfaceTexturesToUI.
        mAttachSurfaceTexturesToUIRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (ThumbnailCache.this) {
                    int size = mViewTextureToAttachToUI.size();
                    for (int i = 0; i < size; ++i) {
                        mViewTextureToAttachToUI.get(i).attachSurfaceTextureToUI();
                    }
                    mViewTextureToAttachToUI.clear();
                }
            }
        };
        mTryAttachSurfaceTextureToGL = new Runnable() {
            @Override
            public void run() {
                tryAttachSurfaceTexturesToGL();
            }
        };
    }

    /**
     * Textures live in an app-private directory named by TEXTURE_DIRECTORY. Queue and cache sizes
     * come from resources, and the two cache sizes can be overridden by key. A read of id -2 is
     * queued as the last step.
     */
    public ThumbnailCache(Context context) {
        this();
        mContext = context;
        mTexturesDir = mContext.getDir(TEXTURE_DIRECTORY, Context.MODE_PRIVATE);
        mHandler = new Handler(mContext.getMainLooper());
        mDefaultCacheSize = ResourceUtilities.getIntegerResourceWithOverride(mContext,
                R.integer.default_thumbnail_cache_size, "thumbnails");
        mCompressionQueueMaxSize = mContext.getResources().getInteger(
                R.integer.default_compression_queue_size);
        mWriteQueueMaxSize = mContext.getResources().getInteger(R.integer.default_write_queue_size);
        mCache = new ExpiringTextureCache(mDefaultCacheSize);
        mApproximationCacheSize = ResourceUtilities.getIntegerResourceWithOverride(mContext,
                R.integer.default_approximation_thumbnail_cache_size, "approximation-thumbnails");
        mApproximationCache = new ExpiringTextureCache(mApproximationCacheSize);
        mUseApproximationTextures = !ChromeActivity.isTabletUi(mContext);
        mNonThreadSafe.detachFromThread();
        readNextTexture(-2);
    }

    @Override
    public void blockGLThreadIfNeeded() {
        assert (ThreadCheck.gl()) : "GL thread expected";
        if (mGLUpdateBlocked > 0) {
            try {
                mGLThreadBlocker.acquire(mGLUpdateBlocked);
            } catch (InterruptedException e) {
                Log.w(TAG, "The wait on ThumnailCache Task has been interrupted");
            }
            mGLUpdateBlocked = 0;
        }
    }

    /**
     * Null is ignored. Each view is queued at most once for detaching, and a flush is then
     * requested (or the queues are reset when there is no GL executor).
     */
    private void cleanupGLViewTexture(GLViewTexture texture) {
        if (texture == null)
            return;

        if (!mViewTextureToDetachFromGL.contains(texture)) {
            mViewTextureToDetachFromGL.add(texture);
            tryToFlushGLTextureQueuesOnGLThread();
        }
    }

    /**
     * A full texture is freed only when nothing refers to it by identity: it is not the LRU,
     * approximation or pinned entry for its id, and it is not in either pending queue.
     * Approximation textures skip these checks.
     */
    private boolean shouldCleanupGLTexture(GLOptimizedTexture texture) {
        if (texture instanceof GLOptimizedApproximationTexture) {
            return true;
        }

        return !(mCache.get(texture.getId()) == texture
                || mApproximationCache.get(texture.getId()) == texture
                || mPinnedTextures.get(texture.getId()) == texture
                || mWriteQueue.contains(texture) || mCompressionQueue.contains(texture));

    }

    /**
     * On the GL thread, GL and CPU memory are freed at once. On other threads only non-forced CPU
     * cleanup runs; any pending rebuild is cancelled so the texture is not rebuilt after release,
     * and the GL texture is queued for the next flush.
     */
    private void cleanupGLTexture(GLOptimizedTexture texture) {
        if (texture != null && shouldCleanupGLTexture(texture)) {
            if (ThreadCheck.gl()) {
                texture.cleanupTexture();
                texture.cleanupCPUData(true);
            } else {
                texture.cleanupCPUData(false);
                mRebuildQueue.remove(texture);
                mRebuildAndForceCleanupCPUDataQueue.remove(texture);
                mCleanupQueue.add(texture);
                tryToFlushGLTextureQueuesOnGLThread();
            }
        }
    }

    /**
     * Evicts one texture ahead of a put only when the id is new to the cache, is visible, and the
     * cache is full. Example: limit 3, cache {1, 2, 3}, visible [4, 1, 2]: putting 4 evicts 3, the
     * one id that is not visible. Other puts rely on the normal LRU eviction in put.
     */
    private void makeSpaceForNewItemIfNecessary(int id) {
        if (!mCache.containsKey(id) && mVisibleIdsList.contains(id)
                && mCache.size() >= mCache.maximumCacheSize()) {
            removeTextureFromCache();
        }
    }

    // Evicts the first cached texture that is not visible, or else the
    // least recently visible one.
    private void removeTextureFromCache() {
        Integer idToRemove = null;
        // mCache iterates least recently used first, so the first hit is the oldest texture that
        // is not visible. Example: cache order [7, 3, 9] with visible ids [3, 9] removes 7.
        for (Integer id : mCache.keySet()) {
            if (!mVisibleIdsList.contains(id)) {
                idToRemove = id;
                break;
            }
        }

        // If every cached id is visible, the visible list is walked from its last entry toward its
        // first. Example: visible [3, 9, 5] with cache {3, 9} removes 9.
        if (idToRemove == null) {
            Iterator<Integer> iter = mVisibleIdsList.descendingIterator();
            while (iter.hasNext()) {
                Integer id = iter.next();
                if (mCache.containsKey(id)) {
                    idToRemove = id;
                    break;
                }
            }
        }

        // Null only when the cache is empty, in which case nothing is removed.
        if (idToRemove != null) {
            cleanupGLTexture(mCache.remove(idToRemove));
        }
    }

    /**
     * An id already in the list keeps its position and is not moved forward. A new id goes to the
     * front after the last entry is dropped, if the list already holds the cache limit. Example:
     * limit 3, [5, 2, 8], adding 4 gives [4, 5, 2].
     */
    private void addIdToVisibleIds(int id) {
        if (mVisibleIdsList.contains(id)) {
            return;
        }
        if (mVisibleIdsList.size() > mCache.maximumCacheSize() - 1) {
            mVisibleIdsList.removeLast();
        }
        mVisibleIdsList.addFirst(id);
    }

    @Override
    public void updateVisibleIds(List<Integer> ids) {
        synchronized (this) {
            if (ids == null) {
                mLastVisibleListIds.clear();
                return;
            }
            if (ids.size() == 0 || mLastVisibleListIds.equals(ids)) {
                return;
            }

            mVisibleIdsList.clear();
            mLastVisibleListIds.clear();
            for (int i = 0; i < ids.size(); i++) {
                mVisibleIdsList.addLast(ids.get(i));
                mLastVisibleListIds.add(ids.get(i));
            }

            // A read already running for an id that is queued again below still has its result
            // kept, because onPostExecute checks membership, not position.
            mReadQueue.clear();
            for (int i = 0; i < mCache.maximumCacheSize() && i < ids.size(); i++) {
                int id = ids.get(i);
                if (mCache.get(id) == null && !mReadQueue.contains(id)) {
                    mReadQueue.add(id);
                }
            }
            readNextTexture();

            // Moves the delayed CPU cleanup to CLEAN_UP_MEMORY_DELAY (500 ms) after the latest
            // list, replacing any pending run.
            mHandler.removeCallbacks(mCleanupCPUMemoryRunnable);
            mHandler.postDelayed(mCleanupCPUMemoryRunnable, CLEAN_UP_MEMORY_DELAY);
        }
    }

    // Records a capture for the provider and returns true unless the same URL
    // was captured too recently or the provider has nothing to capture.
    private boolean checkAndUpdateThumbnailMetaData(TabThumbnailProvider tabProvider) {
        // A tab whose view is gone after saving, or whose progress is zero, is not captured, and
        // its metadata is left unchanged.
        if (tabProvider.isSavedAndViewDestroyed() || tabProvider.getProgress() == 0) {
            return false;
        }

        // Example: the same URL captured 400 ms ago is refused because 400 < 1000. A different
        // URL, or 1000 ms or more, lets the capture through and stamps the current time.
        ThumbnailMetaData metaData = mThumbnailMetaData.get(tabProvider.getId());
        if (metaData != null && metaData.mUrl.equals(tabProvider.getUrl())
                && System.currentTimeMillis() - metaData.mCaptureTime < CAPTURE_MIN_REQUEST_TIME_MS) {
            return false;
        }

        mThumbnailMetaData.put(tabProvider.getId(),
                new ThumbnailMetaData(System.currentTimeMillis(), tabProvider.getUrl()));
        return true;
    }

    /**
     * The first time an id is seen, its URL is recorded with time 0, so the time test passes on
     * the next capture check. A changed URL drops the id's cached textures, metadata, file and
     * queued work, but keeps its live view texture and its pin.
     */
    public void invalidateIfChanged(TabThumbnailProvider tabProvider) {
        synchronized (this) {
            int id = tabProvider.getId();
            ThumbnailMetaData metaData = mThumbnailMetaData.get(id);
            if (metaData == null) {
                mThumbnailMetaData.put(id, new ThumbnailMetaData(0, tabProvider.getUrl()));
            } else if (!metaData.mUrl.equals(tabProvider.getUrl())) {
                remove(id, false);
            }
        }
    }

    /**
     * Runs on the UI thread. Wraps a captured bitmap in a new texture and stores it, returning
     * false when there is no bitmap so callers know nothing was stored. The trace event records
     * width, height, scale and a depth of 32 or 16 bits.
     */
    private boolean putTextureFromBitmap(int id, ThumbnailBitmap bitmap) {
        assert (ThreadCheck.ui()) : "UI thread expected";
        if (bitmap != null && bitmap.bitmap() != null) {
            GLOptimizedTexture texture = new GLOptimizedTexture(id, bitmap.bitmap(),
                    bitmap.getScale());
            if (TraceEvent.enabled()) {
                boolean isARGB_8888 = bitmap.bitmap().getConfig() == Bitmap.Config.ARGB_8888;
                TraceEvent.instant("Tab.thumbnailBitmapData", "bitmap: (w="
                        + bitmap.getWidth() + ",h=" + bitmap.getHeight() + ")"
                        + " scale=" + texture.getScale() + " depth="
                        + (isARGB_8888 ? "32" : "16"));
            }

            putTexture(id, texture);
            return true;
        }
        return false;
    }

    /**
     * Stores an externally made bitmap for the id. A null bitmap, or one without pixels, is
     * ignored.
     */
    public void putTexture(int id, ThumbnailBitmap bitmap) {
        synchronized (this) {
            if (bitmap != null && bitmap.bitmap() != null) {
                putTexture(id, bitmap, new GLOptimizedTexture(id, bitmap.bitmap(), bitmap.getScale()));
            }
        }
    }

    /**
     * Same as putTexture(int, ThumbnailBitmap), but passes canRecycle on to the texture.
     */
    public void putTexture(int id, ThumbnailBitmap bitmap, boolean canRecycle) {
        synchronized (this) {
            if (bitmap != null && bitmap.bitmap() != null) {
                putTexture(id, bitmap,
                        new GLOptimizedTexture(id, bitmap.bitmap(), canRecycle, bitmap.getScale()));
            }
        }
    }

    private void putTexture(int id, ThumbnailBitmap tempBitmap, GLOptimizedTexture tex) {
        // Shared store path, always reached with the lock held. Id -2 only replaces the pin. Other
        // ids become the most recent visible id, replace a pin only if one exists, lose their
        // pending work, and go into the LRU cache with an optional approximation. Every path then
        // queues compression and writing and notifies listeners.
        if (tex == null || tempBitmap == null || tempBitmap.bitmap() == null)
            return;

        if (id == -2) {
            cleanupGLTexture(mPinnedTextures.remove(id));
            mPinnedTextures.put(id, tex);
            // Runs after the new texture is pinned, so older queued -2 textures no longer match
            // the pin by identity and are freed instead of rebuilt.
            removeFromQueues(id);
        } else {
            ThumbnailBitmap approximation = null;
            if (mUseApproximationTextures) {
                approximation = tempBitmap.createApproximation();
            }

            GLOptimizedTexture otApproximation = null;
            if (approximation != null) {
                otApproximation = new GLOptimizedApproximationTexture(id, approximation.bitmap(),
                        approximation.getScale());
            }

            addIdToVisibleIds(id);
            // Replaces an existing pin only; storing a texture never pins a new id.
            if (mPinnedTextures.containsKey(id)) {
                cleanupGLTexture(mPinnedTextures.remove(id));
                mPinnedTextures.put(id, tex);
            }
            // Cancels the id's pending read so an older file cannot replace this texture, and
            // drops older textures still queued for compression or writing.
            removeFromQueues(id);
            makeSpaceForNewItemIfNecessary(id);

            cleanupGLTexture(mCache.put(id, tex));
            if (otApproximation != null) {
                cleanupGLTexture(mApproximationCache.put(id, otApproximation));
            }
        }
        // Both checks may queue the same object, and while it sits in either queue
        // shouldCleanupGLTexture keeps it.
        compressTextureIfNecessary(tex);
        writeTextureIfNecessary(tex);
        notifyListenersOfTextureChange(id, true);
    }

    private void putTexture(int id, GLOptimizedTexture tex) {
        if (tex == null) {
            return;
        }
        // Wraps the raw data at its scale so the shared path can build an approximation from it.
        ThumbnailBitmap tempBitmap = new ThumbnailBitmap(tex.getRawData(), tex.getScale());
        putTexture(id, tempBitmap, tex);
    }

    /**
     * A subclass can override this. Returning true makes reads and finished compressions queue a
     * GL rebuild at once.
     */
    protected boolean aggressivelyRebuildTextures() {
        return true;
    }

    /**
     * With stacked reads off, pending ids are dropped so only the newest request is read. The id
     * is queued at most once before the queue is pumped.
     */
    private void readNextTexture(int id) {
        if (!mStackedReads) {
            mReadQueue.clear();
        }

        if (!mReadQueue.contains(id)) {
            mReadQueue.add(id);
        }
        readNextTexture();
    }

    private void readNextTexture() {
        // Peeks instead of polling, so the id stays queued until onPostExecute, where its presence
        // decides whether the result is kept.
        if (!mReadTaskRunning && !mReadQueue.isEmpty()) {
            final int id = mReadQueue.peek();
            mReadTaskRunning = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        new ReadTextureTask(id).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                }
            });
        }
    }

    private GLOptimizedTexture getPinnedTexture(int id) {
        return mPinnedTextures.get(id);
    }

    @Override
    public GLOptimizedTexture getTexture(int id) {
        synchronized (this) {
            return getTexture(id, false);
        }
    }

    @Override
    public GLOptimizedTexture getTexture(int id, boolean synchronouslyLoad) {
        GLOptimizedTexture texture = null;
        synchronized (this) {
            texture = mCache.get(id);
            if (texture == null) {
                texture = getPinnedTexture(id);
            }
            if (texture == null) {
                if (synchronouslyLoad) {
                    if (id != -2) {
                        addIdToVisibleIds(id);
                    }
                    readNextTexture(id);
                }
                texture = mApproximationCache.get(id);
            }
        }
        return texture;
    }

    @Override
    public GLViewTexture getViewTexture(int id) {
        synchronized (this) {
            GLViewTexture view = mViewTextureCache.get(id);
            if (view == null || !view.isAvailable()) {
                return null;
            }
            return view;
        }
    }

    /**
     * Sources are checked in order and the first hit wins. The file check touches the disk while
     * the lock is held.
     */
    public boolean isTextureCached(int id, boolean includeApproximation, boolean includeFile) {
        synchronized (this) {
            boolean cached = mCache.containsKey(id);
            if (!cached) {
                cached = mPinnedTextures.containsKey(id);
            }
            if (!cached && includeApproximation) {
                cached = mApproximationCache.containsKey(id);
            }
            if (!cached && includeFile) {
                cached = textureInputFileExists(id);
            }
            return cached;
        }
    }

    public int getCurrentCacheSize() {
        synchronized (this) {
            return mCache.size();
        }
    }

    @Override
    public int getMaximumCacheSize() {
        synchronized (this) {
            return mCache.maximumCacheSize();
        }
    }

    /**
     * Shrinking evicts the least recently used textures through ExpiringTextureCache's hook, which
     * frees them.
     */
    public void setMaximumCacheSize(int size) {
        synchronized (this) {
            mCache.setMaximumCacheSize(size);
        }
    }

    public void setStackedReads(boolean stackedReads) {
        synchronized (this) {
            mStackedReads = stackedReads;
        }
    }

    /**
     * Until an executor is set, flush requests fall back to resetGLTextureQueues, and
     * cacheTabThumbnail skips the GL-thread detach.
     */
    public void setGLExecutor(GLExecutor executor) {
        synchronized (this) {
            mGLExecutor = executor;
        }
    }

    private File getFile(Integer id) {
        // File objects are cached per id in a 100-entry LRU, shared by the UI and background tasks.
        synchronized (mTextureFiles) {
            File file = mTextureFiles.get(id);
            if (file == null) {
                file = new File(mTexturesDir, Integer.toString(id));
                mTextureFiles.put(id, file);
            }

            return file;
        }
    }

    /**
     * Shares the serial executor with the read and write tasks, so a delete never runs at the same
     * time as one of them. The result of delete is ignored.
     */
    private void deleteFileAsync(final int id) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                getFile(id).delete();
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Protected hooks that a subclass can override; by default each id maps to one file in the
     * textures directory.
     */
    protected boolean textureInputFileExists(int id) {
        return getFile(id).exists();
    }

    protected InputStream getTextureInputStream(int id) throws FileNotFoundException {
        return new FileInputStream(getFile(id));
    }

    protected void deleteCorruptTextureSource(int id) {
        deleteFileAsync(id);
    }

    protected OutputStream getTextureOutputStream(int id) throws FileNotFoundException {
        return new FileOutputStream(getFile(id));
    }

    /**
     * Deletes files whose names parse to an id, other than -2, that neither getModel(false) nor
     * getModel(true) knows as a tab. Names that do not parse are skipped, and an unreadable
     * directory listing returns early.
     */
    public void cleanupPersistentData(TabModelSelector selector) {
        synchronized (this) {
            File[] files = mTexturesDir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                try {
                    int id = Integer.parseInt(file.getName());
                    if (id != -2 && selector.getModel(false).getTabById(id) == null
                            && selector.getModel(true).getTabById(id) == null) {
                        deleteFileAsync(id);
                    }
                } catch (NumberFormatException e) {
                    // Not a texture file.
                }
            }
        }
    }

    /**
     * Example: with minId 5, files 5, 6 and 12 are deleted, while 4 and -2 are kept.
     */
    public void cleanupPersistentDataAtAndAboveId(int minId) {
        synchronized (this) {
            File[] files = mTexturesDir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                try {
                    int id = Integer.parseInt(file.getName());
                    if (id != -2 && id >= minId) {
                        deleteFileAsync(id);
                    }
                } catch (NumberFormatException e) {
                    // Not a texture file.
                }
            }
        }
    }

    public void remove(int id) {
        synchronized (this) {
            remove(id, true);
        }
    }

    /**
     * Clears everything held for the id except its pin: the pinned map is not touched, so a pinned
     * texture survives, and cached objects equal to the pin are not offered for cleanup. The file
     * delete is queued in the background.
     */
    private void remove(int id, boolean removeViewTexture) {
        if (removeViewTexture) {
            cleanupGLViewTexture(mViewTextureCache.remove(id));
        }
        GLOptimizedTexture pinned = getPinnedTexture(id);
        GLOptimizedTexture cached = mCache.remove(id);
        if (cached != pinned) {
            cleanupGLTexture(cached);
        }
        GLOptimizedTexture approximation = mApproximationCache.remove(id);
        if (approximation != pinned) {
            cleanupGLTexture(approximation);
        }
        mThumbnailMetaData.remove(id);
        deleteFileAsync(id);
        removeFromQueues(id);
    }

    /**
     * Cancels a pending read and takes every texture for the id out of both work queues. Iterator
     * removal is allowed on ConcurrentLinkedQueue. A removed texture that is still the pin is kept
     * and rebuilt with forced CPU cleanup; any other texture has its CPU data freed and is cleaned
     * up.
     */
    private void removeFromQueues(int id) {
        mReadQueue.remove(id);
        for (Iterator<GLOptimizedTexture> iter = mWriteQueue.iterator(); iter.hasNext();) {
            GLOptimizedTexture tex = iter.next();
            if (tex.getId() == id) {
                iter.remove();
                if (tex == mPinnedTextures.get(id)) {
                    rebuildGLTexture(tex, true);
                } else {
                    tex.cleanupCPUData(true);
                    cleanupGLTexture(tex);
                }
            }
        }

        for (Iterator<GLOptimizedTexture> iter = mCompressionQueue.iterator(); iter.hasNext();) {
            GLOptimizedTexture tex = iter.next();
            if (tex.getId() == id) {
                iter.remove();
                if (tex == mPinnedTextures.get(id)) {
                    rebuildGLTexture(tex, true);
                } else {
                    tex.cleanupCPUData(true);
                    cleanupGLTexture(tex);
                }
            }
        }
        // The texture compressing now has left its queue already: it is dropped from writing too.
        if (mCompressingTexture != null && mCompressingTexture.getId() == id) {
            mCompressingTexture = null;
        }
    }

    /**
     * Queues the texture for the GL thread. Forced entries also lose their CPU data after the
     * flush, and a texture no longer held by any cache at flush time is cleaned instead of
     * rebuilt.
     */
    private void rebuildGLTexture(GLOptimizedTexture texture, boolean forceCleanupCPUData) {
        if (forceCleanupCPUData) {
            mRebuildAndForceCleanupCPUDataQueue.add(texture);
        } else {
            mRebuildQueue.add(texture);
        }
        tryToFlushGLTextureQueuesOnGLThread();
    }

    /**
     * On the GL thread, drops the GL texture of every cached and approximation entry. Entries that
     * can schedule a rebuild from their data are kept; the others leave their cache, and a full
     * texture that leaves is also unpinned. If the -2 pin cannot rebuild, it is unpinned and
     * queued as the only pending read.
     */
    public void deleteTexturesAndScheduleReload() {
        synchronized (this) {
            assert (ThreadCheck.gl()) : "GL thread expected";
            Iterator<Map.Entry<Integer, GLOptimizedTexture>> iter = mApproximationCache.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                GLOptimizedTexture texture = iter.next().getValue();
                texture.cleanupTexture();
                if (!texture.attemptToScheduleRebuildFromData()) {
                    iter.remove();
                }
            }

            mReadQueue.clear();

            iter = mCache.entrySet().iterator();
            while (iter.hasNext()) {
                GLOptimizedTexture texture = iter.next().getValue();
                texture.cleanupTexture();
                if (!texture.attemptToScheduleRebuildFromData()) {
                    iter.remove();
                    unpinTexture(texture.getId());
                }
            }

            GLOptimizedTexture pinned = getPinnedTexture(-2);
            if (pinned != null && !pinned.attemptToScheduleRebuildFromData()) {
                unpinTexture(-2);
                mReadQueue.add(-2);
            }
            readNextTexture();
        }
    }

    @Override
    public void detachAllSurfaceTexturesFromGL() {
        assert (ThreadCheck.gl()) : "GL thread expected";
        detachAllSurfaceTexturesFromGL(-1);
    }

    @Override
    public void detachAllSurfaceTexturesFromGL(int exceptId) {
        synchronized (this) {
            assert (ThreadCheck.gl()) : "GL thread expected";
            if (exceptId == -1) {
                mPutSurfaceTexturesOnGL = false;
            }

            for (GLViewTexture view : mViewTextureCache.values()) {
                if (exceptId != view.getTabThumbnailProvider().getId()) {
                    view.detachSurfaceTextureFromGL();
                }
            }
        }
    }

    /**
     * Does anything only after detachAllSurfaceTexturesFromUI has set the flag, and then queries
     * each cached view's availability on the GL thread.
     */
    public void tryAttachSurfaceTexturesToGL() {
        synchronized (this) {
            assert (ThreadCheck.gl()) : "GL thread expected";
            if (mPutSurfaceTexturesOnGL) {
                for (GLViewTexture view : mViewTextureCache.values()) {
                    view.isAvailable();
                }
            }
        }
    }

    /**
     * Reattaches every cached view to the UI, then runs the pending-attach runnable inline so
     * views left over from earlier detaches are also attached and the list is cleared.
     */
    public void tryAttachSurfaceTexturesToUI() {
        synchronized (this) {
            assert (ThreadCheck.ui()) : "UI thread expected";
            for (GLViewTexture view : mViewTextureCache.values()) {
                view.attachSurfaceTextureToUI();
            }
            mAttachSurfaceTexturesToUIRunnable.run();
        }
    }

    /**
     * Marks that views now belong on GL, detaches every cached view from the UI, and asks the GL
     * thread to attach them when an executor is set.
     */
    public void detachAllSurfaceTexturesFromUI() {
        synchronized (this) {
            assert (ThreadCheck.ui()) : "UI thread expected";
            mPutSurfaceTexturesOnGL = true;
            for (GLViewTexture view : mViewTextureCache.values()) {
                view.detachSurfaceTextureFromUI();
            }
            if (mGLExecutor != null) {
                mGLExecutor.executeOnGLThread(mTryAttachSurfaceTextureToGL);
            }
        }
    }

    @Override
    public void postAttachAllSurfaceTexturesToUI() {
        synchronized (this) {
            assert (ThreadCheck.gl()) : "GL thread expected";
            // Posts to the main handler only when views are waiting to be attached.
            if (mViewTextureToAttachToUI.size() > 0) {
                mHandler.post(mAttachSurfaceTexturesToUIRunnable);
            }
        }
    }

    /**
     * Runs on the GL thread in a fixed order: plain rebuilds, then forced rebuilds that also free
     * CPU data, then cleanups, then view detaches. Each rebuild checks cache membership again
     * because a texture may have left every cache after it was queued. Views that detach
     * successfully are then posted to reattach on the UI.
     */
    private void flushGLTextureQueues() {
        synchronized (this) {
            assert (ThreadCheck.gl()) : "GL thread expected";
            for (int i = 0; i < mRebuildQueue.size(); i++) {
                GLOptimizedTexture texture = mRebuildQueue.get(i);
                if (isTextureInCache(texture)) {
                    texture.rebuildTexture();
                } else {
                    texture.cleanupTexture();
                }
            }
            mRebuildQueue.clear();

            for (int i = 0; i < mRebuildAndForceCleanupCPUDataQueue.size(); i++) {
                GLOptimizedTexture texture = mRebuildAndForceCleanupCPUDataQueue.get(i);
                if (isTextureInCache(texture)) {
                    texture.rebuildTexture();
                } else {
                    texture.cleanupTexture();
                }
                texture.cleanupCPUData(true);
            }
            mRebuildAndForceCleanupCPUDataQueue.clear();

            for (int i = 0; i < mCleanupQueue.size(); i++) {
                GLOptimizedTexture texture = mCleanupQueue.get(i);
                texture.cleanupTexture();
            }
            mCleanupQueue.clear();

            for (int i = 0; i < mViewTextureToDetachFromGL.size(); i++) {
                GLViewTexture view = mViewTextureToDetachFromGL.get(i);
                if (view.detachSurfaceTextureFromGL()) {
                    mViewTextureToAttachToUI.add(view);
                }
            }
            mViewTextureToDetachFromGL.clear();

            postAttachAllSurfaceTexturesToUI();
        }
    }

    /**
     * Compares by identity against the three holders for the texture's id. Unlike
     * shouldCleanupGLTexture, the work queues do not count here.
     */
    private boolean isTextureInCache(GLOptimizedTexture texture) {
        synchronized (this) {
            boolean found = false;
            if (texture != null) {
                int id = texture.getId();
                found = (texture == mCache.get(id) || texture == mApproximationCache.get(id) || texture == mPinnedTextures
                        .get(id));
            }
            return found;
        }
    }

    /**
     * Used when no GL executor is available. Pending GL work is discarded, forced entries still
     * lose their CPU data, and the view detach list is cleared, on the GL thread if an executor is
     * set by that point.
     */
    private void resetGLTextureQueues() {
        assert (ThreadCheck.ui()) : "UI thread expected";

        mCleanupQueue.clear();
        mRebuildQueue.clear();

        for (int i = 0, size = mRebuildAndForceCleanupCPUDataQueue.size(); i < size; i++) {
            mRebuildAndForceCleanupCPUDataQueue.get(i).cleanupCPUData(true);
        }
        mRebuildAndForceCleanupCPUDataQueue.clear();

        if (mGLExecutor != null) {
            mGLExecutor.executeOnGLThread(new Runnable() {
                @Override
                public void run() {
                    detachAllSurfaceTexturesFromGL();
                    mViewTextureToDetachFromGL.clear();
                }
            });
        } else {
            mViewTextureToDetachFromGL.clear();
        }
    }

    private void tryToFlushGLTextureQueuesOnGLThread() {
        if (mGLExecutor != null) {
            mGLExecutor.executeOnGLThread(mFlushGLTextureQueuesRunnable);
        } else {
            resetGLTextureQueues();
        }
    }

    /**
     * Detaches that take longer than 30 ms are logged, and the UI thread stops waiting after 200
     * ms.
     */
    private static final long SYNCHRONOUS_GL_THREAD_LOG_THRESHOLD_MS = 30;
    private static final long SYNCHRONOUS_GL_THREAD_DETACH_WAIT_DELAY_MS = 200;

    public void cacheTabThumbnail(final TabThumbnailProvider tabProvider) {
        // Not under the lock: the GL task that the capture waits for takes it.
        cacheTabThumbnail(tabProvider, false);
    }

    /**
     * For a provider that uses a texture view, and without forcing, this only makes sure a view
     * exists for the tab. Otherwise it captures directly when there is no view, the view is
     * readable on the UI thread, or GL-thread views are unsupported. Failing that, it detaches the
     * view on the GL thread, waits, and captures if the wait succeeds.
     */
    public void cacheTabThumbnail(final TabThumbnailProvider tabProvider,
            boolean forceThumbnailCapture) {
        assert (ThreadCheck.ui()) : "UI thread expected";
        final int id = tabProvider.getId();
        final GLViewTexture newTextureView;
        synchronized (this) {
            invalidateIfChanged(tabProvider);
            GLViewTexture existingTextureView = mViewTextureCache.get(id);
            if (tabProvider.useTextureView() && !forceThumbnailCapture) {
                // A new view is created only when none is cached or the cached one belongs to a
                // different provider object, and the replaced view is queued for detaching. While
                // views live on GL, the new view is detached from the UI right away to match.
                if (existingTextureView == null || existingTextureView.getTabThumbnailProvider() != tabProvider) {
                    newTextureView = GLViewTexture.create(tabProvider);
                    cleanupGLViewTexture(mViewTextureCache.put(id, newTextureView));
                    if (mPutSurfaceTexturesOnGL) {
                        newTextureView.detachSurfaceTextureFromUI();
                    }
                }
                // The live view texture stays cached; only a capture below detaches one.
                return;
            } else {
                existingTextureView = mViewTextureCache.get(id);
                // A direct capture is used when there is no view, when the view can be read on the
                // UI thread, or when GL-thread views are unsupported; any existing view is queued
                // for detaching either way.
                if (existingTextureView == null || existingTextureView.isAvailableOnUIThread()
                        || !GLViewTextureOnGLThread.isSupported()) {
                    cleanupGLViewTexture(existingTextureView);
                    if (checkAndUpdateThumbnailMetaData(tabProvider)) {
                        putTextureFromBitmap(id, tabProvider.getBitmap());
                    }
                    newTextureView = null;
                } else {
                    // The view is kept for a GL detach only when a capture is allowed now;
                    // otherwise it is just queued for detaching.
                    if (checkAndUpdateThumbnailMetaData(tabProvider)) {
                        newTextureView = existingTextureView;
                    } else {
                        cleanupGLViewTexture(existingTextureView);
                        newTextureView = null;
                    }
                }
                // Every path that did not keep the view for a GL detach also drops it from the
                // view cache.
                if (newTextureView == null) {
                    mViewTextureCache.remove(id);
                }
            }
        }

        if (newTextureView != null) {
            final GLViewTexture texture = newTextureView;
            // Detach the surface texture on the GL thread and wait briefly so the
            // bitmap can be read back on the UI thread.
            FutureTask<Void> futureTask = new FutureTask<Void>(new Runnable() {
                @Override
                public void run() {
                    synchronized (ThumbnailCache.this) {
                        // Each detach adds one to mGLUpdateBlocked. blockGLThreadIfNeeded then
                        // acquires that many permits, so the GL thread waits until the UI thread
                        // has released one permit per detach below, after its bitmap read.
                        mGLUpdateBlocked++;
                        mViewTextureCache.remove(id);
                        texture.detachSurfaceTextureFromGL();
                    }
                }
            }, null);

            synchronized (this) {
                if (mGLExecutor != null) {
                    mGLExecutor.executeOnGLThread(futureTask);
                } else {
                    // Without an executor the GL task never runs, so mGLUpdateBlocked is not
                    // raised, no permit is released, and the view is only queued for detaching.
                    cleanupGLViewTexture(texture);
                    return;
                }
            }

            // The timeout, an interrupt, or an exception from the task all count as failure, and
            // no bitmap is read in that case.
            boolean success;
            final long start = System.nanoTime();
            try {
                futureTask.get(SYNCHRONOUS_GL_THREAD_DETACH_WAIT_DELAY_MS,
                        java.util.concurrent.TimeUnit.MILLISECONDS);
                success = true;
            } catch (TimeoutException e) {
                success = false;
            } catch (InterruptedException e) {
                success = false;
            } catch (ExecutionException e) {
                success = false;
            }
            // Dividing elapsed nanoseconds by one million gives milliseconds. Example: 45,000,000
            // ns is 45.0 ms, which is above the 30 ms threshold, so it is logged.
            final double totalTime = (System.nanoTime() - start) / (1000000.0);
            if (!success) {
                Log.w(TAG, "GLViewTexture synchronous detach on GL thread timed out!");
            } else if (totalTime > SYNCHRONOUS_GL_THREAD_LOG_THRESHOLD_MS) {
                Log.w(TAG, "GLViewTexture synchronous took longer than expected: " + totalTime
                        + " ms.");
            }
            synchronized (this) {
                if (success) {
                    texture.attachSurfaceTextureToUI();
                    putTextureFromBitmap(id, tabProvider.getBitmap());
                } else {
                    Log.w(TAG, "cacheTabThumbnail: Detach didn't complete successfully");
                }
                // Releases the permit matched to the mGLUpdateBlocked increment made in the GL
                // task above, which runs even when the wait for it ended first.
                mGLThreadBlocker.release();
                // The view is queued for detaching whether or not the capture succeeded.
                cleanupGLViewTexture(texture);
            }
        }
    }

    /**
     * Copies a live view's current bitmap into the texture cache when the view is readable on the
     * UI thread and a capture is allowed now. The view stays cached. Returns true only when a
     * bitmap was stored.
     */
    public boolean moveViewTextureToCache(int id) {
        synchronized (this) {
            GLViewTexture existingTextureView = mViewTextureCache.get(id);
            if (existingTextureView != null && existingTextureView.isAvailableOnUIThread()) {
                if (checkAndUpdateThumbnailMetaData(existingTextureView.getTabThumbnailProvider())) {
                    if (putTextureFromBitmap(id, existingTextureView.getBitmapOnUIThread())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Refreshes the texture from a live view first if possible, then pins whatever the LRU cache
     * holds for the id. The previous pin is offered for cleanup and survives if it is still
     * cached. With no cached texture, nothing is pinned.
     */
    public void pinTexture(int id) {
        synchronized (this) {
            moveViewTextureToCache(id);
            GLOptimizedTexture cachedTexture = mCache.get(id);
            if (cachedTexture != null) {
                cleanupGLTexture(mPinnedTextures.put(id, cachedTexture));
            }
        }
    }

    @Override
    public void unpinTexture(int id) {
        synchronized (this) {
            GLOptimizedTexture old = mPinnedTextures.remove(id);
            cleanupGLTexture(old);
        }
    }

    /**
     * Frees queued work for every id except -2, every pin (including -2 while
     * dropCachedNtpOnLowMemory is set) and all pending reads. It also evicts half the LRU cache,
     * at least one texture. Example: 7 cached gives 7 / 2 = 3 evictions, while 1 cached gives
     * max(0, 1) = 1.
     */
    public void handleLowMemory(boolean rebuild) {
        synchronized (this) {
            int freeCompressionQueue = handleLowMemoryOnQueue(mCompressionQueue, rebuild);
            int freeWriteQueue = handleLowMemoryOnQueue(mWriteQueue, rebuild);
            int freeCached = 0;
            int freePinned = 0;

            // Iterates over a copy of the keys because unpinTexture removes entries from
            // mPinnedTextures during the loop.
            for (Iterator<Integer> iter = new HashSet<Integer>(mPinnedTextures.keySet()).iterator(); iter
                    .hasNext();) {
                int id = iter.next();
                if (id == -2 && !dropCachedNtpOnLowMemory)
                    continue;

                unpinTexture(id);
                freePinned++;
            }
            mReadQueue.clear();

            if (mCache.size() > 0) {
                freeCached = Math.max(mCache.size() / 2, 1);
                for (int i = 0; i < freeCached; i++) {
                    removeTextureFromCache();
                }
            }

            Log.w(TAG, "Low Memory: Freed " + freeCompressionQueue
                    + " textures from compression queue, " + freeWriteQueue
                    + " from write queue, " + freePinned + " from the pinned list, " + freeCached
                    + " from the cache.");
        }
    }

    /**
     * Removes every texture except those for -2 from the queue and returns how many were removed.
     * When rebuild is false and the texture is still the cached one, a forced rebuild keeps its GL
     * texture while its CPU data goes, and the cleanup call that follows keeps it because it is
     * still cached.
     */
    private int handleLowMemoryOnQueue(ConcurrentLinkedQueue<GLOptimizedTexture> queue,
            boolean rebuild) {
        int count = 0;
        Iterator<GLOptimizedTexture> iter = queue.iterator();
        while (iter.hasNext()) {
            GLOptimizedTexture texture = iter.next();
            if (texture.getId() == -2)
                continue;

            iter.remove();
            if (!rebuild && texture == mCache.get(texture.getId())) {
                rebuildGLTexture(texture, true);
            }
            cleanupGLTexture(texture);
            count++;
        }
        return count;
    }

    /**
     * Sums raw, compressed and estimated GL bytes separately for the LRU cache and the
     * approximation cache, then adds the compression queue length. It does not take the lock
     * itself.
     */
    private String getMemoryDebugString() {
        int numTextures = 0;
        long textureBytes = 0;
        long numCompressed = 0;
        long compressedBytes = 0;
        long rawBytes = 0;
        int numRaw = 0;
        for (GLOptimizedTexture texture : mCache.values()) {
            if (texture.getRawData() != null) {
                numRaw++;
                rawBytes += texture.getRawData().getByteCount();
            }
            if (texture.getCompressedData() != null) {
                numCompressed++;
                compressedBytes += texture.getCompressedData().getData().capacity();
            }
            if (texture.getTextureSizeGuess() > 0) {
                numTextures++;
                textureBytes += texture.getTextureSizeGuess();
            }
        }

        int numApproxTextures = 0;
        long approxTextureBytes = 0;
        int numApproxCompressed = 0;
        long approxCompressedBytes = 0;
        long approxRawBytes = 0;
        int numApproxRaw = 0;
        for (GLOptimizedTexture texture : mApproximationCache.values()) {
            if (texture.getRawData() != null) {
                numApproxRaw++;
                approxRawBytes += texture.getRawData().getByteCount();
            }
            if (texture.getCompressedData() != null) {
                numApproxCompressed++;
                approxCompressedBytes += texture.getCompressedData().getData().capacity();
            }
            if (texture.getTextureSizeGuess() > 0) {
                numApproxTextures++;
                approxTextureBytes += texture.getTextureSizeGuess();
            }
        }

        return mCache.size() + " Cached [Raw(" + numRaw + "): " + rawBytes + " bytes"
                + ", Comp(" + numCompressed + "): " + compressedBytes + " bytes"
                + ", Tex(" + numTextures + "): " + textureBytes + " bytes], "
                + mApproximationCache.size() + " Approx Cached [Raw(" + numApproxRaw + "): "
                + approxRawBytes + " bytes" + ", Comp(" + numApproxCompressed + "): "
                + approxCompressedBytes + " bytes" + ", Tex(" + numApproxTextures + "): "
                + approxTextureBytes + " bytes], Comp: " + mCompressionQueue.size();
    }

    /**
     * Posted with a delay from updateVisibleIds. Calls cleanupCPUData(false) on every cached and
     * approximation texture, the same non-forced mode cleanupGLTexture uses off the GL thread.
     */
    private class CleanupCPURunnable implements Runnable {
        @Override
        public void run() {
            synchronized (ThumbnailCache.this) {
                Iterator<GLOptimizedTexture> iter = mCache.values().iterator();
                while (iter.hasNext()) {
                    GLOptimizedTexture ot = iter.next();
                    ot.cleanupCPUData(false);
                }

                iter = mApproximationCache.values().iterator();
                while (iter.hasNext()) {
                    GLOptimizedTexture ot = iter.next();
                    ot.cleanupCPUData(false);
                }
            }
        }
    }

    /**
     * True while a read is running or ids are still waiting, so callers can poll until all reads
     * are done.
     */
    public boolean hasTexturesToRead() {
        synchronized (this) {
            return mReadTaskRunning || mReadQueue.size() > 0;
        }
    }

    public boolean hasTexturesToWrite() {
        synchronized (this) {
            return mWriteTaskRunning || mWriteQueue.size() > 0;
        }
    }

    public boolean hasTexturesToCompress() {
        synchronized (this) {
            return mCompressionTaskRunning || mCompressionQueue.size() > 0;
        }
    }

    /**
     * Queue limits read from resources, and the approximation flag, are protected so subclasses
     * can change them.
     */
    protected int mWriteQueueMaxSize;
    protected int mCompressionQueueMaxSize;
    private int mDefaultCacheSize;
    private int mApproximationCacheSize;
    protected boolean mUseApproximationTextures;

    private Context mContext;
    private Handler mHandler;
    private File mTexturesDir;

    /**
     * Filled under the lock from any thread and emptied by flushGLTextureQueues on the GL thread,
     * or by resetGLTextureQueues when there is no executor.
     */
    private final ArrayList<GLOptimizedTexture> mCleanupQueue;
    private final ArrayList<GLOptimizedTexture> mRebuildQueue;
    private final ArrayList<GLOptimizedTexture> mRebuildAndForceCleanupCPUDataQueue;
    private final ArrayList<GLViewTexture> mViewTextureToDetachFromGL;
    private final Runnable mFlushGLTextureQueuesRunnable;
    private final Runnable mAttachSurfaceTexturesToUIRunnable;
    private final Runnable mTryAttachSurfaceTextureToGL;

    // List of texture view textures being swapped to CPU which need to
    // attach to the UI once swapped over
    private final ArrayList<GLViewTexture> mViewTextureToAttachToUI;

    private final ArrayList<TextureChangeListener> mListeners;
    /**
     * Ids waiting to be read. The head stays in place while its read runs.
     */
    private final ConcurrentLinkedQueue<Integer> mReadQueue;
    /**
     * A texture in either queue is kept by cleanupGLTexture until it leaves the queue.
     */
    private final ConcurrentLinkedQueue<GLOptimizedTexture> mWriteQueue;
    private final ConcurrentLinkedQueue<GLOptimizedTexture> mCompressionQueue;

    private ExpiringViewTextureCache mViewTextureCache;
    private ExpiringTextureCache mCache;
    private ExpiringTextureCache mApproximationCache;
    /**
     * Pinned textures survive LRU eviction because cleanup checks this map by identity before
     * freeing.
     */
    private final HashMap<Integer, GLOptimizedTexture> mPinnedTextures;

    /**
     * Ids in visible order, front first. addIdToVisibleIds bounds it by the cache limit, but
     * updateVisibleIds copies the whole list given.
     */
    private ArrayDeque<Integer> mVisibleIdsList;
    /**
     * Copy of the last list passed to updateVisibleIds, used to skip repeated identical lists.
     */
    private final ArrayList<Integer> mLastVisibleListIds;
    private final ExpiringCache<Integer, ThumbnailMetaData> mThumbnailMetaData;
    private final Runnable mCleanupCPUMemoryRunnable;
    /**
     * Count of GL-thread detaches that blockGLThreadIfNeeded has not yet waited for.
     */
    private int mGLUpdateBlocked;
    /**
     * Starts with zero permits. cacheTabThumbnail releases one for each capture whose detach task
     * was handed to the GL executor.
     */
    private final Semaphore mGLThreadBlocker;

    private NonThreadSafe mNonThreadSafe;
    private boolean mWriteTaskRunning;
    private boolean mReadTaskRunning;
    private boolean mCompressionTaskRunning;
    // The texture the running compression task took off the queue, until it ends.
    private GLOptimizedTexture mCompressingTexture;
    /**
     * Set by detachAllSurfaceTexturesFromUI and cleared by detachAllSurfaceTexturesFromGL(-1).
     * While it is set, new views are detached from the UI as soon as they are created.
     */
    private boolean mPutSurfaceTexturesOnGL;

    private GLExecutor mGLExecutor;
    private static final String TEXTURE_DIRECTORY = "textures";
    private static final int MAX_VIEW_TEXTURES = 2;
    private static final int MAX_META_DATA_SIZE = 10;
    /**
     * Minimum gap between two captures of the same URL for one tab.
     */
    private static final long CAPTURE_MIN_REQUEST_TIME_MS = 1000;
    private static final int CLEAN_UP_MEMORY_DELAY = 500;
    /**
     * Static and non-final, so it applies to all instances. When false, the -2 pin survives
     * handleLowMemory.
     */
    private static boolean dropCachedNtpOnLowMemory = true;

    /**
     * When false, each new read request discards the ids still pending.
     */
    private boolean mStackedReads;

    /**
     * File objects cached per id, guarded by their own monitor rather than the cache lock.
     */
    private final ExpiringCache<Integer, File> mTextureFiles;

    private static final String TAG = "ThumbnailCache";
}
