/*
 * Cache of thumbnail textures looked up by integer id, with pinning, listeners for texture
 * changes, visible-id updates, and attaching or detaching surface textures between the GL and UI
 * threads.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import java.util.List;

public interface GLThumbnailCache {
	void addTextureChangeListener(ThumbnailCache.TextureChangeListener listener);
	void blockGLThreadIfNeeded();
	void detachAllSurfaceTexturesFromGL();
	void detachAllSurfaceTexturesFromGL(int exceptId);
	int getMaximumCacheSize();
	GLOptimizedTexture getTexture(int id);
	GLOptimizedTexture getTexture(int id, boolean pin);
	GLViewTexture getViewTexture(int id);
	void postAttachAllSurfaceTexturesToUI();
	void removeTextureChangeListener(ThumbnailCache.TextureChangeListener listener);
	void unpinTexture(int id);
	void updateVisibleIds(List<Integer> visibleIds);

}
