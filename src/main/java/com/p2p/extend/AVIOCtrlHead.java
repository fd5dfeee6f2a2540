package com.p2p.extend;

/**
 * The 16-byte head of an IOCtrl packet (stream I/O type 4): IOCtrl type at 0..1 and payload size
 * at 2..3 (little-endian), the payload's XOR key at 4; the rest is zero.
 */
public class AVIOCtrlHead {

	private int m_nIOCtrlType = 0;
	private int m_nDataSize = 0;
	private byte m_bytXorKey = 0;

	public void setData(byte[] buf, int offset) {
		m_nIOCtrlType = (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8);
		m_nDataSize = (buf[offset + 2] & 0xFF) | ((buf[offset + 3] & 0xFF) << 8);
		m_bytXorKey = buf[offset + 4];
	}

	public int getIOCtrlType() {
		return m_nIOCtrlType;
	}

	public int getDataSize() {
		return m_nDataSize;
	}

	public byte getXorKey() {
		return m_bytXorKey;
	}
}
