package com.fenbevel.ceres.whs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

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

	private static Handler mHandler;

	public static Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
