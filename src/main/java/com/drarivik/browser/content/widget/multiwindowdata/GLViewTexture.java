/*
 * Base class for a live tab texture. It keeps the tab's provider and answers UI-thread questions
 * by forwarding them to it. GL-thread availability and the handoff of the surface texture between
 * threads are left to the subclass, and create only ever returns the GL-thread one.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import com.drarivik.browser.content.widget.TabThumbnailProvider;

/**
 * A texture showing a tab's live view, handed between the UI thread and the GL thread.
 */
public abstract class GLViewTexture implements GLTexture {
    protected static final String TAG = "GLViewTexture";

    /**
     * The only link to the tab; every UI-thread query here is answered from it.
     */
    protected final TabThumbnailProvider mTabThumbnailProvider;

    protected GLViewTexture(TabThumbnailProvider tabThumbnailProvider) {
        mTabThumbnailProvider = tabThumbnailProvider;
    }

    /**
     * @return the view texture used on the GL thread for this tab.
     */
    public static GLViewTexture create(TabThumbnailProvider tabThumbnailProvider) {
        return new GLViewTextureOnGLThread(tabThumbnailProvider);
    }

    public TabThumbnailProvider getTabThumbnailProvider() {
        return mTabThumbnailProvider;
    }

    /**
     * UI thread: the tab still has a view to draw from.
     */
    public boolean isAvailableOnUIThread() {
        // A tab that was saved with its view destroyed has nothing left to render live.
        return !mTabThumbnailProvider.isSavedAndViewDestroyed();
    }

    /**
     * UI thread: the view drawn into a bitmap.
     */
    public ThumbnailBitmap getBitmapOnUIThread() {
        return mTabThumbnailProvider.getBitmap();
    }

    /**
     * GL-thread counterpart of isAvailableOnUIThread; GLTab checks it before it prefers the view
     * over a cached thumbnail.
     */
    public abstract boolean isAvailable();

    public abstract boolean detachSurfaceTextureFromGL();

    public abstract void detachSurfaceTextureFromUI();

    public abstract void attachSurfaceTextureToUI();
}
