package com.drarivik.browser.content.widget.multiwindowui;

import android.util.Log;

import com.drarivik.browser.content.widget.kutilities.NonThreadSafe;

import java.util.concurrent.atomic.AtomicReference;

import org.chromium.content.browser.ThreadUtils;

/**
 * Contains static methods used to track current thread context.
 */
public class ThreadCheck {
    private static AtomicReference<NonThreadSafe> sGLCheck = new AtomicReference<NonThreadSafe>();

    /**
     * Returns true if current thread is GL thread, false otherwise.
     */
    public static boolean gl() {
        NonThreadSafe gl = sGLCheck.get();
        // Until glReset() has run, any thread passes the GL check.
        return (gl != null) ? gl.calledOnValidThread() : true;
    }

    /**
     * Logs an error to logcat and returns false if the receiver is not on the GL thread.
     */
    public static boolean glLog() {
        if (!gl()) {
            android.util.Log.e("ThreadCheck", "GL thread expected", new Exception());
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Resets GL thread to current thread.
     */
    public static void glReset() {
        // compareAndSet keeps a single instance if two threads race; the losing thread's instance
        // is dropped.
        if (sGLCheck.get() == null) {
            NonThreadSafe created = new NonThreadSafe();
            created.detachFromThread();
            created.calledOnValidThread();
            sGLCheck.compareAndSet(null, created);
        }
        // This re-reads the stored instance, so the detach and check below run on whichever
        // instance won, even if it was just created here.
        NonThreadSafe gl = sGLCheck.get();
        if (gl != null) {
            gl.detachFromThread();
            gl.calledOnValidThread();
        }
    }

    /**
     * Convenience function; returns result of @see uiLog() when true is passed and @see glLog()
     * when false is passed.
     */
    public static boolean owner(boolean uiThread) {
        // true selects the UI-thread check, false selects the GL-thread check.
        return uiThread ? uiLog() : glLog();
    }

    /**
     * Returns true if current thread is application UI thread, false otherwise.
     */
    public static boolean ui() {
        return ThreadUtils.runningOnUiThread();
    }

    /**
     * Logs an error to logcat and returns false if current thread is not application UI thread.
     */
    public static boolean uiLog() {
        if (!ui()) {
            android.util.Log.e("ThreadCheck", "UI thread expected", new Exception());
            return false;
        }
        else {
            return true;
        }
    }
}
