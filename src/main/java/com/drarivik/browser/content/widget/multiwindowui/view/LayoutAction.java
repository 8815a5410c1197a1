/*
 * Lists every call the layout manager makes on a tabs layout: lifecycle and texture handling,
 * touch, pinch, swipe and tilt input, tab model events, size and context changes, and the return
 * of work done on the UI thread, such as GL tab data and loaded bitmaps.
 */
package com.drarivik.browser.content.widget.multiwindowui.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.drarivik.browser.content.widget.multiwindowdata.GLThumbnailCache;
import com.drarivik.browser.content.widget.multiwindowui.GLBitmapRequester;
import com.drarivik.browser.content.widget.multiwindowui.GLTabModelSelector;
import com.drarivik.browser.content.widget.multiwindowui.GLTabsLayout;

/**
 * What the layout manager asks of a tabs layout.
 */
public interface LayoutAction {
    void cleanupInstanceData();

    void swipeStarted(boolean toEdge);

    void swipeUpdated(float x, float y);

    void swipeFlingOccurred(float x, float y, float tx, float ty);

    void swipeFinished();

    void showUnstalledAnimation();

    void deleteInstanceTexturesAndScheduleReload();

    void detachAllSurfaceTexturesFromGL();

    void onPinch(float x1, float y1, float x2, float y2, boolean firstEvent);

    void onUpOrCancel();

    void show(boolean animate);

    void click(float x, float y);

    void drag(long time, float x, float y, float dx, float dy);

    void fling(long time, float x, float y, float tx, float ty);

    void onDown(long time, float x, float y);

    void onLongPress(float x, float y);

    void tabSelecting(int id);

    void tabSelected(int id);

    void tabClosing(int id);

    /**
     * nextId is the tab that becomes current, or -1 when no tab is left.
     */
    void tabClosed(int id, int nextId);

    void tabsAllClosing(boolean incognito);

    void tabCreating(int id);

    void tabCreated(int id, int newIndex, int sourceId, boolean incognito,
            boolean tabAddedInBackgroundMode);

    void tabModelSwitched(boolean toIncognitoTabModel);

    void tabMoved(int id, int newIndex, boolean incognito);

    boolean handleCloseAll();

    void onTiltScroll(float delta);

    /**
     * GLTabStackLayout answers from a volatile flag so that UI-thread callers see current values.
     */
    boolean isListeningTiltScroll();

    void setModelSelector(GLTabModelSelector selector, GLThumbnailCache thumbnailCache);

    void sizeChanged(int width, int height, int orientation);

    void pushDebugValues(float x, float y, float z);

    void contextChanged(Context context, int width, int height, int orientation);

    boolean getUnstalledAnimationRequired();

    void initGLTabFromUI(int id, int backgroundColor, int fallbackTextureId, Bitmap titleBitmap,
            boolean isStalled);

    void bitmapLoaded(GLBitmapRequester requester, Bitmap bitmap);

    GLTabsLayout getLayoutToRender();
}
