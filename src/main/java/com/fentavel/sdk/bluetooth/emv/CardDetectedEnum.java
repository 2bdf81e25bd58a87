/*
 * The reader's card events, insert, removal, swipe and a contactless card, delivered through
 * onCardDetect.
 */
package com.fentavel.sdk.bluetooth.emv;

/**
 * A card event of the reader.
 */
public enum CardDetectedEnum {
    INSERTED, REMOVED, SWIPED, CONTACTLESS_FR
}
