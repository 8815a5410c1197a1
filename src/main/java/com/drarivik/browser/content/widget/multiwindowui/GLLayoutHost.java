/*
 * Services a GL tabs layout asks of its host: posting hide and tab-initialisation work,
 * asynchronous bitmap loads, screen position and render requests.
 */
package com.drarivik.browser.content.widget.multiwindowui;

public interface GLLayoutHost {

    void postDoneHiding(GLTabsLayout currentlyActiveLayout, Runnable doneHidingCallback);
    void postStartHiding(GLTabsLayout currentlyActiveLayout);
    void postInitGLTabFromUI(int tabId);
    void postLoadBitmapFromResource(GLBitmapRequester requester, int id);
    void getLocationOnScreen(int[] location);
    void requestRender();

}
