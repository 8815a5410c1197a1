// Stand-in for the device's ETC1 library (libETC1 behind android.opengl.ETC1), which Robolectric
// leaves as no-ops. Registered for all tests in robolectric.properties. The PKM header is the real
// one ("PKM 10", format 0, extended then original width and height, big-endian). The codec is a
// plain lossy one: each 4x4 block keeps its average colour (4 bits a channel, individual mode,
// table 0, all pixel indices 0) in the 8-byte ETC1 block layout, so a decode gives back that
// colour plus table 0's first modifier (+2).
package com.drarivik.browser.content.widget.shadows;

import android.opengl.ETC1;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every method reads and writes by absolute index from each buffer's current position and never
 * moves a position, so callers can reuse buffers without rewinding; a Buffer that is not a
 * ByteBuffer fails the cast.
 */
@Implements(ETC1.class)
public class ShadowETC1 {
    /** ETC1's modifier tables: pixel index 0, 1, 2, 3 adds +a, +b, -a, -b. */
    private static final int[][] MODIFIERS = {{2, 8}, {5, 17}, {9, 29}, {13, 42}, {18, 60},
            {24, 80}, {33, 106}, {47, 183}};

    @Implementation
    protected static void encodeBlock(Buffer in, int validPixelMask, Buffer out) {
        ByteBuffer src = (ByteBuffer) in;
        ByteBuffer dst = (ByteBuffer) out;
        int[] sum = new int[3];
        int count = 0;
        for (int i = 0; i < 16; i++) {
            // Bit i of the mask marks pixel i (row-major, 3 bytes each) as inside the image;
            // pixels left out do not enter the average.
            if ((validPixelMask & (1 << i)) == 0) continue;
            for (int c = 0; c < 3; c++) sum[c] += src.get(src.position() + i * 3 + c) & 0xff;
            count++;
        }
        int at = dst.position();
        for (int c = 0; c < 3; c++) {
            // The average divided by 17 and rounded gives 0..15: an average red of 200 gives
            // 11.76, so 12, stored as 0xCC and decoded as 204. With no valid pixel the colour is
            // 0.
            int four = count == 0 ? 0 : Math.round(sum[c] / (float) count / 17f);
            dst.put(at + c, (byte) ((four << 4) | four));
        }
        // Byte 3 at zero means individual mode, no flip and table 0 for both halves; bytes 4 to 7
        // at zero put every pixel on index 0, modifier +2.
        for (int i = 3; i < 8; i++) dst.put(at + i, (byte) 0);
    }

