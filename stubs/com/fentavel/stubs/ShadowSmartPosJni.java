/*
 * Stand-in for the terminal's native library libSmartPosJni.so: a Robolectric shadow of the
 * natives of com.fentavel.base.SmartPosJni whose output a job reads, or whose arguments a job must
 * hand on, answering from the in-memory Terminal. Every other native answers 0. Each argument means
 * what the Java wrapper that calls the native passes.
 */
package com.fentavel.stubs;

import static com.fentavel.stubs.Terminal.call;
import static com.fentavel.stubs.Terminal.range;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.fentavel.base.SmartPosJni", isInAndroidSdk = false)
public class ShadowSmartPosJni {

    /** No IC card in the slot, no RF card in the field, no card swiped, no reply, a failure. */
    public static final int NO_IC_CARD = -1203;
    public static final int NO_RF_CARD = -1303;
    public static final int NO_MAG_CARD = -1101;
    public static final int MAG_PARSE_ERROR = -1102;
    public static final int NO_FINGER_REPLY = -1;
    public static final int FAILED = -1;
    /** Card refusals: wrong key or PSC, PSC locked, not verified, protected byte. */
    public static final int WRONG_KEY = -2;
    public static final int LOCKED = -3;
    public static final int NOT_VERIFIED = -4;
    public static final int WRITE_PROTECTED = -5;

    private static final SecureRandom RANDOM = new SecureRandom();

    // ------------------------------------------------------------------ System

    @Implementation
    protected int sdkSysGetSn(byte[] sn) {
        return text("sdkSysGetSn", sn, Terminal.sn);
    }

    @Implementation
    protected int sdkSysFirmwareVer(byte[] version) {
        return text("sdkSysFirmwareVer", version, Terminal.firmwareVersion);
    }

    @Implementation
    protected int sdkSysReadBaseSDKVer(byte[] version) {
        return text("sdkSysReadBaseSDKVer", version, Terminal.baseSdkVersion);
    }

    @Implementation
    protected int sdkGetDevName(byte[] name) {
        return text("sdkGetDevName", name, Terminal.devName);
    }

    @Implementation
    protected int sdkSysGetCustomerSn(byte[] sn) {
        return answer("sdkSysGetCustomerSn", sn, Terminal.customSn);
    }

    @Implementation
    protected int sdkSysSetCustomerSn(byte[] sn) {
        int status = call("sdkSysSetCustomerSn", sn);
        if (status == 0) {
            Terminal.customSn = range(sn, textLength(sn));
        }
        return status;
    }

    @Implementation
    protected int sdkSysRandom(byte[] random, byte size) {
        int status = call("sdkSysRandom", size);
        if (status == 0) {
            byte[] bytes = new byte[size];
            RANDOM.nextBytes(bytes);
            put(random, bytes);
        }
        return status;
    }

    @Implementation
    protected int sdkGetSpStatus(byte[] status) {
        return answer("sdkGetSpStatus", status, Terminal.spStatus);
    }

    /** The SDK entity key can't be checked off the terminal: the stand-in refuses every key. */
    @Implementation
    protected int sdkUpdataSdkKey(byte length, byte[] key) {
        call("sdkUpdataSdkKey", length, key);
        return FAILED;
    }

    @Implementation
    protected int sdkUpdataDevKey(byte length, byte[] key) {
        return call("sdkUpdataDevKey", length, key);
    }

    @Implementation
    protected void sdkShowLog(int flag) {
        call("sdkShowLog", flag);
    }

    @Implementation
    protected int sdkSysInit() {
        return call("sdkSysInit");
    }

    @Implementation
    protected int sdkSysInitialize(byte connectType) {
        return call("sdkSysInitialize", connectType);
    }

    @Implementation
    protected int sdkSysBeep(int frequency, int time) {
        return call("sdkSysBeep", frequency, time);
    }

    @Implementation
    protected int sdkSysSetLed(byte led, byte on) {
        return call("sdkSysSetLed", led, on);
    }

    @Implementation
    protected int sdkSysPowerOn() {
        return call("sdkSysPowerOn");
    }

    @Implementation
    protected int sdkSysPowerOff() {
        return call("sdkSysPowerOff");
    }

    @Implementation
    protected int sdkDebugHexMsg(byte[] message, byte[] data, int length) {
        return call("sdkDebugHexMsg", message, range(data, length));
    }

    // ------------------------------------------------------------------ Keys, device info, unlock

