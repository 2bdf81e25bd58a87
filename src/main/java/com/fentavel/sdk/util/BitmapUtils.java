/*
 * Builds the whole BMP in memory, first the headers, then the grey palette, then the rows in
 * reverse order, and writes it to the file in one call.
 */
package com.fentavel.sdk.util;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the fingerprint module's image as a BMP file. The image Fingerprint assembles is 40
 * chunks of 2304 bytes (92,160 bytes): one 8-bit grey value a pixel, 256 pixels wide and 360 rows,
 * top row first.
 */
public class BitmapUtils {

    /**
     * Fixed width; height is image.length / 256, so any tail shorter than a full row is ignored.
     */
    private static final int WIDTH = 256;

    /**
     * Writes image as an 8-bit BMP with a grey palette (index i is grey level i) to path. The
     * height is image.length / 256 rows; BMP keeps rows bottom-up, so they are written last first.
     */
    public void getBmpWith8(byte[] image, String path) throws IOException {
        int height = image.length / WIDTH;
        // Rows are padded to four bytes; 256 is already a multiple of four, so rowSize stays 256.
        int rowSize = (WIDTH + 3) & ~3;
        // A 14-byte file header, a 40-byte info header and 256 four-byte palette entries, so
        // pixels start at 1078.
        int offset = 14 + 40 + 256 * 4;
        // For 92,160 bytes the height is 360, so the file is 1078 + 256 * 360 = 93,238 bytes.
        int fileSize = offset + rowSize * height;
        // A new array is all zero, so the header fields never set (reserved, compression,
        // resolution, important colours) stay 0.
        byte[] bmp = new byte[fileSize];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, fileSize);
        putInt(bmp, 10, offset);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, WIDTH);
        // A positive height marks the rows as bottom-up, which matches the reversed copy below.
        putInt(bmp, 22, height);
        bmp[26] = 1;
        bmp[28] = 8;
        putInt(bmp, 34, rowSize * height);
        putInt(bmp, 46, 256);
        for (int i = 0; i < 256; i++) {
            int p = 54 + i * 4;
            bmp[p] = (byte) i;
            bmp[p + 1] = (byte) i;
            // The fourth byte of each entry stays 0; blue, green and red are equal, so index i is
            // grey i.
            bmp[p + 2] = (byte) i;
        }
        for (int row = 0; row < height; row++) {
            // Source row 0 lands in the last stored row: with 360 rows it goes to 1078 + 359 *
            // 256.
            System.arraycopy(image, row * WIDTH, bmp, offset + (height - 1 - row) * rowSize, WIDTH);
        }
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(bmp);
        } finally {
            out.close();
        }
    }

    /**
     * Little-endian, as BMP requires: 1078 is written as 0x36, 0x04, 0x00, 0x00.
     */
    private static void putInt(byte[] buf, int pos, int value) {
        buf[pos] = (byte) value;
        buf[pos + 1] = (byte) (value >> 8);
        buf[pos + 2] = (byte) (value >> 16);
        buf[pos + 3] = (byte) (value >> 24);
    }
}
