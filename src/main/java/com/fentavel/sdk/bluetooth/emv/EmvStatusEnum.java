/*
 * OK and ERR outcomes for the PBOC and QPBOC runs, delivered through onEmvStatus.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * Outcome of the reader's EMV run.
 */
public enum EmvStatusEnum {
    PBOC_OK, PBOC_ERR, QPBOC_OK, QPBOC_ERR
}
