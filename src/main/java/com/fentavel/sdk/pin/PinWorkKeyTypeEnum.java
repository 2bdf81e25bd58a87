/*
 * ECB or CBC for data encryption with a work key or DUKPT, sent as byte 0x00 or 0x01.
 */
package com.fentavel.sdk.pin;

/**
 * Data key encryption mode (pinPadEncryptData, pinPadEncryptDataByDukpt).
 */
public enum PinWorkKeyTypeEnum {
    ECB((byte) 0x00),
    CBC((byte) 0x01);

    private final byte type;

    PinWorkKeyTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
