// Stands in for an IP camera: a small server on this machine that answers a P2PDev over the PPPP replacement
// (com.p2p.pppp_api.PPPP_Device) the way the app's code expects a camera to. On each session it sends the
// auth challenge (auth type 1), checks the AES answer against its view password and sends the session key
// (type 3) or refuses (type 4); then it decrypts the IOCtrl commands (AES head with the session key, XOR-ed
// payload), records them, answers those that have a reply (device info with its model name, settings,
// Wi-Fi list, playback control ...), streams live video (H.264 from a generated picture) and ADPCM audio on
// channel 1, playback video on channel 3, a recording's file data on channel 4, and records the intercom
// PCM it gets on channel 2. It lists its events (recordings) for a time range (list-event request 10, replies 11)
// and answers the app's LAN search (SearchReply).
//
// Start: new StandInCamera(did, viewPwd, model).start(0) listens on a free loopback port; point the app at it
// with System.setProperty("pppp.devices", did + "=127.0.0.1:" + cam.getPort()) (or a "pppp.devices.file"), and
// the LAN search with System.setProperty("pppp.search.port", String.valueOf(cam.getSearchPort())).
// From a shell: java com.p2p.standin.StandInCamera DID PASSWORD MODEL [PORT]
package com.p2p.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import com.p2p.pppp_api.PPPP_Device;
import com.p2p.pppp_api.PPPP_Link;
import com.syrevio.util.AESCodec;

public class StandInCamera {
	// stream I/O types (byte 3 of the 4-byte stream head)
	static final int ST_AUTH = 1, ST_VIDEO = 2, ST_AUDIO = 3, ST_IOCTRL = 4, ST_FILE = 5;
	// channels
	static final byte CH_IOCTRL = 0, CH_LIVE = 1, CH_AUDIO_IN = 2, CH_PLAYBACK = 3, CH_DOWNLOAD = 4;
	// codec ids in the frame head
	static final int CODEC_H264 = 3, CODEC_PCM = 1279, CODEC_ADPCM = 1280;
	// frame head (16 bytes after the stream head) offsets, as com.p2p.extend.AVFrameHead reads them;
	// byte 5 is the viewer count of video, the percentage of file data, with 6 and 7 the ADPCM state of audio
	static final int FH_CODEC = 0, FH_FLAG = 2, FH_CAM = 3, FH_XOR = 4, FH_ONLINE = 5, FH_RECORDING = 6,
			FH_PERCENT = 5, FH_ADPCM_SAMPLE = 5, FH_ADPCM_INDEX = 7, FH_SIZE = 8, FH_TIME = 12;
	static final int PLAYBACK_FRAMES = 30;
	static final int DOWNLOAD_CHUNK = 8192;
	/** Events in one list-event reply. */
	public static final int EVENTS_PER_REPLY = 4;

	/** One thing the camera received, after decryption. */
	public static class Received {
		public final int streamType;
		public final int type;
		public final byte[] data;

		Received(int streamType, int type, byte[] data) {
			this.streamType = streamType;
			this.type = type;
			this.data = data;
		}

		@Override
		public String toString() {
			return "Received(stream " + streamType + ", type " + type + ", " + data.length + " bytes)";
		}
	}

	private final String m_did;
	private final String m_model;
	private volatile String m_viewPwd;
	private PPPP_Device m_device;
	private volatile boolean m_bRunning;
	private final ReceivedLog<Received> m_received = new ReceivedLog<Received>();
	private final ByteArrayOutputStream m_intercomPcm = new ByteArrayOutputStream();
	private final List<Session> m_sessions = new ArrayList<Session>();
	private final SecureRandom m_random = new SecureRandom();
	private final List<long[]> m_events = new ArrayList<long[]>(); // {UTC seconds, event type}
	private SearchReply m_search;

	// settings the camera keeps
	byte[] m_onOff = { 1, 1, 0, 0, 0, 0, 0, 0 }; // email, event notify, unread, auto delete, soft AP
	byte[] m_doorLock = new byte[8]; // [0] one-lock mode, [1] outdoor bell
	byte[] m_motionMask = new byte[16];
	byte[] m_timestamp = new byte[16];
	byte[] m_armSetting = new byte[44];
	int m_melodyTrack = 0;
	String m_wifiSsid = "";
	int m_videoQuality = 2;
	int m_sdTotalMB = 8192;
	volatile boolean m_bRecording = false;
	volatile int m_adpcmBlocks = 1; // 160-byte ADPCM blocks in one audio frame

