package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.drarivik.browser.content.widget.ChromeAnimation;
import com.drarivik.browser.content.widget.kutilities.ObjectHandle;
import com.drarivik.browser.content.widget.multiwindowdata.GLThumbnailCache;

/**
 * A tab's card on the GL surface.
 */
public class GLTab implements ChromeAnimation.Animatable<GLTab.Property> {
    public enum Property {
        ALPHA, STATIC_TO_VIEW_BLEND, X, Y, SCALE
    }

    public enum RenderMode {
        ALL
    }

    private final int mId;
    private float mStaticToViewBlend = 1.0f;
    private boolean mShowAsStalled;

    public GLTab(int id, boolean incognito, int orientation, ObjectHandle<GLTabBorder> borders,
            ObjectHandle<GLTabShadow> shadow, int width, int height, boolean needTitle,
            boolean showCloseButton, GLThumbnailCache thumbnailCache) {
        mId = id;
    }

    public static void resetDimensionConstants(Context context) {
    }

    public void init(int orientation, int width, int height, boolean needTitle,
            boolean showCloseButton) {
    }

    public int getId() {
        return mId;
    }

    @Override
    public void setProperty(Property property, float value) {
    }

    public void setScale(float scale) {
    }

    public float getScale() {
        return 1.0f;
    }

    /**
     * Position of the card's top left corner on the surface, in pixels.
     */
    public void setX(float x) {
    }

    public float getX() {
        return 0;
    }

    public void setY(float y) {
    }

    public float getY() {
        return 0;
    }

    public void setAlpha(float alpha) {
    }

    public float getAlpha() {
        return 1.0f;
    }

    /**
     * @return the card's unscaled size in pixels.
     */
    public float getCardWidth() {
        return 0;
    }

    public float getCardHeight() {
        return 0;
    }

    /**
     * @return the card's bounds on the surface, as drawn.
     */
    public RectF getCardBounds() {
        return new RectF();
    }

    /**
     * @return the close button's bounds on the surface, empty when it has none.
     */
    public RectF getCloseButtonBounds() {
        return new RectF();
    }

    public void setBorderScale(float scale) {
    }

    public void setBorderAlpha(float alpha) {
    }

    public void setDrawBorder(boolean drawBorder) {
    }

    public void setSaturation(float saturation) {
    }

    public void setStaticToViewBlend(float blend) {
        mStaticToViewBlend = blend;
    }

    public float getStaticToViewBlend() {
        return mStaticToViewBlend;
    }

    public void setShowAsStalled(boolean stalled) {
        mShowAsStalled = stalled;
    }

    public boolean getShowAsStalled() {
        return mShowAsStalled;
    }

    public boolean isStalled() {
        return false;
    }

    public void setToFullCard(float fraction) {
    }

    public void updateTexture(boolean freeze) {
    }

    public void updateSnap() {
    }

    public void draw(GLRenderer renderer, RenderMode mode) {
    }

    public boolean isInitFromUINeeded() {
        return false;
    }

    public void markAsWaitingForInitFromUI() {
    }

    public void initFromUI(int backgroundColor, int fallbackTextureId, Bitmap titleBitmap,
            boolean isStalled) {
    }

    public void cleanupTextures() {
    }
}
