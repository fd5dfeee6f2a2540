/*
 * Runs the WHS activity under Robolectric against a StandInGateway on a local port and drives it
 * through Bridge calls to the Echo plugin, as the page would. It then checks both what reaches the
 * page and what the gateway received. setUp starts the gateway on a free port and writes its
 * address into the pppp.devices system property before WHS is built, so the gateway ID resolves to
 * that port. Each test connects and then checks one area: stored gateways, the device tree,
 * commands and pushes, paged event lists, firmware upgrades, logout and exit, and password
 * failures.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Message;

import com.garvivex.utils.UpgradeServer;
import com.p2p.standin.StandInGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page drives the gateway through the Echo plugin and WHS, against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class WhsGatewayTest {
	/**
	 * The same ID names the StandInGateway and the pppp.devices entry, so every request the tests
	 * build addresses this gateway.
	 */
	private static final String DID = "GWAY-000001-ABCDE";
	private StandInGateway mGateway;
	private WHS mWhs;
	private Bridge mPage;

	@Before
	public void setUp() throws Exception {
		// start(0) lets the gateway take any free port, read back with getPort; secret1 is the
		// password the tests send, and wrongPasswordReachesThePage shows another one is refused.
		mGateway = new StandInGateway(DID, "secret1", "1.0.0").start(0);
		System.setProperty("pppp.devices", DID + "=127.0.0.1:" + mGateway.getPort());
		mWhs = Robolectric.buildActivity(WHS.class).setup().get();
		mPage = new Bridge(mWhs);
	}

	@After
	public void tearDown() {
		// dispatchMessage runs the handler synchronously, so the logout has finished before the
		// activity finishes and the gateway stops.
		WHS.getHandler().dispatchMessage(Message.obtain(null, 102));	// the link is the app's: logout
		mWhs.finish();
		mGateway.stop();
	}

	private void connect(String password) {
		// The argument is a JSON array whose only element is the connection object written as a
		// string, hence the doubled escapes. send must return null, meaning the call was taken;
		// whether authentication succeeded arrives later as a page call such as auth_ok or
		// auth_fail.
		assertNull(mPage.send("Echo", "connect_gateway", "[\"{\\\"did\\\":\\\"" + DID + "\\\",\\\"password\\\":\\\"" + password + "\\\"}\"]"));
	}

	@Test
	public void addedGatewaySurvivesARestart() throws Exception {
		// exec returns the call's reply, which must not be null; the entry is stored in the
		// background, hence the wait until loadGateways lists it.
		assertNotNull(mPage.exec("Echo", "addgateway", "[\"{\\\"did\\\":\\\"" + DID + "\\\",\\\"password\\\":\\\"secret1\\\"}\"]"));
		Bridge.waitFor(() -> mWhs.loadGateways().length() > 0 ? true : null, 5000);
		// A second activity reads the stored list afresh, so finding both the ID and the password
		// there shows they were persisted and not only held by mWhs.
		WHS again = Robolectric.buildActivity(WHS.class).setup().get();
		assertEquals(DID, again.loadGateways().getJSONObject(0).getString("did"));
		assertEquals("secret1", again.loadGateways().getJSONObject(0).getString("password"));
	}

	@Test
	public void connectLoadsTheDeviceTreeAndCommandsReachTheGateway() throws Exception {
		connect("secret1");
		// Once the page has had onDeviceTree, the static item list must hold all four items of the
		// gateway's tree.
		assertNotNull(mPage.pageCall("onDeviceTree"));
		assertEquals(4, WHS.mItemsList.size());
		String tree = mPage.exec("Echo", "devicejsontree", "[]");
		assertTrue(tree, tree.contains("JSW-DoorBell-B099"));

		// getItemId gives the ID the gateway assigned to that model, so the command addresses the
		// doorbell by ID; the gateway's own state for it must then read On.
		String bell = mGateway.getItemId("JSW-DoorBell-B099");
		String reply = mPage.exec("Echo", "command", "[\"{\\\"callid\\\":\\\"1\\\",\\\"method\\\":\\\"controlItem\\\",\\\"param\\\":{\\\"id\\\":\\\"" + bell + "\\\",\\\"action\\\":\\\"OnOff\\\",\\\"value\\\":\\\"On\\\"}}\"]");
		assertTrue(reply, reply.contains("result"));
		assertEquals("On", mGateway.getItemState(bell));

		// the camera screens' item control (what 51) goes the same way
		String siren = mGateway.getItemId("JSW-Siren-B001");
		// The message is posted to the main looper rather than dispatched, so its effect is
		// awaited on the gateway for up to ten seconds.
		Message m = WHS.getHandler().obtainMessage(51, "{\"callid\":\"2\",\"method\":\"controlItem\",\"param\":{\"id\":\"" + siren + "\",\"action\":\"OnOff\",\"value\":\"On\"},\"option\":{}}");
		m.sendToTarget();
		assertNotNull(Bridge.waitFor(() -> "On".equals(mGateway.getItemState(siren)) ? true : null, 10000));

		// pushes reach the page
		mGateway.alarm(bell);
		// alarm makes the gateway push an event for the doorbell, which must be forwarded to the
		// page as onAlarm.
		assertNotNull(mPage.pageCall("onAlarm"));
	}

	@Test
	public void eventListComesWholeAcrossReplies() throws Exception {
		connect("secret1");
		assertNotNull(mPage.pageCall("onDeviceTree"));
		String bell = mGateway.getItemId("JSW-DoorBell-B099");
		// Three more alarms than fit in one reply force the event list to span at least two
		// replies.
		for (int i = 0; i < StandInGateway.EVENTS_PER_REPLY + 3; i++)
			mGateway.alarm(bell);
		String reply = mPage.exec("Echo", "command", "[\"{\\\"callid\\\":\\\"3\\\",\\\"method\\\":\\\"getEventListMix\\\",\\\"param\\\":{}}\"]");
		// Splitting on eventid gives one more piece than there are matches, hence the minus one;
		// the count must equal all EVENTS_PER_REPLY + 3 events, so no reply was lost.
		assertEquals(StandInGateway.EVENTS_PER_REPLY + 3, reply.split("eventid").length - 1);
	}

	@Test
	public void firmwareFromTheServerReachesTheGatewayOnTheUsersYes() throws Exception {
		byte[] firmware = new byte[20000];
		// A fixed seed gives the same 20000 bytes on every run.
		new java.util.Random(1).nextBytes(firmware);
		UpgradeServer server = new UpgradeServer(0, "gateway.json", 2, "1.0.1", "gateway.bin", firmware);
		// Points the firmware check at this server; finally restores a local address so later
		// tests never reach a stopped server.
		System.setProperty("whs.fw.url", server.getUrl());
		try {
			connect("secret1");
			assertNotNull(mPage.pageCall("onDeviceTree"));
			assertNull(mPage.send("Echo", "checkGatewayUpgrade", "[]"));
			assertNotNull(mPage.pageCall("\\\"result\\\":\\\"ok"));
			// Before the user is asked, the gateway must already have received UPGRADE_REQ ending
			// in the image size and version, 20000 and 1.0.1.
			assertTrue(mGateway.waitReceived("UPGRADE_REQ", 5000).endsWith(";20000;1.0.1"));
			// The positive button is the user's yes; only after it must the download finish and
			// the gateway report version 1.0.1.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertNotNull(mPage.pageCall("Gateway_upgrade_download_completed"));
			assertEquals("1.0.1", mGateway.getVersion());
		} finally {
			server.stop();
			System.setProperty("whs.fw.url", "http://127.0.0.1:9/");
		}
	}

	@Test
	public void firmwareTheGatewayHasAsksNothing() throws Exception {
		// The server offers 1.0.0, the version the gateway already runs, so the check must answer
		// latest.
		UpgradeServer server = new UpgradeServer(0, "gateway.json", 2, "1.0.0", "gateway.bin", new byte[100]);
		System.setProperty("whs.fw.url", server.getUrl());
		try {
			connect("secret1");
			assertNotNull(mPage.pageCall("onDeviceTree"));
			mPage.send("Echo", "checkGatewayUpgrade", "[]");
			assertNotNull(mPage.pageCall("\\\"result\\\":\\\"latest"));
			// The shadow keeps the latest dialog per test, so null means no upgrade prompt
			// appeared.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			server.stop();
			System.setProperty("whs.fw.url", "http://127.0.0.1:9/");
		}
	}

	@Test
	public void logoutAndExitEndTheLink() throws Exception {
		connect("secret1");
		assertNotNull(mPage.pageCall("onDeviceTree"));
		mPage.send("Echo", "logout", "[\"{}\"]");
		assertNotNull(mPage.pageCall("logout"));
		// After logout the gateway must see its session CLOSED and the static item list must be
		// emptied.
		assertNotNull(mGateway.waitReceived("CLOSED", 5000));
		assertTrue(WHS.mItemsList.isEmpty());

		// Connecting again shows logout left the link reusable; exit must then both finish the
		// activity and leave the gateway with no session.
		connect("secret1");
		assertNotNull(mPage.pageCall("onDeviceTree"));
		mPage.send("Echo", "exit", "[\"{}\"]");
		assertNotNull(Bridge.waitFor(() -> mWhs.isFinishing() ? true : null, 5000));
		assertNotNull(Bridge.waitFor(() -> mGateway.getSessionCount() == 0 ? true : null, 5000));
	}

	@Test
	public void wrongPasswordReachesThePage() {
		connect("wrong");
		assertNotNull(mPage.pageCall("auth_fail"));
	}

	@Test
	public void connectWithoutPasswordWaitsForTheLock() {
		// An empty password does not fail at once; gestrure_unlock then supplies the password to
		// try, failing with wrong and, after a fresh connect, succeeding with secret1.
		connect("");
		assertNull(mPage.send("Echo", "gestrure_unlock", "[\"wrong\"]"));
		assertNotNull(mPage.pageCall("auth_fail"));
		connect("");
		assertNull(mPage.send("Echo", "gestrure_unlock", "[\"secret1\"]"));
		assertNotNull(mPage.pageCall("auth_ok"));
	}
}
