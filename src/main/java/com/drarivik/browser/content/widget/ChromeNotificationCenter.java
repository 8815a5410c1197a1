/*
 * Keeps a process-wide map from notification type to registered handlers, guarded by the map's own
 * lock. A broadcast copies the handler list under the lock, then sends one Message per handler
 * outside it, with what set to the type, the given arg1 and a copy of the data. Each handler
 * processes its message later on its own looper, at the back of the queue, or at the front for the
 * immediate variants. Handlers registered after a broadcast do not get it.
 */
package com.drarivik.browser.content.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Delivers numbered notifications to the handlers registered for them, each on its own thread.
 */
public class ChromeNotificationCenter {
    /**
     * A handler bound to the looper of the thread that creates it.
     */
    public static class ChromeNotificationHandler extends Handler {
    }

    /**
     * Lists emptied by unregistering stay in the map; a broadcast to them sends nothing.
     */
    private static final SparseArray<ArrayList<ChromeNotificationHandler>> sHandlers =
            new SparseArray<ArrayList<ChromeNotificationHandler>>();

    public static void registerForNotifications(int[] types, ChromeNotificationHandler handler) {
        synchronized (sHandlers) {
            for (int type : types) {
                ArrayList<ChromeNotificationHandler> handlers = sHandlers.get(type);
                if (handlers == null) {
                    handlers = new ArrayList<ChromeNotificationHandler>();
                    sHandlers.put(type, handlers);
                }
                // Registering the same handler twice for a type keeps one entry, so it gets one
                // message per broadcast.
                if (!handlers.contains(handler)) handlers.add(handler);
            }
        }
    }

    public static void unregisterForNotifications(int[] types, ChromeNotificationHandler handler) {
        synchronized (sHandlers) {
            for (int type : types) {
                ArrayList<ChromeNotificationHandler> handlers = sHandlers.get(type);
                // Unknown types and handlers that are not registered are ignored.
                if (handlers != null) handlers.remove(handler);
            }
        }
    }

    public static void broadcastNotification(int type) {
        broadcast(type, 0, null, false);
    }

    public static void broadcastNotification(int type, Bundle data) {
        broadcast(type, 0, data, false);
    }

    /**
     * Sends msg.arg1 along with the notification.
     */
    public static void broadcastNotification(int type, int arg1, Bundle data) {
        broadcast(type, arg1, data, false);
    }

    /**
     * Delivered ahead of the messages already queued for each handler.
     */
    public static void broadcastImmediateNotification(int type) {
        broadcast(type, 0, null, true);
    }

    public static void broadcastImmediateNotification(int type, Bundle data) {
        broadcast(type, 0, data, true);
    }

    private static void broadcast(int type, int arg1, Bundle data, boolean immediate) {
        ArrayList<ChromeNotificationHandler> handlers;
        synchronized (sHandlers) {
            ArrayList<ChromeNotificationHandler> registered = sHandlers.get(type);
            if (registered == null) return;
            // Handlers can then register or unregister while messages are being sent, and no
            // message is sent while the lock is held.
            handlers = new ArrayList<ChromeNotificationHandler>(registered);
        }
        for (ChromeNotificationHandler handler : handlers) {
            // The message's what is the notification type, and arg2 is always 0.
            Message msg = handler.obtainMessage(type, arg1, 0);
            // Each handler gets its own Bundle, so changes one handler makes to it are not seen by
            // the others.
            if (data != null) msg.setData(new Bundle(data));
            if (immediate) {
                handler.sendMessageAtFrontOfQueue(msg);
            } else {
                handler.sendMessage(msg);
            }
        }
    }
}
