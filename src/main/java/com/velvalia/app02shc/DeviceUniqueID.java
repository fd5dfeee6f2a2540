/*
 * Stores a device identifier in the "omg_preference" shared preferences on first use. The
 * constructor attaches the given context and, when no identifier type is stored yet, saves the
 * wlan0 hardware address. If saving fails, it registers a receiver that retries once Wi-Fi reports
 * enabled and nothing is stored yet. getPreference reads any key from the same preferences and
 * returns null when the key is absent.
 */
package com.velvalia.app02shc;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceUniqueID extends Application {
	private String TAG = DeviceUniqueID.class.getSimpleName();
	
	public static final String NAME_APP_PREFERENCE = "omg_preference";
	public static final String KEY_UNIQUE_ID = "key_unique_id";
	public static final String KEY_UNIQUE_ID_TYPE = "key_unique_id_type";
	public static final String VALUE_UNIQUE_TYPE_IMEI = "value_imei";
	public static final String VALUE_UNIQUE_TYPE_MAC = "value_mac";

	private Context mActivity = null;

	public DeviceUniqueID(Context context) {
		mActivity = context;
		// Without a base context, the inherited getSystemService and registerReceiver calls below
		// would have nothing to delegate to.
		attachBaseContext(context);
		if (getPreference(KEY_UNIQUE_ID_TYPE) == null){
			boolean isSaved = saveUniqueID();
			if (!isSaved){
				registerReceiver(new WiFiBroadcastReceiver(), 
						new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			}
		}
	}//DeviceUniqueID

	private boolean saveUniqueID() {
		boolean isSaved = false;
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		String deviceId = null;
		boolean isIMEI = false;

		if (wifiManager != null && wifiManager.getConnectionInfo() != null)
			deviceId = getWifiMacAddress();

		isSaved = deviceId != null;

		if (isSaved){
			SharedPreferences sp = mActivity.getSharedPreferences(
					NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
			
			// apply writes to disk in the background but updates the in-memory preferences at
			// once, so getPreference sees both values immediately.
			sp.edit().putString(KEY_UNIQUE_ID, deviceId)
				.putString(KEY_UNIQUE_ID_TYPE, 
						isIMEI ? VALUE_UNIQUE_TYPE_IMEI : VALUE_UNIQUE_TYPE_MAC)
				.apply();
		} else {
			Log.w(TAG, "saveUniqueID(): Not availible!");
		}

		return isSaved;
	}//saveUniqueID

	private String getWifiMacAddress() {
		//fetching wlan0 mac address
		String MacAddress = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase("wlan0"))
					continue;
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";

				StringBuilder buf = new StringBuilder();
				for (byte aMac : mac)
					buf.append(String.format("%02X:", aMac));
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception ignored) {
		} // for now eat exceptions
		return MacAddress;
	}//getWifiMacAddress

	public String getPreference(String key){
		SharedPreferences sp = mActivity.getSharedPreferences(
				NAME_APP_PREFERENCE, Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	private class WiFiBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			int wifiState = intent.getIntExtra(
					WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			// The type key doubles as the "saved" marker, so later enable broadcasts do nothing
			// once a value exists.
			if (wifiState == WifiManager.WIFI_STATE_ENABLED
					&& getPreference(KEY_UNIQUE_ID_TYPE) == null){
				saveUniqueID();
			}
		}//onReceive
	}//WiFiBroadcastReceiver
}
