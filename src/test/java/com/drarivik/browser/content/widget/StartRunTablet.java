package com.drarivik.browser.content.widget;

import org.robolectric.annotation.Config;

/**
 * The start on a tablet (smallest width 600 dp).
 */
@Config(qualifiers = "sw600dp")
public class StartRunTablet extends StartRun {
}
