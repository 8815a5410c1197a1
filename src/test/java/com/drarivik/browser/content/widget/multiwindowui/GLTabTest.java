/*
 * Tests GLTab's texture choice, init-from-UI state, card geometry and drawing against a real
 * ThumbnailCache and GLRenderer. The cache and renderer are subclassed only to count pins and
 * unpins and to record binds, program choices and colour quads. setUp reloads GLTab's dimension
 * constants and builds a new cache for each test, and tearDown releases any GL context a test made
 * current. Draw tests check the order of binds, so they depend on the sequence of calls inside
 * GLTab.draw.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import org.robolectric.RuntimeEnvironment;

import com.drarivik.browser.content.widget.R;
import com.drarivik.browser.content.widget.TabThumbnailProvider;
import com.drarivik.browser.content.widget.kutilities.ObjectHandle;
import com.drarivik.browser.content.widget.multiwindowdata.GLOptimizedTexture;
import com.drarivik.browser.content.widget.multiwindowdata.GLTexture;
import com.drarivik.browser.content.widget.multiwindowdata.GLViewTexture;
import com.drarivik.browser.content.widget.multiwindowdata.GLViewTextureOnGLThread;
import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailBitmap;
import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailCache;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import org.chromium.content.browser.ChromeView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class GLTabTest {
    /** A real cache that counts pinning reads and unpins, and can offer a live view texture. */
    private static class CountingCache extends ThumbnailCache {
        /**
         * Counts only reads that pin, plus unpin calls, so tests can check that pinning is
         * balanced.
         */
        int mPins;
        int mUnpins;
        /**
         * Returned for every id, and null until a test supplies a live view.
         */
        GLViewTexture mView;

        CountingCache(Context context) {
            super(context);
        }

        @Override
        public GLOptimizedTexture getTexture(int id, boolean pin) {
            if (pin) mPins++;
            return super.getTexture(id, pin);
        }

        @Override
        public void unpinTexture(int id) {
            mUnpins++;
            super.unpinTexture(id);
        }

        @Override
        public GLViewTexture getViewTexture(int id) {
            return mView;
        }
    }

    /** Records what draw binds and whether the external texture program was used. */
    private static class RecordingRenderer extends GLRenderer {
        /**
         * Every texture passed to bind in draw order, with one flag per texture-program use
         * marking whether it was external.
         */
        final List<GLTexture> mBound = new ArrayList<GLTexture>();
        final List<Boolean> mPrograms = new ArrayList<Boolean>();
        /**
         * Counts colour-program uses, which stand for untextured quads.
         */
        int mColorQuads;

        @Override
        public void useTextureProgram(boolean externalTexture) {
            mPrograms.add(externalTexture);
        }

        @Override
        public void useColorProgram(float r, float g, float b, float a) {
            mColorQuads++;
        }

        @Override
        public void setAlpha(float alpha) {
        }

        @Override
        public void setSaturation(float saturation) {
        }

        @Override
        public boolean bind(GLTexture texture) {
            mBound.add(texture);
            // Still binds through the parent so that draw sees real results.
            return super.bind(texture);
        }
    }

    private Context mContext;
    private CountingCache mCache;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Resetting before each test makes every tab use dimension values from this context.
        GLTab.resetDimensionConstants(mContext);
        mCache = new CountingCache(mContext);
    }

    @After
    public void tearDown() {
        EGLContext.releaseContext();
    }

    private GLTab newTab(int id, boolean closeButton, ObjectHandle<GLTabBorder> borders,
            ObjectHandle<GLTabShadow> shadow) {
        // Every tab gets a 1000x800 surface and the counting cache, and only the id, close button
        // and handles vary.
        return new GLTab(id, false, 0, borders, shadow, 1000, 800, true, closeButton, mCache);
    }

    private static <T> ObjectHandle<T> handle(final T object) {
        // Wraps a fixed object so that a tab can be given a real border or shadow.
        return new ObjectHandle<T>() {
            @Override
            public T get() {
                return object;
            }
        };
    }

    private static Bitmap solid(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A filled bitmap, so thumbnails and favicons have real pixel content.
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void picksViewOrCachedTextureAndPinsOnce() {
        EGLContext.makeContextCurrent();
        mCache.putTexture(5, new ThumbnailBitmap(solid(16, 16), 1.0f));
        GLOptimizedTexture cached = mCache.getTexture(5);
        // Clears the count from the test's own read so that only the tab's pins are counted.
        mCache.mPins = 0;
        GLTab tab = newTab(5, false, null, null);
        RecordingRenderer renderer = new RecordingRenderer();

        // No live view: the cached texture, pinned on the first frame only.
        tab.updateTexture(false);
        // The second update finds the texture already held and does not pin again.
        tab.updateTexture(false);
        assertEquals(1, mCache.mPins);
        tab.draw(renderer, GLTab.RenderMode.ALL);
        assertSame(cached, renderer.mBound.get(0));
        assertEquals(Boolean.FALSE, renderer.mPrograms.get(0));

        // An available live view replaces it (unpinned), drawn with the external program.
        GLViewTextureOnGLThread view = (GLViewTextureOnGLThread) GLViewTexture.create(
                new Provider());
        // Giving the view a surface texture makes it available to the tab.
        view.onNewSurfaceTexture(new SurfaceTexture(0), true);
        mCache.mView = view;
        tab.updateTexture(false);
        // Switching to the live view unpins the cached texture once.
        assertEquals(1, mCache.mUnpins);
        renderer.mBound.clear();
        renderer.mPrograms.clear();
        tab.draw(renderer, GLTab.RenderMode.ALL);
        assertSame(view, renderer.mBound.get(0));
        assertTrue(renderer.mPrograms.contains(Boolean.TRUE));

        // Frozen: back to the cache, pinned again; cleanup unpins.
        tab.updateTexture(true);
        assertEquals(2, mCache.mPins);
        tab.cleanupTextures();
        assertEquals(2, mCache.mUnpins);
        tab.cleanupTextures();
        assertEquals(2, mCache.mUnpins);
    }

    @Test
    public void initFromUIRequestFlowAndStall() {
        GLTab tab = newTab(3, false, null, null);
        assertTrue(tab.isInitFromUINeeded());
        // Marking the tab as waiting clears the need, so the same request is not sent twice.
        tab.markAsWaitingForInitFromUI();
        assertFalse(tab.isInitFromUINeeded());
        // Passing true leaves the tab stalled.
        tab.initFromUI(Color.BLUE, 0, null, true);
        assertTrue(tab.isStalled());
        assertFalse(tab.isInitFromUINeeded());
        // Cleanup discards the UI data, so init is needed again.
        tab.cleanupTextures();
        assertTrue(tab.isInitFromUINeeded());
        tab.initFromUI(Color.BLUE, 0, null, false);
        assertFalse(tab.isStalled());
    }

    @Test
    public void fullCardGeometryAndCloseButton() {
        GLTab tab = newTab(1, true, null, null);
        float margin = mContext.getResources().getDimension(R.dimen.tab_card_margin);
        // Normal cards are inset by the margin on each side, for example a width of 1000 -
        // 2*margin.
        assertEquals(1000 - 2 * margin, tab.getCardWidth(), 0.01f);
        assertEquals(new RectF(margin, margin, 1000 - margin, 800 - margin), tab.getCardBounds());
        RectF close = tab.getCloseButtonBounds();
        assertFalse(close.isEmpty());
        assertTrue(tab.getCardBounds().contains(close));

        tab.setToFullCard(1.0f);
        assertEquals(new RectF(0, 0, 1000, 800), tab.getCardBounds());
        // At 0.5 only half the margin remains on each side, so the width is 1000 - margin.
        tab.setToFullCard(0.5f);
        assertEquals(1000 - margin, tab.getCardWidth(), 0.01f);
        tab.setScale(0.5f);
        tab.setProperty(GLTab.Property.X, 10.4f);
        // Snapping rounds x from 10.4 to 10, while the 0.5 scale halves the card to (1000 -
        // margin)/2 wide.
        tab.updateSnap();
        assertEquals(new RectF(10, margin / 2, 10 + (1000 - margin) / 2, margin / 2
                + (800 - margin) / 2), tab.getCardBounds());
        // Without a close button the bounds are empty, so no hit test can match.
        assertTrue(newTab(2, false, null, null).getCloseButtonBounds().isEmpty());
    }

    @Test
    public void drawsShadowBorderFallbackTitleAndCloseButton() {
        EGLContext.makeContextCurrent();
        GLResources resources = new GLResources();
        GLTabBorder.preloadResources(resources, mContext);
        GLTabShadow.preloadResources(resources, mContext);
        GLTabBorder border = new GLTabBorder(mContext, resources, false);
        GLTabShadow shadow = new GLTabShadow(mContext, resources);
        GLTab tab = newTab(9, true, handle(border), handle(shadow));
        Bitmap title = new TabTitleBitmapFactory(mContext, false).create(mContext, "Title", null);
        // Passing true marks the tab as stalled, and no thumbnail is cached for id 9.
        tab.initFromUI(Color.GREEN, 0, title, true);
        tab.setShowAsStalled(true);
        tab.updateTexture(false);

        RecordingRenderer renderer = new RecordingRenderer();
        tab.draw(renderer, GLTab.RenderMode.ALL);
        // Shadow, border, title; no thumbnail yet so a colour quad, then the close button.
        assertSame(shadow, renderer.mBound.get(0));
        assertSame(border, renderer.mBound.get(1));
        // Three binds and three colour quads in all.
        assertEquals(3, renderer.mBound.size());
        assertEquals(3, renderer.mColorQuads);

        tab.setDrawBorder(false);
        renderer.mBound.clear();
        tab.draw(renderer, GLTab.RenderMode.ALL);
        // With the border turned off, draw never binds it.
        assertFalse(renderer.mBound.contains(border));
        tab.cleanupTextures();
        border.cleanup();
        shadow.cleanup();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void titleColoursDifferForIncognito() {
        Bitmap favicon = solid(8, 8);
        Bitmap standard = new TabTitleBitmapFactory(mContext, false).create(mContext, "a", favicon);
        Bitmap incognito = new TabTitleBitmapFactory(mContext, true).create(mContext, "a", null);
        // The title bitmap is tab_title_height tall and as wide as the display.
        assertEquals(mContext.getResources().getDimensionPixelSize(R.dimen.tab_title_height),
                standard.getHeight());
        assertEquals(mContext.getResources().getDisplayMetrics().widthPixels, standard.getWidth());
        assertNotEquals(standard.getPixel(0, 0), incognito.getPixel(0, 0));
        // The corner pixel of the standard title has more red than the incognito one.
        assertTrue(Color.red(standard.getPixel(0, 0)) > Color.red(incognito.getPixel(0, 0)));
    }

    /**
     * Reports id 5, the cached id, asks for a texture view, and ignores the surface callbacks.
     */
    private static class Provider implements TabThumbnailProvider {
        public int getId() { return 5; }
        public String getUrl() { return ""; }
        public int getProgress() { return 100; }
        public boolean isSavedAndViewDestroyed() { return false; }
        public boolean useTextureView() { return true; }
        public ThumbnailBitmap getBitmap() { return null; }
        public void setSurfaceTextureOwner(ChromeView.ExternalSurfaceTextureOwner owner) { }
        public void onSurfaceTextureUpdated() { }
    }
}
