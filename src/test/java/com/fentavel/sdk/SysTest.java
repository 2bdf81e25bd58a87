/*
 * Drives the Sys driver against Terminal, whose static fields supply the device's answers and
 * whose lastCall returns the arguments of the latest call by name; refuse makes a named call fail
 * with a given code. Each test sets the Terminal fields it needs, calls Sys, then checks return
 * codes, out-arrays and the recorded arguments. The tests cover start-up wiring, identity reads,
 * init and logging, chunked firmware updates, keys and the external port, system broadcasts, and
 * silent install through a bound service.
 */
package com.fentavel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.fentavel.customized.SilenceService;
import com.fentavel.sdk.card.CardReaderTest;
import com.fentavel.sdk.util.LogUtils;

import com.fentavel.stubs.Terminal;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SysTest extends TerminalTestCase {

    @Test
    public void startUpBindsEveryDriverToTheJni() {
        // getInstance returns the manager TerminalTestCase prepared, so the drivers checked below
        // are the ones wired at start-up.
        assertSame(driverManager, DriverManager.getInstance());
        // The jni SmartPosJni handed in reaches the terminal.
        assertEquals(0, driverManager.getBaseSysDevice().sdkInit());
        // lastCall is non-null only after the named native call was made.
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
        // The executor is created once, and the same instance comes back on every call.
        assertSame(driverManager.getSingleThreadExecutor(), driverManager.getSingleThreadExecutor());
    }

    @Test
    public void identityComesFromTheTerminal() {
        Terminal.sn = "FTV00001N910123456";
        Sys sys = driverManager.getBaseSysDevice();
        String[] out = new String[1];
        assertEquals(0, sys.getSN(out));
        // getSN returns only part of the stored number, N910123456 out of FTV00001N910123456,
        // while getPid returns it whole.
        assertEquals("N910123456", out[0]);
        assertEquals(0, sys.getPid(out));
        assertEquals("FTV00001N910123456", out[0]);

        assertEquals(0, sys.setCustomSn("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"));
        assertEquals(0, sys.getCustomSn(out));
        // The 36-character custom SN is accepted but reads back cut to its first 30 characters.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123", out[0]);

        Terminal.firmwareVersion = "FW2.1.0";
        Terminal.baseSdkVersion = "BASE1.0.4";
        Terminal.devName = "N910";
        Terminal.spStatus = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
        assertEquals(0, sys.getFirmwareVer(out));
        assertEquals("FW2.1.0", out[0]);
        assertEquals(0, sys.getBaseSdkVer(out));
        assertEquals("BASE1.0.4", out[0]);
        assertEquals(0, sys.getDevName(out));
        assertEquals("N910", out[0]);
        // getSdkVersion returns its String directly, with no out-array or status code.
        assertEquals("V1.2.6_R190724", sys.getSdkVersion());
        // getRandom returns exactly the number of bytes asked for.
        assertEquals(16, sys.getRandom((byte) 16).length);
        byte[] status = new byte[8];
        assertEquals(0, sys.getSpStatus(status));
        // getSpStatus fills the caller's 8-byte array with Terminal.spStatus.
        assertArrayEquals(Terminal.spStatus, status);
        Terminal.refuse("sdkSysRandom", -2);
        // With sdkSysRandom refused, getRandom returns null instead of an error code.
        assertNull(sys.getRandom((byte) 8));
    }

    @Test
    public void initSetsTheLinkAndLogging() {
        Sys sys = driverManager.getBaseSysDevice();
        assertEquals(0, sys.sdkInit(ConnectTypeEnum.BLUETOOTH));
        // The connect type is static on Sys and holds until the next sdkInit.
        assertEquals(ConnectTypeEnum.BLUETOOTH, Sys.getConnectType());
        // BLUETOOTH reaches sdkSysInitialize as byte 0x02.
        assertEquals((byte) 0x02, Terminal.lastCall("sdkSysInitialize")[0]);
        assertEquals(0, sys.sdkInit());
        // sdkInit with no argument sets the type back to SPI.
        assertEquals(ConnectTypeEnum.SPI, Sys.getConnectType());
        sys.showLog(true);
        // showLog sets the shared debug flag of LogUtils.
        assertTrue(LogUtils.isDebug());
        sys.debugHexMsg("msg".getBytes(), new byte[] { 1, 2 }, 2);
        // debugHexMsg sends the data array on as the second argument.
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) Terminal.lastCall("sdkDebugHexMsg")[1]);
        sys.showLog(false);
        assertFalse(LogUtils.isDebug());
        // The SDK entity key can't be checked off the terminal: the stand-in refuses it.
        assertEquals(-1, sys.sdkInitWithParam(new byte[] { 1, 2, 3 }));
        assertEquals(0, sys.DevInitWithParam(new byte[] { 4, 5 }));
        assertEquals(0, sys.sysPowerOn());
        assertEquals(0, sys.sysPowerOff());
        // Both power calls reach Terminal.
        assertTrue(Terminal.lastCall("sdkSysPowerOn") != null && Terminal.lastCall("sdkSysPowerOff") != null);
    }

    @Test
    public void firmwareUpdateSendsTheFileInChunks() throws Exception {
        // 2500 bytes from a fixed seed, so every run sends the same data, which needs three chunks
        // of at most 1024 bytes.
        byte[] firmware = new byte[2500];
        new java.util.Random(1).nextBytes(firmware);
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), firmware);
        Sys sys = driverManager.getBaseSysDevice();
        CardReaderTest.Events events = new CardReaderTest.Events();
        sys.updateFirmware(file, events);
        // Progress gives the running byte count over the total after each chunk: 1024, 2048, then
        // the last 452 bytes reach 2500, followed by success.
        assertEquals(Arrays.asList("1024/2500", "2048/2500", "2500/2500", "success"), new ArrayList<>(events.queue));
        // Terminal.firmware collects every byte sent, so the chunks must join back into the file
        // in order.
        assertArrayEquals(firmware, Terminal.firmware.received.toByteArray());

        events.queue.clear();
        sys.updateFirmware(new ByteArrayInputStream(new byte[0]), events);
        // An empty stream is reported as a missing file with code -1 and no progress line.
        assertEquals(Arrays.asList("-1 File does not exist"), new ArrayList<>(events.queue));

        events.queue.clear();
        sys.updateFirmware(CardReaderTest.firmwareBreakingOff(), events);
        // This stream fails after its first chunk: one progress line, then -1 with "read failed".
        assertEquals(Arrays.asList("1024/2500", "-1 read failed"), new ArrayList<>(events.queue));
        events.queue.clear();
        sys.updateFirmware(new File("/nonexistent/firmware.bin"), events);
        // A path that doesn't exist reports code -1; only that prefix of the message is checked.
        assertTrue(((String) events.queue.poll()).startsWith("-1 "));

        events.queue.clear();
        // Refusing sdkLoadType with 3 stops the update before any chunk is sent, and the code and
        // the step name are reported.
        Terminal.refuse("sdkLoadType", 3);
        sys.updateFirmware(file, events);
        assertEquals(Arrays.asList("3 LoadType"), new ArrayList<>(events.queue));
    }

    @Test
    public void keysDeviceInfoAndExternalPort() {
        Sys sys = driverManager.getBaseSysDevice();
        byte[] key = { 0x30, 0x31, 0x32, 0x33 };
        // downloadPubKey takes the key length in an int array, 4 bytes here.
        assertEquals(0, sys.downloadPubKey(new int[] { 4 }, key));
        int[] length = new int[1];
        byte[] read = new byte[256];
        assertEquals(0, sys.readPubKey(length, read));
        // readPubKey sets length[0] to the key size, and only that many bytes of read are
        // compared.
        assertArrayEquals(key, Arrays.copyOf(read, length[0]));

        assertEquals(0, sys.setDeviceInfo(new byte[] { 9, 8, 7 }, 3));
        byte[] info = new byte[3];
        // getDeviceInfo fills info with what setDeviceInfo stored; its first argument is empty
        // here.
        assertEquals(0, sys.getDeviceInfo(new byte[0], info));
        assertArrayEquals(new byte[] { 9, 8, 7 }, info);

        Terminal.unlockRequest = new byte[] { 0x55, 0x66 };
        byte[] request = new byte[2];
        assertEquals(0, sys.requestUnlock(request));
        assertArrayEquals(Terminal.unlockRequest, request);
        assertEquals(0, sys.unlock(2, new byte[] { 0x77, 0x78, 0x79 }));
        // unlock sends only the first 2 of the 3 bytes, as its length argument says.
        assertArrayEquals(new byte[] { 0x77, 0x78 }, (byte[]) Terminal.lastCall("sdkUnLock")[1]);

        Terminal.externalPortStatus = new byte[] { 1, 2, 3, 4, 5 };
        byte[] status = new byte[5];
        assertEquals(0, sys.setExternalPort((byte) 1, 9600, status));
        assertArrayEquals(Terminal.externalPortStatus, status);
        assertEquals(0, sys.externalPortSend(2, new byte[] { 0x0A, 0x0B, 0x0C }));
        // externalPortSend likewise sends only the 2 bytes its length gives.
        assertArrayEquals(new byte[] { 0x0A, 0x0B }, (byte[]) Terminal.lastCall("sdkExternalPortSend")[1]);
        // Terminal.externalPortIn queues the bytes the port will receive next.
        Terminal.externalPortIn.add(new byte[] { 0x0D });
        byte[] data = new byte[16];
        assertEquals(0, sys.externalPortRcv(length, data));
        assertEquals(1, length[0]);
        // externalPortRcv puts the count, 1, in length[0], reusing the array from the key checks
        // above, and copies the byte into data[0].
        assertEquals(0x0D, data[0]);
    }

    @Test
    public void broadcastsToTheSystem() {
        Application app = RuntimeEnvironment.getApplication();
        Sys sys = driverManager.getBaseSysDevice();
        // Each call sends exactly one broadcast, in call order, so the list indices below follow
        // these five calls.
        sys.setSystemClock(app, "20261215");
        sys.installApp2(app, "/sdcard/a.apk");
        sys.installApp2NoAuth(app, "/sdcard/b.apk");
        sys.uninstallApp2(app, "com.example.shop");
        sys.resetSettingsPin(app);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(5, sent.size());
        assertEquals("com.android.action.SYSTEMTIME", sent.get(0).getAction());
        assertEquals("20261215", sent.get(0).getStringExtra("systemtime"));
        // The clock broadcast names its format next to the time string.
        assertEquals("yyyyMMdd", sent.get(0).getStringExtra("format"));
        assertEquals("/sdcard/a.apk", sent.get(1).getStringExtra("installpath"));
        // installApp2 sends no installauth extra, while installApp2NoAuth sends silenceinstall.
        assertFalse(sent.get(1).hasExtra("installauth"));
        assertEquals("silenceinstall", sent.get(2).getStringExtra("installauth"));
        assertEquals("com.android.action.SILENCE_UNINSTALL", sent.get(3).getAction());
        assertEquals("com.example.shop", sent.get(3).getStringExtra("packagename"));
        // Only the action of the PIN reset broadcast is checked.
        assertEquals("com.android.settings.pin", sent.get(4).getAction());
    }

    @Test
    public void silentInstallThroughTheSystemService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // bindService now calls onServiceConnected at once, so installApp finishes on the test
        // thread.
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        Sys sys = driverManager.getBaseSysDevice();
        // The component installApp binds to; the disconnects below are addressed to it.
        ComponentName component = new ComponentName("com.fentavel.customized", "com.fentavel.customized.SilenceService");
        // The system service went away, as when the terminal restarts it.
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            // Sys has to notice the lost connection and bind again on its next call.
            connection.onServiceDisconnected(component);
        }
        File apk = File.createTempFile("shop", ".apk");
        // With no service registered for the component, installApp returns -1.
        assertEquals(-1, sys.installApp(app, apk.getPath()));
        // Drops the failed connection before the service is registered.
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            connection.onServiceDisconnected(component);
        }

        // Built with one installed package; it records every path it installs.
        SilenceService service = new SilenceService("com.example.shop");
        // From here on, binding to the component connects to this service.
        shadowApp.setComponentNameAndServiceForBindService(component, service);
        assertEquals(0, sys.installApp(app, apk.getPath()));
        assertEquals(Arrays.asList(apk.getPath()), service.installed);
        // For a file that doesn't exist, the service's FAILED code is returned unchanged.
        assertEquals(SilenceService.FAILED, sys.installApp(app, apk.getPath() + ".missing.apk"));
        assertEquals(0, sys.uninstallApp(app, "com.example.shop"));
        // The package is gone after the first uninstall, so the second one gets FAILED.
        assertEquals(SilenceService.FAILED, sys.uninstallApp(app, "com.example.shop"));

        // The system refuses the bind: no callback comes, and nothing waits for one.
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            connection.onServiceDisconnected(component);
        }
        // Robolectric now makes bindService return false for this component.
        shadowApp.declareComponentUnbindable(component);
        // installApp runs on another thread, so a hang shows up as a timeout instead of blocking
        // the test.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        // get throws TimeoutException if installApp is still running after 5 seconds; the expected
        // result is -1.
        assertEquals(Integer.valueOf(-1), caller.submit(() -> sys.installApp(app, apk.getPath())).get(5, TimeUnit.SECONDS));
        // shutdownNow interrupts a call that may still be running, so the thread doesn't outlive
        // the test.
        caller.shutdownNow();
    }
}
