/*
 * Drives the show and hide lifecycle of a GL-rendered tabs layout drawn over the browser's content
 * view. startShowing installs a LayoutAction as the active layout and marks it FOREGROUND, and
 * startHiding marks PREPARING_TO_HIDE. doneHiding or a posted HideRunnable then moves the state
 * through TRYING_TO_HIDE to HIDDEN once the current tab's ChromeView is ready or a timeout passes.
 * The active layout is held in an AtomicReference because the UI thread swaps it while the GL
 * thread reads it to render. Notifications, touches and size changes can shorten, force or trigger
 * the pending hide. setModelSelector must run before showing: without selectors startShowing does
 * nothing.
 */
package com.drarivik.browser.content.widget.multiwindowui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.drarivik.browser.content.widget.ChromeNotificationCenter;
import com.drarivik.browser.content.widget.ChromeNotificationCenter.ChromeNotificationHandler;
import com.drarivik.browser.content.widget.SwipeLayout;
import com.drarivik.browser.content.widget.Tab;
import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.multiwindowdata.ChromeETC1Util;
import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailCache;
import com.drarivik.browser.content.widget.multiwindowui.GLBitmapRequester;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutRenderer;
import com.drarivik.browser.content.widget.multiwindowui.GLResources;
import com.drarivik.browser.content.widget.multiwindowui.GLTabModelSelector;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;
import com.drarivik.browser.content.widget.multiwindowui.ThreadCheck;

import java.util.concurrent.atomic.AtomicReference;

import org.chromium.content.browser.ChromeView;

public class LayoutManager implements SwipeLayout, GLLayoutProvider {
    public static final boolean ENABLE_STALL = true;

    protected static final String TAG = LayoutManager.class.getSimpleName();

    // How long to wait before checking again to see if the ChromeView was done loading.
    public static final long HIDE_TIMEOUT_MS = 2000;

    // timeout when an animation is one of the required states for hide.
    private static final long HIDE_TIMEOUT_AFTER_LOAD_MS = 1000;

    private static final long NO_STALL_ANIMATION_TIMEOUT_MS = 2000;

    // Notification types this manager always listens for.
    private static final int[] NOTIFICATIONS = new int[] {
        42,
        62,
        27,
        19,
    };

    /**
     * Represents the current visibility state of the layout.
     */
    public static enum VisibilityState {
        /**
         * FOREGROUND is set by startShowing and PREPARING_TO_HIDE by startHiding. TRYING_TO_HIDE
         * is set when doHide first starts the hide clock, and HIDDEN is set once the hide
         * completes.
         */
        FOREGROUND, PREPARING_TO_HIDE, TRYING_TO_HIDE, HIDDEN,
    }

    protected final LayoutManagerHost mHost;
    protected final Handler mHandler;
    /**
     * A single instance is reused, so removeCallbacks cancels every pending post of it at once.
     * Its force flag is shared by all of those posts.
     */
    private final HideRunnable mDoHideRunnable = new HideRunnable();

    /**
     * Wall-clock milliseconds at which doHide entered TRYING_TO_HIDE; every elapsed time in the
     * hide logic is measured from here.
     */
    private long mHideStartTime = 0L;
    /**
     * Elapsed milliseconds after which the hide goes ahead even if the view isn't ready. It is set
     * to 1500 or HIDE_TIMEOUT_MS when the hide starts, and afterwards only lowered by
     * updateHideTimeout.
     */
    private long mElapsedUntilHideForced;
    /**
     * Set by a touch while waiting to hide; notification 42 then hides at once if the view has
     * become ready.
     */
    private boolean mHideWhenChromeViewReady;
    protected GLTabModelSelector mGLModelSelector;
    protected TabModelSelector mModelSelector;

    // The first draw will be forced to wait until all animations are ready.
    private long mElapsedWhenTransitionStarted;

    /**
     * Layout shown by swipeStarted. cleanupLayout, deleteAllTexturesAndScheduleReload and
     * setModelSelector dereference it without a null check, so it must be assigned before they
     * run.
     */
    protected LayoutAction mSideSwipeLayout;

    /**
     * Queued by setNextLayout and consumed by doneHiding, which shows it instead of hiding.
     */
    private LayoutAction mNextActiveLayout;

