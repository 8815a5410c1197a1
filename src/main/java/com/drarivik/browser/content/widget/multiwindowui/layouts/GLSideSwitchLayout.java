package com.drarivik.browser.content.widget.multiwindowui.layouts;

import android.content.Context;
import android.os.Bundle;

import com.drarivik.browser.content.widget.ChromeNotificationCenter;
import com.drarivik.browser.content.widget.R;
import com.drarivik.browser.content.widget.kutilities.MathUtils;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutRenderer;
import com.drarivik.browser.content.widget.multiwindowui.GLTab;
import com.drarivik.browser.content.widget.multiwindowui.GLTabModel;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches between tabs in response to side swipes, fading in the newly shown tab.
 */
public class GLSideSwitchLayout extends GLTabsLayout {
    private static final boolean ALLOW_WRAPPING = false;
    private static final int FADE_IN_DURATION_MS = 100;
    private static boolean MOVE_WITH_DRAG_DIRECTION;
    // A reading of which tab is currently being shown (index in tabs list) or
    // the tab we're switching to if we're in the middle of an animation or drag.
    private int mCurrentSideScrollingTabIndex = -1;
    private GLTab mBackgroundTab = null;
    private GLTab mShowingTab = null;
    /**
     * Drag distance in pixels for each one-tab step.
     */
    private final float mTabSwitchDistance;
    private int mStartIndex = -1;
    private boolean mDragFromLeftEdge;

    public GLSideSwitchLayout(Context context, GLLayoutHost host) {
        super(context, host);
        mTabSwitchDistance = context.getResources().getDimension(R.dimen.side_switcher_switch_width);
    }

    private void broadcastTabPreSelection(final int tabId) {
        Bundle extras = new Bundle();
        extras.putInt("tabId", tabId);
        // 21: tab pre-selection notification
        ChromeNotificationCenter.broadcastImmediateNotification(21, extras);
    }

    /**
     * Start a fade-in animation.
     * @param fadeInTab The tab to fade in.
     */
    private void createAndStartSwitchAnimation(GLTab fadeInTab) {
        // Ends any fade still running before the new one starts.
        forceAnimationToFinish();
        addToAnimation(fadeInTab, GLTab.Property.ALPHA, 0.0f, 1.0f, FADE_IN_DURATION_MS, 0);
    }

    @Override
    public void cleanupInstanceData() {
        super.cleanupInstanceData();
        mCurrentSideScrollingTabIndex = -1;
        mShowingTab = null;
        mBackgroundTab = null;
        mStartIndex = -1;
    }

    @Override
    public void deleteInstanceTexturesAndScheduleReload() {
        super.deleteInstanceTexturesAndScheduleReload();
        if (mShowingTab != null) {
            deleteGLTabTexturesAndScheduleReload(mShowingTab);
        }
        if (mBackgroundTab != null) {
            deleteGLTabTexturesAndScheduleReload(mBackgroundTab);
        }
    }

    @Override
    public void drawLayout(GLLayoutRenderer renderer) {
        if (renderer == null || renderer.shouldCancelDraw()) return;

        // Draw only the background when there is neither a background nor a showing tab.
        if (mBackgroundTab == null && mShowingTab == null) drawBackground(renderer);

        if (mBackgroundTab != null) {
            mBackgroundTab.updateSnap();
            mBackgroundTab.updateTexture(getFreezeTextureSource());
            mBackgroundTab.draw(renderer, GLTab.RenderMode.ALL);
        }

        // Drawn after the background so the fading tab appears on top.
        if (mShowingTab != null) {
            mShowingTab.updateSnap();
            mShowingTab.updateTexture(getFreezeTextureSource());
            mShowingTab.draw(renderer, GLTab.RenderMode.ALL);
        }
    }

    /**
     * Orders thumbnail requests by closeness to the shown tab, alternating sides. Example: count
     * 5, shown 2, start 2 gives [3, 1, 4, 0]. The start tab is left out.
     */
    private void updateCachedTabRequests() {
        GLTabModel model = mGLTabModelSelector.getCurrentModel();
        // Only called after updateCurrentlyShownTab has seen count > 0, so index % count cannot
        // divide by zero.
        int count = model.getCount();
        List<Integer> tabPriorityList = new ArrayList<Integer>();

        // Range of tab indices to request thumbnails for, centered on the shown tab.
        int minTabIndex = mCurrentSideScrollingTabIndex - count / 2;
        int maxTabIndex = mCurrentSideScrollingTabIndex + count / 2;

        // Add the shown tab and the tabs after it, up to count/2 away.
        for (int i = mCurrentSideScrollingTabIndex; i <= maxTabIndex; i++) {
            if (i == mStartIndex) continue;
            tabPriorityList.add(model.getTabId(i % count));
        }
        boolean ignored = false;
        // Add the other side's tabs.
        for (int i = mCurrentSideScrollingTabIndex - 1; i >= minTabIndex; i--) {
            int distanceFromShown = (mCurrentSideScrollingTabIndex - 1) - i;
            // Once the start tab has been skipped on this side, pull the distance back by one so
            // the alternation stays even.
            if (ignored) distanceFromShown--;
            int insertionIndex =
                    Math.min(
                            distanceFromShown * 2 + 1,
                            tabPriorityList.size());  // alternate tabs on each side.
            int tabIndex = i >= 0 ? i : i + count;
            if (tabIndex == mStartIndex) {
                ignored = true;
                continue;
            }
            tabPriorityList.add(insertionIndex, model.getTabId(tabIndex));
        }

        getGLThumbnailCache().updateVisibleIds(tabPriorityList);
    }

