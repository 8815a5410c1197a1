/*
 * Keeps a list of value animations, each writing interpolated floats into a property of some
 * component, and advances them together by System.currentTimeMillis. Callers start each Animation,
 * add it, then call update every frame until it returns true, or call updateAndFinish to jump all
 * values to their ends. The finished flag latches until add or start clears it. cancel removes
 * animations by matching component and property identity.
 */
package com.drarivik.browser.content.widget;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * A set of animations advanced together on the wall clock, read at each update.
 */
public class ChromeAnimation<T> {
    /**
     * One shared instance with the default factor, which maps t to 1 - (1 - t)^2.
     */
    private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    private final ArrayList<Animation<T>> mAnimations = new ArrayList<Animation<T>>();
    private boolean mFinished;

    public static Interpolator getDecelerateInterpolator() {
        return DECELERATE_INTERPOLATOR;
    }

    public void start() {
        mFinished = false;
    }

    public void add(Animation<T> animation) {
        mAnimations.add(animation);
        mFinished = false;
    }

    /**
     * Advances each animation to now.
     * @return true once all are done.
     */
    public boolean update() {
        // After updateAndFinish every value is at its end; updating again would move it back.
        if (mFinished) return true;
        long now = System.currentTimeMillis();
        boolean done = true;
        for (int i = 0; i < mAnimations.size(); i++) {
            // &= always evaluates the call, so every animation advances each frame even after an
            // earlier one reports unfinished; an empty set is done at once.
            done &= mAnimations.get(i).update(now);
        }
        mFinished = done;
        return done;
    }

    /**
     * Sets each animation to its end value.
     */
    public void updateAndFinish() {
        for (int i = 0; i < mAnimations.size(); i++) {
            mAnimations.get(i).finish();
        }
        mFinished = true;
    }

    public boolean finished() {
        return mFinished;
    }

    /**
     * Drops the animation of that property of that component, leaving the value where it is.
     */
    public void cancel(Object component, Enum<?> property) {
        // Walks backwards so that removing an entry does not skip the next one. The finished flag
        // is left as it was.
        for (int i = mAnimations.size() - 1; i >= 0; i--) {
            if (mAnimations.get(i).animates(component, property)) mAnimations.remove(i);
        }
    }

    /**
     * An object whose enum-named properties can be set.
     */
    public interface Animatable<T extends Enum<?>> {
        void setProperty(T property, float value);
    }

    /**
     * One value moving from start to end over a duration, after a delay.
     */
    public abstract static class Animation<T> {
        private final float mStart;
        private final float mEnd;
        private final long mDurationMs;
        private final long mDelayMs;
        private final boolean mFade;
        private final Interpolator mInterpolator;
        /**
         * Stays 0 until start() runs; an animation updated without it gets a huge elapsed time and
         * jumps straight to its end value.
         */
        private long mStartTime;

        protected Animation(float start, float end, long durationMs, long delayMs, boolean fade,
                Interpolator interpolator) {
            mStart = start;
            mEnd = end;
            mDurationMs = durationMs;
            mDelayMs = delayMs;
            mFade = fade;
            mInterpolator = interpolator;
        }

        public void start() {
            mStartTime = System.currentTimeMillis();
            // A fade shows its start value during the delay too.
            if (mFade) setValue(mStart);
        }

        /**
         * @return true once the end value is set.
         */
        boolean update(long now) {
            // Example: start 0, end 100, duration 200 ms, delay 50 ms, 150 ms after start():
            // elapsed is 100, the fraction is 0.5, the decelerate interpolator gives 0.75, and the
            // value is 75. During the delay nothing is set.
            long elapsed = now - mStartTime - mDelayMs;
            if (elapsed < 0) return false;
            // This check also covers a zero duration, which sets the end value without dividing by
            // zero.
            if (elapsed >= mDurationMs) {
                setValue(mEnd);
                return true;
            }
            float fraction = mInterpolator.getInterpolation((float) elapsed / mDurationMs);
            setValue(mStart + (mEnd - mStart) * fraction);
            return false;
        }

        void finish() {
            setValue(mEnd);
        }

        abstract boolean animates(Object component, Enum<?> property);

        protected abstract void setValue(float value);
    }

    /**
     * Animates one property of an {@link Animatable}.
     */
    public static class AnimatableAnimation<T extends Enum<?>> extends Animation<Animatable<?>> {
        private final Animatable<T> mComponent;
        private final T mProperty;

        private AnimatableAnimation(Animatable<T> component, T property, float start, float end,
                long durationMs, long delayMs, boolean fade, Interpolator interpolator) {
            super(start, end, durationMs, delayMs, fade, interpolator);
            mComponent = component;
            mProperty = property;
        }

        public static <T extends Enum<?>> Animation<Animatable<?>> createAnimation(
                Animatable<T> component, T property, float start, float end, long durationMs,
                long startTimeMs, boolean fade, Interpolator interpolator) {
            // The startTimeMs argument becomes the delay counted from start().
            return new AnimatableAnimation<T>(component, property, start, end, durationMs,
                    startTimeMs, fade, interpolator);
        }

        @Override
        boolean animates(Object component, Enum<?> property) {
            // Compares by identity, both for the component and for the enum constant.
            return mComponent == component && mProperty == property;
        }

        @Override
        protected void setValue(float value) {
            mComponent.setProperty(mProperty, value);
        }
    }
}
