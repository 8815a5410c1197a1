/*
 * Builds the browser screen: two tab models with three start tabs, the current tab's page in a
 * content frame, and a GL view with a phone or tablet layout manager drawn over it. Tab selection,
 * model switching and tab closing reach the activity as notifications 3, 12 and 5, and each of
 * them re-shows the current tab. The options menu and the back key drive the models and, when the
 * layout manager is an OverviewLayout, the overview. Drags that start at the content frame's edges
 * become swipe calls on the layout manager. The GL view follows the activity's resume and pause,
 * and the activity's end first frees the GL data on the GL thread.
 */
package com.drarivik.browser.content.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.drarivik.browser.content.widget.TabModel.TabLaunchType;
import com.drarivik.browser.content.widget.multiwindowdata.GLViewTextureOnGLThread;
import com.drarivik.browser.content.widget.multiwindowui.view.GLUIFunctorView;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutManager;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutManagerPhone;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutManagerTablet;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.chromium.base.WeakContext;
import org.chromium.content.browser.ChromeView;
import org.chromium.content.common.CommandLine;

/**
 * The start: the browser's tabs with the GL tab switcher over them.
 */
public class ChromeActivity extends Activity {
    private static final String TAG = "ChromeActivity";
    /**
     * Opened in this order in the standard model at launch; element 0 is also the page of every
     * new tab and of the first incognito tab.
     */
    private static final String[] START_URLS = {
        "chrome://newtab/", "https://example.org/", "https://example.com/",
    };
    /**
     * The types that TabModel.select, TabModelSelector.selectModel and TabModel.removeTab
     * broadcast; mTabHandler is registered and unregistered for all three together.
     */
    private static final int[] TAB_NOTIFICATIONS = {3, 12, 5};
    /**
     * The launching intent's string-array extra of switches ("--name=value" or "--name") for
     * CommandLine.
     */
    public static final String EXTRA_SWITCHES = "switches";
    /**
     * Opens tabs that show their page through a live view texture, where that is supported.
     */
    private static final String TEXTURE_VIEW_SWITCH = "texture-view";
    // How long the activity's end waits for its GL thread to free its GL data.
    private static final long GL_CLEANUP_TIMEOUT_MS = 500;

    private TabModelSelector mModelSelector;
    private FrameLayout mContent;
    private GLUIFunctorView mGLView;
    private LayoutManager mLayoutManager;
    /**
     * Mirrors the overview's tilt controls; it starts false and only the tilt menu entry toggles
     * it.
     */
    private boolean mTiltEnabled;
    /**
     * Decided once in onCreate; every tab this activity opens passes it on.
     */
    private boolean mUseTextureView;

    /** Shows the current tab's page whenever the current tab or model changes. */
    private final ChromeNotificationCenter.ChromeNotificationHandler mTabHandler =
            new ChromeNotificationCenter.ChromeNotificationHandler() {
                // Ignores which of the three notifications arrived, since each can change the
                // shown tab, and showCurrentTab does nothing when the right view is already shown.
                @Override
                public void handleMessage(Message msg) {
                    // The handler is created with the activity, so this runs on the main looper,
                    // after the code that broadcast has returned.
                    showCurrentTab();
                }
            };

    /**
     * @return whether the screen's smallest width is 600 dp or more.
     */
    public static boolean isTabletUi(Context context) {
        // For example, a smallest width of 411 dp gives the phone layout and 800 dp gives the
        // tablet layout.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeakContext.initializeWeakContext(this);
        String[] switches = getIntent().getStringArrayExtra(EXTRA_SWITCHES);
        // Switches are applied only when the launching intent carries the extra.
        if (switches != null) CommandLine.init(switches);
        // Both the switch and platform support are needed; if either is missing, no tab uses a
        // texture view.
        mUseTextureView = CommandLine.getInstance().getSwitchValue(TEXTURE_VIEW_SWITCH) != null
                && GLViewTextureOnGLThread.isSupported();

        mModelSelector = new TabModelSelector(this);
        // Each start tab is appended (position -1) and selected, so after the loop the standard
        // model holds three tabs and the third, index 2, is current.
        for (String url : START_URLS) {
            mModelSelector.getModel(false).createTab(
                    url, -1, null, TabLaunchType.FROM_MENU, true, mUseTextureView);
        }

        FrameLayout root = new FrameLayout(this);
        mContent = new FrameLayout(this);
        mContent.setOnTouchListener(new EdgeSwipeListener());
        mGLView = new GLUIFunctorView(this);
        root.addView(mContent);
        // Added after mContent, so the FrameLayout draws the GL view on top of the page.
        root.addView(mGLView);
        setContentView(root);
        // Called directly because mTabHandler is not yet registered, and the selection
        // notifications sent while the start tabs were created never reach it.
        showCurrentTab();

        mLayoutManager = isTabletUi(this)
                ? new LayoutManagerTablet(mGLView) : new LayoutManagerPhone(mGLView);
        mGLView.setLayoutManager(mLayoutManager);
        mLayoutManager.setModelSelector(mModelSelector);
        mLayoutManager.registerNotifications();
        ChromeNotificationCenter.registerForNotifications(TAB_NOTIFICATIONS, mTabHandler);
        mModelSelector.getCurrentModel().getThumbnailCache().cleanupPersistentData(mModelSelector);
    }

