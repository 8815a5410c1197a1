/*
 * Forwards layout calls to a GLTabsLayout, mostly by posting work to the GL thread through a
 * GLExecutor, and in a few cases by calling the layout directly on the caller's thread. A call
 * with arguments takes a pooled RunnableHost, binds it to the single shared handler for that kind
 * of call, copies the arguments into the host's Parameters slots and posts the host. The GL thread
 * then reads the slots back and invokes the matching layout method. Calls without arguments post
 * shared Runnable fields instead. A host returns to the pool when its run finishes, so the pool
 * only grows to the largest number of posts pending at once.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.drarivik.browser.content.widget.multiwindowdata.GLThumbnailCache;
import com.drarivik.browser.content.widget.multiwindowui.view.GLExecutor;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutAction;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each LayoutAction method either posts or calls straight through. Methods that call straight
 * through, such as handleCloseAll and contextChanged, run the layout code on whatever thread
 * called them. detachAllSurfaceTexturesFromGL is the only method that blocks, and only for a
 * bounded wait.
 */
public class GLLayoutAction implements LayoutAction {
    
    private static final String TAG = GLLayoutAction.class.getName();
    
    /**
     * Upper bound on how long detachAllSurfaceTexturesFromGL blocks its caller while waiting for
     * the GL thread, before it falls back to the queued detach-and-reattach path.
     */
    private static final long SYNCHRONOUS_GL_THREAD_TIMEOUT_MS = 150; // 150ms = 6 frames @ 40fps

    /**
     * Implemented by each per-call handler. run receives the host's Parameters and reads back
     * exactly the slots its own post method filled.
     */
    private interface RunWithParameters {
        void run(Parameters parameters);
    }

    /**
     * Typed argument slots sized for the widest calls: drag and fling use the long plus all four
     * floats, and tabCreated uses all three ints and both booleans. Only the Object slots are
     * cleared between uses, so a handler must read only the slots its own post wrote; other slots
     * may still hold values from an earlier call.
     */
    private static class Parameters {
        public int mInt0;
        public int mInt1;
        public int mInt2;
        public boolean mBoolean0;
        public boolean mBoolean1;
        public float mFloat0;
        public float mFloat1;
        public float mFloat2;
        public float mFloat3;
        public long mLong0;
        public Object mObject0;
        public Object mObject1;
    }

    // Calls made on the UI thread are forwarded to GLTabsLayout on the GL thread, so that
    // rendering data structures are only updated on the GL thread.
    //
    // Instead of a separate Runnable class per method, each method stores its arguments in a
    // reusable Parameters object (int, long, float, boolean and Object slots) held by a
    // recycled RunnableHost.
    private static class RunnableHost implements Runnable {
        /**
         * Owned by this host for its whole life. Because the host itself is the posted Runnable,
         * the GL thread reads the same slots the UI thread filled.
         */
        private final Parameters mParameters;
        /**
         * True from a successful tryTake until run finishes. It is atomic because it is set on the
         * UI thread and cleared on the GL thread.
         */
        private final AtomicBoolean mInUse;

        /**
         * Handler bound by the latest init. One handler instance is shared by every host carrying
         * that kind of call; this works because the arguments live in the host, not in the
         * handler.
         */
        private RunWithParameters mRunWithParameters;

        private RunnableHost() {
            mParameters = new Parameters();
            mInUse = new AtomicBoolean(false);
        }

        /**
         * Must follow a successful tryTake and come before posting. Returns the slots for the
         * caller to fill and does not reset them.
         */
        public Parameters init(RunWithParameters runWithParameters) {
            mRunWithParameters = runWithParameters;
            return mParameters;
        }

        @Override
        public void run() {
            // The finally block releases the host even when the layout method throws, so a failing
            // call does not leave a host marked in use and lost to the pool.
            try {
                mRunWithParameters.run(mParameters);
            } finally {
                // Do not maintain references to Views or Bitmaps across runs.  This will ensure
                // they are gc'd as soon as possible.
                mParameters.mObject0 = null;
                mParameters.mObject1 = null;

                // Released last. Once mInUse is false, the UI thread may take this host and fill
                // mObject0 again, so clearing the Object slots after the release could wipe the
                // next call's Bitmap or requester.
                mInUse.set(false);
            }
        }

