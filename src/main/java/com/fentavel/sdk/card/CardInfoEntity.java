/*
 * Holds the result of one card search as plain fields with getters and setters and no checks. In
 * the search loops of CardReaderManager the slot that found a card is always set, and an RF hit
 * also sets the RF card type and the uid buffer. The track, expiry, service code and result fields
 * keep their defaults of null or 0 there.
 */
package com.fentavel.sdk.card;

public class CardInfoEntity {
    private String cardNo;
    /**
     * When filled by a search this is RF_CARD, IC_CARD, MAG_CARD, PSIM1 or PSIM2, naming the
     * reader that found the card.
     */
    private CardReaderTypeEnum cardExistslot;
    private byte cardSlot;
    private byte rfCardType;

    public byte getRfCardType() {
        return rfCardType;
    }

    public void setRfCardType(byte rfCardType) {
        this.rfCardType = rfCardType;
    }

    /**
     * Stored as given, not copied. After an RF search it is the whole 300-byte buffer passed to
     * the reader, so bytes past the real uid length are included.
     */
    private byte[] RFuid;
    private String csn;
    private String tk1;
    private String tk2;
    private String tk3;
    private String expiredDate;
    private String serviceCode;
    private int resultcode;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public CardReaderTypeEnum getCardExistslot() {
        return cardExistslot;
    }

    public void setCardExistslot(CardReaderTypeEnum cardExistslot) {
        this.cardExistslot = cardExistslot;
    }

    public byte getCardSlot() {
        return cardSlot;
    }

    public void setCardSlot(byte cardSlot) {
        this.cardSlot = cardSlot;
    }

    public byte[] getRFuid() {
        return RFuid;
    }

    public void setRFuid(byte[] RFuid) {
        this.RFuid = RFuid;
    }

    public String getCsn() {
        return csn;
    }

    public void setCsn(String csn) {
        this.csn = csn;
    }


    public String getTk1() {
        return tk1;
    }

    public void setTk1(String tk1) {
        this.tk1 = tk1;
    }

    public String getTk2() {
        return tk2;
    }

    public void setTk2(String tk2) {
        this.tk2 = tk2;
    }

    public String getTk3() {
        return tk3;
    }

    public void setTk3(String tk3) {
        this.tk3 = tk3;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public int getResultcode() {
        return resultcode;
    }

    public void setResultcode(int resultcode) {
        this.resultcode = resultcode;
    }

}