    /**
     * Written on the UI thread by setLayout and read on the GL thread by getLayoutToRender, hence
     * the atomic reference.
     */
    private final AtomicReference<LayoutAction> mActiveLayout
            = new AtomicReference<LayoutAction>();
    private final GLLayoutRenderer mGLLayoutRenderer;

    protected ThumbnailCache mThumbnailCache;

    // Used to cache the width/height of this view from the last time sizeChanged() was called.
    // If sizeChanged isn't called, width/height data gets stale and it's
    // difficult to determine correct values when configuration changes.
    private int mLastSizeChangedWidth;
    private int mLastSizeChangedHeight;
    private int mLastSizeChangedOrientation;

    /**
     * Starts HIDDEN, so layoutVisible is false until startShowing succeeds.
     */
    private VisibilityState mVisibilityState = VisibilityState.HIDDEN;

    /**
     * Must run on the UI thread: new Handler() binds to the calling thread's looper, so every
     * posted hide later runs there. Seeding the size cache from the host lets setLayout configure
     * a layout before any sizeChanged call.
     */
    public LayoutManager(LayoutManagerHost host) {
        assert ThreadCheck.ui() : "UI thread expected";

        mHandler = new Handler();
        mHost = host;
        mGLLayoutRenderer = new GLLayoutRenderer(this);
        mLastSizeChangedWidth = mHost.getWidth();
        mLastSizeChangedHeight = mHost.getHeight();
        mLastSizeChangedOrientation = getOrientation();
    }

    /**
     * Runs on the GL thread and frees only the side-swipe layout's per-instance data.
     */
    @Override
    public void cleanupLayout() {
        assert ThreadCheck.gl() : "GL thread expected";
        mSideSwipeLayout.getLayoutToRender().cleanupInstanceData();
    }

    public void cleanupPersistentData() {
        assert ThreadCheck.gl() : "GL thread expected";
        GLTabsLayout.cleanupPersistentTextures();
    }

    /**
     * Drops the persistent, thumbnail and side-swipe textures, each of which schedules its own
     * reload.
     */
    @Override
    public void deleteAllTexturesAndScheduleReload() {
        assert ThreadCheck.gl() : "GL thread expected";
        GLTabsLayout.deletePersistentTexturesAndScheduleReload(mHost.getGLLayoutHost());
        mThumbnailCache.deleteTexturesAndScheduleReload();
        mSideSwipeLayout.deleteInstanceTexturesAndScheduleReload();
    }

    /**
     * Shows the queued next layout if there is one, otherwise runs the hide logic.
     */
    public void doneHiding() {
        // Does nothing when already HIDDEN. A queued next layout is shown with animation instead
        // of hiding; otherwise the hide logic runs synchronously with whatever force flag is set.
        if (layoutVisible()) {
            if (mNextActiveLayout != null) {
                LayoutAction nextActiveLayout = mNextActiveLayout;
                mNextActiveLayout = null;
                // Showing cancels the hide in progress and puts the state back to FOREGROUND.
                startShowing(nextActiveLayout, true);
                finalizeShowing();
            } else {
                mDoHideRunnable.run();
            }
        }
    }

    @Override
    public GLTabsLayout getLayoutToRender() {
        assert ThreadCheck.gl() : "GL thread expected";
        // Null whenever no layout is active, as after a completed hide. Read once: the UI thread
        // may clear it meanwhile.
        LayoutAction activeLayout = getActiveLayout();
        return activeLayout != null ? activeLayout.getLayoutToRender() : null;
    }

    /**
     * Implementation(s) of LayoutManager can push effect specific variables through here.
     * @param var1 A general purpose variable that can be set and read in shaders.
     * @param var2 A general purpose variable that can be set and read in shaders.
     * @param var3 A general purpose variable that can be set and read in shaders.
     */
    public void pushDebugValues(float var1, float var2, float var3) {
        if (getActiveLayout() != null) {
            getActiveLayout().pushDebugValues(var1, var2, var3);
        }
    }

    public boolean shouldCatchTouchEvent() {
        return false;
    }

    public void onHostFocusChanged(boolean hasWindowFocus) {
    }

    /**
     * Empty here; it is called after the built-in handling for every message, including types
     * added through getNotificationsToRegisterFor.
     */
    protected void handleNotificationMessage(Message msg) {
    }

