/*
 * Turns a Bitmap, set directly or loaded from a resource id, into a 2D GL texture on the first
 * bind. The bitmap stays in CPU memory until loadGLTexture uploads and recycles it, after which
 * only the texture name remains. confirmTextureDataIsLoadedOrLoad reloads the resource
 * synchronously, while confirmTextureDataIsLoadedOrPostLoadRequest asks the host to load it and
 * answer through setBitmap or loadRequestAbandoned, with mReloadRequestPending keeping a second
 * request from being posted while one is outstanding. Textures with live GL names are registered
 * in a static LeakDetector and removed again in cleanup.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.drarivik.browser.content.widget.kutilities.LeakDetector;
import com.drarivik.browser.content.widget.kutilities.NonThreadSafe;
import com.drarivik.browser.content.widget.multiwindowdata.GLTexture;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

/**
 * Represent Bitmap/Texture on the GPU
 *
 * Lifecycle management helper for our Bitmap/Texture that lives on GPU.
 */
public class GLBitmapTexture implements GLBitmapRequester, GLTexture {
    /**
     * Marks that no resource id has been set; the confirm methods assert against it.
     */
    private static final int INVALID_RESOURCE_ID = -1;
    /**
     * Tracks textures holding live GL names, keyed by resource id, from upload until cleanup.
     */
    private static final LeakDetector<GLBitmapTexture, Integer> sLeakDetector = new LeakDetector<GLBitmapTexture, Integer>();
    private static final String TAG = "GLBitmapTexture";
    /**
     * Width and height come from the last non-null bitmap and survive after that bitmap is
     * recycled.
     */
    public float width;
    public float height;
    /**
     * One-element array for glGenTextures; 0 means no GL texture exists.
     */
    private final int[] mTextures;
    private Bitmap mBitmap;
    private int mResourceId;
    private final boolean mLinearFiltering;
    private final AtomicBoolean mReloadRequestPending;
    /**
     * Thread checker for the GL texture; cleanup checks it before deleting the name.
     */
    private final NonThreadSafe nonThreadSafe;

    private static final boolean assertionsDisabled = !GLBitmapTexture.class.desiredAssertionStatus();

    public GLBitmapTexture() {
        this(true);
    }

    public GLBitmapTexture(boolean linearFiltering) {
        this.mReloadRequestPending = new AtomicBoolean(false);
        this.mResourceId = INVALID_RESOURCE_ID;
        this.mTextures = new int[1];
        this.mTextures[0] = 0;
        this.mLinearFiltering = linearFiltering;
        this.nonThreadSafe = new NonThreadSafe();
        // Detached at construction so the creating thread is not the one checked.
        this.nonThreadSafe.detachFromThread();
    }

    /**
     * Recycles any previous bitmap that was never uploaded before taking the new one; null clears
     * the bitmap but leaves width and height at their old values.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.mBitmap != null) {
            this.mBitmap.recycle();
            this.mBitmap = null;
        }
        this.mBitmap = bitmap;
        if (bitmap != null) {
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }
    }

    public void loadGLTexture() {
        // Rebinds the thread checker on every call, so the thread that uploads is the one cleanup
        // later checks against.
        this.nonThreadSafe.detachFromThread();
        this.nonThreadSafe.calledOnValidThread();

        // Does nothing without a pending bitmap, so bind calls after the upload skip straight to
        // binding.
        if (mBitmap != null) {
            // A pending bitmap alongside a live name means the next glGenTextures would overwrite
            // and lose that name; this is logged and asserts.
            if (this.mTextures[0] != 0) {
                Log.e(TAG, "Texture leaked");
                if (!assertionsDisabled) {
                    throw new AssertionError();
                }
            }
            // If GLMemoryManager refuses the allocation, the bitmap is kept for a later bind.
            if (GLMemoryManager.glGenTextures(1, this.mTextures, 0)) {
                GLErrorChecker.checkGlError("glGenTextures");
                if (this.mTextures[0] != 0) {
                    // Registered under the stored resource id, which stays -1 for bitmaps set
                    // directly.
                    sLeakDetector.addObject(this, mResourceId);
                    GLES20.glBindTexture(GL10.GL_TEXTURE_2D, this.mTextures[0]);
                    GLErrorChecker.checkGlError("glBindTexture");
                    GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, this.mLinearFiltering ? GL10.GL_LINEAR : GL10.GL_NEAREST);
                    GLES20.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, this.mLinearFiltering ? GL10.GL_LINEAR : GL10.GL_NEAREST);
                    GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.mBitmap, 0);
                    GLErrorChecker.checkGlError("texImage2D");
                    // The pixels now live on the GPU, so the CPU copy is released and
                    // wasDataLoadedCorrectly relies on the texture name.
                    this.mBitmap.recycle();
                    this.mBitmap = null;
                }
            }
        }
    }

    /**
     * Loads synchronously and remembers the id so confirm calls can reload it later; returns false
     * if GLResources gave no bitmap. With assertions enabled it rejects a pending posted load or
     * an invalid id.
     */
    public boolean setBitmap(Context context, GLResources resources, int id) {
        if (assertionsDisabled || !this.mReloadRequestPending.get()) {
            if (assertionsDisabled || id != INVALID_RESOURCE_ID) {
                setBitmap(resources.getBitmap(context, id));
                this.mResourceId = id;
                return this.mBitmap != null;
            }
            throw new AssertionError("setBitmap called on GLBitmapTexture with an INVALID_RESOURC_ID");
        }
        throw new AssertionError("setBitmap called on GLBitmapTexture while still waiting on pending load request");
    }