    @Implementation
    protected int sdkDownLoadPubKey(int length, byte[] key) {
        int status = call("sdkDownLoadPubKey", length, key);
        if (status == 0) {
            Terminal.pubKey = range(key, length);
        }
        return status;
    }

    @Implementation
    protected int sdkReadPubKey(int[] length, byte[] key) {
        int status = answer("sdkReadPubKey", key, Terminal.pubKey);
        if (status == 0) {
            length[0] = Terminal.pubKey.length;
        }
        return status;
    }

    @Implementation
    protected int sdkSetDeviceInfo(byte[] info, int length) {
        int status = call("sdkSetDeviceInfo", info, length);
        if (status == 0) {
            Terminal.deviceInfo = range(info, length);
        }
        return status;
    }

    @Implementation
    protected int sdkGetDeviceInfo(byte[] in, byte[] out) {
        return answer("sdkGetDeviceInfo", out, Terminal.deviceInfo);
    }

    @Implementation
    protected int sdkRequestUnLock(byte[] request) {
        return answer("sdkRequestUnLock", request, Terminal.unlockRequest);
    }

    @Implementation
    protected int sdkUnLock(int length, byte[] data) {
        return call("sdkUnLock", length, range(data, length));
    }

    // ------------------------------------------------------------------ External port

    @Implementation
    protected int sdkSetExternalPort(byte open, int baud, byte[] status) {
        return answer("sdkSetExternalPort", status, Terminal.externalPortStatus, open, baud);
    }

    @Implementation
    protected int sdkExternalPortSend(int length, byte[] data) {
        return call("sdkExternalPortSend", length, range(data, length));
    }

    @Implementation
    protected int sdkExternalPortRcv(int[] length, byte[] data) {
        int status = call("sdkExternalPortRcv");
        if (status == 0) {
            byte[] next = Terminal.externalPortIn.poll();
            length[0] = next == null ? 0 : Math.min(next.length, data.length);
            if (next != null) {
                put(data, next);
            }
        }
        return status;
    }

    // ------------------------------------------------------------------ Firmware

    @Implementation
    protected int sdkJumpBoot() {
        return call("sdkJumpBoot");
    }

    @Implementation
    protected int sdkLoadType() {
        return call("sdkLoadType");
    }

    @Implementation
    protected int sdkLoadSize(int size) {
        return loadSize("sdkLoadSize", size, false);
    }

    @Implementation
    protected int sdkLoadData(int length, byte[] data) {
        return loadData("sdkLoadData", Terminal.firmware, length, data);
    }

    @Implementation
    protected int sdkCheckData() {
        return checkData("sdkCheckData", Terminal.firmware);
    }

    @Implementation
    protected int sdkJumpBootT() {
        return call("sdkJumpBootT");
    }

    @Implementation
    protected int DeviceShakeHandT() {
        return call("DeviceShakeHandT");
    }

    @Implementation
    protected int sdkLoadTypeT() {
        return call("sdkLoadTypeT");
    }

    @Implementation
    protected int sdkLoadSizeT(int size) {
        return loadSize("sdkLoadSizeT", size, true);
    }

    @Implementation
    protected int sdkLoadDataT(int length, byte[] data) {
        return loadData("sdkLoadDataT", Terminal.externalFirmware, length, data);
    }

    @Implementation
    protected int sdkCheckDataT() {
        return checkData("sdkCheckDataT", Terminal.externalFirmware);
    }

    private static int loadSize(String name, int size, boolean external) {
        int status = call(name, size);
        if (status == 0) {
            Terminal.Firmware firmware = new Terminal.Firmware();
            firmware.announcedSize = size;
            if (external) {
                Terminal.externalFirmware = firmware;
            } else {
                Terminal.firmware = firmware;
            }
        }
        return status;
    }

    private static int loadData(String name, Terminal.Firmware firmware, int length, byte[] data) {
        int status = call(name, length);
        if (status == 0) {
            firmware.received.write(data, 0, length);
        }
        return status;
    }

    private static int checkData(String name, Terminal.Firmware firmware) {
        int status = call(name);
        if (status == 0 && firmware.received.size() != firmware.announcedSize) {
            status = FAILED;
        }
        return status;
    }

    // ------------------------------------------------------------------ IC cards

    @Implementation
    protected int sdkIccGetStatus(byte slot) {
        return icStatus("sdkIccGetStatus", Terminal.icSlots, slot);
    }

    @Implementation
    protected int sdkIccReset(byte slot, byte[] atr, int[] length) {
        return icReset("sdkIccReset", Terminal.icSlots, slot, atr, length);
    }

