// Stand-in for the device's EGL10 (see EGLContext beside it): the platform's interface builds its
// constants from the native EGL classes. Only the members the project's code and its run use.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public interface EGL10 extends EGL {
    /**
     * One shared instance: EGLContext's proxy tells it apart by identity, so making it current
     * clears the thread's context, and eglGetCurrentContext returns it when none is set. Its GL is
     * null.
     */
    EGLContext EGL_NO_CONTEXT = new EGLContext() {
        @Override
        public GL getGL() {
            return null;
        }
    };

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
            int[] attribList);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read,
            EGLContext context);

    EGLContext eglGetCurrentContext();
}
