/*
 * Picks DES or SM4 when a key is loaded, sent as 0x00 or 0x01, the same bytes PinAlgorithmModeEnum
 * uses.
 */
package com.fentavel.sdk.pin;

/**
 * How an encryption key is loaded (pinPadUpEncryptKey).
 */
public enum PinEncryptTypeEnum {
    DES((byte) 0x00),
    SM4((byte) 0x01);

    private final byte type;

    PinEncryptTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