    @Implementation
    protected int sdkIccResetExt(byte slot, byte voltage, int mode, byte[] atr, int[] length) {
        return icReset("sdkIccResetExt", Terminal.icSlots, slot, atr, length);
    }

    @Implementation
    protected int sdkIccExchangeAPDU(byte slot, byte[] apdu, int apduLength, byte[] reply, int[] replyLength) {
        return exchange("sdkIccExchangeAPDU", Terminal.icSlots.get((int) slot), NO_IC_CARD, apdu, apduLength, reply, replyLength);
    }

    @Implementation
    protected int sdkIccGetStatusT(byte slot) {
        return icStatus("sdkIccGetStatusT", Terminal.externalSlots, slot);
    }

    @Implementation
    protected int sdkIccResetT(byte slot, byte[] atr, int[] length) {
        return icReset("sdkIccResetT", Terminal.externalSlots, slot, atr, length);
    }

    @Implementation
    protected int sdkIccResetExtT(byte slot, byte voltage, int mode, byte[] atr, int[] length) {
        return icReset("sdkIccResetExtT", Terminal.externalSlots, slot, atr, length);
    }

    @Implementation
    protected int sdkIccExchangeAPDUT(byte slot, byte[] apdu, int apduLength, byte[] reply, int[] replyLength) {
        return exchange("sdkIccExchangeAPDUT", Terminal.externalSlots.get((int) slot), NO_IC_CARD, apdu, apduLength, reply, replyLength);
    }

    @Implementation
    protected int sdkIccPowerDownT(byte slot) {
        return call("sdkIccPowerDownT", slot);
    }

    private static int icStatus(String name, Map<Integer, Terminal.Card> slots, byte slot) {
        int status = call(name, slot);
        return status == 0 && !slots.containsKey((int) slot) ? NO_IC_CARD : status;
    }

    private static int icReset(String name, Map<Integer, Terminal.Card> slots, byte slot, byte[] atr, int[] length) {
        int status = icStatus(name, slots, slot);
        if (status == 0) {
            byte[] cardAtr = slots.get((int) slot).atr;
            put(atr, cardAtr);
            length[0] = cardAtr.length;
        }
        return status;
    }

    private static int exchange(String name, Terminal.Card card, int noCard, byte[] apdu, int apduLength,
                                byte[] reply, int[] replyLength) {
        byte[] command = range(apdu, apduLength);
        int status = call(name, command);
        if (status != 0) {
            return status;
        }
        if (card == null) {
            return noCard;
        }
        // A card answers 6D00 (instruction not supported) to an APDU it has no reply for.
        byte[] answer = card.replies.getOrDefault(Terminal.hex(command), new byte[] { 0x6D, 0x00 });
        put(reply, answer);
        replyLength[0] = answer.length;
        return 0;
    }

    // ------------------------------------------------------------------ Contactless cards

    @Implementation
    protected int sdkRfSearchCard(byte types, byte[] cardType, byte[] uidLength, byte[] uid, byte[] atsLength, byte[] ats) {
        int status = call("sdkRfSearchCard", types);
        Terminal.Card card = Terminal.rfCard;
        if (status != 0) {
            return status;
        }
        // Only a card of one of the types asked for answers.
        if (card == null || (card.type & types) == 0) {
            return NO_RF_CARD;
        }
        cardType[0] = card.type;
        uidLength[0] = (byte) card.uid.length;
        put(uid, card.uid);
        atsLength[0] = (byte) card.atr.length;
        put(ats, card.atr);
        return 0;
    }

    @Implementation
    protected int sdkRfExchangeAPDU(byte[] apdu, int apduLength, byte[] reply, int[] replyLength) {
        return exchange("sdkRfExchangeAPDU", Terminal.rfCard, NO_RF_CARD, apdu, apduLength, reply, replyLength);
    }

    @Implementation
    protected int sdkRfCpuReset(int[] length, byte[] ats) {
        int status = rfCall("sdkRfCpuReset");
        if (status == 0) {
            put(ats, Terminal.rfCard.atr);
            length[0] = Terminal.rfCard.atr.length;
        }
        return status;
    }

    @Implementation
    protected int sdkCardType(byte[] type) {
        int status = rfCall("sdkCardType");
        if (status == 0) {
            type[0] = Terminal.rfCard.type;
        }
        return status;
    }

