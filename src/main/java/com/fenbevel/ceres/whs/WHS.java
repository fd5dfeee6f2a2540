package com.fenbevel.ceres.whs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.garvivex.utils.StarxCheckApkUpgrade;
import com.garvivex.utils.StarxNetworkUtil;
import com.p2p.extend.Ex_DayTime_t;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.DatabaseHelper;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.CommonUtilities;
import com.velvalia.app02shc.MainHelper;
import com.velvalia.app02shc.R;
import com.velvalia.model.ModelHelper;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
	/** Stream type of ActivityLiveView: 1 live, 2 playback, 3 download of a recording (set before opening it). */
	public static int m_LiveViewType = P2PDev.AV_TYPE_REALAV;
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
				if (cam == null)
					cam = addCamera(did, WIZARD_CAMERA_PWD, wizard_mSSID);
				cam.startConn(0);
				ActivityLiveView.wizard_curCamera = cam;
				mRunLvieView = true;
				Intent intent = new Intent(ms_appContext, ActivityLiveView.class);
				intent.putExtra("index", ms_devs.indexOf(cam));
				intent.putExtra("LiveViewType", P2PDev.AV_TYPE_REALAV);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ms_appContext.startActivity(intent);
			}
		});
	}
	/** A new camera: stored in TabCameras and added to ms_devs. */
	static P2PDev addCamera(String did, String viewPwd, String name) {
		P2PDev cam = new P2PDev();
		cam.setDev_id1(did);
		cam.setView_pwd(viewPwd);
		cam.setCam_name(name);
		cam.set_id(DatabaseHelper.addCamera(ms_appContext, did, viewPwd, name));
		cam.assembleUID();
		ms_devs.add(cam);
		return cam;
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
		((WebView) appView.getView()).addJavascriptInterface(new WebAppInterface(this), JS_INTERFACE);
		if (new PermissionsChecker(this).lacksPermissions(PERMISSIONS))
			ActivityCompat.requestPermissions(this, PERMISSIONS, 0);

		// the P2P library once for the process, then the stored cameras connect
		if (!ms_bP2PInit) {
			P2PDev.initAll();
			ms_bP2PInit = true;
		}
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof StackTraceWriter))
			Thread.setDefaultUncaughtExceptionHandler(new StackTraceWriter(ms_appContext, Thread.getDefaultUncaughtExceptionHandler()));
		if (ms_devs.isEmpty())
			ms_devs.addAll(DatabaseHelper.getCameras(this));
		P2PDev.ms_bNetworkAvailable = StarxNetworkUtil.isNetworkAvailable(this);
		reconnAllDevices0();
		measureScreen();
		IntentFilter clock = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		clock.addAction(Intent.ACTION_DATE_CHANGED);
		clock.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(mClockReceiver, clock);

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
			openLiveView(notified, P2PDev.AV_TYPE_REALAV, 0, true);
	}

	/** An uncaught exception leaves its stack trace in stack.trace (reportBug offers it at the next start), then goes on. */
	static class StackTraceWriter implements Thread.UncaughtExceptionHandler {
		private final Context mContext;
		private final Thread.UncaughtExceptionHandler mPrevious;

		StackTraceWriter(Context context, Thread.UncaughtExceptionHandler previous) {
			mContext = context;
			mPrevious = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			try (PrintStream out = new PrintStream(mContext.openFileOutput("stack.trace", MODE_PRIVATE))) {
				e.printStackTrace(out);
			} catch (IOException io) {
				Log.e(TAG, "stack.trace: " + io);
			}
			if (mPrevious != null)
				mPrevious.uncaughtException(thread, e);
		}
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
			case P2PGateway.CODE_INFO_CONNECT_MODE_FAIL:		// one connect mode failed, arg1 is the P2P error code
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
			case 15:	// cameraEventList {start, end}
				cameraEventList((String) msg.obj);
				break;
			case 18:	// conncamera {did, password, name}
				connCamera((String) msg.obj);
				break;
			case 22:	// deletecameraevent: the event's ID
				deleteCameraEvent((String) msg.obj);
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

	/** ActivityLiveView on a camera: 1 live, 2 playback or 3 download of the recording at timeMs. */
	private void openLiveView(P2PDev cam, int type, long timeMs, boolean fromEventNotify) {
		// the PTZ menu the camera's model has: presets for an advanced PTZ, the two-item menu otherwise
		ModelHelper model = cam.getModelHelper();
		i_PT_type = model == null || !model.isSupportPTZ() ? -1 : (model.isSupportPTZ_Advanced() ? 1 : 0);
		if (type == P2PDev.AV_TYPE_PLAYBACK)
			save_mCurrentCam = cam;
		m_LiveViewType = type;
		mRunLvieView = true;
		Intent intent = new Intent(this, ActivityLiveView.class);
		intent.putExtra("index", ms_devs.indexOf(cam));
		intent.putExtra("LiveViewType", type);
		intent.putExtra("PlaybackTime", type == P2PDev.AV_TYPE_DOWNLOAD ? timeMs / 1000 : timeMs);	// the download takes seconds
		intent.putExtra("FromEventNotify", fromEventNotify);
		intent.putExtra("show_sensor_conrol", inDeviceTree(cam));
		startActivityForResult(intent, REQ_CAMERA);
	}

	/** Whether the connected gateway's device tree holds the camera (the live view then shows its sensors). */
	private static boolean inDeviceTree(P2PDev cam) {
		for (ItemModel item : new ArrayList<ItemModel>(mItemsList))
			if (cam.getDev_id1().equals(item.did))
				return true;
		return false;
	}

	private void openCamera(String arg) throws JSONException {
		JSONObject o = new JSONObject(arg);
		Intent intent = new Intent(this, IPCamControlActivity.class);
		intent.putExtra("did", o.getString("did"));
		intent.putExtra("passwd", o.optString("passwd", o.optString("password")));
		startActivityForResult(intent, REQ_CAMERA);
	}

	/** Playback (type 2, the default) or download (type 3) of a camera's recording: {"did", "time" (ms), "type"}. */
	private void openCameraRecord(String arg) throws JSONException {
		P2PDev cam = cameraOf(arg);
		if (cam != null)
			openLiveView(cam, new JSONObject(arg).optInt("type", P2PDev.AV_TYPE_PLAYBACK), new JSONObject(arg).optLong("time"), false);
	}

	/** The camera's setup steps (password, then Wi-Fi) that ActivityLiveView runs for wizard_curCamera. */
	private void advancedSetting(String did) {
		P2PDev cam = getP2PDevFromDid(did);
		if (cam == null)
			return;
		ActivityLiveView.wizard_curCamera = cam;
		ActivityWizard.b_call_Live_View = true;
		openLiveView(cam, P2PDev.AV_TYPE_REALAV, 0, false);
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

	/** A gateway without a saved key gets the shared key while one is kept, else one made on AESKeySetup. */
	private void checkAesKey(String did) {
		SharedPreferences pref = getSharedPreferences(AESKeySetup.AES_KEY_USER_FILE, MODE_PRIVATE);
		if (pref.getBoolean(did + AESKeySetup.GATEWAY_AESKEY_SAVED_SUFFIX, false))
			return;
		String shared = AESKeySetup.GATEWAY_SHARE_AESKEY ? pref.getString(AESKeySetup.AES_KEY_SHARE, null) : null;
		if (shared != null)
			sendAesKey(shared);
		else
			startActivityForResult(new Intent(this, AESKeySetup.class).putExtra("did", did), REQ_AES_KEY);
	}

	private void sendAesKey(final String key) {
		mPendingAesKey = key;
		final P2PGateway gw = mGateway;
		new Thread(new Runnable() {
			@Override
			public void run() {
				gw.sendUserAesKey(key);
			}
		}).start();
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
		if (requestCode == REQ_AES_KEY && resultCode == RESULT_OK && mGateway != null)
			sendAesKey(intent.getStringExtra("aeskey"));
		// back from a camera screen that asked for the status page (the live view's back)
		if (requestCode == REQ_CAMERA && isEnteringStatusPage)
			toPage("showStatusPage");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// back on the main screen: no camera screen runs the setup steps any more
		b_Wizaer_runing = false;
	}

	/** The phone's date, time or time zone changed: each authorized camera gets the phone's time. */
	private final BroadcastReceiver mClockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			for (P2PDev dev : ms_devs)
				if (dev.isAuthorized())
					dev.changeDateTime();
		}
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(mClockReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		CheckPinlockActivity.noteBackground();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (CheckPinlockActivity.lockOnReturn(this))
			toPage("showPinlock");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra(CheckPinlockActivity.EXTRA_SHOW_PINLOCK, false))
			toPage("showPinlock");
	}

	// ---- gateway link (P2PGateway), driven by the page through Echo ----

	private static final String PREFS_GATEWAY = "gateway";
	/** The app's one gateway link: every WHS (a notification may open another) drives it. */
	private static P2PGateway mGateway;
	private String mFirmwareFile;
	/** On the firmware server: the newest gateway firmware's version file ({"verName"}) and the firmware. */
	private static final String GATEWAY_FW_VERSION_FILE = "gateway.json", GATEWAY_FW_FILE = "gateway.bin";
	private static final Object mRequestLock = new Object();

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
		mPreConnectGateway = password.length() == 0;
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
			addCamera(did, o.optString("password"), o.optString("name")).startConn(0);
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
					try (InputStream in = new URL(server + GATEWAY_FW_FILE).openStream()) {
						copy(in, file);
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

	/** The gateway's answer to the upgrade request: on "ok" the user says yes or no, which goes to sendStartUpgradeCmd. */
	private void askUpgrade(String answer) throws JSONException {
		toPage("onFirmware", answer);
		if (!"ok".equals(new JSONObject(answer).optString("result")))
			return;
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

	static void copy(InputStream in, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		}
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

	// ---- the page's other bridge (WebAppInterface) ----

	/** The JavaScript name of the WebAppInterface object on the page. */
	static final String JS_INTERFACE = "WHSInterface";
	/** Asked for at start when PermissionsChecker finds them lacking: Wi-Fi scan (wizard), intercom, recordings, notifications. */
	static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS };
	private static final String PREFS_SETTINGS = "settings";
	/** The events the page saved: eventID -> {path (camera event's file) or sensor, date}. */
	private static final String PREFS_CAMERA_EVENTS = "camera_events", PREFS_SENSOR_EVENTS = "sensor_events";
	private Thread mSearch;
	private volatile boolean mSearchTerminated;

	private SharedPreferences settings() {
		return getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE);
	}

	public boolean isTablet() {
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The page's simple mode: {"flag", "level"}. */
	public String getSimpleMode() {
		HashMap<String, String> mode = new HashMap<String, String>();
		mode.put("flag", settings().getString("simple_flag", "0"));
		mode.put("level", settings().getString("simple_level", "0"));
		return new JSONObject(mode).toString();
	}

	public String setSimpleMode(String flag, String level) {
		settings().edit().putString("simple_flag", flag).putString("simple_level", level).commit();
		return getSimpleMode();
	}

	public String getAdvanceMode() {
		return settings().getString("advance_mode", "0");
	}

	public String setAdvanceMode(String flag) {
		settings().edit().putString("advance_mode", flag).commit();
		return getAdvanceMode();
	}

	/** Whether the user wants to be told of events: the cameras' event notifications show only while it is on. */
	public void updateEventNotify(boolean enabled) {
		settings().edit().putBoolean("event_notify", enabled).commit();
	}

	public static boolean isEventNotify(Context context) {
		return context.getSharedPreferences(PREFS_SETTINGS, MODE_PRIVATE).getBoolean("event_notify", true);
	}

	public String getApkVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getPINLockEnabled() {
		return String.valueOf(CheckPinlockActivity.isPinlockEnabled(this));
	}

	public String setPINLockEnabled(String enabled) {
		CheckPinlockActivity.setPinlockEnabled(this, "true".equals(enabled) || "1".equals(enabled));
		return getPINLockEnabled();
	}

	public void enterStatusPage() {
		isEnteringStatusPage = true;
	}

	public void leaveStatusPage() {
		isEnteringStatusPage = false;
	}

	/** The page's back: its previous page, or on the first page the app goes to the background. */
	public void backToPreviousPage(String _action) {
		Log.v(TAG, "backToPreviousPage " + _action);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!appView.backHistory())
					moveTaskToBack(true);
			}
		});
	}

	/** As the page's exit through Echo: the gateway is let go and WHS closes. */
	public void exitAPP() {
		mHandler.obtainMessage(1000, new JSONObject()).sendToTarget();
	}

	public void stopFirmwareUpgrade() {
		upgradeAnswer("no");
	}

	/** Runs the page's function by name with its parameter (the dialogs' buttons); no name, nothing to run. */
	public void callPageFunction(String functionName, String functionParameter) {
		if (functionName != null && functionName.length() > 0)
			toPage(functionName, functionParameter);
	}

	// the stored gateways; a gateway's user name is its DID

	public JSONArray launchAppGetGatewayList() {
		return loadGateways();
	}

	public boolean showResetButton() {
		return loadGateways().length() > 0;
	}

	public boolean resetAllGateway() {
		saveGateways(new JSONArray());
		return true;
	}

	public JSONObject addGateway(String userName, String gatewayName, String PWD) {
		return modifyGateway(userName, gatewayName, userName, PWD);
	}

	public JSONObject modifyGateway(String gatewayId, String gatewayName, String userName, String PWD) {
		try {
			return storeGateway(gatewayId, gatewayName, userName, PWD);
		} catch (JSONException e) {
			Log.e(TAG, "gateway list: " + e);
			return new JSONObject();
		}
	}

	/** Removes the gateway; answers the gateways left. */
	public JSONArray removeGateway(String gatewayID) throws JSONException {
		JSONArray list = loadGateways(), left = new JSONArray();
		for (int i = 0; i < list.length(); i++)
			if (!list.getJSONObject(i).getString("did").equals(gatewayID))
				left.put(list.get(i));
		saveGateways(left);
		return left;
	}

	public String getConnectGatewayDID() {
		return mGateway == null ? "" : mGateway.mGatewayDID;
	}

	/** The connected gateway's firmware version, from its device tree. */
	public String getConnectGatewayVersion() {
		String tree = request_devicejsontree();
		try {
			return tree == null ? "" : new JSONObject(tree).optString("version");
		} catch (JSONException e) {
			return "";
		}
	}

	// LAN search

	public JSONObject searchGatewayInfo() {
		return searchLan("gateway");
	}

	public JSONObject searchCameraLan() {
		return searchLan("camera");
	}

	/**
	 * Starts a LAN search (SearchDID, on a worker: it takes a while and the page waits for each call) and
	 * answers {"search": kind}; the page then gets onSearchResult(kind, [DIDs found]) unless the user ended the
	 * search first. A search still running (it holds the search port) is let finish before the next starts.
	 */
	private synchronized JSONObject searchLan(final String kind) {
		try {
			if (mSearch != null)
				mSearch.join();
		} catch (InterruptedException e) {
			return new JSONObject();
		}
		mSearchTerminated = false;
		mSearch = new Thread(new Runnable() {
			@Override
			public void run() {
				int[] count = { 0 };
				SearchLAN_Result[] found = SearchDID.searchLAN(count, 2);
				JSONArray dids = new JSONArray();
				for (int i = 0; i < count[0]; i++)
					if (found[i].getDevId().length() > 0)
						dids.put(found[i].getDevId());
				if (!mSearchTerminated)
					toPage("onSearchResult", kind, dids.toString());
			}
		}, "search");
		mSearch.start();
		HashMap<String, String> answer = new HashMap<String, String>();
		answer.put("search", kind);
		return new JSONObject(answer);
	}

	public void userTerminateSearchAction() {
		mSearchTerminated = true;
	}

	/** What the page leaves out of the search results: the gateways and cameras already added. */
	public JSONObject showSearchFilter() {
		JSONArray gateways = new JSONArray(), cameras = new JSONArray();
		JSONArray list = loadGateways();
		for (int i = 0; i < list.length(); i++)
			gateways.put(list.optJSONObject(i).optString("did"));
		for (P2PDev cam : new ArrayList<P2PDev>(ms_devs))
			cameras.put(cam.getDev_id1());
		HashMap<String, JSONArray> filter = new HashMap<String, JSONArray>();
		filter.put("gateways", gateways);
		filter.put("cameras", cameras);
		return new JSONObject(filter);
	}

	/** Echo conncamera {did, password, name}: a camera found by the search joins the list; a known one not authorized takes the password; the camera connects. */
	private void connCamera(String param) throws JSONException {
		JSONObject cam = new JSONObject(param);
		final P2PDev dev = getP2PDevFromDid(cam.getString("did"));
		if (dev == null) {
			ArrayList<JSONObject> found = new ArrayList<JSONObject>();
			found.add(cam);
			addGatewayCameras(found);
		} else if (!dev.isAuthorized()) {	// the typed password replaces the stored one; the camera connects again with it
			dev.setView_pwd(cam.getString("password"));
			ContentValues pwd = new ContentValues();
			pwd.put("view_pwd", DatabaseHelper.encodeString(dev.getView_pwd()));
			DatabaseHelper.update(this, DatabaseHelper.TABLE_CAMERAS, pwd, (int) dev.get_id());
			new Thread(new Runnable() {
				@Override
				public void run() {
					dev.stopConn(true);
					dev.startConn(0);
				}
			}).start();
		}
	}

	// the wizard (ActivityWizard reads these statics)

	private JSONObject wizardState() {
		HashMap<String, Object> state = new HashMap<String, Object>();
		state.put("i_WiFi_Wizard_run", i_WiFi_Wizard_run);
		state.put("b_Run_Wizard", b_Run_Wizard);
		state.put("b_Run_Wizard_exit", b_Run_Wizard_exit);
		state.put("b_Wizard_connect", b_Wizard_connect);
		return new JSONObject(state);
	}

	/** Opens the wizard scanning for a camera's hotspot at once; the phone's network is kept to come back to. */
	public JSONObject searchCameraWizard() {
		openWizard(2);
		return wizardState();
	}

	/** The wizard is not to run: opened now, it leaves at once. */
	public JSONObject i_WiFi_Wizard_run0() {
		i_WiFi_Wizard_run = 0;
		return wizardState();
	}

	/** The user left the wizard: it closes. */
	public JSONObject i_WiFi_Wizard_run_close() {
		i_WiFi_Wizard_run = 3;
		b_Run_Wizard_exit = true;
		closeWizard();
		return wizardState();
	}

	/** Back to the LAN search: the wizard closes. */
	public JSONObject close_run_wizard() {
		b_Run_Wizard = false;
		closeWizard();
		return wizardState();
	}

	private void closeWizard() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ActivityWizard.context instanceof Activity && !((Activity) ActivityWizard.context).isFinishing())
					ActivityWizard.exitActivityWizard();
			}
		});
	}

	// events

	/**
	 * The cameras' events from ts to te (UTC seconds): [{did, name, eventid, time, type, status}]. Each camera
	 * gets the list-event request (10: channel, start and end as Ex_DayTime_t in GMT, event type and status 0 =
	 * all) and answers in one or more replies (11: channel, total, index, end flag, count, then count events of
	 * 12 bytes: time, type, status, 2 reserved).
	 */
	public JSONArray beginGetAllCamEventlist(long ts, long te) {
		final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();
		IRecvIOCtrlListener listener = new IRecvIOCtrlListener() {
			@Override
			public void onRecvIOCtrlData(int type, Object ctx, byte[] data) {
				if (type == 11)
					replies.add(new Object[] { ctx, data });
			}
		};
		byte[] req = new byte[24];
		System.arraycopy(Ex_DayTime_t.parseContent(ts * 1000), 0, req, 4, 8);
		System.arraycopy(Ex_DayTime_t.parseContent(te * 1000), 0, req, 12, 8);
		List<P2PDev> cams = new ArrayList<P2PDev>(ms_devs);
		int asked = 0;
		for (P2PDev cam : cams) {
			cam.regRecvIOCtrlListener(listener);
			if (cam.sendIOCtrl_outer(10, req, req.length) >= 0)
				asked++;
		}
		JSONArray events = new JSONArray();
		try {
			for (Object[] r; asked > 0 && (r = replies.poll(5, TimeUnit.SECONDS)) != null; ) {
				P2PDev cam = (P2PDev) r[0];
				byte[] d = (byte[]) r[1];
				for (int i = 0, off = 8; i < (d[7] & 0xFF); i++, off += 12) {
					long time = new Ex_DayTime_t(Arrays.copyOfRange(d, off, off + 8)).getTimeInMillis(true) / 1000;
					events.put(new JSONObject().put("did", cam.getDev_id1()).put("name", cam.getCam_name())
							.put("eventid", cam.getDev_id1() + "_" + time).put("time", time).put("type", d[off + 8]).put("status", d[off + 9]));
				}
				if (d[6] != 0)
					asked--;
			}
		} catch (InterruptedException | JSONException e) {
			Log.e(TAG, "event list: " + e);
		} finally {
			for (P2PDev cam : cams)
				cam.unregRecvIOCtrlListener(listener);
		}
		return events;
	}

	/** Echo cameraEventList {start, end}: the events go to the page's onCameraEventList. */
	private void cameraEventList(String param) throws JSONException {
		final JSONObject range = new JSONObject(param);
		new Thread(new Runnable() {
			@Override
			public void run() {
				toPage("onCameraEventList", beginGetAllCamEventlist(range.optLong("start"), range.optLong("end")).toString());
			}
		}).start();
	}

	public void saveCameraEvent(String eventLocalPath, String eventID, String eventDate) {
		storeEvent(PREFS_CAMERA_EVENTS, eventID, "path", eventLocalPath, eventDate);
	}

	public void saveSensorEvent(String sensorID, String eventID, String eventDate) {
		storeEvent(PREFS_SENSOR_EVENTS, eventID, "sensor", sensorID, eventDate);
	}

	private void storeEvent(String prefs, String eventID, String key, String value, String date) {
		HashMap<String, String> event = new HashMap<String, String>();
		event.put(key, value);
		event.put("date", date);
		getSharedPreferences(prefs, MODE_PRIVATE).edit().putString(eventID, new JSONObject(event).toString()).commit();
	}

	/** Echo deletecameraevent: the saved camera event and its file go (all of them for null); the page hears onEventDeleted. */
	private void deleteCameraEvent(String eventID) throws JSONException {
		SharedPreferences events = getSharedPreferences(PREFS_CAMERA_EVENTS, MODE_PRIVATE);
		SharedPreferences.Editor edit = events.edit();
		for (Map.Entry<String, ?> e : events.getAll().entrySet()) {
			if (eventID == null || eventID.equals(e.getKey())) {
				new File(new JSONObject((String) e.getValue()).getString("path")).delete();
				edit.remove(e.getKey());
			}
		}
		edit.commit();
		toPage("onEventDeleted", eventID == null ? "" : eventID);
	}

	/** After the page's confirmation: every saved event and its file, and the cameras' downloaded recordings. */
	public void delete_all_event_file() {
		getSharedPreferences(PREFS_SENSOR_EVENTS, MODE_PRIVATE).edit().clear().commit();
		for (P2PDev cam : new ArrayList<P2PDev>(ms_devs))
			cam.deleteAllDownloadFiles();
		try {
			deleteCameraEvent(null);
		} catch (JSONException e) {
			Log.e(TAG, "delete events: " + e);
		}
	}

	/** Leaving the event page: the streams its playback left running on the cameras stop. */
	public void releaseSourceAfterLeaveEventPage() {
		for (P2PDev cam : new ArrayList<P2PDev>(ms_devs))
			if (cam.isStartAV())
				cam.stopAV();
	}

	private ItemModel findItem(String id) {
		for (ItemModel item : new ArrayList<ItemModel>(mItemsList))
			if (item.id.equals(id))
				return item;
		return null;
	}

	public boolean checkIfSensorExisting(String sensorID) {
		return findItem(sensorID) != null;
	}

	/** A trigger changed the sensor's state ("On" / "Off", as the device tree has it). */
	public void updateSensorStatusByTrigger(String sensorID, String updatedStatus) {
		ItemModel item = findItem(sensorID);
		if (item != null)
			item.stateOnOff = "on".equalsIgnoreCase(updatedStatus);
	}

	// the manuals shipped in assets

	public void launchManualPdf() {
		openDocument("manual.pdf", "application/pdf");
	}

	public void launchQsgPdf() {
		openDocument("qsg.pdf", "application/pdf");
	}

	public void launchGNU() {
		openDocument("gnu.txt", "text/plain");
	}

	/** Shows the document with a viewer app, from a copy in the cache that the FileProvider lends it. */
	private void openDocument(String asset, String type) {
		File file = new File(getCacheDir(), "manuals/" + asset);
		file.getParentFile().mkdirs();
		try (InputStream in = getAssets().open(asset)) {
			copy(in, file);
		} catch (IOException e) {
			Log.e(TAG, asset + ": " + e);
			return;
		}
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file), type);
		view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(view);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no viewer for " + type);
		}
	}

}
