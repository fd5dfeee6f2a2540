package com.velvalia.app02hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.p2p.pppp_api.PPPP_Device;
import com.p2p.pppp_api.PPPP_Link;
import com.p2p.standin.CameraMedia;
import com.p2p.standin.StandInCamera;
import com.syrevio.util.AdpcmCodec;
import com.velvalia.model.ModelHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** P2PDev against the stand-in camera, over the PPPP replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2PDevCameraTest.ShadowRgb565Bitmap.class)
public class P2PDevCameraTest {
	static final String DID = "CAMT-000001-ABCDE", DOOR_DID = "CAMT-000002-ABCDE", PWD = "pw1234";

	/** Robolectric's legacy bitmaps take pixels from a buffer only as 4 bytes a pixel; ThreadPlayVideo gives RGB_565. */
	@Implements(Bitmap.class)
	public static class ShadowRgb565Bitmap extends ShadowLegacyBitmap {
		/**
		 * The Bitmap being shadowed, read for its config and size.
		 */
		@RealObject
		Bitmap real;

		@Implementation
		protected void copyPixelsFromBuffer(Buffer src) {
			// Any other config keeps the legacy 4-bytes-a-pixel path.
			if (real.getConfig() != Bitmap.Config.RGB_565) {
				super.copyPixelsFromBuffer(src);
				return;
			}
			// Reads from the buffer's current position, two bytes a pixel, so it must hold at
			// least 2 × width × height bytes or get() throws BufferUnderflowException.
			ByteBuffer b = (ByteBuffer) src;
			int[] px = new int[real.getWidth() * real.getHeight()];
			for (int i = 0; i < px.length; i++) {
				// Little-endian 16-bit pixel: bytes 0x1F, 0xF8 give v = 0xF81F.
				int v = (b.get() & 0xFF) | (b.get() & 0xFF) << 8;
				// Each 5- or 6-bit field is moved to the top of its 8-bit channel with the low
				// bits left zero, so 0xF81F becomes 0xFFF800F8 and white 0xFFFF becomes
				// 0xFFF8FCF8, which the picture test's > 0xD0 check still accepts.
				px[i] = 0xFF000000 | (v >> 11) << 19 | ((v >> 5) & 0x3F) << 10 | (v & 0x1F) << 3;
			}
			// Stride is the width, since the rows were filled back to back.
			setPixels(px, 0, real.getWidth(), 0, 0, real.getWidth(), real.getHeight());
		}
	}

	/** Records what P2PDev reports, and ends playback on the camera's end record as ActivityLiveView does. */
	static class Listener implements IAVListener, IRecvIOCtrlListener {
		/**
		 * Each entry is {info code, a1, a2}.
		 */
		final List<int[]> infos = new CopyOnWriteArrayList<>();
		final List<Bitmap> frames = new CopyOnWriteArrayList<>();
		final List<Object[]> ioctrl = new CopyOnWriteArrayList<>();

		public void updateAVInfo(int info, Object ctx, int a1, int a2) {
			infos.add(new int[] { info, a1, a2 });
		}

		public void updateAVInfo2(int info, Object ctx, int a1, int a2) {
			infos.add(new int[] { info, a1, a2 });
		}

		public void updateVFrame(Bitmap bmp, Object ctx) {
			frames.add(bmp);
		}

		public void onRecvIOCtrlData(int type, Object ctx, byte[] data) {
			// A null payload is stored as an empty array, so reply() returns null only when no
			// reply of that type came.
			ioctrl.add(new Object[] { type, data == null ? new byte[0] : data });
			// A type 8 reply whose first byte is 4 is the end record; the context is taken to be
			// the reporting P2PDev.
			if (type == 8 && data[0] == 4)
				((P2PDev) ctx).setPlaybackEnd(true);
		}

		int index(int code) { // of the first report of this code, -1 if none
			for (int i = 0; i < infos.size(); i++)
				if (infos.get(i)[0] == code)
					return i;
			return -1;
		}

		/**
		 * Needs all three values to match, e.g. has(STATUS_INFO_AV_RESOLUTION, 320, 240).
		 */
		boolean has(int code, int a1, int a2) {
			return infos.stream().anyMatch(i -> i[0] == code && i[1] == a1 && i[2] == a2);
		}

