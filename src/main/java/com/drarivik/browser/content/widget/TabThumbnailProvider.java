/*
 * Declares what a thumbnail cache asks of a tab: its identity, page state, whether its view still
 * exists, a captured bitmap, and the hookup that feeds a live surface texture.
 */
package com.drarivik.browser.content.widget;

import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailBitmap;

import org.chromium.content.browser.ChromeView;

/**
 * What the thumbnail cache reads from a tab.
 */
public interface TabThumbnailProvider {
    int getId();

    String getUrl();

    int getProgress();

    boolean isSavedAndViewDestroyed();

    boolean useTextureView();

    ThumbnailBitmap getBitmap();

    void setSurfaceTextureOwner(ChromeView.ExternalSurfaceTextureOwner owner);

    void onSurfaceTextureUpdated();
}
