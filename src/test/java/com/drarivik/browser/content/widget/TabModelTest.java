/*
 * Checks TabModelSelector and its models through the notifications they broadcast. setUp registers
 * one handler for the listed types, and it copies every message into mMessages. create clears that
 * list before making a tab. assertData finds the first message of a type, removes it and compares
 * its bundle values, so repeated calls consume messages in order. Other tests check that
 * GLTabModelSelector mirrors both models and pushes picks back through its propagate runnable, and
 * that a loaded page's thumbnail gets cached.
 */
package com.drarivik.browser.content.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.drarivik.browser.content.widget.TabModel.TabLaunchType;
import com.drarivik.browser.content.widget.multiwindowdata.GLOptimizedTexture;
import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailCache;
import com.drarivik.browser.content.widget.multiwindowui.GLTabModel;
import com.drarivik.browser.content.widget.multiwindowui.GLTabModelSelector;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TabModelTest {
    /**
     * Every type the tests look for; a type not listed here never reaches mMessages.
     */
    private static final int[] TYPES = {48, 2, 3, 4, 36, 5, 12, 27, 62, 42};

    private final ArrayList<Message> mMessages = new ArrayList<Message>();
    private final ChromeNotificationCenter.ChromeNotificationHandler mHandler =
            new ChromeNotificationCenter.ChromeNotificationHandler() {
                @Override
                public void handleMessage(Message msg) {
                    // Copied, since the looper may reuse the delivered Message once handleMessage
                    // returns.
                    mMessages.add(Message.obtain(msg));
                }
            };
    private TabModelSelector mSelector;

    @Before
    public void setUp() {
        // A fresh selector for each test.
        mSelector = new TabModelSelector(RuntimeEnvironment.getApplication());
        ChromeNotificationCenter.registerForNotifications(TYPES, mHandler);
    }

    @After
    public void tearDown() {
        ChromeNotificationCenter.unregisterForNotifications(TYPES, mHandler);
    }

    @Test
    public void changesInBothModelsAreBroadcastWithTheHandlersKeys() {
        TabModel model = mSelector.getModel(false);
        Tab a = create(model, null, TabLaunchType.FROM_MENU, true);
        // create cleared the list first, so these messages come only from making a.
        assertData(48, "sourceTabId", -1, "type", "FROM_MENU", "willBeSelected", true);
        assertData(2, "tabId", a.getId(), "sourceTabId", -1, "type", "FROM_MENU",
                "incognito", false, "willBeSelected", true);
        assertData(3, "tabId", a.getId(), "lastId", -1, "type", "FROM_NEW");

        // A background tab put before the current one: the current tab stays current.
        Tab b = model.createTab("b", 0, a, TabLaunchType.FROM_LONGPRESS, false, false);
        assertSame(a, model.getCurrentTab());
        assertEquals(1, model.index());
        assertData(2, "tabId", b.getId(), "sourceTabId", a.getId(), "willBeSelected", false);
        // types() leaves the messages in place; no type-3 message was sent for b.
        assertFalse(types().contains(3));

        model.setIndex(0);
        // Selecting index 0 makes b current, with a as lastId and FROM_USER as the reason.
        assertData(3, "tabId", b.getId(), "lastId", a.getId(), "type", "FROM_USER");
        model.moveTab(b.getId(), 1);
        assertData(4, "tabId", b.getId(), "toPosition", 1, "incognito", false);
        assertSame(b, model.getCurrentTab());

        // Closing b returns true; a becomes current and its type-3 message carries lastId -1.
        assertTrue(model.closeTab(b, true));
        assertData(36, "tabId", b.getId(), "animate", true);
        assertData(3, "tabId", a.getId(), "lastId", -1, "type", "FROM_CLOSE");
        assertData(5, "tabId", b.getId(), "nextId", a.getId());
        assertNull(b.getView());
        // A second close of the same tab returns false.
        assertFalse(model.closeTab(b));

        mSelector.selectModel(true);
        assertData(12, "incognito", true);
        assertTrue(mSelector.isIncognitoSelected());
        TabModel incognito = mSelector.getCurrentModel();
        Tab c = create(incognito, null, TabLaunchType.FROM_MENU, true);
        assertData(2, "tabId", c.getId(), "incognito", true);
        // Closing the only incognito tab leaves the model empty: nextId is -1 and the index is -1.
        incognito.closeTab(c);
        assertData(5, "tabId", c.getId(), "nextId", -1);
        assertEquals(-1, incognito.index());
        // The standard model still holds only a.
        assertEquals(1, model.getCount());
    }

    @Test
    public void glSelectorMirrorsTheModelsAndPropagatesBack() {
        TabModel model = mSelector.getModel(false);
        Tab a = create(model, null, TabLaunchType.FROM_MENU, true);
        // b and c are opened from a and selected, so c ends up current and the order is a, b, c.
        Tab b = create(model, a, TabLaunchType.FROM_MENU, true);
        Tab c = create(model, a, TabLaunchType.FROM_MENU, true);
        Tab d = create(mSelector.getModel(true), null, TabLaunchType.FROM_MENU, true);

        GLTabModelSelector glSelector = new GLTabModelSelector(mSelector);
        GLTabModel glModel = glSelector.getGLTabModel(false);
        assertEquals(3, glModel.getCount());
        assertEquals(b.getId(), glModel.getTabId(1));
        assertEquals(c.getId(), glSelector.getCurrentTabId());
        assertEquals(d.getId(), glSelector.getTabId(0, true));
        assertFalse(glSelector.isIncognitoSelected());

        // The switcher picks a and closes c; the real model follows when the runnable runs.
        ThumbnailCache cache = model.getThumbnailCache();
        // The closing and the pick only change the GL selector; the real model changes when the
        // propagate runnable runs.
        glSelector.closeTab(c.getId(), a.getId());
        assertEquals(a.getId(), glSelector.setCurrentTabId(a.getId()));
        glSelector.getPropagateRunnable(cache).run();
        assertSame(a, model.getCurrentTab());
        assertEquals(2, model.getCount());
        assertNull(model.getTabById(c.getId()));

        // Picking the incognito tab switches the real selector too.
        assertEquals(d.getId(), glSelector.setCurrentTabId(d.getId()));
        // A new runnable is taken for each propagation.
        glSelector.getPropagateRunnable(cache).run();
        assertTrue(mSelector.isIncognitoSelected());
        assertSame(d, mSelector.getCurrentModel().getCurrentTab());
    }

    @Test
    public void loadedPageIsAnnouncedAndItsThumbnailCached() {
        TabModel model = mSelector.getModel(false);
        Tab a = create(model, null, TabLaunchType.FROM_MENU, true);
        // A background tab's page loads too, though its view is in no window.
        Tab b = create(model, a, TabLaunchType.FROM_LONGPRESS, false);
        ThumbnailCache cache = model.getThumbnailCache();
        // Type 27 names b; type 62 is only checked to arrive; type 42 carries the hash code of b's
        // view in arg1.
        assertData(27, "tabId", b.getId());
        assertData(62);
        assertEquals(b.getView().hashCode(), assertData(42).arg1);

        cache.cacheTabThumbnail(b);
        GLOptimizedTexture texture = cache.getTexture(b.getId());
        // After cacheTabThumbnail the texture matches the size of b's captured bitmap, while a,
        // never cached, has none.
        assertNotNull(texture);
        Bitmap captured = b.getBitmap().bitmap();
        assertEquals(captured.getWidth(), texture.getRawData().getWidth());
        assertEquals(captured.getHeight(), texture.getRawData().getHeight());
        assertNull(cache.getTexture(a.getId()));
    }

    private Tab create(TabModel model, Tab source, TabLaunchType type, boolean select) {
        mMessages.clear();
        // Index -1 puts the tab after the others, as the order a, b, c in the GL test shows.
        Tab tab = model.createTab("https://example.org/", -1, source, type, select, false);
        // Broadcasts are delivered through the main looper, so they are in mMessages before the
        // caller checks them.
        ShadowLooper.idleMainLooper();
        return tab;
    }

    private ArrayList<Integer> types() {
        ShadowLooper.idleMainLooper();
        ArrayList<Integer> types = new ArrayList<Integer>();
        for (Message msg : mMessages) types.add(msg.what);
        return types;
    }

    /** Asserts a notification of that type arrived with those key/value pairs, and takes it. */
    private Message assertData(int type, Object... pairs) {
        ShadowLooper.idleMainLooper();
        Message found = null;
        for (Message msg : mMessages) {
            if (msg.what == type) {
                found = msg;
                break;
            }
        }
        assertNotNull("notification " + type, found);
        mMessages.remove(found);
        Bundle data = found.getData();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs run key then value. A mismatch is reported as the type and key, for example "2
            // tabId"; launch types compare as their names, such as "FROM_MENU".
            assertEquals(type + " " + pairs[i], pairs[i + 1], data.get((String) pairs[i]));
        }
        return found;
    }
}
