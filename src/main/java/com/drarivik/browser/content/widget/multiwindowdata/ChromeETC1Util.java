/*
 * Reads PKM-format ETC1 textures from a stream into direct byte buffers and takes those buffers
 * back into a small static pool when the textures are recycled, so later reads of the same size
 * can reuse them. Each public method locks on the class object, because createTexture fills the
 * shared static scratch array and header buffer and all three methods reach the shared pool. The
 * pool keeps at most a set number of buffers, starting at CACHE_ACTIVE_SIZE, and
 * setByteBufferCacheSize changes that limit.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import android.opengl.ETC1Util.ETC1Texture;

import com.drarivik.browser.content.widget.kutilities.LeakDetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

public class ChromeETC1Util
{

    /**
     * Starting limit of the pool, so by default only the most recently returned buffer is kept.
     */
    public static final int CACHE_ACTIVE_SIZE = 1;
    public static int CACHE_INACTIVE_SIZE;

    /**
     * Pool of direct buffers, reused only on an exact capacity match; recently returned buffers
     * sit at the head, so pruning from the tail drops the oldest returns first. Each method locks
     * on the pool itself.
     */
    private static class ByteBufferCache
    {

        private LinkedList<ByteBuffer> mCache;
        private int mSize;
        private static boolean DETECT_LEAKS = false;
        private LeakDetector<ByteBuffer, Integer> mLeakDetector;

        private ByteBufferCache()
        {
            mCache = new LinkedList<ByteBuffer>();
            mSize = CACHE_ACTIVE_SIZE;
            mLeakDetector = (DETECT_LEAKS ? new LeakDetector<ByteBuffer, Integer>()
                    : null);

        }

        // Reuses a cached buffer of exactly the requested capacity, otherwise
        // allocates a new one.
        private ByteBuffer getBuffer(int size)
        {
            synchronized (this)
            {
                for (int i = 0; i < mCache.size(); i++)
                {
                    ByteBuffer b = mCache.get(i);
                    // Only an exact capacity is reused, so a request for 8192 bytes never takes a
                    // 16384-byte buffer and the texture data fills the buffer exactly.
                    if (b.capacity() == size)
                    {
                        b = mCache.remove(i);
                        // A returned buffer was left at its end after being filled, so it is
                        // rewound before reuse.
                        b.position(0);
                        return b;
                    }
                }

                return ByteBuffer.allocateDirect(size);
            }
        }

        // Drops the least recently returned buffers beyond the cache size.
        private void prune()
        {
            synchronized (this)
            {
                // Example: with a limit of 1 and three cached buffers, the loop removes the last
                // buffer twice, leaving only the newest.
                for (; mCache.size() > mSize; mCache.removeLast())
                    ;
            }
        }

        private void returnBuffer(ByteBuffer b)
        {
            synchronized (this)
            {
                mCache.addFirst(b);
                prune();
            }
        }

        private void setSize(int size)
        {
            synchronized (this)
            {
                mSize = size;
                prune();
            }
        }

    }

    public ChromeETC1Util()
    {
    }

    public static ETC1Texture createTexture(InputStream input) throws IOException
    {
        synchronized (ChromeETC1Util.class)
        {
            // The header goes into the shared scratch array and is then copied into a direct
            // buffer, because the ETC1 header functions read from a buffer.
            int n = input.read(mIoBuffer, 0, android.opengl.ETC1.ETC_PKM_HEADER_SIZE);
            if (n != android.opengl.ETC1.ETC_PKM_HEADER_SIZE)
                throw new IOException("Unable to read PKM file header.");
            mHeaderBuffer.position(0);
            mHeaderBuffer.put(mIoBuffer, 0, android.opengl.ETC1.ETC_PKM_HEADER_SIZE).position(0);
            if (!android.opengl.ETC1.isValid(mHeaderBuffer))
                throw new IOException("Not a PKM file.");
            int width = android.opengl.ETC1.getWidth(mHeaderBuffer);
            int height = android.opengl.ETC1.getHeight(mHeaderBuffer);
            // The payload size is worked out from the header's width and height, not from how much
            // the stream holds.
            int dataSize = android.opengl.ETC1.getEncodedDataSize(width, height);
            ByteBuffer data = mByteBufferCache.getBuffer(dataSize).order(
                    java.nio.ByteOrder.nativeOrder());
            // Copies the payload in chunks no larger than the 4096-byte scratch array; a
            // 10000-byte payload is read as 4096, 4096 and 1808 bytes.
            for (int offset = 0; offset < dataSize;)
            {
                int chunkLength = Math.min(mIoBuffer.length, dataSize - offset);
                if (input.read(mIoBuffer, 0, chunkLength) != chunkLength)
                    throw new IOException("Unable to read PKM file data.");
                data.put(mIoBuffer, 0, chunkLength);
                offset += chunkLength;
            }

            // Rewinds so the texture's consumer reads from the first byte.
            data.position(0);
            return new ETC1Texture(width, height, data);
        }
    }

    public static void recycleTexture(ETC1Texture texture)
    {
        synchronized (ChromeETC1Util.class)
        {
            // A null texture or one with no data is ignored; otherwise the buffer joins the pool
            // and a later createTexture may hand it out and overwrite it.
            if (texture != null && texture.getData() != null)
                mByteBufferCache.returnBuffer(texture.getData());
        }
    }

    public static void setByteBufferCacheSize(int size)
    {
        synchronized (ChromeETC1Util.class)
        {
            mByteBufferCache.setSize(size);
        }
    }

    /**
     * Scratch space shared by every createTexture call, which is why that method holds the class
     * lock while reading.
     */
    private static final byte mIoBuffer[] = new byte[4096];
    private static final ByteBuffer mHeaderBuffer = ByteBuffer
            .allocateDirect(android.opengl.ETC1.ETC_PKM_HEADER_SIZE)
            .order(java.nio.ByteOrder.nativeOrder());
    private static final ByteBufferCache mByteBufferCache = new ByteBufferCache();
}
