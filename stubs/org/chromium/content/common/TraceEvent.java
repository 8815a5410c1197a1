// Stand-in for the web renderer's TraceEvent (not served by any registry): events go to the
// platform's systrace sections and to the log.
package org.chromium.content.common;

import android.os.Trace;
import android.util.Log;

public class TraceEvent {
    private static final String TAG = "TraceEvent";

    public static boolean enabled() {
        return Trace.isEnabled();
    }

    public static void instant(String name, String arg) {
        Log.d(TAG, name + ": " + arg);
    }

    public static void begin(String name) {
        Trace.beginSection(name);
    }

    /**
     * Ignores name, unlike Chromium's; closes this thread's latest section.
     */
    public static void end(String name) {
        Trace.endSection();
    }
}
