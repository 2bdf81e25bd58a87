/*
 * The two PIN screen styles; the constants carry no value, only their identity.
 */
package com.fentavel.sdk.pin.pinpad;

/**
 * PIN screen style: DEFAULT shows the title and the input view; NO_INPUTVIEW shows the keypad
 * only and writes one '*' a digit to the caller's EditText (PinPadManager.setEditTextView).
 */
public enum PinKeyboardViewModeEnum {
    DEFAULT,
    NO_INPUTVIEW
}
