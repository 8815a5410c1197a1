/*
 * Drives the tablet layouts: a side-swipe layout and a static tab layout that animates tab
 * selection. It registers for the single notification id 3, and its handler calls tabSelected only
 * when tabId differs from lastId. tabSelected lets a visible static layout animate the selection
 * directly. Otherwise it shows the static layout, applies the selection, finalizes the layout and
 * then animates. Side swipes start only when the current model holds more than one tab.
 */
package com.drarivik.browser.content.widget.multiwindowui.view;

import android.content.Context;
import android.os.Message;

import com.drarivik.browser.content.widget.TabModelSelector;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.layouts.GLSideSwitchLayout;
import com.drarivik.browser.content.widget.multiwindowui.layouts.GLStaticTabLayout;

public class LayoutManagerTablet extends LayoutManager {
    /**
     * Receives the GL model selector and thumbnail cache in setModelSelector, and is cleaned up
     * and has its textures reloaded together with the base layouts.
     */
    private LayoutAction mStaticTabLayout;

    public LayoutManagerTablet(LayoutManagerHost host) {
        super(host);
        Context context = host.getContext();
        GLLayoutHost glLayoutHost = host.getGLLayoutHost();

        mSideSwipeLayout = host.createLayoutAction(new GLSideSwitchLayout(context, glLayoutHost));
        mStaticTabLayout = host.createLayoutAction(new GLStaticTabLayout(context, glLayoutHost));
    }

    private void tabSelected(int id) {
        // Does nothing while the side-swipe layout is visible and active.
        if (!layoutVisible() || getActiveLayout() != mSideSwipeLayout) {
            if (layoutVisible() && getActiveLayout() == mStaticTabLayout) {
                // Re-initialize the GL model selector before selecting.
                mGLModelSelector.init();
                // The GL model selector is re-initialized before the visible static layout
                // animates to the tab.
                getActiveLayout().tabSelecting(id);
            } else {
                // Show the static tab layout without animation.
                startShowing(mStaticTabLayout, false);
                // Order is tabSelected, then finalizeShowing, then tabSelecting. For example,
                // selecting tab 7 while hidden shows the static layout, sets it on tab 7, makes it
                // active and animates to tab 7.
                if (getActiveLayout() != null) {
                    getActiveLayout().tabSelected(id);
                }
                // Finalize the layout (make it active) now.
                finalizeShowing();
                // switch to this tab with animation.
                if (getActiveLayout() != null) {
                    getActiveLayout().tabSelecting(id);
                }
            }
        }
    }

    @Override
    public void setModelSelector(TabModelSelector modelSelector) {
        super.setModelSelector(modelSelector);
        mStaticTabLayout.setModelSelector(mGLModelSelector, mThumbnailCache);
    }

    @Override
    public void swipeStarted(boolean toRight) {
        // Ignored with no model selector, or when the current model has one tab or none.
        if (mModelSelector != null && mModelSelector.getCurrentModel().getCount() > 1) {
            super.swipeStarted(toRight);
        }
    }

    @Override
    protected void handleNotificationMessage(Message msg){
        int tabId ;
        switch (msg.what) {
            case 3:
                tabId = msg.getData().getInt("tabId");
                int lastId = msg.getData().getInt("lastId");
                // Reselecting the tab that is already current (tabId equal to lastId) does
                // nothing.
                if (tabId != lastId) {
                    tabSelected(tabId);
                }
            break;
        }
    }

    /**
     * Cleans up the instance data of the static tab layout.
     */
    @Override
    public void cleanupLayout() {
        super.cleanupLayout();
        // The static layout's instance data is cleaned after the base cleanup.
        mStaticTabLayout.cleanupInstanceData();
    }

    /**
     * Erases all internal textures associated with the {@link LayoutManager} and schedules them for reload.
     */
    @Override
    public void deleteAllTexturesAndScheduleReload() {
        super.deleteAllTexturesAndScheduleReload();
        // The static layout's own textures are dropped after the base textures.
        mStaticTabLayout.deleteInstanceTexturesAndScheduleReload();
    }

    private static final int[] NOTIFICATIONS = new int[] {
            3
    };

    @Override
    protected int[] getNotificationsToRegisterFor() {
        return NOTIFICATIONS;
    }
}
