/*
 * Stands in for the native IMA ADPCM codec behind com.syrevio.util.AdpcmCodec (a JNI library not
 * in the project). Plain Java IMA/DVI ADPCM: 4-bit codes, low nibble first, 16-bit little-endian
 * mono PCM; one static decoder state and one static encoder state, as the native one keeps.
 */
package com.syrevio.util;

public class AdpcmCodec {

	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23,
			25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157,
			173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
			876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
			3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
			13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4,
			6, 8 };

	private static int ms_decPredictor = 0;
	private static int ms_decIndex = 0;
	private static int ms_encPredictor = 0;
	private static int ms_encIndex = 0;

	private static int clampIndex(int index) {
		return index < 0 ? 0 : (index > 88 ? 88 : index);
	}

	private static int clampSample(int sample) {
		return sample < -32768 ? -32768 : (sample > 32767 ? 32767 : sample);
	}

	public static synchronized void resetEncoder(int preSample, int index) {
		ms_encPredictor = clampSample(preSample);
		ms_encIndex = clampIndex(index);
	}

	public static synchronized void resetDecoder(int preSample, int index) {
		ms_decPredictor = clampSample(preSample);
		ms_decIndex = clampIndex(index);
	}

	/**
	 * Decodes inLen bytes (2 samples each) into out; returns the PCM bytes written (4 per input
	 * byte).
	 */
	public static synchronized int decode(byte[] in, int inLen, byte[] out) {
		int o = 0;
		for (int i = 0; i < inLen; i++) {
			for (int shift = 0; shift <= 4; shift += 4) {
				int code = (in[i] >> shift) & 0x0F;
				int step = STEP_TABLE[ms_decIndex];
				int diff = step >> 3;
				if ((code & 4) != 0) diff += step;
				if ((code & 2) != 0) diff += step >> 1;
				if ((code & 1) != 0) diff += step >> 2;
				ms_decPredictor = clampSample((code & 8) != 0 ? ms_decPredictor - diff
						: ms_decPredictor + diff);
				ms_decIndex = clampIndex(ms_decIndex + INDEX_TABLE[code]);
				out[o++] = (byte) ms_decPredictor;
				out[o++] = (byte) (ms_decPredictor >> 8);
			}
		}
		return o;
	}

	/**
	 * Encodes inLen bytes of PCM (2 bytes a sample, an even count of samples) into out; returns
	 * the ADPCM bytes written (1 per 4 input bytes).
	 */
	public static synchronized int encode(byte[] in, int inLen, byte[] out) {
		int o = 0;
		for (int i = 0; i + 3 < inLen; i += 4) {
			int b = 0;
			for (int k = 0; k < 2; k++) {
				int sample = (short) ((in[i + 2 * k] & 0xFF) | (in[i + 2 * k + 1] << 8));
				int step = STEP_TABLE[ms_encIndex];
				int diff = sample - ms_encPredictor;
				int code = 0;
				if (diff < 0) {
					code = 8;
					diff = -diff;
				}
				int delta = step >> 3;
				if (diff >= step) { code |= 4; diff -= step; delta += step; }
				if (diff >= (step >> 1)) { code |= 2; diff -= step >> 1; delta += step >> 1; }
				if (diff >= (step >> 2)) { code |= 1; delta += step >> 2; }
				ms_encPredictor = clampSample((code & 8) != 0 ? ms_encPredictor - delta
						: ms_encPredictor + delta);
				ms_encIndex = clampIndex(ms_encIndex + INDEX_TABLE[code]);
				b |= code << (4 * k);
			}
			out[o++] = (byte) b;
		}
		return o;
	}
}
