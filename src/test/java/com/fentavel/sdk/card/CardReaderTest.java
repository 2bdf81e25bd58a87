package com.fentavel.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fentavel.sdk.Sys;
import com.fentavel.sdk.TerminalTestCase;
import com.fentavel.sdk.exteranl.ExternalCardManager;
import com.fentavel.sdk.listener.OnSearchAndRecvListener;
import com.fentavel.stubs.ShadowSmartPosJni;
import com.fentavel.stubs.Terminal;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CardReaderTest extends TerminalTestCase {

    private static final String TRACK2 = "6222021234567890123=25121011234567890";
    private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00 };
    private static final byte[] OK = { (byte) 0x90, 0x00 };

    /** Records what a search reports: card infos, error codes, external port data. */
    public static class Events implements OnSearchAndRecvListener, Sys.UpdateListener {
        public final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        public void onCardInfo(CardInfoEntity info) {
            queue.add(info);
        }

        public void onError(int code) {
            queue.add(code);
        }

        public void onNoCard(CardReaderTypeEnum type, boolean isContinue) {
            queue.add(type);
        }

        public void onExternalPortRcv(int length, byte[] data) {
            queue.add(Arrays.copyOf(data, length));
        }

        public void onSuccess() {
            queue.add("success");
        }

        public void onProgressChange(long complete, long total) {
            queue.add(complete + "/" + total);
        }

        public void onError(int code, String step) {
            queue.add(code + " " + step);
        }

        /** The next event of that class, skipping others; fails after 5 s. */
        <T> T next(Class<T> type) throws InterruptedException {
            while (true) {
                Object event = queue.poll(5, TimeUnit.SECONDS);
                if (event == null) {
                    throw new AssertionError("no " + type.getSimpleName() + " reported");
                }
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
        }
    }

    /** 2500 bytes of firmware whose reading breaks off after the first 1024. */
    public static InputStream firmwareBreakingOff() {
        return new FilterInputStream(new ByteArrayInputStream(new byte[2500])) {
            private int reads;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (reads++ > 0) {
                    throw new IOException("read failed");
                }
                return super.read(b, off, len);
            }
        };
    }

    private CardReaderManager manager() {
        return driverManager.getCardReadManager();
    }

    private void awaitIdle() throws Exception {
        driverManager.getSingleThreadExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    private static Terminal.Card rfCard(byte type) {
        Terminal.Card card = new Terminal.Card();
        card.type = type;
        card.uid = new byte[] { 0x11, 0x22, 0x33, 0x44 };
        card.atr = new byte[] { 0x05, 0x78 };
        return card;
    }

    @Test
    public void searchCardFindsTheCardOfTheReadersAsked() throws Exception {
        Terminal.magTracks = new String[] { "", TRACK2, "" };
        Events events = new Events();
        manager().searchCard(CardReaderTypeEnum.MAG_CARD, 5000, events);
        assertEquals(CardReaderTypeEnum.MAG_CARD, events.next(CardInfoEntity.class).getCardExistslot());

        Terminal.magTracks = null;
        Terminal.rfCard = rfCard((byte) 0x01);
        events = new Events();
        manager().searchCard(CardReaderTypeEnum.IC_RF_CARD, 5000, (byte) 0x03, events);
        CardInfoEntity info = events.next(CardInfoEntity.class);
        assertEquals(CardReaderTypeEnum.RF_CARD, info.getCardExistslot());
        assertEquals(0x01, info.getRfCardType());
        assertArrayEquals(Terminal.rfCard.uid, Arrays.copyOf(info.getRFuid(), 4));
        awaitIdle();
    }

    @Test
    public void searchCardTimesOutOrIsCancelled() throws Exception {
        Events events = new Events();
        manager().searchCard(CardReaderTypeEnum.IC_CARD, 300, events);
        assertEquals(Integer.valueOf(-1003), events.next(Integer.class));
        awaitIdle();

        // No limit: only a cancel ends it.
        events = new Events();
        manager().searchCard(CardReaderTypeEnum.MAG_CARD, 0, events);
        events.next(CardReaderTypeEnum.class);
        manager().cancelSearchCard();
        awaitIdle();

        // Cancelled while still queued behind other work: it never starts.
        CountDownLatch busy = new CountDownLatch(1);
        driverManager.getSingleThreadExecutor().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        events = new Events();
        manager().searchCard(CardReaderTypeEnum.MAG_CARD, 0, events);
        manager().cancelSearchCard();
        busy.countDown();
        awaitIdle();
        assertTrue(events.queue.isEmpty());
    }

    @Test
    public void searchCardAndRecvHandsOnPortDataUntilACardComes() throws Exception {
        Terminal.externalPortIn.add(new byte[] { 0x01, 0x02, 0x03 });
        Events events = new Events();
        manager().searchCardAndRecv(CardReaderTypeEnum.MAG_CARD, 0, events);
        assertArrayEquals(new byte[] { 0x01, 0x02, 0x03 }, events.next(byte[].class));
        Terminal.magTracks = new String[] { "", TRACK2, "" };
        assertEquals(CardReaderTypeEnum.MAG_CARD, events.next(CardInfoEntity.class).getCardExistslot());
        awaitIdle();
        assertEquals((byte) 0, Terminal.lastCall("sdkSetExternalPort")[0]);
    }

    @Test
    public void magStripeReadGivesCardNumberTracksAndExpiry() {
        MagCard mag = manager().getMAGCard();
        assertEquals(ShadowSmartPosJni.NO_MAG_CARD, mag.getMagReadData().getResultcode());
        assertNull(mag.getMagReadData().getCardNo());

        Terminal.magTracks = new String[] { "B6222021234567890123^ZHANG/SAN^2512101", TRACK2, "996222021234567890123" };
        CardInfoEntity info = mag.getMagReadData();
        assertEquals(0, info.getResultcode());
        assertEquals("6222021234567890123", info.getCardNo());
        assertEquals("2512", info.getExpiredDate());
        assertEquals(TRACK2, info.getTk2());
        assertEquals("996222021234567890123", info.getTk3());

        CardInfoEntity tracks = mag.getMagTrackData();
        assertEquals(TRACK2, tracks.getTk2());
        assertNull(tracks.getCardNo());
    }

    @Test
    public void icCardResetAndApdu() {
        Terminal.Card card = new Terminal.Card();
        card.atr = new byte[] { 0x3B, 0x6E, 0x00 };
        card.reply(SELECT, new byte[] { 0x6F, 0x01, (byte) 0x90, 0x00 });
        Terminal.icSlots.put(0, card);
        ICCard ic = manager().getICCard();

        byte[] atr = new byte[300];
        int[] length = new int[1];
        assertEquals(0, ic.icCardReset(CardSlotNoEnum.SDK_ICC_USERCARD, atr, length));
        assertArrayEquals(card.atr, Arrays.copyOf(atr, length[0]));
        // ATR buffers sized for a real ATR.
        assertEquals(0, ic.icCardReset(CardSlotNoEnum.SDK_ICC_USERCARD, new byte[33], length));
        byte[] shortAtr = new byte[33];
        assertEquals(0, ic.icCardResetExt(CardSlotNoEnum.SDK_ICC_USERCARD, (byte) 1, 0, shortAtr, length));
        assertArrayEquals(card.atr, Arrays.copyOf(shortAtr, length[0]));
        assertArrayEquals(new byte[] { 0x6F, 0x01, (byte) 0x90, 0x00 }, ic.icExchangeAPDU(CardSlotNoEnum.SDK_ICC_USERCARD, SELECT));
        byte[] reply = new byte[4];
        assertEquals(0, ic.icExchangeAPDU(CardSlotNoEnum.SDK_ICC_USERCARD, SELECT, reply, length));
        assertEquals(4, length[0]);
        assertNull(ic.icExchangeAPDU(CardSlotNoEnum.SDK_ICC_SAM1, SELECT));
    }

    @Test
    public void contactlessCardAndMifareBlocks() {
        RfCard rf = manager().getRFCard();
        Terminal.Card card = rfCard((byte) 0x04);
        card.reply(SELECT, OK);
        Terminal.rfCard = card;
        byte[] type = new byte[1];
        byte[] uid = new byte[300];
        rf.setCardType(false);
        assertEquals(-1303, rf.rfSearchCard((byte) 0x0F, type, uid));
        rf.setCardType(true);
        assertEquals(0, rf.rfSearchCard((byte) 0x0F, type, uid));
        assertEquals(0x04, type[0]);
        assertArrayEquals(OK, rf.rfExchangeAPDU(SELECT));
        byte[] reply = new byte[300];
        int[] length = new int[1];
        assertEquals(0, rf.rfExchangeAPDU(SELECT, reply, length));
        assertEquals(2, length[0]);

        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x5A);
        byte[] read = new byte[16];
        assertEquals(ShadowSmartPosJni.WRONG_KEY, rf.m1VerifyKey((byte) 4, (byte) 0x60, new byte[] { 1, 2, 3, 4, 5, 6 }));
        assertNotEquals(0, rf.m1ReadBlock((byte) 4, read));
        assertEquals(0, rf.m1VerifyKey((byte) 4, (byte) 0x60, card.mifareKey));
        assertEquals(0, rf.m1WirteBlock((byte) 4, block));
        assertEquals(0, rf.m1ReadBlock((byte) 4, read));
        assertArrayEquals(block, read);

        assertEquals(0, rf.rfReset());
        byte[] types = new byte[10];
        assertEquals(0, rf.getRfCardType(types));
        assertEquals(0x04, types[0]);

        byte[] address = { 0x40, 0x00 };
        byte[] data = new byte[32];
        data[0] = 1;
        data[31] = 2;
        byte[] out = new byte[32];
        assertEquals(0, rf.mFPlusL3Write(address, (byte) 2, data));
        assertEquals(0, rf.mFPlusL3Read(address, (byte) 2, out));
        assertArrayEquals(data, out);
    }

    @Test
    public void sle4442MemoryCard() {
        Terminal.sle4442 = Terminal.newSle4442(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });
        SLE4442Card card = manager().getSLE4442Card();
        byte[] data = { 1, 2, 3, 4 };
        byte[] out = new byte[4];
        assertEquals(0, card.init());
        assertNotEquals(0, card.verifyKey(new byte[] { 1, 2, 3 }));
        assertEquals(0, card.readErrCountAndKey(out));
        assertEquals(0x03, out[0]);
        assertEquals(0, card.verifyKey(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }));
        assertEquals(0, card.writeData((byte) 0x20, (byte) 4, data));
        assertEquals(0, card.readData((byte) 0x20, (byte) 4, out));
        assertArrayEquals(data, out);
        byte[] protection = new byte[4];
        assertEquals(0, card.readProtectedData(protection));
        assertArrayEquals(new byte[] { -1, -1, -1, -1 }, protection);
        assertEquals(0, card.writeProtectedData((byte) 0, (byte) 4, data));
        assertEquals(0, card.readProtectedData(protection = new byte[4]));
        assertArrayEquals(new byte[] { (byte) 0xF0, -1, -1, -1 }, protection);
        assertNotEquals(0, card.writeData((byte) 0, (byte) 4, out));
        assertThrows(RuntimeException.class, () -> card.changeKey(new byte[] { 1, 2 }));
        assertEquals(0, card.changeKey(new byte[] { 7, 8, 9 }));
        assertEquals(0, card.readErrCountAndKey(out));
        assertArrayEquals(new byte[] { 0x07, 7, 8, 9 }, out);
    }

    @Test
    public void sle4428MemoryCard() {
        Terminal.sle4428 = Terminal.newSle4428(new byte[] { 0x12, 0x34 });
        SLE4428Card card = manager().getSLE4428Card();
        byte[] counter = new byte[8];
        assertEquals(0, card.init());
        assertNotEquals(0, card.verifyKey(new byte[] { 0, 0 }));
        assertEquals(0, card.readErrCountAndKey(counter));
        assertEquals(7, card.parseErrorCount(counter[0]));
        assertEquals(0, card.verifyKey(new byte[] { 0x12, 0x34 }));
        assertEquals(0, card.readErrCountAndKey(counter));
        assertEquals(8, card.parseErrorCount(counter[0]));

        byte[] data = { 9, 8, 7 };
        byte[] out = new byte[3];
        assertEquals(0, card.writeData(100, 3, data));
        assertEquals(0, card.writeProtectedData(200, 3, data));
        assertEquals(0, card.readData(200, 3, out));
        assertArrayEquals(data, out);
        assertEquals(0, card.readProtectedData(199, 3, out));
        assertArrayEquals(new byte[] { 0, 1, 1 }, out);
        assertThrows(RuntimeException.class, () -> card.changeKey(new byte[] { 1, 2, 3 }));
        assertEquals(0, card.changeKey(new byte[] { 0x56, 0x78 }));
        assertEquals(0, card.readErrCountAndKey(counter));
        assertArrayEquals(new byte[] { (byte) 0xFF, 0x56, 0x78 }, Arrays.copyOf(counter, 3));
    }

    @Test
    public void parseErrorCountCountsLeadingSetBits() {
        SLE4428Card card = manager().getSLE4428Card();
        assertEquals(3, card.parseErrorCount((byte) 0xE5));
        assertEquals(8, card.parseErrorCount((byte) 0xFF));
        assertEquals(0, card.parseErrorCount((byte) 0x7F));
    }

    @Test
    public void externalReaderFindsACardInItsSlot() throws Exception {
        Terminal.Card card = new Terminal.Card();
        card.atr = new byte[] { 0x3B, 0x02 };
        card.reply(SELECT, OK);
        // Reader slot 3 is terminal slot 10.
        Terminal.externalSlots.put(10, card);
        ExternalCardManager external = driverManager.getExternalCardManager();

        Events events = new Events();
        external.searchCard((byte) 3, 3000, events);
        CardInfoEntity info = events.next(CardInfoEntity.class);
        assertEquals(CardReaderTypeEnum.IC_CARD, info.getCardExistslot());
        assertEquals(3, info.getCardSlot());

        byte[] atr = new byte[300];
        int[] length = new int[1];
        assertEquals(0, external.getICCCard().icCardReset((byte) 3, atr, length));
        assertArrayEquals(card.atr, Arrays.copyOf(atr, length[0]));
        assertEquals(0, external.getICCCard().icCardResetExt((byte) 3, (byte) 1, 0, new byte[33], length));
        assertArrayEquals(OK, external.getICCCard().icExchangeAPDU((byte) 3, SELECT));
        external.closeICCard((byte) 3);
        assertEquals((byte) 10, Terminal.lastCall("sdkIccPowerDownT")[0]);

        // A second search waits while the first still polls; a cancel ends both.
        events = new Events();
        external.searchCard((byte) 5, 0, events);
        Events second = new Events();
        Thread waiting = new Thread(() -> external.searchCard((byte) 5, 0, second));
        waiting.start();
        events.next(CardReaderTypeEnum.class);
        Thread.sleep(100);
        external.cancelSearchCard();
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        Thread.sleep(50);
        assertTrue(second.queue.isEmpty());

        events = new Events();
        external.searchCard((byte) 5, 200, events);
        assertEquals(Integer.valueOf(-1003), events.next(Integer.class));
    }

    @Test
    public void externalReaderFirmwareUpdate() throws Exception {
        byte[] firmware = new byte[2500];
        Arrays.fill(firmware, (byte) 0x33);
        ExternalCardManager external = driverManager.getExternalCardManager();
        Events events = new Events();
        external.updateFirmware(new ByteArrayInputStream(firmware), events);
        List<Object> reported = new ArrayList<>(events.queue);
        assertEquals(Arrays.asList("1024/2500", "2048/2500", "2500/2500", "success"), reported);
        assertArrayEquals(firmware, Terminal.externalFirmware.received.toByteArray());

        events = new Events();
        external.updateFirmware(firmwareBreakingOff(), events);
        assertEquals(Arrays.asList("1024/2500", "-1 read failed"), new ArrayList<>(events.queue));
        events = new Events();
        external.updateFirmware(new File("/nonexistent/firmware.bin"), events);
        assertTrue(events.next(String.class).startsWith("-1 "));

        Terminal.refuse("DeviceShakeHandT", 7);
        events = new Events();
        external.updateFirmware(new ByteArrayInputStream(firmware), events);
        assertEquals("7 ShakeHand", events.next(String.class));
        assertTrue(events.queue.isEmpty());
    }
}
