/*
 * Drives a PhoneTestHost through the real TabModel to check how the open layout reacts to creating
 * and closing tabs. Each model change is followed by idling so that posted work reaches the layout
 * manager, and frames are then run until the layout hides.
 */
package com.drarivik.browser.content.widget.multiwindowui.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarivik.browser.content.widget.Tab;
import com.drarivik.browser.content.widget.TabModel.TabLaunchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The open/close animation layout through LayoutManagerPhone and the real TabModel.
 */
@RunWith(RobolectricTestRunner.class)
public class GLTabOpenLayoutTest {
    @Test
    public void newTabThenCloses() {
        PhoneTestHost host = new PhoneTestHost();

        // A new tab: the open layout comes up, animates, and hides onto the new tab.
        Tab tab = host.mModel.createTab("http://example.test/new", -1, host.mModel.getTab(2),
                TabLaunchType.FROM_MENU, true, false);
        // Idling lets the tab-created notification reach the layout manager before anything is
        // checked.
        PhoneTestHost.idle();
        assertNotNull(host.mManager.getActiveLayout());
        assertTrue(host.mShown);
        assertFalse(host.mManager.overviewVisible());
        host.runFramesUntilHidden();
        assertNull(host.mManager.getActiveLayout());
        assertFalse(host.mShown);
        // The animation ends with the new tab current.
        assertEquals(tab.getId(), host.mModel.getCurrentTab().getId());

        // Closing with the animation as the program sends it: the open layout shows the tab
        // going and hides onto the next tab.
        host.mModel.closeTab(tab, true);
        PhoneTestHost.idle();
        assertTrue(host.mShown);
        host.runFramesUntilHidden();
        assertFalse(host.mShown);
        // The host starts with three tabs, so closing the added one leaves three, with the last
        // one current.
        assertEquals(3, host.mModel.getCount());
        assertEquals(host.mModel.getTab(2).getId(), host.mModel.getCurrentTab().getId());

        // Closing the last tab ends on the overview.
        while (host.mModel.getCount() > 1) {
            host.mModel.closeTab(host.mModel.getTab(0), true);
            PhoneTestHost.idle();
            host.runFramesUntilHidden();
        }
        // The open layout shows it going, then the queued stack follows.
        host.mModel.closeTab(host.mModel.getTab(0), true);
        PhoneTestHost.idle();
        host.runFramesUntilHidden();
        // After the last tab is gone, the overview stays shown instead of hiding.
        assertTrue(host.mManager.overviewVisible());
        assertTrue(host.mShown);
    }
}
