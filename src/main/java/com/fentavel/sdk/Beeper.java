/*
 * Wraps the buzzer calls of a shared SmartPosJni handle behind one lazily created instance, and
 * each beep forwards a frequency and duration to the native layer and returns its result code.
 */
package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;

/**
 * BUZZER DRIVER.<BR>
 */
public class Beeper {

    private static SmartPosJni smartPOsJni;

    private static Beeper beepDriver = null;

    private Beeper() {
    }

    protected static Beeper getInstance(SmartPosJni jni) {
        // Each call replaces the static handle, even when the instance already exists, so every
        // Beeper reference uses the handle from the most recent call.
        smartPOsJni = jni;
        if (beepDriver == null) {
            synchronized (Beeper.class) {
                if (beepDriver == null) {
                    beepDriver = new Beeper();
                }
            }
        }
        return beepDriver;
    }

    /**
     * BUZZER OPEN.<BR>
     *
     * @param frequence SDK_BEEP_FREQUENCE.<BR>
     * @param beepTime  beep time.<BR>
     * @return {@link SdkResult}
     */
    public int beep(int frequence, int beepTime) {
        return smartPOsJni.sdkSysBeep(frequence, beepTime);
    }

    public int beep(int timeout) {
        // Uses the fixed 3000 from SdkData.BEEP_FREQUENCE, with the argument passed as the beep
        // duration.
        return smartPOsJni.sdkSysBeep(SdkData.BEEP_FREQUENCE, timeout);
    }
}