    private final ChromeNotificationHandler mNotificationHandler = new ChromeNotificationHandler() {

        @Override
        public void handleMessage(Message msg) {
            int notificationType = msg.what;

            switch (notificationType) {
            // Notification 19 forces any pending hide to finish synchronously.
            case 19:
            {
                completeHideImmediately(true);
                break;
            }

            // Notification 42 carries a ChromeView hash code in arg1 and acts only when that hash
            // matches the current tab's view (-1 when there is none) and a hide is waiting.
            case 42:
            {
                final Tab currentTab = mModelSelector == null ?
                        null :mModelSelector.getCurrentModel().getCurrentTab();
                final ChromeView chromeView =
                        (currentTab == null) ? null : currentTab.getView();
                final int hashCode = (chromeView == null) ? -1 : chromeView.hashCode();
                if (hashCode == msg.arg1 && getVisibilityState() == VisibilityState.TRYING_TO_HIDE) {
                    // If a touch already requested the hide and the view is ready, hide now;
                    // otherwise re-run the hide check, which re-evaluates readiness and the
                    // timeout.
                    if (mHideWhenChromeViewReady && chromeViewIsReady(false)) {
                        updateHideTimeout(0);
                    } else {
                        // post it off to possibly try to be hidden if the webview is ready
                        // through other signals.
                        mHandler.post(mDoHideRunnable);
                    }
                }
                // A render is requested whether or not the hash matched.
                mHost.requestRender();
                break;
            }

            case 27:
            {
                // Notification 27 carries the tab id in its bundle. When that id is the current GL
                // tab during a hide, the remaining wait is capped at 1000 ms from now.
                final int tabId = msg.getData().getInt("tabId");
                final int currentTabId = mGLModelSelector == null ?
                        -1 : mGLModelSelector.getCurrentTabId();
                if (tabId == currentTabId && getVisibilityState() == VisibilityState.TRYING_TO_HIDE) {
                    updateHideTimeout(HIDE_TIMEOUT_AFTER_LOAD_MS);
                }
                break;
            }
            case 62:
            {
                mHost.requestRender();
                break;
            }
            }

            // Runs for every notification type, after the switch.
            handleNotificationMessage(msg);
        }

    };

    public LayoutAction getActiveLayout() {
        return mActiveLayout.get();
    }

    public GLLayoutRenderer getTabsLayoutRenderer() {
        return mGLLayoutRenderer;
    }

    /**
     * Returns false when there is no current tab or view. With a stalled animation required it
     * waits for loading and rendering to finish; otherwise isReady is enough. mModelSelector must
     * be set.
     */
    private boolean chromeViewIsReady(final boolean stalledAnimationRequired) {
        boolean loadDone = false;
        Tab currentTab = mModelSelector.getCurrentModel().getCurrentTab();
        ChromeView currentChromeView = null;
        if (currentTab != null) {
            currentChromeView = currentTab.getView();
        }


        if (stalledAnimationRequired) {
            loadDone = currentChromeView != null &&
                    currentChromeView.isLoadingAndRenderingDone();
        } else {
            loadDone = currentChromeView != null && currentChromeView.isReady();
        }

        return loadDone;
    }

    /**
     * run clears the force flag after each doHide, so a forced hide does not carry over to later
     * posts, even when doHide returned early.
     */
    private class HideRunnable implements Runnable {
        private boolean mForceImmediateHide;

        @Override
        public void run() {
            doHide(mForceImmediateHide);
            setForceImmediateHide(false);
        }

        public void setForceImmediateHide(boolean isForceImmediate) {
            mForceImmediateHide = isForceImmediate;
        }
    }

