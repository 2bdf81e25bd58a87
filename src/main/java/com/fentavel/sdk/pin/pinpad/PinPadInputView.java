/*
 * Keeps the key positions entered in a StringBuilder and redraws the text as stars after every
 * change; setPassword is the only way in and takes the keypad's codes.
 */
package com.fentavel.sdk.pin.pinpad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The PIN field of the password screen. It keeps the key positions pressed, up to maxLength,
 * and shows one '*' for each.
 */
public class PinPadInputView extends TextView {

	/**
	 * Holds positions, never shown on screen; getPassword returns them unmasked.
	 */
	private final StringBuilder password = new StringBuilder();
	private final int maxLength;

	public PinPadInputView(Context context, byte maxLength) {
		super(context);
		// The byte limit widens to int; a negative byte gives a negative limit, and then no digit
		// can be added.
		this.maxLength = maxLength;
		setGravity(Gravity.CENTER);
		setTextSize(24);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * Adds a key position, or deletes the last one on -1.
	 */
	public void setPassword(int number) {
		if (number == -1) {
			if (password.length() > 0) {
				password.deleteCharAt(password.length() - 1);
			}
		} else if (password.length() < maxLength) {
			// append(int) writes the number in decimal, so position 7 adds '7'.
			password.append(number);
		}
		// The whole mask is rebuilt each time, so it always matches the length: three positions
		// show ***.
		StringBuilder stars = new StringBuilder();
		for (int i = 0; i < password.length(); i++) {
			stars.append('*');
		}
		setText(stars);
	}

	/**
	 * The key positions entered, one digit each.
	 */
	public String getPassword() {
		return password.toString();
	}
}
