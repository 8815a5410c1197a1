package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Surface;

import com.drarivik.browser.content.widget.kutilities.MathUtils;

import java.util.EnumSet;
import java.util.Set;

import org.chromium.base.WeakContext;

/**
 * Adapts tilt gestures to scrolling.
 */
public class TiltScrollAdapter implements SensorEventListener {
    /**
     * Various important app states to track.
     */
    public enum Requirement {
        FOCUSED,

        VISIBLE,

        NOT_TOUCHED,

        ENABLED,

        ALLOWED
    }

    // Parameters.
    private static final float SCROLL_LINEAR_FACTOR = 34;
    private static final float SCROLL_EXPONENTIAL_FACTOR = 5;
    private static final float DIRECTION_THRESHOLD = 0.1f;
    private static final float DIRECTION_CLAMP = 0.5f;
    private static final float INTENT_DURATION = 1;
    private static final float INTENT_MULTIPLIER = 0.2f;
    private static final long ACTIVATION_DELAY_MS = 500;
    private static final float SKIP_DELTA_TIME_THRESHOLD = 0.05f;

    // AVERAGE_BIAS is very small, so the bias follows a long-term average (about 4000 events).
    private static final float AVERAGE_BIAS = 0.00025f;

    private static final float NOISE_FADE = 0.05f;
    private static final float INTENT_FADE = 0.01f;
    private static final float NOISE_MULTIPLIER = 2;

    // Angle scale used when fading the scroll angle (90 degrees).
    private static final float ANGLE_MAX = (float) Math.PI / 2.0f;

    // Fade time used when settling the scroll angle.
    private static final float ANGLE_DURATION = 8;

    // Smoothing factors for the short and long velocity averages.
    private static final float AVERAGE_1 = 0.5f;
    private static final float AVERAGE_2 = 0.25f;
    private static final float AVERAGE_CUBE = 0.0025f;

    // Weights of the per-axis noise terms.
    private static final float TOLERANCE_X = 1.0f;
    private static final float TOLERANCE_Y = 1.0f;
    private static final float TOLERANCE_Z = 1.0f;

    // Multiplier applied to sensor values in landscape orientations.
    private final float LANDSCAPE_TILT_MULTIPLIER = 1.5f;

    private final float mScreenDensity;
    private final Handler mHandler;
    private final TiltScrollListener mListener;
    private final Set<Requirement> mFailedPassiveRequirements;
    /**
     * Everything except NOT_TOUCHED starts as failed. resume() must clear FOCUSED, VISIBLE,
     * ENABLED and ALLOWED before the sensor is ever activated.
     */
    private final Set<Requirement>  mFailedRequirements = EnumSet.of(
            Requirement.FOCUSED,
            Requirement.VISIBLE,
            Requirement.ENABLED,
            Requirement.ALLOWED);

    // State members.
    private long mSensorTimestamp = 0;
    private float mAngle;
    private float mVelocityAverageX1 = 0;
    private float mVelocityAverageX2 = 0;
    private float mVelocityBias = 0;
    private float mVelocityCubeAverage = 0;
    private float mVelocityAverageY1 = 0;
    private float mVelocityAverageY2 = 0;
    private float mVelocityAverageZ1 = 0;
    private float mVelocityAverageZ2 = 0;
    private float mNoise;
    private float mIntentAmount;
    private SensorManager mSensorManager;
    private Runnable mActivateRunnable;
    private float mEventMultiplier;

    public TiltScrollAdapter(Context context, TiltScrollListener listener) {
        super();

        mListener = listener;
        mScreenDensity = context.getResources().getDisplayMetrics().density;
        mFailedPassiveRequirements = EnumSet.noneOf(Requirement.class);
        mHandler = new Handler();
    }

