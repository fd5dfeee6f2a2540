/*
 * Starts WHS under Robolectric with one camera stored in the database, a StandInCamera and a
 * StandInGateway on local ports, and checks the screens and device actions the page asks for
 * through Bridge. WHS.ms_devs and WHS.mItemsList are static, so setUp and tearDown stop and clear
 * them; otherwise one test's connections would run on into the next. Most tests go through start,
 * which stores the camera, builds WHS and waits until its connection is authorized. A few build
 * WHS themselves so they can begin with a wrong stored password or with no camera.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.p2p.extend.Ex_DayTime_t;
import com.p2p.standin.StandInCamera;
import com.p2p.standin.StandInGateway;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.DatabaseHelper;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02hd.Packet;
import com.velvalia.app02shc.R;
import com.velvalia.app02shc.DeviceUniqueID;
import com.velvalia.app02shc.PushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import org.robolectric.shadows.ShadowToast;

/** WHS opens the camera screens the page asks for, with the cameras it connected at start. */
@RunWith(RobolectricTestRunner.class)
public class WhsScreensTest {
	/**
	 * The camera, the gateway the tests use, and a second gateway made only in
	 * gatewayWithoutKeyGetsOneFromAESKeySetup.
	 */
	private static final String CAM = "CAMW-000001-ABCDE", GW = "GWAY-000002-ABCDE", GW2 = "GWAY-000003-ABCDE";
	private StandInCamera mCamera;
	private StandInGateway mGateway;

	@Before
	public void setUp() throws Exception {
		// start(0) picks a free port for each; campw1 and gwpw1 are the passwords the tests must
		// send to authenticate.
		mCamera = new StandInCamera(CAM, "campw1", "GMAPP5-X").start(0);
		mGateway = new StandInGateway(GW, "gwpw1", "1.0.0").start(0);
		System.setProperty("pppp.devices", CAM + "=127.0.0.1:" + mCamera.getPort() + "," + GW + "=127.0.0.1:" + mGateway.getPort());
		// Devices left by an earlier test are stopped before the list is cleared, so their
		// connections do not carry into this one.
		for (P2PDev dev : WHS.ms_devs)
			dev.stopConn(true);
		WHS.ms_devs.clear();
		// the helper is kept for the process; each test has a new application with its own files
		java.lang.reflect.Field helper = DatabaseHelper.class.getDeclaredField("ms_helper");
		helper.setAccessible(true);
		// With the static field null, the helper kept from an earlier test's application is no
		// longer used.
		helper.set(null, null);
	}

	@After
	public void tearDown() {
		WHS.getHandler().dispatchMessage(Message.obtain(null, 102));	// the link is the app's: logout
		for (P2PDev dev : WHS.ms_devs)
			dev.stopConn(true);
		WHS.ms_devs.clear();
		WHS.mItemsList.clear();
		// The key test changes AESUtils' process-wide key, so it is set back to the default after
		// every test.
		AESUtils.setAesKey(AESUtils.AES_KEY_DEFAULT);
		mCamera.stop();
		mGateway.stop();
	}

	private WHS start(Intent intent) {
		// The camera is stored before WHS is built, so WHS must find exactly one device; the wait
		// allows 20 seconds for it to authorize.
		DatabaseHelper.addCamera(RuntimeEnvironment.getApplication(), CAM, "campw1", "Door");
		WHS whs = Robolectric.buildActivity(WHS.class, intent).setup().get();
		assertEquals(1, WHS.ms_devs.size());
		assertNotNull(Bridge.waitFor(() -> WHS.ms_devs.get(0).isAuthorized() ? true : null, 20000));
		return whs;
	}

