/*
 * Converts ints, shorts and longs to and from little-endian byte arrays, byte 0 holding the lowest
 * 8 bits.
 */
package com.velvalia.app02hd;

/**
 * Little-endian conversions for the camera protocol (low byte first, as in the packets P2PDev
 * builds).
 */
public class Packet {

	public static byte[] intToByteArray_Little(int value) {
		byte[] b = new byte[4];
		// 0x12345678 becomes 78 56 34 12.
		b[0] = (byte) value;
		b[1] = (byte) (value >>> 8);
		b[2] = (byte) (value >>> 16);
		b[3] = (byte) (value >>> 24);
		return b;
	}

	public static int byteArrayToInt_Little(byte[] b, int offset) {
		// Each byte is masked with 0xFF so a negative byte does not sign-extend over the higher
		// ones; offset must leave four bytes.
		return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8)
				| ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
	}

	public static byte[] longToByteArray_Little(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (value >>> (8 * i));
		}
		return b;
	}

	public static short byteArrayToShort_Little(byte[] b, int offset) {
		// The cast keeps the sign, so bytes FF FF read as -1.
		return (short) ((b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8));
	}

	public static byte[] shortToByteArray_Little(short value) {
		byte[] b = new byte[2];
		b[0] = (byte) value;
		b[1] = (byte) (value >>> 8);
		return b;
	}
}
