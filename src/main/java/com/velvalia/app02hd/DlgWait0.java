/*
 * Shows an indeterminate progress dialog whose message is the string resource followed by the
 * seconds left; a timer started with the dialog refreshes it every second and dismisses it at
 * zero.
 */
package com.velvalia.app02hd;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;

/**
 * Wait dialog that counts its seconds down under the message and closes itself at zero.
 */
public class DlgWait0 extends ProgressDialog {
	private final int m_nSeconds;
	private final int m_nMsgResId;
	private CountDownTimer m_timer = null;

	public DlgWait0(Context context, int seconds, int msgResId) {
		super(context);
		m_nSeconds = seconds;
		m_nMsgResId = msgResId;
		setIndeterminate(true);
		setMessage(text(seconds));
	}

	@Override
	public void onStart() {
		super.onStart();
		// The 1000L factor makes the product a long, so a large seconds value cannot overflow int.
		m_timer = new CountDownTimer(m_nSeconds * 1000L, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounds up, so 2,400 ms left shows (2400 + 999) / 1000 = 3.
				setMessage(text((int) ((millisUntilFinished + 999) / 1000)));
			}

			@Override
			public void onFinish() {
				dismiss();
			}
		}.start();
	}

	@Override
	protected void onStop() {
		// Cancelled on stop so no later tick or finish touches a closed dialog.
		if (m_timer != null)
			m_timer.cancel();
		super.onStop();
	}

	private String text(int seconds) {
		return getContext().getString(m_nMsgResId) + " " + seconds + " s";
	}
}
