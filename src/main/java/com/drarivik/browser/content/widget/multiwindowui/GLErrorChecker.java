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
            if (error == GLES20.GL_NO_ERROR) {
                break;
            }
            rv = true;
            if (log) {
                StringBuilder message = new StringBuilder().append(op != null ? op + " :" : "").append(" glError ");
                Log.e(TAG, message.append(error).toString());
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
        if (error != GLES20.GL_NO_ERROR) {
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
     * @param arg1   first string format argument
     */
    public static void checkGlError(String format, int arg1) {
        // The message is formatted only when an error occurred, so the success path does no
        // String.format.
        int error = glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String formatted = String.format(format, arg1);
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
     * @param arg1   first string format argument
     * @param arg2   second string format argument
     */
    public static void checkGlError(String format, int arg1, int arg2) {
        int error = glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String formatted = String.format(format, arg1, arg2);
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
     * @param arg1   first string format argument
     * @param arg2   second string format argument
     * @param arg3   third string format argument
     */
    public static void checkGlError(String format, int arg1, int arg2, int arg3) {
        int error = glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String formatted = String.format(format, arg1, arg2, arg3);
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
     * @param arg1   first string format argument
     * @param arg2   second string format argument
     */
    public static void checkGlError(String format, String arg1, int arg2) {
        int error = glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String formatted = String.format(format, arg1, arg2);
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
     * @param arg1   first string format argument
     * @param arg2   second string format argument
     */
    public static void checkGlError(String format, String arg1, String arg2) {
        int error = glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String formatted = String.format(format, arg1, arg2);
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
        // Other errors are logged and consumed. On GL_OUT_OF_MEMORY, which throwExceptionOnGLError
        // also treats as out of memory, the rest are drained and it throws. Returns normally once
        // the errors run out without a GL_OUT_OF_MEMORY.
        while (true) {
            int error = glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                String err = op + " : glError " + error;
                Log.e(TAG, err);
                if (error == GLES20.GL_OUT_OF_MEMORY) {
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
            if (errorCode == GLES20.GL_NO_ERROR) {
                break;
            }
            switch (errorCode) {
                case GLES20.GL_OUT_OF_MEMORY:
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