    /**
     * The core hide state machine, run on the UI thread. Example with stalled animation required
     * and the view never ready: the first run sets a 1500 ms limit and reposts after 1500. The
     * second run has elapsed at or above the limit, starts the unstalled animation at 1500 and
     * reposts after 500. The third run at 2000 completes the hide.
     */
    private final void doHide(boolean forceImmediate) {
        assert ThreadCheck.ui() : "UI thread expected";
        // Cancels any other pending run, because this run decides for itself whether to post
        // again.
        mHandler.removeCallbacks(mDoHideRunnable);

        assert getActiveLayout() != null : "getActiveLayout() was null when we're trying to hide.";
        boolean stalledAnimationRequired =
                getActiveLayout() != null && getActiveLayout().getUnstalledAnimationRequired();
        long elapsed;
        switch(getVisibilityState()){
        default:
            Log.e(TAG, "Unhandled visibility state: " + getVisibilityState());
            return;
        // First run: starts the clock and picks the limit, 1500 ms when a stalled animation is
        // required, otherwise HIDE_TIMEOUT_MS (2000).
        case PREPARING_TO_HIDE:
            elapsed = 0;
            mHideStartTime = System.currentTimeMillis();
            mElapsedUntilHideForced =
                    (stalledAnimationRequired)
                    ? 1500L :
                        HIDE_TIMEOUT_MS;
            setVisibilityState(VisibilityState.TRYING_TO_HIDE);
            break;
        case TRYING_TO_HIDE:
            elapsed = System.currentTimeMillis() - mHideStartTime;
            break;
        // Nothing to hide; for example, startShowing moved the state back to FOREGROUND before
        // this posted run fired.
        case FOREGROUND:
        case HIDDEN:
            return;

        }

        boolean done = false;
        // A forced hide skips both the readiness wait and the animation wait.
        if (!forceImmediate) {
            final boolean chromeViewDone = chromeViewIsReady(stalledAnimationRequired);
            // Once the limit is reached the hide proceeds even if the view isn't ready. The
            // warning is logged only if the unstalled animation hasn't started yet.
            if (elapsed >= mElapsedUntilHideForced) {
                if (mElapsedWhenTransitionStarted == 0 && !chromeViewDone) {
                    Log.w(TAG, "Timed out waiting for ChromeView to become ready after "
                            + elapsed + "ms");
                }
            } else if (!chromeViewDone) {
                // ChromeView isn't loaded so we can't possibly actually be ready to hide.
                long waitLongerTime = mElapsedUntilHideForced - elapsed;
                // Re-checks when the limit expires; for example, with a 2000 ms limit and 600 ms
                // elapsed, it posts again in 1400 ms.
                mHandler.postDelayed(mDoHideRunnable, waitLongerTime);
                return;
            }

            // Gives the unstalled animation 500 ms from its start before completing the hide.
            if (stalledAnimationRequired) {
                if(mElapsedWhenTransitionStarted == 0) {
                    mElapsedWhenTransitionStarted = elapsed;
                    showUnstalledAnimation();
                }

                long deltaTime = elapsed - mElapsedWhenTransitionStarted;
                long elapsedUntilForcedHideForUnstall = 500;
                if (deltaTime < elapsedUntilForcedHideForUnstall) {
                    mHandler.postDelayed(mDoHideRunnable, elapsedUntilForcedHideForUnstall - deltaTime);
                    done = true;
                }
            }
        }
        // The state is set to HIDDEN before setLayout(null) so layoutVisible's assertion (HIDDEN
        // or an active layout) keeps holding. Surface textures are detached from GL before being
        // handed back to the UI.
        if (!done) {
            if (getActiveLayout() != null) {
                getActiveLayout().detachAllSurfaceTexturesFromGL();
            }
            doneDetachAllSurfaceTexturesFromGL();
            mHost.hide();
            setVisibilityState(VisibilityState.HIDDEN);
            resetHideTransitionState();
            setLayout(null);

            // Release the ETC1 byte buffers.
            ChromeETC1Util.setByteBufferCacheSize(0);
            // Broadcast only after the hide has fully completed.
            ChromeNotificationCenter.broadcastNotification(53);
        }
    }

    /**
     * Hands the surface textures back to the UI side once they are detached from GL.
     */
    public void doneDetachAllSurfaceTexturesFromGL() {
        assert ThreadCheck.ui() : "UI thread expected";
        mThumbnailCache.tryAttachSurfaceTexturesToUI();
    }

    /**
     * Returns 1 for landscape and 0 for any other orientation; this is the orientation value
     * passed to layouts.
     */
    private int getOrientation() {
        return (mHost.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) ?
                    1 :
                        0;
    }

    /**
     * Returns whether or not layout is showing.
     * @return true if the layout isn't hidden
     */
    public boolean layoutVisible() {
        // Invariant: any state other than HIDDEN implies there is an active layout.
        assert mVisibilityState == VisibilityState.HIDDEN || getActiveLayout() != null;
        return mVisibilityState != VisibilityState.HIDDEN;
    }

    /**
     * Loads the persistent texture data of the tabs layout if needed.
     */
    public void loadPersistentData() {
        // Allowed only while hidden or while the host is paused.
        assert ThreadCheck.ui() : "UI thread expected";
        assert getVisibilityState() == VisibilityState.HIDDEN || mHost.isPaused();
        GLTabsLayout.loadPersistentTextureDataIfNeeded(mHost.getContext());
    }

