/*
 * Measures how long each GL UI draw takes and the interval between successive draw ends,
 * converting nanosecond timestamps to milliseconds. Calls must follow the order init, then
 * startDraw and stopDraw around each frame. stopDraw moves the previous end time aside before
 * reading the new one. Depending on two constant flags, it either logs statistics gathered over
 * 100-frame windows or paints a translucent timing chart through the passed GLRenderer.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.util.Log;

/***
 * A class responsible for reporting performance in the GL UI. Separate from the main renderer in
 * order to report performance across all types of rendering in the GL UI. Used for developer eyes
 * only.
 */
class GLUIPerformanceMonitor
{
    private static final String TAG = "GLUIPerformanceMonitor";
    /**
     * Both flags are compile-time constants checked in stopDraw; with both false, stopDraw only
     * updates the timestamps.
     */
    private static final boolean debuggingPrintPerformance = false;
    private static final boolean debuggingOnScreenPerformance = false;

    /**
     * Ring buffers of frame intervals and draw durations in milliseconds, written at mCurrentFrame
     * modulo mFrameCount.
     */
    private final float[] mFrames;
    private final float[] mDraws;
    private static final int mFrameCount = 100;
    private long mStartDraw;
    private long mEndDraw;
    private long mLastEndDraw;
    private int  mCurrentFrame = 0;
    /**
     * Smoothed statistics read only by the on-screen chart; init seeds the minimums at 1000 and
     * the maximums and averages at 0.
     */
    private float mFrameMin;
    private float mDrawMin;
    private float mFrameMax;
    private float mDrawMax;
    private float mFrameAvg;
    private float mDrawAvg;

    public GLUIPerformanceMonitor() {
        mFrames = new float[mFrameCount];
        mDraws = new float[mFrameCount];
    }

    private void drawDebugPerformance(GLRenderer renderer)
    {
        long elapsedDraw = mEndDraw - mStartDraw;
        // Divides nanoseconds by 1,000,000 to get milliseconds, so 16,000,000 ns becomes 16 ms.
        float millisDraw = (float) (elapsedDraw / 1000000.0);
        float retainRatio = 0.99f;
        float acquireRatio = 0.01f;

        mDrawMin = Math.min(millisDraw, mDrawMin);
        mDrawMax = Math.max(millisDraw, mDrawMax);
        // Each call pulls min and max 1% toward each other so that an old spike fades. With min 10
        // and max 20, min becomes 10.1 and then max becomes 0.99*20 + 0.01*10.1 = 19.901.
        mDrawMin = retainRatio * mDrawMin + acquireRatio * mDrawMax;
        mDrawMax = retainRatio * mDrawMax + acquireRatio * mDrawMin;
        // Exponential average that gives the newest sample a 10% weight.
        mDrawAvg =  (0.9f) * mDrawAvg + (0.1f) * millisDraw;

        long elapsedFrame = mEndDraw - mLastEndDraw;
        float millisFrame = (float) (elapsedFrame / 1000000.0);
        // the frame will eventually slow down to nothing if we're not drawing. Don't bother using
        // results from frames where we are not actively drawing content.
        if (millisFrame < 120) {
            mFrameMin = Math.min(millisFrame, mFrameMin);
            mFrameMax = Math.max(millisFrame, mFrameMax);
            mFrameMin = retainRatio * mFrameMin + acquireRatio * mFrameMax;
            mFrameMax = retainRatio * mFrameMax + acquireRatio * mFrameMin;
            mFrameAvg = (0.9f) * mFrameAvg + (0.1f) * millisFrame;
        }

        final int chartWidth = 60;

        // Maps 60 ms across the width minus 20 px margins on each side; a width of 1240 gives 20
        // px per ms.
        final float pixelsPerMillisecond = (renderer.getWidth() - 40.0f) / chartWidth;

        // Caps the stored values at 72 ms so the bars stay near the 60 ms scale.
        mFrameMin = Math.min(mFrameMin, 72);
        mFrameMax = Math.min(mFrameMax, 72);
        mDrawMin = Math.min(mDrawMin, 72);
        mDrawMax = Math.min(mDrawMax, 72);

        renderer.useColorProgram(1f, 1f, 1f, 0.5f);
        renderer.drawQuad(0, 0, renderer.getWidth(), 70);

        renderer.useColorProgram(0f, 0f, 0f, 0.5f);
        // Draws 61 ticks (0 to 60 ms inclusive), with longer marks every 5 and 10 ms.
        for (int i = 0; i <= chartWidth; i++)
        {
            if (i % 10 == 0) {
                // every 10 ms, display a darker line 30 tall
                float x = 20 + pixelsPerMillisecond * i;
                renderer.drawQuad(x, 20, 3, 30);
            } else if (i % 5 == 0) {
                // every 5 ms, display a smaller line 20 tall
                float x = 20 + pixelsPerMillisecond * i;
                renderer.drawQuad(x, 20, 2, 20);
            } else {
                // every other ms, display a smaller line 10 tall
                float x = 20 + pixelsPerMillisecond * i;
                renderer.drawQuad(x, 20, 1, 10);
            }
        }

        renderer.useColorProgram(0f, 1f, 0f, 0.5f);

        // Green marks the draw time: a thin bar for the average and a taller bar spanning min to
        // max.
        renderer.drawQuad(20, 25, pixelsPerMillisecond * mDrawAvg, 5);
        renderer.drawQuad(20 + pixelsPerMillisecond * mDrawMin, 20, pixelsPerMillisecond * (mDrawMax - mDrawMin), 15);

        // Red marks the frame interval, using the same layout slightly lower.
        renderer.useColorProgram(1f, 0f, 0f, 0.5f);
        renderer.drawQuad(20, 40, pixelsPerMillisecond * mFrameAvg, 5);
        renderer.drawQuad(20 + pixelsPerMillisecond * mFrameMin, 35, pixelsPerMillisecond * (mFrameMax - mFrameMin), 15);

        renderer.flushDeferredDraw();
    }

