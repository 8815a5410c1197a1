/*
 * Hands a Runnable to be run on the GL thread instead of the calling one.
 */
package com.drarivik.browser.content.widget.multiwindowui.view;

/**
 * Runs work on the GL thread.
 */
public interface GLExecutor {
    void executeOnGLThread(Runnable runnable);
}
