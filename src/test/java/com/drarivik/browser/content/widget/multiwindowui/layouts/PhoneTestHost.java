/*
 * Builds a phone-sized host for LayoutManagerPhone on a Robolectric activity, with a real
 * TabModelSelector whose three tabs' views sit in a FrameLayout root. The constructor wires the
 * manager in a fixed order: the selector, then notifications, then the 480x800 size. It drains the
 * main looper between these steps. GL-side work runs inline on the caller's thread, while the post
 * methods queue work on the main looper that reaches the manager only when a test idles it.
 * Animations are moved on by sleeping on the wall clock, then updating the layout the manager says
 * to render.
 */
package com.drarivik.browser.content.widget.multiwindowui.layouts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.drarivik.browser.content.widget.TabModel;
import com.drarivik.browser.content.widget.TabModel.TabLaunchType;
import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.multiwindowui.GLBitmapRequester;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutAction;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutAction;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutManagerHost;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutManagerPhone;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * A phone host as the program joins it: GL calls run inline, GL-to-UI posts go to the main
 * looper. Holds a real TabModelSelector with three tabs.
 */
class PhoneTestHost implements LayoutManagerHost, GLLayoutHost {
    static final int WIDTH = 480;
    static final int HEIGHT = 800;

    final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    final Handler mHandler = new Handler(Looper.getMainLooper());
    final TabModelSelector mSelector = new TabModelSelector(mActivity);
    final TabModel mModel = mSelector.getModel(false);
    final LayoutManagerPhone mManager;
    final FrameLayout mRoot = new FrameLayout(mActivity);
    boolean mShown;

    PhoneTestHost() {
        for (int i = 0; i < 3; i++) {
            mModel.createTab("http://example.test/" + i, -1, null, TabLaunchType.FROM_MENU, true,
                    false);
        }
        // Shared textures are static: drop those an earlier test loaded.
        GLTabsLayout.cleanupPersistentTextures();
        mActivity.setContentView(mRoot);
        attachViews();
        // Field initialisers have already run, so the host is usable while the manager is built;
        // posted callbacks read mManager only when the looper runs them, after this assignment.
        mManager = new LayoutManagerPhone(this);
        mManager.setModelSelector(mSelector);
        idle();
        mManager.registerNotifications();
        mManager.sizeChanged(WIDTH, HEIGHT);
        idle();
    }

    /**
     * Puts the tabs' views in the window, where their pages load and become ready.
     */
    void attachViews() {
        for (int i = 0; i < mModel.getCount(); i++) {
            // Views that already have a parent are skipped, so repeated calls add each view once;
            // addView throws on a view that already has a parent.
            if (mModel.getTab(i).getView().getParent() == null) mRoot.addView(mModel.getTab(i).getView());
        }
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs frames as the frame loop would until the active layout has hidden, then lets the
     * manager's hide check time out.
     */
    void runFramesUntilHidden() {
        attachViews();
        // At most 20 frames, so a layout that never finishes hiding cannot hang the test; the loop
        // ends early once no layout is active.
        for (int i = 0; i < 20 && mManager.getActiveLayout() != null; i++) {
            pause();
            GLTabsLayout layout = mManager.getLayoutToRender();
            if (layout == null) break;
            // An update that reports done while the layout is hiding gets doneHiding, as the frame
            // loop would; the sleep before it moves the wall-clock animation on by about 100 ms.
            boolean done = layout.onUpdateAnimation();
            if (done && layout.isHiding()) layout.doneHiding();
            idle();
        }
        // Moves Robolectric's clock 3 seconds and runs what falls due, so delayed posts fire.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // The next showing loads the shared textures afresh, as after a surface loss.
        mManager.cleanupPersistentData();
    }

    /**
     * Ends the running layout animation.
     */
    void runAnimation() {
        // Four sleeps let about 400 ms of wall-clock time pass before the single update below.
        pause();
        pause();
        pause();
        pause();
        mManager.getLayoutToRender().onUpdateAnimation();
        idle();
    }

    /**
     * Animations run on the wall clock, which Robolectric does not move.
     */
    static void pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    int currentIndex() {
        return mModel.index();
    }

    @Override public Context getContext() { return mActivity; }
    @Override public void show() { mShown = true; }
    @Override public void hide() { mShown = false; }
    @Override public GLLayoutHost getGLLayoutHost() { return this; }
    @Override public int getWidth() { return WIDTH; }
    @Override public int getHeight() { return HEIGHT; }
    /**
     * Never paused, and requestRender does nothing: frames run only when a test drives them.
     */
    @Override public boolean isPaused() { return false; }
    @Override public void requestRender() { }
    /**
     * GL work runs at once on the calling thread, so its effects are in place when the call
     * returns.
     */
    @Override public void executeOnGLThread(Runnable runnable) { runnable.run(); }

    @Override
    public LayoutAction createLayoutAction(GLTabsLayout tabsLayout) {
        return new GLLayoutAction(tabsLayout, this);
    }

    @Override
    public void postDoneHiding(GLTabsLayout layout, final Runnable doneHidingCallback) {
        // The callback runs before the manager's doneHiding, both at the next idle of the main
        // looper.
        mHandler.post(() -> {
            doneHidingCallback.run();
            mManager.doneHiding();
        });
    }

    @Override
    public void postStartHiding(GLTabsLayout layout) {
        mHandler.post(mManager::startHiding);
    }

    @Override
    public void postInitGLTabFromUI(final int tabId) {
        mHandler.post(() -> mManager.initGLTabFromUI(tabId));
    }

    @Override
    public void postLoadBitmapFromResource(final GLBitmapRequester requester, final int id) {
        mHandler.post(() -> mManager.tryLoadBitmap(requester, id));
    }

    @Override
    public void getLocationOnScreen(int[] location) {
        location[0] = 0;
        location[1] = 0;
    }
}
