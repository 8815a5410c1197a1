package com.drarivik.browser.content.widget.kutilities;

/**
 * Read-only handle to an object.
 *
 * @param <Type> The type of the object to retrieve.
 */
public interface ObjectHandle<Type> {
    /**
     * Gets the object stored in the handle
     */
    public Type get();
}
