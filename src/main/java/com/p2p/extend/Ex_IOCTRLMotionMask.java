package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Motion mask, 16 bytes, set with command 160 (asked with 162, returned in 161/163): mask bits
 * (LE u32) at 0, duration (LE u32) at 4, 8 reserved.
 */
public class Ex_IOCTRLMotionMask {

	private int m_nBits = 0;
	private int m_nDuration = 0;

	public static byte[] getByteToQueryStatus() {
		return new byte[8];
	}

	public void setMask(int bits, int duration) {
		m_nBits = bits;
		m_nDuration = duration;
	}

	public byte[] getByte() {
		byte[] b = new byte[16];
		System.arraycopy(Packet.intToByteArray_Little(m_nBits), 0, b, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(m_nDuration), 0, b, 4, 4);
		return b;
	}
}
