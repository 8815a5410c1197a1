/*
 * Hands a SurfaceTexture from the UI thread to the GL thread and keeps it attached to one GL
 * texture name for drawing. The UI thread posts a texture through onNewSurfaceTexture into an
 * atomic slot and moves a four-value state to ATTACH_PENDING, or from ATTACHED to DETACH_PENDING
 * when it posts null. The GL thread acts on that state lazily: isAvailable, called from bind,
 * first attaches any pending texture and then completes any pending detach, and bind then latches
 * the newest frame. Each public method that changes state synchronizes on this object, so UI-side
 * and GL-side transitions never interleave.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.drarivik.browser.content.widget.TabThumbnailProvider;
import com.drarivik.browser.content.widget.multiwindowui.GLErrorChecker;
import com.drarivik.browser.content.widget.multiwindowui.GLMemoryManager;
import com.drarivik.browser.content.widget.multiwindowui.ThreadCheck;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.chromium.content.browser.ChromeView;
import org.chromium.content.browser.SurfaceTextureSwapConsumer;

/**
 * Owns a SurfaceTexture connected to SurfaceTextureSwapConsumer.
 * Creation, deletion and GL attach/detach of textures only occur on the GL thread.
 * attachSurfaceTextureToUI, detachSurfaceTextureFromUI and onNewSurfaceTexture are only allowed from the UI thread.
 */
