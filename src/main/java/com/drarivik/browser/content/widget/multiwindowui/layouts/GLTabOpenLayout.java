/*
 * Plays the short full-screen animation when a tab is created or closed outside the overview, then
 * hands control back by hiding. tabCreating puts the source tab behind as a static background.
 * tabCreated grows and fades in the new tab from START_SCALE, tabClosing shrinks and fades out the
 * closing tab, and tabClosed puts the next tab behind. Because a hide must wait for the animation,
 * hideOnto parks the target id in mHideOntoId until onAnimationFinished. Both tabs are drawn
 * background first, without title or close button, and their thumbnails are requested from the
 * thumbnail cache.
 */
package com.drarivik.browser.content.widget.multiwindowui.layouts;

import android.content.Context;

import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutRenderer;
import com.drarivik.browser.content.widget.multiwindowui.GLTab;
import com.drarivik.browser.content.widget.multiwindowui.GLTabModel;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;

import java.util.Arrays;

/**
 * The phone's new-tab and close-tab animation outside the overview: a new tab grows in over its
 * source tab, a closing tab shrinks away over the next one, then the layout hides onto the tab
 * left in front.
 */
public class GLTabOpenLayout extends GLTabsLayout {
    private static final float START_SCALE = 0.8f;
    private static final long OPEN_DURATION_MS = 250;
    private static final long CLOSE_DURATION_MS = 200;
    /**
     * Marks that no hide waits for the animation.
     */
    private static final int NO_HIDE = -2;

    // The full screen tab behind the animating one.
    private GLTab mBackgroundTab;
    // The tab coming in or going away.
    private GLTab mAnimatingTab;
    // The tab to hide onto once the animation ends; -1 is the current tab.
    private int mHideOntoId = NO_HIDE;

    public GLTabOpenLayout(Context context, GLLayoutHost host) {
        super(context, host);
    }

    /**
     * @return a full screen GLTab for the id, or null when no GL model holds it.
     */
    private GLTab createFullTab(int id) {
        GLTabModel model = mGLTabModelSelector.getModelFromTabId(id);
        if (model == null) return null;
        GLTab tab = createGLTabFromTabId(id, model.isIncognito(), NO_TITLE, NO_CLOSE_BUTTON);
        // Forces the tab into the plain full-screen state: scale 1 at the origin, opaque,
        // borderless and snapped to its full card shape. This state is the start or end point of
        // both animations.
        tab.setScale(1.f);
        tab.setX(0.f);
        tab.setY(0.f);
        tab.setAlpha(1.f);
        tab.setBorderAlpha(0.f);
        tab.setDrawBorder(false);
        tab.setToFullCard(1.f);
        return tab;
    }

    private void setBackgroundTab(int id) {
        mBackgroundTab = createFullTab(id);
        // Only the background id is sent, and only when a tab was built. The render is requested
        // either way, so a null background is drawn as just the layout background.
        if (mBackgroundTab != null) getGLThumbnailCache().updateVisibleIds(Arrays.asList(id));
        requestRender();
    }

    /**
     * Animates the tab between full screen and START_SCALE about the surface's centre.
     */
    private void animateScale(GLTab tab, float from, float to, long durationMs) {
        addToAnimation(tab, GLTab.Property.SCALE, from, to, durationMs, 0);
        // X and Y keep the tab centred as it scales: on a 1000-pixel-wide surface, scale 0.8 puts
        // X at 1000 * 0.2 / 2 = 100 and scale 1 puts it at 0.
        addToAnimation(tab, GLTab.Property.X, mWidth * (1 - from) / 2, mWidth * (1 - to) / 2,
                durationMs, 0);
        addToAnimation(tab, GLTab.Property.Y, mHeight * (1 - from) / 2, mHeight * (1 - to) / 2,
                durationMs, 0);
    }

    /**
     * Hides onto the id now, or when the running animation ends.
     */
    private void hideOnto(int id) {
        // While anything animates, the id is parked and the latest call wins; onAnimationFinished
        // then starts the hide. Otherwise the hide starts at once and any parked id is dropped.
        if (animationIsRunning()) {
            mHideOntoId = id;
        } else {
            mHideOntoId = NO_HIDE;
            startHiding(id);
        }
    }

