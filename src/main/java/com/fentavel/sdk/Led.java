/*
 * Switches one LED colour on or off through a shared SmartPosJni handle held by a lazily created
 * single instance, mapping the on/off flag to a native byte and any thrown exception to -1001.
 */
package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;

/**
 * LED DRIVER.<BR>
 */
public class Led {

    private static SmartPosJni smartPOsJni;

    private static Led ledDriver = null;

    private Led() {

    }

    protected static Led getInstance(SmartPosJni jni) {
        // The handle is overwritten on every call, before the null check, so the existing instance
        // picks up whichever handle was passed last.
        smartPOsJni = jni;
        if (ledDriver == null) {
            synchronized (Led.class) {
                if (ledDriver == null) {
                    ledDriver = new Led();
                }
            }
        }
        return ledDriver;
    }

    /**
     * LED CONTROL.<BR>
     *
     * @param ledNumber
     *            COLOR: BLUE,GREEN,RED,YELLOW,ALL.<BR>
     * @param isOn
     *            ON/OFF.<BR>
     * @return {@link SdkResult}
     */
    public int setLed(LedLightModeEnum ledNumber, boolean isOn) {
        try {
            // The flag becomes byte 1 for on and byte 0 for off, and the colour code comes from
            // the enum's getClor.
            if (isOn) {
                return smartPOsJni.sdkSysSetLed(ledNumber.getClor(), (byte)0x01);
            } else {
                return smartPOsJni.sdkSysSetLed(ledNumber.getClor(), (byte)0x00);
            }
        } catch (Exception e) {
            // Any exception, such as a NullPointerException from a null ledNumber or an unset
            // handle, is reported as -1001 instead of propagating.
            return -1001;
        }
    }

}
