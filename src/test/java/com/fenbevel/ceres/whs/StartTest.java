/*
 * Checks app start under Robolectric. The splash forwards a notified camera's did to WHS after its
 * delay, and WHS loads its start page in a WebView and publishes its handler. A crash passes
 * through the default uncaught-exception handler and comes back as a mail chooser on the next WHS
 * start. findWebView searches a view tree depth first for the first WebView.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velvalia.app02shc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashOpensWhsWithTheNotifiedCamera() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("did", "CAM-000001-ABCDE");
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
		assertNotNull(splash.findViewById(R.id.splash));
		// Idling two seconds of main-looper time runs the splash's delayed start of WHS.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WHS.class.getName(), next.getComponent().getClassName());
		assertEquals("CAM-000001-ABCDE", next.getStringExtra("did"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void whsLoadsTheStartPage() {
		ActivityController<WHS> c = Robolectric.buildActivity(WHS.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = findWebView(c.get().getWindow().getDecorView());
		assertEquals("https://localhost/index.html", shadowOf(web).getLastLoadedUrl());
		assertNotNull(WHS.getHandler());
	}

	@Test
	public void crashLeavesItsTraceForTheNextStartToMail() {
		Throwable[] passedOn = new Throwable[1];
		// The default handler is process-wide, so the one in place before is restored in finally.
		// A recording handler is set first, and after WHS is set up the crash must still reach it
		// unchanged.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		try {
			Robolectric.buildActivity(WHS.class).setup();
			IllegalStateException crash = new IllegalStateException("camera gone");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, passedOn[0]);

			WHS next = Robolectric.buildActivity(WHS.class).setup().get();
			Intent chooser;
			// Started activities are skipped until the chooser; if none comes, chooser is null and
			// the next line throws.
			while ((chooser = shadowOf(next).getNextStartedActivity()) != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()))
				;
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: camera gone"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/**
	 * Depth-first search that returns the first WebView found, or null.
	 */
	static WebView findWebView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = findWebView(((ViewGroup) v).getChildAt(i));
				if (w != null) return w;
			}
		return null;
	}
}
