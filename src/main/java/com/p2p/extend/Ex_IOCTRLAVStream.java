package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Body of the stream start/stop commands (1/2 video, 3/4 audio, 19/20 intercom, 41/42 manual
 * record), 8 bytes: camera index (LE u32) at 0, video quality at 4, RVDP call-answer flag at 5.
 */
public class Ex_IOCTRLAVStream {

	private int m_nCamIndex;
	private int m_nQuality = 0;
	private int m_nCallAnswer = 0;

	public Ex_IOCTRLAVStream(int camIndex) {
		m_nCamIndex = camIndex;
	}

	public Ex_IOCTRLAVStream(int camIndex, int quality, int callAnswer) {
		m_nCamIndex = camIndex;
		m_nQuality = quality;
		m_nCallAnswer = callAnswer;
	}

	public byte[] getBytes() {
		byte[] b = new byte[8];
		System.arraycopy(Packet.intToByteArray_Little(m_nCamIndex), 0, b, 0, 4);
		b[4] = (byte) m_nQuality;
		b[5] = (byte) m_nCallAnswer;
		return b;
	}
}
