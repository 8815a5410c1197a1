/*
 * Checks how ChromeNotificationCenter delivers messages. A handler gets only the ids it registered
 * for, each message once, in broadcast order. An immediate broadcast is delivered ahead of queued
 * ones. Delivery runs on the thread of the looper where the handler was created. Recorder logs
 * every message as what:arg1:tabId and notes the thread it ran on, and its latch lets the test
 * wait on the second thread.
 */
package com.drarivik.browser.content.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.drarivik.browser.content.widget.ChromeNotificationCenter.ChromeNotificationHandler;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChromeNotificationCenterTest {
    /**
     * mSeen and mThread are written on the delivering thread; the latch opens on the first
     * message, so the test can wait for a handler on another looper.
     */
    private static class Recorder extends ChromeNotificationHandler {
        final ArrayList<String> mSeen = new ArrayList<String>();
        Thread mThread;
        CountDownLatch mLatch = new CountDownLatch(1);

        @Override
        public void handleMessage(Message msg) {
            mThread = Thread.currentThread();
            // tabId is -1 when the message carries no such key, as with a broadcast made without
            // data.
            mSeen.add(msg.what + ":" + msg.arg1 + ":" + msg.getData().getInt("tabId", -1));
            mLatch.countDown();
        }
    }

    @Test
    public void handlersGetTheirIdsInOrderOnTheirOwnThread() throws Exception {
        int[] ids = {2, 3};
        Recorder ui = new Recorder();
        ChromeNotificationCenter.registerForNotifications(ids, ui);
        // Registered twice for the same ids, yet the expected list below holds each message once.
        ChromeNotificationCenter.registerForNotifications(ids, ui);
        HandlerThread thread = new HandlerThread("other");
        thread.start();
        final Recorder[] other = new Recorder[1];
        CountDownLatch made = new CountDownLatch(1);
        // The second Recorder is made on the HandlerThread, so its messages run there; the test
        // waits up to 5 s until it exists.
        new android.os.Handler(thread.getLooper()).post(() -> {
            other[0] = new Recorder();
            made.countDown();
        });
        made.await(5, TimeUnit.SECONDS);
        ChromeNotificationCenter.registerForNotifications(new int[] {3}, other[0]);
        try {
            Bundle data = new Bundle();
            data.putInt("tabId", 8);
            ChromeNotificationCenter.broadcastNotification(2, data);
            // The bundle is changed after the first broadcast, yet the first message below still
            // shows 8.
            data.putInt("tabId", 9);
            ChromeNotificationCenter.broadcastNotification(3, 42, data);
            // Sent last but expected first, as 3:0:-1, ahead of the two messages still queued.
            ChromeNotificationCenter.broadcastImmediateNotification(3);
            // No handler registered for 5, so it adds nothing to either list.
            ChromeNotificationCenter.broadcastNotification(5);
            ShadowLooper.idleMainLooper();
            assertEquals("[3:0:-1, 2:0:8, 3:42:9]", ui.mSeen.toString());
            assertSame(Looper.getMainLooper().getThread(), ui.mThread);
            // The other looper is idled on its own; that handler registered only for 3 and opens
            // its latch on the first message it gets.
            shadowIdle(thread.getLooper());
            assertTrue(other[0].mLatch.await(5, TimeUnit.SECONDS));
            assertSame(thread, other[0].mThread);

            // With 2 removed, only the broadcast of 3 reaches ui, so its count goes from 3 to 4.
            ChromeNotificationCenter.unregisterForNotifications(new int[] {2}, ui);
            ChromeNotificationCenter.broadcastNotification(2);
            ChromeNotificationCenter.broadcastNotification(3);
            ShadowLooper.idleMainLooper();
            assertEquals(4, ui.mSeen.size());
        } finally {
            ChromeNotificationCenter.unregisterForNotifications(ids, ui);
            ChromeNotificationCenter.unregisterForNotifications(ids, other[0]);
            thread.quit();
        }
    }

    private static void shadowIdle(Looper looper) {
        org.robolectric.Shadows.shadowOf(looper).idle();
    }
}
