/*
 * Holds and draws one tab card on the GL tab switcher. Animations drive alpha, position, scale and
 * the static-to-view blend through setProperty, and setToFullCard sizes the card anywhere from the
 * margined layout size to the full layout. Each frame updateTexture chooses between the live view
 * texture and a cached thumbnail, pinning the cached one while it is in use. draw then layers
 * shadow, border, thumbnail or a colour fill, title and close button through the shared
 * GLRenderer. The UI supplies colour, title bitmap and stall state through initFromUI, and
 * cleanupTextures frees GL resources and asks for that data again.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.drarivik.browser.content.widget.ChromeAnimation;
import com.drarivik.browser.content.widget.R;
import com.drarivik.browser.content.widget.kutilities.ObjectHandle;
import com.drarivik.browser.content.widget.multiwindowdata.GLTexture;
import com.drarivik.browser.content.widget.multiwindowdata.GLThumbnailCache;
import com.drarivik.browser.content.widget.multiwindowdata.GLViewTexture;

/**
 * A tab's card on the GL surface: shadow, border, thumbnail, title bar and close button. The card
 * is mScale times its unscaled size, with its top left corner at (x, y) in surface pixels.
 */
public class GLTab implements ChromeAnimation.Animatable<GLTab.Property> {
    /**
     * The properties an animation may drive; setProperty sends each one to its setter.
     */
    public enum Property {
        ALPHA, STATIC_TO_VIEW_BLEND, X, Y, SCALE
    }

    public enum RenderMode {
        ALL
    }

    /** Strokes of the close button's X, along each diagonal. */
    private static final int CLOSE_X_STEPS = 8;

    /**
     * Shared by every card and 0 until resetDimensionConstants runs, so a card sized before then
     * has no margin, title, close button or border.
     */
    private static float sCardMargin;
    private static float sTitleHeight;
    private static float sCloseButtonSize;
    private static float sBorderWidth;

    private final int mId;
    /**
     * Border and shadow textures shared between cards; when a handle or its object is null, draw
     * skips that layer.
     */
    private final ObjectHandle<GLTabBorder> mBorders;
    private final ObjectHandle<GLTabShadow> mShadow;
    private final GLThumbnailCache mThumbnailCache;
    private int mLayoutWidth;
    private int mLayoutHeight;
    private boolean mNeedTitle;
    private boolean mShowCloseButton;
    /**
     * 0 for the normal card and 1 for the full surface; draw also uses it to shrink the title.
     */
    private float mFullCardFraction;
    private float mCardWidth;
    private float mCardHeight;
    /**
     * mX and mY are the animated position; mDrawX and mDrawY are what draw and the bounds use,
     * equal to them except after updateSnap rounds them.
     */
    private float mX;
    private float mY;
    private float mDrawX;
    private float mDrawY;
    private float mScale = 1.0f;
    private float mAlpha = 1.0f;
    private float mBorderScale = 1.0f;
    private float mBorderAlpha = 1.0f;
    private boolean mDrawBorder = true;
    private float mSaturation = 1.0f;
    /**
     * Read only while the card is shown as stalled: 0 keeps the saturation at mSaturation and 1
     * restores full colour.
     */
    private float mStaticToViewBlend = 1.0f;
    private boolean mShowAsStalled;
    private boolean mStalled;
    private boolean mInitFromUINeeded = true;
    private int mBackgroundColor = Color.WHITE;
    /**
     * Only compared with 0.
     */
    private int mFallbackTextureId;
    private GLBitmapTexture mTitleTexture;
    private GLTexture mTexture;
    /**
     * Tells draw to use the external-texture program, which the view texture needs.
     */
    private boolean mTextureIsView;
    /** True from the pinning getTexture(id, true) until unpinTexture(id). */
    private boolean mPinned;

    public GLTab(int id, boolean incognito, int orientation, ObjectHandle<GLTabBorder> borders,
            ObjectHandle<GLTabShadow> shadow, int width, int height, boolean needTitle,
            boolean showCloseButton, GLThumbnailCache thumbnailCache) {
        mId = id;
        mBorders = borders;
        mShadow = shadow;
        mThumbnailCache = thumbnailCache;
        init(orientation, width, height, needTitle, showCloseButton);
    }

