// Stand-in for the web renderer's SurfaceTextureSwapConsumer (not served by any registry): moves a
// SurfaceTexture between GL contexts with the platform's own calls.
package org.chromium.content.browser;

import android.graphics.SurfaceTexture;
import android.os.Build;

public class SurfaceTextureSwapConsumer {
    public static void attachToGLContext(SurfaceTexture surfaceTexture, int texName) {
        surfaceTexture.attachToGLContext(texName);
    }

    public static void detachFromGLContext(SurfaceTexture surfaceTexture) {
        surfaceTexture.detachFromGLContext();
    }

    /**
     * SurfaceTexture can leave and join GL contexts from Jelly Bean on.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
