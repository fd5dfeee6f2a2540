package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Time stamp settings, 16 bytes, set with command 112 (asked with 114, returned in 113/115):
 * system time zone flag at 0, DST disabled at 1, time server at 2, time zone (LE i32) at 4,
 * DST offset (LE i32) at 8, 4 reserved.
 */
public class Ex_IOCTRLTimestamp {

	private boolean m_bSystemTimezone;
	private int m_nTimezone;
	private int m_nDisableDst;
	private int m_nDstOffset;
	private int m_nTimeServer;

	public Ex_IOCTRLTimestamp(boolean systemTimezone, int timezone, int disableDst, int dstOffset,
			int timeServer) {
		m_bSystemTimezone = systemTimezone;
		m_nTimezone = timezone;
		m_nDisableDst = disableDst;
		m_nDstOffset = dstOffset;
		m_nTimeServer = timeServer;
	}

	public static byte[] getByteToQueryStatus() {
		return new byte[8];
	}

	public byte[] getBytes() {
		byte[] b = new byte[16];
		b[0] = (byte) (m_bSystemTimezone ? 1 : 0);
		b[1] = (byte) m_nDisableDst;
		b[2] = (byte) m_nTimeServer;
		System.arraycopy(Packet.intToByteArray_Little(m_nTimezone), 0, b, 4, 4);
		System.arraycopy(Packet.intToByteArray_Little(m_nDstOffset), 0, b, 8, 4);
		return b;
	}
}
