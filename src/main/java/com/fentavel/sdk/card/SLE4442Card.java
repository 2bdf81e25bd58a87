/*
 * Wraps the SLE4442 card calls of a shared SmartPosJni, always on slot 0, behind one lazily
 * created instance. Addresses and lengths are bytes. verifyKey and changeKey both demand a 3-byte
 * key before calling native code, and every other method returns the native status unchanged.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

public class SLE4442Card {
    private static SLE4442Card card;
    private static SmartPosJni mJni;
    private final byte slot = 0x00;

    private SLE4442Card() {
    }

    protected static SLE4442Card getInstance(SmartPosJni smartPosJni) {
        // Set on every call, so the latest SmartPosJni is the one used.
        mJni = smartPosJni;

        if (null == card) {
            synchronized (SLE4442Card.class) {

                if (null == card) {
                    card = new SLE4442Card();
                }

            }
        }

        return card;

    }

    public int init() {
        return mJni.sdkSle4442Init(slot);
    }

    public int verifyKey(byte[] key) {
        // A null key, or one whose length is not 3, throws RuntimeException instead of returning a
        // status.
        if (key == null || key.length != 3) {
            throw new RuntimeException("Illegal key, must be 3 bytes long");
        }
        return mJni.sdkSle4442VerifyKey(slot, key);
    }

    public int readData(byte startAddr, byte readLen, byte[] outData) {
        return mJni.sdkSle4442ReadData(slot, startAddr, readLen, outData);
    }

    public int writeData(byte startAddr, byte writeLen, byte[] inData) {
        return mJni.sdkSle4442WriteData(slot, startAddr, writeLen, inData);
    }

    public int readProtectedData(byte[] outData) {
        // Takes no address or length, so how much of outData gets filled is left to native code.
        return mJni.sdkSle4442ReadPerso(slot, outData);
    }

    public int writeProtectedData(byte startAddr, byte writeLen, byte[] inData) {
        return mJni.sdkSle4442WritePerso(slot, startAddr, writeLen, inData);
    }

    public int changeKey(byte[] key) {
        if (key == null || key.length != 3) {
            throw new RuntimeException("Illegal key, must be 3 bytes long");
        } else {
            return mJni.sdkSle4442ChangeKey(slot, key);
        }

    }

    public int readErrCountAndKey(byte[] key) {
        return mJni.sdkSle4442ReadErrCounterAndKey(slot, key);
    }
}