		byte[] reply(int type) { // the first of this type
			return ioctrl.stream().filter(r -> (Integer) r[0] == type).map(r -> (byte[]) r[1]).findFirst().orElse(null);
		}

		/**
		 * reduce keeps the later element each time, leaving the last reply of the type.
		 */
		byte[] lastReply(int type) {
			return ioctrl.stream().filter(r -> (Integer) r[0] == type).map(r -> (byte[]) r[1]).reduce((a, b) -> b).orElse(null);
		}
	}

	/**
	 * Everything started here is recorded so tearDown can stop it even when a test fails.
	 */
	final List<StandInCamera> cams = new ArrayList<>();
	final List<P2PDev> devs = new ArrayList<>();
	final Listener l = new Listener();

	@BeforeClass
	public static void initLibrary() {
		// Runs once, before any P2PDev is made in this class.
		P2PDev.initAll();
	}

	@After
	public void tearDown() {
		for (P2PDev d : devs)
			d.stopConn(false);
		for (StandInCamera c : cams)
			c.stop();
		System.clearProperty("pppp.devices");
	}

	/**
	 * Polls every 20 ms for up to 10 s and fails with an AssertionError naming what was awaited.
	 */
	static void await(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	StandInCamera camera(String did, String model) throws Exception {
		// Started on port 0, so the map below uses the port read back from getPort().
		StandInCamera cam = new StandInCamera(did, PWD, model).start(0);
		cams.add(cam);
		StringBuilder map = new StringBuilder();
		for (StandInCamera c : cams)
			map.append(map.length() > 0 ? "," : "").append(c.getDID()).append("=127.0.0.1:").append(c.getPort());
		System.setProperty("pppp.devices", map.toString());
		return cam;
	}

	/**
	 * Returns before the link is up; results arrive only through the listener.
	 */
	P2PDev connect(String did, String pwd, Listener listener) {
		P2PDev dev = new P2PDev();
		devs.add(dev);
		dev.setDev_id1(did);
		dev.assembleUID();
		dev.setView_pwd(pwd);
		dev.setNetworkAvailable(true);
		// Listeners are registered before startConn so the first reports are recorded.
		dev.regAVListener(listener);
		dev.regRecvIOCtrlListener(listener);
		dev.startConn(0);
		return dev;
	}

	P2PDev connected(String did, String model) throws Exception {
		camera(did, model);
		P2PDev dev = connect(did, PWD, l);
		// The model name matching shows the device info reply has been handled.
		await("device info", () -> dev.getModelHelper().getModeName().equals(model));
		return dev;
	}

	@Test
	public void connectAuthorizesAndReportsFailures() throws Exception {
		StandInCamera cam = camera(DID, "WAPP-CS");
		P2PDev dev = connect(DID, PWD, l);
		await("5009", () -> l.index(P2PDev.CONN_INFO_CONNECTED) >= 0);
		// The connecting report must come before the connected one.
		assertTrue(l.index(P2PDev.CONN_INFO_CONNECTING) >= 0 && l.index(P2PDev.CONN_INFO_CONNECTING) < l.index(P2PDev.CONN_INFO_CONNECTED));
		assertTrue(dev.isAuthorized());
		assertTrue(dev.isConnected());
		await("model", () -> dev.getModelHelper().getModel() == ModelHelper.DEV_MODE_WAPPCS);
		// The camera receives a type 17 request after connecting.
		assertNotNull(cam.waitForIOCtrl(17, 5000));
		assertEquals(0, dev.stopConn(false));
		assertFalse(dev.isConnected());

		// Three separate listeners keep each failing connection's reports apart.
		Listener wrong = new Listener(), unknown = new Listener(), bad = new Listener();
		P2PDev d2 = connect(DID, "wrong", wrong);
		connect("CAMT-000009-ZZZZZ", PWD, unknown);
		connect("1234", PWD, bad);
		await("5004", () -> wrong.index(P2PDev.CONN_INFO_CONNECT_WRONG_PWD) >= 0);
		assertFalse(d2.isAuthorized());
		// An unknown DID fails with -6 as the first extra value.
		await("5005, device not online", () -> unknown.has(P2PDev.CONN_INFO_CONNECT_FAIL, -6, 0));
		await("5003", () -> bad.index(P2PDev.CONN_INFO_CONNECT_WRONG_DID) >= 0);
		await("the refused session closed", () -> !d2.isConnected());
		assertEquals(P2PDev.CONN_INFO_CONNECT_WRONG_PWD, d2.m_nConnInfo);
		// The refused session ends with the wrong-password state kept and no session-closed
		// report.
		assertEquals(-1, wrong.index(P2PDev.CONN_INFO_SESSION_CLOSED));
	}

	@Test
	public void streamStartGivesUpOnACameraThatNeverAnswersTheAuth() throws Exception {
		// A bare PPPP endpoint accepts one link on a background thread and never replies, so the
		// stream's auth step gets no answer.
		PPPP_Device silent = new PPPP_Device(DID, 0); // takes the session and says nothing
		List<PPPP_Link> links = new CopyOnWriteArrayList<>();
		new Thread(() -> {
			try {
				links.add(silent.accept(5000));
			} catch (IOException e) {
			}
		}).start();
		System.setProperty("pppp.devices", DID + "=127.0.0.1:" + silent.getPort());
		try {
			P2PDev dev = connect(DID, PWD, l);
			await("session", () -> dev.isConnected());
			// Reports counted before startAV, so only new ones are looked at below.
			int before = l.infos.size();
			dev.startAV(P2PDev.AV_TYPE_REALAV, 0, 0, false, 0);
			// Allows 20 s, longer than await's 10 s, for the stream start to give up.
			long end = System.currentTimeMillis() + 20000;
			while (l.infos.size() == before && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue("no report after the wait for the auth", l.infos.size() > before);
			// The first new report after giving up is a connecting report.
			assertEquals(P2PDev.CONN_INFO_CONNECTING, l.infos.get(before)[0]);
		} finally {
			silent.close();
			for (PPPP_Link link : links)
				if (link != null)
					link.close();
		}
	}

	@Test
	public void liveViewAudioIntercomAndOnePicture() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Every PCM byte written to an AudioTrack is collected for comparison.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				for (int i = 0; i < len; i++)
					b[off + i] = (byte) (i + 1);
				return len;
			}
		});
		// the camera's first two audio frames, of four ADPCM blocks each, as they should play
		CameraMedia.AdpcmEncoder enc = new CameraMedia.AdpcmEncoder();
		// Two frames of four ADPCM blocks each are eight blocks of 640 decoded bytes, 5120 bytes
		// in all.
		byte[] expected = new byte[8 * 640], block = new byte[640];
		// The decoder is reset before decoding so the expected PCM starts from the same state as
		// the playback.
		AdpcmCodec.resetDecoder(0, 0);
		for (int b = 0; b < 8; b++) {
			AdpcmCodec.decode(enc.nextFrame(), CameraMedia.ADPCM_FRAME_BYTES, block);
			System.arraycopy(block, 0, expected, b * 640, 640);
		}
		P2PDev dev = connected(DID, "WAPP-CS");
		StandInCamera cam = cams.get(0);
		// Four blocks a frame, to match the eight-block expectation above.
		cam.setAdpcmBlocks(4);

		// A single picture is taken before any live stream is started.
		assertEquals(0, dev.startGetOnePicFromRealStream());
		await("one picture", () -> dev.getSnapshot() != null && !l.frames.isEmpty());
		assertEquals(320, l.frames.get(0).getWidth());
		int px = l.frames.get(0).getPixel(4, 4); // the camera's picture starts with a white bar
		// Both the blue and green channels must be near full.
		assertTrue(Integer.toHexString(px), (px & 0xFF) > 0xD0 && (px >> 8 & 0xFF) > 0xD0);
		dev.stopGetOnePicFromRealStream();

		dev.startAV(P2PDev.AV_TYPE_REALAV, 0, 0, true, 0);
		await("5112 with the stream's size", () -> l.has(P2PDev.STATUS_INFO_AV_RESOLUTION, 320, 240));
		await("frames", () -> l.frames.size() > 5);
		assertEquals(240, l.frames.get(l.frames.size() - 1).getHeight());
		// First waits for any non-silent sample, then for enough bytes to compare.
		await("camera's audio played", () -> {
			byte[] pcm = played.toByteArray();
			for (byte b : pcm)
				if (b != 0)
					return true;
			return false;
		});
		await("two audio frames", () -> played.size() >= expected.length);
		// Only the first 5120 bytes are compared, since playback keeps adding more.
		assertArrayEquals(expected, Arrays.copyOf(played.toByteArray(), expected.length));

		assertTrue(dev.intercomStart() > 0);
		// Starting the intercom sends the camera a type 19 request.
		assertNotNull(cam.waitForIOCtrl(19, 5000));
		await("intercom PCM", () -> cam.getIntercomPcm().length >= 640);
		assertEquals(1, cam.getIntercomPcm()[0]);
		dev.intercomStop();
		dev.stopAV();
		// Stopping the stream sends the camera a type 2 request.
		assertNotNull(cam.waitForIOCtrl(2, 5000));
	}

	@Test
	public void playbackFramesThenEnd() throws Exception {
		P2PDev dev = connected(DID, "WAPP-CS");
		long timeMs = 1700000000000L;
		// The timestamp is passed in milliseconds here; the download test passes seconds.
		dev.startAV(P2PDev.AV_TYPE_PLAYBACK, 0, timeMs, false, 0);
		// Ends when the Listener has seen the end record and marked playback ended.
		await("5211", () -> l.index(P2PDev.OM_IOCTRL_RECORD_PLAY_END) >= 0);
		assertTrue(l.frames.size() >= 10);
		byte[] req = cams.get(0).waitForIOCtrl(7, 1000).data;
		// The type 7 request carries 0 at offset 4 for playback.
		assertEquals(0, Packet.byteArrayToInt_Little(req, 4));
		// The first type 8 reply starts with 0 and the last with the end record's 4.
		assertEquals(0, l.reply(8)[0]);
		assertEquals(4, l.lastReply(8)[0]);
		dev.stopAV();
	}

	@Test
	public void downloadWritesTheFileAndRenamesIt() throws Exception {
		P2PDev dev = connected(DID, "WAPP-CS");
		long timeSec = 1700000000L;
		// The storage directory exists already after connecting.
		assertTrue(new File(dev.getStoragePath()).isDirectory()); // record/000001, made with its parent
		File done = new File(dev.getStoragePath(), dev.parseVideoName(timeSec) + dev.getVideoSubName());
		// Removed first so a file left by an earlier run cannot satisfy the wait.
		done.delete();
		dev.startAV(P2PDev.AV_TYPE_DOWNLOAD, 0, timeSec, false, 0);
		await("download result", () -> {
			byte[] r = l.lastReply(8);
			// Done when the last type 8 reply has first byte 20 and a zero int at offset 8, and
			// the final file exists.
			return r != null && r[0] == 20 && Packet.byteArrayToInt_Little(r, 8) == 0 && done.exists();
		});
		// The type 7 request carries 16 at offset 4 for a download.
		assertEquals(16, Packet.byteArrayToInt_Little(cams.get(0).waitForIOCtrl(7, 1000).data, 4));
		assertTrue(Files.size(done.toPath()) > 10000);
		// The .tmp name used while writing is gone after the rename.
		assertFalse(new File(dev.getStoragePath(), dev.parseVideoName(timeSec) + ".tmp").exists());
	}

	@Test
	public void ioctrlCommandsReachTheCameraAndRepliesTheListener() throws Exception {
		P2PDev dev = connected(DID, "WAPP-CS");
		StandInCamera cam = cams.get(0);
		// {reply type, result of the send}
		int[][] sent = {
				{ 163, dev.sendIOCtrl_fetchMotionMaskStatus() },
				{ 161, dev.sendIOCtrl_setMotionMaskBits(0b1011, 30) },
				{ 115, dev.sendIOCtrl_fetchTimeStampStatus() },
				{ 113, dev.sendIOCtrl_setTimeStampFeatures(true, 8, 0, 60, 1) },
				{ 181, dev.sendIOCtrl_fetchSensorList() },
				{ 189, dev.sendIOCtrl_fetchArmSetting() },
				{ 187, dev.sendIOCtrl_ArmSetting(true, "1234") },
				{ 22, dev.sendIOCtrl_outer(21, Arrays.copyOf(PWD.getBytes(), 64), 64) } };
		// Each send must return a positive result and be answered with the paired reply type.
		for (int[] s : sent) {
			assertTrue("send for " + s[0], s[1] > 0);
			await("reply " + s[0], () -> l.reply(s[0]) != null);
		}
		// The mask bits 0b1011 reach the camera as 11 at offset 0.
		assertEquals(11, Packet.byteArrayToInt_Little(cam.waitForIOCtrl(160, 1000).data, 0));
		assertEquals(1, dev.getAmarmStatus());
		// The arm password sits at bytes 4 to 8 of the type 186 request.
		assertEquals("1234", new String(cam.waitForIOCtrl(186, 1000).data, 4, 4));
		assertEquals(0, l.reply(22)[0]);

		dev.sendIOCtrl_SirenSetting(3, 2);
		dev.sendIOCtrl_on_off(false, (byte) 1, (byte) 2);
		dev.sendIOCtrl_PTAction(6);
		dev.changeDateTime();
		dev.sendIOCtrl_chgCamIndex(1, true);
		dev.manuRecStart();
		// The commands below have no reply to wait for, so the camera's received requests are
		// checked instead.
		assertEquals(1, cam.waitForIOCtrl(13, 5000).data[0]);
		assertEquals(2, cam.waitForIOCtrl(15, 5000).data[0]);
		assertArrayEquals(new byte[] { 6, 4, 0, 0, 0, 0, 0, 0 }, cam.waitForIOCtrl(9, 5000).data);
		assertEquals(6, l.reply(9)[0]);
		assertEquals(8, cam.waitForIOCtrl(53, 5000).data.length);
		assertEquals(1, Packet.byteArrayToInt_Little(cam.waitForIOCtrl(3, 5000).data, 0));
		assertNotNull(cam.waitForIOCtrl(41, 5000));
		// Both the arm setting and the siren setting go out as type 186, so two are expected.
		await("siren", () -> cam.getReceived().stream().filter(r -> r.type == 186).count() == 2);

		// refused before the wire: not for this model, or not connected
		assertEquals(P2PDev.ER_ANDROID_CMD_NOTSUPPORT, dev.sendIOCtrl_fetchDoorLockSetting());
		assertEquals(P2PDev.ER_ANDROID_CMD_NOTSUPPORT, dev.sendIOCtrl_toggleMelodyTrack());
		assertEquals(P2PDev.ER_ANDROID_CMD_NOTSUPPORT, dev.sendIOCtrl_enableOneLockMode(true));
		// A device never connected refuses before sending.
		assertEquals(P2PDev.ER_ANDROID_NULL, new P2PDev().sendIOCtrl_fetchArmSetting());
	}

	@Test
	public void doorPhoneCommands() throws Exception {
		// The door-phone model accepts the door-lock commands that WAPP-CS refuses.
		P2PDev dev = connected(DOOR_DID, "GMAPP3E");
		StandInCamera cam = cams.get(0);
		assertTrue(dev.sendIOCtrl_fetchDoorLockSetting() > 0);
		assertTrue(dev.sendIOCtrl_unlockDoor(2, "frontkey".getBytes()) > 0);
		assertTrue(dev.sendIOCtrl_toggleMelodyTrack() > 0);
		dev.sendIOCtrl_enableOneLockMode(true);
		dev.sendIOCtrl_enableOutdoorBell(true);
		dev.sendIOCtrl_toggleMelodyVolume();
		await("replies", () -> l.reply(157) != null && l.reply(143) != null && l.reply(155) != null);
		assertEquals(1, l.reply(143)[2]);
		// The key is carried at bytes 8 to 16 of the type 142 request.
		assertEquals("frontkey", new String(cam.waitForIOCtrl(142, 1000).data, 8, 8));
		assertEquals(1, cam.waitForIOCtrl(158, 5000).data[0]);
		assertEquals(1, cam.waitForIOCtrl(159, 5000).data[1]);
		assertEquals(3, cam.waitForIOCtrl(73, 5000).data[0]);
		// A 17-byte key is rejected as invalid before sending.
		assertEquals(P2PDev.ER_ANDROID_CMD_INVALID, dev.sendIOCtrl_unlockDoor(1, new byte[17]));
		assertEquals(P2PDev.ER_ANDROID_CMD_NOTSUPPORT, dev.sendIOCtrl_fetchMotionMaskStatus());
	}
}
