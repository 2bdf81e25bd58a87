/*
 * Stand-in for the smart POS terminal itself (its secure processor, card readers, PIN pad,
 * fingerprint module, LCD and GPIO), which can't be had off the device. It is a small in-memory
 * terminal that a test or the example sets; the shadows beside it answer the SDK's native calls
 * from it. It computes nothing the SDK computes and does not encrypt.
 */
package com.fentavel.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds every piece of terminal state as static fields that tests set directly and that nothing
 * guards beyond volatile fields and concurrent collections, so all callers share one terminal.
 * reset() runs when the class loads and restores the defaults: empty strings and arrays, no cards,
 * fresh Firmware records and a newly shuffled PIN layout. A test therefore resets first, then
 * fills in cards or replies and calls refuse() before the native runs. call() stores a copy of
 * each call's arguments, cloning byte arrays so later edits by the caller don't show in
 * lastCall(), and returns the status set by refuse(), or 0.
 */
public final class Terminal {

    /** A contact or contactless smart card. */
    public static class Card {
        public byte[] atr = new byte[0];
        /** The card's reply to each APDU, keyed by the APDU in hex (lowercase). */
        public final Map<String, byte[]> replies = new HashMap<>();
        /** Contactless only: its type (SdkData.RF_TYPE_*) and UID. */
        public byte type;
        public byte[] uid = new byte[0];
        /** Contactless only: the Mifare key that opens every sector, and the blocks. */
        public byte[] mifareKey = new byte[6];
        public final Map<Integer, byte[]> blocks = new ConcurrentHashMap<>();
        int authSector = -1;

        public Card reply(byte[] apdu, byte[] reply) {
            replies.put(hex(apdu), reply);
            return this;
        }
    }

    /** SLE4442 / SLE4428 memory card: data, protection bits, PSC and its error counter. */
    public static class MemoryCard {
        public final byte[] data;
        public final boolean[] protectedBytes;
        public byte[] psc;
        public final int maxErrors;
        public int triesLeft;
        boolean verified;

        public MemoryCard(int size, byte[] psc, int maxErrors) {
            data = new byte[size];
            protectedBytes = new boolean[size];
            this.psc = psc;
            this.maxErrors = maxErrors;
            triesLeft = maxErrors;
        }
    }

    /** Firmware a load sequence sent: the size announced and the bytes received. */
    public static class Firmware {
        public int announcedSize = -1;
        public final java.io.ByteArrayOutputStream received = new java.io.ByteArrayOutputStream();
    }

    public static volatile String sn;
    public static volatile String firmwareVersion;
    public static volatile String baseSdkVersion;
    public static volatile String devName;
    public static volatile byte[] customSn = new byte[0];
    public static volatile byte[] spStatus = new byte[8];
    public static volatile byte[] pubKey = new byte[0];
    public static volatile byte[] deviceInfo = new byte[0];
    public static volatile byte[] unlockRequest = new byte[0];
    public static volatile byte[] externalPortStatus = new byte[5];
    public static final ConcurrentLinkedQueue<byte[]> externalPortIn = new ConcurrentLinkedQueue<>();
    public static final Map<Integer, Integer> gpio = new ConcurrentHashMap<>();

    public static volatile Firmware firmware;
    public static volatile Firmware externalFirmware;

    /** IC cards by slot (0 user card, 1 and 2 SAM), and the external reader's by its slot. */
    public static final Map<Integer, Card> icSlots = new ConcurrentHashMap<>();
    public static final Map<Integer, Card> externalSlots = new ConcurrentHashMap<>();
    public static volatile Card rfCard;
    /** Tracks 1-3 of the card swiped, or null when none is. */
    public static volatile String[] magTracks;
    public static volatile MemoryCard sle4442;
    public static volatile MemoryCard sle4428;
    /** The 1295 bytes an ID card read gives, or null when no ID card is present. */
    public static volatile byte[] idCard;

    /** The digits the PIN pad shows on keys 0-9, and the key positions last entered. */
    public static volatile byte[] pinLayout;
    public static volatile byte[] pinPositions = new byte[0];
    /** The answer of the secure processor's crypto and PIN calls, copied to their output. */
    public static volatile byte[] padOutput = new byte[0];

    public static final List<byte[]> fingerSent = new java.util.concurrent.CopyOnWriteArrayList<>();
    public static final ConcurrentLinkedQueue<byte[]> fingerReplies = new ConcurrentLinkedQueue<>();

    /** The EMV reader: field 55, track, card number and tag values (tags in lowercase hex). */
    public static volatile byte[] field55;
    public static volatile String track;
    public static volatile String cardNo;
    public static final Map<String, byte[]> tags = new ConcurrentHashMap<>();

    /** The arguments of the last call of each native, and the status a test makes one refuse with. */
    private static final Map<String, Object[]> calls = new ConcurrentHashMap<>();
    private static final Map<String, Integer> refusals = new ConcurrentHashMap<>();

    static {
        reset();
    }

    private Terminal() {
    }

    public static void reset() {
        sn = "";
        firmwareVersion = "";
        baseSdkVersion = "";
        devName = "";
        customSn = new byte[0];
        spStatus = new byte[8];
        pubKey = new byte[0];
        deviceInfo = new byte[0];
        unlockRequest = new byte[0];
        externalPortStatus = new byte[5];
        externalPortIn.clear();
        gpio.clear();
        firmware = new Firmware();
        externalFirmware = new Firmware();
        icSlots.clear();
        externalSlots.clear();
        rfCard = null;
        magTracks = null;
        sle4442 = null;
        sle4428 = null;
        idCard = null;
        pinLayout = shuffledDigits();
        pinPositions = new byte[0];
        padOutput = new byte[0];
        fingerSent.clear();
        fingerReplies.clear();
        field55 = null;
        track = null;
        cardNo = null;
        tags.clear();
        calls.clear();
        refusals.clear();
    }

    /** Makes the native of that name answer status from now on, doing nothing else. */
    public static void refuse(String nativeName, int status) {
        refusals.put(nativeName, status);
    }

    /** The arguments the native of that name was last called with, or null if it never was. */
    public static Object[] lastCall(String nativeName) {
        return calls.get(nativeName);
    }

    /** Records a call and answers the status it was made to refuse with, 0 otherwise. */
    static int call(String nativeName, Object... args) {
        Object[] copy = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            copy[i] = args[i] instanceof byte[] ? ((byte[]) args[i]).clone() : args[i];
        }
        calls.put(nativeName, copy);
        Integer status = refusals.get(nativeName);
        return status == null ? 0 : status;
    }

    public static MemoryCard newSle4442(byte[] psc) {
        return new MemoryCard(256, psc, 3);
    }

    public static MemoryCard newSle4428(byte[] psc) {
        return new MemoryCard(1024, psc, 8);
    }

    private static byte[] shuffledDigits() {
        List<Byte> digits = new ArrayList<>();
        for (byte d = 0; d < 10; d++) {
            digits.add(d);
        }
        java.util.Collections.shuffle(digits, new Random());
        byte[] layout = new byte[10];
        for (int i = 0; i < 10; i++) {
            layout[i] = digits.get(i);
        }
        return layout;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] range(byte[] src, int length) {
        return Arrays.copyOf(src, Math.max(0, Math.min(length, src.length)));
    }
}
