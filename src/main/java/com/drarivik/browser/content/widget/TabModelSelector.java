/*
 * Owns the standard model at index 0 and the incognito model at index 1, both built on one
 * ThumbnailCache, and tracks which is current, starting with the standard one. selectModel
 * switches between them and broadcasts notification 12 with the new kind; choosing the model that
 * is already current sends nothing.
 */
package com.drarivik.browser.content.widget;

import android.content.Context;
import android.os.Bundle;

import com.drarivik.browser.content.widget.multiwindowdata.ThumbnailCache;

/**
 * The standard and the incognito tab models, and which one is current.
 */
public class TabModelSelector {
    private final TabModel[] mModels = new TabModel[2];
    private int mCurrentModelIndex;

    public TabModelSelector(Context context) {
        // One cache serves both models, so clearing or trimming it through either model affects
        // both.
        ThumbnailCache thumbnailCache = new ThumbnailCache(context);
        mModels[0] = new TabModel(context, false, thumbnailCache);
        mModels[1] = new TabModel(context, true, thumbnailCache);
    }

    public TabModel getModel(boolean incognito) {
        return mModels[incognito ? 1 : 0];
    }

    public TabModel getCurrentModel() {
        return mModels[mCurrentModelIndex];
    }

    /**
     * @return 0 for the standard model, 1 for the incognito one.
     */
    public int getCurrentModelIndex() {
        return mCurrentModelIndex;
    }

    public boolean isIncognitoSelected() {
        return mCurrentModelIndex == 1;
    }

    public void selectModel(boolean incognito) {
        int index = incognito ? 1 : 0;
        if (index == mCurrentModelIndex) return;
        mCurrentModelIndex = index;
        Bundle data = new Bundle();
        data.putBoolean("incognito", incognito);
        ChromeNotificationCenter.broadcastNotification(12, data);
    }
}
