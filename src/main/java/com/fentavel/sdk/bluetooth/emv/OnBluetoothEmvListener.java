/*
 * One callback for each reader event during a transaction: card presence, the EMV outcome, the
 * enter and cancel keys on the reader, and the PIN and EMV timeouts.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * Events the Bluetooth reader sends during a transaction (BluetoothHandler.addEmvListener); the
 * caller implements it. Callbacks arrive on the main thread.
 */
public interface OnBluetoothEmvListener {

    void onCardDetect(CardDetectedEnum cardDetected);

    void onEmvStatus(EmvStatusEnum emvStatus);

    void onKeyEnter();

    void onKeyCancel();

    void onEnterPasswordTimeout();

    void onEmvTimeout();
}
