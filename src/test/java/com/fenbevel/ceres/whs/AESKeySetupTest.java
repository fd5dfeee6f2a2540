/*
 * Robolectric tests of AESKeySetup and its pin-lock base: drawing a key by touching the pad until
 * Ok turns on, storing and returning that key, cancelling, and showing the pin lock when the app
 * returns from the background. The last test repeats the lock check on WHS, reading the JavaScript
 * sent to its web page through Bridge. The process importance given to the shadowed activity
 * manager decides whether a stop counts as going to the background.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.view.MotionEvent;
import android.widget.Button;

import com.velvalia.app02shc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** AESKeySetup (the gateway key drawn with four touches) and its base CheckPinlockActivity. */
@RunWith(RobolectricTestRunner.class)
public class AESKeySetupTest {
	private static ActivityController<AESKeySetup> open() {
		// Every test opens the screen for did GW-000001, which the GW-000001_saved preference
		// checked below matches.
		return Robolectric.buildActivity(AESKeySetup.class, new Intent().putExtra("did", "GW-000001")).setup();
	}

	/** Draws the key with the same four touches (again for the rare key that ends like AESUtils' padding), then Ok. */
	private static AESKeySetup drawKey() {
		AESKeySetup a = open().get();
		Button ok = a.findViewById(R.id.right_btn);
		AESKeySetupView pad = a.findViewById(R.id.aes_key_pad);
		// Touches until Ok turns on; n < 40 caps it at ten rounds of four touches.
		for (int n = 0; !ok.isEnabled(); n++) {
			assertTrue(n < 40);
			// Touch n lands at x = 30 + 47·(n mod 4), y = 200 − 31·(n mod 4): (30,200), (77,169),
			// (124,138), (171,107), repeated each round.
			pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30 + 47 * (n % 4), 200 - 31 * (n % 4), 0));
			// Runs the main-thread work posted by the touch, so Ok's state is current when
			// checked.
			ShadowLooper.idleMainLooper();
			assertTrue(n % 4 == 3 || !ok.isEnabled());	// only the fourth touch makes a key
		}
		ok.performClick();
		return a;
	}

	@Test
	public void fourTouchesMakeAKeyThatOkStoresAndReturns() {
		AESKeySetup a = drawKey();
		String key = shadowOf(a).getResultIntent().getStringExtra("aeskey");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// A key is exactly 16 letters or digits.
		assertTrue(key, key.matches("[0-9a-zA-Z]{16}"));
		SharedPreferences pref = a.getSharedPreferences("aes", Context.MODE_PRIVATE);
		assertEquals(key, pref.getString("aes_key", null));
		// The default is true, so this passes only when the flag was stored as false.
		assertFalse(pref.getBoolean("GW-000001_saved", true));
		assertTrue(a.isFinishing());

		// no character of the key follows from the touches alone
		String again = shadowOf(drawKey()).getResultIntent().getStringExtra("aeskey");
		// Compares the eight even positions of two keys drawn with the same touches; all eight
		// equal would fail the test.
		boolean sameFromTouches = true;
		for (int i = 0; i < 16; i += 2)
			sameFromTouches &= key.charAt(i) == again.charAt(i);
		assertFalse(key + " " + again, sameFromTouches);
	}

	@Test
	public void cancelReturnsError() {
		AESKeySetup a = open().get();
		a.findViewById(R.id.left_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		// Cancel still returns an intent, with aeskey set to "error".
		assertEquals("error", shadowOf(a).getResultIntent().getStringExtra("aeskey"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backFromTheBackgroundShowsThePageLockOnlyWhenItIsOn() {
		ActivityController<AESKeySetup> c = open();
		AESKeySetup a = c.get();
		// A process entry for this app; the importance set on it below is what the shadowed
		// activity manager reports.
		ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(a.getPackageName(), Process.myPid(), null);

		// lock off: the return clears the background mark and stays on the screen
		me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(me));
		// A stop while the process reads as cached sets the background mark.
		c.pause().stop();
		assertTrue(WHS.mAppRunInBackground);
		c.restart().start().resume();
		assertFalse(WHS.mAppRunInBackground);
		// With the lock off, returning starts no other activity.
		assertNull(shadowOf(a).getNextStartedActivity());

		// lock on: the return brings WHS to the front with its lock
		CheckPinlockActivity.setPinlockEnabled(a, true);
		// This stop sets the background mark again, so the resume below is another return.
		c.pause().stop();
		c.restart().start().resume();
		Intent lock = shadowOf(a).getNextStartedActivity();
		assertEquals(WHS.class.getName(), lock.getComponent().getClassName());
		// The started WHS must carry EXTRA_SHOW_PINLOCK as true.
		assertTrue(lock.getBooleanExtra(CheckPinlockActivity.EXTRA_SHOW_PINLOCK, false));

		// a stop while the app stays in front (another screen of the app) is no return from the background
		me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		c.pause().stop();
		c.restart().start().resume();
		// With the process in front, the stop sets no mark and the resume starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void backFromTheBackgroundOnThePageShowsItsLockOnlyWhenItIsOn() throws Exception {
		// Same check on WHS, where the lock appears through its web page instead of a new
		// activity.
		ActivityController<WHS> c = Robolectric.buildActivity(WHS.class).setup();
		Bridge page = new Bridge(c.get());
		ActivityManager.RunningAppProcessInfo me = new ActivityManager.RunningAppProcessInfo(c.get().getPackageName(), Process.myPid(), null);
		me.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) c.get().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(me));

		c.pause().stop().restart().start().resume();
		// sent does not wait, so it sees only what this return queued.
		assertFalse(page.sent("showPinlock"));
		CheckPinlockActivity.setPinlockEnabled(c.get(), true);
		c.pause().stop().restart().start().resume();
		// pageCall waits up to 20 s for a message containing showPinlock.
		assertNotNull(page.pageCall("showPinlock"));
	}
}
