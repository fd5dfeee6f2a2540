package com.p2p.extend;

/**
 * Wi-Fi setting, command 29, 76 bytes: SSID (32 bytes) at 0, password (32 bytes, zero padded,
 * longer ones cut) at 32, mode at 64, encryption type at 65, 10 reserved.
 */
public class Ex_IOCTRLSetWifiReq {

	public static byte[] toBytes(byte[] ssid, byte mode, byte enctype, byte[] password) {
		byte[] b = new byte[76];
		System.arraycopy(ssid, 0, b, 0, Math.min(ssid.length, 32));
		System.arraycopy(password, 0, b, 32, Math.min(password.length, 32));
		b[64] = mode;
		b[65] = enctype;
		return b;
	}
}