    @Implementation
    protected int sdkMifVerifyKey(byte block, byte keyType, byte[] key, byte keyLength) {
        int status = rfCall("sdkMifVerifyKey", block, keyType, key);
        if (status != 0) {
            return status;
        }
        Terminal.Card card = Terminal.rfCard;
        boolean match = Arrays.equals(range(key, keyLength), card.mifareKey);
        // The stub takes block / 4 as the sector for every block, unlike a MIFARE Classic 4K card,
        // whose blocks 128 to 255 form sectors of 16 blocks each; there, a key verified on block
        // 128 also opens blocks 129 to 143.
        card.authSector = match ? (block & 0xff) / 4 : -1;
        return match ? 0 : WRONG_KEY;
    }

    @Implementation
    protected int sdkMifReadBlock(byte block, byte[] data) {
        int status = mifareAccess("sdkMifReadBlock", block);
        if (status == 0) {
            put(data, Terminal.rfCard.blocks.getOrDefault(block & 0xff, new byte[16]));
        }
        return status;
    }

    @Implementation
    protected int sdkMifWriteBlock(byte block, byte[] data) {
        int status = mifareAccess("sdkMifWriteBlock", block);
        if (status == 0) {
            Terminal.rfCard.blocks.put(block & 0xff, Arrays.copyOf(data, 16));
        }
        return status;
    }

    /** A block can be read or written once the key of its sector was verified. */
    private static int mifareAccess(String name, byte block) {
        int status = rfCall(name, block);
        if (status != 0) {
            return status;
        }
        return Terminal.rfCard.authSector == (block & 0xff) / 4 ? 0 : NOT_VERIFIED;
    }

    @Implementation
    protected int sdkMfPlusL3Write(byte[] address, byte blocks, byte[] data) {
        int status = rfCall("sdkMfPlusL3Write", address, blocks, data);
        for (int i = 0; status == 0 && i < blocks; i++) {
            Terminal.rfCard.blocks.put(blockNumber(address) + i, Arrays.copyOfRange(data, i * 16, i * 16 + 16));
        }
        return status;
    }

    @Implementation
    protected int sdkMfPlusL3Read(byte[] address, byte blocks, byte[] data) {
        int status = rfCall("sdkMfPlusL3Read", address, blocks);
        for (int i = 0; status == 0 && i < blocks; i++) {
            byte[] block = Terminal.rfCard.blocks.getOrDefault(blockNumber(address) + i, new byte[16]);
            System.arraycopy(block, 0, data, i * 16, 16);
        }
        return status;
    }

    /** Records the call; answers its refusal, or NO_RF_CARD when no card is in the field. */
    private static int rfCall(String name, Object... args) {
        int status = call(name, args);
        return status == 0 && Terminal.rfCard == null ? NO_RF_CARD : status;
    }

    /** MF Plus block addresses are two bytes, high byte first. */
    private static int blockNumber(byte[] address) {
        return ((address[0] & 0xff) << 8) | (address[1] & 0xff);
    }

    // ------------------------------------------------------------------ Magnetic stripe

    @Implementation
    protected int sdkMagIfBrush() {
        int status = call("sdkMagIfBrush");
        return status == 0 && Terminal.magTracks == null ? NO_MAG_CARD : status;
    }

    @Implementation
    protected int sdkMagReadData(byte[] result1, byte[] track1, byte[] result2, byte[] track2, byte[] result3, byte[] track3) {
        int status = sdkMagIfBrush();
        if (status == 0) {
            String[] tracks = Terminal.magTracks;
            putText(track1, tracks[0]);
            putText(track2, tracks[1]);
            putText(track3, tracks[2]);
        }
        return status;
    }

    /** The card number is the text before '=' in track 2, the expiry the four digits after it. */
    @Implementation
    protected int sdkMagParseData(byte[] track1, byte[] track2, byte[] track3, byte[] cardNo, byte[] expiry) {
        int status = call("sdkMagParseData");
        String second = new String(track2, 0, textLength(track2), StandardCharsets.US_ASCII);
        int separator = second.indexOf('=');
        if (status == 0 && (separator < 0 || second.length() < separator + 5)) {
            return MAG_PARSE_ERROR;
        }
        if (status == 0) {
            putText(cardNo, second.substring(0, separator));
            putText(expiry, second.substring(separator + 1, separator + 5));
        }
        return status;
    }

    // ------------------------------------------------------------------ SLE4442 / SLE4428

    @Implementation
    protected int sdkSle4442Init(byte slot) {
        return memoryInit("sdkSle4442Init", Terminal.sle4442);
    }

    @Implementation
    protected int sdkSle4442VerifyKey(byte slot, byte[] psc) {
        return verify("sdkSle4442VerifyKey", Terminal.sle4442, psc);
    }

