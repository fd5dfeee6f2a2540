package com.p2p.extend;

import com.velvalia.app02hd.Packet;

/**
 * Arm setting, 44 bytes, sent as command 186 and returned in replies 187 and 189: enabled
 * (LE u32) at 0, password (32 bytes, zero padded) at 4, alarm volume (LE u32) at 36, alarm sound
 * (LE u32) at 40.
 */
public class Ex_IOCTRLArmSetting {

	private boolean m_bEnable = false;

	public Ex_IOCTRLArmSetting() {
	}

	public Ex_IOCTRLArmSetting(byte[] data) {
		m_bEnable = Packet.byteArrayToInt_Little(data, 0) != 0;
	}

	public boolean getEnable() {
		return m_bEnable;
	}

	public byte[] getBytes(boolean armed, int alarmVolume, int alarmSound) {
		byte[] b = new byte[44];
		b[0] = (byte) (armed ? 1 : 0);
		System.arraycopy(Packet.intToByteArray_Little(alarmVolume), 0, b, 36, 4);
		System.arraycopy(Packet.intToByteArray_Little(alarmSound), 0, b, 40, 4);
		return b;
	}

	public byte[] getBytes(boolean armed, String password) {
		byte[] b = new byte[44];
		b[0] = (byte) (armed ? 1 : 0);
		if (password != null) {
			byte[] pwd = password.getBytes();
			System.arraycopy(pwd, 0, b, 4, Math.min(pwd.length, 32));
		}
		return b;
	}
}
