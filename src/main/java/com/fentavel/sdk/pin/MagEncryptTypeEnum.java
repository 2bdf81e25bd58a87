/*
 * One track encryption type, byte 0x00, as pinPadEncryptTrackData receives it.
 */
package com.fentavel.sdk.pin;

/**
 * Track data encryption (pinPadEncryptTrackData).
 */
public enum MagEncryptTypeEnum {
    UNION_ENCRYPT((byte) 0x00);

    private final byte type;

    MagEncryptTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
