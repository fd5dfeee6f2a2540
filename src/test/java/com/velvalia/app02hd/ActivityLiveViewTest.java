/*
 * Opens ActivityLiveView and ActivityWizard under Robolectric the way WHS opens them, against a
 * StandInCamera on a local port. It checks the video, controls, playback, setup dialogs and wizard
 * flows, and what the camera receives from each. Much of the state these screens share lives in
 * static fields of WHS, ActivityLiveView and ActivityWizard, so setUp clears the database helper
 * and tearDown resets those fields, WHS's handler and the system properties. camera connects the
 * stored camera, and open sets the launch state before building the screen. until and later drive
 * the main looper while tests wait, and the wizard tests go through joinHotspot.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.*;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.fenbevel.ceres.whs.CheckPinlockActivity;
import com.fenbevel.ceres.whs.ItemModel;
import com.fenbevel.ceres.whs.WHS;
import com.p2p.pppp_api.SearchDID;
import com.p2p.standin.StandInCamera;
import com.velvalia.app02shc.R;
import com.velvalia.liveview.TouchedView;
import com.velvalia.model.ModelHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** ActivityLiveView opened as WHS opens it, and ActivityWizard that finds a camera for it, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2PDevCameraTest.ShadowRgb565Bitmap.class)
public class ActivityLiveViewTest {
	/**
	 * HOTSPOT is the SSID the wizard's scan must find among the results ap builds.
	 */
	static final String DID = "CAML-000001-ABCDE", PWD = "123456", HOTSPOT = "HD-000001";
	final android.app.Application app = RuntimeEnvironment.getApplication();
	StandInCamera cam;
	P2PDev dev;
	ActivityController<ActivityLiveView> ctl;
	/**
	 * JUnit makes a new test object per test, so this captures WHS's handler before any test swaps
	 * it, for tearDown to restore.
	 */
	Handler whsHandler = WHS.getHandler();

	@BeforeClass
	public static void initLibrary() {
		// P2PDev.initAll runs once for the whole class, before any test.
		P2PDev.initAll();
	}

	@Before
	public void setUp() throws Exception {
		set(DatabaseHelper.class, "ms_helper", null);
		// The static screen size is set to 480 by 800 with 480 by 480 video before any screen is
		// built.
		WHS.ms_nWidth = WHS.ms_nWidthVideo = WHS.ms_nHeightVideo = 480;
		WHS.ms_nHeight = 800;
	}

	@After
	public void tearDown() throws Exception {
		if (ctl != null)
			ctl.pause().stop().destroy();
		// Every static flag, camera reference and device the screens set is put back or stopped,
		// and mHandler and ms_appContext are restored, so no test starts from another's state.
		WHS.b_Wizaer_runing = WHS.mAppRunInBackground = ActivityWizard.b_call_Live_View = false;
		ActivityLiveView.wizard_curCamera = ActivityLiveView.m_curCamera = WHS.save_mCurrentCam = null;
		WHS.ms_devs.forEach(d -> d.stopConn(true));
		WHS.ms_devs.clear();
		WHS.mItemsList.clear();
		WHS.m_LiveViewType = P2PDev.AV_TYPE_REALAV;
		WHS.i_PT_type = WHS.save_getNetworkId = -1;
		WHS.i_WiFi_Wizard_run = 0;
		set(WHS.class, "mHandler", whsHandler);
		set(WHS.class, "ms_appContext", null);
		if (cam != null)
			cam.stop();
		// Both properties are cleared so the next test maps its own devices and search port.
		for (String p : new String[] { "pppp.devices", "pppp.search.port" })
			System.clearProperty(p);
	}

	static void set(Class<?> c, String field, Object value) throws Exception {
		// Only static fields work here, since the field is set on a null instance; setAccessible
		// reaches private ones too.
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static void until(String what, BooleanSupplier cond) throws InterruptedException {
		// Checks every 20 ms and idles the main looper between checks so posted work runs; after
		// 10 seconds the assertion fails, naming what was awaited.
		for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Runs the screens' timers as that much time passes. */
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	void startCamera(String model) throws Exception {
		cam = new StandInCamera(DID, PWD, model).start(0);
		// start(0) picks a free port, and the property maps the camera's ID to it.
		System.setProperty("pppp.devices", DID + "=127.0.0.1:" + cam.getPort());
	}

	/** The stand-in camera, stored in TabCameras and connected as WHS connects its cameras. */
	void camera(String model) throws Exception {
		startCamera(model);
		DatabaseHelper.addCamera(app, DID, PWD, "Door");
		// The stored camera goes into WHS.ms_devs and is marked as having a network, so
		// reconnAllDevices0 connects it; the wait ends once the model the camera reports matches
		// the one asked for.
		WHS.ms_devs.addAll(DatabaseHelper.getCameras(app));
		dev = WHS.ms_devs.get(0);
		dev.setNetworkAvailable(true);
		WHS.reconnAllDevices0();
		until("device info", () -> model.equals(dev.getModelHelper().getModeName()));
	}

	/** What WHS.openLiveView sets before it opens the screen. */
	ActivityLiveView open(int type, Intent intent) {
		ModelHelper m = dev.getModelHelper();
		// PTZ type: -1 without PTZ, 1 with advanced PTZ, 0 with plain PTZ.
		WHS.i_PT_type = !m.isSupportPTZ() ? -1 : m.isSupportPTZ_Advanced() ? 1 : 0;
		// Only playback hands the camera over through save_mCurrentCam.
		if (type == P2PDev.AV_TYPE_PLAYBACK)
			WHS.save_mCurrentCam = dev;
		WHS.m_LiveViewType = type;
		// The caller's extras stay on the intent; index and LiveViewType are added before setup
		// runs the screen's lifecycle.
		ctl = Robolectric.buildActivity(ActivityLiveView.class, intent.putExtra("index", 0).putExtra("LiveViewType", type)).setup();
		return ctl.get();
	}

	@Test
	public void liveVideoAndItsControlsReachTheCamera() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		camera("GMAPP5-X");
		// Two items under parent g1: the camera itself by its DID, and a doorbell with no DID; the
		// sensor list below must then show only the doorbell, item 2.
		for (String[] i : new String[][] { { "1", DID, "IPCAM" }, { "2", null, "JSW-DoorBell-B099" } }) {
			ItemModel m = new ItemModel();
			m.id = i[0]; m.did = i[1]; m.fullmodelno = i[2]; m.parent = "g1"; m.name = "item"; m.bind = "b"; m.busname = "zigbee";
			WHS.mItemsList.add(m);
		}
		List<String> toWhs = new CopyOnWriteArrayList<>();
		set(WHS.class, "mHandler", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				toWhs.add(msg.what + ":" + msg.obj);
			}
		});
		ActivityLiveView a = open(P2PDev.AV_TYPE_REALAV, new Intent().putExtra("show_sensor_conrol", true));
		TouchedView video = a.findViewById(R.id.view_live);
		// A frame on the view and an enabled record button together mean the video runs and the
		// controls are ready.
		until("video", () -> video.getLastFrame() != null && a.findViewById(R.id.img_manu_rec).isEnabled());

		a.findViewById(R.id.img_snapshot).performClick();
		File[] shots = new File(Environment.getExternalStorageDirectory(), "snapshot").listFiles();
		// The snapshot must be the only file in external storage's snapshot folder, and it must
		// not be empty.
		assertTrue(shots.length == 1 && shots[0].length() > 0);
		assertEquals(a.getString(R.string.tips_snapshot1), toast());

		// Clearing what the camera received lets each wait below match only the click just made.
		cam.clearReceived();
		a.findViewById(R.id.img_sound).performClick();
		// The sound button toggles: the first click sends IO control 3, the second 4.
		assertNotNull(cam.waitForIOCtrl(3, 5000));
		a.findViewById(R.id.img_sound).performClick();
		assertNotNull(cam.waitForIOCtrl(4, 5000));

		View talk = a.findViewById(R.id.img_intercomm);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Holding the talk button down sends PCM until the camera has at least 640 bytes; letting
		// go must send IO control 20.
		until("intercom PCM", () -> cam.getIntercomPcm().length >= 640);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertNotNull(cam.waitForIOCtrl(20, 5000));

		a.findViewById(R.id.img_manu_rec).performClick();
		assertNotNull(cam.waitForIOCtrl(41, 5000));
		until("recording mark", () -> a.findViewById(R.id.remote_recording).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.img_manu_rec).performClick();
		// A second record click while the camera records must show the tips_sdcard_recording
		// toast.
		assertEquals(a.getString(R.string.tips_sdcard_recording), toast());

		// the sensors of the camera's group, with their on/off buttons
		ListView list = a.findViewById(R.id.sensor_listview);
		shadowOf(list).populateItems();
		assertEquals(1, list.getCount());
		list.getChildAt(0).findViewById(R.id.recv_item_control2).performClick();
		ShadowLooper.idleMainLooper();
		// The doorbell row's control2 must post message 51 to WHS with an OnOff command setting
		// item 2 Off; idling delivers it first.
		assertTrue(toWhs.toString(), toWhs.get(0).startsWith("51:") && toWhs.get(0).contains("\"id\":\"2\",\"action\":\"OnOff\",\"value\":\"Off\""));

		// the app goes to the background with the PIN lock on; coming back shows the page's lock
		CheckPinlockActivity.setPinlockEnabled(a, true);
		ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo("app", android.os.Process.myPid(), null);
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(bg));
		// Stopping and restarting with the process listed as cached must start WHS with the
		// show-PIN-lock extra.
		ctl.pause().stop().restart();
		Intent lock = shadowOf(a).getNextStartedActivity();
		assertEquals(WHS.class.getName(), lock.getComponent().getClassName());
		assertTrue(lock.getBooleanExtra(CheckPinlockActivity.EXTRA_SHOW_PINLOCK, false));
	}

	@Test
	public void doorPhoneOpensALockBehindTheAdminPasswordAndSwitchesVideo() throws Exception {
		camera("GMAPP3E");
		ActivityLiveView a = open(P2PDev.AV_TYPE_REALAV, new Intent());
		View lock1 = a.findViewById(R.id.btnDoorLock1);
		until("controls", () -> lock1.isEnabled() && lock1.getVisibility() == View.VISIBLE);
		lock1.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edtAdminPassword)).setText("admin1");
		d.findViewById(R.id.btnOK).performClick();
		byte[] unlock = cam.waitForIOCtrl(142, 5000).data;
		// The admin password goes to the camera in IO control 142: first byte 1, the password from
		// byte 8; the grant toast follows the camera's answer.
		assertEquals("1 admin1", unlock[0] + " " + new String(unlock, 8, 6));
		until("granted", () -> a.getString(R.string.toast_rvdp_door_lock_action_granted).equals(toast()));

		cam.clearReceived();
		View video = a.findViewById(R.id.btnVideo);
		video.performClick();
		// The video button toggles: the first click sends IO control 2, the second 1.
		assertNotNull(cam.waitForIOCtrl(2, 5000));
		video.performClick();
		assertNotNull(cam.waitForIOCtrl(1, 5000));
	}

	@Test
	public void ptzMenuSendsThePresetCommand() throws Exception {
		camera("GMPT-X");
		View ptz = open(P2PDev.AV_TYPE_REALAV, new Intent()).findViewById(R.id.img_ptz_zero);
		// The preset button shows for this PTZ model; its menu has two entries, and the first
		// sends IO control 9 with 13 in its first byte.
		assertEquals(View.VISIBLE, ptz.getVisibility());
		ptz.performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) menu.getContentView();
		assertEquals(2, items.getChildCount());
		items.getChildAt(0).performClick();
		assertEquals(13, cam.waitForIOCtrl(9, 5000).data[0]);
	}

	@Test
	public void multiCameraModelChangesTheCameraWithTheSpinner() throws Exception {
		camera("DWH5");
		Spinner spinner = open(P2PDev.AV_TYPE_REALAV, new Intent()).findViewById(R.id.spinnerCamIndex);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		spinner.setSelection(2);
		// Choosing index 2 must send IO control 1 whose first byte is 2.
		until("camera 2", () -> cam.getReceived().stream().anyMatch(r -> r.type == 1 && r.data[0] == 2));
	}

	@Test
	public void playbackRunsWithItsClockPausesResumesAndEnds() throws Exception {
		camera("WAPP-CS");
		long t = 1700000000000L;
		ActivityLiveView a = open(P2PDev.AV_TYPE_PLAYBACK, new Intent().putExtra("PlaybackTime", t));
		TouchedView video = a.findViewById(R.id.view_live);
		until("playback", () -> video.getLastFrame() != null);
		// The playback request is IO control 7, with 0 in the int at offset 4 when playback
		// starts.
		assertEquals(0, Packet.byteArrayToInt_Little(cam.waitForIOCtrl(7, 1000).data, 4));
		later(1000);	// the clock started at the recording's time and ticked twice
		// The status line must read playing, with the clock at t plus two seconds.
		assertEquals(a.getString(R.string.playback_playing) + ", " + ActivityLiveView.getLocalTime(t + 2000), status());

		// During playback the snapshot button pauses and resumes.
		View pause = a.findViewById(R.id.img_snapshot);
		pause.performClick();
		until("paused", () -> status().startsWith(a.getString(R.string.playback_paused)));
		later(2000);
		// Two more seconds while paused must leave the status paused.
		assertTrue(status().startsWith(a.getString(R.string.playback_paused)));
		pause.performClick();
		until("end", () -> a.getString(R.string.playback_play_end).equals(toast()));
		// After resuming, the recording plays to its end; the camera must also have received IO
		// control 7 with 3 at offset 4.
		assertTrue(cam.getReceived().stream().anyMatch(r -> r.type == 7 && r.data[4] == 3));
	}

	/** The playback state line the screen shows (it logs it). */
	static String status() {
		String last = "";
		// Keeps the last line under WHS-Ceres that starts with textStatus and drops its
		// 11-character prefix; empty if there is none.
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("WHS-Ceres"))
			if (i.msg.startsWith("textStatus "))
				last = i.msg.substring(11);
		return last;
	}

	@Test
	public void setupStepsChangeThePasswordThenTheWifiAndTheCameraComesBack() throws Exception {
		camera("GMAPP5-X");
		// as WHS.advancedSetting hands the camera over
		ActivityLiveView.wizard_curCamera = dev;
		ActivityWizard.b_call_Live_View = true;
		ActivityLiveView a = open(P2PDev.AV_TYPE_REALAV, new Intent());
		later(500);
		Dialog d = ShadowDialog.getLatestDialog();
		EditText pw = d.findViewById(R.id.edtNewPassword), confirm = d.findViewById(R.id.edtConfirmPassword);
		View ok = d.findViewById(R.id.btnOK);
		// Empty fields, different entries and a 33-character password are each refused with their
		// own toast before newpw1 reaches both the camera and the database.
		ok.performClick();
		assertEquals(a.getString(R.string.tips_all_field_can_not_empty), toast());
		pw.setText("newpw1");
		confirm.setText("newpw2");
		ok.performClick();
		assertEquals(a.getString(R.string.tips_new_passwords_do_not_match), toast());
		pw.setText("p".repeat(33));
		confirm.setText("p".repeat(33));
		ok.performClick();
		assertEquals(a.getString(R.string.tips_fail_set_password), toast());
		pw.setText("newpw1");
		confirm.setText("newpw1");
		ok.performClick();
		until("new password", () -> "newpw1".equals(cam.getViewPwd()));
		assertEquals("newpw1", DatabaseHelper.getCameras(a).get(0).getView_pwd());

		// once the camera answers again (the screen checks each second), it is asked for its Wi-Fi list
		until("Wi-Fi list asked", () -> { later(1000); return cam.getReceived().stream().anyMatch(r -> r.type == 27); });
		until("Wi-Fi dialog", () -> wifiDialog() != null);
		Dialog w = wifiDialog();
		Spinner ssid = w.findViewById(R.id.spinWiFiSSID);
		// The camera offers two networks; picking the second must send IO control 29 with the SSID
		// in bytes 0 to 11 and the key from byte 32.
		assertEquals(2, ssid.getCount());
		ssid.setSelection(1);
		((EditText) w.findViewById(R.id.edtWiFiPassword)).setText("wifikey1");
		w.findViewById(R.id.btn_ok).performClick();
		byte[] set = cam.waitForIOCtrl(29, 5000).data;
		assertEquals("standin-ap-2 wifikey1", new String(set, 0, 12) + " " + new String(set, 32, 8));

		// the camera restarts on its new network: the session drops, the app connects with the new password and the video comes back
		TouchedView video = a.findViewById(R.id.view_live);
		until("video", () -> video.getLastFrame() != null);
		cam.stop();
		until("dropped", () -> !dev.isConnected());
		Bitmap before = video.getLastFrame();
		cam = new StandInCamera(DID, "newpw1", "GMAPP5-X").start(0);
		System.setProperty("pppp.devices", DID + "=127.0.0.1:" + cam.getPort());
		// The camera returns on a new port with newpw1, so a frame other than the one held before
		// the drop shows the device reconnected with the new password.
		until("video again", () -> dev.isAuthorized() && video.getLastFrame() != before);
	}

	@Test
	public void aPasswordTheCameraNeverGotIsNotKept() throws Exception {
		camera("GMAPP5-X");
		ActivityLiveView.wizard_curCamera = dev;
		ActivityWizard.b_call_Live_View = true;
		open(P2PDev.AV_TYPE_REALAV, new Intent());
		later(500);
		Dialog d = ShadowDialog.getLatestDialog();
		// The camera is stopped before OK, so the new password never reaches it; both the device
		// and the database must keep PWD.
		cam.stop();
		until("dropped", () -> !dev.isConnected());
		((EditText) d.findViewById(R.id.edtNewPassword)).setText("newpw1");
		((EditText) d.findViewById(R.id.edtConfirmPassword)).setText("newpw1");
		d.findViewById(R.id.btnOK).performClick();
		assertEquals(PWD, dev.getView_pwd());
		assertEquals(PWD, DatabaseHelper.getCameras(app).get(0).getView_pwd());
	}

	@Test
	public void aTimerStoppedByItsOwnTickStaysStopped() {
		int[] ticks = { 0 };
		TimerRefresh[] timer = { null };
		// Arrays let the lambda change the count and reach the timer; the tick stops its own
		// timer, so five seconds after startTimer(1000) must give exactly one tick.
		timer[0] = new TimerRefresh(() -> { ticks[0]++; timer[0].stopTimer(); });
		timer[0].startTimer(1000);
		later(5000);
		assertEquals(1, ticks[0]);
	}

	static Dialog wifiDialog() {
		// The Wi-Fi dialog is the shown dialog holding the SSID spinner; null until it appears.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.spinWiFiSSID) != null).findFirst().orElse(null);
	}

	ActivityWizard wizard;
	WifiManager wifi;

	static ScanResult ap(String ssid) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		// The BSSID ends in the SSID's length, so HomeNet and HD-000001 get different ones, ending
		// in 7 and 9.
		r.BSSID = "02:00:00:00:00:0" + ssid.length();
		return r;
	}

	String text(int id) { return ((TextView) wizard.findViewById(id)).getText().toString(); }

	/** WHS opens the wizard at its scan; the scan finds the camera's hotspot, the wizard joins it and the phone connects. */
	void joinHotspot() throws Exception {
		set(WHS.class, "ms_appContext", app);	// as WHS.onCreate sets it
		// The static search count and wizard flags are set as the wizard expects them when its
		// scan begins.
		SearchDID.i_lan_search_number = 0;
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WHS.save_getNetworkId = 7;	// what WHS.openWizard(2) sets
		WHS.animation = (AnimationDrawable) app.getDrawable(R.drawable.scanning);
		WHS.b_Wizard_connect = false;
		WHS.i_WiFi_Wizard_run = 2;
		shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(ap("HomeNet"), ap(HOTSPOT))));
		wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		// After the scan broadcast the wizard must have enabled a network whose SSID is the
		// hotspot, in quotes.
		assertEquals("\"" + HOTSPOT + "\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
		// The phone is then made to report itself joined to the hotspot on a connected Wi-Fi
		// network.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(HOTSPOT);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) wizard.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Seven seconds of the wizard's timers let it notice the connection and offer Live View.
		later(7000);
		assertEquals("Live View", text(R.id.image_btn));
		wizard.findViewById(R.id.image_btn).performClick();
		later(500);
	}

	@Test
	public void wizardTurnedWhileScanningIsDestroyedWhole() throws Exception {
		WHS.animation = (AnimationDrawable) app.getDrawable(R.drawable.scanning);
		WHS.b_Wizard_connect = false;
		WHS.i_WiFi_Wizard_run = 2;
		ActivityController<ActivityWizard> c = Robolectric.buildActivity(ActivityWizard.class).setup();
		later(5000);	// no camera hotspot yet: the scan goes on
		Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The scanning wizard is stopped and restarted; only one scan receiver may be registered
		// after the restart, and none after destroy.
		c.pause().stop().restart().start().resume();
		assertEquals(1, shadowOf(app).getReceiversForIntent(scanned).size());	// one listener for the scans
		c.pause().stop();
		Field called = Activity.class.getDeclaredField("mCalled");
		called.setAccessible(true);
		called.setBoolean(c.get(), false);	// as the platform does; it throws when onDestroy leaves it false
		c.destroy();
		// True again means onDestroy ran through to Activity's own onDestroy.
		assertTrue(called.getBoolean(c.get()));
		assertEquals(0, shadowOf(app).getReceiversForIntent(scanned).size());
	}

	@Test
	public void wizardFindsTheCameraOnTheLanAndHandsItToItsLiveView() throws Exception {
		startCamera("GMAPP5-X");
		// The wizard's LAN search goes to the camera's own search port.
		System.setProperty("pppp.search.port", String.valueOf(cam.getSearchPort()));
		joinHotspot();
		// The wizard must find the camera, store it in the database, hand it to ActivityLiveView
		// through wizard_curCamera, open that screen and finish.
		until("live view", () -> ActivityLiveView.wizard_curCamera != null);
		assertEquals(DID, ActivityLiveView.wizard_curCamera.getDev_id1());
		assertTrue(ActivityWizard.b_call_Live_View);
		Intent live = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityLiveView.class.getName(), live.getComponent().getClassName());
		assertEquals(DID, DatabaseHelper.getCameras(app).get(0).getDev_id1());
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void wizardWithoutACameraOnTheLanOffersRetryAndExit() throws Exception {
		List<Throwable> died = new CopyOnWriteArrayList<>();	// what would end the app on a phone
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions escaping any thread are collected in died; finally restores the previous
		// handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		// The socket takes a loopback port and never answers, so the search finds no camera.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			System.setProperty("pppp.search.port", String.valueOf(silent.getLocalPort()));
			joinHotspot();
			until("retry", () -> text(R.id.image_btn).equals(wizard.getString(R.string.Wizard_image_btn_content3)));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(wizard.getString(R.string.Wizard_first_content4), text(R.id.text_view1));
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.layout_temp).getVisibility());	// the buttons' row: the whole retry screen, on the UI thread
		assertEquals(7, (int) shadowOf(wifi).getLastEnabledNetwork().first);	// back on the phone's network
		wizard.findViewById(R.id.image_btn).performClick();
		// Retry goes back to the first step's text; image_btn2 must then finish the wizard and set
		// WHS.b_Run_Wizard_exit.
		assertEquals(wizard.getString(R.string.Wizard_first_content2), text(R.id.text_view1));
		wizard.findViewById(R.id.image_btn2).performClick();
		assertTrue(wizard.isFinishing() && WHS.b_Run_Wizard_exit);
		// No thread may have thrown at any point in the flow.
		assertTrue(died.toString(), died.isEmpty());
	}
}