    /**
     * Looks the tab up in both models and pushes its colour, fallback texture, title bitmap and
     * stall flag to the GL side. Does nothing if the tab is unknown or no layout is active.
     */
    public void initGLTabFromUI(int id) {
        assert ThreadCheck.ui() : "UI thread expected";
        Tab tab = getTabById(id);
        assert getActiveLayout() != null;
        if (tab != null && getActiveLayout() != null) {
            getActiveLayout().initGLTabFromUI(id, tab.getBackgroundColor(),
                    tab.getFallbackTextureId(), getTitleBitmap(tab), isStalled(tab));
            mHost.requestRender();
        }
    }

    /**
     * Extra notification types handled by mNotificationHandler. It must return the same array on
     * both calls so that unregister removes what register added.
     */
    protected int[] getNotificationsToRegisterFor() {
        // Default case: no notifications.
        return null;
    }

    private static boolean isStalled(Tab tab) {
        return tab != null &&
                !tab.isShowingInterstitialPage() &&
                !tab.getUrl().startsWith("chrome://") &&
                (tab.getView() == null || tab.getView().getProgress() <= 0);
    }

    protected Bitmap getTitleBitmap(Tab tab) {
        // The default scenario assumes the title is present in the texture.
        return null;
    }

    /**
     * The extra list and NOTIFICATIONS share one handler; unregisterNotifications mirrors this
     * call.
     */
    public void registerNotifications() {
        int[] overrideNotificationArray = getNotificationsToRegisterFor();

        if (overrideNotificationArray != null) {
            ChromeNotificationCenter.registerForNotifications(
                    overrideNotificationArray, mNotificationHandler);
        }
        ChromeNotificationCenter.registerForNotifications(NOTIFICATIONS, mNotificationHandler);
    }

    public void unregisterNotifications() {
        int[] overrideNotificationArray = getNotificationsToRegisterFor();

        if (overrideNotificationArray != null) {
            ChromeNotificationCenter.unregisterForNotifications(
                    overrideNotificationArray, mNotificationHandler);
        }
        ChromeNotificationCenter.unregisterForNotifications(NOTIFICATIONS, mNotificationHandler);
    }

    /**
     * Invalidates the active layout (forcing a re-render), and sets a new active layout.
     * @param layout The new layout to set.
     */
    protected void setLayout(LayoutAction layout) {
        // Does nothing when the layout is unchanged. The new layout receives the cached size only
        // when both dimensions are positive. It leaves UI ownership before it is published, and
        // the old layout returns to UI ownership only after it has been replaced.
        final LayoutAction oldActiveLayout = getActiveLayout();
        if (oldActiveLayout == layout) {
            return;
        }

        if (layout != null && mLastSizeChangedWidth > 0 && mLastSizeChangedHeight > 0) {
            layout.contextChanged(mHost.getContext(),
                    mLastSizeChangedWidth,  mLastSizeChangedHeight, mLastSizeChangedOrientation);
        }
        if (layout != null) {
            layout.getLayoutToRender().setOwnedByUIThread(false);
        }
        mActiveLayout.set(layout);
        if (oldActiveLayout != null) {
            oldActiveLayout.getLayoutToRender().setOwnedByUIThread(true);
        }
        if (layout != null) {
            mHost.requestRender();
        }
    }

    /**
     * Records the new size and orientation and forwards them to the active layout. Any change
     * cancels pending draws and posts a forced hide, which only takes effect if a hide is under
     * way. onContextChanged runs every time.
     */
    public void sizeChanged(int width, int height) {
        int newOrientation = getOrientation();
        boolean contextChanged =
                (mLastSizeChangedOrientation != newOrientation) ||
                (mLastSizeChangedWidth != width) ||
                (mLastSizeChangedHeight != height);

        mLastSizeChangedWidth = width;
        mLastSizeChangedHeight = height;
        mLastSizeChangedOrientation = newOrientation;

        if (getActiveLayout() != null) {
            getActiveLayout().sizeChanged(width,  height, mLastSizeChangedOrientation);
        }
        if (contextChanged) {
            // Since the context changed, we should cancel any pending draw commands
            // and immediately complete our transition to fully hiding.
            mGLLayoutRenderer.cancelDraw();
            completeHideImmediately(false /* runNow */);
        }
        onContextChanged(mHost.getContext());
    }


