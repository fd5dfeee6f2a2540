package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the screens opened over the web page (camera views, AES key setup). When the app comes
 * back from the background (WHS.mAppRunInBackground) and the PIN lock is on, the user is sent to
 * the page's lock in WHS first. The lock switch is kept in the preferences below; WHS sets it for
 * Echo PinlockSetup / PinlockChangeState.
 */
public class CheckPinlockActivity extends Activity {
	public static final String PINLOCK_PREFS = "pinlock";
	public static final String PINLOCK_ENABLED = "pinlock_enabled";
	/** Extra of the intent that brings WHS to the front to show the page's lock. */
	public static final String EXTRA_SHOW_PINLOCK = "show_pinlock";

	public static boolean isPinlockEnabled(Context context) {
		return context.getSharedPreferences(PINLOCK_PREFS, Context.MODE_PRIVATE).getBoolean(PINLOCK_ENABLED, false);
	}

	public static void setPinlockEnabled(Context context, boolean enabled) {
		context.getSharedPreferences(PINLOCK_PREFS, Context.MODE_PRIVATE).edit().putBoolean(PINLOCK_ENABLED, enabled).commit();
	}

	/** Marks the app as gone to the background when no screen of it is in front any more (a screen's onStop). */
	static void noteBackground() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
			WHS.mAppRunInBackground = true;
	}

	/** On a screen's return (onRestart): whether the app came back from the background with the PIN lock on. */
	static boolean lockOnReturn(Context context) {
		if (!WHS.mAppRunInBackground)
			return false;
		WHS.mAppRunInBackground = false;
		return isPinlockEnabled(context);
	}

	@Override
	protected void onStop() {
		super.onStop();
		noteBackground();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (lockOnReturn(this)) {
			Intent lock = new Intent(this, WHS.class);
			lock.putExtra(EXTRA_SHOW_PINLOCK, true);
			lock.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(lock);
		}
	}
}
