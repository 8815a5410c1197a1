/*
 * Holds one thumbnail texture in up to three forms: a raw Bitmap, an ETC1-compressed copy, and a
 * GL texture object. Data enters either as a bitmap or as compressed data read back from a stream;
 * compressTexture encodes the bitmap and swaps in the compressed copy, rebuildTexture (reached
 * through bind on the GL thread) uploads whichever format is current, and writeDataToStream saves
 * the compressed copy. cleanupCPUData then frees the CPU copies once no compression, write or
 * rebuild still needs them. A read-write lock guards the data fields, and two atomic flags stop
 * cleanup from freeing data while an encode or a write is using it. The saved record is a key, the
 * valid width and height, the PKM texture, a version int and the scale.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import android.graphics.Bitmap;
import android.opengl.ETC1Util;
import android.opengl.ETC1Util.ETC1Texture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.drarivik.browser.content.widget.kutilities.LeakDetector;
import com.drarivik.browser.content.widget.multiwindowui.GLErrorChecker;
import com.drarivik.browser.content.widget.multiwindowui.GLMemoryManager;
import com.drarivik.browser.content.widget.multiwindowui.ThreadCheck;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.chromium.content.common.TraceEvent;

public class GLOptimizedTexture
        implements
            GLTexture
{
    /**
     * Marks which CPU copy is current and therefore used for upload and for writing.
     */
    private static enum TextureFormat
    {
        Decompressed, Compressed;
    }

    private static class VersionData
    {

        private int version;
        private float scale;

        private VersionData()
        {
        }

    }

    private static final String TAG = "GLOptimizedTexture";
    private static final int CURRENT_ENCODING_VERSION = 1;
    private static final int JPEG_COMPRESS_QUALITY = 90;
    /**
     * Leading marker of a saved record; buildTextureFromStream rejects any record that starts with
     * another value.
     */
    private static final int COMPRESSED_KEY = 0xabababab;
    private static final int DECOMPRESSED_KEY = 0xcdcdcdcd;
    private static final boolean ENABLE_COMPRESSION = true;
    /**
     * Tracks live GL textures: an entry is added when rebuildTexture creates one and removed in
     * cleanupTexture.
     */
    private static final LeakDetector<GLOptimizedTexture, Integer> sLeakDetector = new LeakDetector<GLOptimizedTexture, Integer>();
    private boolean mCanRecycleRawBitmap;
    private ETC1Texture mCompressedData;
    /**
     * Set while an encode is running so cleanupCPUData leaves the data alone.
     */
    private AtomicBoolean mTextureCompressing;
    private boolean mDataWritePending;
    /**
     * Set while a write is running so cleanupCPUData leaves the data alone.
     */
    private AtomicBoolean mTextureWriting;
    /**
     * Set for textures loaded from a stream, which dataWriteRequired then never asks to write
     * back.
     */
    private boolean mFromStream;
    private int mId;
    /**
     * Size of the texture data itself; for compressed data this is the ETC1 texture's size, while
     * the valid size below keeps the source bitmap's size.
     */
    private int mTextureWidth;

    private int mTextureHeight;

    private int mValidWidth;

    private int mValidHeight;

    private Bitmap mRawData;

    private float mScale;

    private ReentrantReadWriteLock mTextureLock;

    private TextureFormat mCurrentTextureFormat;
    /**
     * Byte size of the uploaded GL texture, taken from the size of the data it was built from; 0
     * when no GL texture exists.
     */
    private long mTextureBytes;
    /**
     * One-element array because the GL generate and delete calls take an array and offset; 0 means
     * no GL texture.
     */
    private final int mTextures[] = new int[1];

    private boolean mTextureRebuildPending;
    /**
     * The compressed texture is taken over: its buffer goes back to the shared pool when it is
     * replaced or cleaned up.
     */
    public GLOptimizedTexture(int id, int validTextureWidth,
            int validTextureHeight, ETC1Texture etc1Texture, float scale)
    {
        this(id, scale);
        assert etc1Texture != null;
        setCompressedTextureData(etc1Texture, validTextureWidth,
                validTextureHeight);
    }

    /**
     * The bitmap will be recycled when this texture frees it.
     */
    public GLOptimizedTexture(int id, Bitmap src, float scale)
    {
        this(id, scale);
        assert src != null;
        setRawTextureData(src, true);
    }

    public GLOptimizedTexture(int id, Bitmap src, boolean canRecycle,
            float scale)
    {
        this(id, scale);
        assert src != null;
        setRawTextureData(src, canRecycle);
    }

    /**
     * Shared setup; the id and scale are assigned last, overwriting the defaults set above.
     */
    private GLOptimizedTexture(int id, float scale)
    {
        mTextureWidth = 0;
        mTextureHeight = 0;
        mValidWidth = 0;
        mValidHeight = 0;
        mRawData = null;
        mCanRecycleRawBitmap = true;
        mCompressedData = null;
        mScale = 1.0F;
        mId = -1;
        mTextureBytes = 0L;
        mCurrentTextureFormat = TextureFormat.Decompressed;
        mTextureRebuildPending = false;
        mDataWritePending = false;
        mTextureWriting = new AtomicBoolean(false);
        mTextureCompressing = new AtomicBoolean(false);
        mFromStream = false;
        mTextureLock = new ReentrantReadWriteLock();
        mTextures[0] = 0;
        mId = id;
        mScale = scale;
    }

    /**
     * Returns null when the record does not start with COMPRESSED_KEY or any read of the header or
     * texture fails. A missing version trailer does not fail the read, it only falls back to the
     * default scale. The result is marked as coming from a stream so it is not written back.
     */
    public static GLOptimizedTexture buildTextureFromStream(int id,
            InputStream input) throws IOException
    {
        DataInputStream dataInputStream = new DataInputStream(input);
        int validWidth;
        int validHeight;
        ETC1Texture etc1Texture;
        VersionData versionData;
        try
        {
            if (dataInputStream.readInt() != COMPRESSED_KEY)
                return null;
            validWidth = dataInputStream.readInt();
            validHeight = dataInputStream.readInt();
            etc1Texture = ChromeETC1Util.createTexture(dataInputStream);
            versionData = readVersionDataFromStream(dataInputStream);
        } catch (IOException ex)
        {
            Log.w("GLOptimizedTexture",
                    "Ignoring read of corrupt compressed texture");
            return null;
        }
        GLOptimizedTexture texture = null;
        if (etc1Texture != null)
            texture = new GLOptimizedTexture(id, validWidth, validHeight,
                    etc1Texture, versionData.scale);
        if (texture != null)
            texture.setFromStream();
        return texture;
    }

    /**
     * Returns false when neither a bitmap nor compressed data is left to upload from; otherwise
     * flags a rebuild that the next bind or rebuildTexture on the GL thread carries out.
     */
    public boolean attemptToScheduleRebuildFromData()
    {
        boolean result = true;
        mTextureLock.readLock().lock();
        if (mRawData == null && mCompressedData == null)
            result = false;
        else
            mTextureRebuildPending = true;
        mTextureLock.readLock().unlock();
        return result;
    }

    @Override
    public boolean bind()
    {
        assert ThreadCheck.gl() : "GL thread expected";
        rebuildTexture();
        if (mTextures[0] != 0)
        {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
            GLErrorChecker.checkGlError("glBindTexture");
            return true;
        } else
        {
            return false;
        }
    }

    public boolean canFreeSourceData()
    {
        return true;
    }

    /**
     * Force skips the pending-work check but not the in-progress flags, so even a forced cleanup
     * does nothing while an encode or write is running. Frees the bitmap (recycling it only if
     * allowed) and returns the compressed buffer to the pool.
     */
    public void cleanupCPUData(boolean force)
    {
        if (cleanupRequired() || force)
        {
            if (mTextureWriting.get())
                return;
            if (mTextureCompressing.get())
                return;
            mTextureLock.writeLock().lock();
            try
            {
                freeRawData();
                ChromeETC1Util.recycleTexture(mCompressedData);
                mCompressedData = null;
            } finally
            {
                mTextureLock.writeLock().unlock();
            }
        }
    }

    /**
     * Reports false while compression, a write or a rebuild still needs the CPU data, and true
     * only when some CPU copy exists that can be freed.
     */
    public boolean cleanupRequired()
    {
        mTextureLock.readLock().lock();
        try
        {
            if (compressionRequired() || dataWriteRequired()
                    || mTextureRebuildPending)
                return false;
            if (mRawData != null || mCompressedData != null)
            {
                if (canFreeSourceData())
                    return true;
            }
        } finally
        {
            mTextureLock.readLock().unlock();
        }
        return false;
    }

    /**
     * Must run on the GL thread; deleting the texture also resets the byte count and drops the
     * leak-detector entry.
     */
    public void cleanupTexture()
    {
        assert ThreadCheck.gl() : "GL thread expected";
        if (mTextures[0] != 0)
        {
            GLMemoryManager.glDeleteTextures(1, mTextures, 0);
            GLErrorChecker.checkGlError("glDeleteTextures");
            mTextureBytes = 0L;
            mTextures[0] = 0;
            sLeakDetector.removeObject(this);
        }
    }

    /**
     * Encodes under the read lock and installs the result only after that lock is released,
     * because a ReentrantReadWriteLock cannot upgrade a held read lock to the write lock that
     * setCompressedTextureData takes.
     */
    public void compressTexture()
    {
        if (!compressionRequired())
            return;
        mTextureLock.readLock().lock();
        ETC1Texture temporaryTexture;
        int compressedWidth;
        int compressedHeight;
        TraceEvent.begin("compressTexture");
        try
        {
            mTextureCompressing.set(true);
            temporaryTexture = null;
            compressedWidth = 0;
            compressedHeight = 0;
            if (mCurrentTextureFormat == TextureFormat.Decompressed
                    && mRawData != null)
            {
                int width;
                int height;
                // Returning here still runs the finally block, which clears the flag and releases
                // the lock.
                if (mRawData.isRecycled())
                {
                    Log.wtf(
                            "GLOptimizedTexture",
                            "Trying to compress recycled bitmap data.");
                    return;
                }
                // The encoded dimensions become the texture size, while the bitmap's own
                // dimensions are passed on below as the valid size.
                width = ETC1.nativeGetEncodedWidth(mRawData);
                height = ETC1.nativeGetEncodedHeight(mRawData);
                ByteBuffer etcData = ByteBuffer.allocateDirect(
                        ETC1.nativeGetEncodedDataSize(mRawData)).order(
                        ByteOrder.nativeOrder());
                int err = ETC1.nativeEncodeImage(mRawData, etcData);
                // On failure temporaryTexture stays null and the bitmap is kept, so
                // compressionRequired stays true and a later call tries again.
                if (err == 0)
                {
                    temporaryTexture = new ETC1Texture(width, height, etcData);
                    compressedWidth = mRawData.getWidth();
                    compressedHeight = mRawData.getHeight();
                } else
                {
                    Log.w("GLOptimizedTexture",
                            (new StringBuilder())
                                    .append("Texture compression failed. err=")
                                    .append(err).toString());
                }
            }
        } 
        finally
        {
            TraceEvent.end("compressTexture");
            mTextureCompressing.set(false);
            mTextureLock.readLock().unlock();
        }
        if (temporaryTexture != null && compressedWidth > 0
                && compressedHeight > 0)
            setCompressedTextureData(temporaryTexture, compressedWidth,
                    compressedHeight);
    }

    /**
     * True only when a bitmap exists and no compressed copy has been made from it.
     */
    public boolean compressionRequired()
    {
        return mCompressedData == null && mRawData != null;
    }

    public boolean dataWriteRequired()
    {
        return mDataWritePending && !mFromStream;
    }

    /**
     * Sums every copy currently held: bitmap bytes, compressed buffer capacity and the GL texture
     * estimate.
     */
    public long getByteCount()
    {
        long size = 0;
        if (mRawData != null)
            size += mRawData.getByteCount();
        if (mCompressedData != null)
            size += mCompressedData.getData().capacity();
        size += mTextureBytes;
        return size;
    }

    public ETC1Texture getCompressedData()
    {
        return mCompressedData;
    }

    public int getId()
    {
        return mId;
    }

    /**
     * Example: a valid height of 200 with scale 1.5 gives 300.
     */
    public int getOriginalHeight()
    {
        return Math.round(mValidHeight * mScale);
    }

    public int getOriginalWidth()
    {
        return Math.round(mValidWidth * mScale);
    }

    public Bitmap getRawData()
    {
        return mRawData;
    }

    public float getScale()
    {
        return mScale;
    }

    public int getTextureHeight()
    {
        return mTextureHeight;
    }

    public long getTextureSizeGuess()
    {
        return mTextureBytes;
    }

    public int getTextureWidth()
    {
        return mTextureWidth;
    }

    public int getValidHeight()
    {
        return mValidHeight;
    }

    public int getValidWidth()
    {
        return mValidWidth;
    }

    public boolean hasGLTexture()
    {
        mTextureLock.readLock().lock();
        boolean result;
        try
        {
            result = mTextures[0] != 0;
        } finally
        {
            mTextureLock.readLock().unlock();
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return mId;
    }

    /**
     * Deletes any old GL texture before anything else, so if the current format's data is missing
     * the texture is left with no GL object. After a successful upload it calls cleanupCPUData
     * outside the read lock, because that call needs the write lock.
     */
    public void rebuildTexture()
    {
        mTextureLock.readLock().lock();
        try
        {
            if (!mTextureRebuildPending)
                return;
            assert ThreadCheck.gl() : "GL thread expected";
            cleanupTexture();
            if (mRawData == null
                    && mCurrentTextureFormat == TextureFormat.Decompressed)
                return;
            if (mCompressedData == null
                    && mCurrentTextureFormat == TextureFormat.Compressed)
                return;
            if (mRawData != null && mRawData.isRecycled())
            {
                Log.wtf("GLOptimizedTexture",
                        "Trying to build texture from recycled data.");
                return;
            }
            // If the memory manager refuses to generate a texture, the rebuild flag stays set and
            // the next bind tries again.
            if (GLMemoryManager.glGenTextures(1, mTextures, 0))
            {
                GLErrorChecker.checkGlError("glGenTextures (%d)", mTextures[0]);
                if (mTextures[0] == 0)
                    return;
                // The cleanup task is given the new texture name so the detector can delete it on
                // its own.
                sLeakDetector.addObject(this, mId,
                        new TextureCleanupTask(mTextures[0]));
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
                GLErrorChecker.checkGlError("glBindTexture (%d)", mTextures[0]);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S,
                        GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T,
                        GLES20.GL_CLAMP_TO_EDGE);

                if (mCurrentTextureFormat == TextureFormat.Compressed)
                {
                    // Uploads through a duplicate buffer so the stored buffer's position is not
                    // moved by the read.
                    ETC1Util.loadTexture(GLES20.GL_TEXTURE_2D, 0, 0,
                            GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE,
                            getTemporaryCompressedReadTexture());
                    GLErrorChecker.checkGlError(
                            "ETC1Util.loadTexture (%d x %d : %d)",
                            mCompressedData.getWidth(),
                            mCompressedData.getHeight(),
                            mCompressedData.getData().capacity());
                    mTextureBytes = mCompressedData.getData().capacity();
                } else
                {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mRawData, 0);
                    GLErrorChecker.checkGlError(
                            "texImage2D (%d x %d : %d)", mRawData.getWidth(),
                            mRawData.getHeight(), mRawData.getByteCount());
                    mTextureBytes = mRawData.getByteCount();
                }

                // Cleared only after a successful upload, which lets cleanupRequired report true.
                mTextureRebuildPending = false;
            }
            else
            {
                return;
            }
        } finally
        {
            mTextureLock.readLock().unlock();
        }
        cleanupCPUData(false);
    }

    public String toLongString()
    {
        long raw = 0L;
        if (mRawData != null && !mRawData.isRecycled())
            raw = mRawData.getByteCount();
        long compressed = 0L;
        if (mCompressedData != null)
            compressed = mCompressedData.getData().capacity();
        return (new StringBuilder())
                .append(getId())
                .append("(raw: ")
                .append(raw)
                .append(" bytes, comp: ")
                .append(compressed)
                .append(" bytes, tex: ")
                .append(mTextureBytes)
                .append(" bytes - ")
                .append(mTextures[0])
                .append(" texture)").toString();
    }

    @Override
    public String toString()
    {
        return (new StringBuilder()).append(getId()).append("").toString();
    }

    /**
     * Writes the record that buildTextureFromStream reads. The version and scale trailer is
     * written even when no texture payload was written. On an IOException the pending flag is left
     * set, so a later call writes again.
     */
    public void writeDataToStream(OutputStream output)
    {
        if (!dataWriteRequired())
            return;
        try
        {
            mTextureLock.readLock().lock();
            try
            {
                mTextureWriting.set(true);
                DataOutputStream dos = new DataOutputStream(output);
                if (mCurrentTextureFormat == TextureFormat.Compressed
                        && mCompressedData != null)
                {
                    dos.writeInt(COMPRESSED_KEY);
                    dos.writeInt(mValidWidth);
                    dos.writeInt(mValidHeight);
                    // DataOutputStream writes straight through to the underlying stream, so the
                    // three ints come before the PKM bytes written to output directly.
                    ETC1Util.writeTexture(getTemporaryCompressedReadTexture(),
                            output);
                } else if (mCurrentTextureFormat == TextureFormat.Decompressed
                        && mRawData != null)
                {
                    // Raw data is expected to be compressed before it is written.
                    assert !ENABLE_COMPRESSION;
                }
                dos.writeInt(CURRENT_ENCODING_VERSION);
                dos.writeFloat(mScale);
            } finally
            {
                mTextureWriting.set(false);
                mTextureLock.readLock().unlock();
            }
            mDataWritePending = false;
            cleanupCPUData(false);
        } catch (IOException ex)
        {
            Log.e("GLOptimizedTexture", "Unable to write texture to file");
        }
    }

    /**
     * Recycles the bitmap only when this texture may do so, but always drops the reference.
     */
    private void freeRawData()
    {
        if (mRawData != null && mRawData.isRecycled())
            Log.wtf("GLOptimizedTexture",
                    "Trying to free raw data and it is already recycled.");
        if (mRawData != null && mCanRecycleRawBitmap)
            mRawData.recycle();
        mRawData = null;
    }

    /**
     * The duplicate shares the bytes but has its own position, so each reader under the read lock
     * leaves the stored buffer's position untouched.
     */
    private ETC1Texture getTemporaryCompressedReadTexture()
    {
        if (mCompressedData == null || mCompressedData.getData() == null)
            return mCompressedData;
        else
            return new ETC1Texture(mCompressedData.getWidth(),
                    mCompressedData.getHeight(), mCompressedData.getData()
                            .duplicate());
    }

    /**
     * A missing or short trailer gives version 0 and the default scale; only version 1 reads a
     * stored scale.
     */
    private static VersionData readVersionDataFromStream(
            DataInputStream dataInputStream)
    {
        VersionData result = new VersionData();
        result.version = 0;
        result.scale = ThumbnailBitmap.defaultScale();
        try
        {
            result.version = dataInputStream.readInt();
            if (result.version == 1)
                result.scale = dataInputStream.readFloat();
        } catch (IOException ex)
        {
        }
        return result;
    }

    /**
     * Recycles the previous compressed buffer, drops the bitmap, and flags both a rebuild and a
     * write, since new compressed data has not yet been uploaded or saved.
     */
    private void setCompressedTextureData(ETC1Texture compressedData,
            int validWidth, int validHeight)
    {
        mTextureLock.writeLock().lock();
        try
        {
            ChromeETC1Util.recycleTexture(mCompressedData);
            mCompressedData = compressedData;
            freeRawData();
            mTextureWidth = mCompressedData.getWidth();
            mTextureHeight = mCompressedData.getHeight();
            mValidWidth = validWidth;
            mValidHeight = validHeight;
            mCurrentTextureFormat = TextureFormat.Compressed;
            mTextureRebuildPending = true;
            mDataWritePending = true;
        } finally
        {
            mTextureLock.writeLock().unlock();
        }
    }

    private void setFromStream()
    {
        mFromStream = true;
    }

    /**
     * Raw data clears any pending write, because only compressed data is written to a stream.
     */
    private void setRawTextureData(Bitmap src, boolean canRecycle)
    {
        assert src != null;
        mTextureLock.writeLock().lock();
        try
        {
            freeRawData();
            mRawData = src;
            mCanRecycleRawBitmap = canRecycle;
            ChromeETC1Util.recycleTexture(mCompressedData);
            mCompressedData = null;
            mTextureWidth = src.getWidth();
            mTextureHeight = src.getHeight();
            mValidWidth = mTextureWidth;
            mValidHeight = mTextureHeight;
            mCurrentTextureFormat = TextureFormat.Decompressed;
            mTextureRebuildPending = true;
            mDataWritePending = false;
        } finally
        {
            mTextureLock.writeLock().unlock();
        }
    }

}
