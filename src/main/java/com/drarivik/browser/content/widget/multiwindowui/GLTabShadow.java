package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;

/**
 * The shadow texture drawn under a tab's card.
 */
public class GLTabShadow extends GLBitmapTexture {
    public GLTabShadow(Context context, GLResources resources) {
    }

    public static void preloadResources(GLResources resources, Context context) {
    }
}