    @Implementation
    protected int sdkSle4442ReadData(byte slot, byte address, byte length, byte[] data) {
        return memoryRead("sdkSle4442ReadData", Terminal.sle4442, address & 0xff, length & 0xff, data);
    }

    @Implementation
    protected int sdkSle4442WriteData(byte slot, byte address, byte length, byte[] data) {
        return memoryWrite("sdkSle4442WriteData", Terminal.sle4442, address & 0xff, length & 0xff, data, false);
    }

    @Implementation
    protected int sdkSle4442WritePerso(byte slot, byte address, byte length, byte[] data) {
        return memoryWrite("sdkSle4442WritePerso", Terminal.sle4442, address & 0xff, length & 0xff, data, true);
    }

    /** The 32 protection bits of the first 32 bytes, lowest address in bit 0; 0 is protected. */
    @Implementation
    protected int sdkSle4442ReadPerso(byte slot, byte[] protection) {
        Terminal.MemoryCard card = Terminal.sle4442;
        int status = memoryInit("sdkSle4442ReadPerso", card);
        for (int i = 0; status == 0 && i < 32; i++) {
            if (!card.protectedBytes[i]) {
                protection[i / 8] |= (byte) (1 << (i % 8));
            }
        }
        return status;
    }

    @Implementation
    protected int sdkSle4442ChangeKey(byte slot, byte[] psc) {
        return changeKey("sdkSle4442ChangeKey", Terminal.sle4442, psc);
    }

    /** The error counter (one bit a try left) and, once verified, the PSC. */
    @Implementation
    protected int sdkSle4442ReadErrCounterAndKey(byte slot, byte[] out) {
        return errorCounter("sdkSle4442ReadErrCounterAndKey", Terminal.sle4442, out, false);
    }

    @Implementation
    protected int sdkSle4428Init(byte slot) {
        return memoryInit("sdkSle4428Init", Terminal.sle4428);
    }

    @Implementation
    protected int sdkSle4428VerifyKey(byte slot, byte[] psc) {
        return verify("sdkSle4428VerifyKey", Terminal.sle4428, psc);
    }

    @Implementation
    protected int sdkSle4428ReadData(byte slot, int address, int length, byte[] data) {
        return memoryRead("sdkSle4428ReadData", Terminal.sle4428, address, length, data);
    }

    @Implementation
    protected int sdkSle4428WriteData(byte slot, int address, int length, byte[] data) {
        return memoryWrite("sdkSle4428WriteData", Terminal.sle4428, address, length, data, false);
    }

    /** One byte a data byte: 1 where it is protected, 0 where not. */
    @Implementation
    protected int sdkSle4428ReadPerso(byte slot, int address, int length, byte[] protection) {
        Terminal.MemoryCard card = Terminal.sle4428;
        int status = memoryInit("sdkSle4428ReadPerso", card);
        for (int i = 0; status == 0 && i < length; i++) {
            protection[i] = (byte) (card.protectedBytes[address + i] ? 1 : 0);
        }
        return status;
    }

    @Implementation
    protected int sdkSle4428WriteDataWithPerso(byte slot, int address, int length, byte[] data) {
        return memoryWrite("sdkSle4428WriteDataWithPerso", Terminal.sle4428, address, length, data, true);
    }

    @Implementation
    protected int sdkSle4428ChangeKey(byte slot, byte[] psc) {
        return changeKey("sdkSle4428ChangeKey", Terminal.sle4428, psc);
    }

    /** The error counter (tries left as leading set bits) and, once verified, the PSC. */
    @Implementation
    protected int sdkSle4428ReadErrCounterAndKey(byte slot, byte[] out) {
        return errorCounter("sdkSle4428ReadErrCounterAndKey", Terminal.sle4428, out, true);
    }

    private static int memoryInit(String name, Terminal.MemoryCard card) {
        int status = call(name);
        return status == 0 && card == null ? FAILED : status;
    }

    private static int verify(String name, Terminal.MemoryCard card, byte[] psc) {
        int status = memoryInit(name, card);
        if (status != 0) {
            return status;
        }
        if (card.triesLeft == 0) {
            return LOCKED;
        }
        card.verified = Arrays.equals(range(psc, card.psc.length), card.psc);
        card.triesLeft = card.verified ? card.maxErrors : card.triesLeft - 1;
        return card.verified ? 0 : WRONG_KEY;
    }

