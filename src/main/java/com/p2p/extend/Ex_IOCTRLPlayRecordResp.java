package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Reply 8 to a playback/download control, 12 bytes: command (LE u32: 0 started, 1 paused,
 * 2 resumed, 4 end, 16 download start, 19 download stopped, 20 download complete, 21 incomplete,
 * 240 void file, 241 SD busy, 255 error) at 0, result (LE i32, negative = failed) at 4, file size
 * in bytes (LE u32) at 8.
 * P2PDev also reports download progress in this form: command 16, the percentage as result and
 * the bytes received so far as size.
 */
public class Ex_IOCTRLPlayRecordResp {

	private int m_nCmd;
	private int m_nResult;
	private int m_nFileSize;

	public Ex_IOCTRLPlayRecordResp(byte[] buf, int offset) {
		m_nCmd = Packet.byteArrayToInt_Little(buf, offset);
		m_nResult = Packet.byteArrayToInt_Little(buf, offset + 4);
		m_nFileSize = Packet.byteArrayToInt_Little(buf, offset + 8);
	}

	public Ex_IOCTRLPlayRecordResp(int percentage, long totalReceiveByte) {
		m_nCmd = 16;
		m_nResult = percentage;
		m_nFileSize = (int) totalReceiveByte;
	}

	public int getCmd() {
		return m_nCmd;
	}

	public int getResult() {
		return m_nResult;
	}

	public int getFileSize() {
		return m_nFileSize;
	}

	public int getPercentage() {
		return m_nResult;
	}

	public byte[] getByte() {
		byte[] b = new byte[12];
		System.arraycopy(Packet.intToByteArray_Little(m_nCmd), 0, b, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(m_nResult), 0, b, 4, 4);
		System.arraycopy(Packet.intToByteArray_Little(m_nFileSize), 0, b, 8, 4);
		return b;
	}
}