    /**
     * Acts only while a hide is pending. It sets the force flag, then either runs the hide
     * synchronously or posts it to the handler.
     */
    private void completeHideImmediately(boolean runNow) {
        if (getVisibilityState() == VisibilityState.PREPARING_TO_HIDE ||
                getVisibilityState() == VisibilityState.TRYING_TO_HIDE) {
            mDoHideRunnable.setForceImmediateHide(true);

            if (runNow) {
                mDoHideRunnable.run();
            } else {
                mHandler.post(mDoHideRunnable);
            }
        }
    }

    /**
     * Re-sends the context with the cached size, skipped while either dimension is zero or less.
     */
    protected void onContextChanged(Context context) {
        LayoutAction activeLayout = getActiveLayout();
        if (activeLayout != null && mLastSizeChangedWidth > 0 && mLastSizeChangedHeight > 0) {
            activeLayout.contextChanged(context,
                    mLastSizeChangedWidth,  mLastSizeChangedHeight, mLastSizeChangedOrientation);
        }
    }

    /**
     * Loads only while the layout is visible. A hidden layout or a null bitmap abandons the
     * request, so the requester isn't left waiting.
     */
    public void tryLoadBitmap(GLBitmapRequester requester, int resourceId) {
        Bitmap bitmap = null;
        if (layoutVisible()) {
            bitmap = GLResources.loadBitmap(mHost.getContext().getResources(), resourceId);
        }
        if (bitmap != null) {
            getActiveLayout().bitmapLoaded(requester, bitmap);
        } else {
            requester.loadRequestAbandoned();
        }
    }

    /**
     * Searches the model that isn't selected first, then the selected one; returns null if neither
     * has the id.
     */
    protected Tab getTabById(int id) {
        boolean otherIncognito = !mModelSelector.isIncognitoSelected();
        Tab tab = mModelSelector.getModel(otherIncognito).getTabById(id);
        if (tab == null) {
            tab = mModelSelector.getModel(!otherIncognito).getTabById(id);
        }
        return tab;
    }

    /* SwipeLayout implementation */
    public void swipeUpdated(float x, float y) {
        if (layoutVisible()) {
            getActiveLayout().swipeUpdated(x, y);
        }
    }

    /**
     * Shows the side-swipe layout without animation, forwards the swipe direction, then completes
     * the show. It is ignored when there is no swipe layout.
     */
    public void swipeStarted(boolean forward) {
        if (mSideSwipeLayout != null) {
            startShowing(mSideSwipeLayout, false);
            getActiveLayout().swipeStarted(forward);
            finalizeShowing();
        }
    }

    public void swipeFinished() {
        if (layoutVisible()) {
            getActiveLayout().swipeFinished();
        }
    }

    public void swipeFlingOccurred(float tx, float ty, float vx, float vy) {
        if (layoutVisible()) {
            getActiveLayout().swipeFlingOccurred(tx, ty, vx, vy);
        }
    }

    /**
     * Does nothing unless both selectors are set. The GL tab data and persistent textures are
     * reloaded before the state becomes FOREGROUND, because loadPersistentData asserts HIDDEN or
     * paused. It also cancels any hide in progress.
     */
    protected void startShowing(LayoutAction nextActiveLayout, boolean animate) {
        if (mGLModelSelector == null || mModelSelector == null) {
            return;
        }

        // The ETC1 buffer cache is enabled while showing and set back to 0 when the hide
        // completes.
        ChromeETC1Util.setByteBufferCacheSize(1);

        // If we're hidden, we need to refresh our tab data when we show.
        if (!layoutVisible()) {
            mGLModelSelector.init();
            loadPersistentData();
        }

        // Prevent the currently listed hiding transition from running.
        resetHideTransitionState();
        mHandler.removeCallbacks(mDoHideRunnable);

        setLayout(nextActiveLayout);

        // Cache the current thumbnail for the page being shown for
        // the ChromeView.
        Tab currentTab = mModelSelector.getCurrentModel().getCurrentTab();
        // The current tab's thumbnail is cached before the layout shows.
        if (currentTab != null) {
            mThumbnailCache.cacheTabThumbnail(currentTab);
        }
        getActiveLayout().show(animate);
        setVisibilityState(VisibilityState.FOREGROUND);
        mHost.requestRender();
        ChromeNotificationCenter.broadcastNotification(52);
    }