    /**
     * Reads the card's margin, title height, close button size and border width.
     */
    public static void resetDimensionConstants(Context context) {
        Resources res = context.getResources();
        // The values are static, so one call reaches every card; existing cards keep their old
        // size until init or setToFullCard works it out again.
        sCardMargin = res.getDimension(R.dimen.tab_card_margin);
        sTitleHeight = res.getDimension(R.dimen.tab_title_height);
        sCloseButtonSize = res.getDimension(R.dimen.tab_close_button_size);
        sBorderWidth = res.getDimension(R.dimen.tab_border_width);
    }

    /**
     * Sizes the card to a layout of width x height, at its normal size.
     */
    public void init(int orientation, int width, int height, boolean needTitle,
            boolean showCloseButton) {
        mLayoutWidth = width;
        mLayoutHeight = height;
        mNeedTitle = needTitle;
        mShowCloseButton = showCloseButton;
        // Starts at the normal size, which also moves the card to the margin position.
        setToFullCard(0.0f);
    }

    public int getId() {
        return mId;
    }

    @Override
    public void setProperty(Property property, float value) {
        // Animations go through the same setters as direct calls, so both behave the same.
        switch (property) {
            case ALPHA:
                setAlpha(value);
                break;
            case STATIC_TO_VIEW_BLEND:
                setStaticToViewBlend(value);
                break;
            case X:
                setX(value);
                break;
            case Y:
                setY(value);
                break;
            case SCALE:
                setScale(value);
                break;
        }
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Position of the card's top left corner on the surface, in pixels.
     */
    public void setX(float x) {
        mX = x;
        // A new position replaces any rounding that updateSnap made.
        mDrawX = x;
    }

    public float getX() {
        return mX;
    }

    public void setY(float y) {
        mY = y;
        mDrawY = y;
    }

    public float getY() {
        return mY;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    /**
     * @return the card's unscaled size in pixels.
     */
    public float getCardWidth() {
        return mCardWidth;
    }

    public float getCardHeight() {
        return mCardHeight;
    }

    /**
     * @return the card's bounds on the surface, as drawn.
     */
    public RectF getCardBounds() {
        // Uses the rounded draw position with the size times mScale.
        return new RectF(mDrawX, mDrawY, mDrawX + mCardWidth * mScale,
                mDrawY + mCardHeight * mScale);
    }

    /**
     * @return the close button's bounds on the surface, empty when it has none. It sits in the
     *         card's top right corner.
     */
    public RectF getCloseButtonBounds() {
        // An empty rect at the origin contains no point, so hit tests against it always miss.
        if (!mShowCloseButton) return new RectF();
        float size = sCloseButtonSize * mScale;
        float right = mDrawX + mCardWidth * mScale;
        // A square of side sCloseButtonSize × mScale at the card's top right: 40 px at scale 0.5
        // is a 20 px square ending at the right edge.
        return new RectF(right - size, mDrawY, right, mDrawY + size);
    }

    public void setBorderScale(float scale) {
        mBorderScale = scale;
    }

    public void setBorderAlpha(float alpha) {
        mBorderAlpha = alpha;
    }

    public void setDrawBorder(boolean drawBorder) {
        mDrawBorder = drawBorder;
    }

    public void setSaturation(float saturation) {
        mSaturation = saturation;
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
        return mStalled;
    }

    /**
     * Blends the card between its normal size (0: the layout less a margin on each side) and the
     * full surface (1: the layout's size at x = y = 0). The title bar shrinks away as it blends.
     */
    public void setToFullCard(float fraction) {
        mFullCardFraction = fraction;
        // max(0, …) keeps a layout narrower than two margins from giving a negative size.
        float normalWidth = Math.max(0, mLayoutWidth - 2 * sCardMargin);
        float normalHeight = Math.max(0, mLayoutHeight - 2 * sCardMargin);
        // Layout width 1000 and margin 20 give a normal width of 960; fraction 0.5 gives 960 + 40
        // × 0.5 = 980, and x moves from 20 to 10.
        mCardWidth = normalWidth + (mLayoutWidth - normalWidth) * fraction;
        mCardHeight = normalHeight + (mLayoutHeight - normalHeight) * fraction;
        setX(sCardMargin * (1.0f - fraction));
        setY(sCardMargin * (1.0f - fraction));
    }

    /**
     * Picks the thumbnail: the live view texture unless frozen, else the cached texture (pinned
     * once while shown), which the cache gives as its approximation until the full one is read.
     */
    public void updateTexture(boolean freeze) {
        // With no cache, mTexture keeps whatever it had.
        if (mThumbnailCache == null) return;
        // Freezing skips the view lookup, so a frozen card always shows the cached texture.
        GLViewTexture view = freeze ? null : mThumbnailCache.getViewTexture(mId);
        if (view != null && view.isAvailable()) {
            // Switching to the view releases the pin taken below.
            unpin();
            mTexture = view;
            mTextureIsView = true;
            return;
        }
        // Pins only on the first cached lookup; later frames fetch without pinning, so each pin
        // has exactly one matching unpin.
        if (!mPinned) {
            mPinned = true;
            mTexture = mThumbnailCache.getTexture(mId, true);
        } else {
            mTexture = mThumbnailCache.getTexture(mId);
        }
        mTextureIsView = false;
    }

    private void unpin() {
        if (mPinned) {
            mPinned = false;
            mThumbnailCache.unpinTexture(mId);
        }
    }

    /**
     * Rounds the drawn position to whole pixels.
     */
    public void updateSnap() {
        // Whole-pixel draw position; mX and mY keep their fractions for animation.
        mDrawX = Math.round(mX);
        mDrawY = Math.round(mY);
    }

    public void draw(GLRenderer renderer, RenderMode mode) {
        // A fully transparent card draws nothing, not even its shadow.
        if (mAlpha <= 0.0f) return;
        float w = mCardWidth * mScale;
        float h = mCardHeight * mScale;
        float x = mDrawX;
        float y = mDrawY;

        // The shadow lies a border width below the card, the border a border width around it.
        GLTabShadow shadow = mShadow != null ? mShadow.get() : null;
        // The border width grows and shrinks with the card, like every other part of it.
        float bw = sBorderWidth * mScale;
        renderer.useTextureProgram(false);
        // The shadow is drawn first, so everything after it covers it; it spans bw past each side
        // and 2 × bw past the bottom, starting at the card's top.
        if (shadow != null && renderer.bind(shadow)) {
            renderer.drawQuad(x - bw, y, w + 2 * bw, h + 2 * bw);
        }
        GLTabBorder border = mBorders != null ? mBorders.get() : null;
        if (mDrawBorder && mBorderAlpha > 0.0f && border != null && renderer.bind(border)) {
            // mBorderScale widens the border around the card: scale 2 doubles the border width.
            float bs = bw * mBorderScale;
            renderer.drawQuad(x - bs, y - bs, w + 2 * bs, h + 2 * bs);
        }

        // The title shrinks as the card blends to full: a title of 48 at scale 1 and fraction 0.75
        // gives 12.
        float titleHeight = mNeedTitle ? sTitleHeight * mScale * (1.0f - mFullCardFraction) : 0;
        float thumbY = y + titleHeight;
        // The thumbnail fills whatever height the title leaves, never a negative height.
        float thumbHeight = Math.max(0, h - titleHeight);
        // While stalled the card is grey, coming back to colour as the static-to-view blend grows.
        float saturation = mShowAsStalled
                ? mSaturation + (1.0f - mSaturation) * mStaticToViewBlend : mSaturation;
        boolean drawn = false;
        if (mTexture != null) {
            // The program is chosen for each texture, because the view texture needs the external
            // sampler.
            renderer.useTextureProgram(mTextureIsView);
            renderer.setAlpha(mAlpha);
            renderer.setSaturation(saturation);
            // A failed bind falls through to the colour fill, so the thumbnail area is never left
            // undrawn.
            drawn = renderer.bind(mTexture);
            if (drawn) renderer.drawQuad(x, thumbY, w, thumbHeight);
        }
        if (!drawn) {
            float r = Color.red(mBackgroundColor) / 255.0f;
            float g = Color.green(mBackgroundColor) / 255.0f;
            float b = Color.blue(mBackgroundColor) / 255.0f;
            // The background colour is greyed with weights close to the shader's, so a card with
            // no texture loses its colour in the same way.
            float grey = 0.3f * r + 0.59f * g + 0.11f * b;
            // Alpha is passed without premultiplying, because the colour shader premultiplies.
            renderer.useColorProgram(grey + (r - grey) * saturation, grey + (g - grey) * saturation,
                    grey + (b - grey) * saturation, mAlpha);
            renderer.drawQuad(x, thumbY, w, thumbHeight);
            if (mFallbackTextureId != 0) {
                // The logo is centred in the thumbnail area, on top of the fill.
                GLTabsLayout.drawCardBackLogo(renderer, x + w / 2.0f, thumbY + thumbHeight / 2.0f);
            }
        }

        // There is no title once it has shrunk to nothing, or when the UI sent none.
        if (titleHeight > 0 && mTitleTexture != null) {
            renderer.useTextureProgram(false);
            if (renderer.bind(mTitleTexture)) renderer.drawQuad(x, y, w, titleHeight);
        }

        // Drawn last, so it sits above the title and the thumbnail.
        if (mShowCloseButton) drawCloseButton(renderer);
    }

    private void drawCloseButton(GLRenderer renderer) {
        RectF bounds = getCloseButtonBounds();
        float size = bounds.width();
        // A translucent dark square behind the X that fades with the card.
        renderer.useColorProgram(0.2f, 0.2f, 0.2f, 0.8f * mAlpha);
        renderer.drawQuad(bounds.left, bounds.top, size, size);
        // The X: small squares along both diagonals of the button's inner half.
        float inset = size / 4.0f;
        float inner = size - 2 * inset;
        float dot = inner / CLOSE_X_STEPS;
        renderer.useColorProgram(1.0f, 1.0f, 1.0f, mAlpha);
        for (int i = 0; i < CLOSE_X_STEPS; i++) {
            float dx = bounds.left + inset + i * dot;
            renderer.drawQuad(dx, bounds.top + inset + i * dot, dot, dot);
            // The second square mirrors the first vertically, drawing the diagonal that runs from
            // the bottom left to the top right.
            renderer.drawQuad(dx, bounds.top + inset + inner - (i + 1) * dot, dot, dot);
        }
    }

    /**
     * @return true on a new or cleaned-up tab until initFromUI is requested or arrives.
     */
    public boolean isInitFromUINeeded() {
        return mInitFromUINeeded;
    }

    /**
     * A request is on its way; no second one is made while waiting.
     */
    public void markAsWaitingForInitFromUI() {
        // Stops repeated requests while a reply is on its way; cleanupTextures sets it back to
        // true.
        mInitFromUINeeded = false;
    }

    /**
     * Takes what the UI knows of the tab: its background colour, a fallback texture id (nonzero:
     * draw the card back logo while there is no thumbnail), its title bitmap and its stall flag.
     */
    public void initFromUI(int backgroundColor, int fallbackTextureId, Bitmap titleBitmap,
            boolean isStalled) {
        mInitFromUINeeded = false;
        mBackgroundColor = backgroundColor;
        mFallbackTextureId = fallbackTextureId;
        mStalled = isStalled;
        // The old title texture is freed before it is replaced, and a null bitmap leaves the card
        // without a title.
        if (mTitleTexture != null) mTitleTexture.cleanup();
        mTitleTexture = null;
        if (titleBitmap != null) {
            mTitleTexture = new GLBitmapTexture();
            mTitleTexture.setBitmap(titleBitmap);
        }
    }

    /**
     * Frees the title texture, unpins the thumbnail and asks for initFromUI again.
     */
    public void cleanupTextures() {
        if (mTitleTexture != null) {
            mTitleTexture.cleanup();
            mTitleTexture = null;
        }
        // Releases the cache pin, so the next updateTexture pins again.
        unpin();
        mTexture = null;
        // Asks for the UI data again, because the title texture was just freed.
        mInitFromUINeeded = true;
    }
}
