/*
 * Wraps native IC card reader calls behind a single shared instance. Every method passes the
 * caller's slot through convertSlot before calling SmartPosJni. Results come back in a 300-byte
 * scratch buffer, which is then copied into caller arrays or trimmed. The cardType flag affects
 * only getIcCardStatus. Resets, APDU exchanges and power-down go to the native layer whatever its
 * value.
 */
package com.fentavel.sdk.exteranl;

import com.fentavel.base.SmartPosJni;

public class ICCard {
    private static ICCard icCard=null;
    private static SmartPosJni smartPOsJni=null;
    /**
     * False until setCardType(true) is called; ExternalCardManager sets it when a search starts.
     */
    private boolean cardType=false;

    private ICCard() {
    }

    /**
     * Protected, so code outside this package and its subclasses must obtain the instance through
     * ExternalCardManager.getICCCard. Every call replaces the static handle.
     */
    protected static ICCard getInstance(SmartPosJni smartPosJni){
        smartPOsJni=smartPosJni;
        if(icCard==null){
            synchronized(ICCard.class){
                if(icCard==null){
                    icCard=new ICCard();
                }
            }
        }
        return icCard;
    }
    public void setCardType(boolean istrue){
        cardType=istrue;
    }
    //IC卡讀寫器------------------------------------------------------------------------------------------------------------------
    /**
     * 获取ic卡状态
     * @param slot
     * @return  未启用读卡器时返回-1203
     */
    public int getIcCardStatus(byte slot) {
        if (cardType){
            slot = convertSlot(slot);
            return smartPOsJni.sdkIccGetStatusT(slot);
        }
        else return -1203;
    }

    /**
     * 卡片复位并接收卡片复位时信息
     *
     * @param slot
     * @param receiveAtr
     * @param receiveLength, 返回长度为实际长度
     * @return
     */
    public int icCardReset(byte slot, byte[] receiveAtr, int[] receiveLength) {


        // The native call fills a 300-byte buffer, copied out as far as receiveAtr reaches;
        // receiveLength carries the real length.
        byte[] receive = new byte[300];
        slot = convertSlot(slot);
        int ret = smartPOsJni.sdkIccResetT(slot, receive, receiveLength);
        // Copies min(300, receiveAtr.length) bytes, so a shorter caller array receives a truncated
        // ATR.
        for (int i = 0; i < receive.length && i < receiveAtr.length; i++) {
            receiveAtr[i] = receive[i];
        }

        return ret;
    }

    /**
     * Runs a reset and discards the ATR and its length, returning only the native status.
     */
    public int icCardReset(byte slot) {
        slot = convertSlot(slot);
        byte[] receive = new byte[300];
        int[] receiveLength = new int[10];
        int ret = smartPOsJni.sdkIccResetT(slot, receive, receiveLength);
        return ret;

    }

    /**
     * 卡片复位(带卡片电压)并接收卡片复位时信息
     *
     * @param slot
     * @param carVol
     * @param baud
     * @param receiveAtr
     * @param receiveLength, 返回长度为实际长度
     * @return
     */
    public int icCardResetExt(byte slot, byte carVol, int baud, byte[] receiveAtr, int[] receiveLength) {

        slot = convertSlot(slot);
        byte[] receive = new byte[300];
        // Same copy as icCardReset.
        int ret = smartPOsJni.sdkIccResetExtT(slot, carVol, baud, receive, receiveLength);
        for (int i = 0; i < receive.length && i < receiveAtr.length; i++) {
            receiveAtr[i] = receive[i];
        }
        return ret;
    }

    /**
     * 操作ic卡
     *
     * @param slot
     * @param sendData
     * @param receive
     * @param receiveLength , 接收数据实际长度
     * @return
     */
    public int icExchangeAPDU(byte slot,byte[] sendData, byte[] receive, int[] receiveLength){

        slot = convertSlot(slot);
        byte[] receiveByte = new byte[300];
        int ret = smartPOsJni.sdkIccExchangeAPDUT(slot,sendData,sendData.length,receiveByte,receiveLength);

        // Copies receive.length bytes, so receive must not be longer than the 300-byte buffer or
        // the copy throws.
        for (int i = 0 ;i < receive.length;i++){
            receive[i] = receiveByte[i];
        }

        return ret;
    }

    public byte[] icExchangeAPDU(byte slot,byte[] sendData) {
        slot = convertSlot(slot);
        byte[] receive = new byte[300];
        int[] receiveLength = new int[10];
        int ret = smartPOsJni.sdkIccExchangeAPDUT(slot,sendData,sendData.length
                ,receive,receiveLength);
        // On success, returns exactly receiveLength[0] bytes; for example, a reported length of 12
        // gives a 12-byte array. Any nonzero status returns null.
        if(ret == 0){
            byte[] temp = new byte[receiveLength[0]];
            System.arraycopy(receive,0,temp,0,receiveLength[0]);
            return temp;
        }
        return null;
    }

    /**
     * Powers down the mapped slot and returns the native result unchanged.
     */
    public int icCardPowerDown(byte slot) {
        slot = convertSlot(slot);
        return   smartPOsJni.sdkIccPowerDownT(slot);
    }
    /**
     * Values 0 to 15 are mapped by a fixed table in which each result is a different value from 0
     * to 15.
     */
    private byte convertSlot(byte slot){
        switch (slot){
            case 0:
                slot = 12;
                break;
            case 1:
                slot = 11;
                break;
            case 2:
                slot = 13;
                break;
            case 3:
                slot = 10;
                break;
            case 4:
                slot = 14;
                break;
            case 5:
                slot = 9;
                break;
            case 6:
                slot = 15;
                break;
            case 7:
                slot = 8;
                break;
            case 8:
                slot = 3;
                break;
            case 9:
                slot = 7;
                break;
            case 10:
                slot = 2;
                break;
            case 11:
                slot = 6;
                break;
            case 12:
                slot = 1;
                break;
            case 13:
                slot = 5;
                break;
            case 14:
                slot = 0;
                break;
            case 15:
                slot = 4;
                break;
            // Other values are wrapped into 0 to 15 and returned without the table. For example,
            // 20 becomes 4 and -3 becomes 13.
            default:
                while (slot >= 16){
                    slot -= 16;
                }
                while (slot < 0){
                    slot += 16;
                }
                break;
        }
        return slot;
    }
}
