/*
 * A View with a light grey fill and nothing else: it draws no content and handles no input.
 */
package com.fentavel.sdk.pin.pinpad;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The plain panel behind the keypad.
 */
public class PinPadLayoutView extends View {

	public PinPadLayoutView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
	}
}
