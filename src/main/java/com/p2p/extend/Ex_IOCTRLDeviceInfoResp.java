package com.p2p.extend;

import com.util.FWVersion;
import com.velvalia.app02hd.Packet;

/**
 * Reply 6 to the device info request (command 5), 56 bytes: model (16 bytes, zero terminated) at
 * 0, vendor (16) at 16, firmware version (LE u32, 0x01020304 = 1.2.3.4) at 32, channel at 36,
 * SD card size in MB (LE i32, 0 = no card) at 40, free MB at 44, firmware upgrade flag at 48.
 */
public class Ex_IOCTRLDeviceInfoResp {

	private String m_strModel = "";
	private byte[] m_bytVersion = new byte[4];
	private int m_nTotal = 0;
	private boolean m_bNeedUpgrade = false;

	public void setData(byte[] buf, int offset) {
		int n = 0;
		while (n < 16 && buf[offset + n] != 0) {
			n++;
		}
		m_strModel = new String(buf, offset, n).trim();
		System.arraycopy(buf, offset + 32, m_bytVersion, 0, 4);
		m_nTotal = Packet.byteArrayToInt_Little(buf, offset + 40);
		m_bNeedUpgrade = buf[offset + 48] != 0;
	}

	public String getModel() {
		return m_strModel;
	}

	public int getTotal() {
		return m_nTotal;
	}

	public FWVersion getFWVersionObj() {
		return FWVersion.create(true, m_bytVersion);
	}

	public boolean firmwareNeedUpgrade() {
		return m_bNeedUpgrade;
	}
}
