package com.velvalia.WifiManager;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * The phone's Wi-Fi for the camera screens: the operations WifiStateBroadCast runs once Wi-Fi is
 * on, and the callbacks through which it and WifiConnectBroadCast report.
 */
public class WifiHotManager {
	/** What to do once the phone's Wi-Fi is enabled. */
	public enum OpretionsType {
		SCAN, CONNECT
	}

	public interface WifiBroadCastOperations {
		/** Wi-Fi is enabled: carry out the pending operation (connect uses SSID and key). */
		void operationByType(OpretionsType type, String SSID, String preShareKey);

		void disPlayWifiScanResult(List<ScanResult> wifiList);

		/** Connected to a network; isCameraDevice tells whether it is a camera hotspot. */
		boolean disPlayWifiConResult(boolean isCameraDevice, WifiInfo wifiInfo);
	}
}
