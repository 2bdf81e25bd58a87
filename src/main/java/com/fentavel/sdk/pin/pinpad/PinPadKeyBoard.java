/*
 * Builds a four-row keypad of Buttons in code and sends each press, as that key's fixed code, to a
 * single listener. The key array sets only the labels of keys 0-9, so the digits can be shuffled
 * while the reported codes stay positions.
 */
package com.fentavel.sdk.pin.pinpad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The PIN keypad: ten digit keys, delete, cancel and confirm. Key i (0-9) shows the digit key[i]
 * of the layout the terminal gave, and reports its position i, not the digit. Delete reports -1,
 * cancel 10 and confirm 11.
 */
public class PinPadKeyBoard extends LinearLayout {

	/**
	 * Single callback with the code of the key pressed: -1, 0-9, 10 or 11.
	 */
	public interface OnKeyBoardClickLitener {
		void getNumber(int number);
	}

	/**
	 * Null until set; presses before then are dropped because onClick checks for it.
	 */
	private OnKeyBoardClickLitener listener;

	public PinPadKeyBoard(Context context, byte[] key) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
		// Rows of three digit keys, each row ending in a control key; the last row holds key 9.
		int[][] rows = { { 0, 1, 2, -1 }, { 3, 4, 5, 10 }, { 6, 7, 8, 11 }, { 9 } };
		for (int[] row : rows) {
			LinearLayout line = new LinearLayout(context);
			line.setGravity(Gravity.CENTER_HORIZONTAL);
			for (int code : row) {
				// Zero width with weight 1 splits each row equally; the last row holds one key, so
				// key 9 spans the full width.
				line.addView(createKey(context, code, key), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			}
			// Zero height with weight 1 gives all four rows the same height.
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	/**
	 * key needs at least ten entries: key[code] is read for codes 0-9, and a shorter array throws
	 * ArrayIndexOutOfBoundsException while the keypad is built.
	 */
	private Button createKey(Context context, final int code, byte[] key) {
		Button button = new Button(context);
		int color;
		if (code == -1) {
			button.setText("Del");
			color = Color.rgb(0xE0, 0xA0, 0x00);
		} else if (code == 10) {
			button.setText("Cancel");
			color = Color.rgb(0xC6, 0x28, 0x28);
		} else if (code == 11) {
			button.setText("OK");
			color = Color.rgb(0x2E, 0x7D, 0x32);
		} else {
			// String.valueOf(byte) prints the number, so key[code] = 5 shows "5", not the
			// character with code 5.
			button.setText(String.valueOf(key[code]));
			color = Color.rgb(0x55, 0x55, 0x55);
		}
		button.setTextColor(Color.WHITE);
		button.setTextSize(20);
		button.setAllCaps(false);
		// No padding or minimum size, so the label fits however small the keypad is laid out.
		button.setPadding(0, 0, 0, 0);
		button.setMinHeight(0);
		button.setMinimumHeight(0);
		// A pressed key turns black, so the press shows.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.BLACK));
		// The empty state set matches every state, and StateListDrawable takes the first match, so
		// this entry must come after the pressed one.
		background.addState(new int[0], new ColorDrawable(color));
		button.setBackground(background);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// code is final and captured per button, so each key reports its own code.
					listener.getNumber(code);
				}
			}
		});
		return button;
	}

	public void setOnKeyBoardClickLitener(OnKeyBoardClickLitener listener) {
		this.listener = listener;
	}
}
