/*
 * Drives IPCamControlActivity under Robolectric with a Cam that records its stream and audio calls
 * instead of making them. setUp registers that camera in the static WHS.ms_devs and fills
 * WHS.mItemsList with the camera's item and three others. It also swaps WHS's private static
 * handler by reflection, so each message sent to WHS is stored in toWhs as "what:obj". open()
 * launches the activity for the camera, and lastCommand() reads the newest message 51 as a
 * controlItem command. The tests check the group list and its buttons, the stream across the
 * lifecycle, Monitor callbacks, video sizing, and TouchedView frames and touches.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.R;
import com.velvalia.liveview.TouchedView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** IPCamControlActivity with a camera whose stream calls are only recorded, and its Monitor / TouchedView listeners. */
@RunWith(RobolectricTestRunner.class)
public class IPCamControlActivityTest {
	/**
	 * Overrides only the four stream and audio calls, appending each name to calls so that tests
	 * can check their order; every other P2PDev method runs as inherited.
	 */
	static class Cam extends P2PDev {
		final List<String> calls = new ArrayList<String>();
		@Override public void startAV(int avType, int camIndex, long playTimeUTC, boolean bSndVideo, int nMode) { calls.add("startAV"); }
		@Override public int stopAV() { calls.add("stopAV"); return 0; }
		@Override public int audioStart() { calls.add("audioStart"); return 0; }
		@Override public int audioStop() { calls.add("audioStop"); return 0; }
	}

	/**
	 * JUnit makes a new test object for each test, so each test starts with an empty calls list.
	 */
	private final Cam cam = new Cam();
	/** what:obj of every message sent to WHS's handler */
	private final List<String> toWhs = new ArrayList<String>();

	/**
	 * The bind is derived from the id, so item "2" gets bind "b2", which the first test finds in
	 * the sent command; busname is the same for every item.
	 */
	private static ItemModel item(String id, String did, String parent, String model, String name) {
		ItemModel m = new ItemModel();
		m.id = id; m.did = did; m.parent = parent; m.fullmodelno = model; m.name = name; m.bind = "b" + id; m.busname = "zigbee";
		return m;
	}

