package com.drarivik.browser.content.widget.multiwindowui.layouts.stack;

import android.content.Context;

import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutRenderer;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;

/**
 * The phone's tab overview: the current model's tabs as a vertical stack.
 */
public class GLTabStackLayout extends GLTabsLayout {
    public GLTabStackLayout(Context context, GLLayoutHost host) {
        super(context, host);
    }

    @Override
    protected void drawLayout(GLLayoutRenderer renderer) {
        drawBackground(renderer);
    }
}
