package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Playback/download control, command 7, 24 bytes: channel (LE u32) at 0, command (LE u32: 0 start,
 * 1 pause, 2 resume, 3 stop, 16 download start, 19 download cancel) at 4, param (LE u32) at 8,
 * the recording's start as an Ex_DayTime_t in GMT at 12, 4 reserved.
 */
public class Ex_IOCTRLPlayRecord {

	public static byte[] parseConent(int channel, int param, int command, long timeMs) {
		byte[] b = new byte[24];
		System.arraycopy(Packet.intToByteArray_Little(channel), 0, b, 0, 4);
		System.arraycopy(Packet.intToByteArray_Little(command), 0, b, 4, 4);
		System.arraycopy(Packet.intToByteArray_Little(param), 0, b, 8, 4);
		System.arraycopy(Ex_DayTime_t.parseContent(timeMs), 0, b, 12, 8);
		return b;
	}
}
