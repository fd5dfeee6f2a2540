package com.fenbevel.ceres.whs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garvivex.utils.StarxCheckApkUpgrade;
import com.garvivex.utils.StarxNetworkUtil;
import com.velvalia.app02shc.CommonUtilities;
import com.velvalia.app02shc.MainHelper;
import com.velvalia.app02shc.R;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.DatabaseHelper;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.model.ModelHelper;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;

import java.util.List;

/**
 * Main screen: the Cordova web page and the state the other screens read.
 */
public class WHS extends CordovaActivity {
	public static String TAG = "WHS-Ceres";
	/** Gateway commands are AES-encrypted (P2PGateway sends the key and upgrade commands only then). */
	public static final boolean AES_ENABLE = true;
	/** Set when the gateway's auth has to wait for the password typed on the page's gesture lock. */
	public static volatile boolean mPreConnectGateway = false;
	public static volatile String mGestruePwInput = null;

	// ---- State and helpers of the camera screens (IPCamControlActivity, ActivityLiveView, ActivityWizard) ----
	/** The cameras (rows of TabCameras); ActivityLiveView's extra "index" points into this list. */
	public static List<P2PDev> ms_devs = new ArrayList<P2PDev>();
	/** The gateway's device tree: cameras and the sensors grouped with them. */
	public static ArrayList<ItemModel> mItemsList = new ArrayList<ItemModel>();
	/** Set when the app went to the background; CheckPinlockActivity clears it on return. */
	public static boolean mAppRunInBackground = false;
	/** Stream type of ActivityLiveView: 1 live, 2 playback (set before opening it). */
	public static int m_LiveViewType = 1;
	/** PTZ menu of ActivityLiveView: 0, 1 or 2; any other value shows none. */
	public static int i_PT_type = -1;
	/** Screen's short and long side, and the portrait video box, in px. */
	public static int ms_nWidth = 0, ms_nHeight = 0;
	public static int ms_nWidthVideo = 0, ms_nHeightVideo = 0;
	public static boolean isEnteringStatusPage = false;
	public static boolean b_onRegistered = false;
	/** ActivityLiveView runs the setup steps of a camera the wizard added. */
	public static boolean b_Wizaer_runing = false;
	public static boolean mRunLvieView = false;
	public static boolean m_bFromEventNotify = false;
	/** ActivityWizard: 0 leave at once, 1 first step, 2 start the scan, 3 running / left. */
	public static int i_WiFi_Wizard_run = 0;
	public static boolean b_Run_Wizard = false;
	public static boolean b_Run_Wizard_exit = false;
	public static boolean b_Wizard_connect = false;
	/** The camera hotspot the wizard joined. */
	public static String wizard_mSSID = null, wizard_mBSSID = null;
	/** The phone's network before the wizard joined the camera's hotspot. */
	public static int save_getNetworkId = -1;
	/** The camera whose recording ActivityLiveView plays back. */
	public static P2PDev save_mCurrentCam = null;
	public static ProgressDialog wait_dialog = null;
	/** The wizard's scanning animation. */
	public static AnimationDrawable animation = null;
	/** A camera the wizard added gets the factory view password; the setup step changes it. */
	private static final String WIZARD_CAMERA_PWD = "123456";
	private static Context ms_appContext = null;

	/** The camera with this DID, or null. */
	public static P2PDev getP2PDevFromDid(String did) {
		for (P2PDev dev : ms_devs) {
			if (dev.getDev_id1().equals(did))
				return dev;
		}
		return null;
	}

