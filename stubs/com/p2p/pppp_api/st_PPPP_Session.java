// Stands in for the session record of the native P2P library (PPPP): filled by PPPP_APIs.PPPP_Check
// from the TCP connection that carries the session (see PPPP_Link).
package com.p2p.pppp_api;

public class st_PPPP_Session {
	int Skt = -1;
	byte[] RemoteIP = new byte[16];
	int RemotePort;
	byte[] MyLocalIP = new byte[16];
	int MyLocalPort;
	byte[] MyWanIP = new byte[16];
	int MyWanPort;
	int ConnectTime;
	byte[] DID = new byte[24];
	byte bCorD;
	byte bMode;

	private static String str(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0)
			n++;
		return new String(b, 0, n);
	}

	public int getSkt() {
		return Skt;
	}

	public String getRemoteIP() {
		return str(RemoteIP);
	}

	public int getRemotePort() {
		return RemotePort;
	}

	public String getMyLocalIP() {
		return str(MyLocalIP);
	}

	public int getMyLocalPort() {
		return MyLocalPort;
	}

	public String getMyWanIP() {
		return str(MyWanIP);
	}

	public int getMyWanPort() {
		return MyWanPort;
	}

	public int getConnectTime() {
		return ConnectTime;
	}

	public String getDID() {
		return str(DID);
	}

	public int getCorD() {
		return bCorD;
	}

	public int getMode() {
		return bMode;
	}
}
