package com.drarivik.browser.content.widget;

/**
 * Holds the views an overview layout binds through.
 */
public interface ChromeViewHolder {
}
