package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Reply 101, the camera's session and storage figures, 32 bytes of LE u32: users logged in at 0,
 * users active at 4, SD file count at 8, SD overwrite count at 12, LAN IP at 16 and WAN IP at 20
 * (address bytes in order), 8 reserved.
 */
public class Ex_IOCTRLGetOnetDevInfoResp {

	private int m_nUserLogin;
	private int m_nUserActive;
	private int m_nSDFileCount;
	private int m_nSDOverwriteCount;
	private String m_strLanIP;
	private String m_strWanIP;

	public Ex_IOCTRLGetOnetDevInfoResp(byte[] buf, int offset) {
		m_nUserLogin = Packet.byteArrayToInt_Little(buf, offset);
		m_nUserActive = Packet.byteArrayToInt_Little(buf, offset + 4);
		m_nSDFileCount = Packet.byteArrayToInt_Little(buf, offset + 8);
		m_nSDOverwriteCount = Packet.byteArrayToInt_Little(buf, offset + 12);
		m_strLanIP = ip(buf, offset + 16);
		m_strWanIP = ip(buf, offset + 20);
	}

	private static String ip(byte[] b, int off) {
		return (b[off] & 0xFF) + "." + (b[off + 1] & 0xFF) + "." + (b[off + 2] & 0xFF) + "."
				+ (b[off + 3] & 0xFF);
	}

	public int getUser_login() {
		return m_nUserLogin;
	}

	public int getUser_active() {
		return m_nUserActive;
	}

	public int getSD_file_count() {
		return m_nSDFileCount;
	}

	public int getSD_overwrite_count() {
		return m_nSDOverwriteCount;
	}

	public String getNetLanIP() {
		return m_strLanIP;
	}

	public String getNetWanIP() {
		return m_strWanIP;
	}
}
