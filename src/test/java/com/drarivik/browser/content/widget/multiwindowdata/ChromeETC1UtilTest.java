/*
 * Tests reading PKM texture files through ChromeETC1Util, covering header checks, copying the data
 * into a buffer, and a pool of recycled buffers that only serves reads of the same data size. The
 * input files are written with the platform ETC1Util, so they carry its standard 16-byte header.
 * The pool size is static, so tearDown puts it back after each test.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.opengl.ETC1Util;
import android.opengl.ETC1Util.ETC1Texture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChromeETC1UtilTest {
    @After
    public void tearDown() {
        // setByteBufferCacheSize changes static state, so the active size is restored for the next
        // test.
        ChromeETC1Util.setByteBufferCacheSize(ChromeETC1Util.CACHE_ACTIVE_SIZE);
    }

    /** A PKM file of that size whose data bytes count up from 0. */
    private static byte[] pkm(int width, int height) throws IOException {
        // ETC1 uses 8 bytes per 4x4 block, so 8x4 gives 2 blocks, or 16 bytes, and 128x80 gives
        // 640 blocks, or 5120 bytes.
        byte[] data = new byte[(width / 4) * (height / 4) * 8];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ETC1Util.writeTexture(
                new ETC1Texture(width, height, ByteBuffer.allocateDirect(data.length).put(data)
                        .position(0)), out);
        return out.toByteArray();
    }

    private static ETC1Texture read(byte[] pkm) throws IOException {
        return ChromeETC1Util.createTexture(new ByteArrayInputStream(pkm));
    }

    @Test
    public void recycledBuffersAreReusedByExactSizeUpToThePoolSize() throws Exception {
        byte[] small = pkm(8, 4);
        // 5120 bytes of data: read in two chunks.
        byte[] large = pkm(128, 80);
        ETC1Texture a = read(large);
        assertEquals(128, a.getWidth());
        assertEquals(80, a.getHeight());
        byte[] data = new byte[5120];
        a.getData().get(data);
        // Skipping the 16 header bytes, the rest of the file must equal the texture data.
        assertArrayEquals(Arrays.copyOfRange(large, 16, large.length), data);

        ChromeETC1Util.recycleTexture(a);
        ETC1Texture b = read(large);
        // A recycled buffer is handed to the next read with the same data size.
        assertSame(a.getData(), b.getData());
        ETC1Texture c = read(small);
        // The small file needs only 16 bytes, so it gets a buffer of its own.
        assertNotSame(b.getData(), c.getData());

        // A pool of one keeps the buffer returned last.
        ChromeETC1Util.recycleTexture(b);
        ChromeETC1Util.recycleTexture(c);
        // Recycling c replaced b's buffer in the pool, so the next large read allocates a new
        // buffer.
        assertNotSame(b.getData(), read(large).getData());
        ChromeETC1Util.setByteBufferCacheSize(0);
        // Setting the size to 0 empties the pool, so even c's size is not reused.
        assertNotSame(c.getData(), read(small).getData());
    }

    @Test
    public void shortHeaderBadMagicAndTruncatedDataAreRejected() throws Exception {
        byte[] file = pkm(8, 4);
        IOException shortHeader = assertThrows(IOException.class,
                () -> read(Arrays.copyOf(file, 10)));
        assertEquals("Unable to read PKM file header.", shortHeader.getMessage());

        byte[] badMagic = file.clone();
        // Byte 2 lies in the magic at the start of the header.
        badMagic[2] = 'X';
        assertEquals("Not a PKM file.",
                assertThrows(IOException.class, () -> read(badMagic)).getMessage());

        assertEquals("Unable to read PKM file data.", assertThrows(IOException.class,
                () -> read(Arrays.copyOf(file, 16 + 5))).getMessage());
    }
}
