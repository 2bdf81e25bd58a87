package com.fentavel.sdk;

/**
 * SDK COMMON DATA.<B1><B2> INCLUDES {@link #SUPPORT INTERFACE}{@link #READ CARD MODE}{@link #TRACK LENGTH}{@link #LED}
 * {@link #ICC SLOT}{@link #RF TYPE}{@link #BEEP}{@link #PRN MODE}{@link #PAD FORMAT}{@link #MAG STATUS}
 */

public class SdkData {

    /**
     * The card-type values are bit flags: IC 0x01, RF 0x02 and MAG 0x04. Each combined value is
     * their OR, e.g. SDK_IC_MAG = 0x01 | 0x04 = 0x05 and SDK_IC_RF_MAG = 0x07.
     */
    public static final byte SDK_CONNECT_SPI = 0x00;
    public static final byte SDK_CONNECT_COM = 0x01;
    public static final byte SDK_CONNECT_BLUETOOTH = 0x02;
    /**
     * IC CARD.<BR>
     */
    public static final byte SDK_IC = (byte) 0x01;
    /**
     * RFID.<BR>
     */
    public static final byte SDK_RF = (byte) 0x02;
    /**
     * IC+RFID.<BR>
     */
    public static final byte SDK_IC_RF = (byte) 0x03;
    /**
     * MAG CARD.<BR>
     */
    public static final byte SDK_MAG = (byte) 0x04;
    /**
     * IC+MAG CARD.<BR>
     */
    public static final byte SDK_IC_MAG = (byte) 0x05;

    /**
     * RF+MAG CARD.<BR>
     */
    public static final byte SDK_RF_MAG = (byte) 0x06;

    /**
     * IC+RF+MAG CARD.<BR>
     */
    public static final byte SDK_IC_RF_MAG = (byte) 0x07;

    /**
     * LED BLUE.<BR>
     */
    public static final byte SDK_LED_BLUE = (byte) 0x01;

    /**
     * YELLOW LED.<BR>
     */
    public static final byte SDK_LED_YELLOW = (byte) 0x02;

    /**
     * GREEN LED.<BR>
     */
    public static final byte SDK_LED_GREEN = (byte) 0x04;

    /**
     * RED LED.<BR>
     */
    public static final byte SDK_LED_RED = (byte) 0x08;

    /**
     * LED ALL.<BR>
     */
    public static final byte SDK_LED_ALL = (byte) 0x0F;

    /**
     * THE MINIMUM LENGTH OF THE TRACK 1.<BR>
     */
    public static final byte SDK_TRACK1_MIN_LEN = 28;

    /**
     * THE MAXIMUM LENGTH OF THE TRACK 1.<BR>
     */
    public static final byte SDK_TRACK1_MAX_LEN = 79;

    /**
     * THE MINIMUM LENGTH OF THE TRACK 2.<BR>
     */
    public static final byte SDK_TRACK2_MIN_LEN = 24;

    /**
     * THE MAXIMUM LENGTH OF THE TRACK 2.<BR>
     */
    public static final byte SDK_TRACK2_MAX_LEN = 40;

    /**
     * THE MAXIMUM LENGTH OF THE TRACK 3.<BR>
     */
    public static final byte SDK_TRACK3_MAX_LEN = 107;

    /**
     * IC USERCARD.<BR>
     */
    public static final byte SDK_IC_USERCARD = (byte) 0x00;
    /**
     * IC SAM1.<BR>
     */
    public static final byte SDK_IC_SAM1 = (byte) 0x01;
    /**
     * IC SAM2.<BR>
     */
    public static final byte SDK_IC_SAM2 = (byte) 0x02;
    /**
     * IC SAM3.<BR>
     */
    public static final byte SDK_IC_SAM3 = (byte) 0x03;
    /**
     * IC SAM4.<BR>
     */
    public static final byte SDK_IC_SAM4 = (byte) 0x04;

    /**
     * RF_TYPEA.<BR>
     */
    public static final byte RF_TYPE_A = 0x01;
    /**
     * RF_TYPEB.<BR>
     */
    public static final byte RF_TYPE_B = 0x02;
    /**
     * RF_TYPEM1.<BR>
     */
    public static final byte RF_TYPE_M1 = 0x04;
    /**
     * RF_FELICA.<BR>
     */
    public static final byte RF_TYPE_FELICA = 0x08;
    /**
     * RF_N24G.<BR>
     */
    public static final byte RF_TYPE_N24G = 0x10;

    /**
     * THE BEEP FREQUENCE.<BR>
     */
    public static final int BEEP_FREQUENCE = 3000;
    /**
     * PRN MODE.<BR>
     */
    public static final byte PRN_MODE_NORMAL = 0x00;
    /**
     * PRN DBWIDTH.<BR>
     */
    public static final byte PRN_MODE_DBWIDTH = 0x01;
    /**
     * PRN DBHEIGHT.<BR>
     */
    public static final byte PRN_MODE_DBHEIGHT = 0x02;
    /**
     * PRN DBBOTH.<BR>
     */
    public static final byte PRN_MODE_DBBOTH = 0x03;

    /**
     * PRN LEFT.<BR>
     */
    public static final byte PRN_MODE_LEFT = 1;
    /**
     * PRN MIDDLE.<BR>
     */
    public static final byte PRN_MODE_MIDDLE = 2;
    /**
     * PRN RIGHT.<BR>
     */
    public static final byte PRN_MODE_RIGHT = 3;

    /**
     * X98 PAD.<BR>
     */
    public static final byte SDK_PAD_FORMAT_X98 = 0x00;


    /**
     * X3_92 PAD.<BR>
     */
    public static final byte SDK_PAD_FORMAT_X3_92 = 0x01;

    /**
     * READ OK.<BR>
     */
    public static final byte SDK_MAG_READ_OK = 0x00;
    /**
     * LRC ERROR.<BR>
     */
    public static final byte SDK_MAG_LRC_ERROR = 0x01;
    /**
     * NO DATA.<BR>
     */
    public static final byte SDK_MAG_NO_DATA = 0x02;
    /**
     * NO STRIPE.<BR>
     */
    public static final byte SDK_MAG_NO_STRIPE = 0x03;
    /**
     * ERROR.<BR>
     */
    public static final byte SDK_MAG_NON_SPECIFIC_ERROR = 0x04;
    /**
     * PARITY ERROR.<BR>
     */
    public static final byte SDK_MAG_PARITY_ERROR = 0x05;
    /**
     * READ ERROR.<BR>
     */
    public static final byte SDK_MAG_READ_ERROR = 0x06;


}
