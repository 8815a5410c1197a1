/*
 * Keeps at most one GLTab and draws it over the background, with no animation. Both tabSelecting
 * and tabSelected route the new id through setStaticTab, which does nothing when the id matches
 * the current tab or no model owns it. Otherwise it limits the thumbnail cache's visible ids to
 * that one tab and builds a borderless full-card GLTab that drawLayout then draws.
 * getFreezeTextureSource always returns true, so every texture update here uses the frozen source.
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
 * Renders a static tab with no movement or animation.
 */
public class GLStaticTabLayout extends GLTabsLayout {
    private GLTab mTab = null;

    public GLStaticTabLayout(Context context, GLLayoutHost host) {
        super(context, host);
    }

    private void setStaticTab(int tabId) {
        // Don't recreate the GLTab if it's the same one.
        if (mTab != null && mTab.getId() == tabId) {
            return;
        }

        // If no model owns the id, the previous mTab is kept and is still drawn.
        GLTabModel tabModel = mGLTabModelSelector.getModelFromTabId(tabId);
        if (tabModel == null) {
            return;
        }

        // The visible-id list holds just this single tab.
        getGLThumbnailCache().updateVisibleIds(Arrays.asList(tabId));

        mTab = createGLTabFromTabId(tabId, tabModel.isIncognito(), false, false);
        mTab.setBorderAlpha(0.f);
        mTab.updateTexture(getFreezeTextureSource());
        mTab.setToFullCard(1.f);
        mTab.setDrawBorder(false);

        requestRender();
    }

    @Override
    public void cleanupInstanceData() {
        super.cleanupInstanceData();
        mTab = null;
    }

    @Override
    public void deleteInstanceTexturesAndScheduleReload() {
        super.deleteInstanceTexturesAndScheduleReload();
        if (mTab != null) {
            deleteGLTabTexturesAndScheduleReload(mTab);
        }
    }

    @Override
    public void drawLayout(GLLayoutRenderer renderer) {
        // The background is drawn before the null and cancel checks, so it is drawn even when the
        // tab is not.
        drawBackground(renderer);
        if (renderer != null && !renderer.shouldCancelDraw() && null != mTab) {
            mTab.updateSnap();
            mTab.updateTexture(getFreezeTextureSource());
            mTab.draw(renderer, GLTab.RenderMode.ALL);
        }
    }

    @Override
    public boolean getFreezeTextureSource() {
        return true;
    }

    @Override
    public void tabSelected(int nextId) {
        // setStaticTab runs first, so mTab already matches nextId when the superclass handles the
        // selection.
        setStaticTab(nextId);
        super.tabSelected(nextId);
    }

    @Override
    public void tabSelecting(int nextId) {
        setStaticTab(nextId);
        super.tabSelecting(nextId);
    }
}
