// Stands in for the transport inside the native P2P library (PPPP): one session carried over one TCP
// connection on this machine. Frames are [channel byte][int32 big-endian length][data]; a reader thread
// sorts the incoming frames into one buffer per channel. Used by both ends: PPPP_APIs (the app's side)
// and PPPP_Device (a stand-in device's side).
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class PPPP_Link {
	// Channel number of the connect handshake frames (the DID, then one status byte).
	static final int CH_HELLO = 0xFF;
	static final int CHANNELS = 8;
	static final int MAX_FRAME = 16 * 1024 * 1024;

	private final Socket m_socket;
	private final OutputStream m_out;
	private final String m_did;
	private final boolean m_bDevice;
	private final long m_connectTick = System.currentTimeMillis();
	// One receive buffer per channel: bytes [m_start[ch], m_end[ch]) of m_buf[ch] are unread.
	private final byte[][] m_buf = new byte[CHANNELS][];
	private final int[] m_start = new int[CHANNELS];
	private final int[] m_end = new int[CHANNELS];
	private boolean m_bClosedByRemote = false;
	private boolean m_bClosedByUs = false;

	PPPP_Link(Socket socket, String did, boolean bDevice) throws IOException {
		m_socket = socket;
		m_out = socket.getOutputStream();
		m_did = did;
		m_bDevice = bDevice;
		for (int i = 0; i < CHANNELS; i++)
			m_buf[i] = new byte[4096];
		m_socket.setSoTimeout(0);
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		}, "PPPP_Link-" + did);
		reader.setDaemon(true);
		reader.start();
	}

	static void writeFrame(OutputStream out, int ch, byte[] data, int off, int len) throws IOException {
		byte[] frame = new byte[5 + len];
		frame[0] = (byte) ch;
		frame[1] = (byte) (len >>> 24);
		frame[2] = (byte) (len >>> 16);
		frame[3] = (byte) (len >>> 8);
		frame[4] = (byte) len;
		System.arraycopy(data, off, frame, 5, len);
		out.write(frame);
		out.flush();
	}

	private void readLoop() {
		try {
			DataInputStream in = new DataInputStream(m_socket.getInputStream());
			while (true) {
				int ch = in.readUnsignedByte();
				int len = in.readInt();
				if (len < 0 || len > MAX_FRAME || ch >= CHANNELS)
					break;
				byte[] data = new byte[len];
				in.readFully(data);
				synchronized (this) {
					append(ch, data);
					notifyAll();
				}
			}
		} catch (IOException e) {
			// end of stream or socket closed
		}
		synchronized (this) {
			if (!m_bClosedByUs)
				m_bClosedByRemote = true;
			notifyAll();
		}
		try {
			m_socket.close();
		} catch (IOException e) {
		}
	}

	private void append(int ch, byte[] data) {
		int unread = m_end[ch] - m_start[ch];
		if (m_end[ch] + data.length > m_buf[ch].length) {
			byte[] dst = m_buf[ch];
			if (unread + data.length > dst.length)
				dst = new byte[Math.max(dst.length * 2, unread + data.length)];
			System.arraycopy(m_buf[ch], m_start[ch], dst, 0, unread);
			m_buf[ch] = dst;
			m_start[ch] = 0;
			m_end[ch] = unread;
		}
		System.arraycopy(data, 0, m_buf[ch], m_end[ch], data.length);
		m_end[ch] += data.length;
	}

	/**
	 * Reads size[0] bytes of channel ch into buf (never more than buf.length). size[0] comes back as the
	 * number of bytes actually read. Returns 0 when all arrived, -3 on timeout (with what arrived so far),
	 * -12 when the other end closed and the buffer holds no more, -14 when this end closed the session,
	 * -5 for a bad channel.
	 */
	public int read(byte ch, byte[] buf, int[] size, int timeoutMs) {
		int c = ch & 0xFF;
		int want = Math.min(size[0], buf.length);
		size[0] = 0;
		if (c >= CHANNELS || want < 0)
			return -5;
		long deadline = System.currentTimeMillis() + Math.max(timeoutMs, 0);
		int got = 0;
		synchronized (this) {
			while (true) {
				int n = Math.min(want - got, m_end[c] - m_start[c]);
				if (n > 0) {
					System.arraycopy(m_buf[c], m_start[c], buf, got, n);
					m_start[c] += n;
					got += n;
				}
				size[0] = got;
				if (got == want)
					return 0;
				if (m_bClosedByUs)
					return -14;
				if (m_bClosedByRemote)
					return -12;
				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					return -3;
				try {
					wait(left);
				} catch (InterruptedException e) {
					return -3;
				}
			}
		}
	}

	/** Sends len bytes of buf on channel ch. Returns len, or -12 / -14 when the session is gone, -5 for a bad channel. */
	public int write(byte ch, byte[] buf, int len) {
		int c = ch & 0xFF;
		if (c >= CHANNELS || len < 0 || len > buf.length)
			return -5;
		synchronized (this) {
			if (m_bClosedByUs)
				return -14;
			if (m_bClosedByRemote)
				return -12;
		}
		try {
			synchronized (m_out) {
				writeFrame(m_out, c, buf, 0, len);
			}
		} catch (IOException e) {
			synchronized (this) {
				if (m_bClosedByUs)
					return -14;
				m_bClosedByRemote = true;
				notifyAll();
			}
			return -12;
		}
		return len;
	}

	/** Bytes waiting to be read on channel ch. */
	public synchronized int getReadSize(byte ch) {
		int c = ch & 0xFF;
		return c < CHANNELS ? m_end[c] - m_start[c] : 0;
	}

	/** 0 while the session is up, -12 after the other end closed it, -14 after this end did. */
	public synchronized int check() {
		return m_bClosedByUs ? -14 : (m_bClosedByRemote ? -12 : 0);
	}

	public void close() {
		synchronized (this) {
			if (m_bClosedByUs)
				return;
			m_bClosedByUs = true;
			notifyAll();
		}
		try {
			m_socket.close();
		} catch (IOException e) {
		}
	}

	public String getDID() {
		return m_did;
	}

	void fill(st_PPPP_Session s, int handle) {
		s.Skt = handle;
		s.RemoteIP = ip(m_socket.getInetAddress() != null ? m_socket.getInetAddress().getHostAddress() : "");
		s.RemotePort = m_socket.getPort();
		s.MyLocalIP = ip(m_socket.getLocalAddress() != null ? m_socket.getLocalAddress().getHostAddress() : "");
		s.MyLocalPort = m_socket.getLocalPort();
		s.MyWanIP = s.MyLocalIP;
		s.MyWanPort = s.MyLocalPort;
		s.ConnectTime = (int) ((System.currentTimeMillis() - m_connectTick) / 1000);
		byte[] did = m_did.getBytes();
		s.DID = new byte[24];
		System.arraycopy(did, 0, s.DID, 0, Math.min(did.length, 23));
		s.bCorD = (byte) (m_bDevice ? 1 : 0);
		s.bMode = 0;
	}

	private static byte[] ip(String s) {
		byte[] b = new byte[16];
		byte[] src = s.getBytes();
		System.arraycopy(src, 0, b, 0, Math.min(src.length, 15));
		return b;
	}
}
