/*
 * Pairs a captured bitmap with the scale that maps content pixels onto it, and makes downscaled
 * approximations whose scale is corrected to match their smaller size. The width and height
 * accessors report 0 when no bitmap is held.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import android.graphics.Bitmap;

/**
 * A tab's captured bitmap and its scale: bitmap pixels per content pixel.
 */
public class ThumbnailBitmap {
    /**
     * An approximation has this fraction of its source's size on each side.
     */
    private static final float APPROXIMATION_FACTOR = 0.25f;

    private final Bitmap mBitmap;
    private final float mScale;

    public ThumbnailBitmap(Bitmap bitmap, float scale) {
        mBitmap = bitmap;
        mScale = scale;
    }

    /**
     * @return the scale of a capture, and of stored data that names none.
     */
    public static float defaultScale() {
        return 1.0f;
    }

    /**
     * @return a smaller copy of the bitmap with its scale, or null when there is no bitmap.
     */
    public static ThumbnailBitmap createApproximation(Bitmap bitmap, float scale) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        // Each side becomes a quarter of the source, rounded, and never less than 1 pixel, so a
        // very small bitmap still gives a valid bitmap.
        int width = Math.max(1, Math.round(bitmap.getWidth() * APPROXIMATION_FACTOR));
        int height = Math.max(1, Math.round(bitmap.getHeight() * APPROXIMATION_FACTOR));
        Bitmap approximation = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // The scale is multiplied by the real width ratio rather than by the factor, because
        // rounding changes it: scale 1.0 and width 10 give width 3 and scale 0.3.
        return new ThumbnailBitmap(approximation,
                scale * width / bitmap.getWidth());
    }

    /**
     * Passes this object's own scale, so the copy's scale describes the smaller bitmap.
     */
    public ThumbnailBitmap createApproximation() {
        return createApproximation(mBitmap, mScale);
    }

    public Bitmap bitmap() {
        return mBitmap;
    }

    public float getScale() {
        return mScale;
    }

    public int getWidth() {
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }
}