    @Implementation
    protected static void decodeBlock(Buffer in, Buffer out) {
        ByteBuffer src = (ByteBuffer) in;
        ByteBuffer dst = (ByteBuffer) out;
        int p = src.position();
        boolean diff = (src.get(p + 3) & 2) != 0;
        boolean flip = (src.get(p + 3) & 1) != 0;
        int[][] base = new int[2][3];
        for (int c = 0; c < 3; c++) {
            int b = src.get(p + c) & 0xff;
            if (diff) {
                int five = b >> 3;
                // Differential mode keeps a 5-bit base and a signed 3-bit delta: byte 0xA7 gives
                // base 20 and delta -1, so the halves get 165 and 156 after widening 5 bits to 8.
                int delta = ((b & 7) ^ 4) - 4;
                base[0][c] = (five << 3) | (five >> 2);
                base[1][c] = ((five + delta) << 3) | ((five + delta) >> 2);
            } else {
                // Individual mode keeps 4 bits per half, widened by times 17 (0xC gives 204).
                base[0][c] = (b >> 4) * 17;
                base[1][c] = (b & 15) * 17;
            }
        }
        int[] tables = {(src.get(p + 3) & 0xff) >> 5, ((src.get(p + 3) & 0xff) >> 2) & 7};
        int indices = 0;
        // Bytes 4 to 7 are read big-endian: the high 16 bits hold each pixel's index high bit, the
        // low 16 bits its low bit.
        for (int i = 4; i < 8; i++) indices = (indices << 8) | (src.get(p + i) & 0xff);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                // Flipped blocks split into top and bottom halves (rows 0-1 and 2-3), others into
                // left and right.
                int sub = flip ? (y >= 2 ? 1 : 0) : (x >= 2 ? 1 : 0);
                // Index bits run down columns (bit x*4+y), while the output below is written row
                // by row at (y*4+x)*3.
                int bit = x * 4 + y;
                int index = (((indices >> (bit + 16)) & 1) << 1) | ((indices >> bit) & 1);
                int modifier = MODIFIERS[tables[sub]][index & 1] * (index >= 2 ? -1 : 1);
                for (int c = 0; c < 3; c++) {
                    int value = Math.max(0, Math.min(255, base[sub][c] + modifier));
                    dst.put(dst.position() + (y * 4 + x) * 3 + c, (byte) value);
                }
            }
        }
    }

    @Implementation
    protected static int getEncodedDataSize(int width, int height) {
        // Whole 4x4 blocks of 8 bytes each, with partial blocks rounded up: 480x800 gives
        // 120*200*8 = 192000 bytes, and 5x3 gives 16.
        return ((width + 3) / 4) * ((height + 3) / 4) * 8;
    }

    @Implementation
    protected static void encodeImage(Buffer in, int width, int height, int pixelSize, int stride,
            Buffer out) {
        ByteBuffer src = (ByteBuffer) in;
        ByteBuffer dst = (ByteBuffer) out;
        ByteBuffer block = ByteBuffer.allocate(48);
        ByteBuffer encoded = ByteBuffer.allocate(8);
        int at = dst.position();
        for (int by = 0; by < height; by += 4) {
            for (int bx = 0; bx < width; bx += 4) {
                int mask = 0;
                for (int i = 0; i < 16; i++) {
                    int x = bx + i % 4;
                    int y = by + i / 4;
                    // Pixels past the right or bottom edge stay out of the mask, so bytes left in
                    // the reused block buffer by the previous block are not averaged.
                    if (x >= width || y >= height) continue;
                    mask |= 1 << i;
                    // stride is the byte distance between rows and pixelSize the bytes per pixel;
                    // readPixel takes 3 as RGB and anything else as 2-byte RGB565.
                    int p = src.position() + y * stride + x * pixelSize;
                    int[] rgb = readPixel(src, p, pixelSize);
                    for (int c = 0; c < 3; c++) block.put(i * 3 + c, (byte) rgb[c]);
                }
                encodeBlock(block, mask, encoded);
                // encodeBlock leaves encoded's position at 0, so bytes 0 to 7 are the block just
                // written.
                for (int i = 0; i < 8; i++) dst.put(at++, encoded.get(i));
            }
        }
    }

    @Implementation
    protected static void decodeImage(Buffer in, Buffer out, int width, int height,
            int pixelSize, int stride) {
        ByteBuffer src = (ByteBuffer) in;
        ByteBuffer dst = (ByteBuffer) out;
        ByteBuffer block = ByteBuffer.allocate(8);
        ByteBuffer decoded = ByteBuffer.allocate(48);
        int at = src.position();
        for (int by = 0; by < height; by += 4) {
            for (int bx = 0; bx < width; bx += 4) {
                // Consumes 8 input bytes per block, in the order encodeImage wrote them.
                for (int i = 0; i < 8; i++) block.put(i, src.get(at++));
                decodeBlock(block, decoded);
                for (int i = 0; i < 16; i++) {
                    int x = bx + i % 4;
                    int y = by + i / 4;
                    // Only pixels inside the image are written; the padding of edge blocks is
                    // dropped.
                    if (x >= width || y >= height) continue;
                    int p = dst.position() + y * stride + x * pixelSize;
                    int r = decoded.get(i * 3) & 0xff;
                    int g = decoded.get(i * 3 + 1) & 0xff;
                    int b = decoded.get(i * 3 + 2) & 0xff;
                    if (pixelSize == 3) {
                        dst.put(p, (byte) r).put(p + 1, (byte) g).put(p + 2, (byte) b);
                    } else {
                        // Any pixelSize other than 3 is written as RGB565, low byte first; white
                        // 255,255,255 becomes 0xFFFF.
                        int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                        dst.put(p, (byte) pixel).put(p + 1, (byte) (pixel >> 8));
                    }
                }
            }
        }
    }

    @Implementation
    protected static void formatHeader(Buffer header, int width, int height) {
        ByteBuffer h = (ByteBuffer) header;
        int p = h.position();
        byte[] magic = {'P', 'K', 'M', ' ', '1', '0', 0, 0};
        for (int i = 0; i < magic.length; i++) h.put(p + i, magic[i]);
        // Encoded sizes round up to a multiple of 4 (5 becomes 8), followed by the true size, each
        // as a big-endian 16-bit field.
        putShort(h, p + 8, (width + 3) & ~3);
        putShort(h, p + 10, (height + 3) & ~3);
        putShort(h, p + 12, width);
        putShort(h, p + 14, height);
    }

    @Implementation
    protected static boolean isValid(Buffer header) {
        ByteBuffer h = (ByteBuffer) header;
        int p = h.position();
        byte[] magic = {'P', 'K', 'M', ' ', '1', '0'};
        for (int i = 0; i < magic.length; i++) {
            if (h.get(p + i) != magic[i]) return false;
        }
        int encodedWidth = getShort(h, p + 8);
        int encodedHeight = getShort(h, p + 10);
        int width = getShort(h, p + 12);
        int height = getShort(h, p + 14);
        // The two bytes after the six-character magic must be zero, and each encoded size must
        // exceed the true one by 0 to 3; a 5x3 header from formatHeader (8, 4, 5, 3) passes.
        return getShort(h, p + 6) == 0 && encodedWidth >= width && encodedWidth - width < 4
                && encodedHeight >= height && encodedHeight - height < 4;
    }

    @Implementation
    protected static int getWidth(Buffer header) {
        ByteBuffer h = (ByteBuffer) header;
        return getShort(h, h.position() + 12);
    }

    @Implementation
    protected static int getHeight(Buffer header) {
        ByteBuffer h = (ByteBuffer) header;
        return getShort(h, h.position() + 14);
    }

    private static int[] readPixel(ByteBuffer src, int p, int pixelSize) {
        if (pixelSize == 3) {
            return new int[] {src.get(p) & 0xff, src.get(p + 1) & 0xff, src.get(p + 2) & 0xff};
        }
        // RGB565 is read little-endian and each field is widened by repeating its top bits, so 31
        // and 63 both become 255.
        int pixel = ((src.get(p + 1) & 0xff) << 8) | (src.get(p) & 0xff);
        int r = (pixel >> 11) & 31;
        int g = (pixel >> 5) & 63;
        int b = pixel & 31;
        return new int[] {(r << 3) | (r >> 2), (g << 2) | (g >> 4), (b << 3) | (b >> 2)};
    }

    private static void putShort(ByteBuffer b, int at, int value) {
        b.put(at, (byte) (value >> 8)).put(at + 1, (byte) value);
    }

    private static int getShort(ByteBuffer b, int at) {
        return ((b.get(at) & 0xff) << 8) | (b.get(at + 1) & 0xff);
    }
}