    private static int memoryRead(String name, Terminal.MemoryCard card, int address, int length, byte[] data) {
        int status = memoryInit(name, card);
        if (status == 0) {
            System.arraycopy(card.data, address, data, 0, length);
        }
        return status;
    }

    private static int memoryWrite(String name, Terminal.MemoryCard card, int address, int length, byte[] data,
                                   boolean protect) {
        int status = memoryInit(name, card);
        if (status != 0) {
            return status;
        }
        if (!card.verified) {
            return NOT_VERIFIED;
        }
        for (int i = 0; i < length; i++) {
            if (card.protectedBytes[address + i]) {
                return WRITE_PROTECTED;
            }
        }
        System.arraycopy(data, 0, card.data, address, length);
        for (int i = 0; protect && i < length; i++) {
            card.protectedBytes[address + i] = true;
        }
        return 0;
    }

    private static int changeKey(String name, Terminal.MemoryCard card, byte[] psc) {
        int status = memoryInit(name, card);
        if (status != 0) {
            return status;
        }
        if (!card.verified) {
            return NOT_VERIFIED;
        }
        card.psc = psc.clone();
        return 0;
    }

    private static int errorCounter(String name, Terminal.MemoryCard card, byte[] out, boolean leading) {
        int status = memoryInit(name, card);
        if (status != 0) {
            return status;
        }
        int bits = (1 << card.triesLeft) - 1;
        out[0] = (byte) (leading ? bits << (8 - card.triesLeft) : bits);
        if (card.verified) {
            System.arraycopy(card.psc, 0, out, 1, card.psc.length);
        }
        return 0;
    }

    // ------------------------------------------------------------------ ID card

    @Implementation
    protected int sdkIDCardReadData(byte[] data) {
        int status = call("sdkIDCardReadData");
        byte[] card = Terminal.idCard;
        if (status == 0 && card == null) {
            return FAILED;
        }
        if (status == 0) {
            put(data, card);
        }
        return status;
    }

    // ------------------------------------------------------------------ PIN pad

    @Implementation
    protected int sdkPadInputPin(byte minLength, byte maxLength, int timeout, byte bypass) {
        return call("sdkPadInputPin", minLength, maxLength, timeout, bypass);
    }

    @Implementation
    protected int sdkPadShowPINRandNum(byte[] keys) {
        return answer("sdkPadShowPINRandNum", keys, Terminal.pinLayout);
    }

    @Implementation
    protected int sdkPadSetPINIndex(byte[] positions, byte length) {
        int status = call("sdkPadSetPINIndex", positions, length);
        if (status == 0) {
            Terminal.pinPositions = range(positions, length);
        }
        return status;
    }

    @Implementation
    protected int sdkPedInputPin(byte keyIndex, byte[] cardNo, byte mode, int timeout, byte[] pinBlock) {
        return pinBlock("sdkPedInputPin", cardNo, pinBlock, keyIndex, mode, timeout);
    }

    @Implementation
    protected int sdkPedDukptGetOnlinePin(byte keyIndex, byte mode, byte cardNoLength, byte[] cardNo, byte timeout,
                                          byte[] pinBlock, byte[] ksn) {
        return pinBlock("sdkPedDukptGetOnlinePin", cardNo, pinBlock, keyIndex, mode, timeout);
    }