    @Override
    public void show(boolean animate) {
        // Clears state left from an earlier run, so stale tabs are not drawn and no old parked
        // hide fires.
        super.show(animate);
        mBackgroundTab = null;
        mAnimatingTab = null;
        mHideOntoId = NO_HIDE;
    }

    @Override
    public void tabCreating(int sourceId) {
        setBackgroundTab(sourceId);
    }

    @Override
    public void tabCreated(int id, int index, int sourceId, boolean incognito,
            boolean addedInBackground) {
        super.tabCreated(id, index, sourceId, incognito, addedInBackground);
        // The new tab starts at START_SCALE and fully transparent, and ends full screen and opaque
        // over the background tab.
        mAnimatingTab = createFullTab(id);
        if (mAnimatingTab != null) {
            getGLThumbnailCache().updateVisibleIds(Arrays.asList(id));
            animateScale(mAnimatingTab, START_SCALE, 1.f, OPEN_DURATION_MS);
            addToAnimation(mAnimatingTab, GLTab.Property.ALPHA, 0.f, 1.f, OPEN_DURATION_MS, 0);
        }
        // A tab opened in the background leaves the current tab in front.
        hideOnto(addedInBackground ? -1 : id);
    }

    @Override
    public void tabClosing(int id) {
        // Built before super.tabClosing runs, so it reflects the GL model as it stood before the
        // superclass handles the close.
        mAnimatingTab = createFullTab(id);
        super.tabClosing(id);
        if (mAnimatingTab != null) {
            // The reverse of the open animation: from full size and opaque down to START_SCALE and
            // transparent, over CLOSE_DURATION_MS.
            animateScale(mAnimatingTab, 1.f, START_SCALE, CLOSE_DURATION_MS);
            addToAnimation(mAnimatingTab, GLTab.Property.ALPHA, 1.f, 0.f, CLOSE_DURATION_MS, 0);
        }
    }

    @Override
    public void tabClosed(int id, int nextId) {
        super.tabClosed(id, nextId);
        // With no tab left the manager has queued the stack layout to follow this hide.
        if (nextId != -1) setBackgroundTab(nextId);
        // Called even when nextId is -1. The hide then targets -1, the same value mHideOntoId uses
        // for the current tab.
        hideOnto(nextId);
    }

    @Override
    protected void onAnimationFinished() {
        // The parked id is consumed before startHiding, so the hide cannot fire twice.
        if (mHideOntoId != NO_HIDE) {
            int id = mHideOntoId;
            mHideOntoId = NO_HIDE;
            startHiding(id);
        }
    }

    @Override
    public void cleanupInstanceData() {
        super.cleanupInstanceData();
        mBackgroundTab = null;
        mAnimatingTab = null;
        mHideOntoId = NO_HIDE;
    }

    @Override
    public void deleteInstanceTexturesAndScheduleReload() {
        super.deleteInstanceTexturesAndScheduleReload();
        // Only the tabs still held are reloaded; after cleanupInstanceData both are null and
        // nothing extra is scheduled.
        if (mBackgroundTab != null) deleteGLTabTexturesAndScheduleReload(mBackgroundTab);
        if (mAnimatingTab != null) deleteGLTabTexturesAndScheduleReload(mAnimatingTab);
    }

    @Override
    protected void drawLayout(GLLayoutRenderer renderer) {
        drawBackground(renderer);
        if (renderer == null || renderer.shouldCancelDraw()) return;
        // Background first, then the animating tab over it. Either may be null, for instance
        // before the first tab event.
        for (GLTab tab : new GLTab[] {mBackgroundTab, mAnimatingTab}) {
            if (tab == null) continue;
            tab.updateSnap();
            tab.updateTexture(getFreezeTextureSource());
            tab.draw(renderer, GLTab.RenderMode.ALL);
        }
    }
}
