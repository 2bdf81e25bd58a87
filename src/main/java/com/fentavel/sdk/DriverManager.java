package com.fentavel.sdk;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.bluetooth.emv.BluetoothHandler;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.exteranl.ExternalCardManager;
import com.fentavel.sdk.fingerprint.FingerprintManager;
import com.fentavel.sdk.pin.pinpad.PinPadManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DEVICESDK MANAGER.<BR>
 */
public class DriverManager {
    private static SmartPosJni smartPOsJni;

    private static DriverManager sdkDriverManager = null;

    /**
     * One worker thread is shared by every caller, so submitted tasks run one at a time in
     * submission order.
     */
    private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * GET INSTANCE.<BR>
     *
     * @return {@link DriverManager}
     */
    public static DriverManager getInstance() {
        if (sdkDriverManager == null) {
            synchronized (DriverManager.class) {
                if (sdkDriverManager == null) {
                    sdkDriverManager = new DriverManager();
                    // Runs once, only when the manager is first created.
                    SmartPosJni.getJni();
                }
            }
        }
        return sdkDriverManager;
    }

    /**
     * @param jni jni
     */
    public void setJni(SmartPosJni jni) {
        // Every getter below passes this static handle to its driver's getInstance, which stores
        // it. Until this is set, drivers receive null. A later call takes effect on each driver's
        // next getter call.
        smartPOsJni = jni;
    }

    /**
     * GET CARD READER DRIVER.<BR>
     *
     * @return CardReaderDriver
     */
    public CardReaderManager getCardReadManager() {
        // Drivers are singletons, so repeated calls return the same object rebound to the current
        // jni.
        return CardReaderManager.getInstance(smartPOsJni);
    }

    /**
     * GET EXTERNAL CARD DRIVER.<BR>
     *
     * @return ExternalCardDriver
     */
    public ExternalCardManager getExternalCardManager() {
        return ExternalCardManager.getInstance(smartPOsJni);
    }

    /**
     * GET LED DRIVER.<BR>
     *
     * @return LED DRIVER
     */
    public Led getLedDriver() {
        return Led.getInstance(smartPOsJni);
    }

    /**
     * GET BUZZER DRIVER.<BR>
     *
     * @return BEEP DRIVER
     */
    public Beeper getBeeper() {
        return Beeper.getInstance(smartPOsJni);
    }
    /**
     * GET SYS DEVICE.<BR>
     *
     * @return Sys
     */
    public Sys getBaseSysDevice() {
        return Sys.getInstance(smartPOsJni);
    }

    /**
     * GET UART DRIVER.<BR>
     *
     * @return UART
     */
    public Uart getUart() {
        return Uart.getInstance(smartPOsJni);
    }

    /**
     * GET FINGERPRINT DRIVER.<BR>
     *
     * @return FINGERPRINT DRIVER
     */
    public FingerprintManager getFingerprintManager() {
        return FingerprintManager.getInstance(smartPOsJni);

    }

    /**
     * GET PRINTER DRIVER.<BR>
     *
     * @return PRINTER
     */
    public Printer getPrinter() {
        return Printer.getInstance(smartPOsJni);
    }

    /**
     * GET PIN PAD DRIVER.<BR>
     *
     * @return PINPAD
     */
    public PinPadManager getPadManager() {
        return PinPadManager.getInstance(smartPOsJni);
    }

    public BluetoothHandler getBluetoothHandler() {
        return BluetoothHandler.getInstance(smartPOsJni);
    }

    public ExecutorService getSingleThreadExecutor() {
        // A new executor is created only if the field is null; every other call returns the same
        // one.
        if (singleThreadExecutor == null) {
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        return singleThreadExecutor;
    }
}