public class GLViewTextureOnGLThread extends GLViewTexture
        implements ChromeView.ExternalSurfaceTextureOwner {

    /**
     * The thread checks below run only when assertions are enabled for this class; otherwise the
     * condition short-circuits and nothing is checked.
     */
    private static final boolean assertionsDisabled = !GLViewTextureOnGLThread.class.desiredAssertionStatus();

    private SurfaceTexture         mSurfaceTexture;
    /**
     * Single GL texture name the SurfaceTexture is attached to; 0 means no name is allocated, and
     * isAvailable reports false then.
     */
    private int[]                  mTextures = new int[1];

    /**
     * Hand-off slot from the UI thread: a posted texture waits here until attachSurfaceTexture
     * takes it with getAndSet(null) on the GL thread.
     */
    private final AtomicReference<SurfaceTexture> mSurfaceTextureToBeAttachedOnGL;

    /**
     * UI-side calls only move this to ATTACH_PENDING or DETACH_PENDING, and the GL thread
     * completes them to ATTACHED or DETACHED; compareAndSet is used so a transition fires only
     * from the expected state.
     */
    private final AtomicInteger    mSurfaceTextureGLState;
    private static final int ATTACHED = 2;
    private static final int ATTACH_PENDING = 1;
    private static final int DETACHED = 0;
    private static final int DETACH_PENDING = 3;

    /**
     * Set by onNewSurfaceTexture or onSurfaceTextureIsReady; bind refuses to draw until it is
     * true, even when a texture is attached.
     */
    private final AtomicBoolean    mSurfaceTextureIsReady;

    /**
     * Starts DETACHED with nothing posted and not ready.
     */
    protected GLViewTextureOnGLThread(TabThumbnailProvider tabThumbnailProvider) {
        super(tabThumbnailProvider);

        mSurfaceTextureToBeAttachedOnGL  = new AtomicReference<SurfaceTexture>(null);
        mSurfaceTextureGLState           = new AtomicInteger(DETACHED);
        mSurfaceTextureIsReady           = new AtomicBoolean(false);
    }

    protected SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /* Call on GL thread only */
    public boolean isAvailable() {
        synchronized (this) {
            if (assertionsDisabled || ThreadCheck.gl()) {
            } else {
                throw new AssertionError("GL thread expected");
            }
            // Applies whichever request the UI thread left pending; passing false means a pending
            // detach deletes the texture name but keeps mSurfaceTexture and does not detach it
            // from the GL context.
            attachSurfaceTexture();
            detachSurfaceTexture(false);
            return mSurfaceTexture != null && mTextures[0] != 0 && mSurfaceTextureIsReady.get();
        }
    }

    // Available on the UI thread only while the surface texture is fully detached from GL
    public boolean isAvailableOnUIThread() {
        return super.isAvailableOnUIThread() && mSurfaceTextureGLState.get() == DETACHED;
    }

    /* Call on GL thread only */
    public boolean detachSurfaceTextureFromGL() {
        boolean detached = true;
        synchronized (this) {
            if (assertionsDisabled || ThreadCheck.gl()) {
            } else {
                throw new AssertionError("GL thread expected");
            }
            // An attach that never reached GL is simply cancelled and counts as detached.
            // Otherwise an attached texture is marked DETACH_PENDING and detached from the context
            // at once; if the state was already DETACHED, detachSurfaceTexture returns false and
            // so does this method.
            if (!mSurfaceTextureGLState.compareAndSet(ATTACH_PENDING, DETACHED)) {
                mSurfaceTextureGLState.compareAndSet(ATTACHED, DETACH_PENDING);
                detached = detachSurfaceTexture(true);
            }
        }
        return detached;
    }

    public void detachSurfaceTextureFromUI() {
        synchronized (this) {
            if (assertionsDisabled || ThreadCheck.ui()) {
            } else {
                throw new AssertionError("UI thread expected");
            }
            // Registers this object as the provider's surface texture owner;
            // attachSurfaceTextureToUI clears it again.
            this.mTabThumbnailProvider.setSurfaceTextureOwner(this);
        }
    }

    public void attachSurfaceTextureToUI() {
        synchronized (this) {
            if (assertionsDisabled || ThreadCheck.ui()) {
            } else {
                throw new AssertionError("UI thread expected");
            }
            // A pending attach is cancelled first; the owner is cleared only when GL holds
            // nothing, so an ATTACHED or DETACH_PENDING texture keeps this object registered.
            mSurfaceTextureGLState.compareAndSet(ATTACH_PENDING, DETACHED);
            if (mSurfaceTextureGLState.get() == DETACHED) {
                this.mTabThumbnailProvider.setSurfaceTextureOwner(null);
            }
        }
    }

    /* Call on UI thread only */
    public void onNewSurfaceTexture(SurfaceTexture newSurfaceTexture, boolean isReady) {
        synchronized (this) {
            if (assertionsDisabled || ThreadCheck.ui()) {
            } else {
                throw new AssertionError("UI thread expected");
            }
            // A null post still overwrites the slot, dropping an attach not yet taken by GL; if
            // the state was ATTACH_PENDING it stays so, and attachSurfaceTexture then finds the
            // slot empty and falls back to DETACHED.
            this.mSurfaceTextureToBeAttachedOnGL.set(newSurfaceTexture);
            if (newSurfaceTexture != null) {
                this.mSurfaceTextureIsReady.set(isReady);
                this.mSurfaceTextureGLState.set(ATTACH_PENDING);
            } else {
                this.mSurfaceTextureGLState.compareAndSet(ATTACHED, DETACH_PENDING);
            }
        }
    }

    /* Call on GL thread only */
    public boolean bind() {
        boolean bound = false;
        synchronized (this) {
            // isAvailable re-enters this monitor, which Java allows, and asserts the GL thread. A
            // RuntimeException from updateTexImage or checkGlError is caught and leaves bound
            // false.
            if (isAvailable()) {
                try {
                    this.mSurfaceTexture.updateTexImage();
                    this.mTabThumbnailProvider.onSurfaceTextureUpdated();
                    GLErrorChecker.checkGlError("updateTexImage");
                    // Filtering is set on the external OES target, which updateTexImage has just
                    // bound to this texture name.
                    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                            GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                            GLES20.GL_LINEAR);
                    bound = true;
                } catch (RuntimeException e) {
                    Log.w(TAG, "bind failed because updateTexImage failed");
                }
            } else Log.w(TAG, "bind skipped because is not available");
        }
        return bound;
    }

    private void attachSurfaceTexture() {
        if (mSurfaceTextureGLState.get() != ATTACH_PENDING) {
            return;
        }

        // Taking the value empties the slot, so each posted texture is consumed once.
        SurfaceTexture surfaceTextureToAttach = mSurfaceTextureToBeAttachedOnGL.getAndSet(null);
        if (surfaceTextureToAttach == null) {
            mSurfaceTextureGLState.compareAndSet(ATTACH_PENDING, DETACHED);
            return;
        }

        // Re-posting the texture that is already attached with a live name needs no GL work.
        if (mSurfaceTexture == surfaceTextureToAttach && mTextures[0] != 0) {
            mSurfaceTextureGLState.compareAndSet(ATTACH_PENDING, ATTACHED);
            return;
        }

        // Deletes the old name but keeps the old texture referenced and attached to the context;
        // mSurfaceTexture is replaced only once the new attach succeeds.
        if (mSurfaceTexture != null) {
            detachSurfaceTextureInternal(false);
        }

        if (surfaceTextureToAttach != null) {
            if (mTextures[0] == 0) {
                GLMemoryManager.glGenTextures(1, mTextures, 0);
                GLErrorChecker.checkGlError("glGenTextures");
            }
            if (mTextures[0] != 0) {
                try {
                    SurfaceTextureSwapConsumer.attachToGLContext(surfaceTextureToAttach, mTextures[0]);
                    mSurfaceTexture = surfaceTextureToAttach;
                } catch (RuntimeException e) {
                    Log.w(TAG, "GLViewTextureOnGLThread: attachToGLContext failed");
                }
            }
        }

        // When the new texture did not attach to a name, the request is put back. compareAndSet(
        // null, ...) keeps a newer texture posted meanwhile from the UI thread.
        if (mSurfaceTexture != surfaceTextureToAttach || mTextures[0] == 0) {
            detachSurfaceTextureInternal(false);
            this.mSurfaceTextureToBeAttachedOnGL.compareAndSet(null, surfaceTextureToAttach);
        } else {
            mSurfaceTextureGLState.compareAndSet(ATTACH_PENDING, ATTACHED);
        }
    }

    /**
     * Returns true only when it completed a DETACH_PENDING request, after which the state is
     * DETACHED.
     */
    private boolean detachSurfaceTexture(boolean detachFromGL) {
        if (assertionsDisabled || ThreadCheck.gl()) {
        } else {
            throw new AssertionError("GL thread expected");
        }
        if (mSurfaceTextureGLState.get() != DETACH_PENDING) {
            return false;
        }
        detachSurfaceTextureInternal(detachFromGL);
        mSurfaceTextureGLState.compareAndSet(DETACH_PENDING, DETACHED);
        return true;
    }

    /**
     * Always deletes the texture name; only with detachFromGL does it detach the SurfaceTexture
     * from the GL context and drop the reference, and an error from that detach is logged and
     * ignored so cleanup still completes.
     */
    private void detachSurfaceTextureInternal(boolean detachFromGL) {
        if (assertionsDisabled || ThreadCheck.gl()) {
            if (mTextures[0] != 0) {
                GLMemoryManager.glDeleteTextures(1, mTextures, 0);
                GLErrorChecker.checkGlError("glDeleteTextures");
                mTextures[0] = 0;
            }
            if (mSurfaceTexture != null && detachFromGL) {
                try {
                    SurfaceTextureSwapConsumer.detachFromGLContext(mSurfaceTexture);
                } catch (RuntimeException e) {
                    Log.i(TAG, "detachSurfaceTexture detachFromGLContext -> ignore error");
                }
                mSurfaceTexture = null;
            }
            return;
        }
        throw new AssertionError("GL thread expected");
    }

    public static boolean isSupported() {
        return SurfaceTextureSwapConsumer.isSupported();
    }

    /**
     * Lets bind draw once a texture is attached; unlike the other UI-side methods it asserts no
     * thread.
     */
    public void onSurfaceTextureIsReady() {
        synchronized (this) {
            mSurfaceTextureIsReady.set(true);
        }
    }
}
