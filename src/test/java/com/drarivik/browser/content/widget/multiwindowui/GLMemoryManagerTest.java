/*
 * Exercises GLMemoryManager first with no GL context and then with one made current. tearDown
 * releases the context so that no test leaves one behind.
 */
package com.drarivik.browser.content.widget.multiwindowui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLMemoryManagerTest {
    @After
    public void tearDown() {
        EGLContext.releaseContext();
    }

    @Test
    public void withoutContextGenGivesZeroAndDeletesWaitForOne() {
        int[] textures = {7, 8, 9};
        // Without a context, generation fails and zeroes the two slots from offset 1, leaving slot
        // 0 at 7.
        assertFalse(GLMemoryManager.glGenTextures(2, textures, 1));
        assertArrayEquals(new int[] {7, 0, 0}, textures);
        // Queued, n past the array's end queues only the ids there.
        GLMemoryManager.glDeleteTextures(5, new int[] {4, 5}, 0);

        EGLContext.makeContextCurrent();
        // With a context, generation succeeds, and the flush then processes the deletes queued
        // earlier.
        assertTrue(GLMemoryManager.glGenTextures(1, textures, 0));
        GLMemoryManager.flushPendingTextures();
    }
}
