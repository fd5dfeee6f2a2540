package com.p2p.extend;

/**
 * Reply 26 to the video parameter request (command 25): channel (LE u32) at 0, video quality at 4.
 */
public class Ex_IOCTRLGetVideoParameterResp {

	private int m_nQuality = 0;

	public void setData(byte[] buf, int offset) {
		m_nQuality = buf[offset + 4] & 0xFF;
	}

	public int getQuality() {
		return m_nQuality;
	}
}
