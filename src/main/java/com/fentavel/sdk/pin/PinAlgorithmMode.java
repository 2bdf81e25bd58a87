/*
 * Two PIN block formats, X9.8 and X3.92, each carrying the SdkData byte that the PIN entry calls
 * receive.
 */
package com.fentavel.sdk.pin;

import com.fentavel.sdk.SdkData;

/**
 * PIN block format, passed to the PIN entry calls.
 */
public enum PinAlgorithmMode {
    ANSI_X_9_8(SdkData.SDK_PAD_FORMAT_X98),
    ANSI_X_3_92(SdkData.SDK_PAD_FORMAT_X3_92);

    private final byte type;

    PinAlgorithmMode(byte type) {
        this.type = type;
    }

    public byte getModeType() {
        return type;
    }
}
