package com.velvalia.app02shc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Client of the push server: gets the push token, registers this client (token and device id) and its
 * device list, and keeps the registered flag and the registered DID list in the "omg_preference" preferences.
 */
public final class ServerUtilities {
	private static final String TAG = "ServerUtilities";

	public static final String KEY_REGISTERED_ON_SERVER = "key_registered_on_server";
	public static final String KEY_DID_LIST_ON_SERVER = "key_did_list_on_server";

	/** Push token, set by the token callback before registClient runs. */
	public static String regId = null;

	private static ServerUtilities mInstance = null;

	private String mServerUrl;
	private Context mContext;
	private String mDeviceId;
	/** One worker, so the client is registered before its device list; it ends when idle. */
	private final ThreadPoolExecutor mExecutor =
			new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private ServerUtilities() {
		mExecutor.allowCoreThreadTimeOut(true);
	}

	public static synchronized ServerUtilities getInstance() {
		if (mInstance == null) {
			mInstance = new ServerUtilities();
		}
		return mInstance;
	}

	public void setServerURL(String serverUrl) {
		mServerUrl = serverUrl;
	}

	/**
	 * Asks for the push token; the listener gets it. deviceId (already URL-encoded) is kept for the
	 * registrations.
	 */
	public void getRegID(Context context, String deviceId, OnCompleteListener<InstanceIdResult> listener) {
		mContext = context.getApplicationContext();
		mDeviceId = deviceId;
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(listener);
	}

	public void setRegisteredOnServer(Context context, boolean registered) {
		getPreferences(context).edit().putBoolean(KEY_REGISTERED_ON_SERVER, registered).apply();
	}

	/** didList: the comma-joined DIDs registered on the server; null removes it. */
	public void setDIDListOnServer(Context context, String didList) {
		getPreferences(context).edit().putString(KEY_DID_LIST_ON_SERVER, didList).apply();
	}

	/** Registers regId with this device's id on the push server. */
	public void registClient() {
		if (mContext == null) {
			// No getRegID yet in this process (a token refresh before the app ran): nothing to register with.
			Log.w(TAG, "registClient(): no server set");
			return;
		}
		final String token = regId;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				boolean ok = post("/registClient", "regId=" + encode(token) + "&deviceId=" + mDeviceId);
				setRegisteredOnServer(mContext, ok);
			}
		});
	}

	/** allDid: comma-joined DIDs; allName: the URL-encoded comma-joined names. */
	public void registerAllDevice(final String allDid, final String allName) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (post("/registerAllDevice", "deviceId=" + mDeviceId + "&did=" + allDid + "&name=" + allName)) {
					setDIDListOnServer(mContext, allDid);
				}
			}
		});
	}

	private boolean post(String path, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(mServerUrl + path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int status = conn.getResponseCode();
			Log.v(TAG, "POST " + path + " -> " + status);
			return status == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Log.w(TAG, "POST " + path + " failed", e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (IOException e) {
			return value;
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(DeviceUniqueID.NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
	}
}
