/*
 * Shows a full-screen PIN pad and passes the digits entered to the listener held by the shared
 * PinPadManager. onCreate reads the key, length limits, timeout and display mode from the manager
 * and builds a RelativeLayout whose parts are sized as fractions of the screen height. It then
 * starts a timeout timer and wires the keyboard callback. Each key press cancels, confirms,
 * deletes or adds a digit. The pad closes on cancel, on a confirm that passes the length check, or
 * when the timer fires.
 */
package com.fentavel.sdk.pin.pinpad;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.fentavel.sdk.pin.pinpad.PinPadKeyBoard.OnKeyBoardClickLitener;

import java.util.Timer;
import java.util.TimerTask;

public class PinPadPasswordActivity extends Activity {

	/**
	 * Digits typed in NO_INPUTVIEW mode, one character per key press, never longer than
	 * manager.maxLength.
	 */
	StringBuffer passwordS = new StringBuffer();
	byte[] key;
	private PinPadKeyBoard keyboard;
	private PinPadInputView myEditText;
	TextView titleView,infoView;
	PinPadManager manager;
	Timer timer;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pad recreated by the system, e.g. on rotation, starts its own timer.
		if (isChangingConfigurations()) {
			timer.cancel();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = PinPadManager.pinPadManager;
		key = manager.key;
		// Must run before setContentView, because the framework rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		android.view.WindowManager.LayoutParams p = getWindow()
				.getAttributes();
		p.format=PixelFormat.TRANSLUCENT;
		p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		p.gravity = Gravity.TOP | Gravity.RIGHT;
		p.x = 0;
		p.y = 0;
		p.alpha = 1.0f;
		// Window covers the whole default display, and its height drives every fractional size
		// below.
		p.width=d.getWidth();
		p.height=d.getHeight();
		p.dimAmount=1.0f;
		getWindow().setAttributes(p);
		// setFlags with value 0 and mask FLAG_DIM_BEHIND clears the dim flag set just above, so
		// dimAmount has no visible effect.
		getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		int height = p.height;

		keyboard = new PinPadKeyBoard(this, key);
		Resources r = getResources();
		// Converts 200 dp to pixels for the input and title widths, e.g. 400 px at density 2.0.
		int width=(int) TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
		if(PinPadManager.keyboardViewModeEnum != PinKeyboardViewModeEnum.NO_INPUTVIEW){
			myEditText = new PinPadInputView(this,manager.maxLength);
			myEditText.setId(2);
			myEditText.setWidth(width);
			titleView = new TextView(this);
			titleView.setId(12);
			
			if(manager.isOff){
				titleView.setText(PinPadManager.pay_off_title);
			}else{
				titleView.setText(PinPadManager.pay_title);
			}
			titleView.setWidth(width);
			titleView.setTextSize(18);
			titleView.setTextColor(0xBB3399FF);
		}
		
		infoView = new TextView(this);
		infoView.setId(13);
		
		keyboard.setId(1);
		RelativeLayout mainlayout = new RelativeLayout(this);
		PinPadLayoutView layoutView = new PinPadLayoutView(this);
		LayoutParams mainlayoutP = new LayoutParams(p.width,p.height);
		mainlayout.setLayoutParams(mainlayoutP);

		// At a 1920 px screen height the keyboard is 691 px tall, pinned to the bottom centre.
		LayoutParams kbviewP = new LayoutParams(
				LayoutParams.WRAP_CONTENT, (int) (height * 0.36));
		kbviewP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		kbviewP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// infoView uses these params further down: top-aligned, 806 px tall at 1920 px.
		LayoutParams titleViewP = new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (height * 0.42));
		titleViewP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// titleView uses these params further down; BELOW infoView (id 13) places it under the
		// info area, 124 px tall at 1920 px.
		LayoutParams infoViewP = new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (height * 0.065));
		infoViewP.addRule(RelativeLayout.BELOW,infoView.getId());
		infoViewP.setMargins(10, 0, 10, 0);

		LayoutParams layoutViewP = null;
		// The backdrop is taller when the input view is shown: 1056 px versus 768 px at 1920 px.
		if (PinPadManager.keyboardViewModeEnum != PinKeyboardViewModeEnum.NO_INPUTVIEW){
			layoutViewP = new LayoutParams(LayoutParams.MATCH_PARENT,
					(int) (height * 0.55));
		}else{
			layoutViewP = new LayoutParams(LayoutParams.MATCH_PARENT,(int) (height * 0.4));
		}
		layoutViewP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutViewP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Added before the keyboard, so RelativeLayout draws the keyboard on top of it.
		mainlayout.addView(layoutView,layoutViewP);
		mainlayout.addView(keyboard, kbviewP);
		
		RelativeLayout buttomlayout = new RelativeLayout(this);
		buttomlayout.setId(5);
		buttomlayout.setBottom(keyboard.getId());
		
		mainlayout.addView(buttomlayout);

		mainlayout.addView(infoView, titleViewP);
		if(PinPadManager.keyboardViewModeEnum != PinKeyboardViewModeEnum.NO_INPUTVIEW){
			mainlayout.addView(titleView, infoViewP);
			
			LayoutParams editViewP = new LayoutParams(LayoutParams.MATCH_PARENT,(int) (height * 0.085));
			// The input field sits under titleView, 163 px tall with a 19 px bottom margin at 1920
			// px.
			editViewP.addRule(RelativeLayout.BELOW,titleView.getId());
			editViewP.setMargins(10, 0, 10, (int) (height * 0.01));
			mainlayout.addView(myEditText, editViewP);
		}

		this.setContentView(mainlayout);

		// After manager.out_time seconds the pad closes and reports -1512; the task runs on the
		// Timer's own thread.
		timer=new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				finish();
				manager.listener.callBackError(-1512);
			}
		},1000*manager.out_time);

		keyboard.setOnKeyBoardClickLitener(new OnKeyBoardClickLitener()
		{

			@Override
			public void getNumber(int number)
			{
				// 取消
				if (number == 10)
				{
					timer.cancel();
					finish();
					manager.listener.callBackError(-1511);
				}
				// 确认
				else if (number == 11)
				{
					String pinS="";
					if(PinPadManager.keyboardViewModeEnum != PinKeyboardViewModeEnum.NO_INPUTVIEW){
						pinS=myEditText.getPassword();
					}else{
						pinS=passwordS.toString();
					}
					
					// With bypass 1, min 4 and max 6: "" and "1234" pass, while "123" fails. With
					// bypass 0, only the minimum is checked here.
					if((manager.isBypassByte==1&&(pinS.length()==0||(pinS
							.length() >= manager.minLength && pinS
							.length() <= manager.maxLength)))||(manager.isBypassByte==0&&pinS
							.length() >= manager.minLength)){
						
					byte[] pin = new byte[pinS
							.length()];
					for (int i = 0; i < pinS
							.length(); i++)
					{
						// Each character is parsed to its numeric value, so "1234" becomes bytes
						// {1,2,3,4}, not character codes.
						int of = Integer.valueOf(pinS.substring(
								i, i + 1));
						pin[i] = (byte) of;
					}
					manager.listener
							.setPin(pin);
					timer.cancel();
					finish();
					}
					// A failed length check returns without closing, so the pad stays open and the
					// timer keeps running.
					return;
				}else
				{
					if(PinPadManager.keyboardViewModeEnum == PinKeyboardViewModeEnum.NO_INPUTVIEW){
						// Key -1 removes the last digit and does nothing when the buffer is empty;
						// any other key is appended as a digit.
						if (number == -1)
						{
							if(passwordS.length()!=0){
								passwordS.deleteCharAt(passwordS.length() - 1);
							}
						} else
						{
							if (passwordS.length() < manager.maxLength)
							{
								passwordS.append(number);
							}
						}
						// Writes one asterisk per digit into the manager's shared mEditText, not
						// into a view owned here.
						String text = "";
						for (int i = 0; i < passwordS.length(); i++)
						{
							text += "*";
						}
						PinPadManager.mEditText.setText(text);
					}else{
						// In input-view mode the view keeps the digits itself and handles delete.
						myEditText.setPassword(number);
					}
				}
			}
		});
	}

	/**
	 * Left empty so the back key cannot close the pad; only cancel, confirm or the timeout can.
	 */
	@Override
	public void onBackPressed()
	{
	}
}
