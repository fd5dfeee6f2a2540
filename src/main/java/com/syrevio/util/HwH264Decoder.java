/*
 * Decodes H.264 frames with an Android MediaCodec AVC decoder and renders them straight onto a
 * Surface. Calls run in order: init builds, configures and starts the codec for a surface,
 * decodeFrame queues one encoded frame and then handles at most one output event, and uninit stops
 * and releases the codec. A per-instance lock serialises these three calls, and a class-wide lock
 * serialises codec configuration across all instances. Decoded width, height, frame count and fps
 * are tracked for the getters.
 */
package com.syrevio.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HwH264Decoder {
	static int totalcount = 0;
	/**
	 * Field initialisers run before the constructor body increments totalcount, so the first
	 * decoder gets suffix 0 and the second gets 1.
	 */
	final String TAG = "jsw-hw-h264decoder" + totalcount;
	
	/**
	 * A process-wide flag shared by all instances; none of the decoding methods here read it.
	 */
	private static boolean mHardwareDecodeFlag = false;
	public static boolean isUseHardwareDecoer() {
		return mHardwareDecodeFlag;
	}
	
	public static void setHardwareDecode( boolean flag ) {
		mHardwareDecodeFlag = flag;
	}
	
	Surface surface = null;
	
	MediaCodec 				m_decoder = null;
	MediaFormat 			m_format  = null;
	ByteBuffer[]            m_inputBuffers = null;
	ByteBuffer[]			m_outputBuffers = null;
	MediaCodec.BufferInfo	m_info = null;
	boolean					m_initailized = false;
	/**
	 * Held around configure only, so two decoders never configure at the same moment.
	 */
	private static final Object globalSyncObj = new Object();
	
	/**
	 * Guards the codec, its buffers and m_initailized; init, decodeFrame and uninit all take it.
	 */
	private Object syncObj = new Object();

	private int   width;
	private int   height;
	private int   count;
	private long  startTime;
	/**
	 * Frames per second from the last 15-frame sample; uninit does not reset it.
	 */
	private double fps;

	public HwH264Decoder()
	{
		totalcount++;
		
		width = 0;
		height = 0;
		count = 0;
		startTime = 0;
		fps = 0f;
	}

	public boolean init(Surface sur, int videoWidth, int videoHeight)
	{
		// When a started decoder is handed a different surface, including null, it is torn down
		// first; init(null) on a running decoder therefore just stops it and returns true.
		if (surface != sur && m_initailized) {
			Log.d(TAG, "Uninit surface "+ surface );
			uninit();
		}
		
	
		synchronized( syncObj ) {
			// A decoder is built only when none is running, the surface is non-null and it differs
			// from the last one; when building fails, false is returned and the surface is forgotten,
			// so init with it tries again. Every other path returns true unchanged.
			if (!m_initailized && sur != null &&  surface != sur ) {
				surface = sur;
				Log.d(TAG, "Create decoder");
				try {
					m_decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
				} catch (IOException e) {
					e.printStackTrace();
					surface = null;
					// The surface is cleared on failure so a later init with the same surface is
					// not mistaken for an already built decoder.
					return false;
				}
				Log.d(TAG, "Create format " + MediaFormat.MIMETYPE_VIDEO_AVC + " width=" + videoWidth + " height" + videoHeight);
				m_format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
				// Fixed SPS (csd-0) and PPS (csd-1)
				byte []csd0 = {0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x00, 0x28, (byte) 0xAC, 0x34, (byte) 0xC5, 0x01, (byte) 0xE0, 0x11, 0x1F, 0x78, 0x0B, 0x50, 0x10, 0x10, 0x1F, 0x00, 0x00, 0x03,0x03, (byte) 0xE9, 0x00, 0x00, (byte) 0xEA, 0x60, (byte) 0x94};
				byte []csd1 = {0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xEE, 0x3C, (byte) 0x80};
				m_format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
				m_format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
				m_format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);  
				Log.d(TAG, "Configure media ");
				
				synchronized( HwH264Decoder.globalSyncObj) {
					try {
						m_decoder.configure(m_format, surface, null, 0);
					} catch(IllegalStateException e) {
						Log.d(TAG, "Catch IllegalStateException exception");
						// The codec is released here, but m_initailized stays false, so
						// decodeFrame never touches it.
						m_decoder.release();
						surface = null;
						return false;
					}
				}
				Log.d(TAG, "Start decoder ");
				m_decoder.start();
				m_inputBuffers = m_decoder.getInputBuffers();
				Log.d(TAG, "Input buffer size=" + m_inputBuffers.length);
				m_outputBuffers = m_decoder.getOutputBuffers();
				Log.d(TAG, "Output buffer size=" + m_outputBuffers.length);
				m_info = new MediaCodec.BufferInfo();
				m_initailized = true;
				try {
					// Holds the lock for 100 ms after starting, so a decodeFrame call made in that
					// window waits.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return true;
		}
	}

	/**
	 * Does nothing until init has succeeded; size bytes of frame are copied into one codec input
	 * buffer with presentation time 0.
	 */
	public void decodeFrame(final byte[] frame, int size)
	{
		synchronized (syncObj) {
		if (m_initailized) {
				int inputBufferIndex = -1;
				try {
					// The timeout is in microseconds, so 3000 waits up to 3 ms; if no buffer frees
					// up, or the call throws, the index stays negative and this frame is dropped.
					inputBufferIndex = m_decoder.dequeueInputBuffer(3000);
				} catch(IllegalStateException e) {
					Log.e(TAG, "decodeFrame, dequeueInputBuffer IllegalStateException:"+e.toString());
				}
				if (inputBufferIndex >= 0) {
					ByteBuffer inputBuffer = m_inputBuffers[inputBufferIndex];
					inputBuffer.clear();
					inputBuffer.put(frame, 0, size);
					m_decoder.queueInputBuffer(inputBufferIndex, 0, size, 0, 0);
				}
			
			// Output is pulled only after frames longer than 100 bytes; shorter ones are queued
			// without draining.
			if (size > 100) {
				int outputBufindex = 0;
				try {
					// Waits up to 10 ms for one output event; at most one is handled per call.
					outputBufindex = m_decoder.dequeueOutputBuffer(m_info, 10000);
				} catch(IllegalStateException e) {
					Log.e(TAG, "decodeFrame, dequeueOutputBuffer IllegalStateException:"+e.toString());
				}
				switch (outputBufindex) {
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
						m_outputBuffers = m_decoder.getOutputBuffers();
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						MediaFormat format = m_decoder.getOutputFormat();
						this.width = format.getInteger(MediaFormat.KEY_WIDTH);
						this.height = format.getInteger(MediaFormat.KEY_HEIGHT);
						// Reported heights are capped at 1080; for example 1088 becomes 1080.
						this.height = this.height > 1080 ? 1080 : this.height;				
						Log.d(TAG, "New format " + m_decoder.getOutputFormat());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						break;
					default:
						// The first rendered frame marks the start time, and fps is refreshed
						// every 15th frame; with count 15 and 500 ms elapsed, 15 * 1000 / 500
						// gives 30.0.
						if (count == 0) {
							startTime = System.currentTimeMillis();
						} else if (count % 15 == 0) {
							long stamp = System.currentTimeMillis();
							fps = (double) (count * 1000) / (stamp - startTime);
						}
	
						count++;
						try {
							ByteBuffer outputBuffer = m_outputBuffers[outputBufindex];
							// Passing true renders the buffer onto the configured surface as the
							// codec gives it back.
							m_decoder.releaseOutputBuffer(outputBufindex, true);
						} catch(IllegalStateException e) {
							// codec is no longer usable; drop this frame
						}
	
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Stops and releases the codec only if started; a failing stop is logged and release still
	 * runs.
	 */
	public void uninit() 
	{
		synchronized (syncObj) {
			if (m_initailized) {
				Log.d(TAG, "uninit" );

				// Width, height and count go back to zero and the surface is cleared, so the next
				// init with any non-null surface builds a new codec.
				count = 0;
				width = 0;
				height = 0;
				m_format = null;
				
				try {
					m_decoder.stop();
				} catch(IllegalStateException e) {
					Log.e(TAG, "IllegalStateException:" + e.toString());
				}
				
				m_decoder.release();
				m_initailized = false;
				surface = null;
			}
		}
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
	
	public double getFps()
	{
		return fps;
	}
	
	public int getDecodeOutputCount()
	{
		return count;
	}
	
}
