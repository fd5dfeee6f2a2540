// Part of the stand-in IP camera (StandInCamera): makes what the camera's sensor and microphone would give.
// Video: a generated picture (colour bars with a moving square) encoded to H.264 with the served
// org.jcodec H264Encoder, one group of pictures starting with an IDR frame, looped by the camera.
// Audio: a 440 Hz tone at 8 kHz, 16-bit mono, IMA ADPCM encoded (4 bits a sample, low nibble first).
package com.p2p.standin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class CameraMedia {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	public static final int GOP = 10;
	public static final int FRAME_MS = 100;

	/** One encoded video frame: Annex B NAL units, and whether it is a key frame. */
	public static class Frame {
		public final byte[] data;
		public final boolean keyFrame;

		Frame(byte[] data, boolean keyFrame) {
			this.data = data;
			this.keyFrame = keyFrame;
		}
	}

	private static List<Frame> ms_gop;

	/** The encoded group of pictures (IDR first), made once. */
	public static synchronized List<Frame> getGop() {
		if (ms_gop == null) {
			H264Encoder encoder = H264Encoder.createH264Encoder();
			encoder.setKeyInterval(GOP);
			List<Frame> gop = new ArrayList<Frame>();
			for (int i = 0; i < GOP; i++) {
				Picture pic = makePicture(i);
				ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(pic));
				EncodedFrame ef = encoder.encodeFrame(pic, out);
				ByteBuffer d = ef.getData();
				byte[] b = new byte[d.remaining()];
				d.get(b);
				gop.add(new Frame(b, ef.isKeyFrame()));
			}
			ms_gop = gop;
		}
		return ms_gop;
	}

	// Eight vertical colour bars and a white square moving along the bottom.
	static Picture makePicture(int index) {
		final int[][] bars = { { 235, 128, 128 }, { 210, 16, 146 }, { 170, 166, 16 }, { 145, 54, 34 },
				{ 106, 202, 222 }, { 81, 90, 240 }, { 41, 240, 110 }, { 16, 128, 128 } };
		Picture pic = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
		byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
		int sq = 32, sx = (index * 24) % (WIDTH - sq), sy = HEIGHT - sq - 16;
		for (int row = 0; row < HEIGHT; row++) {
			for (int col = 0; col < WIDTH; col++) {
				int[] c = bars[col * bars.length / WIDTH];
				boolean inSquare = col >= sx && col < sx + sq && row >= sy && row < sy + sq;
				y[row * WIDTH + col] = (byte) ((inSquare ? 235 : c[0]) - 128);
				if ((row & 1) == 0 && (col & 1) == 0) {
					int ci = (row / 2) * (WIDTH / 2) + col / 2;
					u[ci] = (byte) ((inSquare ? 128 : c[1]) - 128);
					v[ci] = (byte) ((inSquare ? 128 : c[2]) - 128);
				}
			}
		}
		return pic;
	}

	// ------------------------------------------------------------------ audio

	public static final int ADPCM_FRAME_BYTES = 160; // 320 samples, 40 ms at 8 kHz

	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
			37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
			307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
			1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
			9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	/** IMA ADPCM encoder with its state (predicted sample and step index) carried from frame to frame. */
	public static class AdpcmEncoder {
		public int predSample = 0;
		public int stepIndex = 0;
		private long m_sampleNo = 0;

		/** The next 320 samples of the tone as one 160-byte ADPCM frame. */
		public byte[] nextFrame() {
			byte[] out = new byte[ADPCM_FRAME_BYTES];
			for (int i = 0; i < ADPCM_FRAME_BYTES * 2; i++) {
				int sample = (int) (8000 * Math.sin(2 * Math.PI * 440 * m_sampleNo++ / 8000.0));
				int nibble = encode(sample);
				if ((i & 1) == 0)
					out[i / 2] = (byte) nibble;
				else
					out[i / 2] |= (byte) (nibble << 4);
			}
			return out;
		}

		private int encode(int sample) {
			int step = STEP_TABLE[stepIndex];
			int diff = sample - predSample;
			int code = 0;
			if (diff < 0) {
				code = 8;
				diff = -diff;
			}
			int delta = step >> 3;
			if (diff >= step) {
				code |= 4;
				diff -= step;
				delta += step;
			}
			if (diff >= step >> 1) {
				code |= 2;
				diff -= step >> 1;
				delta += step >> 1;
			}
			if (diff >= step >> 2) {
				code |= 1;
				delta += step >> 2;
			}
			predSample += (code & 8) != 0 ? -delta : delta;
			predSample = Math.max(-32768, Math.min(32767, predSample));
			stepIndex = Math.max(0, Math.min(88, stepIndex + INDEX_TABLE[code]));
			return code;
		}
	}
}
