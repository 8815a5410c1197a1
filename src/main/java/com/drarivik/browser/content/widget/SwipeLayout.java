/*
 * Receives one edge swipe as swipeStarted, any number of swipeUpdated, an optional
 * swipeFlingOccurred, and then swipeFinished, in that order.
 */
package com.drarivik.browser.content.widget;

/**
 * Takes the side swipe that starts at the content's edge.
 */
public interface SwipeLayout {
    void swipeStarted(boolean forward);

    void swipeUpdated(float x, float y);

    void swipeFinished();

    void swipeFlingOccurred(float tx, float ty, float vx, float vy);
}
