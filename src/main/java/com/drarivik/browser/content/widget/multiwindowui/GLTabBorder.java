package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;

/**
 * The border texture drawn around a tab's card.
 */
public class GLTabBorder extends GLBitmapTexture {
    public GLTabBorder(Context context, GLResources resources, boolean incognito) {
    }

    public static void preloadResources(GLResources resources, Context context) {
    }
}