	@Test
	public void storedCameraConnectsAndThePageOpensItsScreens() throws Exception {
		WHS whs = start(null);
		P2PDev cam = WHS.ms_devs.get(0);
		Bridge page = new Bridge(whs);

		// opencamera must start IPCamControlActivity with the camera's ID and password as extras;
		// nextScreen returns the intent WHS started.
		page.send("Echo", "opencamera", "[\"{\\\"did\\\":\\\"" + CAM + "\\\",\\\"passwd\\\":\\\"campw1\\\"}\"]");
		Intent ipc = Bridge.nextScreen(whs);
		assertEquals(IPCamControlActivity.class.getName(), ipc.getComponent().getClassName());
		assertEquals(CAM, ipc.getStringExtra("did"));
		assertEquals("campw1", ipc.getStringExtra("passwd"));

		// The time is in milliseconds; with no type, opencamerarecord must open ActivityLiveView
		// for playback at that time and keep the camera in WHS.save_mCurrentCam.
		page.send("Echo", "opencamerarecord", "[\"{\\\"did\\\":\\\"" + CAM + "\\\",\\\"time\\\":1700000000000}\"]");
		Intent playback = Bridge.nextScreen(whs);
		assertEquals(ActivityLiveView.class.getName(), playback.getComponent().getClassName());
		assertEquals(P2PDev.AV_TYPE_PLAYBACK, playback.getIntExtra("LiveViewType", 0));
		assertEquals(1700000000000L, playback.getLongExtra("PlaybackTime", 0));
		assertSame(cam, WHS.save_mCurrentCam);
		WHS.isEnteringStatusPage = false;
		// receiveResult hands WHS a result for request code 2, as leaving the screen would;
		// whether the page then gets showStatusPage follows isEnteringStatusPage, false here and
		// true below.
		shadowOf(whs).receiveResult(playback, 2, null);
		assertFalse(page.sent("showStatusPage"));
		assertFalse(playback.getBooleanExtra("show_sensor_conrol", true));	// no gateway's tree holds it

		// enter_advanced_setting also opens ActivityLiveView, but it hands the camera over in the
		// static ActivityLiveView.wizard_curCamera and sets ActivityWizard.b_call_Live_View. The
		// flag is cleared straight after the check.
		page.send("Echo", "enter_advanced_setting", "[\"{\\\"did\\\":\\\"" + CAM + "\\\"}\"]");
		Intent setup = Bridge.nextScreen(whs);
		assertEquals(ActivityLiveView.class.getName(), setup.getComponent().getClassName());
		assertSame(cam, ActivityLiveView.wizard_curCamera);
		assertTrue(ActivityWizard.b_call_Live_View);
		ActivityWizard.b_call_Live_View = false;
		WHS.isEnteringStatusPage = true;	// as the live view's back sets it
		shadowOf(whs).receiveResult(setup, 2, null);
		assertNotNull(page.pageCall("showStatusPage"));
		// Reset because the flag is static and would reach later tests.
		WHS.isEnteringStatusPage = false;

		assertNull(page.send("Echo", "PinlockChangeState", "[\"on\"]"));	// handled: no refusal comes back
		// The PIN lock setting is stored in the background, hence the wait on isPinlockEnabled.
		assertNotNull(Bridge.waitFor(() -> CheckPinlockActivity.isPinlockEnabled(whs) ? true : null, 5000));
		assertNull(page.send("Echo", "PinlockSetup", "[]"));
	}

