package com.util;

/**
 * A firmware version as a list of numbers, compared number by number (1.2.10 is above 1.2.9).
 */
public class FWVersion {

	private final int[] m_parts;

	private FWVersion(int[] parts) {
		m_parts = parts;
	}

	/**
	 * Builds a version from its numbers, one per byte. The bytes are read most significant first,
	 * or least significant first when littleEndian is set (a version u32 as the device sends it).
	 */
	public static FWVersion create(boolean littleEndian, byte[] parts) {
		int[] p = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			p[i] = parts[littleEndian ? parts.length - 1 - i : i] & 0xFF;
		}
		return new FWVersion(p);
	}

	/**
	 * Returns 1 when this version is higher, -1 when lower and 0 when equal; missing numbers
	 * count as 0.
	 */
	public int compareTo(FWVersion other) {
		int n = Math.max(m_parts.length, other.m_parts.length);
		for (int i = 0; i < n; i++) {
			int a = i < m_parts.length ? m_parts[i] : 0;
			int b = i < other.m_parts.length ? other.m_parts[i] : 0;
			if (a != b) {
				return a > b ? 1 : -1;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m_parts.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(m_parts[i]);
		}
		return sb.toString();
	}
}
