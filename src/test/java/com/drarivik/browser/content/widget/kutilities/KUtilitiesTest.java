/*
 * Robolectric tests for the small utilities in this package. They cover a leak detector driven by
 * repeated garbage collection, an MD5 hasher fed from the secure settings, and a thread-binding
 * check. They also cover a bounded queue that keeps one copy of each item, a touch forwarder that
 * clamps coordinates into child views, a typed preference writer and a command-line override for
 * integer resources. Each test builds its own objects. The command line is global state, so the
 * resource test restores an empty one in a finally block.
 */
package com.drarivik.browser.content.widget.kutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.drarivik.browser.content.widget.R;

import java.util.Arrays;
import java.util.List;

import org.chromium.content.common.CommandLine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KUtilitiesTest {
    /**
     * The Robolectric application context, used by the settings, preference and resource tests.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void leakDetectorReportsCollectedTrackedObjectsOnce() throws Exception {
        LeakDetector<Object, String> detector = new LeakDetector<Object, String>();
        final String[] cleaned = {null};
        Object kept = new Object();
        Object removed = new Object();
        detector.addObject(kept, "kept");
        detector.addObject(removed, "removed");
        // This object has no other reference, so it is the only tracked object that can be
        // collected; the callback records the description it was added with.
        detector.addObject(new Object(), "lost", description -> cleaned[0] = description);
        // Removing the object before dropping the local reference means its later collection must
        // not be reported as a leak.
        detector.removeObject(removed);
        removed = null;
        AssertionError leak = null;
        // System.gc is only a request, so the loop retries up to 50 rounds, 10 ms apart, and stops
        // at the first round where lookForLeaks throws.
        for (int i = 0; i < 50 && leak == null; i++) {
            System.gc();
            Thread.sleep(10);
            try {
                detector.lookForLeaks();
            } catch (AssertionError e) {
                leak = e;
            }
        }
        assertNotNull(leak);
        // The AssertionError message ends with the collected object's description, here "lost"
        // after " : ".
        assertTrue(leak.getMessage(), leak.getMessage().endsWith(" : lost"));
        assertEquals("lost", cleaned[0]);
        System.gc();
        // A second check after another collection must not throw, so each collected object is
        // reported only once.
        detector.lookForLeaks();
        // Using kept here keeps it reachable to the end of the test, so its entry never counts as
        // collected.
        assertNotNull(kept);
    }

    @Test
    public void md5HasherGivesKnownDigestsAndHashesTheSaltedAndroidId() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Hasher.getMd5Hash(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Hasher.getMd5Hash("abc"));
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "12");
        // With ANDROID_ID "12" and salt "ab", the salted hash is the digest of the id followed by
        // the salt, "12ab".
        assertEquals(MD5Hasher.getMd5Hash("12ab"), MD5Hasher.generateHashedAndroidId(mContext, "ab"));
        assertEquals(MD5Hasher.getMd5Hash("12"), MD5Hasher.generateHashedAndroidId(mContext));
        // With no ANDROID_ID, both overloads return null instead of hashing anything.
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertNull(MD5Hasher.generateHashedAndroidId(mContext, "ab"));
        assertNull(MD5Hasher.generateHashedAndroidId(mContext));
    }

    @Test
    public void nonThreadSafeBindsToItsThreadUntilDetached() throws Exception {
        // Created on the test thread, so the check is bound to that thread from the start.
        final NonThreadSafe check = new NonThreadSafe();
        final boolean[] other = new boolean[2];
        Thread thread = new Thread(() -> {
            other[0] = check.calledOnValidThread();
            // Detaching lets the next call rebind the check to whichever thread makes it, so
            // other[1] is true and the test thread no longer passes.
            check.detachFromThread();
            other[1] = check.calledOnValidThread();
        });
        thread.start();
        // The join also makes the other thread's writes to the array visible here.
        thread.join();
        assertFalse(other[0]);
        assertTrue(other[1]);
        assertFalse(check.calledOnValidThread());
    }

    @Test
    public void threadSafeQueueKeepsOrderUniquenessAndCapacity() throws Exception {
        ThreadSafeQueue<String> queue = ThreadSafeQueue.createWithCapacity(3);
        // The repeated "a" counts as added, "d" is past the capacity.
        assertEquals(4, queue.addAll(Arrays.asList("a", "b", "a", "c", "d")));
        // The order of first insertion is kept, and only one copy of "a" is stored.
        assertEquals(Arrays.asList("a", "b", "c"), queue.copyAll());
        // Adding an item already present reports success without storing a second copy; removeAll
        // later returns "b" once.
        assertTrue(queue.add("b"));
        assertEquals("a", queue.peek());
        assertEquals("a", queue.poll());
        // After the poll only "b" and "c" remain, so "d" fits under the capacity of 3.
        assertTrue(queue.add("d"));
        assertTrue(queue.remove("c"));
        assertFalse(queue.remove("c"));
        // removeAll returns the items in order and empties the queue, so the following poll and
        // peek return null.
        assertEquals(Arrays.asList("b", "d"), queue.removeAll());
        assertNull(queue.poll());
        assertNull(queue.peek());
        // replaceAll drops the old contents and adds up to capacity: 3 of the 4 items, and "w" is
        // left out.
        assertEquals(3, queue.replaceAll(Arrays.asList("x", "y", "z", "w")));
        assertEquals(Arrays.asList("x", "y", "z"), queue.copyAll());
        try {
            // Null items are rejected with a NullPointerException.
            queue.add(null);
            fail();
        } catch (NullPointerException expected) {
        }

        final ThreadSafeQueue<Integer> shared = ThreadSafeQueue.createUnbounded();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            // Thread 0 adds 0 to 4999 and thread 1 adds 5000 to 9999, so 10000 distinct values
            // show that no concurrent add was lost or duplicated.
            final int base = t * 5000;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 5000; i++) shared.add(base + i);
            });
            threads[t].start();
        }
        for (Thread thread : threads) thread.join();
        List<Integer> all = shared.removeAll();
        assertEquals(10000, all.size());
        assertEquals(10000, all.stream().distinct().count());
    }

    /**
     * Records the coordinates of the last touch it received; -1 means no touch has arrived.
     */
    private static class Target extends View {
        float mX = -1;
        float mY = -1;

        Target(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            mX = event.getX();
            mY = event.getY();
            // Returning true marks the event as consumed.
            return true;
        }
    }

    @Test
    public void touchEventForwarderClampsIntoTheNearestShownTarget() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout source = new FrameLayout(activity);
        Target a = new Target(activity);
        Target b = new Target(activity);
        source.addView(a);
        source.addView(b);
        activity.setContentView(source);
        // Runs the pending layout pass first, so the bounds set by hand next are the ones in
        // effect.
        ShadowLooper.idleMainLooper();
        a.layout(0, 0, 100, 100);
        // a spans x 0 to 100 and b spans x 200 to 300, leaving a gap from 100 to 200.
        b.layout(200, 0, 300, 100);
        TouchEventForwarder forwarder = new TouchEventForwarder(source, a, b);

        // Equally far from both: the first target wins.
        assertTrue(forwarder.onTouchEvent(event(150, 50)));
        // x 150 is 50 from a's right edge and 50 from b's left edge; the tie goes to a, and x is
        // clamped to a's edge at 100 while y 50 is already inside.
        assertEquals(100, a.mX, 0);
        assertEquals(50, a.mY, 0);
        // Moved into b's own coordinates: b starts at x=200.
        assertTrue(forwarder.onTouchEvent(event(260, 150)));
        // x 260 falls inside b and becomes 60 in b's coordinates; y 150 is below both views and is
        // clamped to the bottom edge at 100.
        assertEquals(60, b.mX, 0);
        assertEquals(100, b.mY, 0);
        // A GONE target is skipped, so (260, 50) goes to a and is clamped to x 100.
        b.setVisibility(View.GONE);
        a.mX = -1;
        assertTrue(forwarder.onTouchEvent(event(260, 50)));
        assertEquals(100, a.mX, 0);
        a.setVisibility(View.INVISIBLE);
        // With one target GONE and the other INVISIBLE, no shown target is left and the forwarder
        // returns false.
        assertFalse(forwarder.onTouchEvent(event(50, 50)));
    }

    private static MotionEvent event(float x, float y) {
        // A down event at time 0 with no meta state.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void sharedPreferencesUtilStoresEachType() {
        SharedPreferences prefs = SharedPreferencesUtil.getPrivatePreferences(mContext, "p");
        SharedPreferencesUtil.storeField(prefs, "b", true);
        // 1L << 40 does not fit in an int, so reading it back shows the value was stored as a
        // long.
        SharedPreferencesUtil.storeField(prefs, "l", 1L << 40);
        SharedPreferencesUtil.storeField(prefs, "s", "v");
        SharedPreferencesUtil.storeField(prefs, "i", 7);
        // Looks the file up again by name, showing that the util's preferences are the private
        // file "p".
        prefs = mContext.getSharedPreferences("p", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(1L << 40, prefs.getLong("l", 0));
        assertEquals("v", prefs.getString("s", null));
        assertEquals(7, prefs.getInt("i", 0));
    }

    @Test
    public void resourceUtilitiesLetsTheCommandLineOverrideAResource() {
        int id = R.integer.default_write_queue_size;
        try {
            CommandLine.init(new String[] {"--other=9"});
            // A switch with another name leaves the resource value, 4, in effect.
            assertEquals(4, ResourceUtilities.getIntegerResourceWithOverride(mContext, id, "n"));
            CommandLine.init(new String[] {"--n=5"});
            assertEquals(5, ResourceUtilities.getIntegerResourceWithOverride(mContext, id, "n"));
            // An override that is not a number throws NumberFormatException rather than falling
            // back to the resource.
            CommandLine.init(new String[] {"--n=x"});
            try {
                ResourceUtilities.getIntegerResourceWithOverride(mContext, id, "n");
                fail();
            } catch (NumberFormatException expected) {
            }
        } finally {
            // The command line is global, so an empty one is restored for the other tests.
            CommandLine.init(new String[0]);
        }
    }
}