    /**
     * mContent holds at most the current tab's view. If that view is already its first child,
     * nothing is detached or refocused. With no current tab, or a destroyed tab whose view is
     * null, the frame is emptied.
     */
    private void showCurrentTab() {
        Tab tab = mModelSelector.getCurrentModel().getCurrentTab();
        ChromeView view = tab == null ? null : tab.getView();
        if (mContent.getChildCount() > 0 && mContent.getChildAt(0) == view) return;
        mContent.removeAllViews();
        if (view != null) {
            mContent.addView(view);
            view.requestFocus();
        }
    }

    /**
     * Null when the layout manager is not an OverviewLayout; the overview, close-all and tilt menu
     * entries and the back handling exist only when it is one.
     */
    private OverviewLayout getOverview() {
        return mLayoutManager instanceof OverviewLayout ? (OverviewLayout) mLayoutManager : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getOverview() != null) menu.add(0, R.id.menu_overview, 0, R.string.menu_overview);
        menu.add(0, R.id.menu_next_tab, 0, R.string.menu_next_tab);
        menu.add(0, R.id.menu_new_tab, 0, R.string.menu_new_tab);
        menu.add(0, R.id.menu_close_tab, 0, R.string.menu_close_tab);
        if (getOverview() != null) menu.add(0, R.id.menu_close_all, 0, R.string.menu_close_all);
        menu.add(0, R.id.menu_incognito, 0, R.string.menu_incognito).setCheckable(true);
        if (getOverview() != null) {
            menu.add(0, R.id.menu_tilt, 0, R.string.menu_tilt).setCheckable(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TabModel model = mModelSelector.getCurrentModel();
        int id = item.getItemId();
        // Each branch re-checks its own precondition; an item whose check fails falls through to
        // the superclass.
        if (id == R.id.menu_overview && getOverview() != null) {
            getOverview().showOverview();
        } else if (id == R.id.menu_next_tab && model.getCount() > 0) {
            // Wraps around: with 3 tabs and index 2, (2 + 1) % 3 selects index 0.
            model.setIndex((model.index() + 1) % model.getCount());
        } else if (id == R.id.menu_new_tab) {
            // Appends START_URLS[0] to the current model with the current tab as its source and
            // selects it.
            model.createTab(START_URLS[0], -1, model.getCurrentTab(), TabLaunchType.FROM_MENU,
                    true, mUseTextureView);
        } else if (id == R.id.menu_close_tab && model.getCurrentTab() != null) {
            // Animated close: the tab stays in the model until the main looper runs the posted
            // removal.
            model.closeTab(model.getCurrentTab(), true);
        } else if (id == R.id.menu_close_all) {
            // Only broadcasts notification 43 with the current model's kind; the activity closes
            // no tab here itself.
            Bundle data = new Bundle();
            data.putBoolean("incognito", mModelSelector.isIncognitoSelected());
            ChromeNotificationCenter.broadcastNotification(43, data);
        } else if (id == R.id.menu_incognito) {
            boolean incognito = !mModelSelector.isIncognitoSelected();
            // Notification 12 is queued before any incognito tab exists, and its handler runs only
            // after this method returns, so showCurrentTab then sees the tab created below.
            mModelSelector.selectModel(incognito);
            TabModel incognitoModel = mModelSelector.getModel(true);
            // Switching to an empty incognito model opens one tab so there is a page to show;
            // switching back leaves incognito tabs open.
            if (incognito && incognitoModel.getCount() == 0) {
                incognitoModel.createTab(START_URLS[0], -1, null, TabLaunchType.FROM_MENU, true,
                        mUseTextureView);
            }
        } else if (id == R.id.menu_tilt && getOverview() != null) {
            mTiltEnabled = !mTiltEnabled;
            getOverview().setTiltControlsEnabled(mTiltEnabled);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first hides a visible overview; only otherwise does the activity's default back
        // action run.
        if (getOverview() != null && getOverview().overviewVisible()) {
            getOverview().hideOverview(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGLView.onResume();
    }

    @Override
    protected void onPause() {
        // Notification 19 is broadcast before the GL view pauses.
        ChromeNotificationCenter.broadcastNotification(19);
        mGLView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so tab changes during teardown no longer touch the views.
        ChromeNotificationCenter.unregisterForNotifications(TAB_NOTIFICATIONS, mTabHandler);
        mLayoutManager.unregisterNotifications();
        // The GL tabs and persistent textures are this activity's GL context's: its GL thread
        // frees them before the view's detach ends that thread, so a later activity makes its own.
        FutureTask<Void> cleanup = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                mLayoutManager.cleanupLayout();
                mLayoutManager.cleanupPersistentData();
            }
        }, null);
        // queueEvent runs cleanup on the GL thread while the main thread waits for it in get.
        mGLView.queueEvent(cleanup);
        try {
            // Blocks for at most 500 ms. A timeout, an interrupt or an exception thrown by cleanup
            // is only logged, and destruction goes on without waiting any longer.
            cleanup.get(GL_CLEANUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.w(TAG, "The GL thread did not free the GL data", e);
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Both models share this cache (see TabModelSelector), so standard and incognito
        // thumbnails are both covered.
        mModelSelector.getCurrentModel().getThumbnailCache().handleLowMemory(false);
    }

    /**
     * A drag that starts at the content's left or right edge switches tabs with the side swipe.
     */
    private class EdgeSwipeListener implements View.OnTouchListener {
        /**
         * Edge band width in pixels on each side of the content.
         */
        private final int mEdge = getResources().getDimensionPixelSize(R.dimen.content_swipe_edge);
        private final ViewConfiguration mConfig = ViewConfiguration.get(ChromeActivity.this);
        private VelocityTracker mVelocity;
        private float mDownX;
        private float mDownY;
        private boolean mFromLeft;
        private boolean mSwiping;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // With a width of 1080 and an edge of 40: x=20 starts from the left, x=1050
                    // starts from the right (1050 is not below 1040), and x=500 is rejected.
                    mFromLeft = e.getX() < mEdge;
                    // Returning false leaves the gesture unclaimed, so this listener receives none
                    // of its later events.
                    if (!mFromLeft && e.getX() < v.getWidth() - mEdge) return false;
                    mDownX = e.getX();
                    mDownY = e.getY();
                    mSwiping = false;
                    mVelocity = VelocityTracker.obtain();
                    mVelocity.addMovement(e);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mVelocity.addMovement(e);
                    float dx = e.getX() - mDownX;
                    // The swipe starts only once the horizontal distance from the down point
                    // exceeds the touch slop; a shorter drag never reaches the layout manager.
                    if (!mSwiping && Math.abs(dx) > mConfig.getScaledTouchSlop()) {
                        mSwiping = true;
                        mLayoutManager.swipeStarted(mFromLeft);
                    }
                    // Both offsets are measured from the down point, not from the previous move.
                    if (mSwiping) mLayoutManager.swipeUpdated(dx, e.getY() - mDownY);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mVelocity.addMovement(e);
                    // Units of 1000 give velocities in pixels per second.
                    mVelocity.computeCurrentVelocity(1000);
                    float vx = mVelocity.getXVelocity();
                    float vy = mVelocity.getYVelocity();
                    // The tracker is released on every up or cancel; the next accepted down
                    // obtains a new one.
                    mVelocity.recycle();
                    if (mSwiping) {
                        // A fling is reported only above the platform's minimum fling speed, and
                        // always before swipeFinished.
                        if (Math.abs(vx) > mConfig.getScaledMinimumFlingVelocity()) {
                            mLayoutManager.swipeFlingOccurred(e.getX(), e.getY(), vx, vy);
                        }
                        mLayoutManager.swipeFinished();
                    }
                    mSwiping = false;
                    return true;
                default:
                    return true;
            }
        }
    }
}
