// Stands in for the device side of the native P2P library (PPPP): a stand-in device (camera, gateway)
// listens on a TCP port of this machine for the sessions PPPP_APIs.PPPP_Connect opens to its DID, then
// reads and writes the session's channels through the returned PPPP_Link (same return codes as
// PPPP_Read/PPPP_Write). Point the app at it with the setting PPPP_APIs reads, e.g.
// System.setProperty("pppp.devices", did + "=127.0.0.1:" + device.getPort()).
package com.p2p.pppp_api;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class PPPP_Device {
	private final String m_did;
	private final ServerSocket m_server;

	/** Listens for sessions to did on the loopback address; port 0 takes a free port. */
	public PPPP_Device(String did, int port) throws IOException {
		m_did = did;
		m_server = new ServerSocket();
		m_server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	public String getDID() {
		return m_did;
	}

	/**
	 * Waits up to timeoutMs (0 = no limit) for a client session to this DID. Returns null on timeout;
	 * throws IOException once close() was called. A connection asking for another DID is refused.
	 */
	public PPPP_Link accept(int timeoutMs) throws IOException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			int left = timeoutMs == 0 ? 0 : (int) (deadline - System.currentTimeMillis());
			if (timeoutMs != 0 && left <= 0)
				return null;
			m_server.setSoTimeout(left);
			Socket s;
			try {
				s = m_server.accept();
			} catch (SocketTimeoutException e) {
				return null;
			}
			try {
				s.setTcpNoDelay(true);
				s.setSoTimeout(PPPP_APIs.CONNECT_TIMEOUT_MS);
				DataInputStream in = new DataInputStream(s.getInputStream());
				int ch = in.readUnsignedByte();
				int len = in.readInt();
				if (ch != PPPP_Link.CH_HELLO || len <= 0 || len > 64) {
					s.close();
					continue;
				}
				byte[] id = new byte[len];
				in.readFully(id);
				boolean ok = new String(id).equalsIgnoreCase(m_did);
				PPPP_Link.writeFrame(s.getOutputStream(), PPPP_Link.CH_HELLO, new byte[] { (byte) (ok ? 0 : 1) }, 0, 1);
				if (!ok) {
					s.close();
					continue;
				}
				return new PPPP_Link(s, m_did, true);
			} catch (IOException e) {
				s.close();
			}
		}
	}

	/** Stops listening; sessions already accepted stay open until closed. */
	public void close() {
		try {
			m_server.close();
		} catch (IOException e) {
		}
	}
}
