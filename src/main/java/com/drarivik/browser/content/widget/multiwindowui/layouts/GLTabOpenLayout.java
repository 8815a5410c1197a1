package com.drarivik.browser.content.widget.multiwindowui.layouts;

import android.content.Context;

import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.GLLayoutRenderer;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;

/**
 * The phone's new-tab and close-tab animation outside the overview.
 */
public class GLTabOpenLayout extends GLTabsLayout {
    public GLTabOpenLayout(Context context, GLLayoutHost host) {
        super(context, host);
    }

    @Override
    protected void drawLayout(GLLayoutRenderer renderer) {
        drawBackground(renderer);
    }
}
