/*
 * Lets the GL renderer ask on its own thread which tabs layout to draw, and have layouts released
 * or all textures dropped and scheduled for reload.
 */
package com.drarivik.browser.content.widget.multiwindowui.view;

import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;

/**
 * Gives the renderer the layout to draw. Called on the GL thread.
 */
public interface GLLayoutProvider {
    GLTabsLayout getLayoutToRender();

    void cleanupLayout();

    void deleteAllTexturesAndScheduleReload();
}
