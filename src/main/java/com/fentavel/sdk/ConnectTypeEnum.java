/*
 * Names the three links to the secure processor, each carrying its SdkData byte; SysTest expects
 * BLUETOOTH to reach sdkSysInitialize as 0x02.
 */
package com.fentavel.sdk;

/**
 * How the SDK reaches the terminal's secure processor.<BR>
 */
public enum ConnectTypeEnum {
    SPI(SdkData.SDK_CONNECT_SPI),
    COM(SdkData.SDK_CONNECT_COM),
    BLUETOOTH(SdkData.SDK_CONNECT_BLUETOOTH);

    private final byte type;

    ConnectTypeEnum(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
