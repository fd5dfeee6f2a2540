package com.p2p.extend;

/**
 * The 4-byte head in front of every packet on a session: bytes 0..2 hold the length of what
 * follows (16-byte head + payload, little-endian), byte 3 the stream I/O type (1 auth, 2 video,
 * 3 audio, 4 IOCtrl, 5 playback file data).
 */
public class AVStreamIOHead {

	private int m_nDataSize = 0;
	private int m_nStreamIOType = 0;

	public void setData(byte[] buf) {
		m_nDataSize = (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8) | ((buf[2] & 0xFF) << 16);
		m_nStreamIOType = buf[3] & 0xFF;
	}

	public int getStreamIOType() {
		return m_nStreamIOType;
	}

	public int getDataSize() {
		return m_nDataSize;
	}
}
