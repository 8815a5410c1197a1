package com.drarivik.browser.content.widget.multiwindowui;

/**
 * Defines an interface for listening to tilt scrolling.
 */
public interface TiltScrollListener {
    /**
     * Called when the provided scroll value is ready to register.
     * @param scroll The value to scroll.
     */
    public void onTiltScroll(float scroll);

    /**
     * Passed values typically used to display debug info over the sensor.
     */
    public void pushDebugValues(float x, float y, float z);

    /**
     * Returns true if the listener is listening for tilt scrolling, false otherwise.
     */
    public boolean isListening();
}
