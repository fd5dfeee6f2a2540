/*
 * Stands in for the native software H.264 decoder behind com.syrevio.util.H264Codec (a JNI
 * library not in the project). Decodes with the pure Java decoder of org.jcodec:jcodec into
 * packed RGB_565 (2 bytes a pixel, low byte first, no row padding), the form ThreadPlayVideo
 * copies into its Bitmap.
 */
package com.syrevio.util;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.Yuv420jToRgb;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

public class H264Codec {

	private static final int MAX_WIDTH = 1920;
	private static final int MAX_HEIGHT = 1088;

	private static H264Decoder ms_decoder = null;
	private static byte[][] ms_yuv = null;

	public static synchronized int InitCodec(byte flag) {
		UninitCodec();
		ms_decoder = new H264Decoder();
		ms_yuv = Picture.create(MAX_WIDTH, MAX_HEIGHT, ColorSpace.YUV420J).getData();
		return 0;
	}

	public static synchronized int UninitCodec() {
		if (ms_decoder != null) {
			// jcodec's decoder keeps a thread pool for slices and offers no call to end it.
			try {
				Field f = H264Decoder.class.getDeclaredField("tp");
				f.setAccessible(true);
				ExecutorService tp = (ExecutorService) f.get(ms_decoder);
				if (tp != null) {
					tp.shutdown();
				}
			} catch (Exception e) {
			}
			ms_decoder = null;
		}
		ms_yuv = null;
		return 0;
	}

	/**
	 * Decodes the Annex B data in[0..inLen) (one frame, SPS/PPS in front of an I frame) and
	 * returns the bytes consumed, always all of them. When a picture comes out, out4para[0] is 1,
	 * [2] and [3] its width and height, and outRGB565 holds it; otherwise out4para[0] is 0.
	 */
	public static synchronized int H264Decode(byte[] outRGB565, byte[] in, int inLen,
			int[] out4para) {
		out4para[0] = 0;
		if (inLen <= 0) {
			return 0;
		}
		if (ms_decoder == null) {
			InitCodec((byte) 1);
		}
		Picture pic = null;
		try {
			byte[] data = new byte[inLen];
			System.arraycopy(in, 0, data, 0, inLen);
			pic = ms_decoder.decodeFrame(ByteBuffer.wrap(data), ms_yuv);
		} catch (RuntimeException e) {
			pic = null;
		}
		if (pic == null) {
			return inLen;
		}
		int w = pic.getCroppedWidth();
		int h = pic.getCroppedHeight();
		if (w <= 0 || h <= 0 || w * h * 2 > outRGB565.length) {
			return inLen;
		}
		toRGB565(pic, w, h, outRGB565);
		out4para[0] = 1;
		out4para[1] = 0;
		out4para[2] = w;
		out4para[3] = h;
		return inLen;
	}

	private static void toRGB565(Picture pic, int w, int h, byte[] out) {
		byte[] y = pic.getPlaneData(0);
		byte[] u = pic.getPlaneData(1);
		byte[] v = pic.getPlaneData(2);
		int strideY = pic.getPlaneWidth(0);
		int strideC = pic.getPlaneWidth(1);
		int x0 = pic.getStartX();
		int y0 = pic.getStartY();
		byte[] rgb = new byte[3];
		int o = 0;
		for (int row = 0; row < h; row++) {
			int py = row + y0;
			for (int col = 0; col < w; col++) {
				int px = col + x0;
				int c = (py >> 1) * strideC + (px >> 1);
				Yuv420jToRgb.YUVJtoRGB(y[py * strideY + px], u[c], v[c], rgb, 0);
				// jcodec keeps samples as value - 128
				int r = rgb[0] + 128;
				int g = rgb[1] + 128;
				int b = rgb[2] + 128;
				int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				out[o++] = (byte) p;
				out[o++] = (byte) (p >> 8);
			}
		}
	}
}
