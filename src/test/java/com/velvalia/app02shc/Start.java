/*
 * Runs the app end to end under Robolectric. A camera and gateway from com.p2p.standin, a
 * PushServer and an UpgradeServer listen on free local ports, and system properties point the app
 * at them. launch builds the package's launcher activity, then follows each activity it starts, up
 * to five hops. show prints each screen's visible views and writes a PNG; drawSurfaces paints the
 * SurfaceViews that Robolectric leaves blank, and pageText reduces WebView pages to their words.
 * The servers are stopped in the finally block even when a screen fails.
 */
package com.velvalia.app02shc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garvivex.utils.UpgradeServer;
import com.p2p.standin.StandInCamera;
import com.p2p.standin.StandInGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The start command (see README): runs the app under Robolectric as a phone would when its icon is tapped,
 * follows it from screen to screen, prints what each screen shows and writes a PNG of each to target/screens.
 * It is left out of the test run and started on its own with -Dtest=Start (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// the devices and servers the app talks to, on this machine, and the settings that point the app at them
		StandInCamera camera = new StandInCamera("CAMS-000001-ABCDE", "123456", "GMAPP5-X").start(0);
		StandInGateway gateway = new StandInGateway("GWAY-000001-ABCDE", "admin123", "1.0.0").start(0);
		// Registers the camera with the gateway under the DID and password the camera was started
		// with.
		gateway.addCamera("CAMS-000001-ABCDE", "123456", "Front door");
		PushServer push = new PushServer(0);
		// Serves the build's own version code and name, with an empty APK.
		UpgradeServer upgrade = new UpgradeServer(0, "WHS.json", BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "WHS.apk", new byte[0]);
		System.setProperty("pppp.devices", "CAMS-000001-ABCDE=127.0.0.1:" + camera.getPort() + ",GWAY-000001-ABCDE=127.0.0.1:" + gateway.getPort());
		System.setProperty("whs.push.url", push.getUrl());
		System.setProperty("whs.upgrade.url", upgrade.getUrl());
		System.out.println("stand-in camera CAMS-000001-ABCDE (123456), gateway GWAY-000001-ABCDE (admin123), push server "
				+ push.getUrl() + ", upgrade server " + upgrade.getUrl());
		try {
			launch();
		} finally {
			camera.stop();
			gateway.stop();
			push.stop();
			upgrade.stop();
		}
	}

	private void launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = show(Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get());
		// At most five screens follow the first; the loop ends early when a screen starts no
		// activity.
		for (int i = 0; i < 5; i++) {
			// Advances two seconds of main-looper time, so the screen's timers and posted work can
			// start the next activity.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			Intent next = shadowOf(screen).getNextStartedActivity();
			// Intents with no component are requests to the system; they are logged and skipped
			// until an activity intent or null arrives.
			for (; next != null && next.getComponent() == null; next = shadowOf(screen).getNextStartedActivity())
				System.out.println("   asks the system: " + next.getAction());	// the runtime permissions
			if (next == null) break;
			screen = show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
		}
	}

	private static Activity show(Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
		print(root, "  ");
		File dir = new File("target/screens");
		dir.mkdirs();
		// Math.max keeps the bitmap at least 1x1: a view that was never laid out reports zero
		// size, and createBitmap rejects that.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		drawSurfaces(root, canvas);
		File png = new File(dir, activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   drawn to " + png.getPath());
		return activity;
	}

	/** Robolectric gives a SurfaceView no surface: lay one out of a bitmap, as the phone's compositor would, and draw it in place. */
	private static void drawSurfaces(View v, Canvas screen) throws Exception {
		if (v instanceof SurfaceView && v.getWidth() > 0 && v.getHeight() > 0) {
			Bitmap surface = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			// lockCanvas returns a canvas on the surface bitmap; every other call answers null, so
			// the drawing stays in the bitmap.
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
					(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
			// Only SurfaceHolder fields declared by the view's own class are pointed at the proxy;
			// superclass fields are not searched.
			for (Field f : v.getClass().getDeclaredFields())
				if (f.getType() == SurfaceHolder.class) {
					f.setAccessible(true);
					f.set(v, holder);
				}
			// Hands the proxy and the view's size to the callbacks registered on Robolectric's
			// fake holder.
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
			int[] at = new int[2];
			v.getLocationInWindow(at);
			screen.drawBitmap(surface, at[0], at[1], null);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) drawSurfaces(((ViewGroup) v).getChildAt(i), screen);
	}

	/** The text a reader sees on a page of the app's assets (https://localhost/X is www/X). */
	private static String pageText(String url) {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("www/" + url.replaceFirst("^https://localhost/", ""))) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Drops script and head elements with their contents, then every remaining tag, then
			// folds runs of whitespace into single spaces.
			return html.replaceAll("(?s)<(script|head).*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		} catch (Exception e) {
			return "(" + e + ")";
		}
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String line = v.getClass().getSimpleName();
		// Only ids above 0x7f000000, the app package's resource range, get their entry name.
		if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) line += " #" + v.getResources().getResourceEntryName(v.getId());
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) line += " \"" + ((TextView) v).getText() + "\"";
		if (v instanceof WebView) line += " page " + shadowOf((WebView) v).getLastLoadedUrl() + ": " + pageText(shadowOf((WebView) v).getLastLoadedUrl());
		// Prints only leaves and WebViews; other groups add no line, and their children print at
		// the same indent.
		if (!(v instanceof ViewGroup) || v instanceof WebView) System.out.println(indent + line);
		if (v instanceof ViewGroup && !(v instanceof WebView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
	}
}
