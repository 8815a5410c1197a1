/*
 * Wraps one page's ChromeView and gives the tab switcher, through TabThumbnailProvider, its id,
 * URL, load progress, texture-view use and a drawn thumbnail. The tab listens to its view's page
 * events and rebroadcasts them as notifications 27, 62 and 42. TabModel calls destroy when it
 * removes the tab; after that the view-dependent getters return null, 0 or false.
 */
package com.drarivik.browser.content.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailBitmap;

import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.content.browser.ChromeView;

/**
 * A browser tab: its page in a ChromeView, and what the tab switcher reads of it.
 */
public class Tab implements TabThumbnailProvider, ChromeView.PageListener {
    /**
     * Shared by every tab in the process, so ids are unique across the standard and incognito
     * models and start at 0; models and the thumbnail cache key tabs by them.
     */
    private static final AtomicInteger sIdCounter = new AtomicInteger();

    private final int mId = sIdCounter.getAndIncrement();
    private final boolean mIncognito;
    private ChromeView mView;
    private String mUrl;

    public Tab(Context context, String url, boolean incognito, boolean useTextureView) {
        mIncognito = incognito;
        mView = new ChromeView(context, useTextureView);
        mView.setPageListener(this);
        // The page starts loading as soon as the tab is built.
        loadUrl(url);
    }

    public void loadUrl(String url) {
        mUrl = url;
        mView.loadUrl(url);
    }

    @Override
    public int getId() {
        return mId;
    }

    public ChromeView getView() {
        return mView;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        // The title is the URL as last loaded through loadUrl.
        return mUrl;
    }

    /**
     * @return null: the stand-in renderer loads no favicons.
     */
    public Bitmap getFavicon() {
        return null;
    }

    public boolean isIncognito() {
        return mIncognito;
    }

    public int getBackgroundColor() {
        return Color.WHITE;
    }

    /**
     * @return the drawable shown on the card while the tab has no thumbnail.
     */
    public int getFallbackTextureId() {
        return R.drawable.logo_card_back;
    }

    /**
     * @return false: the stand-in renderer shows no interstitial pages.
     */
    public boolean isShowingInterstitialPage() {
        return false;
    }

    public void requestFocus(boolean fromUser) {
        if (mView != null) mView.requestFocus();
    }

    @Override
    public int getProgress() {
        return mView == null ? 0 : mView.getProgress();
    }

    @Override
    public boolean isSavedAndViewDestroyed() {
        return mView == null;
    }

    @Override
    public boolean useTextureView() {
        return mView != null && mView.useTextureView();
    }

    /**
     * Draws the page into a bitmap of the view's size (the screen's while it is not laid out).
     */
    @Override
    public ThumbnailBitmap getBitmap() {
        // No thumbnail after destroy.
        if (mView == null) return null;
        int width = mView.getWidth();
        int height = mView.getHeight();
        // A view that has not been laid out has zero size, so it is measured and laid out at
        // screen size to give it something to draw.
        if (width == 0 || height == 0) {
            DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            mView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            mView.layout(0, 0, width, height);
        }
        float scale = ThumbnailBitmap.defaultScale();
        // Example: a 1080x1920 view at a scale of 0.5 gives a 540x960 bitmap; Math.max keeps each
        // side at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is scaled so that the view draws at its full size into the smaller bitmap.
        canvas.scale(scale, scale);
        mView.draw(canvas);
        return new ThumbnailBitmap(bitmap, scale);
    }

    @Override
    public void setSurfaceTextureOwner(ChromeView.ExternalSurfaceTextureOwner owner) {
        if (mView != null) mView.setExternalSurfaceTextureOwner(owner);
    }

    @Override
    public void onSurfaceTextureUpdated() {
    }

    /**
     * Drops the page's view once the tab is closed.
     */
    void destroy() {
        // Calling destroy again does nothing.
        if (mView == null) return;
        // Detaching the texture owner and the listener stops the view from calling back into this
        // tab.
        mView.setExternalSurfaceTextureOwner(null);
        mView.setPageListener(null);
        mView = null;
    }

    @Override
    public void onPageFinished(ChromeView view) {
        Bundle data = new Bundle();
        data.putInt("tabId", mId);
        ChromeNotificationCenter.broadcastNotification(27, data);
        // The loaded page is no longer stalled: the switcher redraws.
        ChromeNotificationCenter.broadcastNotification(62);
    }

    @Override
    public void onPageRendered(ChromeView view) {
        // Sends the view's hashCode as arg1 and no bundle.
        ChromeNotificationCenter.broadcastNotification(42, view.hashCode(), null);
    }
}
