package net.alnetro.lexy.store;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Counts down on the "get code" button (the caller disables it) and gives the button back when
 * the time is up.
 */
public class SmsCodeTimer extends CountDownTimer {
	private Button button;
	private CharSequence text;

	/**
	 * Keeps the button's current text, so the timer must be created before the caller changes that
	 * text.
	 */
	public SmsCodeTimer(long millisInFuture, long countDownInterval, Button button) {
		super(millisInFuture, countDownInterval);
		this.button = button;
		this.text = button.getText();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division drops the fraction: 4999 ms left shows "4s".
		button.setText(millisUntilFinished / 1000 + "s");
	}

	@Override
	public void onFinish() {
		// Runs once at the end but not after cancel(), so a cancelled timer leaves the countdown
		// text and the disabled state in place.
		button.setText(text);
		button.setEnabled(true);
	}
}