    /**
     * When tab content is rendered for the first time after a stall, this is called to
     * indicate that the thumbnail for the respective content is safe to be shown.
     */
    private void showUnstalledAnimation() {
        // Caches the current tab's frame so the animation doesn't start from a stale or blank
        // thumbnail.
        Tab currentLoadingTab = mModelSelector.getCurrentModel().getCurrentTab();
        if (currentLoadingTab != null) {
            // Cache the current frame so it isn't blank in the animation.
            mThumbnailCache.cacheTabThumbnail(currentLoadingTab);
        }
        assert getActiveLayout() != null : "getActiveLayout() was null during showUnstalledAnimation.";
        if (getActiveLayout() != null) {
            getActiveLayout().showUnstalledAnimation();
        }
    }

    /**
     * Performs setup common to showing from a overlay like tab list, or from
     * swipe gestures.
     */
    protected void finalizeShowing() {
        // Acts only if startShowing reached a visible state. It detaches surface textures from the
        // UI, the reverse of doneDetachAllSurfaceTexturesFromGL on hide, then shows the host.
        if (layoutVisible()) {
            mThumbnailCache.detachAllSurfaceTexturesFromUI();
            mHost.show();
        }
    }

    public void setModelSelector(TabModelSelector modelSelector) {
        mModelSelector = modelSelector;
        // The thumbnail cache is taken from whichever model is current at this call, and the host
        // becomes its GL executor.
        mThumbnailCache = mModelSelector.getCurrentModel().getThumbnailCache();
        mThumbnailCache.setGLExecutor(mHost);

        mGLModelSelector = new GLTabModelSelector(modelSelector);
        mSideSwipeLayout.setModelSelector(mGLModelSelector, mThumbnailCache);
    }

    /**
     * Clears the state of a pending hide transition.
     */
    private void resetHideTransitionState() {
        // A zero mElapsedWhenTransitionStarted is how doHide knows the unstalled animation hasn't
        // started yet.
        mHideWhenChromeViewReady = false;
        mElapsedWhenTransitionStarted = 0;
    }

    protected VisibilityState getVisibilityState() {
        return mVisibilityState;
    }

    /**
     * While hiding, a touch hides at once if the view is ready, or otherwise flags the hide to
     * happen once it is ready. It returns false in that case and true in every other state.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // While hiding, touches either speed up the hide or mark it to happen
        // as soon as the ChromeView is ready.
        if (getVisibilityState() == VisibilityState.TRYING_TO_HIDE) {
            if (chromeViewIsReady(false)) {
                updateHideTimeout(0);
            } else {
                mHideWhenChromeViewReady = true;
            }
            return false;
        }
        return true;
    }

    /**
     * Lowers the forced-hide limit to fromNow past the current elapsed time and never raises it.
     * Example: 800 ms elapsed and fromNow 1000 gives 1800, replacing a limit of 2000. The run is
     * posted after fromNow.
     */
    protected void updateHideTimeout(long fromNow) {
        long forcedHideAfter = mElapsedUntilHideForced;
        long newForcedHideAfter = fromNow + (System.currentTimeMillis() - mHideStartTime);
        if (forcedHideAfter > newForcedHideAfter) {
            mElapsedUntilHideForced = newForcedHideAfter;
        }
        mHandler.postDelayed(mDoHideRunnable, fromNow);
    }

    /**
     * Read and cleared by the next doneHiding.
     */
    protected void setNextLayout(LayoutAction next) {
        mNextActiveLayout = next;
    }

    /**
     * Only marks the state; no hide work runs until doneHiding or a forced completion runs the
     * HideRunnable.
     */
    public void startHiding() {
        setVisibilityState(VisibilityState.PREPARING_TO_HIDE);
    }

    /**
     * Replays a one-step drag on the active layout, then ends it with up-or-cancel.
     */
    public void simulateDrag(int x, int y, int dx, int dy) {
        if (getActiveLayout() != null) {
            getActiveLayout().drag(0, x, y, dx, dy);
            getActiveLayout().onUpOrCancel();
        }
    }

    private void setVisibilityState(VisibilityState newVisibilityState) {
        mVisibilityState = newVisibilityState;
    }

    public void simulateClick(int x, int y) {
        if (getActiveLayout() != null) {
            getActiveLayout().click(x, y);
        }
    }
}
