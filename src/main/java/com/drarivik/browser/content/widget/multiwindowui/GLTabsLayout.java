/*
 * Draws a GL tab switcher and is extended by concrete layouts, which supply drawLayout. Five
 * persistent textures (two border sets, a shadow and two logos) and a cache of GLTab objects keyed
 * by tab id are static, so every layout instance shares them. Bitmap data is loaded on the UI
 * thread, and frames are drawn on the GL thread. Each frame, onDrawFrame confirms the persistent
 * textures and posts load requests through the host when data is missing. A new GLTab posts a
 * UI-side init request, and initGLTabFromUI completes it by id. Animations added through
 * addToAnimation advance in onUpdateAnimation, which calls onAnimationFinished and broadcasts a
 * notification when they end.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.animation.Interpolator;

import com.drarivik.browser.content.widget.ChromeAnimation;
import com.drarivik.browser.content.widget.ChromeAnimation.Animatable;
import com.drarivik.browser.content.widget.ChromeAnimation.AnimatableAnimation;
import com.drarivik.browser.content.widget.ChromeAnimation.Animation;
import com.drarivik.browser.content.widget.ChromeNotificationCenter;
import com.drarivik.browser.content.widget.R;
import com.drarivik.browser.content.widget.kutilities.ObjectHandle;
import com.drarivik.browser.content.widget.multiwindowdata.GLThumbnailCache;
import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailCache;
import com.drarivik.browser.content.widget.multiwindowui.view.LayoutAction;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base layout that provides common parameters and functions to all the layouts
 */
