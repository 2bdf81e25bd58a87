/*
 * Drives a card terminal through the native calls of a SmartPosJni object: LCD text and QR images,
 * the clock, card search, the EMV run, track and card number reads, TLV tag lookup and PIN entry.
 * A single shared instance holds two cached values: mField55 is cleared by emv and filled by
 * get55Field, and mTrack2 is cleared by searchCard and filled by the magnetic reads. The tag
 * getters read mField55, so get55Field must run after emv and before them. isICChip reads mTrack2,
 * so getMagData or getMagEncryptData must run first.
 */
package com.fentavel.sdk.bluetooth.emv;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.ConnectTypeEnum;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.bluetooth.BluetoothManager;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.MagCard;
import com.fentavel.sdk.pin.MagEncryptTypeEnum;
import com.fentavel.sdk.pin.PinAlgorithmMode;
import com.fentavel.sdk.pin.pinpad.PinPadManager;
import com.fentavel.sdk.util.LogUtils;
import com.fentavel.sdk.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BluetoothHandler {
    /**
     * Static and replaced on every getInstance call, so all methods use whichever SmartPosJni was
     * passed last.
     */
    private static SmartPosJni smartPOsJni;
    private static BluetoothHandler bluetoothHandler;
    /**
     * Fetched only while the first instance is created, and only when the connect type is
     * BLUETOOTH at that moment; otherwise it stays null.
     */
    private static BluetoothManager bluetoothManager;
    private String mField55;
    private String mTrack2;

    private BluetoothHandler() {

    }

    /**
     * Double-checked locking creates the instance once, but the native handle is swapped in before
     * the check on every call, even when the instance already exists.
     */
    public static BluetoothHandler getInstance(SmartPosJni smartPosJni) {
        smartPOsJni = smartPosJni;
        if (bluetoothHandler == null) {
            synchronized (BluetoothHandler.class) {
                if (bluetoothHandler == null) {
                    bluetoothHandler = new BluetoothHandler();
                    if (Sys.getConnectType() == ConnectTypeEnum.BLUETOOTH) {
                        bluetoothManager = BluetoothManager.getInstance();
                    }
                }
            }
        }
        return bluetoothHandler;
    }

    public void addEmvListener(OnBluetoothEmvListener onBluetoothEmvListener) {
        // Stored in a static field of BluetoothManager, so only one listener exists at a time and
        // each call replaces the previous one.
        BluetoothManager.emvListener = onBluetoothEmvListener;
    }

    public int LCDMainScreen() {
        return smartPOsJni.sdkLCDMainScreen();
    }

    public int LCDAmount(int amount) {
        return smartPOsJni.sdkLCDAmount(amount);
    }

    /**
     * Update the machine time
     *
     * @param time
     * @return
     */
    public int updateClock(String time) {
        // The string is packed two hex digits per byte without a length check, so its format is
        // the caller's responsibility.
        byte[] bytes = StringUtils.convertHexToBytes(time);
        return smartPOsJni.sdkUpdateClock(bytes);
    }

    /**
     * get the system current time and update machine time
     *
     * @return
     */
    public int updateClock() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStr = sdf.format(new Date());
        // The 14 digits of the local time are read as hex, so they become 7 bytes, each holding
        // two decimal digits, e.g. "12" becomes 0x12.
        byte[] time = StringUtils.convertHexToBytes(timeStr);
        return smartPOsJni.sdkUpdateClock(time);
    }

    /**
     * LCD show given bitmap which is generated from the string content
     * eg: QR code
     *
     * @param content
     * @return
     */
    @Deprecated
    public int LCDBitmapShow(String content) {
        Bitmap bitmap = Printer.createQRCode(content, 64, 64);
        // -1001 signals that no QR bitmap could be produced; nothing is sent to the LCD in that
        // case.
        if (null == bitmap) return -1001;
        byte[] bytes = bitmap2Bytes(bitmap);
        // For a 64x64 bitmap, bitmap2Bytes yields 8 bands of 64 bytes, so the length passed here
        // is 512.
        return smartPOsJni.sdkLCDBitmapShow((byte) 0x0, (byte) 0x0, bytes.length, bytes);
    }

    /**
     * LCD show given bitmap which is generated from the string content
     * eg: QR code
     *
     * @param amount
     * @param content
     * @return
     */
    public int LCDQRCodeShow(int amount, String content) {
        Bitmap bitmap = Printer.createQRCode(content, 64, 64);
        if (null == bitmap) return -1001;
        byte[] bytes = bitmap2Bytes(bitmap);
        return smartPOsJni.sdkLCDQRCodeShow(amount, bytes.length, bytes);
    }

    /**
     * Turns the bitmap into bands 8 pixels high, with one byte per column in each band; a pixel
     * counts as set when red, green and blue are all 200 or less.
     */
    private byte[] bitmap2Bytes(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        List<byte[]> datas = new ArrayList<>();
        int index = 0;
        byte[] bytes = null;
        StringBuffer sb = new StringBuffer();
        // Number of bands, rounded up: a height of 64 gives 8 and a height of 65 gives 9.
        int step = h % 8 == 0 ? h / 8 : h / 8 + 1;
        for (int i = 0; i < step; i++) {
            index = 0;
            sb.setLength(0);
            bytes = new byte[w];
            for (int j = 0; j < w; j++) {
                for (int k = 0; k < 8; k++) {
                    int hk = i * 8 + k;
                    int grayColor = bitmap.getPixel(j, hk);
                    int rr = (grayColor & 0xff0000) >> 16;
                    int gg = (grayColor & 0xff00) >> 8;
                    int bb = (grayColor & 0xff);
                    if (rr <= 200 && gg <= 200 && bb <= 200) {
                        sb.append("1");
                    } else {
                        sb.append("0");
                    }
                    if (sb.length() == 8) {
                        // Reversal puts the top pixel of the column in the lowest bit, e.g. only
                        // the top pixel dark gives "10000000", reversed to "00000001", which is
                        // byte 1.
                        byte bi = (byte) Integer.parseInt(sb.reverse().toString(), 2);
                        bytes[index++] = bi;
                        sb.setLength(0);
                    }
                }
            }
            // A new array is made for each band, so every list entry is distinct.
            datas.add(bytes);
        }

        byte[] buf = Printer.sysCopy(datas);

        if (LogUtils.isDebug()) {
            String s = StringUtils.convertBytesToHex(buf);
            // Only for the debug log: inserts " ,0x" after every pair of hex digits.
            s = s.replaceAll("..", "$0 ,0x");
            LogUtils.e("Convert bytes", s);
        }

        return buf;
    }

    /**
     * searching the card
     *
     * @param cardType     CardReaderTypeEnum
     * @param timeout      timeout
     * @return
     */
    public int searchCard(CardReaderTypeEnum cardType, int timeout) {
        // A new search invalidates the cached track 2, so isICChip returns false until a magnetic
        // read stores fresh data.
        mTrack2 = null;
        byte[] type = new byte[1];
        // Only the low 8 bits of the timeout are kept, so 300 is sent as 44.
        return smartPOsJni.sdkSearchCard(cardType.getType(), (byte) 7, (byte) (timeout & 0xff), type);
    }

    /**
     * Cancel searching the card
     *
     * @return
     */
    public int cancelSearchCard() {
        return smartPOsJni.sdkCancelSearch();
    }

    /**
     * Emv process
     *
     * @param cardType     CardReaderTypeEnum
     * @param bAmount      bAmount
     * @param timeout      timeout
     * @param bStrDateTime DateTime,yyyyMMddHHmmss
     * @return
     */
    public int emv(CardReaderTypeEnum cardType, int bAmount, String bStrDateTime, int timeout) {
        byte[] bData = StringUtils.convertHexToBytes(bStrDateTime);

        // A date string that does not pack to 7 bytes is dropped, and the run falls back to the
        // overload that uses the current time.
        if(bData.length != 7){
            Log.e("Bluetooth emv","Emv params date format error");
            return emv(cardType,bAmount,timeout);
        }

        // Clears the cached field 55 so tag getters return nothing from a previous card until
        // get55Field runs again.
        mField55 = null;
        return smartPOsJni.sdkEmvPro(cardType.getType(),
                bAmount,
                bData,
                (byte) (timeout & 0xff)
        );
    }

    /**
     * Emv process
     *
     * @param cardType CardReaderTypeEnum
     * @param bAmount  bAmount
     * @param timeout  timeout
     * @return
     */
    public int emv(CardReaderTypeEnum cardType, int bAmount, int timeout) {
        mField55 = null;
        //format date time：yyyyMMddHHmmss
        Date currentTime = new Date(); //current time
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String bStrDateTime = dateFormat.format(currentTime);
        return emv(cardType, bAmount, bStrDateTime, timeout);
    }

    /**
     * get the Field55 string hex
     *
     * @return
     */
    public String get55Field() {
        byte[] data = new byte[500];
        int[] revLen = new int[1];
        // The native call writes at most into this 500-byte buffer and reports the actual length
        // in revLen[0].
        int status = smartPOsJni.sdkGet55Filed((byte) 7, revLen, data);
        if (status == 0) {
            byte[] revData = StringUtils.subByte(data, 0, revLen[0]);
            // The full hex data, including any 9f63 part, is cached for the tag getters; only the
            // returned value is cut.
            mField55 = StringUtils.convertBytesToHex(revData);
            String field55Tmp = mField55.toLowerCase();
            // The cut string is lowercase, while the uncut case returns the cache exactly as it
            // was converted.
            int index = field55Tmp.indexOf("9f63");
            if(index == -1)
                return mField55;

            field55Tmp = field55Tmp.substring(0,index);
            return field55Tmp;
        }
        // On failure the cache is cleared, so later tag lookups in getTLVDataByTag return null at
        // once.
        mField55 = null;
        return null;
    }

    /**
     * get the track data
     *
     * @return
     */
    public String getTrack() {
        byte[] data = new byte[255];
        byte[] bTrackLen = new byte[1];
        int status = smartPOsJni.sdkGetTrack((byte) 7, bTrackLen, data);
        if (status == 0) {
            // The length comes from a single byte in bTrackLen[0].
            byte[] revData = StringUtils.subByte(data, 0, bTrackLen[0]);
            // Raw track bytes are decoded with the platform default charset.
            return new String(revData);
        }
        return null;
    }

    public String getEncrypTrackData(int secIndex) {
        byte[] data = new byte[255];
        byte[] bTrackLen = new byte[1];
        int status = smartPOsJni.sdkGetTrack((byte) 7, bTrackLen, data);
        if (status == 0) {
            byte[] revData = StringUtils.subByte(data, 0, bTrackLen[0]);
            int revLen = revData.length;
            // The encrypted output is given the same length as the plain track data.
            byte[] encryptedData = new byte[revLen];

            PinPadManager manager = DriverManager.getInstance().getPadManager();
            status=manager.pinPadEncryptTrackData(secIndex,  MagEncryptTypeEnum.UNION_ENCRYPT, revData, (byte) revLen, encryptedData);
            if(status==0){
                // Returned only when encryption reports status 0; any failure, whether from the
                // read or from encryption, yields null.
                return new String(encryptedData);
            }
        }
        return null;
    }

    /**
     * get card No
     *
     * @return
     */
    public String getCardNo() {
        byte[] data = new byte[255];
        byte[] bCardNoLen = new byte[1];
        int status = smartPOsJni.sdkGetCardNo((byte) 7, bCardNoLen, data);
        if (status == 0) {
            byte[] revData = StringUtils.subByte(data, 0, bCardNoLen[0]);
            // The hex round trip turns each returned byte into its ASCII character.
            String cardNo = StringUtils.convertBytesToHex(revData);
            return StringUtils.convertHexToASCII(cardNo);
        }
        return null;
    }

    /**
     * get the IC seq
     * @return
     */
    public String getIcSeq() {
        // Like the other tag getters, this depends on mField55 cached by get55Field, and returns
        // null when that cache is empty.
        return getTLVDataByTag("5F34");
    }

    /**
     * get the Expire date from tlv tag 5F24
     * @return
     */
    public String getExpDate() {
        return getTLVDataByTag("5F24");
    }

    /**
     * get the Expire date from track2
     * @return
     */
    public String getExpDate(String track2) {
        if (!TextUtils.isEmpty(track2) && track2.contains("=")) {
            track2 = track2.toLowerCase();
            int index = track2.indexOf("=") + 1;
            // Returns the four characters after the first '=', e.g. "5=1234567" gives "1234";
            // fewer than four characters there throw StringIndexOutOfBoundsException.
            return track2.substring(index, index + 4);
        }
        return null;
    }

    /**
     * get card holder name
     * @return
     */
    public String getCardHolder() {
        String field5f20 = getTLVDataByTag("5F20");
        // The tag value is hex, so it is decoded to ASCII text.
        return StringUtils.convertHexToASCII(field5f20);
    }

    /**
     * get field55 by tag
     *
     * @param tag
     * @return hex_string
     */
    private String getTLVDataByTag(String tag) {
        // Without a cached field 55 even the native fallback is skipped.
        if (mField55 == null) {
            return null;
        }

        try {
            // Lowercases the cache itself, so the case of mField55 changes for later readers such
            // as get55Field's caller.
            mField55 = mField55.toLowerCase();
            tag = tag.toLowerCase();
            String hexString = null;
            // A plain text search: the first place the tag's characters occur is taken as the tag.
            if (mField55.contains(tag)) {
                int index = mField55.indexOf(tag);
                index += tag.length();

                String lenStr = mField55.substring(index, index + 2);
                // Only a one-byte length is handled, e.g. "5f340101" gives length "01", so 2 hex
                // characters, and the value "01".
                int len = Integer.parseInt(lenStr, 16);
                hexString = mField55.substring(index + 2, index + 2 + (len * 2));
            }
            else
                hexString =  getTagValue(tag);

            return hexString;
        } catch (Exception e) {
            Log.e("BluetoothHandler getTlv", e.getMessage());
        }
        return null;
    }

    public String getTagValue(String hexTag) {
        byte[] bTagLen = new byte[10];
        byte[] tagData = new byte[300];
        int status = getTagValue(StringUtils.convertHexToBytes(hexTag), tagData, bTagLen);
        if (status == 0) {
            // Only the first byte of the 10-byte length buffer is read as the value length.
            byte[] revData = StringUtils.subByte(tagData, 0, bTagLen[0]);
            return StringUtils.convertBytesToHex(revData);
        }
        return null;
    }

    /**
     * Get tag value
     *
     * @param sIn     query tag
     * @param sOut    respond tag value
     * @param revLent respond tag value len
     * @return
     */
    public int getTagValue(byte[] sIn, byte[] sOut, byte[] revLent) {
        return smartPOsJni.sdkGetTagValue(sIn, sOut, revLent);
    }

    /**
     * set Emv tags
     *
     * @param len
     * @param tlv: tlv format data
     */
    @Deprecated
    public int setTag(byte len, byte[] tlv) {
        return smartPOsJni.sdkSetTags(len, tlv);
    }

    /**
     * get the track2 data from mag card
     *
     * @return
     */
    public CardInfoEntity getMagData() {
        MagCard magCard = DriverManager.getInstance().getCardReadManager().getMAGCard();
        CardInfoEntity cardInfoEntity = magCard.getMagReadData();
        // Track 2 is cached only when the read succeeds; otherwise the previous value, possibly
        // null, stays.
        if (cardInfoEntity.getResultcode() == 0) {
            mTrack2 = cardInfoEntity.getTk2();
        }
        return cardInfoEntity;
    }

    /**
     * get encrypt data from mag
     * @param secIndex
     * @return
     */
    public CardInfoEntity getMagEncryptData(int secIndex){
        MagCard magCard=DriverManager.getInstance().getCardReadManager().getMAGCard();
        CardInfoEntity cardInfoEntity = magCard.getMagReadData();
        if (cardInfoEntity.getResultcode() == 0) {
            mTrack2 = cardInfoEntity.getTk2();
            byte[] pData = mTrack2.getBytes();

            PinPadManager manager = DriverManager.getInstance().getPadManager();
            byte revdata[] = new byte[pData.length];
            // Encrypts the track 2 text as bytes, with an output buffer the same length as the
            // input.
            int status=manager.pinPadEncryptTrackData(secIndex,  MagEncryptTypeEnum.UNION_ENCRYPT, pData, (byte) pData.length, revdata);
            if(status==0){
                // On success the entity keeps its other fields and only track 2 is replaced by the
                // encrypted text.
                cardInfoEntity.setTk2(new String(revdata));
            }else {
                // On failure a fresh entity carrying only the status code replaces the one that
                // was read, so no card data is returned.
                cardInfoEntity=new CardInfoEntity();
                cardInfoEntity.setResultcode(status);
            }
        }
        return cardInfoEntity;
    }

    public boolean isICChip() {
        boolean isICCard = false;
        if (mTrack2 != null) {
            int index = mTrack2.indexOf("=");
            if (index == -1) {
                return isICCard;
            }

            // The service code is the three characters after the four that follow '=', e.g.
            // "5=1234201" gives "201".
            String serviceCode = mTrack2.substring(index + 5, index + 8);
            LogUtils.d("serviceCode", serviceCode);
            // A service code starting with 2 or 6 marks a chip card; "201" gives true.
            if (serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"))) {
                isICCard = true;
            } else {
                isICCard = false;
            }
        }
        return isICCard;
    }

    /**
     * To get the card type
     * @return
     */
    public NFCCardType getNFCCardType(){
        NFCCardType cardType=null;
        // Looks in the cached field 55 first and falls back to the native tag lookup.
        String tlvData =getTLVDataByTag("9f10");
        LogUtils.d("9f10",tlvData);
        if (tlvData!= null && tlvData.length() >= 20) {
            // Hex characters 18-19 are byte 9, counting from zero, of the 9f10 value. 01 maps to
            // HEC, 07 to MOBILE_Pay, and anything else, or a shorter value, gives null.
            String tag = tlvData.substring(18, 20);
            if ("01".equals(tag)) {
                cardType=NFCCardType.HEC;
            } else if ("07".equals(tag)) {
                cardType=NFCCardType.MOBILE_Pay;
            }
        }
        return cardType;
    }

    /**
     * Start pin input
     *
     * @param minLen    min pin length
     * @param maxLen    max pin length
     * @param timeOut   input pin timeout
     * @param isBypass  whether pin bypass is allowed
     */
    public int startInputPin(byte minLen, byte maxLen, int timeOut, boolean isBypass) {
        // Clamps the range to 4 to 12 digits, e.g. (2, 20) becomes (4, 12); a minimum above the
        // maximum is not corrected.
        if(minLen < 0x04)
            minLen = 0x04;

        if(maxLen > 0x0C)
            maxLen = 0x0C;

        // Bypass is sent as byte 1 for allowed and 0 for not allowed.
        return smartPOsJni.sdkPadInputPin(minLen, maxLen, timeOut, (byte) (isBypass ? 1 : 0));
    }

    /**
     * close the pin input
     * @return
     */
    public int closeInputPin() {
        return smartPOsJni.sdkPadClose();
    }

    /**
     * get the hex pin block data
     * @param mkIndex master key index
     * @param timeOut
     * @param cardNo
     * @param encryptMode
     * @return
     */
    public String getPinBlock(byte mkIndex, int timeOut, String cardNo,PinAlgorithmMode encryptMode){
        // The 8-byte PIN block result becomes 16 hex characters on success.
        byte[] pininfo = new byte[8];
        byte[] cardNoInfo = cardNo.getBytes();
        // The card number bytes are copied with one extra zero byte added at the end, e.g. "1234"
        // becomes five bytes; a null card number throws NullPointerException.
        byte[] pCardNo = new byte[cardNoInfo.length + 1];
        for (int i = 0; i < cardNoInfo.length + 1; i++) {
            if (i == cardNoInfo.length) {
                pCardNo[i] = 0x00;
            } else {
                pCardNo[i] = cardNoInfo[i];
            }
        }
        int status= smartPOsJni.sdkPedInputPin(mkIndex,pCardNo, encryptMode.getModeType(), timeOut, pininfo);
        if(status==0){
            return StringUtils.convertBytesToHex(pininfo);
        }
        return  null;
    }

    /**
     * get the hex pin block data
     * Default encryptMode is PinAlgorithmMode.ANSI_X_9_8
     * @param mkIndex   master key index
     * @param timeOut
     * @param cardNo
     * @return
     */
    public String getPinBlock(byte mkIndex, int timeOut, String cardNo){
        // Uses PinAlgorithmMode.ANSI_X_9_8 when no mode is given.
        return getPinBlock(mkIndex,timeOut,cardNo,PinAlgorithmMode.ANSI_X_9_8);
    }
}
