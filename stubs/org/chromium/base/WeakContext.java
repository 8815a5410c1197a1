// Stand-in for the web renderer's WeakContext (not served by any registry): the system services of
// the context it was given, held weakly.
package org.chromium.base;

import android.content.Context;

import java.lang.ref.WeakReference;

public class WeakContext {
    private static WeakReference<Context> sWeakContext;

    public static void initializeWeakContext(Context context) {
        sWeakContext = new WeakReference<Context>(context);
    }

    /**
     * @return the service, or null when no context was given or it is gone.
     */
    public static Object getSystemService(String name) {
        Context context = sWeakContext == null ? null : sWeakContext.get();
        return context == null ? null : context.getSystemService(name);
    }
}
