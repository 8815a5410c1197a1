package com.drarivik.browser.content.widget;

import android.app.Activity;
import android.content.Context;

/**
 * The start: the browser's tabs with the GL tab switcher over them.
 */
public class ChromeActivity extends Activity {
    /**
     * @return whether the screen's smallest width is 600 dp or more.
     */
    public static boolean isTabletUi(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