	public static boolean isPortrait() {
		return Resources.getSystem().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Starts connecting every camera that is not connected (a running connect retries at once). */
	public static void reconnAllDevices0() {
		for (P2PDev dev : ms_devs) {
			if (!dev.isConnected())
				dev.startConn(0);
		}
	}

	/** Puts the phone back on the network it used before the camera's hotspot. */
	public static void connect_save_SSID2() {
		WifiManager wm = (WifiManager) ms_appContext.getSystemService(Context.WIFI_SERVICE);
		if (save_getNetworkId >= 0) {
			wm.enableNetwork(save_getNetworkId, true);
			wm.reconnect();
		}
	}

	/**
	 * Called by ActivityWizard (on its worker thread) with the camera's DID in ActivityWizard.str_did:
	 * adds the camera to TabCameras and ms_devs unless known, connects it and opens its live view,
	 * which runs the setup steps on ActivityLiveView.wizard_curCamera.
	 */
	public static void Live_View() {
		final String did = ActivityWizard.str_did;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				P2PDev cam = getP2PDevFromDid(did);
				if (cam == null) {
					cam = new P2PDev();
					cam.setDev_id1(did);
					cam.setView_pwd(WIZARD_CAMERA_PWD);
					cam.setCam_name(wizard_mSSID);
					cam.set_id(DatabaseHelper.addCamera(ms_appContext, did, WIZARD_CAMERA_PWD, wizard_mSSID));
					cam.assembleUID();
					ms_devs.add(cam);
				}
				cam.startConn(0);
				ActivityLiveView.wizard_curCamera = cam;
				mRunLvieView = true;
				Intent intent = new Intent(ms_appContext, ActivityLiveView.class);
				intent.putExtra("index", ms_devs.indexOf(cam));
				intent.putExtra("LiveViewType", 1);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ms_appContext.startActivity(intent);
			}
		});
	}
	// ---- end of the camera screens' state ----

	private static Handler mHandler;
	private static boolean ms_bP2PInit = false;
	/** On the app-upgrade server: the newest app's version file and its APK. */
	private static final String APK_VERSION_FILE = "WHS.json", APK_FILE = "WHS.apk";

	public static Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ms_appContext = getApplicationContext();
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				onHandlerMessage(msg);
			}
		};
		loadUrl(launchUrl);

		// the P2P library once for the process, then the stored cameras connect
		if (!ms_bP2PInit) {
			P2PDev.initAll();
			ms_bP2PInit = true;
		}
		if (ms_devs.isEmpty())
			ms_devs.addAll(DatabaseHelper.getCameras(this));
		for (P2PDev dev : ms_devs)
			dev.setNetworkAvailable(true);
		reconnAllDevices0();
		measureScreen();

		// a crash's stack trace left from the last run, push registration with the cameras' DIDs, and the app-upgrade check
		MainHelper helper = new MainHelper(this);
		helper.reportBug(this);
		ArrayList<String> dids = new ArrayList<String>();
		for (P2PDev dev : ms_devs)
			dids.add(dev.getDev_id1());
		helper.regGCM(System.getProperty("whs.push.url", CommonUtilities.SERVER_URL), dids);
		new StarxCheckApkUpgrade(this, this, getPackageName(), System.getProperty("whs.upgrade.url", ProjectDefineValue.getFwServerUrl()),
				APK_VERSION_FILE, APK_FILE).startCheckUpgrade();

		// opened from a push notification: that camera's live view
		P2PDev notified = getIntent().getStringExtra("did") == null ? null : getP2PDevFromDid(getIntent().getStringExtra("did"));
		if (notified != null)
			openLiveView(notified, 1, 0, true);
	}

	private void onHandlerMessage(Message msg) {
		Log.v(TAG, "handler what=" + msg.what);
		try {
			switch (msg.what) {
			case 0:		// gateway status line
				toPage("onGatewayState", "status", (String) msg.obj);
				break;
			case 1:		// connect_gateway {did, password}
				JSONObject conn = (JSONObject) msg.obj;
				connectGateway(conn.getString("did"), conn.getString("password"));
				break;
			case 2:		// the gateway's session ended
				toPage("onGatewayState", "disconnected", (String) msg.obj);
				break;
			case 4:		// addgateway {did, password}
				JSONObject add = (JSONObject) msg.obj;
				storeGateway(add.getString("did"), null, null, add.getString("password"));
				break;
			case 5:		// one connect mode failed, arg1 is the P2P error code
				toPage("onGatewayState", "connect_fail", String.valueOf(msg.arg1));
				break;
			case 6:		// connected: start receiving
				if (mGateway != null) {
					mGateway.do_loop();
					toPage("onGatewayState", "connected", (String) msg.obj);
				}
				break;
			case 7:		// reconnect (the page's reconnect_gateway, or a session that stayed silent)
				if (mGateway != null) {
					mGateway.disconnect();
					mGateway.clearP2pCount();
					mGateway.start_to_connect();
				}
				break;
			case 8:		// auth OK
				toPage("onGatewayState", "auth_ok", mGateway == null ? "" : mGateway.mGatewayDID);
				loadDeviceTree();
				if (mGateway != null)
					checkAesKey(mGateway.mGatewayDID);
				break;
			case 9:		// wrong password
				toPage("onGatewayState", "auth_fail", (String) msg.obj);
				break;
			case 10:	// alarm pushed by the gateway
				toPage("onAlarm", (String) msg.obj);
				break;
			case 101:	// item status pushed by the gateway
				toPage("onItemStatus", (String) msg.obj);
				break;
			case 11:	// opencamera {did, passwd}
				openCamera((String) msg.obj);
				break;
			case 12:	// closecamera
				finishActivity(REQ_CAMERA);
				break;
			case 13:	// enter_advanced_setting: the camera's DID
				advancedSetting(String.valueOf(msg.obj));
				break;
			case 17:	// PinlockSetup
				CheckPinlockActivity.setPinlockEnabled(this, true);
				break;
			case 19:	// PinlockChangeState "on" / "off"
				CheckPinlockActivity.setPinlockEnabled(this, "on".equalsIgnoreCase((String) msg.obj) || "true".equalsIgnoreCase((String) msg.obj));
				break;
			case 21:	// opencamerarecord {did, time}
				openCameraRecord((String) msg.obj);
				break;
			case 81:	// the gateway's answer to the new AES key
				aesKeySaved((String) msg.obj);
				break;
			case 14:	// the page's gesture lock was unlocked with this password
				mGestruePwInput = (String) msg.obj;
				break;
			case 16:
				checkGatewayUpgrade();
				break;
			case 20:	// upgrade cancelled
			case 20000:	// firmware progress
				toPage("onFirmware", (String) msg.obj);
				break;
			case 51:	// item control from the camera screens
				runRequest((String) msg.obj);
				break;
			case 83:	// the gateway's answer to the upgrade request
				askUpgrade((String) msg.obj);
				break;
			case 84:
				toPage("onFirmware", "Gateway_upgrade_download_completed");
				break;
			case 85:
				toPage("onFirmware", "Gateway_upgrade_download_error");
				break;
			case 102:	// logout
				if (mGateway != null)
					mGateway.disconnect();
				mGateway = null;
				mItemsList.clear();
				toPage("onGatewayState", "logout", "");
				break;
			case 1000:
				if (msg.obj == null) {	// a second after the upgrade started
					toPage("onFirmware", "Gateway_upgrading");
				} else {				// the page's exit
					if (mGateway != null)
						mGateway.disconnect();
					finish();
				}
				break;
			}
		} catch (JSONException e) {
			Log.e(TAG, "handler what=" + msg.what + ": " + e);
		}
	}

	// ---- opening the camera screens ----

	private static final int REQ_CAMERA = 1, REQ_AES_KEY = 2;
	private String mPendingAesKey;

	/** The screen's short and long side, and the portrait video box (4:3) the live view lays its video in. */
	private void measureScreen() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		ms_nWidth = Math.min(dm.widthPixels, dm.heightPixels);
		ms_nHeight = Math.max(dm.widthPixels, dm.heightPixels);
		ms_nWidthVideo = ms_nWidth;
		ms_nHeightVideo = ms_nWidth * 3 / 4;
	}

	/** The camera the page names by {"did"}, or null. */
	private static P2PDev cameraOf(String arg) {
		try {
			return getP2PDevFromDid(arg.startsWith("{") ? new JSONObject(arg).getString("did") : arg);
		} catch (JSONException e) {
			return null;
		}
	}

	/** ActivityLiveView on a camera: 1 live, 2 playback of the recording at timeMs. */
	private void openLiveView(P2PDev cam, int type, long timeMs, boolean fromEventNotify) {
		// the PTZ menu the camera's model has: presets for an advanced PTZ, the two-item menu otherwise
		ModelHelper model = cam.getModelHelper();
		i_PT_type = model == null || !model.isSupportPTZ() ? -1 : (model.isSupportPTZ_Advanced() ? 1 : 0);
		if (type == 2)
			save_mCurrentCam = cam;
		m_LiveViewType = type;
		mRunLvieView = true;
		Intent intent = new Intent(this, ActivityLiveView.class);
		intent.putExtra("index", ms_devs.indexOf(cam));
		intent.putExtra("LiveViewType", type);
		intent.putExtra("PlaybackTime", timeMs);
		intent.putExtra("FromEventNotify", fromEventNotify);
		startActivityForResult(intent, REQ_CAMERA);
	}

	private void openCamera(String arg) throws JSONException {
		JSONObject o = new JSONObject(arg);
		Intent intent = new Intent(this, IPCamControlActivity.class);
		intent.putExtra("did", o.getString("did"));
		intent.putExtra("passwd", o.optString("passwd", o.optString("password")));
		startActivityForResult(intent, REQ_CAMERA);
	}

	/** Playback of a camera's recording: {"did", "time" (ms)}. */
	private void openCameraRecord(String arg) throws JSONException {
		P2PDev cam = cameraOf(arg);
		if (cam != null)
			openLiveView(cam, 2, new JSONObject(arg).optLong("time"), false);
	}

	/** The camera's setup steps (password, then Wi-Fi) that ActivityLiveView runs for wizard_curCamera. */
	private void advancedSetting(String did) {
		P2PDev cam = getP2PDevFromDid(did);
		if (cam == null)
			return;
		ActivityLiveView.wizard_curCamera = cam;
		ActivityWizard.b_call_Live_View = true;
		openLiveView(cam, 1, 0, false);
	}

	/** ActivityWizard at the given step (1 first step, 2 scan), after the state it reads. */
	void openWizard(int step) {
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		save_getNetworkId = wm.getConnectionInfo() == null ? -1 : wm.getConnectionInfo().getNetworkId();
		animation = (AnimationDrawable) getResources().getDrawable(R.drawable.scanning);
		b_Run_Wizard = true;
		b_Run_Wizard_exit = false;
		b_Wizard_connect = false;
		i_WiFi_Wizard_run = step;
		startActivityForResult(new Intent(this, ActivityWizard.class), ActivityWizard.RESULT_REQ_CODE_ADD);
	}

	/** A gateway whose key is not saved gets one made on AESKeySetup; a saved key is used from the start. */
	private void useSavedAesKey(String did) {
		SharedPreferences pref = getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, MODE_PRIVATE);
		String key = pref.getString(AESKeySetup.GATEWAY_SHARE_AESKEY ? AESKeySetup.AES_KEY_SHARE : did + AESKeySetup.GATEWAY_AESKEY_SUFFIX, null);
		AESUtils.setAesKey(key != null && pref.getBoolean(did + AESKeySetup.GATEWAY_AESKEY_SAVED_SUFFIX, false) ? key : AESUtils.AES_KEY_DEFAULT);
	}

	private void checkAesKey(String did) {
		if (!getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, MODE_PRIVATE).getBoolean(did + AESKeySetup.GATEWAY_AESKEY_SAVED_SUFFIX, false))
			startActivityForResult(new Intent(this, AESKeySetup.class).putExtra("did", did), REQ_AES_KEY);
	}

	/** The gateway saved the key: from now on it is the one both sides use. */
	private void aesKeySaved(String answer) {
		if (mGateway == null || mPendingAesKey == null || !"ok".equals(answer))
			return;
		getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, MODE_PRIVATE).edit()
				.putBoolean(mGateway.mGatewayDID + AESKeySetup.GATEWAY_AESKEY_SAVED_SUFFIX, true).commit();
		AESUtils.setAesKey(mPendingAesKey);
		mPendingAesKey = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == REQ_AES_KEY && resultCode == RESULT_OK && mGateway != null) {
			mPendingAesKey = intent.getStringExtra("aeskey");
			final P2PGateway gw = mGateway;
			new Thread(new Runnable() {
				@Override
				public void run() {
					gw.sendUserAesKey(mPendingAesKey);
				}
			}).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// back on the main screen: no camera screen runs the setup steps any more
		b_Wizaer_runing = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra(CheckPinlockActivity.EXTRA_SHOW_PINLOCK, false))
			toPage("showPinlock");
	}

	// ---- gateway link (P2PGateway), driven by the page through Echo ----

	private static final String PREFS_GATEWAY = "gateway";
	private P2PGateway mGateway;
	private String mFirmwareFile;
	/** On the firmware server: the newest gateway firmware's version file ({"verName"}) and the firmware. */
	private static final String GATEWAY_FW_VERSION_FILE = "gateway.json", GATEWAY_FW_FILE = "gateway.bin";
	private final Object mRequestLock = new Object();

	/** The stored gateways: a JSON array of {did, name, user, password}; it survives a restart. */
	JSONArray loadGateways() {
		try {
			return new JSONArray(getSharedPreferences(PREFS_GATEWAY, MODE_PRIVATE).getString("list", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	void saveGateways(JSONArray list) {
		getSharedPreferences(PREFS_GATEWAY, MODE_PRIVATE).edit().putString("list", list.toString()).apply();
	}

	/** Adds the gateway, or updates the one with the same DID. */
	JSONObject storeGateway(String did, String name, String user, String password) throws JSONException {
		JSONArray list = loadGateways();
		JSONObject gw = null;
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("did").equals(did))
				gw = list.getJSONObject(i);
		if (gw == null) {
			gw = new JSONObject().put("did", did);
			list.put(gw);
		}
		if (name != null) gw.put("name", name);
		if (user != null) gw.put("user", user);
		if (password != null) gw.put("password", password);
		saveGateways(list);
		return gw;
	}

	private void connectGateway(String did, String password) {
		if (mGateway != null)
			mGateway.disconnect();
		mGestruePwInput = null;
		useSavedAesKey(did);
		mGateway = new P2PGateway(mHandler, "", did, password, did);
		mGateway.setContext(this);
		mGateway.start_to_connect();
		toPage("onGatewayState", "connecting", did);
	}

	/** Runs the page's function with the given arguments as JavaScript strings (through Cordova's queue to the page). */
	void toPage(String function, String... args) {
		StringBuilder js = new StringBuilder("if(window." + function + ")" + function + "(");
		for (int i = 0; i < args.length; i++)
			js.append(i > 0 ? "," : "").append(JSONObject.quote(args[i] == null ? "" : args[i]));
		final String statement = js.append(")").toString();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (appView != null)
					appView.sendJavascript(statement);
			}
		});
	}

	/** Sends one request frame (command in the header's top byte, AES-encrypted payload) and returns the decrypted reply. */
	private String sendRequest(int cmd, String param, boolean loop) {
		P2PGateway gw = mGateway;
		if (gw == null || !gw.isConnected || !gw.isAuth)
			return null;
		synchronized (mRequestLock) {
			byte[] payload = (param == null || param.length() == 0) ? new byte[0] : AESUtils.encryptAES(param);
			ByteBuffer frame = ByteBuffer.allocate(4 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
			frame.putInt((cmd << 24) + payload.length).put(payload);
			byte[] reply = gw.sendAndWaitReply(frame, frame.capacity());
			if (!loop)
				return decryptReply(reply);
			// getEventListMix: every reply holds a part of the events; the last one says so.
			JSONArray events = new JSONArray();
			JSONObject answer = null;
			while (reply != null) {
				try {
					answer = new JSONObject(decryptReply(reply));
					JSONObject result = answer.getJSONObject("result");
					JSONArray part = result.getJSONArray("events");
					for (int i = 0; i < part.length(); i++)
						events.put(part.get(i));
					if (result.optBoolean("last", true)) {
						result.put("events", events);
						return answer.toString();
					}
				} catch (JSONException e) {
					return answer == null ? null : answer.toString();
				}
				reply = gw.loopWaitReply(frame, frame.capacity());
			}
			return null;
		}
	}

	private static String decryptReply(byte[] reply) {
		if (reply == null || reply.length == 0 || reply.length % 16 != 0)
			return null;
		return AESUtils.delTailString(AESUtils.decryptAES(reply).trim());
	}

	/** Blocking (Echo calls it on its worker thread): the gateway's device tree as JSON text. */
	public String request_devicejsontree() {
		return sendRequest(P2PGateway.CMD_DEVICEJSONTREE, "", false);
	}

	public String request_command(String param) {
		return sendRequest(P2PGateway.CMD_COMMAND, param, false);
	}

	public String request_command_loop(String param) {
		return sendRequest(P2PGateway.CMD_COMMAND, param, true);
	}

	/** After auth: the device tree becomes mItemsList. */
	private void loadDeviceTree() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String tree = request_devicejsontree();
				if (tree == null)
					return;
				ArrayList<ItemModel> items = new ArrayList<ItemModel>();
				final ArrayList<JSONObject> cameras = new ArrayList<JSONObject>();
				try {
					JSONArray list = new JSONObject(tree).getJSONArray("items");
					for (int i = 0; i < list.length(); i++) {
						JSONObject o = list.getJSONObject(i);
						ItemModel item = new ItemModel();
						item.id = o.optString("id");
						item.bind = o.optString("bind");
						item.busname = o.optString("busname");
						item.did = o.optString("did", null);
						item.parent = o.optString("parent");
						item.fullmodelno = o.optString("fullmodelno");
						item.name = o.optString("name");
						item.stateOnOff = "on".equalsIgnoreCase(o.optString("state"));
						items.add(item);
						if (item.did != null && item.did.length() > 0 && o.has("password"))
							cameras.add(o);
					}
				} catch (JSONException e) {
					Log.e(TAG, "device tree: " + e);
				}
				mItemsList = items;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addGatewayCameras(cameras);
					}
				});
				toPage("onDeviceTree", tree);
			}
		}).start();
	}

	/** The cameras the gateway lists join TabCameras and ms_devs, and connect. */
	private void addGatewayCameras(ArrayList<JSONObject> cameras) {
		for (JSONObject o : cameras) {
			String did = o.optString("did");
			if (getP2PDevFromDid(did) != null)
				continue;
			P2PDev cam = new P2PDev();
			cam.setDev_id1(did);
			cam.setView_pwd(o.optString("password"));
			cam.setCam_name(o.optString("name"));
			cam.set_id(DatabaseHelper.addCamera(this, did, o.optString("password"), o.optString("name")));
			cam.assembleUID();
			cam.setNetworkAvailable(true);
			ms_devs.add(cam);
			cam.startConn(0);
		}
	}

	private void runRequest(final String param) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reply = request_command(param);
				toPage("onCommandReply", reply);
			}
		}).start();
	}

	/** The newest gateway firmware from the firmware server: its version file, then the file itself. */
	private void checkGatewayUpgrade() {
		final P2PGateway gw = mGateway;
		if (gw == null || !gw.isAuth)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String server = System.getProperty("whs.fw.url", ProjectDefineValue.getFwServerUrlV3());
					String version = new JSONObject(StarxNetworkUtil.getContent(server + GATEWAY_FW_VERSION_FILE)).getString("verName");
					File file = new File(getCacheDir(), GATEWAY_FW_FILE);
					try (InputStream in = new URL(server + GATEWAY_FW_FILE).openStream();
						 OutputStream out = new FileOutputStream(file)) {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0; )
							out.write(buf, 0, n);
					}
					mFirmwareFile = file.getPath();
					gw.sendUpgradeRequest(file.length(), md5(file), version);
				} catch (Exception e) {
					Log.e(TAG, "firmware check: " + e);
					toPage("onFirmware", "Gateway_upgrade_check_fail");
				}
			}
		}).start();
	}

	/** The gateway's answer to the upgrade request: the user says yes or no, which goes to sendStartUpgradeCmd. */
	private void askUpgrade(String answer) {
		toPage("onFirmware", answer);
		new AlertDialog.Builder(this).setMessage(answer)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						upgradeAnswer("yes");
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						upgradeAnswer("no");
					}
				}).show();
	}

	private void upgradeAnswer(final String cmd) {
		final P2PGateway gw = mGateway;
		if (gw == null)
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				gw.sendStartUpgradeCmd(cmd);
				if (cmd.equals("yes") && mFirmwareFile != null)
					gw.sendUpgradeFirmware(mFirmwareFile);
			}
		}).start();
	}

	static String md5(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				md.update(buf, 0, n);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md.digest())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

}