	public StandInCamera(String did, String viewPwd, String model) {
		m_did = did;
		m_viewPwd = viewPwd;
		m_model = model;
	}

	/** Listens on the loopback port (0 = a free one) and serves sessions until stop(). */
	public StandInCamera start(int port) throws IOException {
		m_device = new PPPP_Device(m_did, port);
		m_search = new SearchReply(m_did, m_model, 0);
		m_bRunning = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "StandInCamera-" + m_did);
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int getPort() {
		return m_device.getPort();
	}

	public String getDID() {
		return m_did;
	}

	/** The loopback UDP port that answers the LAN search. */
	public int getSearchPort() {
		return m_search.getPort();
	}

	/** An event (a recording) the camera lists from now on. */
	public void addEvent(long utcSeconds, int type) {
		synchronized (m_events) {
			m_events.add(new long[] { utcSeconds, type });
		}
	}

	/** Live audio frames of this many 160-byte ADPCM blocks from the next audio start on (1 at first). */
	public void setAdpcmBlocks(int blocks) {
		m_adpcmBlocks = blocks;
	}

	public String getViewPwd() {
		return m_viewPwd;
	}

	/** Stops listening and closes every session (the app sees the session closed by the remote). */
	public void stop() {
		m_bRunning = false;
		if (m_device != null)
			m_device.close();
		if (m_search != null)
			m_search.close();
		synchronized (m_sessions) {
			for (Session s : m_sessions)
				s.close();
			m_sessions.clear();
		}
	}

	private void acceptLoop() {
		while (m_bRunning) {
			try {
				PPPP_Link link = m_device.accept(500);
				if (link == null)
					continue;
				Session s = new Session(link);
				synchronized (m_sessions) {
					m_sessions.add(s);
				}
				s.start();
			} catch (IOException e) {
				break;
			}
		}
	}

	// ------------------------------------------------------------------ what was received

	void record(int streamType, int type, byte[] data) {
		m_received.add(new Received(streamType, type, data));
	}

	public List<Received> getReceived() {
		return m_received.all();
	}

	/** The first IOCtrl (stream type 4) command of this type received, waiting up to timeoutMs for it. */
	public Received waitForIOCtrl(final int type, long timeoutMs) throws InterruptedException {
		return m_received.waitFor(r -> r.streamType == ST_IOCTRL && r.type == type, timeoutMs);
	}

	public void clearReceived() {
		m_received.clear();
	}

	/** The intercom PCM received on channel 2 so far. */
	public byte[] getIntercomPcm() {
		synchronized (m_intercomPcm) {
			return m_intercomPcm.toByteArray();
		}
	}

	// ------------------------------------------------------------------ wire helpers

