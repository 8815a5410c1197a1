/*
 * Callbacks LayoutManager needs from its hosting view: context and size, showing and hiding the
 * overlay, render requests, paused state, and GL task execution, since it serves as the thumbnail
 * cache's GL executor.
 */
package com.drarivik.browser.content.widget.multiwindowui.view;

import android.content.Context;

import com.drarivik.browser.content.widget.multiwindowui.GLLayoutHost;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;

public interface LayoutManagerHost extends GLExecutor {

    public static final boolean LOG_CHROME_VIEW_SHOW_TIME = false ;

    public static final boolean DEBUG_PERF_CAPTURE_OVERVIEW = false ;

    Context getContext();

    void show() ;

    void hide() ;

    GLLayoutHost getGLLayoutHost();

    int getWidth();

    int getHeight();

    public boolean isPaused() ;

    public LayoutAction createLayoutAction(GLTabsLayout tabsLayout) ;

    void requestRender();

}
