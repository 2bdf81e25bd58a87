/*
 * Checks through the DriverManager of TerminalTestCase that beeper, LED and GPIO calls reach
 * Terminal with the expected arguments, that every UART method returns -1001, and that the running
 * application is MyApp.
 */
package com.fentavel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belralia.gpio.Gpio;
import com.fentavel.stubs.Terminal;
import com.renrazo.android.IDCReader.MyApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DevicesTest extends TerminalTestCase {

    @Test
    public void beeperAndLeds() {
        assertEquals(0, driverManager.getBeeper().beep(2000, 150));
        assertArrayEquals(new Object[] { 2000, 150 }, Terminal.lastCall("sdkSysBeep"));
        assertEquals(0, driverManager.getBeeper().beep(100));
        // The one-argument beep sends 3000 as the first argument and keeps the given value as the
        // second.
        assertArrayEquals(new Object[] { 3000, 100 }, Terminal.lastCall("sdkSysBeep"));

        assertEquals(0, driverManager.getLedDriver().setLed(LedLightModeEnum.RED, true));
        // setLed sends the colour byte and 0x01 for on.
        assertArrayEquals(new Object[] { (byte) 0x08, (byte) 0x01 }, Terminal.lastCall("sdkSysSetLed"));
        assertEquals(0, driverManager.getLedDriver().setLed(LedLightModeEnum.ALL, false));
        // ALL with false sends 0x0F and 0x00.
        assertArrayEquals(new Object[] { (byte) 0x0F, (byte) 0x00 }, Terminal.lastCall("sdkSysSetLed"));
        // A null colour returns -1001 instead of throwing.
        assertEquals(-1001, driverManager.getLedDriver().setLed(null, true));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void uartIsDeprecated() {
        Uart uart = driverManager.getUart();
        assertEquals(-1001, uart.openUart((byte) 1, 115200));
        assertEquals(-1001, uart.sendUartData((byte) 1, new byte[] { 1 }));
        assertEquals(-1001, uart.closeUart((byte) 1));
    }

    @Test
    public void gpioAndApplication() {
        Gpio.getInstance().set_gpio(12, 1);
        // Terminal.gpio maps each pin to its last value: pin 12 now holds 1.
        assertEquals(Integer.valueOf(1), Terminal.gpio.get(12));
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
    }
}
