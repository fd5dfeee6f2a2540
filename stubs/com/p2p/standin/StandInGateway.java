// Stands in for the home-security gateway that P2PGateway talks to: a small server on this machine reached
// over the PPPP replacement (com.p2p.pppp_api.PPPP_Device) by its DID. It holds a password, an AES key
// (AESUtils' default until the app sends another), its items (itself, cameras with their DID and password,
// sensors), an event list and a firmware version, and records what it receives.
// Wire, as P2PGateway implements it:
//  app -> gateway, channel 0: a 4-byte little-endian header (command in the top byte, payload length below),
//    then the payload AES-encrypted block by block, padded with AESUtils' tail ("1", "22", ... "FFF...");
//  gateway -> app, channel 0: a 4-byte little-endian command (CMD_AUTH_REQ when a session opens, CMD_AUTH_OK /
//    _NOTOK, CMD_UPGRADE_DOWNLOAD_COMPLETED / _ERROR); pushes and responses (alarm 0x06, item status 0x07,
//    CMD_AESKEY_RSP, CMD_UPGRADE_RSP) go on with a 4-byte little-endian length and the encrypted payload;
//  replies to CMD_DEVICEJSONTREE and CMD_COMMAND: length-prefixed encrypted JSON on channel 2. A command is
//    {"callid","method","param",...}; the reply is {"callid","method","result"} or {"callid","method","error"}.
//    getEventListMix answers in as many replies as its list needs (EVENTS_PER_REPLY events each, result
//    {"total","offset","events","last"}; "last":true on the final one);
//  firmware file: raw bytes on channel 3, after CMD_UPGRADE_REQ ("md5;size;version") and CMD_UPGRADE_START "yes".
//
// It answers the app's LAN search (SearchReply).
//
// Start: new StandInGateway(did, password, version).start(0) listens on a free loopback port; point the app
// at it with System.setProperty("pppp.devices", did + "=127.0.0.1:" + gw.getPort()) (or a "pppp.devices.file"),
// and the LAN search with System.setProperty("pppp.search.port", String.valueOf(gw.getSearchPort())).
// From a shell: java com.p2p.standin.StandInGateway DID PASSWORD [VERSION [PORT]]
package com.p2p.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.p2p.pppp_api.PPPP_Device;
import com.p2p.pppp_api.PPPP_Link;
import com.syrevio.util.AESCodec;

public class StandInGateway {
	public static final int CMD_AUTH_INFO = 0x01, CMD_AUTH_REQ = 0x03, CMD_AUTH_OK = 0x04, CMD_AUTH_NOTOK = 0x05,
			CMD_ALARM = 0x06, CMD_STATUS = 0x07, CMD_COMMAND = 0x11, CMD_DEVICEJSONTREE = 0x12, CMD_AESKEY = 0x13,
			CMD_AESKEY_RSP = 0x14, CMD_UPGRADE_REQ = 0x15, CMD_UPGRADE_RSP = 0x16,
			CMD_UPGRADE_DOWNLOAD_COMPLETED = 0x17, CMD_UPGRADE_DOWNLOAD_ERROR = 0x18, CMD_UPGRADE_START = 0x19;
	static final byte CH_CTRL = 0, CH_DATA = 2, CH_FILE = 3;
	public static final String AES_KEY_DEFAULT = "0123456789ABCDEF";
	public static final int EVENTS_PER_REPLY = 10;
	static final int FILE_SILENCE_MS = 3000;

	private final String m_did;
	private volatile String m_password;
	private volatile String m_aesKey = AES_KEY_DEFAULT;
	private volatile String m_version;
	private final List<JSONObject> m_items = new ArrayList<JSONObject>();
	private final List<JSONObject> m_events = new ArrayList<JSONObject>();
	private final ReceivedLog<String> m_received = new ReceivedLog<String>();
	private final List<Session> m_sessions = new ArrayList<Session>();
	private PPPP_Device m_device;
	private SearchReply m_search;
	private volatile boolean m_bRunning;

	/** The gateway with its own item and three sensors (door bell, slot, siren), all switched off. */
	public StandInGateway(String did, String password, String version) {
		m_did = did;
		m_password = password;
		m_version = version;
		addItem("0", "gateway", did, "0", "JSW-Gateway-G001", "Gateway", "On", null);
		addItem("B099", "rf", "", "1", "JSW-DoorBell-B099", "Door bell", "Off", null);
		addItem("B084", "rf", "", "1", "JSW-Slot-B084", "Slot", "Off", null);
		addItem("B001", "rf", "", "1", "JSW-Siren-B001", "Siren", "Off", null);
	}