    private void printDebugPerformance()
    {
        // Uses the previous frame's end, so the first interval is measured from the time init ran.
        mFrames[mCurrentFrame % mFrameCount] = (float) ((mEndDraw - mLastEndDraw) / 1000000.0);
        mDraws[mCurrentFrame % mFrameCount] = (float) ((mEndDraw - mStartDraw) / 1000000.0);
        mCurrentFrame += 1;

        // The check comes after the increment, so it fires on frames 100, 200 and so on, when all
        // 100 slots hold samples.
        if (mCurrentFrame % mFrameCount == 0)
        {
            float frameMin = Float.MAX_VALUE;
            float frameAvg = 0;
            float frameMax = 0;
            float drawMin = Float.MAX_VALUE;
            float drawAvg = 0;
            float drawMax = 0;

            for (int i = 0; i < mFrameCount; i++)
            {
                frameMin = Math.min(frameMin, mFrames[i]);
                frameMax = Math.max(frameMax, mFrames[i]);
                frameAvg += mFrames[i];
                drawMin = Math.min(drawMin, mDraws[i]);
                drawMax = Math.max(drawMax, mDraws[i]);
                drawAvg += mDraws[i];
            }

            frameAvg /= mFrameCount;
            drawAvg /= mFrameCount;

            // Rounds to two decimals: 16.6789 becomes 1667.89, rounds to 1668, and yields 16.68.
            frameMin = Math.round(frameMin * 100) / 100.f;
            frameMax = Math.round(frameMax * 100) / 100.f;
            frameAvg = Math.round(frameAvg * 100) / 100.f;
            drawMin = Math.round(drawMin * 100) / 100.f;
            drawMax = Math.round(drawMax * 100) / 100.f;
            drawAvg = Math.round(drawAvg * 100) / 100.f;

            Log.w(TAG, "--- Draw  " + drawAvg + " ms ( " + drawMin + " - " + drawMax + " )");
            Log.w(TAG, "### Frame " + frameAvg + " ms ( " + frameMin + " - " + frameMax + " )");
        }
    }

    public void init()
    {
        // A minimum seeded at 1000 lets the first real sample replace it.
        mDrawMin = 1000;
        mDrawMax = 0;
        mDrawAvg = 0;
        mFrameMin = 1000;
        mFrameMax = 0;
        mFrameAvg = 0;
        mStartDraw = System.nanoTime();
        mEndDraw = System.nanoTime();
        // Equal timestamps give the first frame interval a start point at init.
        mLastEndDraw = mEndDraw;
    }

    public void startDraw()
    {
        mStartDraw = System.nanoTime();
    }

    public void stopDraw(GLRenderer renderer)
    {
        // The old end must be saved before overwriting mEndDraw, or every frame interval would be
        // zero.
        mLastEndDraw = mEndDraw;
        mEndDraw = System.nanoTime();
        if (debuggingPrintPerformance)
        {
            printDebugPerformance();
        }

        if (debuggingOnScreenPerformance)
        {
            drawDebugPerformance(renderer);
        }
    }
}
