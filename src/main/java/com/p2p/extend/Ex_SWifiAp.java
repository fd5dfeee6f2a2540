package com.p2p.extend;

/**
 * One access point in reply 28 (Wi-Fi list), 36 bytes: SSID (32 bytes, zero padded) at 0, mode
 * at 32, encryption type at 33 (0 invalid, 1 none, 2 WEP, 3 WPA TKIP, 4 WPA AES, 5 WPA2 TKIP,
 * 6 WPA2 AES), signal in percent at 34, status at 35.
 */
public class Ex_SWifiAp {

	public byte[] ssid;
	public byte mode;
	public byte enctype;
	public byte signal;
	public byte status;

	public Ex_SWifiAp(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
		this.ssid = ssid;
		this.mode = mode;
		this.enctype = enctype;
		this.signal = signal;
		this.status = status;
	}

	public static int getTotalSize() {
		return 36;
	}
}
