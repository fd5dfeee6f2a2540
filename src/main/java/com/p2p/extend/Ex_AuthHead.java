package com.p2p.extend;

/**
 * The 16-byte head of an auth packet (stream I/O type 1): auth type at 0..1 (1 challenge,
 * 2 answer, 3 session key, 4 wrong password) and payload size at 2..3, little-endian.
 */
public class Ex_AuthHead {

	private int m_nAuthType = 0;
	private int m_nDataSize = 0;

	public void setData(byte[] buf) {
		m_nAuthType = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8);
		m_nDataSize = (buf[2] & 0xFF) | ((buf[3] & 0xFF) << 8);
	}

	public int getAuthType() {
		return m_nAuthType;
	}

	public int getDataSize() {
		return m_nDataSize;
	}
}