    /**
     * The clear ISO 9564 format-0 PIN block of the digits the entered key positions show and the
     * card number; on a terminal the secure processor encrypts it.
     */
    private static int pinBlock(String name, byte[] cardNo, byte[] pinBlock, Object... args) {
        int status = call(name, args);
        if (status != 0) {
            return status;
        }
        byte[] positions = Terminal.pinPositions;
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(positions.length));
        for (byte position : positions) {
            pinField.append(Terminal.pinLayout[position]);
        }
        while (pinField.length() < 16) {
            pinField.append('f');
        }
        String pan = new String(cardNo, 0, textLength(cardNo), StandardCharsets.US_ASCII);
        String account = "000000000000" + pan.substring(0, Math.max(0, pan.length() - 1));
        String panField = "0000" + account.substring(account.length() - 12);
        for (int i = 0; i < 8; i++) {
            int pinByte = Integer.parseInt(pinField.substring(i * 2, i * 2 + 2), 16);
            int panByte = Integer.parseInt(panField.substring(i * 2, i * 2 + 2), 16);
            pinBlock[i] = (byte) (pinByte ^ panByte);
        }
        return 0;
    }

    @Implementation
    protected int sdkPadRandom(byte[] random) {
        return sdkSysRandom(random, (byte) 8);
    }

    @Implementation
    protected int sdkPadSetAlgorithmMode(byte mode) {
        return call("sdkPadSetAlgorithmMode", mode);
    }

    @Implementation
    protected int sdkPadUpMastKey(int index, byte[] key, byte length) {
        return call("sdkPadUpMastKey", index, key, length);
    }

    @Implementation
    protected int sdkPadUpEncrypedMastKey(int index, byte[] key, byte length, byte kekIndex) {
        return call("sdkPadUpEncrypedMastKey", index, key, length, kekIndex);
    }

    @Implementation
    protected int sdkPadUpWorkKey(int index, byte[] pinKey, byte pinKeyLength, byte[] macKey, byte macKeyLength,
                                  byte[] dataKey, byte dataKeyLength) {
        return call("sdkPadUpWorkKey", index, pinKey, pinKeyLength, macKey, macKeyLength, dataKey, dataKeyLength);
    }

    @Implementation
    protected int sdkPadUpEncryptKey(int index, byte[] key, byte length, byte type) {
        return call("sdkPadUpEncryptKey", index, key, length, type);
    }

    @Implementation
    protected int sdkDownLoadDukptKey(int index, byte length, byte[] key, byte[] ksn) {
        return call("sdkDownLoadDukptKey", index, length, key, ksn);
    }

    @Implementation
    protected int sdkPadEncryptTrackData(int index, byte type, byte[] track, byte length, byte[] out) {
        return answer("sdkPadEncryptTrackData", out, Terminal.padOutput, index, type, track, length);
    }

    @Implementation
    protected int sdkPadMac(int index, byte type, byte[] data, int length, byte[] out) {
        return answer("sdkPadMac", out, Terminal.padOutput, index, type, data, length);
    }

    @Implementation
    protected int sdkPadEncryptData(int index, byte type, int length, byte[] data, byte[] out) {
        return answer("sdkPadEncryptData", out, Terminal.padOutput, index, type, length, data);
    }

    @Implementation
    protected int sdkPadSM4Encrypt(byte mode, byte[] data, byte[] out) {
        return answer("sdkPadSM4Encrypt", out, Terminal.padOutput, mode, data);
    }

    @Implementation
    protected int sdkDukptMac(int index, byte type, byte[] data, int length, byte[] out, byte[] ksn) {
        return answer("sdkDukptMac", out, Terminal.padOutput, index, type, data, length, ksn);
    }

    @Implementation
    protected int sdkPadEncrypedDukptKey(int index, byte type, byte[] data, int length, byte[] out, byte[] ksn) {
        return answer("sdkPadEncrypedDukptKey", out, Terminal.padOutput, index, type, data, length, ksn);
    }

    @Implementation
    protected int sdkPedOfflinePlaintextPin(byte slot, byte[] response) {
        return answer("sdkPedOfflinePlaintextPin", response, Terminal.padOutput, slot);
    }

    @Implementation
    protected int sdkPedOfflineCiperPin(byte slot, byte[] random, byte[] key, int keyLength, byte[] response) {
        return answer("sdkPedOfflineCiperPin", response, Terminal.padOutput, slot, random, key, keyLength);
    }

    @Implementation
    protected int sdkPadKeyValueRead(byte[] key) {
        return answer("sdkPadKeyValueRead", key, Terminal.padOutput);
    }

    @Implementation
    protected int sdkPadClose() {
        return call("sdkPadClose");
    }

    @Implementation
    protected int sdkPadInputCancel() {
        return call("sdkPadInputCancel");
    }

    // ------------------------------------------------------------------ Fingerprint module

    @Implementation
    protected int sdkFingerOpen() {
        return call("sdkFingerOpen");
    }

    @Implementation
    protected int sdkFingerClose() {
        return call("sdkFingerClose");
    }

    @Implementation
    protected int sdkFingerSend(byte[] frame, int length) {
        int status = call("sdkFingerSend", length);
        if (status == 0) {
            Terminal.fingerSent.add(range(frame, length));
        }
        return status;
    }

    /** Copies the next queued reply frame and answers its length, or a negative code when none is. */
    @Implementation
    protected int sdkFingerRecv(byte[] buffer, int length, int timeout) {
        int status = call("sdkFingerRecv", length, timeout);
        if (status != 0) {
            return status;
        }
        byte[] reply = Terminal.fingerReplies.poll();
        if (reply == null) {
            return NO_FINGER_REPLY;
        }
        put(buffer, range(reply, length));
        return Math.min(reply.length, length);
    }

    // ------------------------------------------------------------------ EMV reader

    @Implementation
    protected int sdkLCDMainScreen() {
        return call("sdkLCDMainScreen");
    }

    @Implementation
    protected int sdkLCDAmount(int amount) {
        return call("sdkLCDAmount", amount);
    }

    @Implementation
    protected int sdkLCDBitmapShow(byte x, byte y, int length, byte[] bitmap) {
        return call("sdkLCDBitmapShow", x, y, length, bitmap);
    }

    @Implementation
    protected int sdkLCDQRCodeShow(int amount, int length, byte[] bitmap) {
        return call("sdkLCDQRCodeShow", amount, length, bitmap);
    }

    @Implementation
    protected int sdkUpdateClock(byte[] time) {
        return call("sdkUpdateClock", time);
    }

    @Implementation
    protected int sdkSearchCard(byte cardType, byte times, byte timeout, byte[] rfCardType) {
        return call("sdkSearchCard", cardType, times, timeout);
    }

    @Implementation
    protected int sdkCancelSearch() {
        return call("sdkCancelSearch");
    }

    @Implementation
    protected int sdkEmvPro(byte cardType, int amount, byte[] dateTime, byte timeout) {
        return call("sdkEmvPro", cardType, amount, dateTime, timeout);
    }

    @Implementation
    protected int sdkGet55Filed(byte length, int[] fieldLength, byte[] field) {
        int status = reader("sdkGet55Filed", Terminal.field55, field);
        if (status == 0) {
            fieldLength[0] = Terminal.field55.length;
        }
        return status;
    }

    @Implementation
    protected int sdkGetTrack(byte trackNo, byte[] trackLength, byte[] track) {
        return readerText("sdkGetTrack", Terminal.track, trackLength, track);
    }

    @Implementation
    protected int sdkGetCardNo(byte length, byte[] cardNoLength, byte[] cardNo) {
        return readerText("sdkGetCardNo", Terminal.cardNo, cardNoLength, cardNo);
    }

    @Implementation
    protected int sdkGetTagValue(byte[] tag, byte[] value, byte[] valueLength) {
        byte[] tagValue = Terminal.tags.get(Terminal.hex(tag));
        int status = reader("sdkGetTagValue", tagValue, value);
        if (status == 0) {
            valueLength[0] = (byte) tagValue.length;
        }
        return status;
    }

    /** Keeps each tag of the BER-TLV data (at most 255 bytes: lengths are one byte, or 0x81 and one). */
    @Implementation
    protected int sdkSetTags(byte length, byte[] tlv) {
        int status = call("sdkSetTags", length, tlv);
        for (int i = 0; status == 0 && i < (length & 0xff); ) {
            int tagStart = i;
            if ((tlv[i++] & 0x1f) == 0x1f) {
                while ((tlv[i++] & 0x80) != 0) {
                }
            }
            String tag = Terminal.hex(Arrays.copyOfRange(tlv, tagStart, i));
            int size = tlv[i++] & 0xff;
            if (size == 0x81) {
                size = tlv[i++] & 0xff;
            }
            Terminal.tags.put(tag, Arrays.copyOfRange(tlv, i, i + size));
            i += size;
        }
        return status;
    }

    private static int reader(String name, byte[] data, byte[] out) {
        int status = call(name);
        if (status == 0 && data == null) {
            return FAILED;
        }
        if (status == 0) {
            put(out, data);
        }
        return status;
    }

    private static int readerText(String name, String text, byte[] length, byte[] out) {
        byte[] data = text == null ? null : text.getBytes(StandardCharsets.US_ASCII);
        int status = reader(name, data, out);
        if (status == 0) {
            length[0] = (byte) data.length;
        }
        return status;
    }

    // ------------------------------------------------------------------ Helpers

    /** Records the call, then copies the terminal's answer into out. */
    private static int answer(String name, byte[] out, byte[] value, Object... args) {
        int status = call(name, args);
        if (status == 0) {
            put(out, value);
        }
        return status;
    }

    /** Records the call, then writes text and a 0 byte into out. */
    private static int text(String name, byte[] out, String value) {
        int status = call(name);
        if (status == 0) {
            putText(out, value);
        }
        return status;
    }

    private static void put(byte[] out, byte[] value) {
        System.arraycopy(value, 0, out, 0, Math.min(value.length, out.length));
    }

    private static void putText(byte[] out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        put(out, Arrays.copyOf(bytes, Math.min(bytes.length, out.length - 1) + 1));
    }

    private static int textLength(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return length;
    }
}
