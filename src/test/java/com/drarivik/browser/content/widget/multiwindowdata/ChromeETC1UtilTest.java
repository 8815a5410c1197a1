package com.drarivik.browser.content.widget.multiwindowdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.opengl.ETC1Util.ETC1Texture;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChromeETC1UtilTest {
    @Test
    public void poolReusesExactSizesKeepsTheNewestAndRejectsBadHeaders() throws Exception {
        Field field = ChromeETC1Util.class.getDeclaredField("mByteBufferCache");
        field.setAccessible(true);
        Object pool = field.get(null);
        Method getBuffer = pool.getClass().getDeclaredMethod("getBuffer", int.class);
        getBuffer.setAccessible(true);

        ByteBuffer older = ByteBuffer.allocateDirect(32);
        ByteBuffer newer = ByteBuffer.allocateDirect(32);
        newer.position(8);
        ChromeETC1Util.recycleTexture(new ETC1Texture(4, 4, older));
        ChromeETC1Util.recycleTexture(new ETC1Texture(4, 4, newer));
        ChromeETC1Util.recycleTexture(null);
        assertNotSame(newer, getBuffer.invoke(pool, 16));
        // Only one buffer is kept, the one returned last, rewound.
        assertSame(newer, getBuffer.invoke(pool, 32));
        assertEquals(0, newer.position());
        assertNotSame(older, getBuffer.invoke(pool, 32));

        ChromeETC1Util.setByteBufferCacheSize(2);
        ChromeETC1Util.recycleTexture(new ETC1Texture(4, 4, older));
        ChromeETC1Util.recycleTexture(new ETC1Texture(4, 4, newer));
        ChromeETC1Util.setByteBufferCacheSize(0);
        assertNotSame(older, getBuffer.invoke(pool, 32));
        ChromeETC1Util.setByteBufferCacheSize(ChromeETC1Util.CACHE_ACTIVE_SIZE);

        expectIOException(new byte[15], "Unable to read PKM file header.");
        expectIOException(new byte[16], "Not a PKM file.");
    }

    private static void expectIOException(byte[] input, String message) {
        try {
            ChromeETC1Util.createTexture(new ByteArrayInputStream(input));
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
