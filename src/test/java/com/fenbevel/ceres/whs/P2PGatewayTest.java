package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.p2p.pppp_api.PPPP_Device;
import com.p2p.pppp_api.PPPP_Link;
import com.p2p.standin.StandInGateway;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** P2PGateway's jobs against the stand-in gateway, over the PPPP replacement. */
@RunWith(RobolectricTestRunner.class)
public class P2PGatewayTest {
	static final String DID = "GWAY-000001-ABCDE";
	StandInGateway gw;
	HandlerThread ui;
	Handler handler;
	/**
	 * A blocking queue lets the test thread wait in poll while the handler thread adds messages.
	 */
	final BlockingQueue<Message> msgs = new LinkedBlockingQueue<Message>();
	P2PGateway p2p;

	@Before
	public void setUp() throws Exception {
		// start(0) is followed by getPort(), so the server's actual port is read back and written
		// into the property.
		gw = new StandInGateway(DID, "pw1234", "1.0.0").start(0);
		System.setProperty("pppp.devices", DID + "=127.0.0.1:" + gw.getPort());
		ui = new HandlerThread("ui");
		ui.start();
		handler = new Handler(ui.getLooper()) {
			@Override
			public void handleMessage(Message m) {
				// The looper recycles a message once handleMessage returns, so a copy is stored;
				// keeping m would leave a cleared message.
				msgs.add(Message.obtain(m));
			}
		};
	}

	@After
	public void tearDown() {
		// p2p stays null in tests that never call connect.
		if (p2p != null)
			p2p.disconnect();
		gw.stop();
		System.clearProperty("pppp.devices");
		ui.quitSafely();
		AESUtils.setAesKey(AESUtils.AES_KEY_DEFAULT);
	}

	Message next(int what) throws InterruptedException {
		return next(what, 5000);
	}

