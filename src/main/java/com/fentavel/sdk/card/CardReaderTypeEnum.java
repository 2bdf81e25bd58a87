/*
 * Wraps the SdkData byte for each reader or mix of readers. A search takes one value and polls
 * every reader it names, as SwipeCardExample does with MAG_CARD, and a found card reports its
 * reader as one of these values.
 */
package com.fentavel.sdk.card;

import com.fentavel.sdk.SdkData;

/**
 * The readers a search polls, or the reader a card was found in. The first seven are the
 * card-type bit flags of SdkData; PSIM1 and PSIM2 carry their SAM slot.
 */
public enum CardReaderTypeEnum {
    MAG_CARD(SdkData.SDK_MAG),
    IC_CARD(SdkData.SDK_IC),
    RF_CARD(SdkData.SDK_RF),
    MAG_IC_CARD(SdkData.SDK_IC_MAG),
    MAG_RF_CARD(SdkData.SDK_RF_MAG),
    IC_RF_CARD(SdkData.SDK_IC_RF),
    MAG_IC_RF_CARD(SdkData.SDK_IC_RF_MAG),
    PSIM1(SdkData.SDK_IC_SAM1),
    PSIM2(SdkData.SDK_IC_SAM2);

    private final byte type;

    CardReaderTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