        /**
         * Succeeds for exactly one caller while the host is free. A host still queued or running
         * on the GL thread returns false and is skipped by getHost.
         */
        public boolean tryTake() {
            return mInUse.compareAndSet(false, true);
        }
    }

    /**
     * Every handler below follows this pattern: post runs on the UI thread, takes a host, binds
     * this handler and copies its arguments into fixed slots; run executes on the GL thread and
     * reads the same slots back in the same mapping. Here width, height and orientation use int
     * slots 0, 1 and 2.
     */
    private class SizeChangedRunnable implements RunWithParameters {
        void post(int width, int height, int orientation) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mInt0 = width;
            parameters.mInt1 = height;
            parameters.mInt2 = orientation;
            // Hands the host to the GL thread. From here until the finally block in run, the host
            // stays taken, so getHost will not reuse it or overwrite its slots.
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            int width = parameters.mInt0;
            int height = parameters.mInt1;
            int orientation = parameters.mInt2;
            mGLTabsLayout.sizeChanged(width, height, orientation);
        }
    }

    /**
     * Uses float slots 0 to 2 for x, y and z.
     */
    private class PushDebugValuesRunnable implements RunWithParameters {
        void post(float x, float y, float z) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mFloat0 = x;
            parameters.mFloat1 = y;
            parameters.mFloat2 = z;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            float x = parameters.mFloat0;
            float y = parameters.mFloat1;
            float z = parameters.mFloat2;
            mGLTabsLayout.pushDebugValues(x, y, z);
        }
    }

    /**
     * Takes no arguments, so one shared Runnable is posted directly and no host is needed.
     */
    private final Runnable mCleanupInstanceDataRunnable = new Runnable() {
        @Override
        public void run() {
            mGLTabsLayout.cleanupInstanceData();
        }
    };

    /**
     * Carries toEdge in boolean slot 0.
     */
    private class SwipeStartedRunnable implements RunWithParameters {
        void post(boolean toEdge) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mBoolean0 = toEdge;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            boolean toEdge = parameters.mBoolean0;
            mGLTabsLayout.swipeStarted(toEdge);
        }
    }
    /**
     * Two floats, x and y, in slots 0 and 1; ClickRunnable and OnLongPressRunnable use the same
     * mapping.
     */
    private class SwipeUpdatedRunnable implements RunWithParameters {
        void post(float x, float y) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mFloat0 = x;
            parameters.mFloat1 = y;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            float x = parameters.mFloat0;
            float y = parameters.mFloat1;
            mGLTabsLayout.swipeUpdated(x, y);
        }
    }
    /**
     * Uses all four float slots: the position in slots 0 and 1, and the tx and ty pair in slots 2
     * and 3.
     */
    private class SwipeFlingOccurredRunnable implements RunWithParameters {
        void post(float x, float y, float tx, float ty) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mFloat0 = x;
            parameters.mFloat1 = y;
            parameters.mFloat2 = tx;
            parameters.mFloat3 = ty;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            float x = parameters.mFloat0;
            float y = parameters.mFloat1;
            float tx = parameters.mFloat2;
            float ty = parameters.mFloat3;
            mGLTabsLayout.swipeFlingOccurred(x, y, tx, ty);
        }
    }

    /**
     * Argument-free, like the cleanup runnable, so it is posted as is with no host.
     */
    private final Runnable mSwipeFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            mGLTabsLayout.swipeFinished();
        }
    };

    private final Runnable mShowUnstalledAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mGLTabsLayout.showUnstalledAnimation();
        }
    };

    private class ShowRunnable implements RunWithParameters {
        void post(boolean animate) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mBoolean0 = animate;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            boolean animate = parameters.mBoolean0;
            mGLTabsLayout.show(animate);
        }
    }
    private class ClickRunnable implements RunWithParameters {
        void post(float x, float y) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mFloat0 = x;
            parameters.mFloat1 = y;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            float x = parameters.mFloat0;
            float y = parameters.mFloat1;
            mGLTabsLayout.click(x, y);
        }
    }
    /**
     * The time goes in the long slot and the four coordinates fill the float slots. For example,
     * drag(1000L, 10f, 20f, 3f, -4f) stores mLong0 = 1000 and floats 10, 20, 3 and -4, and run
     * passes them back in that order.
     */
    private class DragRunnable implements RunWithParameters {
        void post(long time, float x, float y, float dx, float dy) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mLong0 = time;
            parameters.mFloat0 = x;
            parameters.mFloat1 = y;
            parameters.mFloat2 = dx;
            parameters.mFloat3 = dy;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            long time = parameters.mLong0;
            float x = parameters.mFloat0;
            float y = parameters.mFloat1;
            float dx = parameters.mFloat2;
            float dy = parameters.mFloat3;

            mGLTabsLayout.drag(time, x, y, dx, dy);
        }
    }
    private class FlingRunnable implements RunWithParameters {
        void post(long time, float x, float y, float tx, float ty) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mLong0 = time;
            parameters.mFloat0 = x;
            parameters.mFloat1 = y;
            parameters.mFloat2 = tx;
            parameters.mFloat3 = ty;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            long time = parameters.mLong0;
            float x = parameters.mFloat0;
            float y = parameters.mFloat1;
            float tx = parameters.mFloat2;
            float ty = parameters.mFloat3;
            mGLTabsLayout.fling(time, x, y, tx, ty);
        }
    }
    private class OnDownRunnable implements RunWithParameters {
        void post(long time, float x, float y) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mLong0 = time;
            parameters.mFloat0 = x;
            parameters.mFloat1 = y;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            long time = parameters.mLong0;
            float x = parameters.mFloat0;
            float y = parameters.mFloat1;
            mGLTabsLayout.onDown(time, x, y);
        }
    }
    private class OnLongPressRunnable implements RunWithParameters {
        void post(float x, float y) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mFloat0 = x;
            parameters.mFloat1 = y;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            float x = parameters.mFloat0;
            float y = parameters.mFloat1;
            mGLTabsLayout.onLongPress(x, y);
        }
    }
    /**
     * The only handler that combines all four float slots with a boolean; firstEvent rides in
     * boolean slot 0.
     */
    private class OnPinchRunnable implements RunWithParameters {
        void post(float x1, float y1, float x2, float y2, boolean firstEvent) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mFloat0 = x1;
            parameters.mFloat1 = y1;
            parameters.mFloat2 = x2;
            parameters.mFloat3 = y2;
            parameters.mBoolean0 = firstEvent;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            float x1 = parameters.mFloat0;
            float y1 = parameters.mFloat1;
            float x2 = parameters.mFloat2;
            float y2 = parameters.mFloat3;
            boolean firstEvent = parameters.mBoolean0;
            mGLTabsLayout.onPinch(x1, y1, x2, y2, firstEvent);
        }
    }
    /**
     * delta travels in float slot 0.
     */
    private class OnTiltScrollRunnable implements RunWithParameters {
        void post(float delta) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mFloat0 = delta;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            float delta = parameters.mFloat0;
            mGLTabsLayout.onTiltScroll(delta);
        }
    }

    /**
     * Argument-free, so the same instance is posted on every up or cancel event.
     */
    private final Runnable mOnUpOrCancelRunnable = new Runnable() {
        @Override
        public void run() {
            mGLTabsLayout.onUpOrCancel();
        }
    };

    private class TabSelectingRunnable implements RunWithParameters {
        void post(int id) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mInt0 = id;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            int id = parameters.mInt0;
            mGLTabsLayout.tabSelecting(id);
        }
    }
    private class TabSelectedRunnable implements RunWithParameters {
        void post(int id) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mInt0 = id;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            int id = parameters.mInt0;
            mGLTabsLayout.tabSelected(id);
        }
    }
    private class TabClosingRunnable implements RunWithParameters {
        void post(int id) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mInt0 = id;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            int id = parameters.mInt0;
            mGLTabsLayout.tabClosing(id);
        }
    }
    /**
     * id and nextId occupy int slots 0 and 1. post and run must use the same order, or the layout
     * would receive the two ids swapped.
     */
    private class TabClosedRunnable implements RunWithParameters {
        void post(int id, int nextId) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mInt0 = id;
            parameters.mInt1 = nextId;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            int id = parameters.mInt0;
            int nextId = parameters.mInt1;
            mGLTabsLayout.tabClosed(id, nextId);
        }
    }
    /**
     * Passes the incognito flag in boolean slot 0. Other handlers reuse that slot too, which works
     * because each host carries only one call at a time.
     */
    private class TabsAllClosingRunnable implements RunWithParameters {
        void post(boolean incognito) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mBoolean0 = incognito;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            boolean incognito = parameters.mBoolean0;
            mGLTabsLayout.tabsAllClosing(incognito);
        }
    }
    private class TabCreatingRunnable implements RunWithParameters {
        void post(int id) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mInt0 = id;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            int id = parameters.mInt0;
            mGLTabsLayout.tabCreating(id);
        }
    }
    /**
     * Fills all three int slots and both boolean slots, the widest use of those two types.
     */
    private class TabCreatedRunnable implements RunWithParameters {
        void post(int id, int newIndex, int sourceId, boolean incognito,
                boolean tabAddedInBackgroundMode) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mInt0 = id;
            parameters.mInt1 = newIndex;
            parameters.mInt2 = sourceId;
            parameters.mBoolean0 = incognito;
            parameters.mBoolean1 = tabAddedInBackgroundMode;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            int id = parameters.mInt0;
            int newIndex = parameters.mInt1;
            int sourceId = parameters.mInt2;
            boolean incognito = parameters.mBoolean0;
            boolean tabAddedInBackgroundMode = parameters.mBoolean1;
            mGLTabsLayout.tabCreated(id, newIndex, sourceId, incognito, tabAddedInBackgroundMode);
        }
    }
    private class TabModelSwitchedRunnable implements RunWithParameters {
        void post(boolean incognito) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mBoolean0 = incognito;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            boolean incognito = parameters.mBoolean0;
            mGLTabsLayout.tabModelSwitched(incognito);
        }
    }
    private class TabMovedRunnable implements RunWithParameters {
        void post(int id, int newIndex, boolean incognito) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mInt0 = id;
            parameters.mInt1 = newIndex;
            parameters.mBoolean0 = incognito;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            int id = parameters.mInt0;
            int newIndex = parameters.mInt1;
            boolean incognito = parameters.mBoolean0;
            mGLTabsLayout.tabMoved(id, newIndex, incognito);
        }
    }
    /**
     * The title bitmap is held in an Object slot only until this call has run. run() then clears
     * the slot so the host does not keep the Bitmap alive.
     */
    private class AsyncGLTabInitRunnable implements RunWithParameters {
        /**
         * titleBitmap goes into Object slot 0 and is cast back to Bitmap in run. A null bitmap
         * passes through unchanged.
         */
        void post(int id, int backgroundColor, int fallbackTextureId, Bitmap titleBitmap,
                boolean isStalled) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mInt0 = id;
            parameters.mInt1 = backgroundColor;
            parameters.mInt2 = fallbackTextureId;
            parameters.mObject0 = titleBitmap;
            parameters.mBoolean0 = isStalled;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            int id = parameters.mInt0;
            int backgroundColor = parameters.mInt1;
            int fallbackTextureId = parameters.mInt2;
            Bitmap titleBitmap = (Bitmap) parameters.mObject0;
            boolean isStalled = parameters.mBoolean0;
            mGLTabsLayout.initGLTabFromUI(id, backgroundColor, fallbackTextureId, titleBitmap,
                    isStalled);
        }
    }
    /**
     * Uses both Object slots: the requester in slot 0 and the Bitmap in slot 1. The host's finally
     * block drops both references after bitmapLoaded returns.
     */
    private class BitmapLoadedRunnable implements RunWithParameters {
        void post(GLBitmapRequester requester, Bitmap bitmap) {
            RunnableHost host = getHost();
            Parameters parameters = host.init(this);
            parameters.mObject0 = requester;
            parameters.mObject1 = bitmap;
            mGLExecutor.executeOnGLThread(host);
        }

        @Override
        public void run(Parameters parameters) {
            GLBitmapRequester requester = (GLBitmapRequester) parameters.mObject0;
            Bitmap bitmap = (Bitmap) parameters.mObject1;
            mGLTabsLayout.bitmapLoaded(requester, bitmap);
        }
    }

    /**
     * Wrapped in a FutureTask by detachAllSurfaceTexturesFromGL so the caller can wait for it to
     * complete.
     */
    private final Runnable mDetachAllSurfaceTexturesFromGLRunnable = new Runnable() {
        @Override
        public void run() {
            mGLTabsLayout.detachAllSurfaceTexturesFromGL();
        }
    };

    /**
     * Fallback posted when the timed wait does not see the detach finish. It detaches and then
     * asks the thumbnail cache to post the reattach to the UI side, so the reattach request is
     * issued only after this detach has run on the GL thread.
     */
    private final Runnable mDetachAllSurfaceTexturesFromGLRunnableAndPostToUI = new Runnable() {
        @Override
        public void run() {
            mGLTabsLayout.detachAllSurfaceTexturesFromGL();
            mGLTabsLayout.getGLThumbnailCache().postAttachAllSurfaceTexturesToUI();
        }
    };

    /**
     * Pool of hosts, read and grown only in getHost. ArrayList is not synchronized, so every
     * caller of getHost must share one thread; getHost asserts that thread is the UI thread.
     */
    private final ArrayList<RunnableHost> mRunnableHosts = new ArrayList<RunnableHost>();

    /**
     * These two handlers are built by field initializers, before the constructor assigns
     * mGLTabsLayout and mGLExecutor. That is fine because handlers read those outer fields only
     * when post or run is called.
     */
    private final PushDebugValuesRunnable mPushDebugValuesRunnable = new PushDebugValuesRunnable();
    private final SizeChangedRunnable mSizeChangedRunnable = new SizeChangedRunnable();
    private final SwipeStartedRunnable mSwipeStartedRunnable;
    private final SwipeUpdatedRunnable mSwipeUpdatedRunnable;
    private final SwipeFlingOccurredRunnable mSwipeFlingOccurredRunnable;
    private final ShowRunnable mShowRunnable;
    private final ClickRunnable mClickRunnable;
    private final DragRunnable mDragRunnable;
    private final FlingRunnable mFlingRunnable;
    private final OnDownRunnable mOnDownRunnable;
    private final OnLongPressRunnable mOnLongPressRunnable;
    private final OnPinchRunnable mOnPinchRunnable;
    private final OnTiltScrollRunnable mOnTiltScrollRunnable;
    private final TabSelectingRunnable mTabSelectingRunnable;
    private final TabSelectedRunnable mTabSelectedRunnable;
    private final TabClosingRunnable mTabClosingRunnable;
    private final TabClosedRunnable mTabClosedRunnable;
    private final TabsAllClosingRunnable mTabsAllClosingRunnable;
    private final TabCreatingRunnable mTabCreatingRunnable;
    private final TabCreatedRunnable mTabCreatedRunnable;
    private final TabModelSwitchedRunnable mTabModelSwitchedRunnable;
    private final TabMovedRunnable mTabMovedRunnable;
    private final AsyncGLTabInitRunnable mAsyncGLTabInitRunnable;
    private final BitmapLoadedRunnable mBitmapLoadedRunnable;

    /**
     * Target of every forwarded call; getLayoutToRender also returns it.
     */
    private final GLTabsLayout mGLTabsLayout;
    /**
     * Queues Runnables on the GL thread. All posted work goes through it, including the FutureTask
     * in detachAllSurfaceTexturesFromGL.
     */
    private final GLExecutor mGLExecutor;

    /**
     * Handler objects are created once here and reused for every call, while per-call state lives
     * in the pooled hosts.
     */
    public GLLayoutAction(GLTabsLayout layout, GLExecutor executor) {
        mGLTabsLayout = layout;
        mGLExecutor = executor;

        // instances of the following runnables are reused for the lifetime of this object
        // so there is no need to create the instances dynamically
        mShowRunnable = new ShowRunnable();
        mClickRunnable = new ClickRunnable();
        mDragRunnable = new DragRunnable();
        mFlingRunnable = new FlingRunnable();
        mOnDownRunnable = new OnDownRunnable();
        mOnLongPressRunnable = new OnLongPressRunnable();
        mOnPinchRunnable = new OnPinchRunnable();
        mSwipeStartedRunnable = new SwipeStartedRunnable();
        mSwipeUpdatedRunnable = new SwipeUpdatedRunnable();
        mSwipeFlingOccurredRunnable = new SwipeFlingOccurredRunnable();
        mTabSelectingRunnable = new TabSelectingRunnable();
        mTabSelectedRunnable = new TabSelectedRunnable();
        mTabClosingRunnable = new TabClosingRunnable();
        mTabClosedRunnable = new TabClosedRunnable();
        mTabsAllClosingRunnable = new TabsAllClosingRunnable();
        mTabCreatingRunnable = new TabCreatingRunnable();
        mTabCreatedRunnable = new TabCreatedRunnable();
        mTabModelSwitchedRunnable = new TabModelSwitchedRunnable();
        mTabMovedRunnable = new TabMovedRunnable();
        mOnTiltScrollRunnable = new OnTiltScrollRunnable();
        mAsyncGLTabInitRunnable = new AsyncGLTabInitRunnable();
        mBitmapLoadedRunnable = new BitmapLoadedRunnable();
    }

    /**
     * A linear scan returns the first free host. For example, with three hosts where host 0 is
     * still queued and host 1 is free, tryTake fails on 0, succeeds on 1, and the loop stops. A
     * new host is allocated only when all are busy, which happens only while posts outrun the GL
     * thread.
     */
    private RunnableHost getHost() {
        assert ThreadCheck.ui() : "UI thread expected";

        RunnableHost host = null;
        for (int i = 0, size = mRunnableHosts.size(); i < size; i++) {
            host = mRunnableHosts.get(i);
            if (host.tryTake()) break;
            // Reset so that, if the loop ends without a successful take, the last busy host is not
            // returned.
            host = null;
        }

        if (null == host) {
            host = new RunnableHost();
            // A fresh host is free, so this take succeeds. Marking it before adding it keeps it
            // out of later scans until it has run.
            host.tryTake();
            mRunnableHosts.add(host);
        }
        return host;
    }

    /**
     * Cleans up the layout's instance data on the GL thread.
     */
    @Override
    public void cleanupInstanceData() {
        // Posted without a host because the call carries no arguments.
        mGLExecutor.executeOnGLThread(mCleanupInstanceDataRunnable);
    }

    /**
     * @see LayoutAction#swipeStarted(boolean)
     */
    @Override
    public void swipeStarted(boolean toEdge) {
        // Like every posting method here, this returns before the layout has seen the call; the
        // layout handles it later on the GL thread, in posting order as far as the executor
        // preserves it.
        mSwipeStartedRunnable.post(toEdge);
    }

    /**
     * @see LayoutAction#swipeUpdated(float, float)
     */
    @Override
    public void swipeUpdated(float x, float y) {
        mSwipeUpdatedRunnable.post(x, y);
    }

    /**
     * @see LayoutAction#swipeFlingOccurred(float, float, float, float)
     */
    @Override
    public void swipeFlingOccurred(float x, float y, float tx, float ty) {
        mSwipeFlingOccurredRunnable.post(x, y, tx, ty);
    }

    /**
     * @see LayoutAction#swipeFinished()
     */
    @Override
    public void swipeFinished() {
        mGLExecutor.executeOnGLThread(mSwipeFinishedRunnable);
    }

    /**
     * @see LayoutAction#showUnstalledAnimation()
     */
    @Override
    public void showUnstalledAnimation() {
        mGLExecutor.executeOnGLThread(mShowUnstalledAnimationRunnable);
    }

    /**
     * Deletes the instance textures and schedules them to be reloaded. Must be called on the
     * GL thread.
     */
    @Override
    public void deleteInstanceTexturesAndScheduleReload() {
        // Runs the layout directly instead of posting, so the caller must already be on the GL
        // thread. The assert checks this only when assertions are enabled.
        assert ThreadCheck.gl() : "GL thread expected";

        mGLTabsLayout.deleteInstanceTexturesAndScheduleReload();
    }

    /**
     * Detaches all surface textures from GL, waiting briefly for the GL thread. If that does not
     * finish in time, the detach is queued again and followed by reattaching them on the UI side.
     */
    @Override
    public void detachAllSurfaceTexturesFromGL() {
        // The result is null because only completion matters, which is signalled when get returns.
        FutureTask<Void> task = new FutureTask<Void>(mDetachAllSurfaceTexturesFromGLRunnable, null);
        mGLExecutor.executeOnGLThread(task);

        try {
            // Blocks the calling thread for at most the timeout. If the GL thread finishes within
            // it, get returns and isDone becomes true; any exception is only logged.
            task.get(SYNCHRONOUS_GL_THREAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.w(TAG, "detachAllSurfaceTexturesFromGL failed due to InterruptionException");
        } catch (TimeoutException e) {
            Log.w(TAG, "detachAllSurfaceTexturesFromGL failed due to TimeoutException");
        } catch (ExecutionException e) {
            Log.w(TAG, "detachAllSurfaceTexturesFromGL failed due to ExecutionException");
        }

        // Covers both timeout and interruption. A detach that threw counts as done and arrives as
        // ExecutionException, so it is not retried. For example, if the GL thread is busy for 200
        // ms, get gives up at 150 ms, isDone is false and the fallback is queued. The first task
        // is not cancelled and still runs when the GL thread reaches it.
        if (!task.isDone()) {
            mGLExecutor.executeOnGLThread(mDetachAllSurfaceTexturesFromGLRunnableAndPostToUI);
        }
    }

    /**
     * @see LayoutAction#onPinch(float, float, float, float, boolean).
     */
    @Override
    public void onPinch(final float x1, final float y1, final float x2, final float y2, final boolean firstEvent) {
        mOnPinchRunnable.post(x1, y1, x2, y2, firstEvent);
    }

    /**
     * @see LayoutAction#onUpOrCancel()
     */
    @Override
    public void onUpOrCancel() {
        mGLExecutor.executeOnGLThread(mOnUpOrCancelRunnable);
    }

    /**
     * @see LayoutAction#show(boolean)
     */
    @Override
    public void show(boolean animate) {
        mShowRunnable.post(animate);
    }

    /**
     * @see LayoutAction#click(float, float)
     */
    @Override
    public void click(final float x, final float y) {
        mClickRunnable.post(x, y);
    }

    /**
     * @see LayoutAction#drag(long, float, float, float, float)
     */
    @Override
    public void drag(long time, float x, float y, float dx, float dy) {
        mDragRunnable.post(time, x, y, dx, dy);
    }

    /**
     * @see LayoutAction#fling(long, float, float, float, float)
     */
    @Override
    public void fling(long time, float x, float y, float tx, float ty) {
        mFlingRunnable.post(time, x, y, tx, ty);
    }

    /**
     * @see LayoutAction#onDown(long, float, float)
     */
    @Override
    public void onDown(long time, float x, float y) {
        mOnDownRunnable.post(time, x, y);
    }

    /**
     * @see LayoutAction#onLongPress(float, float)
     */
    @Override
    public void onLongPress(float x, float y) {
        mOnLongPressRunnable.post(x, y);
    }

    /**
     * @see LayoutAction#tabSelecting(int)
     */
    @Override
    public void tabSelecting(int id) {
        mTabSelectingRunnable.post(id);
    }

    /**
     * @see LayoutAction#tabSelected(int)
     */
    @Override
    public void tabSelected(int id) {
        mTabSelectedRunnable.post(id);
    }

    /**
     * @see LayoutAction#tabClosing(int)
     */
    @Override
    public void tabClosing(int id) {
        mTabClosingRunnable.post(id);
    }

    /**
     * @see LayoutAction#tabClosed(int, int)
     */
    @Override
    public void tabClosed(int id, int nextId) {
        mTabClosedRunnable.post(id, nextId);
    }

    /**
     * @see LayoutAction#tabsAllClosing(boolean)
     */
    @Override
    public void tabsAllClosing(boolean incognito) {
        mTabsAllClosingRunnable.post(incognito);
    }

    /**
     * @see LayoutAction#tabCreating(int)
     */
    @Override
    public void tabCreating(int id) {
        mTabCreatingRunnable.post(id);
    }

    /**
     * @see LayoutAction#tabCreated(int, int, int, boolean, boolean)
     */
    @Override
    public void tabCreated(int id, int newIndex, int sourceId, boolean incognito,
            boolean tabAddedInBackgroundMode) {
        mTabCreatedRunnable.post(id, newIndex, sourceId, incognito, tabAddedInBackgroundMode);
    }

    /**
     * @see LayoutAction#tabModelSwitched(boolean)
     */
    @Override
    public void tabModelSwitched(boolean toIncognitoTabModel) {
        mTabModelSwitchedRunnable.post(toIncognitoTabModel);
    }

    /**
     * @see LayoutAction#tabMoved(int, int, boolean)
     */
    @Override
    public void tabMoved(int id, int newIndex, boolean incognito) {
        mTabMovedRunnable.post(id, newIndex, incognito);
    }

    /**
     * @see LayoutAction#handleCloseAll()
     */
    @Override
    public boolean handleCloseAll() {
        // Called directly on the caller's thread, since a posted call could not hand the layout's
        // result back to the caller.
        return mGLTabsLayout.handleCloseAll();
    }

    /**
     * @see LayoutAction#onTiltScroll(float)
     */
    @Override
    public void onTiltScroll(float delta) {
        mOnTiltScrollRunnable.post(delta);
    }

    /**
     * @see LayoutAction#isListeningTiltScroll()
     */
    @Override
    public boolean isListeningTiltScroll() {
        // Direct for the same reason as handleCloseAll: the answer must be returned now.
        return mGLTabsLayout.isListeningTiltScroll();
    }

    /**
     * @see LayoutAction#setModelSelector(GLTabModelSelector, GLThumbnailCache)
     */
    @Override
    public void setModelSelector(GLTabModelSelector selector, GLThumbnailCache thumbnailCache) {
        // Applied immediately on the caller's thread rather than posted to the GL thread.
        mGLTabsLayout.setModelSelector(selector, thumbnailCache);
    }

    /**
     * @see LayoutAction#sizeChanged(int, int, int)
     */
    @Override
    public void sizeChanged(int width, int height, int orientation) {
        mSizeChangedRunnable.post(width, height, orientation);
    }

    /**
     * Forwards debug values to the layout on the GL thread.
     */
    @Override
    public void pushDebugValues(final float x, final float y, final float z) {
        mPushDebugValuesRunnable.post(x, y, z);
    }

    /**
     * @see LayoutAction#contextChanged(Context, int, int, int)
     */
    @Override
    public void contextChanged(Context context, int width, int height, int orientation) {
        // Also direct. sizeChanged posts width, height and orientation to the GL thread, but this
        // method passes the Context and sizes straight to the layout on the caller's thread.
        mGLTabsLayout.contextChanged(context, width, height, orientation);
    }

    /**
     * @return Whether the layout requires the unstalled animation.
     */
    @Override
    public boolean getUnstalledAnimationRequired() {
        // Returns the layout's flag directly, without a trip through the GL thread.
        return mGLTabsLayout.getUnstalledAnimationRequired();
    }

    @Override
    public void initGLTabFromUI(int id, int backgroundColor, int fallbackTextureId,
            Bitmap titleBitmap, boolean isStalled) {
        // Queued like the other calls with arguments. The GL thread receives the title bitmap
        // through an Object slot, which the host clears after run.
        mAsyncGLTabInitRunnable.post(id, backgroundColor, fallbackTextureId, titleBitmap,
                isStalled);
    }

    /**
     * @see LayoutAction#bitmapLoaded(GLBitmapRequester, Bitmap)
     */
    @Override
    public void bitmapLoaded(GLBitmapRequester requester, Bitmap bitmap) {
        // The requester and bitmap reach the layout on the GL thread. The host holds them only
        // until that call returns.
        mBitmapLoadedRunnable.post(requester, bitmap);
    }

    /**
     * @see LayoutAction#getLayoutToRender
     */
    @Override
    public GLTabsLayout getLayoutToRender() {
        // Returns the wrapped layout itself, not this forwarder, so callers of this method reach
        // it without the GL-thread forwarding.
        return mGLTabsLayout;
    }
}