	/** Adds a camera item (same parent as the sensors); returns its item id. */
	public String addCamera(String did, String password, String name) {
		return addItem("0", "ipcam", did, "1", "JSW-IPCam", name, "On", password);
	}

	private synchronized String addItem(String bind, String busname, String did, String parent, String model,
			String name, String state, String password) {
		String id = String.valueOf(m_items.size() + 1);
		JSONObject item = new JSONObject();
		try {
			item.put("id", id).put("bind", bind).put("busname", busname).put("did", did).put("parent", parent)
					.put("fullmodelno", model).put("name", name).put("state", state);
			if (password != null)
				item.put("password", password);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		m_items.add(item);
		return id;
	}

	private synchronized JSONObject findItem(String id) {
		for (JSONObject item : m_items)
			if (item.optString("id").equals(id))
				return item;
		return null;
	}

	/** The id of the first item of this model, or null. */
	public synchronized String getItemId(String fullmodelno) {
		for (JSONObject item : m_items)
			if (item.optString("fullmodelno").equals(fullmodelno))
				return item.optString("id");
		return null;
	}

	public synchronized String getItemState(String id) {
		JSONObject item = findItem(id);
		return item == null ? null : item.optString("state");
	}

	public synchronized int getEventCount() {
		return m_events.size();
	}

	public String getDID() {
		return m_did;
	}

	public String getAesKey() {
		return m_aesKey;
	}

	public String getVersion() {
		return m_version;
	}

	public StandInGateway start(int port) throws IOException {
		m_device = new PPPP_Device(m_did, port);
		m_search = new SearchReply(m_did, "JSW-Gateway-G001", 0);
		m_bRunning = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (m_bRunning) {
					try {
						PPPP_Link link = m_device.accept(500);
						if (link != null)
							new Session(link).start();
					} catch (IOException e) {
						break;
					}
				}
			}
		}, "StandInGateway-" + m_did);
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return m_device.getPort();
	}

	/** The loopback UDP port that answers the LAN search. */
	public int getSearchPort() {
		return m_search.getPort();
	}

	/** Sessions open at the moment. */
	public int getSessionCount() {
		synchronized (m_sessions) {
			return m_sessions.size();
		}
	}

	/** Closes this side of every open session; the gateway keeps listening. */
	public void closeSessions() {
		synchronized (m_sessions) {
			for (Session s : m_sessions)
				s.m_link.close();
		}
	}

	/** Stops listening and closes every session. */
	public void stop() {
		m_bRunning = false;
		if (m_device != null)
			m_device.close();
		if (m_search != null)
			m_search.close();
		closeSessions();
	}

	// ------------------------------------------------------------------ what the sensors do

	/** The item raises an alarm: an event, pushed (0x06) to every authorised session. */
	public void alarm(String id) {
		pushAll(CMD_ALARM, addEvent(id, "alarm", "Alarm").toString());
	}

	/** The item's state changes by itself: an event, pushed as item status (0x07). */
	public void setItemState(String id, String state) {
		pushAll(CMD_STATUS, changeState(id, state).toString());
	}

	private synchronized JSONObject changeState(String id, String state) {
		JSONObject item = findItem(id);
		try {
			item.put("state", state);
			addEvent(id, "status", state);
			return new JSONObject().put("id", id).put("fullmodelno", item.getString("fullmodelno")).put("state", state);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized JSONObject addEvent(String id, String type, String value) {
		JSONObject item = findItem(id);
		try {
			JSONObject ev = new JSONObject().put("eventid", String.valueOf(m_events.size() + 1)).put("id", id)
					.put("name", item.getString("name")).put("fullmodelno", item.getString("fullmodelno"))
					.put("type", type).put("value", value).put("time", System.currentTimeMillis() / 1000);
			m_events.add(ev);
			return ev;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void pushAll(int cmd, String text) {
		List<Session> sessions;
		synchronized (m_sessions) {
			sessions = new ArrayList<Session>(m_sessions);
		}
		for (Session s : sessions)
			if (s.m_bAuth)
				s.sendCtrl(cmd, text);
	}

	// ------------------------------------------------------------------ what was received

	void record(String what) {
		m_received.add(what);
	}

	public List<String> getReceived() {
		return m_received.all();
	}

	/** The first record starting with prefix ("AUTH_INFO ", "COMMAND ", "CLOSED", ...), waiting up to timeoutMs. */
	public String waitReceived(final String prefix, long timeoutMs) throws InterruptedException {
		return m_received.waitFor(r -> r.startsWith(prefix), timeoutMs);
	}

	// ------------------------------------------------------------------ AES as AESUtils does it

	byte[] encrypt(String text) {
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		int pad = (16 - plain.length % 16) % 16;
		byte[] in = new byte[plain.length + pad];
		System.arraycopy(plain, 0, in, 0, plain.length);
		for (int i = plain.length; i < in.length; i++)
			in[i] = (byte) "0123456789ABCDEF".charAt(pad);
		return crypt(true, in);
	}

	String decrypt(byte[] data) {
		if (data.length == 0 || data.length % 16 != 0)
			return "";
		String s = new String(crypt(false, data), StandardCharsets.UTF_8);
		int n = "0123456789ABCDEF".indexOf(s.charAt(s.length() - 1));
		if (n > 0 && s.length() >= n) {
			String tail = s.substring(s.length() - n);
			if (tail.replace(tail.substring(0, 1), "").length() == 0)
				s = s.substring(0, s.length() - n);
		}
		return s;
	}

	private byte[] crypt(boolean encrypt, byte[] in) {
		byte[] key = m_aesKey.getBytes();
		byte[] out = new byte[in.length];
		byte[] src = new byte[16], dst = new byte[16];
		for (int i = 0; i < in.length; i += 16) {
			System.arraycopy(in, i, src, 0, 16);
			if (encrypt)
				AESCodec.AES_Encrypt(128, src, 16, key, 16, dst);
			else
				AESCodec.AES_Decrypt(128, src, 16, key, 16, dst);
			System.arraycopy(dst, 0, out, i, 16);
		}
		return out;
	}

	static byte[] le32(int v) {
		return new byte[] { (byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24) };
	}

	static int getLE32(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	// ------------------------------------------------------------------ one app session

	class Session extends Thread {
		final PPPP_Link m_link;
		volatile boolean m_bAuth;
		String[] m_upgrade; // md5, size, version of the offered firmware

		Session(PPPP_Link link) {
			super("StandInGateway-session-" + m_did);
			setDaemon(true);
			m_link = link;
			synchronized (m_sessions) {
				m_sessions.add(this);
			}
		}

		/** n bytes of the channel; null when the session ended, or (with silenceMs > 0) nothing came for that long. */
		byte[] readFully(byte ch, int n, int silenceMs) {
			byte[] data = new byte[n];
			byte[] tmp = new byte[Math.max(n, 1)];
			int got = 0;
			long lastData = System.currentTimeMillis();
			while (got < n) {
				int[] size = { n - got };
				int ret = m_link.read(ch, tmp, size, 500);
				System.arraycopy(tmp, 0, data, got, size[0]);
				got += size[0];
				if (size[0] > 0)
					lastData = System.currentTimeMillis();
				if (ret != 0 && ret != -3)
					return null;
				if (ret == -3 && silenceMs > 0 && System.currentTimeMillis() - lastData > silenceMs)
					return java.util.Arrays.copyOf(data, got);
			}
			return data;
		}

		void send(byte ch, byte[] data) {
			m_link.write(ch, data, data.length);
		}

		/** A command with a length-prefixed encrypted payload on channel 0, as one write. */
		void sendCtrl(int cmd, String text) {
			byte[] enc = encrypt(text);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(le32(cmd), 0, 4);
			out.write(le32(enc.length), 0, 4);
			out.write(enc, 0, enc.length);
			send(CH_CTRL, out.toByteArray());
		}

		void reply(String json) {
			byte[] enc = encrypt(json);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(le32(enc.length), 0, 4);
			out.write(enc, 0, enc.length);
			send(CH_DATA, out.toByteArray());
		}

		@Override
		public void run() {
			send(CH_CTRL, le32(CMD_AUTH_REQ));
			while (true) {
				byte[] head = readFully(CH_CTRL, 4, 0);
				if (head == null)
					break;
				int h = getLE32(head);
				byte[] payload = readFully(CH_CTRL, h & 0xFFFFFF, 0);
				if (payload == null)
					break;
				try {
					handle(h >>> 24, payload);
				} catch (JSONException e) {
					record("BAD " + e.getMessage());
				}
			}
			if (m_link.check() == -12)
				record("CLOSED");
			m_link.close();
			synchronized (m_sessions) {
				m_sessions.remove(this);
			}
		}

		void handle(int cmd, byte[] payload) throws JSONException {
			String text = decrypt(payload);
			switch (cmd) {
			case CMD_AUTH_INFO:
				record("AUTH_INFO " + text);
				m_bAuth = text.equals(m_password);
				send(CH_CTRL, le32(m_bAuth ? CMD_AUTH_OK : CMD_AUTH_NOTOK));
				break;
			case CMD_DEVICEJSONTREE:
				record("DEVICEJSONTREE " + text);
				reply(m_bAuth ? deviceTree() : "{\"error\":\"not authorised\"}");
				break;
			case CMD_COMMAND:
				record("COMMAND " + text);
				if (m_bAuth)
					command(new JSONObject(text));
				else
					reply("{\"error\":\"not authorised\"}");
				break;
			case CMD_AESKEY:
				record("AESKEY " + text);
				if (!m_bAuth)
					break;
				// answered with the old key, the new one is used from then on
				boolean ok = text.length() == 16;
				sendCtrl(CMD_AESKEY_RSP, ok ? "ok" : "error");
				if (ok)
					m_aesKey = text;
				break;
			case CMD_UPGRADE_REQ:
				record("UPGRADE_REQ " + text);
				if (!m_bAuth)
					break;
				String[] parts = text.split(";");
				m_upgrade = parts.length == 3 ? parts : null;
				String result = m_upgrade == null ? "error" : (parts[2].equals(m_version) ? "latest" : "ok");
				sendCtrl(CMD_UPGRADE_RSP, new JSONObject().put("result", result).put("version", m_version).toString());
				break;
			case CMD_UPGRADE_START:
				record("UPGRADE_START " + text);
				if (m_bAuth && text.equals("yes") && m_upgrade != null)
					receiveFirmware(m_upgrade);
				m_upgrade = null;
				break;
			default:
				record("UNKNOWN " + cmd + " " + text);
			}
		}

		String deviceTree() throws JSONException {
			synchronized (StandInGateway.this) {
				return new JSONObject().put("did", m_did).put("version", m_version).put("items", new JSONArray(m_items))
						.toString();
			}
		}

		void command(JSONObject req) throws JSONException {
			String method = req.optString("method");
			JSONObject param = req.optJSONObject("param");
			JSONObject rsp = new JSONObject().put("callid", req.opt("callid")).put("method", method);
			if (method.equals("controlItem")) {
				String id = param == null ? "" : param.optString("id");
				if (findItem(id) == null) {
					reply(rsp.put("error", "no item " + id).toString());
					return;
				}
				JSONObject status = changeState(id, param.optString("value"));
				reply(rsp.put("result", status).toString());
				pushAll(CMD_STATUS, status.toString());
			} else if (method.equals("getEventListMix")) {
				List<JSONObject> events;
				synchronized (StandInGateway.this) {
					events = new ArrayList<JSONObject>(m_events);
				}
				int offset = 0;
				do {
					int end = Math.min(offset + EVENTS_PER_REPLY, events.size());
					JSONObject result = new JSONObject().put("total", events.size()).put("offset", offset)
							.put("events", new JSONArray(events.subList(offset, end))).put("last", end == events.size());
					reply(new JSONObject(rsp.toString()).put("result", result).toString());
					offset = end;
				} while (offset < events.size());
			} else {
				reply(rsp.put("error", "unknown method").toString());
			}
		}

		/** Takes the file from channel 3 on its own thread and reports the outcome on channel 0. */
		void receiveFirmware(final String[] upgrade) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					int size;
					try {
						size = Integer.parseInt(upgrade[1]);
					} catch (NumberFormatException e) {
						size = -1;
					}
					byte[] file = size < 0 ? new byte[0] : readFully(CH_FILE, size, FILE_SILENCE_MS);
					if (file == null)
						return;
					String md5 = md5(file);
					record("FIRMWARE " + file.length + " " + md5);
					boolean ok = file.length == size && md5.equalsIgnoreCase(upgrade[0]);
					if (ok)
						m_version = upgrade[2];
					send(CH_CTRL, le32(ok ? CMD_UPGRADE_DOWNLOAD_COMPLETED : CMD_UPGRADE_DOWNLOAD_ERROR));
				}
			}, "StandInGateway-firmware");
			t.setDaemon(true);
			t.start();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: StandInGateway DID PASSWORD [VERSION [PORT]]");
			return;
		}
		StandInGateway gw = new StandInGateway(args[0], args[1], args.length > 2 ? args[2] : "1.0.0")
				.start(args.length > 3 ? Integer.parseInt(args[3]) : 0);
		System.out.println("pppp.devices=" + gw.getDID() + "=127.0.0.1:" + gw.getPort());
		System.out.println("pppp.search.port=" + gw.getSearchPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
