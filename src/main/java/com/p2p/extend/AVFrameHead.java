package com.p2p.extend;

/**
 * The 16-byte head of a video, audio or playback-file frame (stream I/O types 2, 3, 5):
 * <pre>
 *  0..1  codec id, little-endian (3 H.264, 1279 PCM, 1280 ADPCM)
 *  2     flag: 0 for an I frame; in file data (type 5) the progress in percent - 1
 *  3     camera index
 *  4     XOR key of the payload
 *  5     video: viewers online; audio: ADPCM pre-sample, low byte; file data: percentage
 *  6     video: SD card state (0 idle, 1 recording, 2 formatting, 3 no card); audio: ADPCM pre-sample, high byte
 *  7     audio: ADPCM step index
 *  8..11 payload size, little-endian
 * 12..15 timestamp in ms, little-endian
 * </pre>
 * A buffer shorter than the head leaves the missing bytes at zero.
 */
public class AVFrameHead {

	private byte[] m_head = new byte[16];

	public void setData(byte[] buf, int offset) {
		java.util.Arrays.fill(m_head, (byte) 0);
		int n = Math.min(16, buf.length - offset);
		if (n > 0) {
			System.arraycopy(buf, offset, m_head, 0, n);
		}
	}

	private int u8(int i) {
		return m_head[i] & 0xFF;
	}

	public int getCodecID() {
		return u8(0) | (u8(1) << 8);
	}

	public int getFlag() {
		return u8(2);
	}

	public byte getXorKey() {
		return m_head[4];
	}

	public int getOnlineNum() {
		return u8(5);
	}

	public int getRemoteRecordState() {
		return u8(6);
	}

	public short getAdpcmPreSample() {
		return (short) (u8(5) | (u8(6) << 8));
	}

	public int getAdpcmAudioIndex() {
		return u8(7);
	}

	public int getPercentage() {
		return u8(5);
	}

	public int getDataSize() {
		return u8(8) | (u8(9) << 8) | (u8(10) << 16) | (u8(11) << 24);
	}

	public long getTimeStamp() {
		return (u8(12) | (u8(13) << 8) | (u8(14) << 16) | ((long) u8(15) << 24));
	}
}