    private void updateCurrentlyShownTab(int index) {
        GLTabModel model = mGLTabModelSelector.getCurrentModel();
        int count = model.getCount();
        if (count == 0) return;
        index = MathUtils.clamp(index, 0, count - 1);

        // Only a change of index acts. Further swipeUpdated calls within the same band send no
        // broadcast and create no GLTab.
        if (mCurrentSideScrollingTabIndex != index) {
            mCurrentSideScrollingTabIndex = index;

            int tabId = model.getTabId(mCurrentSideScrollingTabIndex);
            broadcastTabPreSelection(tabId);
            updateCachedTabRequests();

            // Switch GLTabs and start animation to fade in new tab.

            if (mShowingTab != null) {
                if (mBackgroundTab != null) mBackgroundTab.cleanupTextures();
                mBackgroundTab = mShowingTab;
            }

            mShowingTab =
                    createGLTabFromTabId(tabId, model.isIncognito(), false, false);
            mShowingTab.setScale(1.f);
            mShowingTab.setBorderScale(1.f);
            mShowingTab.setBorderAlpha(0.f);
            mShowingTab.updateTexture(getFreezeTextureSource());
            mShowingTab.setToFullCard(1.f);
            mShowingTab.setDrawBorder(false);

            // The first tab of a swipe has nothing to fade over. It becomes the background with no
            // animation, and mShowingTab stays null.
            if (mBackgroundTab == null) {
                mBackgroundTab = mShowingTab;
                mShowingTab = null;
            } else {
                createAndStartSwitchAnimation(mShowingTab);
            }
            assert (mBackgroundTab != mShowingTab);
            indicateStallIfNeeded(mShowingTab);
            indicateStallIfNeeded(mBackgroundTab);
            requestRender();
        }
    }

    @Override
    public void show(boolean showToolbarIfAnimatingAway) {
        super.show(showToolbarIfAnimatingAway);
    }

    @Override
    public void swipeFinished() {
        int targetTab = mGLTabModelSelector.getTabId(mCurrentSideScrollingTabIndex);
        // -1 means no tab at that index. Hide onto the currently selected tab instead.
        if (targetTab == -1) targetTab = mGLTabModelSelector.getCurrentTabId();

        startHiding(targetTab);

        // -1 never equals a clamped index, so the next swipeStarted always rebuilds the tab, even
        // at the same index.
        mCurrentSideScrollingTabIndex = -1;
        requestRender();
    }

    @Override
    public void swipeFlingOccurred(
            float xMin, float xMax, float xVelocity, float yVelocity) {
        // Only switch one tab on a fling that starts while still on the starting tab.
        if (mCurrentSideScrollingTabIndex != mStartIndex) return;
        int count = mGLTabModelSelector.getCurrentModel().getCount();
        if (count <= 0) return;
        int currIndex = mCurrentSideScrollingTabIndex;

        // Since the edge swipe is relative to the currently selected tab, scrolling left selects
        // the tab to the right.  Make sure to increment the position in that case
        if (xVelocity < 0 && !this.mDragFromLeftEdge) currIndex++;
        // Dragging from the left edge with a rightward fling moves to the previous tab. Other
        // combinations leave the index unchanged.
        if (xVelocity > 0 && this.mDragFromLeftEdge) currIndex--;
        updateCurrentlyShownTab(currIndex);
    }

    @Override
    public void swipeStarted(boolean dragFromLeftEdge) {
        // Reset the current selection.
        mBackgroundTab = null;
        mShowingTab = null;
        this.mDragFromLeftEdge = dragFromLeftEdge;
        mStartIndex = mGLTabModelSelector.getCurrentModel().getCurrentTabIndex();
        updateCurrentlyShownTab(mStartIndex);
    }

    @Override
    public void swipeUpdated(float dx, float dy) {
        if (mGLTabModelSelector.getCurrentModel().getCount() <= 1) return;
        // Cast truncates toward zero, so a drag shorter than one switch distance keeps the start
        // tab. Example: dx = -250 with a 100 px distance gives (int)(-2.5) = -2, so index = start
        // + 2. Dragging right moves to lower indices.
        updateCurrentlyShownTab(mStartIndex + -1 * (int) (dx / mTabSwitchDistance));
    }
}
