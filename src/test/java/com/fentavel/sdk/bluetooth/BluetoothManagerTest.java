package com.fentavel.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.TerminalTestCase;
import com.fentavel.sdk.bluetooth.emv.CardDetectedEnum;
import com.fentavel.sdk.bluetooth.emv.EmvStatusEnum;
import com.fentavel.sdk.bluetooth.emv.OnBluetoothEmvListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BluetoothManagerTest extends TerminalTestCase {

    private static final String READER = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothManager bluetooth = BluetoothManager.getInstance();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<String> events = new ArrayList<>();
    private final ExecutorService caller = Executors.newSingleThreadExecutor();
    private PipedInputStream sent;
    private PipedOutputStream reader;

    private final BluetoothListener listener = new BluetoothListener() {
        public boolean isReader(BluetoothDevice device) {
            return READER.equals(device.getAddress());
        }

        public void startedConnect(BluetoothDevice device) {
            events.add("startedConnect " + device.getAddress());
        }

        public void startedDiscovery() {
            events.add("startedDiscovery");
        }

        public void finishedDiscovery() {
            events.add("finishedDiscovery");
        }

        public void connected(BluetoothDevice device) {
            events.add("connected " + device.getAddress());
        }

        public void disConnect() {
            events.add("disConnect");
        }
    };

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        bluetooth.setContext(app).setBluetoothListener(listener).init();
        bluetooth.setRetryCount(3);
    }

    @After
    public void tearDown() {
        bluetooth.close();
        caller.shutdownNow();
    }

    private BluetoothDevice device(String address, int bondState) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private void connect() throws IOException {
        BluetoothDevice device = device(READER, BluetoothDevice.BOND_BONDED);
        assertTrue(bluetooth.connect(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        sent = shadowOf(socket).getOutputStreamSink();
        reader = shadowOf(socket).getInputStreamFeeder();
    }

    private String sentHex() throws IOException {
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The reader sends a frame: 02, the payload length, the payload and a trailing byte. */
    private void readerSends(int... payload) throws IOException {
        reader.write(new byte[] { 0x02, (byte) (payload.length >> 8), (byte) payload.length });
        for (int b : payload) {
            reader.write(b);
        }
        reader.write(0x00);
        reader.flush();
    }

    private static void awaitSize(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 300 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(size, list.size());
    }

    @Test
    public void discoveryFindsAndConnectsReaders() {
        shadowOf(adapter).setEnabled(false);
        bluetooth.discovery();
        assertTrue(adapter.isEnabled());
        assertTrue(bluetooth.isDiscovering());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", BluetoothDevice.BOND_BONDED)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(READER, BluetoothDevice.BOND_BONDED)));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("startedDiscovery", "startedConnect " + READER, "finishedDiscovery"), events);

        bluetooth.close();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void initNeedsContextAndListener() {
        assertThrows(RuntimeException.class, () -> BluetoothManager.getInstance().setBluetoothListener(null).init());
        assertNull(BTUtils.pair("not an address", "1234"));
    }

    @Test
    public void linkSendsFramesAndReassemblesReplies() throws Exception {
        connect();
        assertEquals(Arrays.asList("connected " + READER), events);
        assertTrue(bluetooth.send("0102"));
        assertEquals("0102", sentHex());
        assertTrue(bluetooth.sendCipherCode("1234"));
        assertEquals("020002123424", sentHex());

        reader.write(0x02);
        reader.flush();
        Thread.sleep(50);
        reader.write(new byte[] { 0x00, 0x03, (byte) 0xAA });
        reader.flush();
        Thread.sleep(50);
        reader.write(new byte[] { (byte) 0xBB, (byte) 0xCC, 0x00 });
        reader.flush();
        assertEquals("aabbcc", bluetooth.recv(2000));
        shadowOf(Looper.getMainLooper()).idle();

        // No reply: the last command goes out again retryCount times.
        bluetooth.setRetryCount(2);
        bluetooth.send("0a0b");
        assertNull(bluetooth.recv(50));
        assertEquals("0a0b0a0b0a0b", sentHex());

        bluetooth.disconnect();
        bluetooth.disconnect();
        assertFalse(bluetooth.isConnected());
        assertEquals(Arrays.asList("connected " + READER, "disConnect"), events);
        assertFalse(bluetooth.send("01"));
    }

    @Test
    public void emvEventsReachTheListener() throws Exception {
        final List<Object> emv = new ArrayList<>();
        driverManager.getBluetoothHandler().addEmvListener(new OnBluetoothEmvListener() {
            public void onCardDetect(CardDetectedEnum cardDetected) {
                emv.add(cardDetected);
            }

            public void onEmvStatus(EmvStatusEnum emvStatus) {
                emv.add(emvStatus);
            }

            public void onKeyEnter() {
                emv.add("enter");
            }

            public void onKeyCancel() {
                emv.add("cancel");
            }

            public void onEnterPasswordTimeout() {
                emv.add("pinTimeout");
            }

            public void onEmvTimeout() {
                emv.add("emvTimeout");
            }
        });
        connect();
        int[][] codes = { { 0x49 }, { 0x4f }, { 0x4d }, { 0x50 }, { 0x54, 0x00 }, { 0x55, 0x01 }, { 0x56, 0x00 },
                { 0x57, 0x02 }, { 0x53 }, { 0x43 }, { 0x52 }, { 0x51 } };
        for (int i = 0; i < codes.length; i++) {
            readerSends(codes[i]);
            awaitSize(emv, i + 1);
        }
        assertEquals(Arrays.asList(CardDetectedEnum.INSERTED, CardDetectedEnum.REMOVED, CardDetectedEnum.SWIPED,
                CardDetectedEnum.CONTACTLESS_FR, EmvStatusEnum.PBOC_OK, EmvStatusEnum.PBOC_ERR, EmvStatusEnum.QPBOC_OK,
                EmvStatusEnum.QPBOC_ERR, "enter", "cancel", "pinTimeout", "emvTimeout"), emv);

        // A frame's tail and the whole next frame come in one read.
        reader.write(new byte[] { 0x02, 0x00, 0x01 });
        reader.flush();
        Thread.sleep(50);
        reader.write(new byte[] { 0x49, 0x00, 0x02, 0x00, 0x01, 0x4f, 0x00 });
        reader.flush();
        awaitSize(emv, codes.length + 2);
        assertEquals(Arrays.asList(CardDetectedEnum.INSERTED, CardDetectedEnum.REMOVED), emv.subList(codes.length, codes.length + 2));
    }

    @Test
    public void apduOverBluetooth() throws Exception {
        connect();
        Future<String> ic = caller.submit(() -> bluetooth.icExchangeAPDU("00a40400"));
        awaitSent("0200090154000004" + "00a40400");
        readerSends(0x00, 0x00, 0x04, 0x6f, 0x01, 0x90, 0x00);
        assertEquals("6f019000", ic.get(5, TimeUnit.SECONDS));

        Future<String> rf = caller.submit(() -> bluetooth.rfExchangeAPDU("0084000008"));
        awaitSent("020009500400050084000008");
        readerSends(0x01, 0x00, 0x02, 0x6a, 0x82);
        assertNull(rf.get(5, TimeUnit.SECONDS));

        // No reply within the 3 s APDU timeout: the retry sends the APDU frame again.
        bluetooth.setRetryCount(1);
        ic = caller.submit(() -> bluetooth.icExchangeAPDU("00a40400"));
        awaitSent("0200090154000004" + "00a40400");
        Thread.sleep(2500);
        awaitSent("0200090154000004" + "00a40400");
        readerSends(0x00, 0x00, 0x02, 0x90, 0x00);
        assertEquals("9000", ic.get(5, TimeUnit.SECONDS));

        bluetooth.setRetryCount(0);
        Future<String> none = caller.submit(() -> bluetooth.getDataWithCipherCode("1234"));
        assertNull(none.get(5, TimeUnit.SECONDS));
    }

    /** Waits for a frame starting with prefix (the LRC byte follows it). */
    private void awaitSent(String prefix) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 300 && hex.length() < prefix.length() + 2; i++) {
            hex.append(sentHex());
            Thread.sleep(10);
        }
        assertEquals(prefix, hex.substring(0, prefix.length()));
    }

    @Test
    public void smartPosJniBluetoothCallbacks() throws Exception {
        java.lang.reflect.Field field = SmartPosJni.class.getDeclaredField("smartPOsJni");
        field.setAccessible(true);
        SmartPosJni jni = (SmartPosJni) field.get(null);
        assertEquals(-1, jni.sdkOnBluetoothSend(new byte[] { 0x01 }));
        connect();
        assertEquals(0, jni.sdkOnBluetoothSend(new byte[] { 0x12, 0x34 }));
        assertEquals("1234", sentHex());
        readerSends(0x56, 0x78);
        assertArrayEquals(new byte[] { 0x56, 0x78 }, jni.sdkOnBluetoothRecv(2000));
        shadowOf(Looper.getMainLooper()).idle();
        bluetooth.setRetryCount(0);
        assertEquals(0, jni.sdkOnBluetoothSend(new byte[] { 0x12 }));
        assertNull(jni.sdkOnBluetoothRecv(50));
    }
}
