package com.fentavel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.fentavel.stubs.Terminal;

import org.junit.Test;

public class SysTest extends TerminalTestCase {

    @Test
    public void startUpBindsEveryDriverToTheJni() {
        assertSame(driverManager, DriverManager.getInstance());
        // The jni SmartPosJni handed in reaches the terminal.
        assertEquals(0, driverManager.getBaseSysDevice().sdkInit());
        assertNotNull(Terminal.lastCall("sdkSysInit"));
        assertNotNull(driverManager.getBaseSysDevice());
        assertNotNull(driverManager.getCardReadManager());
        assertNotNull(driverManager.getExternalCardManager());
        assertNotNull(driverManager.getLedDriver());
        assertNotNull(driverManager.getBeeper());
        assertNotNull(driverManager.getUart());
        assertNotNull(driverManager.getFingerprintManager());
        assertNotNull(driverManager.getPrinter());
        assertNotNull(driverManager.getPadManager());
        assertNotNull(driverManager.getBluetoothHandler());
        assertSame(driverManager.getSingleThreadExecutor(), driverManager.getSingleThreadExecutor());
    }

    @Test
    public void identityComesFromTheTerminal() {
        Terminal.sn = "FTV00001N910123456";
        Sys sys = driverManager.getBaseSysDevice();
        String[] out = new String[1];
        assertEquals(0, sys.getSN(out));
        assertEquals("N910123456", out[0]);
        assertEquals(0, sys.getPid(out));
        assertEquals("FTV00001N910123456", out[0]);

        assertEquals(0, sys.setCustomSn("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"));
        assertEquals(0, sys.getCustomSn(out));
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123", out[0]);
    }
}
