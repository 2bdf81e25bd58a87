/*
 * Wraps the SmartPosJni IC calls for the user card and two SAM slots, passing each slot's type
 * code through and returning the native status. Three enable flags, set by CardReaderManager
 * before a search, gate the status queries, and a disabled slot reports -1203 without a native
 * call. The reset and APDU methods copy from a fixed 300-byte native buffer into the caller's
 * arrays.
 */
package com.fentavel.sdk.card;

import com.fentavel.base.SmartPosJni;

public class ICCard {
    private static SmartPosJni smartPOsJni;
    private static ICCard icCard = null;
    /**
     * Each flag gates one status method. While a flag is false, its method returns -1203 without
     * calling the native layer.
     */
    private boolean cardType = false;
    private boolean psim1CardType = false;
    private boolean psim2CardType = false;
    /**
     * 获取单例模式
     */
    protected static ICCard getInstance(SmartPosJni smartPosJni) {
        // Stored before the null check, so every call re-points the shared instance at the given
        // SmartPosJni.
        smartPOsJni = smartPosJni;
        if (icCard == null) {
            synchronized (ICCard.class) {
                if (icCard == null) {
                    icCard = new ICCard();
                }
            }
        }
        return icCard;
    }

    private ICCard() {

    }

    /**
     * IC卡下电
     */
    public int icCardPowerDown(CardSlotNoEnum slotNoEnum) {

        return smartPOsJni.sdkIccPowerDown(slotNoEnum.getType());
    }

    /** 获取ic卡状态
     */
    public int getIcCardStatus(CardSlotNoEnum slotNoEnum) {
        // -1203 is the disabled result and also the code CardReaderManager treats as no IC card,
        // calling onNoCard.
        int status = -1203;
        if (cardType) {
         status = smartPOsJni.sdkIccGetStatus(slotNoEnum.getType());
        }
        return status;
    }
    /**
     * 获取Psim1卡状态
     */
    public int getPsim1CardStatus(CardSlotNoEnum slotNoEnum) {

        int status = -1203;
        if (psim1CardType) {
            status = smartPOsJni.sdkIccGetStatus(slotNoEnum.getType());
        }
        return status;
    }
    /**
     * 获取Psim2卡状态
     */
    public int getPsim2CardStatus(CardSlotNoEnum slotNoEnum) {

        int status = -1203;
        if (psim2CardType) {
            status = smartPOsJni.sdkIccGetStatus(slotNoEnum.getType());
        }
        return status;
    }

    /**
     * IC卡上电
     */
    public int icCardReset(CardSlotNoEnum slotNoEnum, byte[] receiveAtr, int[] receiveLength) {
        int status;

        byte[] receive = new byte[300];
        status = smartPOsJni.sdkIccReset(slotNoEnum.getType(), receive, receiveLength);
        // Copies min(300, receiveAtr.length) bytes whatever the status, so a 64-byte receiveAtr
        // gets the first 64 bytes. receiveLength is passed to the native call as given.
        for (int i = 0; i < receive.length && i < receiveAtr.length; i++) {
            receiveAtr[i] = receive[i];
        }
        return status;
    }

    public int icCardReset(CardSlotNoEnum slotNoEnum) {
        // Discards the ATR and its length and returns only the status.
        byte[] receive = new byte[300];
        int[] receiveLength = new int[10];
        return smartPOsJni.sdkIccReset(slotNoEnum.getType(), receive, receiveLength);
    }

    /** 设置IC卡上电
     * @param slotNoEnum     选择类型
     * @param carVol         卡电压
     * @param baud           通讯速率
     * @param receiveAtr     ATR输出数据
     * @param receiveLength  ATR长度
     */
    public int icCardResetExt(CardSlotNoEnum slotNoEnum, byte carVol,int baud, byte[] receiveAtr, int[] receiveLength) {
        int status;
        byte[] receive = new byte[300];
        status = smartPOsJni.sdkIccResetExt(slotNoEnum.getType(),carVol, baud, receive, receiveLength);
        // Same bounded copy as icCardReset.
        for (int i = 0; i < receive.length && i < receiveAtr.length; i++) {
            receiveAtr[i] = receive[i];
        }
        return status;
    }

    /**
     * 与IC卡通讯
     */
    public int icExchangeAPDU(CardSlotNoEnum slotNoEnum, byte[] sendData, byte[] receive, int[] receiveLength) {
        int status;
        byte[] receiveBuf = new byte[300];
        status = smartPOsJni.sdkIccExchangeAPDU(slotNoEnum.getType(), sendData, sendData.length, receiveBuf, receiveLength);
        // Copies receive.length bytes whatever the status, so receive must hold at most 300 bytes.
        for (int i = 0; i < receive.length; i++) {
            receive[i] = receiveBuf[i];
        }
        return status;
    }

    /**
     * Returns exactly receiveLength[0] response bytes, or null when the status is non-zero. A
     * length above 300 would throw in arraycopy.
     */
    public byte[] icExchangeAPDU(CardSlotNoEnum slotNoEnum, byte[] sendData) {
        int status;
        byte[] receive = new byte[300];
        int[] receiveLength = new int[10];
        status = smartPOsJni.sdkIccExchangeAPDU(slotNoEnum.getType(), sendData, sendData.length, receive, receiveLength);
        if (status == 0) {

            byte[] subData = new byte[receiveLength[0]];
            System.arraycopy(receive, 0 , subData, 0, receiveLength[0]);
            return subData;
        }
        return null;

    }

    /**
     * CardReaderManager.setAllCardType calls this and the two PSIM setters before each search.
     */
    public void setCardType(boolean ishave) {

        cardType = ishave;
    }

    public void setPsim1CardType(boolean ishave) {
        psim1CardType = ishave;
    }

    public void setPsim2CardType(boolean ishave) {
        psim2CardType = ishave;
    }

}