	/** The next message with this what (others are skipped), or null after timeoutMs. */
	Message next(int what, long timeoutMs) throws InterruptedException {
		// Each poll waits only for the time left until the deadline, and a message with another
		// what is thrown away, so a later next() for that what cannot see it. For example, next(6,
		// 300) returning null means no message 6 came within 300 ms.
		long deadline = System.currentTimeMillis() + timeoutMs;
		Message m;
		while ((m = msgs.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
			if (m.what == what)
				return m;
		return null;
	}

	void connect(String pwd, int authWhat) throws InterruptedException {
		p2p = new P2PGateway(handler, "", DID, pwd, "Gateway");
		p2p.start_to_connect();
		// Message 6 carries the DID once the link is up. do_loop then starts the exchange that
		// ends in authWhat, which is 8 for the right password and 9 for a wrong one in these
		// tests.
		assertEquals(DID, next(6).obj);
		p2p.do_loop();
		assertNotNull(next(authWhat));
	}

	static ByteBuffer frame(int cmd, String text) {
		// Null text gives an empty payload, so the frame is the 4-byte header alone.
		byte[] enc = text == null ? new byte[0] : AESUtils.encryptAES(text);
		ByteBuffer b = ByteBuffer.allocate(4 + enc.length).order(ByteOrder.LITTLE_ENDIAN);
		// The little-endian header holds cmd in its top byte and the payload length in its low 24
		// bits; for example, cmd 2 with 32 encrypted bytes gives 0x02000020.
		b.putInt((cmd << 24) + enc.length).put(enc);
		return b;
	}

	JSONObject request(int cmd, String text) throws Exception {
		ByteBuffer b = frame(cmd, text);
		// The whole buffer, with its capacity as the length, is sent and the call blocks for the
		// reply.
		return reply(p2p.sendAndWaitReply(b, b.capacity()));
	}

	static JSONObject reply(byte[] data) throws Exception {
		String s = AESUtils.delTailString(AESUtils.decryptAES(data));
		// After the tail is stripped, the text must end with "}". Otherwise the assertion fails
		// and shows the text, rather than failing later in JSON parsing.
		assertTrue(s, s.endsWith("}"));
		return new JSONObject(s);
	}

	@Test
	public void connectKeepsTheFirstModeAndAnUnknownDidFails() throws Exception {
		connect("pw1234", 8);
		// A first connect reports message 6 once, and the server counts exactly one session.
		assertNull(next(6, 300));
		assertEquals(1, gw.getSessionCount());

		P2PGateway nobody = new P2PGateway(handler, "", "NOBODY-000002-XYZ", "x", "x");
		nobody.start_to_connect();
		Message m = next(5);
		assertEquals("NOBODY-000002-XYZ", m.obj);
		// An unknown DID gives message 5 with that DID as obj and arg1 -6.
		assertEquals(-6, m.arg1);
	}

	@Test
	public void authRightAndWrong() throws Exception {
		connect("pw1234", 8);
		assertTrue(p2p.isAuth);
		// waitReceived returns the line the server recorded, so the exact auth text, password
		// included, is compared.
		assertEquals("AUTH_INFO pw1234", gw.waitReceived("AUTH_INFO", 2000));
		p2p.disconnect();

		connect("wrong", 9);
		assertNotNull(gw.waitReceived("AUTH_INFO wrong", 2000));
		// The receive thread field is checked every 100 ms, up to 20 times (2 s), until the
		// wrong-password handling clears it.
		for (int i = 0; i < 20 && p2p.mThreadRecvCtrl != null; i++)
			Thread.sleep(100);
		assertNull(p2p.mThreadRecvCtrl);
		assertFalse(p2p.isAuth);
	}

	@Test
	public void requestsGetTheGatewaysReplies() throws Exception {
		String bell = gw.getItemId("JSW-DoorBell-B099"), slot = gw.getItemId("JSW-Slot-B084");
		// 12 alarms give 12 events, which come back in two pages, 10 and then 2.
		for (int i = 0; i < 12; i++)
			gw.alarm(bell);
		connect("pw1234", 8);

		JSONObject tree = request(P2PGateway.CMD_DEVICEJSONTREE, null);
		assertEquals(4, tree.getJSONArray("items").length());
		assertEquals("JSW-Siren-B001", tree.getJSONArray("items").getJSONObject(3).getString("fullmodelno"));

		JSONObject page = request(P2PGateway.CMD_COMMAND, "{\"callid\":\"7\",\"method\":\"getEventListMix\",\"param\":{}}");
		assertEquals(10, page.getJSONObject("result").getJSONArray("events").length());
		assertFalse(page.getJSONObject("result").getBoolean("last"));
		// loopWaitReply(null, 0) sends nothing and reads the next reply, the second page, whose
		// last is true.
		page = reply(p2p.loopWaitReply(null, 0));
		assertEquals(2, page.getJSONObject("result").getJSONArray("events").length());
		assertTrue(page.getJSONObject("result").getBoolean("last"));

		String cmd = "{\"callid\":\"8\",\"method\":\"controlItem\",\"param\":{\"id\":\"" + slot
				+ "\",\"action\":\"OnOff\",\"value\":\"On\",\"bind\":\"B084\",\"busname\":\"rf\"},\"option\":{}}";
		JSONObject r = request(P2PGateway.CMD_COMMAND, cmd);
		assertEquals("8", r.getString("callid"));
		assertEquals("On", r.getJSONObject("result").getString("state"));
		assertEquals("On", gw.getItemState(slot));
		// A timeout of 0 is enough because the reply has already come, so the server has recorded
		// the command.
		assertEquals("COMMAND " + cmd, gw.waitReceived("COMMAND {\"callid\":\"8\"", 0));
	}

	@Test
	public void pushesReachTheHandlerDecrypted() throws Exception {
		connect("pw1234", 8);
		gw.alarm(gw.getItemId("JSW-DoorBell-B099"));
		// Message 10 carries a decrypted alarm push and message 101 an item status push; both end
		// at "}" with no padding left.
		String alarm = (String) next(10).obj;
		assertEquals("alarm", new JSONObject(alarm).getString("type"));
		assertTrue(alarm, alarm.endsWith("}"));

		gw.setItemState(gw.getItemId("JSW-Siren-B001"), "On");
		String status = (String) next(101).obj;
		assertTrue(status, status.endsWith("\"state\":\"On\"}"));
	}

	@Test
	public void userAesKeyIsAnsweredAndThenUsed() throws Exception {
		connect("pw1234", 8);
		p2p.sendUserAesKey("FEDCBA9876543210");
		assertEquals("ok", next(81).obj);
		// Message 81 answers "ok", and the server takes the new key only after answering. The test
		// therefore waits up to 5 s before switching its own key, and a tree request under the new
		// key then decrypts.
		assertNotNull(Bridge.waitFor(() -> "FEDCBA9876543210".equals(gw.getAesKey()) ? true : null, 5000));	// the stand-in switches after its answer
		AESUtils.setAesKey("FEDCBA9876543210");
		assertEquals(DID, request(P2PGateway.CMD_DEVICEJSONTREE, null).getString("did"));
	}

	@Test
	public void firmwareUpgrade() throws Exception {
		// A WHS activity is set up so that WHS.getHandler() exists for the check on message 20
		// below.
		Robolectric.buildActivity(WHS.class).setup();
		connect("pw1234", 8);
		byte[] fw = new byte[20000];
		for (int i = 0; i < fw.length; i++)
			fw[i] = (byte) (i * 7);
		File file = File.createTempFile("firmware", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), fw);
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(fw))
			md5.append(String.format("%02X", b));

		// A successful run is request (83, "ok"), start "yes", then the file, which ends in
		// message 84 and the new version 1.1.0.
		p2p.sendUpgradeRequest(fw.length, md5.toString(), "1.1.0");
		assertEquals("ok", new JSONObject((String) next(83).obj).getString("result"));
		assertEquals("UPGRADE_REQ " + md5.toString().toLowerCase() + ";20000;1.1.0", gw.waitReceived("UPGRADE_REQ", 0));
		p2p.sendStartUpgradeCmd("yes");
		p2p.sendUpgradeFirmware(file.getPath());
		assertNotNull(next(84));
		assertEquals("FIRMWARE 20000 " + md5.toString().toLowerCase(), gw.waitReceived("FIRMWARE", 0));
		assertEquals("1.1.0", gw.getVersion());

		// An MD5 that does not match the file ends in message 85, and the version stays 1.1.0.
		p2p.sendUpgradeRequest(fw.length, "00000000000000000000000000000000", "1.2.0");
		next(83);
		p2p.sendStartUpgradeCmd("yes");
		p2p.sendUpgradeFirmware(file.getPath());
		assertNotNull(next(85));
		assertEquals("1.1.0", gw.getVersion());

		p2p.sendUpgradeRequest(fw.length, md5.toString(), "1.2.0");
		next(83);
		// Answering "no" queues message 20 on WHS's handler and sends UPGRADE_START no.
		p2p.sendStartUpgradeCmd("no");
		assertTrue(WHS.getHandler().hasMessages(20));
		assertEquals("UPGRADE_START no", gw.waitReceived("UPGRADE_START no", 2000));
	}

