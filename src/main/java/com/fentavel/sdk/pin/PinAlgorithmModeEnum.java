/*
 * Picks DES or SM4 for the PIN pad, sent as byte 0x00 or 0x01.
 */
package com.fentavel.sdk.pin;

/**
 * Key algorithm of the PIN pad (pinPadSetAlgorithmMode).
 */
public enum PinAlgorithmModeEnum {
    DES((byte) 0x00),
    SM4((byte) 0x01);

    private final byte type;

    PinAlgorithmModeEnum(byte type) {
        this.type = type;
    }

    public byte getModeType() {
        return type;
    }
}
