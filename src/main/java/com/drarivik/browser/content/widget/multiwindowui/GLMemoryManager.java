package com.drarivik.browser.content.widget.multiwindowui;

import android.opengl.GLES20;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * Helpers to handle allocation/deallocation of GL resources that are encoded in an int and cannot
 * be garbage collected. When no valid EGL context is current, textures to delete are queued and
 * deleted later once a context is available.
 */
public class GLMemoryManager {
	/**
	 * Read once per class load, so the thread checks below cost nothing when assertions are
	 * disabled.
	 */
	private static final boolean assertionsOff = !GLMemoryManager.class.desiredAssertionStatus();

	/**
	 * Shared by all callers and not synchronized, so only the GL thread may touch it; the
	 * assertions check this in debug builds.
	 */
	private static ArrayList<Integer> sTexturesToDestroy = new ArrayList<Integer>();

	/**
	 * Call only from GL thread. Collects all the textures that are queued for deletion and
	 * invokes a glDeleteTextures.
	 * We check that we have a valid GL context, otherwise glDeleteTextures will crash.
	 */
	public static void flushPendingTextures() {
		if (!assertionsOff && !ThreadCheck.gl()) {
			throw new AssertionError("GL thread expected");
		}

		// With no current context the queue is left as is, and an empty queue skips the GL call.
		if (isEglContextValid() && !sTexturesToDestroy.isEmpty()) {
			int[] toDelete = new int[sTexturesToDestroy.size()];
			for (int i = 0; i < toDelete.length; i++) {
				toDelete[i] = sTexturesToDestroy.get(i);
			}
			GLES20.glDeleteTextures(toDelete.length, toDelete, 0);
			// Cleared only after the delete call, so each queued id is passed to GL exactly once.
			sTexturesToDestroy.clear();
		}
	}

	/**
	 * Call only from GL thread.
	 * If we have a valid GL context, flush pending textures.
	 * Delete the requested textures.
	 * Otherwise, queue texture for future deletion.
	 */
	public static void glDeleteTextures(int n, int[] textures, int offset) {
		if (!assertionsOff && !ThreadCheck.gl()) {
			throw new AssertionError("GL thread expected");
		}

		if (isEglContextValid()) {
			// Queued ids are released before this batch whenever a context is current.
			flushPendingTextures();
			GLES20.glDeleteTextures(n, textures, offset);
		} else {
			// queue for textures for future deletion
			for (int i = offset; i < n + offset && i < textures.length; ++i) {
				// Indices past the array end are skipped, so an n larger than the array queues
				// only the ids that exist.
				sTexturesToDestroy.add(textures[i]);
			}
		}
	}

	/**
	 * Call only from GL thread.
	 * If we have a valid GL context, flush pending textures.
	 * Call glGenTextures.
	 * Otherwise, set textures to the default 0.
	 * Returns true if glGenTextures is called.
	 */
	public static boolean glGenTextures(int n, int[] textures, int offset) {
		if (!assertionsOff && !ThreadCheck.gl()) {
			throw new AssertionError("GL thread expected");
		}

		boolean generated;
		if (isEglContextValid()) {
			flushPendingTextures();
			GLES20.glGenTextures(n, textures, offset);
			generated = true;
		} else {
			generated = false;
			for (int i = offset; i < n + offset && i < textures.length; ++i) {
				// Zero marks no texture; callers can test the return value or these slots.
				textures[i] = 0;
			}
		}
		return generated;
	}


	private static boolean isEglContextValid() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// Only checks that some context is current on this thread.
		return egl.eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT;
	}

}