	@Test
	public void aConnectThatSucceedsAfterDisconnectIsClosed() throws Exception {
		// A PPPP_Device on its own port, which the property now names; it answers a connect only
		// when the test calls accept.
		PPPP_Device late = new PPPP_Device("GWAY-000002-ABCDE", 0);	// answers only when the test accepts
		System.setProperty("pppp.devices", "GWAY-000002-ABCDE=127.0.0.1:" + late.getPort());
		try {
			P2PGateway gateway = new P2PGateway(handler, "", "GWAY-000002-ABCDE", "x", "x");
			gateway.start_to_connect();
			// The 500 ms leave the connect in progress when disconnect is called.
			Thread.sleep(500);	// the connects wait for the device's answer
			gateway.disconnect();
			PPPP_Link session = late.accept(2000);
			// Reading the session that was accepted after disconnect returns -12; the gateway
			// stays disconnected and sends no message 6.
			assertEquals(-12, session.read(P2PGateway.CH_CTRL, new byte[1], new int[] { 1 }, 2000));
			assertFalse(gateway.isConnected);
			assertNull(next(6, 300));
		} finally {
			late.close();
		}
	}

	@Test
	public void disconnectAndRemoteClose() throws Exception {
		connect("pw1234", 8);
		p2p.disconnect();
		// A local disconnect sends CLOSED to the server, while a server-side close of the sessions
		// reaches the handler as message 2 with the DID.
		assertEquals("CLOSED", gw.waitReceived("CLOSED", 2000));
		assertFalse(p2p.isConnected);

		connect("pw1234", 8);
		gw.closeSessions();
		assertEquals(DID, next(2).obj);
	}
}
