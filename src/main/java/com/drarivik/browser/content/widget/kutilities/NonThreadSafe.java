package com.drarivik.browser.content.widget.kutilities;

/**
 * Remembers the thread an object is bound to and reports whether calls happen on it.
 */
public class NonThreadSafe {
    private Long mThreadId = null;

    public NonThreadSafe() {
        ensureThreadIdAssigned();
    }

    private void ensureThreadIdAssigned() {
        if (mThreadId == null) {
            mThreadId = Thread.currentThread().getId();
        }
    }

    /**
     * Rebinds to the calling thread if detached, so the first call after detachFromThread returns
     * true.
     */
    public boolean calledOnValidThread() {
        synchronized (this) {
            ensureThreadIdAssigned();
            return mThreadId.equals(Thread.currentThread().getId());
        }
    }

    public void detachFromThread() {
        synchronized (this) {
            mThreadId = null;
        }
    }
}
