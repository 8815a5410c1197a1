/*
 * Turns an Android Bitmap into ETC1 bytes. The size helpers round each dimension up to a multiple
 * of 4, and callers size their output buffer with nativeGetEncodedDataSize. nativeEncodeImage then
 * repacks the ARGB pixels into a padded, tightly packed RGB buffer and hands it to the platform
 * encoder.
 */
package com.drarivik.browser.content.widget.multiwindowdata;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Encodes a Bitmap to ETC1 through android.opengl.ETC1. ETC1 works on 4x4 blocks, so the encoded
 * size is the bitmap's rounded up to a multiple of 4; the padding repeats the last row and column.
 */
public class ETC1 {
    public static int nativeGetEncodedWidth(Bitmap bitmap) {
        // Adding 3 and then clearing the low two bits rounds up to a multiple of 4: width 10 gives
        // 13 & ~3 = 12, and width 8 stays 8.
        return (bitmap.getWidth() + 3) & ~3;
    }

    public static int nativeGetEncodedHeight(Bitmap bitmap) {
        return (bitmap.getHeight() + 3) & ~3;
    }

    public static int nativeGetEncodedDataSize(Bitmap bitmap) {
        return android.opengl.ETC1.getEncodedDataSize(nativeGetEncodedWidth(bitmap),
                nativeGetEncodedHeight(bitmap));
    }

    /**
     * @return 0 on success, -1 when the bitmap or the output buffer can't be used.
     */
    public static int nativeEncodeImage(Bitmap bitmap, ByteBuffer out) {
        // The size check runs before any pixels are read, so a rejected call allocates nothing and
        // leaves out untouched.
        if (bitmap == null || bitmap.isRecycled() || out == null
                || out.remaining() < nativeGetEncodedDataSize(bitmap)) {
            return -1;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int encodedWidth = nativeGetEncodedWidth(bitmap);
        int encodedHeight = nativeGetEncodedHeight(bitmap);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer rgb = ByteBuffer.allocateDirect(encodedWidth * encodedHeight * 3)
                .order(ByteOrder.nativeOrder());
        for (int y = 0; y < encodedHeight; y++) {
            // Rows past the bitmap's last row repeat it because y is clamped to height - 1; a
            // height of 5 padded to 8 reuses row 4 for y 5 to 7.
            int row = Math.min(y, height - 1) * width;
            for (int x = 0; x < encodedWidth; x++) {
                int pixel = pixels[row + Math.min(x, width - 1)];
                // The shifts take red, green and blue from the ARGB int and drop alpha, giving
                // three bytes per pixel to match the pixel size of 3 passed to encodeImage.
                rgb.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
            }
        }
        // Rewinds the buffer so the encoder starts reading at the first pixel.
        rgb.position(0);
        android.opengl.ETC1.encodeImage(rgb, encodedWidth, encodedHeight, 3, encodedWidth * 3,
                out);
        return 0;
    }
}
