package com.p2p.extend;

/**
 * Door lock setting of an RVDP door phone, asked with command 156 and returned in reply 157:
 * byte 0 one-lock mode (as set with command 158), byte 1 outdoor bell (as set with 159).
 */
public class Ex_IOCTRLDoorLockSetting {

	private boolean m_bOneLockMode = false;

	public static byte[] getByteToQueryStatus() {
		return new byte[8];
	}

	public void setData(byte[] data) {
		m_bOneLockMode = data[0] != 0;
	}

	public boolean isOneLockMode() {
		return m_bOneLockMode;
	}
}
