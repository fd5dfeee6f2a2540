package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velvalia.app02shc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashOpensWhsWithTheNotifiedCamera() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("did", "CAM-000001-ABCDE");
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
		assertNotNull(splash.findViewById(R.id.splash));
		ShadowLooper.idleMainLooper(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WHS.class.getName(), next.getComponent().getClassName());
		assertEquals("CAM-000001-ABCDE", next.getStringExtra("did"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void whsLoadsTheStartPage() {
		ActivityController<WHS> c = Robolectric.buildActivity(WHS.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/www/index.html", c.get().appView.getUrl());
		assertNotNull(WHS.getHandler());
	}
}
