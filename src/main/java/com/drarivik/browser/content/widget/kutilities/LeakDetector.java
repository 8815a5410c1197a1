package com.drarivik.browser.content.widget.kutilities;

import android.util.Log;

import com.drarivik.browser.content.widget.multiwindowui.ThreadCheck;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utility class to help track down problems with objects not getting destroyed.
 *
 * To use, add an object when it is created and remove it when it is destroyed. If we detect
 * that one was collected but not removed, this will log and assert.
 *
 * @param <T> The object type to track.
 * @param <V> The description type to attach to the object.
 */
public class LeakDetector<T, V> {
    public static final String TAG = LeakDetector.class.getName();

    /**
     * Keys are weak so tracking never keeps an object alive. WeakReference does not override
     * equals, so keys match only by reference identity.
     */
    private HashMap<WeakReference<T>, LeakInfo> mObjects;
    private ReferenceQueue<T> mCollectedQueue;
    /**
     * Scratch list reused by lookForLeaks so map entries are removed only after the queue is
     * drained.
     */
    private ArrayList<Reference<? extends T>> mToRemove;

    /**
     * Optional cleanup task that allows for cleaning up an object without having to manually
     * track down the leaked object.
     * @param <V> The description type of the object.
     */
    public interface CleanupTask<V> {
        public void cleanup(V description);
    }

    /**
     * Constructs a leak detector.
     */
    public LeakDetector() {
        mObjects = new HashMap<WeakReference<T>, LeakInfo>();
        mCollectedQueue = new ReferenceQueue<T>();
        mToRemove = new ArrayList<Reference<? extends T>>();
    }

    /**
     * Add an object to track for leaks.
     * @param obj The object to watch for leaked.
     * @param description The description to log when a leak occurs.
     */
    public void addObject(T obj, V description) {
        addObject(obj, description, null);
    }

    /**
     * Add an object to track for leaks.
     * @param obj The object to watch for leaked.
     * @param description The description to log when a leak occurs.
     * @param cleanupTask Optional task to be executed when a leak is encountered.
     */
    public void addObject(T obj, V description, CleanupTask<V> cleanupTask) {
        // Callers must be on the GL thread; none of these collections is synchronized.
        assert ThreadCheck.gl() : "GL thread expected";
        // Registering the reference with mCollectedQueue is what lets lookForLeaks see the object
        // once it is collected while still tracked.
        mObjects.put(
                new WeakReference<T>(obj, mCollectedQueue),
                new LeakInfo(obj.getClass(), description, cleanupTask));
        lookForLeaks();
    }

    /**
     * Detect all leaks within the {@link #mObjects} and report the error.
     */
    public void lookForLeaks() {
        // Remove the objects that were found in the queue and notify.
        mToRemove.clear();
        Reference<? extends T> ref;
        // The queue returns the same WeakReference instances used as keys, so containsKey finds
        // them. A reference already dropped by removeObject is not in the map and is ignored.
        while ((ref = mCollectedQueue.poll()) != null) {
            if (mObjects.containsKey(ref)) {
                LeakInfo leakInfo = mObjects.get(ref);
                String error = "Leak detected: " + leakInfo;
                Log.w(TAG, error);
                Log.w(TAG, "Originally allocated here:", leakInfo.mAllocationStack);
                if (leakInfo.mCleanupTask != null) {
                    Log.w(TAG, "running cleanup task");
                    leakInfo.mCleanupTask.cleanup(leakInfo.mDescription);
                }
                // Throws only when assertions are enabled; otherwise the entry is removed below.
                assert false : error;
                mToRemove.add(ref);
            }
        }

        for (int i = 0, size = mToRemove.size(); i < size; i++) {
            mObjects.remove(mToRemove.get(i));
        }
        mToRemove.clear();
    }

    /**
     * If an object was destroyed properly and is not leaking then it should be removed
     * via this API call.
     * @param obj The object to remove from the pending check.
     */
    public void removeObject(T obj) {
        assert ThreadCheck.gl() : "GL thread expected";

        // Matches by identity on the referent. Breaking right after the remove keeps the keySet
        // iterator from throwing ConcurrentModificationException.
        for (WeakReference<T> ref : mObjects.keySet()) {
            if (ref.get() == obj) {
                mObjects.remove(ref);
                break;
            }
        }
        // Also reports any objects collected since the last check.
        lookForLeaks();
    }

    private class LeakInfo {
        private Class<?> mClazz;
        private V mDescription;
        private Throwable mAllocationStack;
        private CleanupTask<V> mCleanupTask;

        /**
         * @param clazz The type of the class.
         * @param description The description to use when a leak is detected.
         */
        private LeakInfo(Class<?> clazz, V description, CleanupTask<V> cleanupTask) {
            mClazz = clazz;
            mDescription = description;
            // Captures the stack at registration so a leak report can show where the object was
            // added.
            mAllocationStack = new Throwable();
            mCleanupTask = cleanupTask;
        }

        @Override
        public String toString() {
            return mClazz.getName() + " : " + mDescription;
        }
    }
}
