/*
 * The two contactless card kinds that BluetoothHandler tells apart.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * Contactless card kind, from tag 9f10 (BluetoothHandler.getNFCCardType).
 */
public enum NFCCardType {
    HEC, MOBILE_Pay
}
