/*
 * Gives a tab card its border bitmap texture, choosing the incognito or normal drawable when the
 * card is built. preloadResources loads both drawables into the shared GLResources, so either
 * variant can be set later.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;

import com.drarivik.browser.content.widget.R;

/**
 * The border texture drawn around a tab's card.
 */
public class GLTabBorder extends GLBitmapTexture {
    public GLTabBorder(Context context, GLResources resources, boolean incognito) {
        setBitmap(context, resources,
                incognito ? R.drawable.tab_border_incognito : R.drawable.tab_border);
    }

    public static void preloadResources(GLResources resources, Context context) {
        resources.preloadBitmap(context, R.drawable.tab_border);
        resources.preloadBitmap(context, R.drawable.tab_border_incognito);
    }
}
