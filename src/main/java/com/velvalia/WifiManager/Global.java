package com.velvalia.WifiManager;

/**
 * Wi-Fi constants.
 */
public class Global {
	/** Cameras' hotspots are named "HD-..." (ActivityWizard looks for the same prefix). */
	public static String SSID_PREFIX = "HD-";
}
