/*
 * Exercises WebAppInterface, which the page reaches as window.WHSInterface, and Echo actions sent
 * through Bridge, against a StandInGateway and a StandInCamera on local ports named in
 * "pppp.devices". setUp starts both servers, marks the network available, launches WHS and reads
 * the interface object registered on its WebView. tearDown finishes WHS, stops every camera
 * connection, clears the static device list and resets the network flag. connCamera sends
 * conncamera and waits for an authorized device; click presses a button on the newest dialog and
 * idles. pageCall reads what WHS called back into the page.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.p2p.standin.StandInCamera;
import com.p2p.standin.StandInGateway;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.P2PDev;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The page's calls on WebAppInterface (as window.WHSInterface) and Echo, against the stand-in gateway and camera. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
	private static final String GW = "GWAY-000002-ABCDE", CAM = "CAMT-000011-ABCDE";
	/**
	 * A base time in seconds for camera events; playback takes it as T * 1000 ms.
	 */
	private static final long T = 1700000000L;
	private StandInGateway mGateway;
	private StandInCamera mCamera;
	private WHS mWhs;
	private Bridge mPage;
	private WebAppInterface mApp;

	@Before
	public void setUp() throws Exception {
		mGateway = new StandInGateway(GW, "secret1", "2.0.1").start(0);
		mCamera = new StandInCamera(CAM, "pw1234", "WAPP-CS").start(0);
		System.setProperty("pppp.devices", GW + "=127.0.0.1:" + mGateway.getPort() + "," + CAM + "=127.0.0.1:" + mCamera.getPort());
		P2PDev.ms_bNetworkAvailable = true;
		mWhs = Robolectric.buildActivity(WHS.class).setup().get();
		mPage = new Bridge(mWhs);
		mApp = (WebAppInterface) shadowOf(StartTest.findWebView(mWhs.getWindow().getDecorView())).getJavascriptInterface("WHSInterface");
	}

	@After
	public void tearDown() {
		mWhs.finish();
		for (P2PDev cam : WHS.ms_devs)
			cam.stopConn(false);
		WHS.ms_devs.clear();
		mGateway.stop();
		mCamera.stop();
		P2PDev.ms_bNetworkAvailable = false;
	}

	private P2PDev connCamera() {
		// The argument is a JSON string inside a JSON array, hence the double escaping, like
		// ["{\"did\":...}"].
		assertNull(mPage.send("Echo", "conncamera", "[\"{\\\"did\\\":\\\"" + CAM + "\\\",\\\"password\\\":\\\"pw1234\\\"}\"]"));
		// waitFor polls until the supplier returns non-null, for up to 10 s.
		P2PDev cam = Bridge.waitFor(() -> {
			P2PDev d = WHS.getP2PDevFromDid(CAM);
			return d != null && d.isAuthorized() ? d : null;
		}, 10000);
		assertNotNull(cam);
		return cam;
	}

	private AlertDialog click(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return d;
	}

	@Test
	public void startAsksForTheLackingPermissions() {
		// WHS asks for RECORD_AUDIO at start, and a fresh WHS asks for nothing once
		// WHS.PERMISSIONS are granted.
		assertTrue(Arrays.asList(shadowOf(mWhs).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
		shadowOf(mWhs.getApplication()).grantPermissions(WHS.PERMISSIONS);
		assertNull(shadowOf(Robolectric.buildActivity(WHS.class).setup().get()).getLastRequestedPermission());
	}

	@Test
	public void gatewayListAndTheConnectedGatewayWithItsSensors() throws Exception {
		// The reset button follows the gateway list: false before the first add, true with
		// gateways, false again once resetAllGateway leaves "[]".
		assertFalse(mApp.showResetButton());
		assertTrue(mApp.addGateway(GW, "Home", "secret1").contains("Home"));
		mApp.addGateway("GWAY-000003-ABCDE", "Office", "x");
		// Renaming and then removing the second gateway leaves GW first in the list.
		assertTrue(mApp.modifyGateway("GWAY-000003-ABCDE", "Shop", "GWAY-000003-ABCDE", "y").contains("Shop"));
		assertFalse(mApp.removeGateway("GWAY-000003-ABCDE").contains("000003"));
		assertEquals(GW, new JSONArray(mApp.getGatewayList()).getJSONObject(0).getString("did"));
		assertTrue(mApp.showResetButton());

		assertEquals("", mApp.getConnectGatewayDID());
		// Connecting makes WHS call onDeviceTree on the page; the DID and version 2.0.1 then come
		// from the connected gateway.
		assertNull(mPage.send("Echo", "connect_gateway", "[\"{\\\"did\\\":\\\"" + GW + "\\\",\\\"password\\\":\\\"secret1\\\"}\"]"));
		assertNotNull(mPage.pageCall("onDeviceTree"));
		assertEquals(GW, mApp.getConnectGatewayDID());
		assertEquals("2.0.1", mApp.getConnectGatewayVersion());
		String bell = mGateway.getItemId("JSW-DoorBell-B099");
		assertTrue(mApp.checkIfSensorExisting(bell));
		assertFalse(mApp.checkIfSensorExisting("999"));
		// The doorbell is item 1 in WHS.mItemsList, so a trigger of "On" sets its stateOnOff.
		mApp.updateSensorStatusByTrigger(bell, "On");
		assertTrue(WHS.mItemsList.get(1).stateOnOff);
		mApp.stop_firmware_upgrade();
		assertNotNull(mPage.pageCall("Gateway_upgrade_user_cancel_msg"));

		assertTrue(mApp.resetAllGateway());
		assertEquals("[]", mApp.getGatewayList());
		assertFalse(mApp.showResetButton());
	}

	@Test
	public void searchesFindTheStandInsAndAFoundCameraConnects() throws Exception {
		// The search port property points the LAN search at the camera server, so the result names
		// CAM.
		System.setProperty("pppp.search.port", String.valueOf(mCamera.getSearchPort()));
		assertEquals("camera", new JSONObject(mApp.searchCameraLan()).getString("search"));
		assertTrue(mPage.pageCall("onSearchResult").contains(CAM));
		// a search the user ends answers nothing; the next one answers
		mApp.searchCameraLan();
		mApp.userTerminateSearchAction();
		// After the cancelled camera search, the gateway search must report the gateway and not
		// CAM.
		System.setProperty("pppp.search.port", String.valueOf(mGateway.getSearchPort()));
		mApp.searchGateway();
		String found = mPage.pageCall("onSearchResult");
		assertTrue(found, found.contains("gateway") && found.contains(GW) && !found.contains(CAM));
		System.clearProperty("pppp.search.port");

		// The search filter lists CAM only once it is connected.
		assertFalse(mApp.showSearchFilter().contains(CAM));
		connCamera();
		assertTrue(mApp.showSearchFilter().contains(CAM));
	}

	@Test
	public void pinLockAndSettings() throws Exception {
		assertEquals("false", mApp.getPINLockEnabled());
		// The PIN lock flag crosses the interface as the strings "true" and "false".
		assertEquals("true", mApp.setPINLockEnabled("true"));
		assertTrue(CheckPinlockActivity.isPinlockEnabled(mWhs));
		assertEquals("en", mApp.getLanguage());
		assertFalse(mApp.getDeviceTypeIsTablet());
		assertEquals("1.6.85", mApp.getApkVersion());
		assertEquals("2", new JSONObject(mApp.setSimpleMode("1", "2")).getString("level"));
		assertEquals("1", new JSONObject(mApp.getSimpleMode()).getString("flag"));
		assertEquals("1", mApp.setAdvanceMode("1"));
		assertEquals("1", mApp.getAdvanceMode());
		mApp.updateEventNotify(true);
		assertTrue(mWhs.getSharedPreferences("settings", 0).getBoolean("event_notify", false));
		mApp.enterStatusPage();
		assertTrue(WHS.isEnteringStatusPage);
		mApp.leaveStatusPage();
		assertFalse(WHS.isEnteringStatusPage);
		// Moving the task back and finishing both happen on the main looper, hence the idle before
		// each check.
		mApp.backToPreviousPage("back");
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(mWhs).isTaskMovedToBack());
		mApp.exitAPP();
		ShadowLooper.idleMainLooper();
		assertTrue(mWhs.isFinishing());
	}

	@Test
	public void cameraEventsAndSavedEvents() throws Exception {
		for (int i = 0; i < 5; i++)
			mCamera.addEvent(T + 60 * i, 1 + i % 2);
		mCamera.addEvent(T + 3600, 1);
		P2PDev cam = connCamera();
		// A null start gives "pass param error" instead of a list.
		assertEquals("pass param error", mApp.getAllCamEventlist(null, "1"));
		// The range T to T+600 returns the five, the last at T+240; index 1 has type 2.
		JSONArray events = new JSONArray(mApp.getAllCamEventlist(String.valueOf(T), String.valueOf(T + 600)));
		assertEquals(5, events.length());
		assertEquals(T + 240, events.getJSONObject(4).getLong("time"));
		assertEquals(2, events.getJSONObject(1).getInt("type"));
		// Echo's cameraEventList over T+3000 to T+4000 returns an entry named CAM_T+3600.
		assertNull(mPage.send("Echo", "cameraEventList", "[\"{\\\"start\\\":" + (T + 3000) + ",\\\"end\\\":" + (T + 4000) + "}\"]"));
		assertTrue(mPage.pageCall("onCameraEventList").contains(CAM + "_" + (T + 3600)));

		File one = new File(mWhs.getCacheDir(), "one.mp4"), two = new File(mWhs.getCacheDir(), "two.mp4");
		assertTrue(one.createNewFile() && two.createNewFile());
		mApp.saveCameraEvent(one.getPath(), "E1", "2023-11-14");
		mApp.saveCameraEvent(two.getPath(), "E2", "2023-11-14");
		mApp.saveSensorEvent("B099", "S1", "2023-11-14");
		// Deleting E1 removes one.mp4 only.
		assertNull(mPage.send("Echo", "deletecameraevent", "[\"E1\"]"));
		assertNotNull(mPage.pageCall("onEventDeleted"));
		assertFalse(one.exists());
		assertTrue(two.exists());
		// delete_all_event_file answers "ok" at once. Files and saved sensor events go only after
		// the positive button is pressed.
		assertEquals("ok", mApp.delete_all_event_file("Delete all?"));
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(two.exists());
		assertTrue(mWhs.getSharedPreferences("sensor_events", 0).getAll().isEmpty());

		cam.startAV(P2PDev.AV_TYPE_PLAYBACK, 0, T * 1000, false, 0);
		assertNotNull(Bridge.waitFor(() -> cam.isStartAV() ? true : null, 10000));
		// Leaving the event page stops the playback stream that was started.
		mApp.releaseSourceAfterLeaveEventPage();
		assertFalse(cam.isStartAV());
	}

	@Test
	public void dialogButtonsCallThePage() {
		mApp.showAlertView("Sure?", "onYes", "1", "onNo", "2");
		click(DialogInterface.BUTTON_NEGATIVE);	// labelled OK
		// onYes is called with its argument "1".
		assertTrue(mPage.pageCall("onYes").contains("\"1\""));
		mApp.showAlertViewOK("Done", "onOk", "3");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(mPage.pageCall("onOk").contains("\"3\""));
		// pressed 5 s before the end, more than the 2 s the page allows early: a wait first
		mApp.showAlertViewCountDownType("5", "Siren", "onOff", "4", "Off", "onOn", "5", "On", "2");
		// click returns the pressed dialog, which still reads "5 seconds", while the newest dialog
		// shows the waiting tip. Three seconds of looper time pass before onOn gets "5".
		assertEquals("5 seconds", shadowOf(click(DialogInterface.BUTTON_POSITIVE)).getMessage().toString());
		assertEquals(mWhs.getString(com.velvalia.app02shc.R.string.tips_waiting), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(mPage.pageCall("onOn").contains("\"5\""));
	}

	@Test
	public void wizardCallsSetItsStateAndOpenOrCloseIt() throws Exception {
		// searchCameraWizard returns its state and starts the wizard activity, which the test
		// builds from that intent.
		JSONObject state = new JSONObject(mApp.searchCameraWizard());
		assertTrue(state.getBoolean("b_Run_Wizard"));
		assertEquals(2, state.getInt("i_WiFi_Wizard_run"));
		Intent open = shadowOf(mWhs).getNextStartedActivity();
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class, open).setup().get();
		assertEquals(0, new JSONObject(mApp.i_WiFi_Wizard_run0()).getInt("i_WiFi_Wizard_run"));
		// Closing clears b_Run_Wizard and finishes the wizard after the looper is idled.
		assertFalse(new JSONObject(mApp.close_run_wizard()).getBoolean("b_Run_Wizard"));
		ShadowLooper.idleMainLooper();
		assertTrue(wizard.isFinishing());
		// i_WiFi_Wizard_run_close sets the run step to 3 and the exit flag.
		state = new JSONObject(mApp.i_WiFi_Wizard_run_close());
		assertEquals(3, state.getInt("i_WiFi_Wizard_run"));
		assertTrue(state.getBoolean("b_Run_Wizard_exit"));
	}

	@Test
	public void manualsOpenInAViewer() throws Exception {
		// each test has a data folder of its own, while FileProvider keeps the roots it read first
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// The manual is copied to cache/manuals/manual.pdf, which starts with "%PDF-", and is
		// opened through the app's fileprovider content URI.
		mApp.launchManualPdf();
		Intent view = shadowOf(mWhs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("content://com.velvalia.app02shc.fileprovider/manuals/manual.pdf", view.getData().toString());
		assertEquals("%PDF-", new String(Files.readAllBytes(new File(mWhs.getCacheDir(), "manuals/manual.pdf").toPath()), 0, 5));
		mApp.launchGNU();
		assertEquals("text/plain", shadowOf(mWhs).getNextStartedActivity().getType());
	}
}
