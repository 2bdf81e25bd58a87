/*
 * Exposes the contactless reader of a shared SmartPosJni through one lazily created instance. It
 * covers field power, card search, APDU exchange, CPU card reset, m1 block verify, read and write,
 * MfPlus commands and a Felica timeout. Most methods pass their arguments to the matching native
 * call and return its status, zero on success. Where native code needs a buffer of a set size, the
 * method allocates it and copies it into the caller's array, which must be at least that large.
 * Searching reaches native code only once setCardType(true) has been called.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

public class RfCard {

    private static RfCard rfCard;
    private static SmartPosJni smartPOsJni;
    private boolean cardType=false;

    private RfCard() {
    }

    /**
     * The stored SmartPosJni is replaced on every call, not only when the instance is created.
     */
    protected static RfCard getInstance(SmartPosJni sdkJni) {
        smartPOsJni = sdkJni;
        if (null == rfCard) {
            synchronized (RfCard.class) {
                if (null == rfCard) {
                    rfCard = new RfCard();
                }
            }
        }
        return rfCard;
    }

    public void setCardType(boolean ishave){
    	cardType=ishave;
    }
    
    public int rfCardPowerOn() {
        return smartPOsJni.sdkRfPowerOn();
    }

    public int rfCardPowerDown() {
        return smartPOsJni.sdkRfPowerDown();
    }

    public int rfCardMoveCard() {
        return smartPOsJni.sdkRfMoveCard();
    }

    /**
     * All 300 reply bytes are copied even on failure, so receiveData must hold at least 300.
     * receiveLength goes to the native call as is.
     */
    public int rfExchangeAPDU(byte[] sendData,byte[] receiveData,int[] receiveLength){
        byte[] receive = new byte[300];
        int status=smartPOsJni.sdkRfExchangeAPDU(sendData, sendData.length, receive, receiveLength);
        for (int i = 0; i < receive.length; i++) {
            receiveData[i] = receive[i];
        }
        return status;
    }

    public byte[] rfExchangeAPDU(byte[] sendData) {
        byte[] receive = new byte[300];
        // Only receiveLength[0] is used: the reply is cut to that many bytes, so a length of 2
        // returns the first 2 of the 300 received bytes. A non-zero status returns null instead.
        int[] receiveLength = new int[10];
        int status = smartPOsJni.sdkRfExchangeAPDU(sendData, sendData.length, receive, receiveLength);
        if (status == 0) {
            byte[] subData = new byte[receiveLength[0]];
            System.arraycopy(receive, 0, subData, 0, receiveLength[0]);
            return subData;
        } else {
            return null;
        }
    }

    public int rfSearchCard(byte rfCardType, byte[] outCardType, byte[] uid) {
    	
    	if(cardType){
            // Native code fills the UID length, ATR length and ATR but they are not returned; only
            // outCardType and uid reach the caller.
            byte[] uidLength = new byte[1];
            byte[] atrLength = new byte[1];
            byte[] atr = new byte[300];
            return smartPOsJni.sdkRfSearchCard(rfCardType, outCardType, uidLength, uid, atrLength,atr);	
    	}else{
    		// RF reader not available on this device
    		return -1303;
    	}
    }


    public int m1VerifyKey(byte block, byte keyType, byte[] key) {
        return smartPOsJni.sdkMifVerifyKey(block, keyType, key, (byte) key.length);
    }

    /**
     * Always copies 16 bytes, even when the read fails, so outData needs at least 16.
     */
    public int m1ReadBlock(byte block, byte[] outData) {
        byte[] out = new byte[16];
        int status = smartPOsJni.sdkMifReadBlock(block,out);
        for (int i = 0; i < out.length; i++) {
            outData[i] = out[i];
        }
        return status;
    }

    public int m1WirteBlock(byte block, byte[] inputData) {
        return smartPOsJni.sdkMifWriteBlock(block, inputData);
    }

    public int rfReset(byte[] resetData, int[] dataLength) {
        // The temporary arrays match the caller's sizes, so the copy-back fills both caller arrays
        // fully whatever the status.
        byte[] resetOut = new byte[resetData.length];
        int[] lengthOut = new int[dataLength.length];
        int status = smartPOsJni.sdkRfCpuReset(lengthOut, resetOut);
        for (int i = 0; i < lengthOut.length; i++) {
            dataLength[i] = lengthOut[i];
        }
        for (int i = 0; i < resetOut.length; i++) {
            resetData[i] = resetOut[i];
        }
        return status;
    }
    
    public int rfReset() {
    	byte[] resetOut = new byte[300];
    	int[] lengthOut = new int[10];
    	return smartPOsJni.sdkRfCpuReset(lengthOut, resetOut);
    }

    public int getRfCardType(byte[] typeData) {
        // Ten bytes are always copied back, so typeData needs at least 10 even when the call
        // fails.
        byte[] type = new byte[10];
        int status = smartPOsJni.sdkCardType(type);
        for (int i = 0; i < type.length; i++) {
            typeData[i] = type[i];
        }
        return status;
    }
    
    public int getIDCardUid(byte[] typeData) {
    	 byte[] type = new byte[10];
         // As in getRfCardType, ten bytes are copied whatever the status, so typeData needs at
         // least 10.
         int status = smartPOsJni.sdkIDCardUid(type);
         for (int i = 0; i < type.length; i++) {
             typeData[i] = type[i];
         }
         return status;
    }

    public int mFPlusWritePerso(byte[] address) {
        return smartPOsJni.sdkMfPlusWritePerso(address);
    }

    public int mFPlusCommitPerso() {
        return smartPOsJni.sdkMfPlusCommitPerso();
    }

    /**
     * This overload passes level and key to the native level switch, not to the commit call.
     */
    public int mFPlusCommitPerso(byte level, byte[] key) {
        return smartPOsJni.sdkMfPlusSwitchLevel(level, key);
    }

    public int mFPlusFirstAuthen(byte[] address, byte[] key) {
        return smartPOsJni.sdkMfPlusFirstAuthen(address, key);
    }

    public int mFPlusL3Read(byte[] address, byte len, byte[] outData) {
        // The buffer holds 16 bytes per unit of len, so len 3 gives 48 bytes and outData needs at
        // least 48; a negative len throws NegativeArraySizeException.
        byte[] out = new byte[16 * len];

        int status = smartPOsJni.sdkMfPlusL3Read(address, len, out);
        for (int i = 0; i < out.length; i++) {
            outData[i] = out[i];
        }
        return status;
    }

    public int mFPlusL3Write(byte[] address, byte len, byte[] inputData) {
        return smartPOsJni.sdkMfPlusL3Write(address, len, inputData);
    }

    public int mFSetFelicaTime(int outTime){
    	 return smartPOsJni.sdkMifSetFelicaTime(outTime);
    }

}
