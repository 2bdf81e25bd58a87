/*
 * Exercises PinPadManager: PIN entry through PinPadPasswordActivity, and the key, MAC and
 * encryption calls that pass through to the terminal. For PIN entry a test starts input and
 * screen() builds the activity from the intent the manager started. press and type then click
 * buttons by label inside the keyboard view with id 1, and the listener records either the error
 * code or the returned bytes in results. Terminal.pinLayout sets which digit sits at each key
 * position, and Terminal.pinPositions records what the terminal received. Terminal.lastCall shows
 * the arguments of a named terminal call, and Terminal.refuse forces a code from it.
 */
package com.fentavel.sdk.pin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fentavel.sdk.TerminalTestCase;
import com.fentavel.sdk.card.CardSlotNoEnum;
import com.fentavel.sdk.pin.pinpad.PinKeyboardViewModeEnum;
import com.fentavel.sdk.pin.pinpad.PinPadManager;
import com.fentavel.sdk.pin.pinpad.PinPadPasswordActivity;
import com.fentavel.stubs.Terminal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PinPadTest extends TerminalTestCase {

    private static final String PAN = "6222021234567890123";
    /** ISO 9564 format 0 of PIN 1234 with that card number. */
    private static final byte[] BLOCK_1234 = { 0x04, 0x12, 0x26, (byte) 0xCB, (byte) 0xA9, (byte) 0x87, 0x6F, (byte) 0xED };
    /**
     * Sixteen distinct bytes, so each copy shows exactly which prefix of the terminal's output
     * landed in the caller's buffer.
     */
    private static final byte[] KEY = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    private final Application app = RuntimeEnvironment.getApplication();
    private final PinPadManager pad = driverManager.getPadManager();
    private final List<Object> results = new ArrayList<>();
    /**
     * Keeps onError codes as Integers and onSuccess blocks as arrays in one list, so a test can
     * check both how many results came and which kind they were.
     */
    private final PinPadManager.OnPinPadInputListener listener = new PinPadManager.OnPinPadInputListener() {
        public void onError(int resultCode) {
            results.add(resultCode);
        }

        public void onSuccess(byte[] pinBlock) {
            results.add(pinBlock);
        }
    };

    /** The PIN screen PinPadManager started, or null when it started none. */
    private PinPadPasswordActivity screen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs the activity through create, start and resume, so its views exist before any
        // key is pressed. A null intent means the manager opened no screen.
        return intent == null ? null : Robolectric.buildActivity(PinPadPasswordActivity.class, intent).setup().get();
    }

    private static void press(View view, String label) {
        // Walks the whole view tree depth first and clicks every Button whose text equals the
        // label, so duplicate labels would each be clicked.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                press(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }

    private static void type(PinPadPasswordActivity screen, String keys) {
        // Id 1 is the keyboard container holding all key buttons, Del, Cancel and OK included.
        View keyboard = screen.findViewById(1);
        for (char key : keys.toCharArray()) {
            press(keyboard, String.valueOf(key));
        }
    }

    private static void keyLabels(View view, StringBuilder labels) {
        // Appends every Button text in tree order followed by a comma, so the string also gives
        // the on-screen order of the keys.
        if (view instanceof Button) {
            labels.append(((Button) view).getText()).append(',');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                keyLabels(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }

    @Test
    public void onlinePinEntryGivesThePinBlock() {
        // The digit shown at each key position: position 0 shows 3, position 2 shows 1, and so on.
        Terminal.pinLayout = new byte[] { 3, 7, 1, 9, 0, 5, 2, 8, 6, 4 };
        pad.setInputPinTitle("PIN PLEASE");
        // Arguments 4 and 12 bound the PIN length, 60 is the timeout in seconds, and byte 1 is the
        // key index passed to the terminal.
        pad.inputOnlinePin(app, (byte) 4, (byte) 12, 60, false, PAN, (byte) 1, PinAlgorithmMode.ANSI_X_9_8, listener);
        PinPadPasswordActivity screen = screen();
        // View id 12 shows the title set before input started.
        assertEquals("PIN PLEASE", ((TextView) screen.findViewById(12)).getText().toString());
        type(screen, "1234");
        // Key positions, not digits, go to the terminal: 1 is at 2, 2 at 6, 3 at 0, 4 at 9.
        press(screen.findViewById(1), "OK");
        assertArrayEquals(new byte[] { 2, 6, 0, 9 }, Terminal.pinPositions);
        assertEquals(1, results.size());
        assertArrayEquals(BLOCK_1234, (byte[]) results.get(0));
        // OK with a valid PIN delivers a single onSuccess and finishes the screen.
        assertTrue(screen.isFinishing());
        // The key index 1 is passed through, and the 60-second timeout reaches the terminal as
        // 60000 milliseconds.
        assertEquals((byte) 1, Terminal.lastCall("sdkPedInputPin")[0]);
        assertEquals(60000, Terminal.lastCall("sdkPedInputPin")[2]);
    }

    @Test
    public void pinScreenRules() {
        // An identity layout, so each digit sits at its own position.
        Terminal.pinLayout = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        pad.inputOnlinePin(app, (byte) 4, (byte) 6, 60, false, PAN, (byte) 1, PinAlgorithmMode.ANSI_X_9_8, listener);
        PinPadPasswordActivity screen = screen();
        // Two digits are fewer than the minimum of 4, so OK is ignored: no result comes and the
        // screen stays open.
        type(screen, "12");
        press(screen.findViewById(1), "OK");
        assertTrue(results.isEmpty());
        assertFalse(screen.isFinishing());
        press(screen.findViewById(1), "Cancel");
        // Cancel reports -1511 through onError.
        assertEquals(Arrays.asList(-1511), results);

        results.clear();
        // Passing true here lets an empty PIN through: after typing 9 and deleting it, OK still
        // succeeds and the terminal receives no positions.
        pad.inputOnlinePin(app, (byte) 4, (byte) 6, 60, true, PAN, (byte) 1, PinAlgorithmMode.ANSI_X_9_8, listener);
        screen = screen();
        type(screen, "9");
        press(screen.findViewById(1), "Del");
        press(screen.findViewById(1), "OK");
        assertEquals(1, results.size());
        assertEquals(0, Terminal.pinPositions.length);

        results.clear();
        // When the terminal refuses to start input, its code goes straight to onError and no
        // screen is started.
        Terminal.refuse("sdkPadInputPin", -1520);
        pad.inputOnlinePin(app, (byte) 4, (byte) 6, 60, false, PAN, (byte) 1, PinAlgorithmMode.ANSI_X_9_8, listener);
        assertEquals(Arrays.asList(-1520), results);
        assertNull(screen());
    }

    @Test
    public void pinScreenTimesOut() throws Exception {
        // A one-second timeout; the loop below waits at most 30 * 100 ms = 3 s for the result.
        pad.inputOnlinePin(app, (byte) 4, (byte) 6, 1, false, PAN, (byte) 1, PinAlgorithmMode.ANSI_X_9_8, listener);
        PinPadPasswordActivity screen = screen();
        for (int i = 0; i < 30 && results.isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
        }
        // Timing out reports -1512 and finishes the screen.
        assertEquals(Arrays.asList(-1512), results);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dukptPinEntryGivesThePinBlock() {
        Terminal.pinLayout = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        pad.inputOnlinePinByDukpt(app, (byte) 4, (byte) 12, 60, false, PAN, (byte) 2, PinAlgorithmMode.ANSI_X_9_8,
                listener, new byte[10]);
        PinPadPasswordActivity screen = screen();
        type(screen, "1234");
        press(screen.findViewById(1), "OK");
        assertArrayEquals(BLOCK_1234, (byte[]) results.get(0));
        // Unlike the plain online PIN, this call gets key index 2 first and the timeout as the
        // byte 60 rather than in milliseconds.
        assertEquals((byte) 2, Terminal.lastCall("sdkPedDukptGetOnlinePin")[0]);
        assertEquals((byte) 60, Terminal.lastCall("sdkPedDukptGetOnlinePin")[2]);
    }

    @Test
    public void offlinePinEntryGivesTheDigits() {
        pad.setInputOffPinTitle("OFFLINE PIN");
        pad.inputOfflinePin(app, (byte) 4, (byte) 12, 60, false, listener);
        PinPadPasswordActivity screen = screen();
        StringBuilder labels = new StringBuilder();
        keyLabels(screen.findViewById(1), labels);
        // Offline entry uses a fixed layout read row by row: three digits and one action key per
        // row, with 0 alone in the last row.
        assertEquals("1,2,3,Del,4,5,6,Cancel,7,8,9,OK,0,", labels.toString());
        assertEquals("OFFLINE PIN", ((TextView) screen.findViewById(12)).getText().toString());
        type(screen, "4321");
        press(screen.findViewById(1), "OK");
        // The PIN comes back as ASCII digits followed by a 0 terminator, not as a PIN block.
        assertArrayEquals(new byte[] { '4', '3', '2', '1', 0 }, (byte[]) results.get(0));
    }

    @Test
    public void offlinePinWithoutInputView() {
        EditText field = new EditText(app);
        // NO_INPUTVIEW drops the title view (id 12) and shows progress in the given EditText
        // instead.
        pad.setKeyBoardViewMode(PinKeyboardViewModeEnum.NO_INPUTVIEW);
        pad.setEditTextView(field);
        pad.inputOfflinePin(app, (byte) 4, (byte) 12, 60, false, listener);
        PinPadPasswordActivity screen = screen();
        assertNull(screen.findViewById(12));
        // Five digits followed by Del leave four, shown as four asterisks in the field.
        type(screen, "56789");
        press(screen.findViewById(1), "Del");
        assertEquals("****", field.getText().toString());
        press(screen.findViewById(1), "OK");
        // Only the four remaining digits are returned, again ending in 0.
        assertArrayEquals(new byte[] { '5', '6', '7', '8', 0 }, (byte[]) results.get(0));
    }

    @Test
    public void keysReachTheTerminal() {
        // The enum is turned into the byte the terminal takes: SM4 becomes 0x01.
        assertEquals(0, pad.pinPadSetAlgorithmMode(PinAlgorithmModeEnum.SM4));
        assertEquals((byte) 0x01, Terminal.lastCall("sdkPadSetAlgorithmMode")[0]);
        assertEquals(0, pad.pinPadUpMastKey(3, KEY, (byte) 16));
        assertArrayEquals(new Object[] { 3, KEY, (byte) 16 }, Terminal.lastCall("sdkPadUpMastKey"));
        // A fourth argument routes the master key to sdkPadUpEncrypedMastKey instead.
        assertEquals(0, pad.pinPadUpMastKey(3, KEY, (byte) 16, (byte) 1));
        assertArrayEquals(new Object[] { 3, KEY, (byte) 16, (byte) 1 }, Terminal.lastCall("sdkPadUpEncrypedMastKey"));
        byte[] mac = { 9, 9 };
        assertEquals(0, pad.pinPadUpWorkKey(3, KEY, (byte) 16, mac, (byte) 2, KEY, (byte) 8));
        assertArrayEquals(new Object[] { 3, KEY, (byte) 16, mac, (byte) 2, KEY, (byte) 8 }, Terminal.lastCall("sdkPadUpWorkKey"));
        assertEquals(0, pad.pinPadUpEncryptKey(4, KEY, (byte) 16, PinEncryptTypeEnum.SM4));
        // PinEncryptTypeEnum.SM4 is passed on as the byte 0x01.
        assertArrayEquals(new Object[] { 4, KEY, (byte) 16, (byte) 0x01 }, Terminal.lastCall("sdkPadUpEncryptKey"));
        byte[] ksn = { 1, 1, 1 };
        // pinPadUpDukpt reorders its arguments: the terminal receives the index, the key length,
        // the key and then the KSN.
        assertEquals(0, pad.pinPadUpDukpt(5, KEY, (byte) 16, ksn));
        assertArrayEquals(new Object[] { 5, (byte) 16, KEY, ksn }, Terminal.lastCall("sdkDownLoadDukptKey"));

        // A refused call's code is returned unchanged.
        Terminal.refuse("sdkPadUpMastKey", -1601);
        assertEquals(-1601, pad.pinPadUpMastKey(3, KEY, (byte) 16));
    }

    @Test
    public void cryptoCallsCopyTheTerminalsAnswer() {
        // Every call below gets KEY back as its output, and each assertion shows how much of it is
        // copied into out.
        Terminal.padOutput = KEY;
        byte[] data = { 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x30 };
        byte[] out = new byte[16];
        // The X9_19 MAC copies 8 bytes and leaves the rest of a 16-byte buffer zero, and the
        // terminal receives the input data as given.
        assertEquals(0, pad.pinPadMac(1, PinMacTypeEnum.X9_19, data, data.length, out));
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0 }, out);
        assertArrayEquals(data, (byte[]) Terminal.lastCall("sdkPadMac")[2]);
        out = new byte[8];
        // A 4-byte input still gives an 8-byte MAC.
        assertEquals(0, pad.pinPadMac(1, PinMacTypeEnum.X9_19, new byte[] { 0x31, 0x32, 0x33, 0x34 }, 4, out));
        assertArrayEquals(Arrays.copyOf(KEY, 8), out);

        out = new byte[10];
        // Data and track encryption of 10 bytes fill a 10-byte buffer with the first 10 output
        // bytes.
        assertEquals(0, pad.pinPadEncryptData(1, PinWorkKeyTypeEnum.CBC, data, data.length, out));
        assertArrayEquals(Arrays.copyOf(KEY, 10), out);
        out = new byte[10];
        assertEquals(0, pad.pinPadEncryptTrackData(1, MagEncryptTypeEnum.UNION_ENCRYPT, data, (byte) 10, out));
        assertArrayEquals(Arrays.copyOf(KEY, 10), out);
        out = new byte[16];
        // SM4 encryption, the DUKPT MAC and DUKPT encryption copy all 16 output bytes.
        assertEquals(0, pad.pinPadSM4Encrypt((byte) 0, data, out));
        assertArrayEquals(KEY, out);
        out = new byte[16];
        assertEquals(0, pad.pinPadMacByDukpt(1, PinMacTypeEnum.ECB, data, data.length, out, new byte[10]));
        assertArrayEquals(KEY, out);
        out = new byte[16];
        assertEquals(0, pad.pinPadEncryptDataByDukpt(1, PinWorkKeyTypeEnum.ECB, data, data.length, out, new byte[10]));
        assertArrayEquals(KEY, out);
        out = new byte[16];
        // The offline plaintext and cipher PIN calls also copy the full 16 bytes.
        assertEquals(0, pad.pedOffinePlaintextPin(CardSlotNoEnum.SDK_ICC_USERCARD, out));
        assertArrayEquals(KEY, out);
        out = new byte[16];
        assertEquals(0, pad.pedOffineCiperPin(CardSlotNoEnum.SDK_ICC_USERCARD, new byte[8], KEY, (byte) 16, out));
        assertArrayEquals(KEY, out);
        assertEquals(0, pad.pinPadGetRandom(new byte[8]));

        // Positions 1-4 under an identity layout give PIN 1234, so getPinBlock yields the same
        // block as typed entry. Its 30-second timeout reaches the terminal as 30000 ms.
        Terminal.pinPositions = new byte[] { 1, 2, 3, 4 };
        Terminal.pinLayout = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
        byte[] block = new byte[8];
        assertEquals(0, pad.getPinBlock(PAN, (byte) 1, PinAlgorithmMode.ANSI_X_9_8, 30, block));
        assertArrayEquals(BLOCK_1234, block);
        assertEquals(30000, Terminal.lastCall("sdkPedInputPin")[2]);
    }

    @Test
    public void padControl() {
        // startInputPin clamps the lengths: 2 reaches the terminal as 4 and 20 as 12, and true
        // becomes the byte 1.
        assertEquals(0, pad.startInputPin((byte) 2, (byte) 20, 30, true));
        assertArrayEquals(new Object[] { (byte) 4, (byte) 12, 30, (byte) 1 }, Terminal.lastCall("sdkPadInputPin"));
        assertEquals(0, pad.closeInputPin());
        assertEquals(0, pad.cancelInputPin());
        assertTrue(Terminal.lastCall("sdkPadClose") != null && Terminal.lastCall("sdkPadInputCancel") != null);
        // readPinKeyValue copies the first output byte, here 0x0D, into the caller's array.
        Terminal.padOutput = new byte[] { 0x0D };
        byte[] key = new byte[1];
        assertEquals(0, pad.readPinKeyValue(key));
        assertEquals(0x0D, key[0]);
    }
}
