/*
 * Wraps the ID card calls of a shared SmartPosJni behind one lazily created instance. Power, halt,
 * reset and raw read pass straight to native code and return its status. getIDInfo reads a
 * fixed-size raw record and hands it to IDUtil for parsing.
 */
package com.fentavel.sdk.card;

import com.renrazo.android.IDCReader.IDUtil;
import com.renrazo.android.IDCReader.UserIDCardInfo;
import com.fentavel.base.SmartPosJni;

public class IDCard {

    private static IDCard idCard;
    private static SmartPosJni smartPOsJni;

    private IDCard() {
    }

    /**
     * Only the call that creates the instance stores sdkJni; later calls keep the first
     * SmartPosJni whatever they pass.
     */
    protected static IDCard getInstance(SmartPosJni sdkJni) {
        if (null == idCard) {
            synchronized (MagCard.class) {
                if (null == idCard) {
                    idCard = new IDCard();
                    smartPOsJni = sdkJni;
                }
            }
        }
        return idCard;
    }
    
    public int powerOn() {
    	return smartPOsJni.sdkIDCardPowerOn();
    }

    public int powerOff() {
    	return smartPOsJni.sdkIDCardPowerOff();
    }
    
    public int halt() {
    	return smartPOsJni.sdkIDCardHalt();
    }
    
    public int reset() {
    	// The reset reply is written into this local buffer and dropped, so only the status
    	// reaches the caller.
    	byte[] outData = new byte[50];
    	return  smartPOsJni.sdkIDCardReset(outData);
    }
    
    public int readData(byte[] outData) {
    	return  smartPOsJni.sdkIDCardReadData(outData);
    }
    
    public UserIDCardInfo getIDInfo() {
    	return getIDInfo(null);
    }
    
    public UserIDCardInfo getIDInfo(String path) {
    	byte[] cardData = new byte[1295];
    	int status = readData(cardData);
    	// Any non-zero read status gives null, and so does the no-argument overload's null path
    	// going through to IDUtil unchanged.
    	if (status == 0) {
    		return IDUtil.getUserInfo(cardData, path);
    	} else  {
    		return null;
    	}
    }
}