public abstract class GLTabsLayout implements LayoutAction,
        ThumbnailCache.TextureChangeListener {
    private static final String TAG = "GLTabsLayout";

    /**
     * Readable values for the needTitle and showCloseButton arguments of createGLTabFromTabId.
     */
    public static final boolean NEED_TITLE = true;
    public static final boolean NO_TITLE = false;
    public static final boolean SHOW_CLOSE_BUTTON = true;
    public static final boolean NO_CLOSE_BUTTON = false;

    /**
     * Length of the static-to-view blend that showUnstalledAnimation runs on the current tab.
     */
    public static final long UNSTALLED_ANIMATION_DURATION_MS = 500;

    /**
     * Bitmaps preloaded once by preloadResources on first construction, then read whenever
     * persistent textures are created or reloaded.
     */
    private static volatile GLResources sResources;

    // //////////////////////////////////////////////////////////////////////////
    // Persistent textures
    // //////////////////////////////////////////////////////////////////////////

    private static volatile GLTabShadow sShadow;
    /**
     * Chosen per tab by its incognito flag through the handles built in the constructor; nulled by
     * cleanupPersistentTextures.
     */
    private static volatile GLTabBorder sStandardBorders;
    private static volatile GLTabBorder sIncognitoBorders;

    /**
     * Replaced through the private loadPersistentTextureDataIfNeeded overload, which creates a
     * texture only when the field is null.
     */
    private static GLBitmapTexture sBackgroundLogoTexture;
    private static GLBitmapTexture sCardBackLogoTexture;

    // //////////////////////////////////////////////////////////////////////////
    // starts_as_ui: All variable should be initialized on the UI thread or by
    // synchronizing on UI thread
    // starts_as_ui_then_flipflop : Most variables do not need a lock because
    // they are only changed on the UI thread, but used on the GL thread. Once
    // the UI thread switched
    // to GL thread, new resources will be loaded and thus the variables will
    // not be changed on the UI thread.
    // alternate_between_ui_then_gl : Some values should be changed on the UI
    // thread and used on the GL thread.
    // thread_safe : variables are initialized as final and thus thread safe.
    // //////////////////////////////////////////////////////////////////////////

    // Thread that can safely access the the instance
    // starts_as_ui_then_alternate_between_ui_then_gl
    private boolean mOwnByUIThread = true;

    // Host contains all renderable content and can be safely accessed
    // thread_safe
    private final GLLayoutHost mHost;

    /**
     * Both hold -1 until the first size update; sizeChangedInternal and onSurfaceChanged overwrite
     * them, and new GLTabs are built with these values.
     */
    protected int mWidth;
    protected int mHeight;
    /**
     * Passed to each GLTab on creation and on re-initialization from the cache.
     */
    private int mCurrentOrientation;

    // starts_as_ui_then_flipflop
    private boolean mSizeChanged;

    // starts_as_ui_then_flipflop
    private boolean mFreezeTextureSource;
    // starts_as_ui_then_flipflop
    private boolean mIsHiding;

    // starts_as_ui_then_flipflop
    private ChromeAnimation<Animatable<?>> mLayoutAnimations;

    // starts_as_ui_then_flipflop
    private static HashMap<Integer, GLTab> sGLTabCache = new HashMap<Integer, GLTab>();

    /**
     * NaN marks an unknown logo position: drawBackground skips the logo until
     * calculateBackgroundLogoCenterPosition fills both, and every size change resets them to NaN.
     */
    private float mBackgroundLogoCenterX = Float.NaN;
    private float mBackgroundLogoCenterY = Float.NaN;

    // thread_safe
    private final int mBackgroundColor;

    // Saved for usage when textures are deleted and re-created
    // thread_safe
    private final ObjectHandle<GLTabBorder> mIncognitoTabBorderHandle;
    // thread_safe
    private final ObjectHandle<GLTabBorder> mStandardTabBorderHandle;
    // thread_safe
    private final ObjectHandle<GLTabShadow> mTabShadowHandle;

    // thread_safe
    private final AtomicBoolean mUnstalledAnimationRequired = new AtomicBoolean();

    /**
     * Receives every tab model event forwarded by this layout; set by setModelSelector, which must
     * run before any of those events arrive.
     */
    protected GLTabModelSelector mGLTabModelSelector;
    /**
     * Source of thumbnails for new GLTabs; this layout is registered as its texture change
     * listener.
     */
    private GLThumbnailCache mGLThumbnailCache;

    /**
     * Reads the background color, preloads shared bitmaps if no layout has done so yet, then
     * builds handles that read the static textures lazily.
     */
    public GLTabsLayout(Context context, GLLayoutHost host) {
        mHost = host;

        // mWidth and mHeight might be used over the instant course of its
        // lifetime.
        mWidth = -1;
        mHeight = -1;
        mCurrentOrientation = 0;
        // Starting true makes the first sizeChangedInternal call notify subclasses even if the
        // size it receives matches the initial fields.
        mSizeChanged = true;

        mBackgroundColor = context.getResources().getColor(
                R.color.tab_switcher_background);

        preloadResources(context);

        // Each handle reads the static field at every get() instead of keeping the object, so a
        // GLTab still reaches the current texture after the statics are cleaned up and created
        // again; get() asserts the field is non-null.
        mStandardTabBorderHandle = new ObjectHandle<GLTabBorder>() {

            @Override
            public GLTabBorder get() {
                assert sStandardBorders != null : "Borders must be initialized at that time";
                return sStandardBorders;
            }
        };

        mIncognitoTabBorderHandle = new ObjectHandle<GLTabBorder>() {

            @Override
            public GLTabBorder get() {
                assert sIncognitoBorders != null : "Borders must be initialized at that time";
                return sIncognitoBorders;
            }
        };

        mTabShadowHandle = new ObjectHandle<GLTabShadow>() {

            @Override
            public GLTabShadow get() {
                assert sShadow != null : "Shadow must be initialized at that time";
                return sShadow;
            }
        };
    }

    /**
     * Notifies the UI that an animation has finished.
     * 
     * @param sourceClass The class the animation originates from.
     */
    public static void broadcastAnimationFinished(Class<?> sourceClass,
            String animation) {
        assert ThreadCheck.gl() : "GL thread expected";

        // The source key holds the simple class name and the animation key the animation name;
        // either key is left out when its argument is null.
        Bundle data = new Bundle();
        if (sourceClass != null) {
            data.putString("source", sourceClass.getSimpleName());
        }
        if (animation != null) {
            data.putString("animation", animation);
        }
        ChromeNotificationCenter.broadcastImmediateNotification(40, data);
    }

    /**
     * Centers the logo in the layout, shifted by the host's offset from the visible window frame.
     * With mWidth 1080, mHeight 1700, host at (0, 200) and frame top 50, X is 540 and Y is (1700 -
     * 150) / 2 = 775. Returns false without touching the center when both dimensions are zero. The
     * context must be an Activity, or the cast throws.
     */
    private boolean calculateBackgroundLogoCenterPosition(Context context) {
        if (mWidth == 0 && mHeight == 0) {
            return false;
        }

        // Displayed main view containes two parts: top(ActionBar)/bottom
        // window's location
        // top and height will be got to make the calculate of background logo
        // Y
        Activity activity = (Activity) context;
        Rect windowVisibleFrame = new Rect();
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(windowVisibleFrame);
        int[] hostLocation = new int[2];
        mHost.getLocationOnScreen(hostLocation);

        mBackgroundLogoCenterX = (mWidth - (hostLocation[0] - windowVisibleFrame.left)) / 2.0f;
        mBackgroundLogoCenterY = (mHeight - (hostLocation[1] - windowVisibleFrame.top)) / 2.0f;

        return true;
    }

    /**
     * Frees the textures of each cached GLTab and empties the cache, so the next
     * createGLTabFromTabId builds a new tab for that id.
     */
    public static void cleanupGLTabCache() {
        for (GLTab tab : sGLTabCache.values()) {
            tab.cleanupTextures();
        }
        sGLTabCache.clear();
    }

    /**
     * Discards the five texture objects, not only their GL data, so the constructor's handles fail
     * their assertion and arePersistentDataLoaded is false until the UI thread creates them again.
     */
    public static void cleanupPersistentTextures() {
        synchronized (GLTabsLayout.class) {
            assert ThreadCheck.gl() : "GL thread expected";

            if (sIncognitoBorders != null) {
                sIncognitoBorders.cleanup();
                sIncognitoBorders = null;
            }
            if (sStandardBorders != null) {
                sStandardBorders.cleanup();
                sStandardBorders = null;
            }
            if (sShadow != null) {
                sShadow.cleanup();
                sShadow = null;
            }
            if (sBackgroundLogoTexture != null) {
                sBackgroundLogoTexture.cleanup();
                sBackgroundLogoTexture = null;
            }
            if (sCardBackLogoTexture != null) {
                sCardBackLogoTexture.cleanup();
                sCardBackLogoTexture = null;
            }
        }
    }

    /**
     * Keeps each existing object, so the handles and arePersistentDataLoaded stay valid, but frees
     * its GL data and then has it reload or post a load request through host.
     */
    public static void deletePersistentTexturesAndScheduleReload(
            GLLayoutHost host) {
        synchronized (GLTabsLayout.class) {
            assert ThreadCheck.gl() : "GL thread expected";

            if (sIncognitoBorders != null) {
                sIncognitoBorders.cleanup();
                sIncognitoBorders.confirmTextureDataIsLoadedOrPostLoadRequest(host);
            }
            if (sStandardBorders != null) {
                sStandardBorders.cleanup();
                sStandardBorders.confirmTextureDataIsLoadedOrPostLoadRequest(host);
            }
            if (sShadow != null) {
                sShadow.cleanup();
                sShadow.confirmTextureDataIsLoadedOrPostLoadRequest(host);
            }
            if (sBackgroundLogoTexture != null) {
                sBackgroundLogoTexture.cleanup();
                sBackgroundLogoTexture.confirmTextureDataIsLoadedOrPostLoadRequest(host);
            }
            if (sCardBackLogoTexture != null) {
                sCardBackLogoTexture.cleanup();
                sCardBackLogoTexture.confirmTextureDataIsLoadedOrPostLoadRequest(host);
            }
        }
    }

    public static void drawBackgroundLogo(GLRenderer renderer, float centerX,
            float centerY) {
        drawLogo(renderer, centerX, centerY, sBackgroundLogoTexture);
    }

    public static void drawCardBackLogo(GLRenderer renderer, float centerX,
            float centerY) {
        drawLogo(renderer, centerX, centerY, sCardBackLogoTexture);
    }

    /**
     * Draws the texture at its own pixel size, centered on the given point, with the corner
     * rounded to whole pixels. A 100x60 logo at (540, 775) lands at (490, 745). Nothing is drawn
     * when bind returns false.
     */
    private static void drawLogo(GLRenderer renderer, float centerX,
            float centerY, GLBitmapTexture logoTexture) {
        assert (logoTexture != null) : "Persistent data must be loaded at that time";

        renderer.useTextureProgram(false);
        if (renderer.bind(logoTexture)) {
            renderer.drawQuad(Math.round(centerX - logoTexture.width / 2.0f),
                    Math.round(centerY - logoTexture.height / 2.0f), logoTexture.width,
                    logoTexture.height);
        }
    }

    /**
     * Reuses an existing texture and only reloads its data when needed; otherwise creates one from
     * resourceId. The caller must store the returned texture back into its static field.
     */
    private static GLBitmapTexture loadPersistentTextureDataIfNeeded(
            Context context, GLBitmapTexture texture, int resourceId) {
        assert ThreadCheck.ui() : "UI thread expected";

        if (texture != null) {
            texture.confirmTextureDataIsLoadedOrLoad(context, sResources);
        } else {
            texture = new GLBitmapTexture();
            texture.setBitmap(context, sResources, resourceId);
        }

        return texture;
    }

    /**
     * Loads shared textures that are persistently saved whenever possible.
     * 
     * @param context The context.
     */
    public static void loadPersistentTextureDataIfNeeded(Context context) {
        assert ThreadCheck.ui() : "UI thread expected";

        // Each object is created once; later calls only reload missing data, which keeps the
        // objects reached through the handles the same.
        if (sIncognitoBorders != null) {
            sIncognitoBorders.confirmTextureDataIsLoadedOrLoad(context,
                    sResources);
        } else {
            sIncognitoBorders = new GLTabBorder(context, sResources, true);
        }
        if (sStandardBorders != null) {
            sStandardBorders.confirmTextureDataIsLoadedOrLoad(context,
                    sResources);
        } else {
            sStandardBorders = new GLTabBorder(context, sResources, false);
        }
        if (sShadow != null) {
            sShadow.confirmTextureDataIsLoadedOrLoad(context, sResources);
        } else {
            sShadow = new GLTabShadow(context, sResources);
        }

        sBackgroundLogoTexture = loadPersistentTextureDataIfNeeded(context,
                sBackgroundLogoTexture, R.drawable.logo_etched);
        sCardBackLogoTexture = loadPersistentTextureDataIfNeeded(context,
                sCardBackLogoTexture, R.drawable.logo_card_back);
    }

    /**
     * Builds the shared resource set only when none exists, and publishes it to the volatile field
     * after every bitmap is preloaded, so a reader sees either null or the full set.
     */
    private static void preloadResources(Context context) {
        if (sResources == null) {
            GLResources resources = new GLResources();
            resources.preloadBitmap(context, R.drawable.logo_etched);
            resources.preloadBitmap(context, R.drawable.logo_card_back);

            GLTabBorder.preloadResources(resources, context);
            GLTabShadow.preloadResources(resources, context);

            sResources = resources;
        }
    }

    /**
     * Called from contextChanged or sizeChanged, depending on which thread owns the layout. A
     * change of width, height or orientation, or a flag still set by onSurfaceChanged, resets the
     * logo center and calls notifySizeChanged once, then clears the flag.
     */
    private final void sizeChangedInternal(int width, int height,
            int currentOrientation) {
        assert ThreadCheck.owner(mOwnByUIThread);

        // The OR keeps a change already recorded, such as the constructor's initial true or a
        // surface change seen on the GL thread.
        mSizeChanged |= (width != mWidth || mHeight != height || mCurrentOrientation != currentOrientation);
        mWidth = width;
        mHeight = height;
        mCurrentOrientation = currentOrientation;

        if (mSizeChanged) {
            mBackgroundLogoCenterX = Float.NaN;
            mBackgroundLogoCenterY = Float.NaN;

            notifySizeChanged(width, height, currentOrientation);
            mSizeChanged = false;
        }
    }

    /**
     * Defaults to no fade, and through the next overload to the shared decelerate interpolator.
     */
    protected <T extends Enum<?>> void addToAnimation(
            Animatable<T> component, T property, float startValue,
            float endValue, long durationMs, long startTime) {
        addToAnimation(component, property, startValue, endValue, durationMs,
                startTime, false);
    }

    protected <T extends Enum<?>> void addToAnimation(
            Animatable<T> component, T property, float startValue,
            float endValue, long durationMs, long startTime, boolean fade) {
        addToAnimation(component, property, startValue, endValue, durationMs,
                startTime, fade, ChromeAnimation.getDecelerateInterpolator());
    }

    /**
     * Wraps a change of one property of component from startValue to endValue into a single
     * animation, then adds it to the layout's animation set.
     */
    protected <T extends Enum<?>> void addToAnimation(
            Animatable<T> component, T property, float startValue,
            float endValue, long durationMs, long startTime, boolean fade,
            Interpolator interpolator) {
        Animation<Animatable<?>> anim = AnimatableAnimation.createAnimation(
                component, property, startValue, endValue, durationMs,
                startTime, fade, interpolator);
        addToAnimation(anim);
    }

    /**
     * Starts a fresh set when none exists or the last one has finished, so a new animation never
     * joins a completed set. Each animation starts as soon as it is added, and a render is
     * requested so it gets drawn.
     */
    protected void addToAnimation(Animation<Animatable<?>> anim) {
        if (mLayoutAnimations == null || mLayoutAnimations.finished()) {
            mLayoutAnimations = new ChromeAnimation();
            mLayoutAnimations.start();
        }
        anim.start();
        mLayoutAnimations.add(anim);
        requestRender();
    }

    protected boolean animationIsRunning() {
        return (mLayoutAnimations != null && !mLayoutAnimations.finished());
    }

    /**
     * True only when all five static textures exist; requestRender depends on this.
     */
    public boolean arePersistentDataLoaded() {
        return (sBackgroundLogoTexture != null) && (sCardBackLogoTexture != null)
                && (sIncognitoBorders != null) && (sStandardBorders != null)
                && (sShadow != null);
    }

    /**
     * Ends the requester's pending request, hands it the bitmap, and asks for a redraw so the new
     * data appears.
     */
    @Override
    public void bitmapLoaded(GLBitmapRequester requester, Bitmap bitmap) {
        requester.loadRequestAbandoned();
        requester.setBitmap(bitmap);
        requestRender();
    }

    /**
     * Does nothing when no animation set exists.
     */
    protected <T extends Enum<?>> void cancelAnimation(
            Animatable<T> component, T property) {
        if (mLayoutAnimations != null) {
            mLayoutAnimations.cancel(component, property);
        }
    }

    /**
     * Snaps running animations to their end values, then calls onUpdateAnimation, which runs
     * onAnimationFinished and the broadcast if update reports completion, before dropping the set.
     * The tab cache is static, so cleaning it clears tabs for every layout instance.
     */
    @Override
    public void cleanupInstanceData() {
        assert ThreadCheck.gl() : "GL thread expected";

        cleanupGLTabCache();

        if (mLayoutAnimations != null) {
            mLayoutAnimations.updateAndFinish();
            onUpdateAnimation();
            mLayoutAnimations = null;
        }
    }

    @Override
    public void click(float x, float y) {
        // Do nothing
    }

    /**
     * Runs at each frame from onDrawFrame. Each texture that exists keeps its loaded data or posts
     * a load request to the host; a texture that is null is skipped.
     */
    public void confirmPersistentTextureDataIsLoaded() {
        synchronized (this) {
            assert ThreadCheck.gl() : "GL thread expected";

            if (sIncognitoBorders != null) {
                sIncognitoBorders.confirmTextureDataIsLoadedOrPostLoadRequest(mHost);
            }
            if (sStandardBorders != null) {
                sStandardBorders.confirmTextureDataIsLoadedOrPostLoadRequest(mHost);
            }
            if (sShadow != null) {
                sShadow.confirmTextureDataIsLoadedOrPostLoadRequest(mHost);
            }
            if (sBackgroundLogoTexture != null) {
                sBackgroundLogoTexture.confirmTextureDataIsLoadedOrPostLoadRequest(mHost);
            }
            if (sCardBackLogoTexture != null) {
                sCardBackLogoTexture.confirmTextureDataIsLoadedOrPostLoadRequest(mHost);
            }
        }
    }

    @Override
    public final void contextChanged(Context context, int width, int height,
            int orientation) {
        assert ThreadCheck.ui() : "UI thread expected";

        // Like sizeChanged, the size is applied by the thread that owns the layout.
        if (mOwnByUIThread) sizeChangedInternal(width, height, orientation);
        // Runs after any size update, so the logo center is computed from the new dimensions when
        // the UI thread owns the layout.
        notifyContextChanged(context);
    }

    /**
     * Reuses the cached GLTab for id, re-initializing it with the current orientation, size and
     * flags, or else builds one with the border handle for its mode and caches it. The incognito
     * flag only matters on creation. In both cases a UI-side init is posted if the tab needs one.
     */
    public GLTab createGLTabFromTabId(int id, boolean incognito,
            boolean needTitle, boolean showCloseButton) {
        assert ThreadCheck.gl() : "GL thread expected";

        GLTab glTab = sGLTabCache.get(id);
        if (glTab == null) {
            ObjectHandle<GLTabBorder> bordersHandle = incognito ? mIncognitoTabBorderHandle
                    : mStandardTabBorderHandle;

            glTab = new GLTab(id, incognito, mCurrentOrientation,
                    bordersHandle, mTabShadowHandle, mWidth, mHeight,
                    needTitle, showCloseButton, mGLThumbnailCache);
            sGLTabCache.put(id, glTab);
        } else {
            glTab.init(mCurrentOrientation, mWidth, mHeight, needTitle,
                    showCloseButton);
        }

        postInitGLTabFromUI(glTab);
        return glTab;
    }

    /**
     * Frees the tab's textures and posts a new UI-side init if the tab reports needing one.
     */
    protected void deleteGLTabTexturesAndScheduleReload(GLTab glTab) {
        glTab.cleanupTextures();
        postInitGLTabFromUI(glTab);
    }

    @Override
    public void deleteInstanceTexturesAndScheduleReload() {
        // Let derived classes decide what to do.
    }

    /**
     * Requires setModelSelector to have set the thumbnail cache.
     */
    @Override
    public void detachAllSurfaceTexturesFromGL() {
        mGLThumbnailCache.detachAllSurfaceTexturesFromGL();
    }

    /**
     * Pairs with startHiding: it ends hiding and freezes the texture source until show clears it,
     * then passes the host the selector's propagate runnable for the current cache.
     */
    public void doneHiding() {
        assert ThreadCheck.gl() : "GL thread expected";

        mIsHiding = false;
        mFreezeTextureSource = true;
        mHost.postDoneHiding(this,
                mGLTabModelSelector.getPropagateRunnable(mGLThumbnailCache));
    }

    @Override
    public void drag(long time, float x, float y, float amountX, float amountY) {
        // Do nothing
    }

    /**
     * Draws at depth 0 inside a pushed matrix. The logo is skipped while either center coordinate
     * is NaN, which lasts from a size change until notifyContextChanged recomputes the center.
     */
    protected void drawBackground(GLLayoutRenderer renderer) {
        renderer.pushMatrix();
        renderer.setDepth(0.0f);

        if (!Float.isNaN(mBackgroundLogoCenterX)
                && !Float.isNaN(mBackgroundLogoCenterY)) {
            GLTabsLayout.drawBackgroundLogo(renderer, mBackgroundLogoCenterX,
                    mBackgroundLogoCenterY);
        }

        renderer.popMatrix();
    }

    /**
     * Draws the pushed debug values as three curves.
     * 
     * @param renderer The renderer to draw with.
     */
    protected void drawDebugCurves(GLRenderer renderer) {
        // Nothing is drawn until pushDebugValues has allocated all three arrays.
        if (mValue0 != null && mValue1 != null && mValue2 != null) {
            // Width of one sample column: a 1080-pixel layout with 540 samples gives 2 pixels per
            // sample.
            float sx = (float) mWidth / mValue0.length;

            // Calculate scaling to fit arrays on the screen.
            final double cAlpha = 0.999;
            final float cBorder = 1.1f;
            // The scale decays by 0.1% per frame and then grows to 1.1 times the largest absolute
            // sample, so after a spike it shrinks back slowly.
            mValueMax *= cAlpha;
            for (int i = 0; i < mValue0.length; ++i) {
                mValueMax = Math.max(mValueMax, cBorder
                        * Math.abs(mValue0[i]));
                mValueMax = Math.max(mValueMax, cBorder
                        * Math.abs(mValue1[i]));
                mValueMax = Math.max(mValueMax, cBorder
                        * Math.abs(mValue2[i]));
            }

            // Draw center line.
            renderer.useColorProgram(.8f, .8f, .8f, .5f);
            renderer.drawQuad(0, .5f * mHeight, mWidth, 1f);

            // Draw current location line.
            renderer.useColorProgram(.5f, .5f, .5f, .5f);
            renderer.drawQuad(sx * mValueIndex, 0, 1f, mHeight);

            // Draw scale.
            float gp = (1 + 1 / mValueMax) * .5f * mHeight;
            renderer.drawQuad(0, gp, mWidth, 1f);
            float gn = (1 + -1 / mValueMax) * .5f * mHeight;
            renderer.drawQuad(0, gn, mWidth, 1f);

            // Draw first array.
            renderer.useColorProgram(1f, 0f, 0f, .5f);
            for (int i = 0; i < mValue0.length; ++i) {
                float x = sx * i;
                // y = (1 - v / mValueMax) * mHeight / 2, so v = mValueMax maps to the top and
                // -mValueMax to the bottom; each sample is a bar 3 pixels tall centered on y.
                float y = (1 + -mValue0[i] / mValueMax) * .5f * mHeight;
                renderer.drawQuad(x, y - 1f, sx, 3f);
            }

            // Draw second array.
            renderer.useColorProgram(0f, 1f, 0f, .5f);
            for (int i = 0; i < mValue1.length; ++i) {
                float x = sx * i;
                float y = (1 + -mValue1[i] / mValueMax) * .5f * mHeight;
                renderer.drawQuad(x, y - 1f, sx, 3f);
            }

            // Draw third array.
            renderer.useColorProgram(0f, 0f, 1f, .5f);
            for (int i = 0; i < mValue2.length; ++i) {
                float x = sx * i;
                float y = (1 + -mValue2[i] / mValueMax) * .5f * mHeight;
                renderer.drawQuad(x, y - 1f, sx, 3f);
            }
        }
    }

    /**
     * Called by onDrawFrame after the persistent textures have been checked; subclasses draw the
     * whole frame here.
     */
    protected abstract void drawLayout(GLLayoutRenderer renderer);

    @Override
    public void fling(long time, float x, float y, float vx, float vy) {
        // Do nothing
    }

    /**
     * Unlike onUpdateAnimation, this skips onAnimationFinished and only broadcasts, with no
     * animation name.
     */
    protected void forceAnimationToFinish() {
        if (mLayoutAnimations != null) {
            mLayoutAnimations.updateAndFinish();
            mLayoutAnimations = null;
            broadcastAnimationFinished(this.getClass(), null);
        }
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * True from doneHiding until show.
     */
    public boolean getFreezeTextureSource() {
        return mFreezeTextureSource;
    }

    public GLThumbnailCache getGLThumbnailCache() {
        return mGLThumbnailCache;
    }

    /**
     * @return Layout height.
     */
    public int getHeight() {
        return mHeight;
    }

    @Override
    public GLTabsLayout getLayoutToRender() {
        return this;
    }

    public int getOrientation() {
        return mCurrentOrientation;
    }

    /**
     * Set by startHiding from the tab's stalled display state, and cleared by show.
     */
    @Override
    public boolean getUnstalledAnimationRequired() {
        return mUnstalledAnimationRequired.get();
    }

    public int getWidth() {
        return mWidth;
    }

    @Override
    public boolean handleCloseAll() {
        return false;
    }

    /**
     * Shows a stalled tab desaturated, with its static-to-view blend at 0, and flags it as
     * stalled; showUnstalledAnimation later blends it back to 1. A null tab counts as not stalled.
     * Returns whether the tab was stalled.
     */
    protected boolean indicateStallIfNeeded(GLTab glTab) {
        if (glTab != null && glTab.isStalled()) {
            glTab.setSaturation(0.0f);
            glTab.setStaticToViewBlend(0.0f);
            glTab.setShowAsStalled(true);
            return true;
        }
        return false;
    }

    @Override
    public void initGLTabFromUI(int id, int backgroundColor, int fallbackTextureId,
            Bitmap titleBitmap, boolean isStalled) {
        assert ThreadCheck.gl() : "GL thread expected";

        // Finish marking tab as initialized.
        GLTab glTab = sGLTabCache.get(id);
        // The tab may have been dropped from the cache, for example by cleanupGLTabCache, between
        // posting the request and this callback. The bitmap, if any, is then recycled because no
        // tab will take it.
        if (glTab != null) {
            glTab.initFromUI(backgroundColor, fallbackTextureId, titleBitmap, isStalled);
        } else if (titleBitmap != null) {
            titleBitmap.recycle();
        }
        requestRender();
    }

    public boolean isHiding() {
        assert ThreadCheck.gl() : "GL thread expected";
        return mIsHiding;
    }

    @Override
    public boolean isListeningTiltScroll() {
        return false;
    }

    /**
     * Resets the GLTab dimension constants and recomputes the logo center; an override that skips
     * this leaves the center NaN after a size change, which hides the logo.
     */
    protected void notifyContextChanged(Context context) {
        assert ThreadCheck.ui() : "UI thread expected";

        GLTab.resetDimensionConstants(context);
        calculateBackgroundLogoCenterPosition(context);
    }

    protected void notifySizeChanged(int width, int height, int orientation) {
        // Derived classes should override
    }

    protected void onAnimationFinished() {
        // Derived classes should override
    }

    @Override
    public void onDown(long time, float x, float y) {
        // Do nothing
    }

    /**
     * Fixed order for each frame: wait on the thumbnail cache if it requires it, confirm or
     * request the persistent textures, then let the subclass draw. The method is final, so
     * subclasses cannot skip the first two steps.
     */
    public final void onDrawFrame(GLLayoutRenderer renderer) {
        assert ThreadCheck.gl() : "GL thread expected";

        mGLThumbnailCache.blockGLThreadIfNeeded();
        confirmPersistentTextureDataIsLoaded();
        drawLayout(renderer);
    }

    @Override
    public void onLongPress(float x, float y) {
        // Do nothing
    }

    @Override
    public void onPinch(float x0, float y0, float x1, float y1,
            boolean firstEvent) {
        // Do nothing
    }

    /**
     * Records the GL surface size and resets the logo center. notifySizeChanged is not called
     * here; the flag stays set, so the next sizeChangedInternal reports the change.
     */
    public void onSurfaceChanged(GLLayoutRenderer renderer, int width,
            int height) {
        assert ThreadCheck.gl() : "GL thread expected";

        mSizeChanged |= (width != mWidth || mHeight != height);
        mWidth = width;
        mHeight = height;

        // Derived classes should initiate an animation to lay out tabs freshly.

        mBackgroundLogoCenterX = Float.NaN;
        mBackgroundLogoCenterY = Float.NaN;
    }

    /**
     * The tab id is ignored; only the redraw flag decides whether a render is requested.
     */
    @Override
    public void onTextureChange(int id, boolean needsRedraw) {
        if (needsRedraw) {
            requestRender();
        }
    }

    @Override
    public void onTiltScroll(float deltaX) {
        // Do nothing
    }

    @Override
    public void onUpOrCancel() {
        // Do nothing
    }

    /**
     * Advances the animation set by one step. When update reports completion, the set is dropped
     * before onAnimationFinished, so that callback can start animations in a fresh set. Returns
     * true when no animation set remains.
     */
    public boolean onUpdateAnimation() {
        if (mLayoutAnimations != null) {
            if (mLayoutAnimations.update()) {
                mLayoutAnimations = null;
                onAnimationFinished();
                broadcastAnimationFinished(this.getClass(), null);
            }
            requestRender();
        }

        return mLayoutAnimations == null;
    }

    /**
     * Marks the tab as waiting before posting its id to the host; initGLTabFromUI later looks that
     * id up in the cache. Returns whether a request was posted.
     */
    protected boolean postInitGLTabFromUI(GLTab glTab) {
        if (glTab.isInitFromUINeeded()) {
            glTab.markAsWaitingForInitFromUI();
            mHost.postInitGLTabFromUI(glTab.getId());
            return true;
        }
        return false;
    }

    public void propagateTabClosing() {
        mGLTabModelSelector.propagateTabClosing(getGLThumbnailCache());
    }

    public void propagateTabModel() {
        mGLTabModelSelector.propagateModel(getGLThumbnailCache());
    }

    /**
     * Ring buffers of debug samples, allocated on the first push with one slot for each pixel of
     * the smaller layout dimension; mValueIndex is the next slot to write.
     */
    public float[] mValue0, mValue1, mValue2;
    public int mValueIndex;
    /**
     * Vertical scale for drawDebugCurves; it starts at 0, grows with samples and decays at each
     * draw.
     */
    private float mValueMax = 0;

    /**
     * Records one sample for each of the three debug curves.
     * 
     * @param x Value for the first curve.
     * @param y Value for the second curve.
     * @param z Value for the third curve.
     */
    @Override
    public void pushDebugValues(float x, float y, float z) {
        if (mValue0 == null) {
            mValue0 = new float[Math.min(mWidth, mHeight)];
            mValue1 = new float[mValue0.length];
            mValue2 = new float[mValue0.length];
        }
        mValue0[mValueIndex] = x;
        mValue1[mValueIndex] = y;
        mValue2[mValueIndex] = z;
        // Wraps around: with 720 slots, index 719 moves to 0 and overwrites the oldest sample.
        mValueIndex = (mValueIndex + 1) % mValue0.length;
    }

    /**
     * Renders are dropped silently until all five persistent textures exist. After
     * cleanupPersistentTextures nulls them, requestRender does nothing until
     * loadPersistentTextureDataIfNeeded runs on the UI thread.
     */
    public void requestRender() {
        // Request a render only if we have all resources loaded. Otherwise,
        // render
        // is called on a late stage that we fail to load some resources.
        if (arePersistentDataLoaded()) {
            mHost.requestRender();
        }
    }

    /**
     * Moves the listener registration from the previous cache to the new one, so this layout
     * receives texture callbacks from one cache at a time.
     */
    @Override
    public void setModelSelector(GLTabModelSelector glModelSelector,
            GLThumbnailCache glThumbnailCache) {
        assert ThreadCheck.ui() : "UI thread expected";

        if (mGLThumbnailCache != null) {
            mGLThumbnailCache.removeTextureChangeListener(this);
        }
        mGLTabModelSelector = glModelSelector;
        mGLThumbnailCache = glThumbnailCache;
        mGLThumbnailCache.addTextureChangeListener(this);
    }

    /**
     * Decides whether size updates are applied by contextChanged, when the UI thread owns the
     * layout, or by sizeChanged, when it does not.
     */
    public final void setOwnedByUIThread(boolean ownedByUIThread) {
        mOwnByUIThread = ownedByUIThread;
    }

    /**
     * Clears the state left by startHiding and doneHiding.
     */
    @Override
    public void show(boolean animate) {
        assert ThreadCheck.gl() : "GL thread expected";

        mIsHiding = false;
        mFreezeTextureSource = false;
        mUnstalledAnimationRequired.set(false);
    }

    /**
     * Refreshes the current tab's texture and snaps running animations to their ends, then blends
     * from the current static value to 1 over 500 ms, starting at once. Nothing happens if the
     * current tab is not in the cache.
     */
    @Override
    public void showUnstalledAnimation() {
        assert ThreadCheck.gl() : "GL thread expected";

        int id = mGLTabModelSelector.getCurrentTabId();
        GLTab glTab = sGLTabCache.get(id);
        if (glTab != null) {
            glTab.updateTexture(false);
            forceAnimationToFinish();

            addToAnimation(glTab, GLTab.Property.STATIC_TO_VIEW_BLEND,
                    glTab.getStaticToViewBlend(), 1.0f,
                    UNSTALLED_ANIMATION_DURATION_MS, 0);
        }
    }

    /**
     * GL-side counterpart of contextChanged: the size is applied here only when the UI thread does
     * not own the layout.
     */
    @Override
    public final void sizeChanged(int width, int height, int currentOrientation) {
        if (!mOwnByUIThread) {
            sizeChangedInternal(width, height, currentOrientation);
        }
    }

    /**
     * Records whether the tab was shown as stalled so getUnstalledAnimationRequired can report it;
     * if the tab is not cached, the previous value stays.
     */
    public void startHiding(int id) {
        assert ThreadCheck.gl() : "GL thread expected";

        // Update unstalled animation required bit.
        GLTab glTab = sGLTabCache.get(id);
        if (glTab != null) {
            mUnstalledAnimationRequired.set(glTab.getShowAsStalled());
        }

        mHost.postStartHiding(this);
        mIsHiding = true;
        mGLTabModelSelector.setCurrentTabId(id);
    }

    @Override
    public void swipeFinished() {
        assert ThreadCheck.gl() : "GL thread expected";
        // Do nothing
    }

    @Override
    public void swipeFlingOccurred(float x, float y, float tx, float ty) {
        assert ThreadCheck.gl() : "GL thread expected";
        // Do nothing
    }

    @Override
    public void swipeStarted(boolean direction) {
        assert ThreadCheck.gl() : "GL thread expected";
        // Do nothing
    }

    @Override
    public void swipeUpdated(float x, float y) {
        assert ThreadCheck.gl() : "GL thread expected";
        // Do nothing
    }

    @Override
    public void tabClosed(int id, int nextId) {
        mGLTabModelSelector.closeTab(id, nextId);
    }

    /**
     * -1 as the next id tells the selector that no following tab is given.
     */
    @Override
    public void tabClosing(int id) {
        mGLTabModelSelector.closeTab(id, -1);
    }

    /**
     * sourceId is not used; the new tab is selected unless it was added in the background.
     */
    @Override
    public void tabCreated(int id, int newIndex, int sourceId, boolean incognito,
            boolean addedInBackground) {
        mGLTabModelSelector.createTab(id, newIndex, incognito,
                !addedInBackground);
    }

    @Override
    public void tabCreating(int sourceId) {
        // Do nothing.
    }

    @Override
    public void tabModelSwitched(boolean incognito) {
        mGLTabModelSelector.selectModel(incognito);
    }

    @Override
    public void tabMoved(int id, int newIndex, boolean incognito) {
        mGLTabModelSelector.moveTab(id, newIndex, incognito);
    }

    @Override
    public void tabSelected(int id) {
        mGLTabModelSelector.setCurrentTabId(id);
    }

    /**
     * The id returned by the selector, not the requested one, is used for stall marking and
     * hiding; the broadcast carries the requested id under the tabId key.
     */
    @Override
    public void tabSelecting(int id) {
        assert ThreadCheck.gl() : "GL thread expected";

        int currentId = mGLTabModelSelector.setCurrentTabId(id);
        indicateStallIfNeeded(sGLTabCache.get(currentId));
        startHiding(currentId);
        Bundle bundle = new Bundle();
        bundle.putInt("tabId", id);
        ChromeNotificationCenter.broadcastImmediateNotification(108, bundle);
    }

    @Override
    public void tabsAllClosing(boolean incognito) {
        mGLTabModelSelector.closeAllTabs(incognito);
    }

}
