/*
 * Checks StarxCheckApkUpgrade against a local UpgradeServer: a newer version prompts, then
 * downloads and installs; the same version prompts nothing; no check runs without Wi-Fi. Each test
 * starts with a plain Activity, mounted external storage and a connected Wi-Fi network. check
 * makes a fresh server offering WHS.apk, and tearDown stops the last server made. Results are read
 * from the dialog, from the intent the activity started and from the upgrade_check log tag.
 */
package com.garvivex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
	/**
	 * The install URI's authority is this package name followed by .fileprovider.
	 */
	private static final String PKG = "com.velvalia.app02shc";
	private Activity activity;
	private UpgradeServer server;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		setNetwork(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type removes the active network; any other value sets a connected network of
		// that type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The prompt below shows the current version as 1.6.85, so code 86 with 1.6.86 is newer and 85
	 * with 1.6.85 the same.
	 */
	private StarxCheckApkUpgrade check(int verCode, String verName, byte[] apk) throws Exception {
		server = new UpgradeServer(0, "WHS.json", verCode, verName, "WHS.apk", apk);
		return new StarxCheckApkUpgrade(activity, activity, PKG, server.getUrl(), "WHS.json", "WHS.apk");
	}

	private static boolean logged(String text) {
		// Every line logged under upgrade_check is searched, since the check reports each step
		// there.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("upgrade_check"))
			if (item.msg.contains(text)) return true;
		return false;
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Up to 200 tries 25 ms apart, about five seconds, idling the main looper each time so
		// posted work runs; the last assertTrue fails the test if the condition never held.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	@Test
	public void newerVersionPromptsThenDownloadsAndInstalls() throws Exception {
		// each test has a data folder of its own, while FileProvider keeps the roots it read first
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		byte[] apk = new byte[5000];
		// Each byte is its own index cast to a byte, so the saved file can be compared byte for
		// byte.
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
		check(86, "1.6.86", apk).startCheckUpgrade();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		String message = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
		// The prompt holds the current version, the server's version and the question, each on its
		// own line.
		assertEquals("Current Version:1.6.85\nNew Version:1.6.86\nUpgrade Now?", message);

		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Ok"
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		// The download must land in the cache folder under WHS and be handed over as a content URI
		// with read permission, not left on external storage.
		File saved = new File(activity.getCacheDir(), "WHS/WHS.apk");	// in the app's own folder, lent to the installer
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content://" + PKG + ".fileprovider/upgrade/WHS.apk", install.getData().toString());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "WHS/WHS.apk").exists());
		// A progress log of 100 shows the download ran to its end.
		assertTrue(logged("app download progress: 100"));
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		check(85, "1.6.85", new byte[1]).startCheckUpgrade();
		// The server's version split into 1, 6 and 85 shows the comparison ran; idling afterwards
		// lets any posted dialog appear before the null check.
		await(() -> logged("new1 = 1, new2 = 6, new3 = 85"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void stopsWithoutNetworkOrWifi() throws Exception {
		StarxCheckApkUpgrade upgrade = check(86, "1.6.86", new byte[1]);
		setNetwork(-1);
		upgrade.startCheckUpgrade();
		// With no network and then with mobile data the check stops at once, and
		// checkApkVersionCode is never logged in either case.
		assertTrue(logged("network not available!"));
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		upgrade.startCheckUpgrade();
		assertTrue(logged("only goon upgrade when wifi connected!"));
		assertFalse(logged("checkApkVersionCode()"));
	}
}