	@Before
	public void setUp() throws Exception {
		// This did matches item 1's did and the "did" extra in open(). With item 1 removed, the
		// list comes out empty (see aCameraMissingFromTheTreeHasAnEmptyList).
		cam.setDev_id1("CAM-000001-ABCDE");
		WHS.ms_devs.add(cam);
		WHS.mItemsList.add(item("1", "CAM-000001-ABCDE", "g1", "IPCAM", "Camera"));
		// Items 2 and 4 share the camera's parent "g1" and item 3 is under "g2". The list shows
		// exactly 2 rows, Front door then Lamp, so it holds the other items of the camera's group
		// and not the camera.
		WHS.mItemsList.add(item("2", null, "g1", "JSW-DoorBell-B099", "Front door"));
		WHS.mItemsList.add(item("3", null, "g2", "JSW-Siren-B001", "Other group"));
		WHS.mItemsList.add(item("4", null, "g1", "JSW-Slot-B084", "Lamp"));
		// mHandler is private and static, so it is set by reflection with a null target.
		Field f = WHS.class.getDeclaredField("mHandler");
		f.setAccessible(true);
		// The handler runs on the main looper, so a message reaches toWhs only after the main
		// looper is idled, which lastCommand does first.
		f.set(null, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				toWhs.add(msg.what + ":" + msg.obj);
			}
		});
	}

	@After
	public void tearDown() {
		// Both lists are static in WHS, so devices and items would pile up across tests if they
		// were not cleared.
		WHS.ms_devs.clear();
		WHS.mItemsList.clear();
	}

	private ActivityController<IPCamControlActivity> open() {
		Intent i = new Intent().putExtra("did", "CAM-000001-ABCDE").putExtra("passwd", "123456");
		// setup() runs create, start and resume; idling afterwards delivers whatever was posted to
		// the main looper during start-up, before any view is read.
		ActivityController<IPCamControlActivity> c = Robolectric.buildActivity(IPCamControlActivity.class, i).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/**
	 * Takes the newest toWhs entry, which must start with "51:". The three prefix characters are
	 * cut off and the rest is parsed as JSON whose method is controlItem, and its param object is
	 * returned. If nothing arrived, get(-1) throws.
	 */
	private JSONObject lastCommand() throws Exception {
		ShadowLooper.idleMainLooper();
		String last = toWhs.get(toWhs.size() - 1);
		// The message itself is the assertion text, so a failure shows what was actually sent.
		assertTrue(last, last.startsWith("51:"));
		JSONObject cmd = new JSONObject(last.substring(3));
		assertEquals("controlItem", cmd.getString("method"));
		return cmd.getJSONObject("param");
	}

	@Test
	public void groupItemsSendOnOffAndOpenTheirPanels() throws Exception {
		IPCamControlActivity a = open().get();
		ListView list = a.findViewById(9003);
		// populateItems makes the ListView create its row views without a layout pass, so
		// getChildAt returns real rows.
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		View door = list.getChildAt(0);
		assertEquals("Front door", ((TextView) door.findViewById(R.id.recv_item_name)).getText().toString());

		// control1 sends value On and control2 sends Off, each with the row item's id, bind and
		// busname.
		door.findViewById(R.id.recv_item_control1).performClick();
		JSONObject p = lastCommand();
		assertEquals("2", p.getString("id"));
		assertEquals("On", p.getString("value"));
		assertEquals("b2", p.getString("bind"));
		assertEquals("zigbee", p.getString("busname"));
		door.findViewById(R.id.recv_item_control2).performClick();
		assertEquals("Off", lastCommand().getString("value"));

		// a row's name opens the item's panel, whose buttons send the same commands
		door.findViewById(R.id.recv_item_name).performClick();
		a.findViewById(R.id.on).performClick();
		assertEquals("On", lastCommand().getString("value"));
		a.findViewById(R.id.exit).performClick();
		// After exit the panel's views are gone, so R.id.on is no longer found.
		assertNull(a.findViewById(R.id.on));

		// Row 1 is Lamp (id 4); its panel's close button sends Off, just as on sends On.
		list.getChildAt(1).findViewById(R.id.recv_item_name).performClick();
		a.findViewById(R.id.close).performClick();
		p = lastCommand();
		assertEquals("4", p.getString("id"));
		assertEquals("Off", p.getString("value"));
	}

	@Test
	public void aCameraMissingFromTheTreeHasAnEmptyList() {
		// The other items still carry parent "g1", yet the list is empty without the camera's
		// item.
		WHS.mItemsList.remove(0);	// the camera's own item
		ListView list = open().get().findViewById(9003);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void streamAndSoundFollowTheScreenAndMonitorStatesReachIt() {
		ActivityController<IPCamControlActivity> c = open();
		IPCamControlActivity a = c.get();
		assertTrue(cam.calls.contains("startAV"));
		// Every log line under the activity's TAG is scanned, and none may contain the "123456"
		// password extra.
		assertTrue(ShadowLog.getLogsForTag(IPCamControlActivity.TAG).stream().noneMatch(l -> l.msg.contains("123456")));	// not the password
		assertEquals("audioStart", cam.calls.get(cam.calls.size() - 1));
		// Pause and stop make audioStop the newest call, and restart, start and resume make
		// audioStart newest again.
		c.pause().stop();
		assertEquals("audioStop", cam.calls.get(cam.calls.size() - 1));
		c.restart().start().resume();
		assertEquals("audioStart", cam.calls.get(cam.calls.size() - 1));

		// Monitor is built directly over the activity; after each callback the test idles the main
		// looper before reading the view.
		Monitor monitor = new Monitor(a, null);
		View rec = a.findViewById(8999);
		// Status value 1 shows view 8999 and 0 hides it as INVISIBLE, not GONE.
		monitor.updateAVInfo2(P2PDev.STATUS_INFO_REMOTE_RECORDING, cam, 0, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, rec.getVisibility());
		monitor.updateAVInfo2(P2PDev.STATUS_INFO_REMOTE_RECORDING, cam, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, rec.getVisibility());

		// A wrong-password connect info leads to a toast, a finishing activity and a stopAV call.
		monitor.updateAVInfo(P2PDev.CONN_INFO_CONNECT_WRONG_PWD, cam, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertTrue(cam.calls.contains("stopAV"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")	// 1080 x 1920 px
	public void portraitVideoFitsTheScreenWidth() {
		IPCamControlActivity a = open().get();
		View video = a.findViewById(9001);
		assertEquals(1080, video.getLayoutParams().width);
		assertEquals(810, video.getLayoutParams().height);
	}

	@Test
	public void backStopsTheStream() {
		IPCamControlActivity a = open().get();
		// Clicking view 9000 both finishes the activity and stops the stream.
		a.findViewById(9000).performClick();
		assertTrue(a.isFinishing());
		assertTrue(cam.calls.contains("stopAV"));
	}

	@Test
	public void touchedViewShowsTheFramesItIsGiven() throws Exception {
		IPCamControlActivity a = open().get();
		TouchedView view = a.findViewById(9001);
		final Bitmap f1 = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		final Bitmap f2 = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		// The first frame is delivered from another thread. join and then idle let anything it
		// posted run before the view is checked.
		Thread camThread = new Thread(() -> view.updateVFrame(f1, cam));
		camThread.start();
		camThread.join();
		ShadowLooper.idleMainLooper();
		// The very Bitmap handed in is kept, and the drawable shows its 64 px width.
		assertSame(f1, view.getLastFrame());
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		// A second frame, given on the main thread, replaces the first and its 32 px width is
		// shown.
		view.updateVFrame(f2, cam);
		ShadowLooper.idleMainLooper();
		assertSame(f2, view.getLastFrame());
		assertEquals(32, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		// the screen lets the camera go (the last frame stays shown), then a swipe arrives
		view.deattachCamera();
		// A down at x=10 and an up at x=300 make a 290 px horizontal move, which the view still
		// consumes after deattachCamera.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 10, 0)));
	}

	@Test
	public void aPinchedZoomStaysWhenTheSecondFingerLifts() {
		TouchedView view = open().get().findViewById(9001);
		view.updateVFrame(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), cam);	// fitted to the view below scale 1
		ShadowLooper.idleMainLooper();
		// mapRadius(1) reads the matrix's current scale, the fitted scale for a 640×480 frame.
		float fit = view.mMatrix.mapRadius(1);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The fingers start 50 px apart (100 and 150) and move to 150 px apart (100 and 250): 150
		// / 50 = 3, so the scale becomes 3 × fit.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN, 150));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 250));
		float zoomed = view.mMatrix.mapRadius(1);
		assertEquals(3 * fit, zoomed, 0.001f);
		// Lifting the second finger must leave that scale unchanged.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP, 250));
		assertEquals(zoomed, view.mMatrix.mapRadius(1), 0.001f);
	}

	/** The first finger at (100, 100), the second at (x, 100); the action is the second finger's. */
	private static MotionEvent twoFingers(int action, float x) {
		// Pointer 0 keeps the default id 0 and pointer 1 gets id 1.
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		p[1].id = 1;
		c[0].x = 100;
		c[1].x = x;
		c[0].y = c[1].y = 100;
		// The action carries pointer index 1 in its index bits, so POINTER_DOWN and POINTER_UP
		// refer to the second finger. The 1, 1 arguments are the x and y precisions.
		return MotionEvent.obtain(0, 0, action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
