package com.drarivik.browser.content.widget.multiwindowui.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The overview stack through LayoutManagerPhone. Surface 480x800: cards 384x640 at x 48, 224 px
 * apart, close button the top right 57.6 px square.
 */
@RunWith(RobolectricTestRunner.class)
public class GLTabStackLayoutTest {
    @Test
    public void pickScrollCloseAndTilt() {
        PhoneTestHost host = new PhoneTestHost();
        assertEquals(2, host.currentIndex());

        // Shown on the current (last) card: scroll 384, tops -336, -112, 112.
        host.mManager.showOverview();
        PhoneTestHost.idle();
        assertTrue(host.mManager.overviewVisible());
        assertTrue(host.mShown);
        host.runAnimation();
        assertTrue(host.mManager.isListening());

        // Dragging down to the top (tops 48, 272, 496) puts the second card under (200, 300).
        host.mManager.getActiveLayout().drag(0, 200, 300, 0, 1000);
        host.mManager.getActiveLayout().click(200, 300);
        PhoneTestHost.idle();
        assertFalse(host.mManager.isListening());
        host.runFramesUntilHidden();
        assertEquals(1, host.currentIndex());
        assertFalse(host.mShown);
        assertFalse(host.mManager.overviewVisible());

        // Shown on the second card: scroll 224, tops -176, 48, 272; the third card's close
        // button is at (400, 280).
        host.mManager.showOverview();
        PhoneTestHost.idle();
        host.runAnimation();
        int thirdId = host.mModel.getTab(2).getId();
        host.mManager.getActiveLayout().click(400, 280);
        PhoneTestHost.idle();
        assertEquals(2, host.mModel.getCount());
        assertEquals(-1, host.mModel.getTabIndexById(thirdId));
        assertTrue(host.mManager.overviewVisible());

        // Two cards, scroll 160: (200, 200) is on the second card; tilting back to the top
        // (tops 48, 272) puts it on the first.
        host.mManager.setTiltControlsAllowed(true);
        host.mManager.onTiltScroll(-1000);
        host.mManager.getActiveLayout().click(200, 200);
        PhoneTestHost.idle();
        host.runFramesUntilHidden();
        assertEquals(0, host.currentIndex());
        assertFalse(host.mShown);
    }
}
