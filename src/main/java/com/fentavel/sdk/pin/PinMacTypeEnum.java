/*
 * Three MAC algorithms, ECB, X9.9 and X9.19, sent as bytes 0x00 to 0x02.
 */
package com.fentavel.sdk.pin;

/**
 * MAC algorithm (pinPadMac, pinPadMacByDukpt).
 */
public enum PinMacTypeEnum {
    ECB((byte) 0x00),
    X9_9((byte) 0x01),
    X9_19((byte) 0x02);

    private final byte type;

    PinMacTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
