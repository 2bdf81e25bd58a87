/*
 * Checks how ID-card reads are decoded. Each test builds a read byte by byte in the layout the
 * decoder expects and passes it either to the IDCard driver through Terminal.idCard or straight to
 * IDCardInfo. The decoded fields are then compared with the text that went in. cardText and
 * cardRead build that layout, and pad keeps every field at its fixed width so the offsets line up.
 * Separate tests cover the nation table and the copying of decoder files, where initDB is called
 * twice to show that a second call leaves an existing file alone.
 */
package com.fentavel.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.fentavel.sdk.TerminalTestCase;
import com.fentavel.stubs.Terminal;
import com.renrazo.android.IDCReader.AppConfig;
import com.renrazo.android.IDCReader.CopyFileToSD;
import com.renrazo.android.IDCReader.IDCardInfo;
import com.renrazo.android.IDCReader.NationDeal;
import com.renrazo.android.IDCReader.R;
import com.renrazo.android.IDCReader.UserIDCardInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IdCardTest extends TerminalTestCase {

    /**
     * Right-pads with spaces up to the given width. Text that is already that long or longer comes
     * back unchanged, so a too-long field would shift every later offset.
     */
    private static String pad(String text, int length) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** The 256-byte UTF-16LE text of a card: 128 characters in fixed fields. */
    private static byte[] cardText() {
        // The widths 15, 1, 2, 8, 35, 18, 15, 8, 8 and 18 add up to 128 characters, which UTF-16LE
        // turns into exactly 256 bytes. The tests expect sex code 1 to read back as 男 and nation
        // code 01 as 汉.
        String text = pad("张三", 15) + "1" + "01" + "19900102" + pad("北京市东城区一号", 35)
                + "110101199001021234" + pad("北京市公安局", 15) + "20100101" + "20200101" + pad("", 18);
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    /** A card read: 14-byte header with the text and photo lengths, the text, then the photo. */
    private static byte[] cardRead(int photoLength, int size) {
        byte[] read = new byte[size];
        // Bytes 10-11 hold the text length high byte first (0x0100 = 256), and bytes 12-13 hold
        // the photo length, so 1024 becomes 0x04 0x00.
        read[10] = 0x01;
        read[12] = (byte) (photoLength >> 8);
        read[13] = (byte) photoLength;
        System.arraycopy(cardText(), 0, read, 14, 256);
        // Marks the first photo byte, at offset 270, so the split between text and photo can be
        // checked.
        read[14 + 256] = 0x57;
        return read;
    }

    @Test
    public void idCardReadDecodesTheTextWithoutPhoto() {
        IDCard card = driverManager.getCardReadManager().getIDCard();
        assertEquals(0, card.powerOn());
        assertEquals(0, card.reset());
        // Until a read is placed in Terminal.idCard the driver has nothing to decode and returns
        // null.
        assertNull(card.getIDInfo());

        // 1295 bytes cover the 14-byte header, 256 bytes of text and a 1024-byte photo, with one
        // byte to spare.
        Terminal.idCard = cardRead(1024, 1295);
        UserIDCardInfo info = card.getIDInfo();
        // UserIDCardInfo keeps the padded fields exactly as read, while IDCardInfo in the next
        // test trims them and formats the dates.
        assertEquals(pad("张三", 15), info.getuName());
        assertEquals("男", info.getuSex());
        assertEquals("汉", info.getuNation());
        assertEquals("19900102", info.getuBirthday());
        assertEquals(pad("北京市东城区一号", 35), info.getuAddress());
        assertEquals("110101199001021234", info.getuID());
        assertEquals(pad("北京市公安局", 15), info.getuAuthor());
        assertEquals("20100101", info.getuExpDateStart());
        assertEquals("20200101", info.getuExpDateEnd());
        // The read holds photo bytes, but no image is produced from them here.
        assertNull(info.getuImage());
    }

    @Test
    public void unPacketSplitsTextAndPhoto() {
        IDCardInfo info = new IDCardInfo();
        byte[] read = cardRead(1024, 1295);
        // Decodes the same 1295-byte read that the driver test uses.
        info.unPacket(read, read.length);
        assertEquals("张三", info.getName());
        assertEquals("男", info.getSex());
        assertEquals("汉", info.getNation());
        assertEquals("1990年01月02日", info.getBirth());
        assertEquals("北京市东城区一号", info.getAddress());
        assertEquals("110101199001021234", info.getId());
        assertEquals("北京市公安局", info.getDepart());
        assertEquals("2010.01.01-2020.01.01", info.getValidityTime());
        assertEquals(1024, info.getPhotolength());
        assertEquals(0x57, info.getPhoto()[0]);

        // The lengths overrun what was read: nothing is taken.
        info.unPacket(read, 1000);
        // Since 14 + 256 + 1024 = 1294 exceeds 1000, the photo length left by the first call is
        // reset to 0 rather than kept.
        assertEquals(0, info.getPhotolength());

        // The extended layout has a 6-byte header: text length in bytes 0-1 (0x0100 = 256), photo
        // length in bytes 2-3 (4) and fingerprint length in bytes 4-5 (2). Text, photo and
        // fingerprint data follow in that order.
        byte[] ext = new byte[6 + 256 + 4 + 2];
        ext[0] = 0x01;
        ext[3] = 4;
        ext[5] = 2;
        System.arraycopy(cardText(), 0, ext, 6, 256);
        // The fingerprint data starts after the text and the photo, at 6 + 256 + 4 = 266.
        ext[6 + 256 + 4] = 0x42;
        IDCardInfo extInfo = new IDCardInfo();
        extInfo.unPacketExt(ext, ext.length);
        assertEquals("110101199001021234", extInfo.getId());
        assertEquals(4, extInfo.getPhotolength());
        assertArrayEquals(new byte[] { 0x42, 0 }, extInfo.getFpdata());
        // With one byte less, the 2-byte fingerprint no longer fits and its length drops to 0.
        extInfo.unPacketExt(ext, ext.length - 1);
        assertEquals(0, extInfo.getFplength());
    }

    @Test
    public void nationCodesByName() {
        assertEquals("汉", NationDeal.decodeNation(1));
        assertEquals("基诺", NationDeal.decodeNation(56));
        assertEquals("外国血统中国籍人士", NationDeal.decodeNation(98));
        // 57 falls outside the table and decodes to an empty string rather than null.
        assertEquals("", NationDeal.decodeNation(57));
    }

    @Test
    public void initDbCopiesTheDecoderFilesOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // initDB copies the decoder library and the licence to the paths in AppConfig, and the
        // licence must match the raw resource byte for byte.
        new CopyFileToSD().initDB(context);
        File wt = new File(AppConfig.WITLIB);
        File licence = new File(AppConfig.LIC);
        assertTrue(wt.isFile());
        try (InputStream raw = context.getResources().openRawResource(R.raw.license_wt)) {
            assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(licence.toPath()));
        }
        // Overwriting the library with one byte and calling initDB again shows that an existing
        // file is not copied over a second time.
        Files.write(wt.toPath(), new byte[] { 1 });
        new CopyFileToSD().initDB(context);
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(wt.toPath()));
        // initDB writes no zp.bmp into AppConfig.RootFile.
        assertFalse(new File(AppConfig.RootFile, "zp.bmp").exists());
    }
}