    /**
     * A pending runnable means activation is already scheduled, so repeat calls do nothing.
     * Registration waits 500 ms and can be cancelled by deactivate().
     */
    private void activate() {
        if (mActivateRunnable != null) {
            return;
        }

        // A zero timestamp makes the next accepted event reset all filter state.
        mSensorTimestamp = 0;

        // No sensor service available.
        if (getSensorManager() == null) {
            return;
        }

        mActivateRunnable = new Runnable() {
            @Override
            public void run() {
                mSensorManager.registerListener(
                        TiltScrollAdapter.this,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_GAME);
                // Null now marks "registered", which deactivate() uses to choose between
                // unregistering and cancelling.
                mActivateRunnable = null;
            }
        };

        mHandler.postDelayed(mActivateRunnable, ACTIVATION_DELAY_MS);
    }

    /**
     * Computes the distance to scroll in one event, given the current velocity and time to the
     * current frame.
     * @param velocity The estimated velocity.
     * @param deltaTime The time since the last frame.
     * @return The number of pixels to scroll in this frame.
     */
    private float computeScrollBy(float velocity, float deltaTime) {
        // This is 34 * (e^(5v) - e^(-5v)) * dt * density, which is odd in v, so direction is kept.
        // For example, v = 0.1, dt = 0.02 s and density 1 give about 34 * 1.042 * 0.02 ≈ 0.71 px.
        final float scaledVelocity = velocity * SCROLL_EXPONENTIAL_FACTOR;
        float scrollBy = (float) (SCROLL_LINEAR_FACTOR
                * (Math.exp(scaledVelocity) - Math.exp(-scaledVelocity))
                * deltaTime
                * mScreenDensity);

        // Scrolls under 0.01 px are dropped.
        if (Math.abs(scrollBy) < 0.01f) {
            scrollBy = 0.0f;
        }

        return scrollBy;
    }

