/*
 * Gives each IC slot its SdkData byte; the SAM slots use the same constants as PSIM1 and PSIM2 in
 * CardReaderTypeEnum.
 */
package com.fentavel.sdk.card;

import com.fentavel.sdk.SdkData;

/**
 * IC card slots: the user card and the two SAM slots.
 */
public enum CardSlotNoEnum {
    SDK_ICC_USERCARD(SdkData.SDK_IC_USERCARD),
    SDK_ICC_SAM1(SdkData.SDK_IC_SAM1),
    SDK_ICC_SAM2(SdkData.SDK_IC_SAM2);

    private final byte type;

    CardSlotNoEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
