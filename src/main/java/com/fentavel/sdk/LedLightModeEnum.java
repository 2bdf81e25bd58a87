/*
 * Maps each LED colour, and ALL for every LED, to the SdkData byte the LED driver sends on;
 * DevicesTest expects RED as 0x08 and ALL as 0x0F.
 */
package com.fentavel.sdk;

/**
 * LED COLOR.<BR>
 */
public enum LedLightModeEnum {
    BLUE(SdkData.SDK_LED_BLUE),
    YELLOW(SdkData.SDK_LED_YELLOW),
    GREEN(SdkData.SDK_LED_GREEN),
    RED(SdkData.SDK_LED_RED),
    ALL(SdkData.SDK_LED_ALL);

    private final byte clor;

    LedLightModeEnum(byte clor) {
        this.clor = clor;
    }

    public byte getClor() {
        return clor;
    }
}