	@Test
	public void thePhonesNewTimeZoneReachesTheCamerasClock() throws Exception {
		WHS whs = start(null);
		// Clearing what the camera has received so far means the wait below sees only what the
		// time zone broadcast caused.
		mCamera.clearReceived();
		whs.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		// Idling runs the broadcast's receiver on the main looper before the wait begins.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		byte[] clock = mCamera.waitForIOCtrl(53, 5000).data;
		// The first two bytes of IO control 53's data, read little-endian, must equal the phone's
		// current year.
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), Packet.byteArrayToShort_Little(clock, 0));
	}

	@Test
	public void liveViewOfACameraInTheGatewaysTreeShowsItsSensors() throws Exception {
		WHS whs = start(null);
		// The camera becomes an item of the gateway's tree, and the saved-key flag for GW is set
		// so connecting does not stop to open AESKeySetup, as it does in
		// gatewayWithoutKeyGetsOneFromAESKeySetup.
		mGateway.addCamera(CAM, "campw1", "Door");
		whs.getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, Activity.MODE_PRIVATE).edit().putBoolean(GW + AESKeySetup.GATEWAY_AESKEY_SAVED_SUFFIX, true).commit();
		Bridge page = new Bridge(whs);
		page.send("Echo", "connect_gateway", "[\"{\\\"did\\\":\\\"" + GW + "\\\",\\\"password\\\":\\\"gwpw1\\\"}\"]");
		assertNotNull(page.pageCall("onDeviceTree"));
		page.send("Echo", "opencamerarecord", "[\"{\\\"did\\\":\\\"" + CAM + "\\\",\\\"time\\\":1700000000000}\"]");
		Intent intent = Bridge.nextScreen(whs);
		// With the camera in a connected gateway's tree, the intent must now ask for the sensor
		// controls.
		assertTrue(intent.getBooleanExtra("show_sensor_conrol", false));
		ActivityLiveView live = Robolectric.buildActivity(ActivityLiveView.class, intent).setup().get();
		assertEquals(View.VISIBLE, live.findViewById(R.id.linearLayout_top).getVisibility());
		ListView sensors = live.findViewById(R.id.sensor_listview);
		// populateItems lays out the rows so getChildAt returns real views; clicking control1 of
		// the first of the three rows must switch the doorbell On at the gateway.
		shadowOf(sensors).populateItems();
		assertEquals(3, sensors.getCount());
		sensors.getChildAt(0).findViewById(R.id.recv_item_control1).performClick();
		String bell = mGateway.getItemId("JSW-DoorBell-B099");
		assertNotNull(Bridge.waitFor(() -> "On".equals(mGateway.getItemState(bell)) ? true : null, 10000));
	}

	@Test
	public void eventsDownloadLandsAsACompleteFile() throws Exception {
		WHS whs = start(null);
		P2PDev cam = WHS.ms_devs.get(0);
		// The finished file is named from the recording's time in seconds, 1700000000 for the
		// 1700000000000 ms the page sends; deleting it first keeps a file from an earlier run from
		// passing the check.
		File done = new File(cam.getStoragePath(), cam.parseVideoName(1700000000L) + cam.getVideoSubName());
		done.delete();
		new Bridge(whs).send("Echo", "opencamerarecord", "[\"{\\\"did\\\":\\\"" + CAM + "\\\",\\\"time\\\":1700000000000,\\\"type\\\":3}\"]");
		Intent intent = Bridge.nextScreen(whs);
		// type 3 in the request must leave WHS in download mode.
		assertEquals(P2PDev.AV_TYPE_DOWNLOAD, WHS.m_LiveViewType);
		Robolectric.buildActivity(ActivityLiveView.class, intent).setup();
		// Building ActivityLiveView starts the download; the file must pass 10000 bytes within ten
		// seconds.
		assertNotNull(Bridge.waitFor(() -> done.length() > 10000 ? true : null, 10000));
		byte[] req = mCamera.waitForIOCtrl(7, 1000).data;	// download (16) of the recording at that time
		assertEquals(16, Packet.byteArrayToInt_Little(req, 4));
		// Bytes 12 to 19 hold an Ex_DayTime_t that must give back the requested second,
		// 1700000000.
		assertEquals(1700000000L, new Ex_DayTime_t(java.util.Arrays.copyOfRange(req, 12, 20)).getTimeInMillis(true) / 1000);
		// No .tmp file may remain under the same name once the finished file is there.
		assertFalse(new File(cam.getStoragePath(), cam.parseVideoName(1700000000L) + ".tmp").exists());
	}

	@Test
	public void liveViewOfACameraThatRefusedItsPasswordSaysSoAndLeaves() throws Exception {
		// The stored oldpw1 differs from the camera's campw1; the test waits for isViewPwdOK to
		// reach 1 before asking for a screen.
		DatabaseHelper.addCamera(RuntimeEnvironment.getApplication(), CAM, "oldpw1", "Door");
		WHS whs = Robolectric.buildActivity(WHS.class).setup().get();
		assertNotNull(Bridge.waitFor(() -> WHS.ms_devs.get(0).isViewPwdOK() == 1 ? true : null, 20000));
		new Bridge(whs).send("Echo", "opencamera", "[\"{\\\"did\\\":\\\"" + CAM + "\\\",\\\"passwd\\\":\\\"oldpw1\\\"}\"]");
		// The control screen is built from the intent WHS started; with the refused password it
		// must finish on its own and show the toast checked below.
		IPCamControlActivity live = Robolectric.buildActivity(IPCamControlActivity.class, Bridge.nextScreen(whs)).setup().get();
		assertNotNull(Bridge.waitFor(() -> live.isFinishing() ? true : null, 5000));
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startRegistersTheCamerasWithThePushServer() throws Exception {
		PushServer push = new PushServer(0);
		System.setProperty("whs.push.url", push.getUrl());
		// The unique ID and its MAC type are stored before WHS starts, so the registration is
		// filed under this ID.
		RuntimeEnvironment.getApplication().getSharedPreferences(DeviceUniqueID.NAME_APP_PREFERENCE, Activity.MODE_PRIVATE).edit()
				.putString(DeviceUniqueID.KEY_UNIQUE_ID, "0A:1B:2C:3D:4E:5F").putString(DeviceUniqueID.KEY_UNIQUE_ID_TYPE, DeviceUniqueID.VALUE_UNIQUE_TYPE_MAC).commit();
		try {
			start(null);
			// getDevices is checked for null before contains, since the server may hold nothing
			// for the ID until the registration arrives.
			assertNotNull(Bridge.waitFor(() -> push.getDevices("0A:1B:2C:3D:4E:5F") != null && push.getDevices("0A:1B:2C:3D:4E:5F").contains(CAM) ? true : null, 10000));
		} finally {
			push.stop();
			System.setProperty("whs.push.url", "http://127.0.0.1:9");
		}
	}

	@Test
	public void refusedCameraTakesTheRetypedPassword() throws Exception {
		DatabaseHelper.addCamera(RuntimeEnvironment.getApplication(), CAM, "wrong", "Door");
		WHS whs = Robolectric.buildActivity(WHS.class).setup().get();
		P2PDev cam = WHS.ms_devs.get(0);
		assertNotNull(Bridge.waitFor(() -> cam.isViewPwdOK() == 1 ? true : null, 20000));
		// conncamera with the right password must authorize the same device object and replace the
		// stored password in the database.
		new Bridge(whs).send("Echo", "conncamera", "[\"{\\\"did\\\":\\\"" + CAM + "\\\",\\\"password\\\":\\\"campw1\\\"}\"]");
		assertNotNull(Bridge.waitFor(() -> cam.isAuthorized() ? true : null, 20000));
		assertEquals("campw1", DatabaseHelper.getCameras(whs).get(0).getView_pwd());
	}

	@Test
	public void liveViewFromANotificationDrivesTheConnectedGateway() throws Exception {
		new Bridge(start(null)).send("Echo", "connect_gateway", "[\"{\\\"did\\\":\\\"" + GW + "\\\",\\\"password\\\":\\\"gwpw1\\\"}\"]");
		// The first WHS connects the gateway; the wait ends once items have arrived in the static
		// list.
		assertNotNull(Bridge.waitFor(() -> WHS.mItemsList.isEmpty() ? null : true, 20000));
		// A second WHS is opened with a did extra, as a notification opens it.
		Bridge page = new Bridge(Robolectric.buildActivity(WHS.class, new Intent().putExtra("did", CAM)).setup().get());
		String siren = mGateway.getItemId("JSW-Siren-B001");
		// The handler is static, so this command reaches the gateway over the link the first WHS
		// made, and the reply comes to the second activity's page as onCommandReply.
		WHS.getHandler().obtainMessage(51, "{\"callid\":\"5\",\"method\":\"controlItem\",\"param\":{\"id\":\"" + siren + "\",\"action\":\"OnOff\",\"value\":\"On\"},\"option\":{}}").sendToTarget();
		assertTrue(page.pageCall("onCommandReply").contains("result"));
		assertEquals("On", mGateway.getItemState(siren));
	}

	@Test
	public void notifiedCameraOpensLive() {
		// With a did extra, WHS must open live video for that camera as soon as it starts, marked
		// FromEventNotify.
		WHS whs = start(new Intent().putExtra("did", CAM));
		Intent live = Bridge.nextScreen(whs);
		assertEquals(ActivityLiveView.class.getName(), live.getComponent().getClassName());
		assertEquals(P2PDev.AV_TYPE_REALAV, live.getIntExtra("LiveViewType", 0));
		assertTrue(live.getBooleanExtra("FromEventNotify", false));
	}

	@Test
	public void gatewayWithoutKeyGetsOneFromAESKeySetup() throws Exception {
		WHS whs = Robolectric.buildActivity(WHS.class).setup().get();
		Bridge page = new Bridge(whs);
		page.send("Echo", "connect_gateway", "[\"{\\\"did\\\":\\\"" + GW + "\\\",\\\"password\\\":\\\"gwpw1\\\"}\"]");
		// Without a saved key for GW, connecting must open AESKeySetup for that ID;
		// getNextStartedActivity consumes intents, so any other started activity is skipped until
		// that one appears.
		Intent keySetup = Bridge.waitFor(() -> {
			Intent i = shadowOf(whs).getNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(AESKeySetup.class.getName()) ? i : null;
		}, 20000);
		assertEquals(GW, keySetup.getStringExtra("did"));

		// AESKeySetup stores the key and returns it
		whs.getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, Activity.MODE_PRIVATE).edit().putString(AESKeySetup.AES_KEY_SHARE, "ABCDEF0123456789").commit();
		// The result carries the key the preferences hold; WHS must make it AESUtils' key, give it
		// to the gateway and mark GW's key as saved.
		shadowOf(whs).receiveResult(keySetup, Activity.RESULT_OK, new Intent().putExtra("aeskey", "ABCDEF0123456789"));
		assertNotNull(Bridge.waitFor(() -> "ABCDEF0123456789".equals(AESUtils.mAesKey) ? true : null, 10000));
		assertEquals("ABCDEF0123456789", mGateway.getAesKey());
		assertTrue(whs.getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, Activity.MODE_PRIVATE).getBoolean(GW + AESKeySetup.GATEWAY_AESKEY_SAVED_SUFFIX, false));
		// the saved key is used for the next connection
		assertNull(page.send("Echo", "reconnect_gateway", "[]"));
		assertNotNull(page.pageCall("onDeviceTree"));

		// a second gateway is given the shared key, and the first still connects
		StandInGateway second = new StandInGateway(GW2, "gwpw2", "1.0.0").start(0);
		// The property is rewritten to map both gateway IDs to their ports.
		System.setProperty("pppp.devices", GW + "=127.0.0.1:" + mGateway.getPort() + "," + GW2 + "=127.0.0.1:" + second.getPort());
		try {
			page.send("Echo", "connect_gateway", "[\"{\\\"did\\\":\\\"" + GW2 + "\\\",\\\"password\\\":\\\"gwpw2\\\"}\"]");
			// The second gateway must receive the key already shared, without AESKeySetup, and be
			// marked as saved too.
			assertNotNull(Bridge.waitFor(() -> "ABCDEF0123456789".equals(second.getAesKey()) ? true : null, 10000));
			assertNotNull(Bridge.waitFor(() -> whs.getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, Activity.MODE_PRIVATE).getBoolean(GW2 + AESKeySetup.GATEWAY_AESKEY_SAVED_SUFFIX, false) ? true : null, 10000));
			page.send("Echo", "connect_gateway", "[\"{\\\"did\\\":\\\"" + GW + "\\\",\\\"password\\\":\\\"gwpw1\\\"}\"]");
			// The first gateway must still authenticate, and no further screen may open.
			assertNotNull(page.pageCall("\"auth_ok\",\"" + GW));
			assertNull(Bridge.nextScreen(whs));
		} finally {
			second.stop();
		}
	}
}
