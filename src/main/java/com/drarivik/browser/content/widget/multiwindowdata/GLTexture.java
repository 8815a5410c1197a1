/*
 * A texture that can bind itself for drawing, reporting success.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

public interface GLTexture
{
    public abstract boolean bind();
}
