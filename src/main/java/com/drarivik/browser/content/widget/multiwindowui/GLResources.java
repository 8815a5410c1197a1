/*
 * Decodes drawable resources into ARGB_8888 bitmaps, either on the calling thread or ahead of time
 * on an AsyncTask kept per resource id. preloadBitmap starts at most one task per id; getBitmap
 * takes that task out of the map and uses its result when possible, otherwise it decodes directly.
 * Failed loads yield null.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.InflateException;

import com.drarivik.browser.content.widget.ChromeNotificationCenter;

public class GLResources {
	private static final String TAG = GLResources.class.getName();
	private static final Bitmap.Config sBitmapConfig = Bitmap.Config.ARGB_8888;
	/**
	 * Pending preload tasks keyed by resource id; an entry lives from preloadBitmap until
	 * getBitmap consumes it.
	 */
	private final SparseArray<AsyncTask<Void, Void, Bitmap>> mBitmapLoaders;

	public GLResources() {
		mBitmapLoaders = new SparseArray<AsyncTask<Void, Void, Bitmap>>();
	}

	/**
	 * Load a resource bitmap in the ARGB_8888 config.
	 * On out of memory or inflate errors, null is returned.
	 */
	public static Bitmap loadBitmap(final Resources res, final int resId) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = sBitmapConfig;
			Bitmap decoded = BitmapFactory.decodeResource(res, resId, options);
			// A null result from decodeResource throws here and falls to the generic catch, so the
			// method returns null.
			if (decoded.getConfig() == sBitmapConfig) {
				return decoded;
			}
			// Other configs are redrawn onto a new ARGB_8888 bitmap, and the decoded copy is then
			// recycled.
			bitmap = Bitmap.createBitmap(decoded.getWidth(),
					decoded.getHeight(), sBitmapConfig);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(decoded, 0.0F, 0.0F, null);
			decoded.recycle();
			return bitmap;
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "OutOfMemoryError while trying to load resource.");
			// The error may strike after the copy was allocated, so it is recycled before
			// returning null.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			ChromeNotificationCenter
					.broadcastImmediateNotification(49);
			return null;
		} catch (InflateException e) {
			Log.w(TAG, "InflateException while trying to load resource.");
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			ChromeNotificationCenter
					.broadcastImmediateNotification(49);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "Unable to load bitmap", e);
			if (bitmap != null) {
				bitmap.recycle();
			}
			return null;
		}
	}

	/**
	 * If a preloader is pending, wait for it to finish and then return the
	 * result. Otherwise, load directly.
	 */
	public Bitmap getBitmap(final Context context, final int id) {
		Bitmap bitmap = null;
		AsyncTask<Void, Void, Bitmap> task = mBitmapLoaders.get(id);
		if (task != null) {
			// Removed first so the id can be preloaded again later.
			mBitmapLoaders.remove(id);
			try {
				// cancel(false) fails for a task that has already finished, and only then is its
				// bitmap read; a task that was cancelled is dropped and the resource is decoded
				// below.
				if (!task.cancel(false)) {
					bitmap = task.get();
				}
			} catch (Exception e) {
				// Something went wrong with cancellation or reading the result.
				// Just load from resources directly below.
			}
		}

		if (bitmap == null) {
			Resources res = context.getResources();
			bitmap = loadBitmap(res, id);
		}

		return bitmap;
	}

	/**
	 * Load a resource asynchronously.
	 */
	public void preloadBitmap(final Context context, final int id) {
		final Resources res = context.getResources();
		// A second preload of the same id is ignored while its task is still stored.
		if (mBitmapLoaders.get(id) != null)
			return;

		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return loadBitmap(res, id);
			}
		};
		task.execute();
		mBitmapLoaders.put(id, task);
	}
}
