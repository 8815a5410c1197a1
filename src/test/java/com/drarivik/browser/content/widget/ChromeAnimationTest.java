/*
 * Checks that ChromeAnimation drives Animatable targets on the wall clock, and that a layout
 * broadcasts type 40 once its fade ends. Target keeps the last value of each property and, for A,
 * every value in order. The first test uses those values to check how a linear fade steps from 0
 * to 1. It then checks where cancel and updateAndFinish leave two slow animations. The second test
 * pumps a FrameTestHost FadeLayout until its animation reports done, and expects exactly one
 * message whose source is "FadeLayout".
 */
package com.drarivik.browser.content.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;
import android.view.animation.LinearInterpolator;

import com.drarivik.browser.content.widget.ChromeAnimation.Animatable;
import com.drarivik.browser.content.widget.ChromeAnimation.AnimatableAnimation;
import com.drarivik.browser.content.widget.ChromeNotificationCenter.ChromeNotificationHandler;
import com.drarivik.browser.content.widget.multiwindowui.FrameTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.EnumMap;

@RunWith(RobolectricTestRunner.class)
public class ChromeAnimationTest {
    /**
     * Two properties, so cancelling one can be told apart from finishing the other.
     */
    enum Prop { A, B }

    /**
     * Records each value it is given: mValues keeps the last one per property, and mA keeps every
     * value set on A in order, so the path of a fade can be checked.
     */
    static class Target implements Animatable<Prop> {
        final EnumMap<Prop, Float> mValues = new EnumMap<Prop, Float>(Prop.class);
        final ArrayList<Float> mA = new ArrayList<Float>();

        @Override
        public void setProperty(Prop property, float value) {
            mValues.put(property, value);
            if (property == Prop.A) mA.add(value);
        }
    }

    @Test
    public void fadeRunsOnTheClockThenCancelAndFinish() throws Exception {
        Target target = new Target();
        // The set is started before anything is added, and each animation is also started itself
        // before it is added.
        ChromeAnimation<Animatable<?>> set = new ChromeAnimation<Animatable<?>>();
        set.start();
        ChromeAnimation.Animation<Animatable<?>> fade = AnimatableAnimation.createAnimation(
                target, Prop.A, 0f, 1f, 100, 0, true, new LinearInterpolator());
        fade.start();
        set.add(fade);
        // A already holds the start value right after add, before any update has run.
        assertEquals(0f, target.mValues.get(Prop.A), 0f);
        int frames = 0;
        // update returns true once every animation in the set is done. Each pass sleeps 10 ms so
        // the clock moves on. The frame count fails the test after 99 passes instead of hanging if
        // the fade never ends.
        while (!set.update()) {
            Thread.sleep(10);
            assertTrue(++frames < 100);
        }
        assertTrue(set.finished());
        assertEquals(1f, target.mValues.get(Prop.A), 0f);
        // Frame by frame it rose through values between the ends.
        assertTrue(target.mA.size() > 3);
        for (int i = 1; i < target.mA.size(); i++) {
            assertTrue(target.mA.get(i) >= target.mA.get(i - 1));
        }
        // The value before the last is still below 1, so the end value is reached only on the
        // final update.
        assertTrue(target.mA.get(target.mA.size() - 2) < 1f);

        // Cancel drops one property where it is; updateAndFinish ends the other, and the values
        // stay at their ends on the next update.
        ChromeAnimation<Animatable<?>> two = new ChromeAnimation<Animatable<?>>();
        two.start();
        for (Prop p : Prop.values()) {
            // Both go from 5 to 9 over 10000, far longer than this test runs, so neither can end
            // on its own.
            ChromeAnimation.Animation<Animatable<?>> anim = AnimatableAnimation.createAnimation(
                    target, p, 5f, 9f, 10000, 0, true, ChromeAnimation.getDecelerateInterpolator());
            anim.start();
            two.add(anim);
        }
        // No update has run yet, so A is dropped at its start value of 5.
        two.cancel(target, Prop.A);
        two.updateAndFinish();
        // Straight after updateAndFinish the set already counts as finished.
        assertTrue(two.update());
        assertEquals(5f, target.mValues.get(Prop.A), 0f);
        assertEquals(9f, target.mValues.get(Prop.B), 0f);
    }

    @Test
    public void layoutAnimationEndBroadcasts40() throws Exception {
        final ArrayList<String> sources = new ArrayList<String>();
        // Collects the "source" string of every type-40 message, in order of delivery.
        ChromeNotificationHandler handler = new ChromeNotificationHandler() {
            @Override
            public void handleMessage(Message msg) {
                sources.add(msg.getData().getString("source"));
            }
        };
        // The handler is registered before the layout exists so no broadcast is missed, and it is
        // removed in finally so it stays out of later tests.
        ChromeNotificationCenter.registerForNotifications(new int[] {40}, handler);
        try {
            FrameTestHost host = new FrameTestHost();
            FrameTestHost.FadeLayout layout = FrameTestHost.join(
                    new FrameTestHost.FadeLayout(RuntimeEnvironment.getApplication(), host),
                    RuntimeEnvironment.getApplication(), new TabModelSelector(
                            RuntimeEnvironment.getApplication()));
            Target target = new Target();
            layout.fade(target, Prop.A, 50);
            // The first update returns false: the fade is still running.
            assertFalse(layout.onUpdateAnimation());
            ShadowLooper.idleMainLooper();
            // Idling the main looper delivers nothing while the fade runs.
            assertTrue(sources.isEmpty());
            // A 2-second wall-clock deadline bounds the loop if the fade never reports done.
            long end = System.currentTimeMillis() + 2000;
            while (!layout.onUpdateAnimation() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // The broadcast is delivered through the main looper, so it must be idled again before
            // the checks.
            ShadowLooper.idleMainLooper();
            assertEquals(1f, target.mValues.get(Prop.A), 0f);
            assertEquals("[FadeLayout]", sources.toString());
        } finally {
            ChromeNotificationCenter.unregisterForNotifications(new int[] {40}, handler);
        }
    }
}
