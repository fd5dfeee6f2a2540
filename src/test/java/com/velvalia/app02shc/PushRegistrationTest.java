/*
 * Checks push registration under Robolectric. MainHelper.regGCM sends the instance-id token and
 * the camera list to a local PushServer, and a new token passed to MyFirebaseMessagingService
 * replaces the stored one. With whs.iid set to offline, the token request fails and the saved
 * registration is cleared. setUp stores a MAC-typed unique id in the preferences before each test,
 * so the server files each registration under that MAC. tearDown clears the property and stops the
 * server so nothing carries into the next test.
 */
package com.velvalia.app02shc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private static final String MAC = "0A:1B:2C:3D:4E:5F";
	private PushServer server;
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and getUrl later hands that port to regGCM.
		server = new PushServer(0);
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(DeviceUniqueID.NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
		prefs.edit().putString(DeviceUniqueID.KEY_UNIQUE_ID, MAC)
				.putString(DeviceUniqueID.KEY_UNIQUE_ID_TYPE, DeviceUniqueID.VALUE_UNIQUE_TYPE_MAC).commit();
	}

	@After
	public void tearDown() {
		System.clearProperty("whs.iid");
		server.stop();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls up to 200 times, 25 ms apart (about 5 seconds), running posted main-looper work
		// each time, because registration completes through tasks on the looper; the final
		// assertTrue fails the test if done never became true.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	@Test
	public void regGcmRegistersDeviceAndCamerasAndRefreshedToken() throws Exception {
		MainHelper helper = new MainHelper(app);
		assertEquals(DeviceUniqueID.VALUE_UNIQUE_TYPE_MAC, helper.getUniqueIdType());
		helper.regGCM(server.getUrl(), new ArrayList<String>(Arrays.asList("CAM-000001-ABCDE", "CAM-000002-ABCDE")));
		// The saved list, comma-joined in the order given, shows that registration finished, so
		// the server checks wait for it.
		await(() -> "CAM-000001-ABCDE,CAM-000002-ABCDE".equals(prefs.getString(ServerUtilities.KEY_DID_LIST_ON_SERVER, null)));
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		assertEquals(token, server.getToken(MAC));
		assertEquals(Arrays.asList("CAM-000001-ABCDE", "CAM-000002-ABCDE"), server.getDevices(MAC));
		assertTrue(prefs.getBoolean(ServerUtilities.KEY_REGISTERED_ON_SERVER, false));

		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		service.onNewToken("refreshed-token");
		await(() -> "refreshed-token".equals(server.getToken(MAC)));
	}

	@Test
	public void failedTokenClearsRegistration() throws Exception {
		prefs.edit().putBoolean(ServerUtilities.KEY_REGISTERED_ON_SERVER, true)
				.putString(ServerUtilities.KEY_DID_LIST_ON_SERVER, "CAM-000001-ABCDE").commit();
		// Makes FirebaseInstanceId answer with a failed task, so no token reaches the server.
		System.setProperty("whs.iid", "offline");
		new MainHelper(app).regGCM(server.getUrl(), new ArrayList<String>(Arrays.asList("CAM-000001-ABCDE")));
		await(() -> !prefs.contains(ServerUtilities.KEY_DID_LIST_ON_SERVER));
		assertFalse(prefs.getBoolean(ServerUtilities.KEY_REGISTERED_ON_SERVER, true));
		assertNull(server.getToken(MAC));
	}
}
