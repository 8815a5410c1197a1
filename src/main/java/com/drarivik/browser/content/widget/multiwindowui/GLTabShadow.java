/*
 * Gives a tab card its shadow bitmap texture from a single drawable, and preloadResources loads
 * that same drawable into the shared GLResources before any card is built.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;

import com.drarivik.browser.content.widget.R;

/**
 * The shadow texture drawn under a tab's card.
 */
public class GLTabShadow extends GLBitmapTexture {
    public GLTabShadow(Context context, GLResources resources) {
        setBitmap(context, resources, R.drawable.tab_shadow);
    }

    public static void preloadResources(GLResources resources, Context context) {
        resources.preloadBitmap(context, R.drawable.tab_shadow);
    }
}
