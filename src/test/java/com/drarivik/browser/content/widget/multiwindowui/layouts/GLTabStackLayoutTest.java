/*
 * Checks the overview stack through a PhoneTestHost by picking, closing and tilting cards, and by
 * making model changes while it is shown. Expected hit points follow from the card geometry in the
 * class comment. Every action is followed by idling so that posted work runs, and by running the
 * animation or frames before the results are checked.
 */
package com.drarivik.browser.content.widget.multiwindowui.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarivik.browser.content.widget.TabModel.TabLaunchType;
import com.drarivik.browser.content.widget.multiwindowui.GLTabModelSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The overview stack through LayoutManagerPhone. Surface 480x800, cards 448x768 (16 px margins)
 * at scale 0.8: 358.4x614.4 at x 60.8, 215.04 px apart, close button the top right 19.2 px square.
 */
@RunWith(RobolectricTestRunner.class)
public class GLTabStackLayoutTest {
    @Test
    public void pickScrollCloseAndTilt() {
        PhoneTestHost host = new PhoneTestHost();
        // The host starts with three tabs and the last one current.
        assertEquals(2, host.currentIndex());

        // Shown on the current (last) card: scroll 366.08, tops -305.28, -90.24, 124.8.
        host.mManager.showOverview();
        PhoneTestHost.idle();
        assertTrue(host.mManager.overviewVisible());
        assertTrue(host.mShown);
        host.runAnimation();
        // The layout listens for input only after the show animation has finished.
        assertTrue(host.mManager.isListening());

        // Dragging down to the top (tops 60.8, 275.84, 490.88) puts the second card under (200, 300).
        host.mManager.getActiveLayout().drag(0, 200, 300, 0, 1000);
        host.mManager.getActiveLayout().click(200, 300);
        PhoneTestHost.idle();
        // Picking a card stops input at once, before the hide animation runs.
        assertFalse(host.mManager.isListening());
        host.runFramesUntilHidden();
        assertEquals(1, host.currentIndex());
        assertFalse(host.mShown);
        assertFalse(host.mManager.overviewVisible());

        // Shown on the second card: scroll 215.04, tops -154.24, 60.8, 275.84; the third card's
        // close button is at (410, 285).
        host.mManager.showOverview();
        PhoneTestHost.idle();
        host.runAnimation();
        int thirdId = host.mModel.getTab(2).getId();
        // The close square spans x 400 to 419.2 and y 275.84 to 295.04, so (410, 285) hits the
        // third card's button.
        host.mManager.getActiveLayout().click(410, 285);
        PhoneTestHost.idle();
        assertEquals(2, host.mModel.getCount());
        assertEquals(-1, host.mModel.getTabIndexById(thirdId));
        // Closing a card keeps the overview open with two cards.
        assertTrue(host.mManager.overviewVisible());

        // Two cards, scroll 151.04: (200, 200) is on the second card; tilting back to the top
        // (tops 60.8, 275.84) puts it on the first.
        host.mManager.setTiltControlsAllowed(true);
        // -1000 is more than the 151.04 scroll, so the stack stops at the top.
        host.mManager.onTiltScroll(-1000);
        host.mManager.getActiveLayout().click(200, 200);
        PhoneTestHost.idle();
        host.runFramesUntilHidden();
        assertEquals(0, host.currentIndex());
        assertFalse(host.mShown);
    }

    @Test
    public void movedTabAndModelSwitchReachTheOverview() {
        PhoneTestHost host = new PhoneTestHost();
        host.mManager.showOverview();
        PhoneTestHost.idle();
        host.runAnimation();
        GLTabModelSelector glSelector =
                ReflectionHelpers.getField(host.mManager, "mGLModelSelector");

        int firstId = host.mModel.getTab(0).getId();
        host.mModel.moveTab(firstId, 2);
        PhoneTestHost.idle();
        // After idling, the move in the real model shows up in the GL selector as the id at index
        // 2.
        assertEquals(firstId, glSelector.getTabId(2, false));

        host.mSelector.getModel(true).createTab("http://example.test/private", -1, null,
                TabLaunchType.FROM_MENU, true, false);
        host.mSelector.selectModel(true);
        PhoneTestHost.idle();
        // Selecting the incognito model carries over to the GL selector with its one tab, and the
        // overview stays open.
        assertTrue(glSelector.isIncognitoSelected());
        assertEquals(1, glSelector.getCurrentModel().getCount());
        assertTrue(host.mManager.overviewVisible());
    }
}
