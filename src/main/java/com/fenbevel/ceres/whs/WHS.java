package com.fenbevel.ceres.whs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.DatabaseHelper;
import com.velvalia.app02hd.P2PDev;

import org.apache.cordova.CordovaActivity;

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
	}

	private void onHandlerMessage(Message msg) {
		Log.v(TAG, "handler what=" + msg.what);
	}
}
