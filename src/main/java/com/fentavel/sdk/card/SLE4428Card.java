/*
 * Wraps the SLE4428 card calls of a shared SmartPosJni, always on slot 0, behind one lazily
 * created instance. Data calls take int addresses and lengths and return the native status.
 * changeKey checks the key length before calling native code, and parseErrorCount decodes an
 * error-counter byte locally.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

public class SLE4428Card {
    private static SLE4428Card card;
    private static SmartPosJni mJni;
    private final byte slot = 0x00;

    private SLE4428Card() {
    }

    protected static SLE4428Card getInstance(SmartPosJni smartPosJni) {
        // Replaced on each call, so the latest SmartPosJni is the one used.
        mJni = smartPosJni;
        if (null == card) {
            synchronized (SLE4428Card.class) {
                if (null == card) {
                    card = new SLE4428Card();
                }
            }
        }
        return card;

    }

    public int init() {
        return mJni.sdkSle4428Init(slot);
    }

    public int verifyKey(byte[] key) {
        return mJni.sdkSle4428VerifyKey(slot, key);
    }

    public int readData(int startAddr, int readLen, byte[] outData) {
        return mJni.sdkSle4428ReadData(slot, startAddr, readLen, outData);
    }

    public int writeData(int startAddr, int writeLen, byte[] inData) {
        return mJni.sdkSle4428WriteData(slot, startAddr, writeLen, inData);
    }

    public int readProtectedData(int startAddr, int readLen, byte[] outData) {
        return mJni.sdkSle4428ReadPerso(slot, startAddr, readLen, outData);
    }

    public int writeProtectedData(int startAddr, int writeLen, byte[] inData) {
        return mJni.sdkSle4428WriteDataWithPerso(slot, startAddr, writeLen, inData);
    }

    public int changeKey(byte[] key) {
        // A null key or any length other than 2 throws before native code is reached.
        if (key == null || key.length != 2) {
            throw new RuntimeException("Illegal key, must be 2 bytes long");
        } else {
            return mJni.sdkSle4428ChangeKey(slot, key);
        }
    }

    public int readErrCountAndKey(byte[] key) {
        return mJni.sdkSle4428ReadErrCounterAndKey(slot, key);
    }


    /**
     * Stops at the first clear bit, so 0xE0 (1110 0000) gives 3, 0xFF gives 8 and 0x7F gives 0.
     */
    public int parseErrorCount(byte count) {
        int bit;
        int ret = 0;
        int i;
        // count leading set bits, starting from the most significant one
        for (i = 0; i < 8; i++) {
            // Sign extension of a negative count does not change the result, since the mask keeps
            // bit (7 - i) of the original byte.
            bit = (count >> (7 - i)) & 1;
            if (bit == 0) {
                break;
            } else {
                ret++;
            }
        }
        return ret;
    }
}
