// Stand-in for the device's EGL, which Robolectric lacks (the platform's EGLContext loads the
// native EGLImpl). It comes ahead of the platform's class on the test class path. A context is
// current on the thread that made it current, as on a device; nothing else of EGL is offered.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    /**
     * Each thread sees only the context it made current; a thread that never made one current
     * reads EGL_NO_CONTEXT.
     */
    private static final ThreadLocal<EGLContext> sCurrent = new ThreadLocal<EGLContext>();

    /**
     * The proxy answers only eglCreateContext, eglMakeCurrent and eglGetCurrentContext, ignoring
     * display, config and surface arguments; any other EGL call throws
     * UnsupportedOperationException.
     */
    private static final EGL10 EGL_INSTANCE = (EGL10) Proxy.newProxyInstance(
            EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglCreateContext":
                        // Every call makes a fresh context whose GL is null.
                        return new EGLContext() {
                            @Override
                            public GL getGL() {
                                return null;
                            }
                        };
                    case "eglMakeCurrent":
                        // args[3] is the context parameter; EGL_NO_CONTEXT, matched by identity,
                        // clears the thread's current context.
                        EGLContext context = (EGLContext) args[3];
                        sCurrent.set(context == EGL10.EGL_NO_CONTEXT ? null : context);
                        return true;
                    case "eglGetCurrentContext":
                        return sCurrent.get() == null ? EGL10.EGL_NO_CONTEXT : sCurrent.get();
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    /**
     * Makes a new context current on the calling thread, as a device's GLSurfaceView does on its
     * GL thread before the renderer's first call.
     */
    public static void makeContextCurrent() {
        // Each call creates another context and replaces the one current on this thread;
        // releaseContext clears it, so EGL_NO_CONTEXT is read again.
        EGL_INSTANCE.eglMakeCurrent(null, null, null,
                EGL_INSTANCE.eglCreateContext(null, null, EGL10.EGL_NO_CONTEXT, null));
    }

    public static void releaseContext() {
        EGL_INSTANCE.eglMakeCurrent(null, null, null,
                EGL10.EGL_NO_CONTEXT);
    }
}