    private void deactivate() {
        if (mActivateRunnable != null) {
            mHandler.removeCallbacks(mActivateRunnable);
            mActivateRunnable = null;
        } else {
            // If there is no sensor service, nothing was ever registered.
            if (getSensorManager() == null) {
                return;
            }

            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * A non-null result is cached; a null result is looked up again on the next call.
     */
    private SensorManager getSensorManager() {
        return mSensorManager != null ? mSensorManager
                : (mSensorManager =
                        (SensorManager) WeakContext.getSystemService(Context.SENSOR_SERVICE));
    }

    private boolean isPassivelyIgnoringSensorData() {
        return !mFailedPassiveRequirements.isEmpty();
    }

    /**
     * Computes the decay of a value over time.
     * @param value The value whose decay over time will be computed.
     * @param deltaTime The time over which the given value has decayed (usually the time since the
     * last frame).
     * @param fadeTime The time over which the value will decay to zero.
     * @param magnitudeFloor The magnitude the value is scaled against; larger values are clamped
     * to it.
     */
    private static float timeBasedFade(
            float value, float deltaTime, float fadeTime, float magnitudeFloor) {
        float sign = Math.signum(value);
        // Magnitude is relative to magnitudeFloor and capped at 1, so values beyond the floor fade
        // as if at the floor.
        float magnitude = Math.min(1, Math.abs(value) / magnitudeFloor);

        // Return zero if we're too close to zero.
        if (magnitude < 0.00001) {
            return 0;
        }

        // This fade accelerates, so that its asymptotic behavior is matched to a given magnitude.
        double x = Math.acos(2.0 * magnitude - 1.0) / Math.PI;

        return (float) (sign * (1.0 + Math.cos(Math.PI * (x + (deltaTime / fadeTime)))) / 2.0
                * magnitudeFloor);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Handles rotation in the view. This allows the tilt scroller to adjust for landscape mode.
     * Based on values from android's Surface class.
     * @param rotation Passed value from the view's display, corresponds to Surface.ROTATION*.
     * @throws IllegalArgumentException
     */
    public void onRotationChange(int rotation) throws IllegalArgumentException {
        // Until this is called the multiplier is 0, so all transformed sensor values are zero.
        switch (rotation) {
            case Surface.ROTATION_90:
                mEventMultiplier = LANDSCAPE_TILT_MULTIPLIER;
                break;
            case Surface.ROTATION_270:
                mEventMultiplier = -LANDSCAPE_TILT_MULTIPLIER;
                break;
            case Surface.ROTATION_180:
                mEventMultiplier = -1.0f;
                break;
            case Surface.ROTATION_0:
                mEventMultiplier = 1.0f;
                break;
            // Shouldn't be here.
            default:
                // An unknown rotation leaves the previous multiplier in place.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // If we're not on, or the sensor isn't giving us the data we want, ignore events.
        if (isPassivelyIgnoringSensorData()
                || event.sensor.getType() != Sensor.TYPE_GYROSCOPE
                || !mListener.isListening()) {
            // Clearing the timestamp forces a full state reset on the next accepted event.
            mSensorTimestamp = 0;
            return;
        }

        // We don't want to process the first frame, since it won't have an event window size.
        if (mSensorTimestamp == 0) {
            // The first event only resets filters and records its timestamp; it produces no
            // scroll.
            mAngle = 0;
            mVelocityAverageX1 = 0;
            mVelocityAverageX2 = 0;
            mVelocityAverageY1 = 0;
            mVelocityAverageY2 = 0;
            mVelocityAverageZ1 = 0;
            mVelocityAverageZ2 = 0;
            mVelocityBias = 0;
            mVelocityCubeAverage = 0;
            mIntentAmount = 0;
            mNoise = 0;
        } else {
            // Transform the sensor values to take the event multiplier into account (for
            // landscape mode).
            float x = event.values[0] * mEventMultiplier;
            float y = event.values[1] * mEventMultiplier;
            float z = event.values[2] * mEventMultiplier;

            // Compute averages for noise detection.
            mVelocityAverageX1 = x * AVERAGE_1 + mVelocityAverageX1 * (1 - AVERAGE_1);
            mVelocityAverageY1 = y * AVERAGE_1 + mVelocityAverageY1 * (1 - AVERAGE_1);
            mVelocityAverageZ1 = z * AVERAGE_1 + mVelocityAverageZ1 * (1 - AVERAGE_1);
            mVelocityAverageX2 = x * AVERAGE_2 + mVelocityAverageX2 * (1 - AVERAGE_2);
            mVelocityAverageY2 = y * AVERAGE_2 + mVelocityAverageY2 * (1 - AVERAGE_2);
            mVelocityAverageZ2 = z * AVERAGE_2 + mVelocityAverageZ2 * (1 - AVERAGE_2);

            // With weight 0.00025 the bias has a time constant of 1 / 0.00025 = 4000 events.
            mVelocityBias = (x * AVERAGE_BIAS) + (mVelocityBias * (1 - AVERAGE_BIAS));
            // This cube average exaggerates large X samples relative to the bias.
            mVelocityCubeAverage =
                    (x * x * x * (AVERAGE_CUBE)) + (mVelocityCubeAverage * (1 - AVERAGE_CUBE));

            // Compute noise and intent.
            final float noiseX = Math.abs(mVelocityAverageX1 - mVelocityAverageX2) * TOLERANCE_X;
            // Y and Z noise is how far the current sample strays from the long average, less the
            // short/long gap and the X noise.
            final float noiseZ =
                    Math.abs(z - mVelocityAverageZ2) - Math.abs(
                            mVelocityAverageZ1 - mVelocityAverageZ2) * TOLERANCE_Z - noiseX;
            final float noiseY =
                    Math.abs(y - mVelocityAverageY2) - Math.abs(
                            mVelocityAverageY1 - mVelocityAverageY2) * TOLERANCE_Y - noiseX;

            // Neither Z or Y should count towards noise on negative (for each) - only positive.
            mNoise *= 1.0f - NOISE_FADE;
            mNoise += NOISE_MULTIPLIER
                    * (Math.max(noiseZ, 0) * Math.max(noiseZ, 0)
                            + Math.max(noiseY, 0) * Math.max(noiseY, 0));
            // Capping noise at 1 keeps (1 - mNoise) in [0, 1]; full noise zeroes intent.
            mNoise = Math.min(mNoise, 1);

            final float velocityX = mVelocityAverageX1 - mVelocityBias;
            // Each event adds at most 5 * 0.2 = 1 to intent, and intent is capped at 0.99.
            mIntentAmount += Math.min(5, Math.abs(velocityX))
                    * (INTENT_MULTIPLIER * (1 - mNoise));
            mIntentAmount *= (1 - mNoise);
            mIntentAmount = Math.min(mIntentAmount, 1 - INTENT_FADE);

            // Filters and intent have already been updated above, so an event with a bad interval
            // still feeds them and only skips the scroll.
            final float deltaTime = (float) ((event.timestamp - mSensorTimestamp) / 1000000000.0);

            // Since we compute averages from previous frames, we skip anything that's more than
            // a threshold prior due to the amount of distortion it will have.
            if (deltaTime <= 0 || deltaTime > SKIP_DELTA_TIME_THRESHOLD) {
                mSensorTimestamp = event.timestamp;
                return;
            }

            // Get the scroll velocity with our faded intent and noise.
            final float scaledVelocity = velocityX * mIntentAmount;

            // deltaX is the clamped difference between the cube average and the bias.
            final float deltaX = Math.min(Math.max(
                    (mVelocityCubeAverage - mVelocityBias),
                    -DIRECTION_CLAMP), DIRECTION_CLAMP);

            // Write the clamp back so the cube average stays within ±0.5 of the bias.
            mVelocityCubeAverage = mVelocityBias + deltaX;

            // Scale the velocity down when deltaX points against it.
            final float modifiedDeltaX =
                    deltaX * Math.signum(scaledVelocity) / DIRECTION_THRESHOLD;
            final float multiplier =
                    1.0f + MathUtils.clamp(DIRECTION_CLAMP + modifiedDeltaX, -1.0f, 0.0f);

            // Based on the velocity, update the travel angle.
            mAngle += deltaTime * (multiplier * scaledVelocity);

            // Request a scroll in angular units based on the current travel angle.
            mListener.onTiltScroll(computeScrollBy(mAngle, deltaTime));

            // Settle the phone back over time.
            mAngle = timeBasedFade(mAngle, deltaTime, ANGLE_DURATION, ANGLE_MAX);
            mIntentAmount = timeBasedFade(mIntentAmount, deltaTime, INTENT_DURATION, 1);
        }

        mSensorTimestamp = event.timestamp;
    }

    /**
     * Pauses tilt scrolling due to passive reason.
     */
    public void passivePause(Requirement requirement) {
        // A passive pause leaves the sensor registered; events are ignored in onSensorChanged.
        if (!mFailedPassiveRequirements.contains(requirement)) {
            mFailedPassiveRequirements.add(requirement);
        }
    }

    /**
     * Resumes tilt scrolling due to passive reason. This only resumes tilt scrolling if all
     * failure reasons are resolved.
     */
    public void passiveResume(Requirement requirement) {
        mFailedPassiveRequirements.remove(requirement);
        if (mFailedPassiveRequirements.isEmpty()) {
            // Resetting the timestamp makes the first event after resuming start from cleared
            // filters.
            mSensorTimestamp = 0;
        }
    }

    /**
     * Pauses tilt scrolling due to incompatible states.
     */
    public void pause(Requirement reason) {
        // Checked before adding, so the sensor is deactivated only on the change from no failures
        // to some.
        if (mFailedRequirements.isEmpty()) {
            deactivate();
        }
        if (!mFailedRequirements.contains(reason)) {
            mFailedRequirements.add(reason);
        }
    }

    /**
     * Resumes tilt scrolling if the tilt scrolling state is valid (observed by passing the
     * necessary underlying requirements).
     */
    public void resume(Requirement reason) {
        // The sensor is activated only when the last failure clears.
        mFailedRequirements.remove(reason);
        if (mFailedRequirements.isEmpty()) {
            activate();
        }
    }
}
