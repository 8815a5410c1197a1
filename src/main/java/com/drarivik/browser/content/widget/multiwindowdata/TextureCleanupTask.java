/*
 * A LeakDetector cleanup action that deletes, on the GL thread, the one GL texture name captured
 * at construction.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import com.drarivik.browser.content.widget.kutilities.LeakDetector;
import com.drarivik.browser.content.widget.multiwindowui.GLErrorChecker;
import com.drarivik.browser.content.widget.multiwindowui.GLMemoryManager;
import com.drarivik.browser.content.widget.multiwindowui.ThreadCheck;

class TextureCleanupTask implements LeakDetector.CleanupTask<Integer> {

    private int mTextureId;

    private static final boolean assertionsDisabled = !TextureCleanupTask.class.desiredAssertionStatus();

    TextureCleanupTask(int id) {
        mTextureId = id;
    }

    @Override
    public void cleanup(Integer resourceId) {
        // The resourceId argument is not used; the name given to the constructor is deleted, and
        // the thread is asserted only when assertions are enabled.
        if (assertionsDisabled || ThreadCheck.gl()) {
            int[] textures = new int[1];
            textures[0] = mTextureId;
            GLMemoryManager.glDeleteTextures(1, textures, 0);
            GLErrorChecker.checkGlError("glDeleteTextures");
            return;
        }
        throw new AssertionError("GL thread expected");
    }
}
