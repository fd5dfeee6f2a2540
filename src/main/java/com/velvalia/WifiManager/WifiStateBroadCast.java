/*
 * Listens for Wi-Fi radio on/off broadcasts. When the radio reports ENABLED, it asks the
 * operations callback to run the pending operation type with the SSID and password stored at
 * construction. The type is set through setOpType; until it is set, ENABLED does nothing.
 */
package com.velvalia.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * wifi设备开启广播(监听手机wifi开关)
 * 
 */
public class WifiStateBroadCast extends BroadcastReceiver {

	private WifiHotManager.OpretionsType type;
	private WifiHotManager.WifiBroadCastOperations operations;
	private String SSID;
	private String pWDString;

	public WifiStateBroadCast(WifiHotManager.WifiBroadCastOperations operations, String SSID,
			String pWDString) {
		this.operations = operations;
		this.SSID = SSID;
		this.pWDString = pWDString;
	}

	public void setOpType(WifiHotManager.OpretionsType type) {
		this.type = type;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// 这个监听wifi的打开与关闭，与wifi的连接无关   这个获取手机wifi是否开启成功，开启这个手机才能连接wifi，去连接wifi扫描，连接wifi
		String action = intent.getAction();
		if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			return;
		}
		// A missing extra defaults to 0, which equals WIFI_STATE_DISABLING, and that case does
		// nothing.
		int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
		Log.i("", "wifiState" + wifiState);
		switch (wifiState) {
		case WifiManager.WIFI_STATE_DISABLED:
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			if (null != type) {
				// This runs again on every ENABLED broadcast, because type is never cleared here.
				operations.operationByType(type, SSID, pWDString);
			}
			break;
		case WifiManager.WIFI_STATE_UNKNOWN:
			break;
		default:
			break;
		}
	}
}
