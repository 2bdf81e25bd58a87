/*
 * Keeps one Printer per process plus two static helpers: createQRCode renders text into a
 * black-and-white bitmap with ZXing, and sysCopy joins byte arrays. getInstance stores the jni it
 * is given on every call, even when the instance already exists, so the latest caller's jni is the
 * one all users share.
 */
package com.fentavel.sdk;

import android.graphics.Bitmap;

import com.fentavel.base.SmartPosJni;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PRINTER DRIVER.<BR>
 */
public class Printer {

    private static SmartPosJni smartPOsJni;

    private static Printer printer = null;

    private Printer() {
    }

    protected static Printer getInstance(SmartPosJni jni) {
        smartPOsJni = jni;
        // The instance is created on the first call only; every later call returns that same
        // object.
        if (printer == null) {
            synchronized (Printer.class) {
                if (printer == null) {
                    printer = new Printer();
                }
            }
        }
        return printer;
    }

    /**
     * QR CODE BITMAP.<BR>
     * Black modules on white, width x height pixels.
     *
     * @return the bitmap, or null when the content can't be encoded in width x height.<BR>
     */
    public static Bitmap createQRCode(String content, int width, int height) {
        if (content == null || content.length() == 0 || width <= 0 || height <= 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 0 adds no quiet zone, so the code's modules reach the bitmap edges.
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // When width or height is too small for the code's modules, ZXing returns a larger
            // matrix. Cropping it would break the code, so null is returned instead; for example,
            // a 21-module code can't fit in 20 x 20.
            if (matrix.getWidth() > width || matrix.getHeight() > height) {
                return null;
            }
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major index: pixel (x, y) sits at y * width + x, in opaque black or
                    // opaque white ARGB.
                    pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * JOIN BYTE ARRAYS.<BR>
     *
     * @return the arrays of list, one after another.<BR>
     */
    public static byte[] sysCopy(List<byte[]> list) {
        // Two passes: the first sums the lengths, the second copies each array at a running
        // offset. An empty list gives an empty array, and {1, 2}, {3} gives {1, 2, 3}.
        int length = 0;
        for (byte[] bytes : list) {
            length += bytes.length;
        }
        byte[] dest = new byte[length];
        int pos = 0;
        for (byte[] bytes : list) {
            System.arraycopy(bytes, 0, dest, pos, bytes.length);
            pos += bytes.length;
        }
        return dest;
    }
}
