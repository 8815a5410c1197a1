/*
 * Closes a Closeable on cleanup paths that must not throw; a null stream does nothing.
 */
package com.drarivik.browser.content.widget.kutilities;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
    /**
     * Closes the stream if there is one, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream == null) return;
        try {
            // Only IOException is swallowed; unchecked exceptions from close still propagate.
            stream.close();
        } catch (IOException e) {
            // Nothing more can be done with it.
        }
    }
}