    public void loadRequestAbandoned() {
        // Clears the outstanding flag so a later confirm call can post again; with assertions
        // enabled it rejects a call when nothing was pending.
        boolean wasPending = this.mReloadRequestPending.compareAndSet(true, false);
        if (!assertionsDisabled && !wasPending) {
            throw new AssertionError("loadRequestAbandoned is called while no load request pending");
        }
    }

    /**
     * Uploads a pending bitmap first, so the first bind after setBitmap creates the texture;
     * returns false when there is neither a name nor an uploadable bitmap.
     */
    public boolean bind() {
        loadGLTexture();
        if (this.mTextures[0] != 0) {
            GLES20.glBindTexture(GL10.GL_TEXTURE_2D, this.mTextures[0]);
            GLErrorChecker.checkGlError("glBindTexture");
        }
        return this.mTextures[0] != 0;
    }

    public boolean wasDataLoadedCorrectly() {
        // True while either the uploaded texture or a not-yet-uploaded bitmap exists.
        return this.mTextures[0] != 0 || this.mBitmap != null;
    }

    public boolean confirmTextureDataIsLoadedOrLoad(Context context, GLResources resources) {
        if (!assertionsDisabled && this.mResourceId == INVALID_RESOURCE_ID) {
            throw new AssertionError("confirmTextureDataIsLoadedOrLoad called with no ressourceId specified");
        } else if (assertionsDisabled || context != null) {
            // Short-circuits: the resource is reloaded only when neither texture nor bitmap is
            // present, for example after cleanup.
            return wasDataLoadedCorrectly() || setBitmap(context, resources, this.mResourceId);
        } else {
            throw new AssertionError("confirmTextureDataIsLoadedOrLoad called with a null context");
        }
    }

    public void confirmTextureDataIsLoadedOrPostLoadRequest(GLLayoutHost host) {
        if (!assertionsDisabled && this.mResourceId == INVALID_RESOURCE_ID) {
            throw new AssertionError("confirmTextureDataIsLoadedOrLoad called with no ressourceId specified");
        } else if (assertionsDisabled || host != null) {
            // compareAndSet(false, true) lets only the first caller post; later callers return
            // until loadRequestAbandoned resets the flag.
            if (!wasDataLoadedCorrectly() && this.mReloadRequestPending.compareAndSet(false, true)) {
                host.postLoadBitmapFromResource(this, this.mResourceId);
            }
        } else {
            throw new AssertionError("confirmTextureDataIsLoadedOrLoad called with a null host");
        }
    }

    /**
     * Releases both the GPU and CPU copies. A call on the wrong thread asserts when assertions are
     * enabled, otherwise it is logged and the delete still proceeds; the checker is then detached
     * so the next upload may bind to any thread.
     */
    public void cleanup() {
        if (this.mTextures[0] != 0) {
            if (!this.nonThreadSafe.calledOnValidThread()) {
                if (!assertionsDisabled) {
                    throw new AssertionError();
                }
                Log.e(TAG, "cleanup called on invalid thread");
            }
            GLMemoryManager.glDeleteTextures(1, this.mTextures, 0);
            GLErrorChecker.checkGlError("glDeleteTextures");
            this.mTextures[0] = 0;
        }
        if (this.mBitmap != null) {
            this.mBitmap.recycle();
            this.mBitmap = null;
        }
        sLeakDetector.removeObject(this);
        this.nonThreadSafe.detachFromThread();
    }

}
