/*
 * Drives the magnetic stripe reader through a SmartPosJni held in a static field and a single
 * lazily created instance. The usual flow is to open the reader, poll IsMagBrush for a swipe, then
 * close. Tracks come from getMagTrackData, or tracks plus the parsed card number and expiry from
 * getMagReadData. Every result is the native status, wrapped in a CardInfoEntity for the read
 * methods, where zero means success. Polling reaches native code only once setCardType(true) has
 * been called.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;
import com.fentavel.sdk.util.StringUtils;

public class MagCard {
    private static MagCard magCard;
    private static SmartPosJni smartPOsJni;
    private boolean cardType=false;

    private MagCard() {
    }

    /**
     * Each call replaces the stored SmartPosJni, so the latest one passed is used by every holder
     * of the instance.
     */
    protected static MagCard getInstance(SmartPosJni sdkJni) {
    
    	smartPOsJni = sdkJni;
        if (null == magCard) {
            synchronized (MagCard.class) {
                if (null == magCard) {
                    magCard = new MagCard();
                }
            }
        }
        return magCard;
    }

    public int magCardOpen() {
        // If the first open fails, the reader is closed and opened once more, and that second
        // status is returned as is.
        int status = smartPOsJni.sdkMagOpen();
        if (status != 0) {
            smartPOsJni.sdkMagClose();
            status = smartPOsJni.sdkMagOpen();
        }
        return status;
    }

    public void magCardClose() {
    	smartPOsJni.sdkMagClose();
    }

    public int IsMagBrush() {
    	
    	// cardType starts false, so polling returns the fixed error code until setCardType(true)
    	// marks the reader as present.
    	if(cardType){
    		return smartPOsJni.sdkMagIfBrush();
    	}else{
    		// magnetic reader not available on this device
    		return -1103;
    	}
    	
    }

    public int magClearData() {
        return smartPOsJni.sdkMagClearData();
    }

    public void setCardType(boolean ishave){
    	cardType=ishave;
    }
    
    public CardInfoEntity getMagReadData() {
        byte[] track1 = new byte[300];
        byte[] track2 = new byte[300];
        byte[] track3 = new byte[300];
        byte[] result1 = new byte[10];
        byte[] result2 = new byte[10];
        byte[] result3 = new byte[10];
        byte[] validDate = new byte[5];
        byte[] cardNo = new byte[20];
        // Native code fills three 300-byte track buffers and three 10-byte result buffers; the
        // result buffers are not read afterwards.
        int status = smartPOsJni.sdkMagReadData(result1, track1, result2, track2, result3, track3);
        CardInfoEntity cardInfoEntity = new CardInfoEntity();
        // The entity always carries the status of the first failing step, or zero. Card number,
        // tracks and expiry are set only when both the read and the parse return zero.
        if (status == 0) {
            status = getMagCardParseInfo(track1, track2, track3, validDate, cardNo);
            if (status == 0) {
                cardInfoEntity.setCardNo(StringUtils.byteToString(cardNo));
                cardInfoEntity.setTk1(StringUtils.byteToString(track1));
                cardInfoEntity.setTk2(StringUtils.byteToString(track2));
                cardInfoEntity.setTk3(StringUtils.byteToString(track3));
                cardInfoEntity.setExpiredDate(StringUtils.byteToString(validDate));
                cardInfoEntity.setResultcode(status);
            } else {
                cardInfoEntity.setResultcode(status);
            }
        } else {
            cardInfoEntity.setResultcode(status);
        }
        return cardInfoEntity;
    }

    public CardInfoEntity getMagTrackData() {
        byte[] track1 = new byte[300];
        byte[] track2 = new byte[300];
        byte[] track3 = new byte[300];
        byte[] result1 = new byte[10];
        byte[] result2 = new byte[10];
        byte[] result3 = new byte[10];

        int status = smartPOsJni.sdkMagReadData(result1, track1, result2, track2, result3, track3);
        CardInfoEntity cardInfoEntity = new CardInfoEntity();
        if (status == 0) {
            cardInfoEntity.setTk1(StringUtils.byteToString(track1));
            cardInfoEntity.setTk2(StringUtils.byteToString(track2));
            cardInfoEntity.setTk3(StringUtils.byteToString(track3));
            cardInfoEntity.setResultcode(status);
        } else {
            cardInfoEntity.setResultcode(status);
        }
        return cardInfoEntity;
    }

    /**
     * The native call fills fresh 20- and 5-byte buffers, which are copied out whatever the
     * status. cardNoOut needs at least 20 bytes and validDateOut at least 5, or the copy throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getMagCardParseInfo(byte[] track1, byte[] track2, byte[] track3, byte[] validDateOut, byte[] cardNoOut) {
        byte[] cardNo = new byte[20];
        byte[] validDate = new byte[5];
        int status = smartPOsJni.sdkMagParseData(track1, track2, track3, cardNo, validDate);
        for (int i = 0; i < cardNo.length; i++) {
            cardNoOut[i] = cardNo[i];
        }
        for (int i = 0; i < validDate.length; i++) {
            validDateOut[i] = validDate[i];
        }
        return status;
    }
}
