/*
 * Static conversions between bytes, hex text and strings for device buffers; the conversions that
 * take or return text give null for null input instead of throwing.
 */
package com.fentavel.sdk.util;

/**
 * Hex and byte helpers shared by the drivers. Hex text is written in lowercase.
 */
public class StringUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Bytes to lowercase hex, two characters a byte: {0x1A, 0x02} gives "1a02".
     */
    public static String convertBytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b >> 4 sign-extends a negative byte, and & 0x0f keeps only its high nibble: 0xAF
            // gives "af".
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Hex text (either case) to bytes, two characters a byte; an odd trailing character is
     * dropped.
     */
    public static byte[] convertHexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Integer division drops an odd last character: "abc" gives one byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt throws NumberFormatException on a pair that isn't hex, such as "zz".
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The text of a device buffer: the bytes before the first 0 byte.
     */
    public static String byteToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        int len = 0;
        // Stops at the first 0 byte or at the end of the array, so a buffer with no 0 byte is used
        // whole.
        while (len < bytes.length && bytes[len] != 0) {
            len++;
        }
        // The bytes are decoded with the platform's default charset.
        return new String(bytes, 0, len);
    }

    /**
     * The low 16 bits of value as two bytes, high byte first: 300 gives {0x01, 0x2C}.
     */
    public static byte[] intToBytes2Byte(int value) {
        // Higher bits are lost: 65,836 (65,536 + 300) also gives {0x01, 0x2C}.
        return new byte[] { (byte) ((value >> 8) & 0xff), (byte) (value & 0xff) };
    }

    /**
     * A copy of length bytes of src from start.
     */
    public static byte[] subByte(byte[] src, int start, int length) {
        // A negative length throws NegativeArraySizeException, and start + length past the end of
        // src throws IndexOutOfBoundsException.
        byte[] dest = new byte[length];
        System.arraycopy(src, start, dest, 0, length);
        return dest;
    }

    /**
     * Hex text to the ASCII characters it encodes: "414243" gives "ABC". Null gives null.
     */
    public static String convertHexToASCII(String hex) {
        if (hex == null) {
            return null;
        }
        // The odd-length and non-hex rules of convertHexToBytes apply here too.
        return new String(convertHexToBytes(hex));
    }
}
