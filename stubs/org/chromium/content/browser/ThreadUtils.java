// Stand-in for the web renderer's ThreadUtils (not served by any registry): only what the tab
// switcher calls.
package org.chromium.content.browser;

import android.os.Looper;

public class ThreadUtils {
    /**
     * @return true when called on the main looper's thread.
     */
    public static boolean runningOnUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
