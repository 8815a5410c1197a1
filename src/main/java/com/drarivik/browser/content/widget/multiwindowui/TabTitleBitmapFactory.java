package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Draws a tab's title and favicon into a bitmap.
 */
public class TabTitleBitmapFactory {
    public TabTitleBitmapFactory(Context context, boolean incognito) {
    }

    public Bitmap create(Context context, String title, Bitmap favicon) {
        return null;
    }
}
