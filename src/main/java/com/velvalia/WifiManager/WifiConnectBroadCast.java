/*
 * Receives network-state broadcasts and ignores intents with any other action. When the state is
 * CONNECTED, it tells the supplied WifiBroadCastOperations whether the current SSID contains
 * Global.SSID_PREFIX and passes along the WifiInfo. Every other state is only logged.
 */
package com.velvalia.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

/**
 * 连接网络广播(监听wifi网络有没有连上camera热点)
 * 
 */
public class WifiConnectBroadCast extends BroadcastReceiver {

	private WifiHotManager.WifiBroadCastOperations operations;
	private WifiManager wifiManager;

	public WifiConnectBroadCast(WifiHotManager.WifiBroadCastOperations operations) {
		this.operations = operations;
	}

	/**
	 * NetworkInfo and getConnectionInfo are deprecated platform APIs, which is why deprecation
	 * warnings are suppressed.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		// 监听wifi网络连接状态的变化
		boolean isCameraDevice = false;
		String action = intent.getAction();
		if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			return;
		}
		Parcelable parcelableExtra = intent
				.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (null != parcelableExtra) {
			NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
			wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// The SSID comes from the system's current connection info, not from the broadcast
			// intent.
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String ssId = wifiInfo.getSSID();
			NetworkInfo.State state = networkInfo.getState();
			switch (state) {
			case CONNECTED:
				Log.e("APActivity", "CONNECTED");
				// getSSID usually returns the name wrapped in double quotes, and a contains test
				// still finds the prefix inside them.
				if (ssId.contains(Global.SSID_PREFIX)) {
					isCameraDevice = true;
				}
				// This is reported on every CONNECTED event, with false when the SSID lacks the
				// prefix.
				operations.disPlayWifiConResult(isCameraDevice, wifiInfo);
				break;
			case CONNECTING:
				Log.e("APActivity", "CONNECTING");
				break;
			case DISCONNECTED:
				Log.e("APActivity", "DISCONNECTED");
				break;
			case DISCONNECTING:
				Log.e("APActivity", "DISCONNECTING");
				break;
			case SUSPENDED:
				Log.e("APActivity", "SUSPENDED");
				break;
			case UNKNOWN:
				Log.e("APActivity", "UNKNOWN");
				break;
			default:
				break;
			}
		}

	}

}
