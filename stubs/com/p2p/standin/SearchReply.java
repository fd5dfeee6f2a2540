// Stands in for a device's answer to the app's LAN search (com.p2p.pppp_api.SearchDID): a UDP socket on
// this machine's loopback address that answers every probe it gets with the device's 124-byte reply, sent back
// to the probe's sender: a 4-byte tag (blank, as SearchDID's source has it), the DID at 16 (17 bytes) and the
// model name at 48 (16 bytes). Point SearchDID at it with System.setProperty("pppp.search.port", port) (its
// host setting "pppp.search.host" defaults to this machine).
package com.p2p.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

class SearchReply {
	private final DatagramSocket m_socket;

	/** Starts answering on the loopback port (0 = a free one). */
	SearchReply(String did, String model, int port) throws IOException {
		m_socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		final byte[] reply = new byte[124];
		byte[] d = did.getBytes(), m = model.getBytes();
		System.arraycopy(d, 0, reply, 16, Math.min(17, d.length));
		System.arraycopy(m, 0, reply, 48, Math.min(16, m.length));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] probe = new byte[64];
				while (!m_socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(probe, probe.length);
						m_socket.receive(p);
						m_socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					} catch (IOException e) {
						break;
					}
				}
			}
		}, "SearchReply-" + did);
		t.setDaemon(true);
		t.start();
	}

	int getPort() {
		return m_socket.getLocalPort();
	}

	void close() {
		m_socket.close();
	}
}