	static void putLE16(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >>> 8);
	}

	static void putLE32(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >>> 8);
		b[off + 2] = (byte) (v >>> 16);
		b[off + 3] = (byte) (v >>> 24);
	}

	static int getLE16(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	static int getLE32(byte[] b, int off) {
		return getLE16(b, off) | getLE16(b, off + 2) << 16;
	}

	static byte[] aes(boolean encrypt, byte[] block, byte[] key) {
		byte[] in = Arrays.copyOf(block, 16);
		byte[] out = new byte[32];
		int ret = encrypt ? AESCodec.AES_Encrypt(128, in, 16, key, key.length, out)
				: AESCodec.AES_Decrypt(128, in, 16, key, key.length, out);
		return ret > 0 ? Arrays.copyOf(out, 16) : null;
	}

	/** One client session: reads channels 0 and 2, and runs the media senders. */
	class Session {
		final PPPP_Link m_link;
		byte[] m_sessionKey; // set once the client passed the auth
		byte[] m_challenge;
		byte m_nextXorKey = 5;
		volatile boolean m_bOpen = true;
		volatile Thread m_video, m_audio, m_playback, m_download;
		volatile boolean m_bPlaybackPaused;

		Session(PPPP_Link link) {
			m_link = link;
		}

		void start() {
			daemon(new Runnable() {
				@Override
				public void run() {
					ioctrlLoop();
				}
			}, "io");
			daemon(new Runnable() {
				@Override
				public void run() {
					audioInLoop();
				}
			}, "audio-in");
		}

		Thread daemon(Runnable r, String name) {
			Thread t = new Thread(r, "StandInCamera-" + m_did + "-" + name);
			t.setDaemon(true);
			t.start();
			return t;
		}

		void close() {
			m_bOpen = false;
			m_link.close();
		}

		// Reads exactly n bytes of channel ch; null when the session ended.
		byte[] readFully(byte ch, int n) {
			byte[] buf = new byte[n];
			int got = 0;
			int[] size = new int[1];
			byte[] tmp = new byte[n];
			while (got < n) {
				size[0] = n - got;
				int ret = m_link.read(ch, tmp, size, 500);
				System.arraycopy(tmp, 0, buf, got, size[0]);
				got += size[0];
				if (ret != 0 && ret != -3)
					return null;
				if (!m_bOpen)
					return null;
			}
			return buf;
		}

		// One packet: returns {stream head, body} or null when the session ended.
		byte[][] readPacket(byte ch) {
			byte[] sh = readFully(ch, 4);
			if (sh == null)
				return null;
			int size = getLE32(sh, 0) & 0xFFFFFF;
			byte[] body = readFully(ch, size);
			return body == null ? null : new byte[][] { sh, body };
		}

		// Decrypts a body of stream type 2/3/4 in place: the head with the session key, the payload with
		// the head's XOR key. Returns false when it does not decrypt to a consistent packet.
		boolean decrypt(int streamType, byte[] body) {
			if (m_sessionKey == null || body.length < 16)
				return false;
			byte[] head = aes(false, body, m_sessionKey);
			if (head == null)
				return false;
			System.arraycopy(head, 0, body, 0, 16);
			int size = streamType == ST_IOCTRL ? getLE16(body, 2) : getLE32(body, FH_SIZE);
			if (16 + size != body.length)
				return false;
			for (int i = 16; i < body.length; i++)
				body[i] ^= body[FH_XOR];
			return true;
		}

		void ioctrlLoop() {
			sendAuth(1, challenge());
			while (m_bOpen) {
				byte[][] p = readPacket(CH_IOCTRL);
				if (p == null)
					break;
				int streamType = p[0][3] & 0xFF;
				byte[] body = p[1];
				if (streamType == ST_AUTH) {
					int type = getLE16(body, 0);
					byte[] data = Arrays.copyOfRange(body, 16, body.length);
					record(streamType, type, data);
					if (type == 2)
						checkAuthAnswer(data);
				} else if (streamType == ST_IOCTRL && decrypt(streamType, body)) {
					int type = getLE16(body, 0);
					byte[] data = Arrays.copyOfRange(body, 16, body.length);
					record(streamType, type, data);
					onIOCtrl(type, data);
				}
			}
			endSession();
		}

		void audioInLoop() {
			while (m_bOpen) {
				byte[][] p = readPacket(CH_AUDIO_IN);
				if (p == null)
					break;
				int streamType = p[0][3] & 0xFF;
				byte[] body = p[1];
				if (streamType == ST_AUDIO && decrypt(streamType, body)) {
					byte[] pcm = Arrays.copyOfRange(body, 16, body.length);
					record(streamType, getLE16(body, FH_CODEC), pcm);
					synchronized (m_intercomPcm) {
						m_intercomPcm.write(pcm, 0, pcm.length);
					}
				}
			}
		}

		void endSession() {
			m_bOpen = false;
			m_link.close();
			synchronized (m_sessions) {
				m_sessions.remove(this);
			}
		}

		byte[] challenge() {
			m_challenge = new byte[16];
			m_random.nextBytes(m_challenge);
			return m_challenge;
		}

		void checkAuthAnswer(byte[] answer) {
			byte[] pwd = m_viewPwd.getBytes();
			byte[] expected = aes(true, m_challenge, pwd);
			if (expected != null && answer.length >= 16 && Arrays.equals(expected, Arrays.copyOf(answer, 16))) {
				byte[] key = new byte[16];
				m_random.nextBytes(key);
				byte[] sealed = aes(true, key, pwd);
				m_sessionKey = key;
				sendAuth(3, sealed);
			} else {
				sendAuth(4, new byte[0]);
			}
		}

		// ---------------------------------------------------------- sending

		synchronized int write(byte ch, byte[] packet) {
			return m_link.write(ch, packet, packet.length);
		}

		byte[] packet(int streamType, byte[] head, byte[] data) {
			byte[] p = new byte[20 + data.length];
			putLE32(p, 0, 16 + data.length);
			p[3] = (byte) streamType;
			System.arraycopy(head, 0, p, 4, 16);
			System.arraycopy(data, 0, p, 20, data.length);
			return p;
		}

		void sendAuth(int authType, byte[] data) {
			byte[] head = new byte[16];
			putLE16(head, 0, authType);
			putLE16(head, 2, data.length);
			write(CH_IOCTRL, packet(ST_AUTH, head, data));
		}

		// Encrypts the head with the session key and XORs the payload with the head's key.
		byte[] seal(int streamType, byte[] head, byte[] data, byte xorKey) {
			head[FH_XOR] = xorKey;
			byte[] payload = data.clone();
			for (int i = 0; i < payload.length; i++)
				payload[i] ^= xorKey;
			return packet(streamType, aes(true, head, m_sessionKey), payload);
		}

		int sendIOCtrl(int type, byte[] data) {
			byte[] head = new byte[16];
			putLE16(head, 0, type);
			putLE16(head, 2, data.length);
			byte key = m_nextXorKey;
			m_nextXorKey = (byte) ((16 + data.length) ^ key);
			return write(CH_IOCTRL, seal(ST_IOCTRL, head, data, key));
		}

		byte[] frameHead(int codec, int flag, int cam, int size, int timeMs) {
			byte[] head = new byte[16];
			putLE16(head, FH_CODEC, codec);
			head[FH_FLAG] = (byte) flag;
			head[FH_CAM] = (byte) cam;
			head[FH_ONLINE] = (byte) sessionCount();
			head[FH_RECORDING] = (byte) (m_bRecording ? 1 : 0);
			putLE32(head, FH_SIZE, size);
			putLE32(head, FH_TIME, timeMs);
			return head;
		}

		int sendVideo(byte ch, CameraMedia.Frame f, int cam, int timeMs) {
			byte[] head = frameHead(CODEC_H264, f.keyFrame ? 0 : 1, cam, f.data.length, timeMs);
			return write(ch, seal(ST_VIDEO, head, f.data, (byte) timeMs));
		}

		// ---------------------------------------------------------- commands

		void onIOCtrl(int type, byte[] d) {
			int cam = d.length >= 4 ? getLE32(d, 0) : 0;
			switch (type) {
			case 1: // live video start
				startVideo(cam);
				break;
			case 2:
				m_video = null;
				break;
			case 3: // live audio start
				startAudio(cam);
				break;
			case 4:
				m_audio = null;
				break;
			case 5:
				sendIOCtrl(6, deviceInfo());
				break;
			case 7:
				onPlayRecord(d);
				break;
			case 10:
				listEvents(d);
				break;
			case 17:
				sendIOCtrl(18, m_onOff.clone());
				break;
			case 21: { // change password: old [0..31], new [32..63]
				byte[] result = new byte[8];
				String oldPwd = d.length >= 64 ? cString(d, 0, 32) : null;
				if (oldPwd != null && oldPwd.equals(m_viewPwd)) {
					m_viewPwd = cString(d, 32, 32);
				} else {
					result[0] = 1;
				}
				sendIOCtrl(22, result);
				break;
			}
			case 25: {
				byte[] r = new byte[8];
				r[4] = (byte) m_videoQuality;
				sendIOCtrl(26, r);
				break;
			}
			case 27:
				sendIOCtrl(28, wifiList());
				break;
			case 29: {
				m_wifiSsid = d.length >= 32 ? cString(d, 0, 32) : "";
				sendIOCtrl(30, new byte[4]);
				break;
			}
			case 112:
				m_timestamp = Arrays.copyOf(d, Math.max(16, d.length));
				sendIOCtrl(113, m_timestamp.clone());
				break;
			case 114:
				sendIOCtrl(115, m_timestamp.clone());
				break;
			case 142: { // unlock door: [0] door 1/2, key name at 8
				byte[] r = new byte[8];
				r[0] = d.length > 0 ? d[0] : 0;
				r[2] = (byte) ((r[0] == 1 || r[0] == 2) ? 1 : 0);
				sendIOCtrl(143, r);
				break;
			}
			case 154:
				m_melodyTrack = (m_melodyTrack + 1) % 4;
				sendIOCtrl(155, new byte[] { (byte) m_melodyTrack, 0, 0, 0 });
				break;
			case 156:
				sendIOCtrl(157, m_doorLock.clone());
				break;
			case 158:
				if (d.length > 0)
					m_doorLock[0] = d[0];
				break;
			case 159:
				if (d.length > 1)
					m_doorLock[1] = d[1];
				break;
			case 160:
				m_motionMask = Arrays.copyOf(d, Math.max(16, d.length));
				sendIOCtrl(161, m_motionMask.clone());
				break;
			case 162:
				sendIOCtrl(163, m_motionMask.clone());
				break;
			case 180: { // sensor list: count, then 8-byte entries (id[4], node, type, misc, index)
				byte[] r = new byte[4 + 8];
				putLE32(r, 0, 1);
				r[4] = 0x11;
				r[5] = 0x22;
				r[6] = 0x33;
				r[7] = 0x44;
				r[8] = 1;
				r[9] = 2;
				sendIOCtrl(181, r);
				break;
			}
			case 186:
				m_armSetting = Arrays.copyOf(d, Math.max(44, d.length));
				sendIOCtrl(187, m_armSetting.clone());
				break;
			case 188:
				sendIOCtrl(189, m_armSetting.clone());
				break;
			case 41: // manual record start / stop: shown in the video frames' SD state
				m_bRecording = true;
				break;
			case 42:
				m_bRecording = false;
				break;
			default:
				// 9 PTZ, 13/15 trigger/defence, 19/20 intercom, 53 clock, 73 melody volume: recorded only
				break;
			}
		}

		// request: channel at 0, start at 4 and end at 12 (Ex_DayTime_t, GMT), event type at 20 (0 = all);
		// replies: channel at 0, total replies at 4, index at 5, end flag at 6, count at 7, then count events of
		// 12 bytes (Ex_DayTime_t, type, status, 2 reserved); at least one event's room, as the SDK's struct has
		void listEvents(byte[] d) {
			long start = d.length >= 20 ? dayTimeSeconds(d, 4) : 0, end = d.length >= 20 ? dayTimeSeconds(d, 12) : 0;
			int type = d.length > 20 ? d[20] : 0;
			List<long[]> found = new ArrayList<long[]>();
			synchronized (m_events) {
				for (long[] e : m_events)
					if (e[0] >= start && e[0] <= end && (type == 0 || type == e[1]))
						found.add(e);
			}
			int total = Math.max(1, (found.size() + EVENTS_PER_REPLY - 1) / EVENTS_PER_REPLY);
			for (int index = 0; index < total; index++) {
				int count = Math.min(EVENTS_PER_REPLY, found.size() - index * EVENTS_PER_REPLY);
				byte[] r = new byte[8 + 12 * Math.max(1, count)];
				r[4] = (byte) total;
				r[5] = (byte) index;
				r[6] = (byte) (index == total - 1 ? 1 : 0);
				r[7] = (byte) count;
				for (int i = 0; i < count; i++) {
					long[] e = found.get(index * EVENTS_PER_REPLY + i);
					putDayTime(r, 8 + 12 * i, e[0]);
					r[8 + 12 * i + 8] = (byte) e[1];
				}
				sendIOCtrl(11, r);
			}
		}

		byte[] deviceInfo() {
			byte[] r = new byte[56];
			byte[] model = m_model.getBytes();
			System.arraycopy(model, 0, r, 0, Math.min(15, model.length));
			byte[] vendor = "STANDIN".getBytes();
			System.arraycopy(vendor, 0, r, 16, vendor.length);
			putLE32(r, 32, 0x01000000);
			putLE32(r, 36, 1);
			putLE32(r, 40, m_sdTotalMB);
			putLE32(r, 44, m_sdTotalMB / 2);
			return r;
		}

		byte[] wifiList() {
			String[] ssids = { "standin-ap-1", "standin-ap-2" };
			byte[] r = new byte[4 + 36 * ssids.length];
			putLE32(r, 0, ssids.length);
			for (int i = 0; i < ssids.length; i++) {
				int o = 4 + 36 * i;
				byte[] s = ssids[i].getBytes();
				System.arraycopy(s, 0, r, o, s.length);
				r[o + 32] = 1; // mode
				r[o + 33] = 6; // WPA2 AES
				r[o + 34] = (byte) (80 - 20 * i); // signal %
				r[o + 35] = (byte) (m_wifiSsid.equals(ssids[i]) ? 1 : 0);
			}
			return r;
		}

		int sessionCount() {
			synchronized (m_sessions) {
				return m_sessions.size();
			}
		}

		// ---------------------------------------------------------- media

		void startVideo(final int cam) {
			final Thread[] self = new Thread[1];
			self[0] = new Thread(new Runnable() {
				@Override
				public void run() {
					List<CameraMedia.Frame> gop = CameraMedia.getGop();
					long t0 = System.currentTimeMillis();
					for (int i = 0; m_bOpen && m_video == self[0]; i++) {
						int t = i * CameraMedia.FRAME_MS;
						if (sendVideo(CH_LIVE, gop.get(i % gop.size()), cam, t) < 0)
							break;
						sleepUntil(t0 + t + CameraMedia.FRAME_MS);
					}
				}
			}, "StandInCamera-" + m_did + "-video");
			self[0].setDaemon(true);
			m_video = self[0];
			self[0].start();
		}

		void startAudio(final int cam) {
			final Thread[] self = new Thread[1];
			self[0] = new Thread(new Runnable() {
				@Override
				public void run() {
					CameraMedia.AdpcmEncoder enc = new CameraMedia.AdpcmEncoder();
					int blocks = m_adpcmBlocks, n = CameraMedia.ADPCM_FRAME_BYTES;
					long t0 = System.currentTimeMillis();
					for (int i = 0; m_bOpen && m_audio == self[0]; i++) {
						int t = i * 40 * blocks;
						byte[] head = frameHead(CODEC_ADPCM, 0, cam, n * blocks, t);
						putAdpcmState(head, enc.predSample, enc.stepIndex);
						byte[] data = new byte[n * blocks];
						for (int b = 0; b < blocks; b++)
							System.arraycopy(enc.nextFrame(), 0, data, b * n, n);
						if (write(CH_LIVE, seal(ST_AUDIO, head, data, (byte) 0)) < 0)
							break;
						sleepUntil(t0 + t + 40 * blocks);
					}
				}
			}, "StandInCamera-" + m_did + "-audio");
			self[0].setDaemon(true);
			m_audio = self[0];
			self[0].start();
		}

		void sleepUntil(long tick) {
			long d = tick - System.currentTimeMillis();
			if (d > 0) {
				try {
					Thread.sleep(d);
				} catch (InterruptedException e) {
				}
			}
		}

		// ---------------------------------------------------------- playback and download

		void onPlayRecord(byte[] d) {
			int cmd = playRecordCommand(d);
			switch (cmd) {
			case 0: // start
				sendIOCtrl(8, playRecordResp(0, 0, 0));
				startPlayback(getLE32(d, 0));
				break;
			case 1: // pause
				m_bPlaybackPaused = true;
				sendIOCtrl(8, playRecordResp(1, 0, 0));
				break;
			case 2: // resume
				m_bPlaybackPaused = false;
				sendIOCtrl(8, playRecordResp(2, 0, 0));
				break;
			case 3: // stop
				m_playback = null;
				break;
			case 16: // download start
				startDownload(getLE32(d, 0));
				break;
			case 19: // download cancel
				m_download = null;
				sendIOCtrl(8, playRecordResp(19, 0, 0));
				break;
			}
		}

		void startPlayback(final int cam) {
			m_bPlaybackPaused = false;
			final Thread[] self = new Thread[1];
			self[0] = new Thread(new Runnable() {
				@Override
				public void run() {
					List<CameraMedia.Frame> gop = CameraMedia.getGop();
					int sent = 0;
					while (m_bOpen && m_playback == self[0] && sent < PLAYBACK_FRAMES) {
						if (m_bPlaybackPaused) {
							sleepUntil(System.currentTimeMillis() + 20);
							continue;
						}
						if (sendVideo(CH_PLAYBACK, gop.get(sent % gop.size()), cam, sent * CameraMedia.FRAME_MS) < 0)
							return;
						sent++;
						sleepUntil(System.currentTimeMillis() + CameraMedia.FRAME_MS);
					}
					if (m_bOpen && m_playback == self[0])
						sendIOCtrl(8, playRecordResp(4, 0, 0)); // end of the recording
				}
			}, "StandInCamera-" + m_did + "-playback");
			self[0].setDaemon(true);
			m_playback = self[0];
			self[0].start();
		}

		/** The recording's file: the looped H.264 stream as the camera stores it. */
		byte[] recordingFile() {
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			List<CameraMedia.Frame> gop = CameraMedia.getGop();
			for (int i = 0; i < PLAYBACK_FRAMES; i++)
				f.write(gop.get(i % gop.size()).data, 0, gop.get(i % gop.size()).data.length);
			return f.toByteArray();
		}

		void startDownload(final int cam) {
			final byte[] file = recordingFile();
			sendIOCtrl(8, playRecordResp(16, 0, file.length));
			final Thread[] self = new Thread[1];
			self[0] = new Thread(new Runnable() {
				@Override
				public void run() {
					for (int off = 0; off < file.length && m_bOpen && m_download == self[0]; off += DOWNLOAD_CHUNK) {
						int n = Math.min(DOWNLOAD_CHUNK, file.length - off);
						int percent = (off + n) * 100 / file.length;
						byte[] head = frameHead(0, percent - 1, cam, n, 0);
						head[FH_PERCENT] = (byte) percent;
						// file data (stream type 5) goes out in clear: the app does not decrypt it
						if (write(CH_DOWNLOAD, packet(ST_FILE, head, Arrays.copyOfRange(file, off, off + n))) < 0)
							return;
						sleepUntil(System.currentTimeMillis() + 20);
					}
					// give the app time to write what it received before telling it the file is complete
					sleepUntil(System.currentTimeMillis() + 1500);
					if (m_bOpen && m_download == self[0])
						sendIOCtrl(8, playRecordResp(20, 0, file.length));
				}
			}, "StandInCamera-" + m_did + "-download");
			self[0].setDaemon(true);
			m_download = self[0];
			self[0].start();
		}
	}

	// ------------------------------------------------------------------ layouts shared with com.p2p.extend

	// Ex_IOCTRLPlayRecord: channel at 0, the command (nPos) of a playback/download request at 4.
	static int playRecordCommand(byte[] d) {
		return d.length >= 8 ? getLE32(d, 4) : -1;
	}

	// Ex_IOCTRLPlayRecordResp: command at 0, result at 4, file size at 8.
	static byte[] playRecordResp(int cmd, int result, int fileSize) {
		byte[] r = new byte[12];
		putLE32(r, 0, cmd);
		putLE32(r, 4, result);
		putLE32(r, 8, fileSize);
		return r;
	}

	// Ex_DayTime_t in GMT: year (LE u16), month 0..11, day, weekday, hour, minute, second.
	static long dayTimeSeconds(byte[] b, int off) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(getLE16(b, off), b[off + 2], b[off + 3], b[off + 5], b[off + 6], b[off + 7]);
		return c.getTimeInMillis() / 1000;
	}

	static void putDayTime(byte[] b, int off, long utcSeconds) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(utcSeconds * 1000);
		putLE16(b, off, c.get(Calendar.YEAR));
		int[] fields = { Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
		for (int i = 0; i < fields.length; i++)
			b[off + 2 + i] = (byte) (c.get(fields[i]) - (fields[i] == Calendar.DAY_OF_WEEK ? Calendar.SUNDAY : 0));
	}

	// AVFrameHead: the ADPCM decoder state at the start of the frame.
	static void putAdpcmState(byte[] head, int predSample, int stepIndex) {
		putLE16(head, FH_ADPCM_SAMPLE, predSample);
		head[FH_ADPCM_INDEX] = (byte) stepIndex;
	}

	static String cString(byte[] b, int off, int max) {
		int n = 0;
		while (n < max && off + n < b.length && b[off + n] != 0)
			n++;
		return new String(b, off, n);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: StandInCamera DID PASSWORD MODEL [PORT]");
			return;
		}
		StandInCamera cam = new StandInCamera(args[0], args[1], args[2]).start(args.length > 3 ? Integer.parseInt(args[3]) : 0);
		System.out.println("pppp.devices=" + cam.getDID() + "=127.0.0.1:" + cam.getPort());
		System.out.println("pppp.search.port=" + cam.getSearchPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
