/*
 * Receives a bitmap loaded for it, or notice that the load was abandoned.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.graphics.Bitmap;

public interface GLBitmapRequester {
    void setBitmap(Bitmap bitmap);

    void loadRequestAbandoned();
}
