package com.drarivik.browser.content.widget.multiwindowui;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

/**
 * GL Error checking utilities.
 */
public class GLErrorChecker {
    private static final String TAG = "GLErrorChecker";

    /**
     * Every error read goes through this source, which setErrorSource can replace. It is never
     * null, because setErrorSource ignores null.
     */
    private static GLErrorSource sErrorSource = new GLErrorSource() {
        @Override
        public int getGlError() {
            return GLES20.glGetError();
        }
    };

    private static final boolean assertionsDisabled = !GLErrorChecker.class.desiredAssertionStatus();

    public static class GLException extends Exception {
    }

    public static class GLOutOfMemoryException extends Exception {
    }

    protected interface GLErrorSource {
        int getGlError();
    }

    /**
     * Clear pending GL errors.
     *
     * @return true  if there was a GL error, false otherwise
     */
    public static boolean clearGlError() {
        return clearGlError(false, null);
    }

    /**
     * Clear pending GL errors.
     *
     * @param log if true each error is logged
     * @param op  optional message to use in the log if log is true
     * @return true  if there was a GL error, false otherwise
     */
    public static boolean clearGlError(boolean log, String op) {
        // GL can hold several error flags, so it reads until glGetError returns 0.
        boolean rv = false;
        do {
            int error = glGetError();
            if (error == 0) {
                break;
            }
            rv = true;
            if (log) {
                StringBuilder append = new StringBuilder().append(op != null ? op + " :" : "").append(" glError ");
                Log.e(TAG, append.append(error).toString());
            }
        } while (true);
        return rv;
    }

    /**
     * If there was a GL error generate an exception.
     *
     * @param op message to use in the error path
     */
    public static void checkGlError(String op) {
        // After the first error is logged the remaining ones are drained, so the next check starts
        // clean. Then it throws an unchecked RuntimeException.
        int error = glGetError();
        if (error != 0) {
            String err = op + " : glError " + error;
            Log.e(TAG, err);
            clearGlError(true, op);
            throw new RuntimeException(err);
        }
    }

    /**
     * If there was a GL error generate an exception.
     *
     * @param format string format
     * @param i1     first string format argument
     */
    public static void checkGlError(String format, int i1) {
        // The message is formatted only when an error occurred, so the success path does no
        // String.format.
        int error = glGetError();
        if (error != 0) {
            Object[] objArr = new Object[1];
            objArr[0] = Integer.valueOf(i1);
            String formatted = String.format(format, objArr);
            String err = formatted + " : glError " + error;
            Log.e(TAG, err);
            clearGlError(true, formatted);
            throw new RuntimeException(err);
        }
    }

    /**
     * If there was a GL error generate an exception.
     *
     * @param format string format
     * @param i1     first string format argument
     * @param i2     second string format argument
     */
    public static void checkGlError(String format, int i1, int i2) {
        int error = glGetError();
        if (error != 0) {
            Object[] objArr = new Object[2];
            objArr[0] = Integer.valueOf(i1);
            objArr[1] = Integer.valueOf(i2);
            String formatted = String.format(format, objArr);
            String err = formatted + " : glError " + error;
            Log.e(TAG, err);
            clearGlError(true, formatted);
            throw new RuntimeException(err);
        }
    }

    /**
     * If there was a GL error generate an exception.
     *
     * @param format string format
     * @param i1     first string format argument
     * @param i2     second string format argument
     * @param i3     third string format argument
     */
    public static void checkGlError(String format, int i1, int i2, int i3) {
        int error = glGetError();
        if (error != 0) {
            Object[] objArr = new Object[3];
            objArr[0] = Integer.valueOf(i1);
            objArr[1] = Integer.valueOf(i2);
            objArr[2] = Integer.valueOf(i3);
            String formatted = String.format(format, objArr);
            String err = formatted + " : glError " + error;
            Log.e(TAG, err);
            clearGlError(true, formatted);
            throw new RuntimeException(err);
        }
    }

    /**
     * If there was a GL error generate an exception.
     *
     * @param format string format
     * @param s1     first string format argument
     * @param i1     second string format argument
     */
    public static void checkGlError(String format, String s1, int i1) {
        int error = glGetError();
        if (error != 0) {
            Object[] objArr = new Object[2];
            objArr[0] = s1;
            objArr[1] = Integer.valueOf(i1);
            String formatted = String.format(format, objArr);
            String err = formatted + " : glError " + error;
            Log.e(TAG, err);
            clearGlError(true, formatted);
            throw new RuntimeException(err);
        }
    }

    /**
     * If there was a GL error generate an exception.
     *
     * @param format string format
     * @param s1     first string format argument
     * @param s2     second string format argument
     */
    public static void checkGlError(String format, String s1, String s2) {
        int error = glGetError();
        if (error != 0) {
            Object[] objArr = new Object[2];
            objArr[0] = s1;
            objArr[1] = s2;
            String formatted = String.format(format, objArr);
            String err = formatted + " : glError " + error;
            Log.e(TAG, err);
            clearGlError(true, formatted);
            throw new RuntimeException(err);
        }
    }

    /**
     * Generate an exception if there was an out of memory error.
     * Other pending errors are logged and consumed until the out of memory error is found.
     *
     * @param op message to use in the error path
     */
    public static void checkGlOutOfMemoryError(String op) {
        // Other errors are logged and consumed. On 1285, which throwExceptionOnGLError also treats
        // as out of memory, the rest are drained and it throws. Returns normally once the errors
        // run out without a 1285.
        while (true) {
            int error = glGetError();
            if (error != 0) {
                String err = op + " : glError " + error;
                Log.e(TAG, err);
                if (error == 1285) {
                    clearGlError(true, op);
                    throw new RuntimeException(err);
                }
            } else {
                return;
            }
        }
    }

    /* Multi-error aware error grabber. */
    public static void throwExceptionOnGLError(String op) throws GLOutOfMemoryException, GLException {
        // Drains all errors before throwing. Out of memory takes precedence over other errors and
        // is not logged itself.
        boolean oom = false;
        boolean error = false;
        while (true) {
            int errorCode = glGetError();
            if (errorCode == 0) {
                break;
            }
            switch (errorCode) {
                case 1285:
                    oom = true;
                    break;
                default:
                    Log.w(TAG, op + " : glError '" + GLU.gluErrorString(errorCode) + "'");
                    error = true;
                    break;
            }
        }
        if (oom) {
            throw new GLOutOfMemoryException();
        } else if (error) {
            throw new GLException();
        }
    }

    private static int glGetError() {
        if (assertionsDisabled || sErrorSource != null) {
            return sErrorSource.getGlError();
        }
        throw new AssertionError();
    }

    protected static void setErrorSource(GLErrorSource src) {
        // A null source fails the assertion when assertions are enabled; otherwise it is ignored
        // and the current source is kept.
        if (assertionsDisabled || src != null) {
            if (src != null) {
                sErrorSource = src;
                return;
            }
            return;
        }
        throw new AssertionError();
    }
}
