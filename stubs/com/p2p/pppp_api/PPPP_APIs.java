// Stands in for the native P2P library (PPPP): sessions to devices are carried over TCP on this machine
// (one connection per session, channels multiplexed, see PPPP_Link). Where each device listens comes
// from a setting, never from code: the system property "pppp.devices" ("DID=host:port,DID2=host:port")
// and/or the file named by the system property "pppp.devices.file" (one "DID=host:port" a line, # comments).
// A stand-in device accepts sessions with PPPP_Device.
package com.p2p.pppp_api;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPPP_APIs {
	public static final String PROP_DEVICES = "pppp.devices";
	public static final String PROP_DEVICES_FILE = "pppp.devices.file";
	static final int CONNECT_TIMEOUT_MS = 5000;

	private static final Map<Integer, PPPP_Link> ms_sessions = new ConcurrentHashMap<Integer, PPPP_Link>();
	private static final AtomicInteger ms_nextHandle = new AtomicInteger(0);
	private static final Set<Socket> ms_connecting = new HashSet<Socket>();
	private static boolean ms_bInitialized = false;

	public static synchronized int PPPP_Initialize(byte[] initString) {
		if (ms_bInitialized)
			return -2;
		ms_bInitialized = true;
		return 0;
	}

	public static int PPPP_DeInitialize() {
		synchronized (PPPP_APIs.class) {
			ms_bInitialized = false;
		}
		for (Integer h : ms_sessions.keySet()) {
			PPPP_Link link = ms_sessions.remove(h);
			if (link != null)
				link.close();
		}
		return 0;
	}

	/** The DID -> "host:port" map from the settings; the property's entries win over the file's. */
	static Map<String, String> deviceMap() {
		Map<String, String> map = new HashMap<String, String>();
		String file = System.getProperty(PROP_DEVICES_FILE);
		if (file != null && file.length() > 0) {
			try (BufferedReader r = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = r.readLine()) != null)
					addEntry(map, line);
			} catch (IOException e) {
				System.out.println("PPPP_APIs: cannot read " + file + ": " + e.getMessage());
			}
		}
		String prop = System.getProperty(PROP_DEVICES);
		if (prop != null) {
			for (String entry : prop.split(","))
				addEntry(map, entry);
		}
		return map;
	}

	private static void addEntry(Map<String, String> map, String entry) {
		entry = entry.trim();
		int eq = entry.indexOf('=');
		if (entry.startsWith("#") || eq <= 0)
			return;
		map.put(entry.substring(0, eq).trim().toUpperCase(), entry.substring(eq + 1).trim());
	}

	/**
	 * Opens a session to the device named by did. Returns a session handle (>= 0), or -4 for a DID
	 * that is not one (empty, too long or other characters than letters, digits and '-'), -8 when it does
	 * not start with a letter prefix, -6 when no device with that DID is listening, -3 when the device does
	 * not answer in time, -19 when PPPP_Connect_Break cut the attempt short.
	 */
	public static int PPPP_Connect(String did, byte mode, int udpPort) {
		if (did == null || did.length() == 0 || did.length() > 23 || !did.matches("[A-Za-z0-9-]+"))
			return -4;
		if (!Character.isLetter(did.charAt(0)))
			return -8;
		String addr = deviceMap().get(did.toUpperCase());
		if (addr == null)
			return -6;
		int colon = addr.lastIndexOf(':');
		if (colon <= 0)
			return -6;
		String host = addr.substring(0, colon);
		int port;
		try {
			port = Integer.parseInt(addr.substring(colon + 1));
		} catch (NumberFormatException e) {
			return -6;
		}

		Socket socket = new Socket();
		synchronized (ms_connecting) {
			ms_connecting.add(socket);
		}
		try {
			socket.setTcpNoDelay(true);
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			socket.setSoTimeout(CONNECT_TIMEOUT_MS);
			byte[] id = did.getBytes();
			PPPP_Link.writeFrame(socket.getOutputStream(), PPPP_Link.CH_HELLO, id, 0, id.length);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int ch = in.readUnsignedByte();
			int len = in.readInt();
			int status = (ch == PPPP_Link.CH_HELLO && len == 1) ? in.readUnsignedByte() : -1;
			synchronized (ms_connecting) {
				if (!ms_connecting.remove(socket)) {
					socket.close();
					return -19;
				}
			}
			if (status != 0) {
				// the device at that address serves another DID
				socket.close();
				return -6;
			}
			int handle = ms_nextHandle.getAndIncrement();
			ms_sessions.put(handle, new PPPP_Link(socket, did, false));
			return handle;
		} catch (IOException e) {
			synchronized (ms_connecting) {
				if (!ms_connecting.remove(socket))
					return -19;
			}
			try {
				socket.close();
			} catch (IOException e2) {
			}
			return (e instanceof SocketTimeoutException) ? -3 : -6;
		}
	}

	/** Cuts short every PPPP_Connect in progress; they return -19. */
	public static int PPPP_Connect_Break() {
		synchronized (ms_connecting) {
			for (Socket s : ms_connecting) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			ms_connecting.clear();
		}
		return 0;
	}

	public static int PPPP_Check(int handle, st_PPPP_Session session) {
		PPPP_Link link = ms_sessions.get(handle);
		if (link == null)
			return -11;
		int ret = link.check();
		if (ret == 0 && session != null)
			link.fill(session, handle);
		return ret;
	}

	public static int PPPP_Close(int handle) {
		PPPP_Link link = ms_sessions.remove(handle);
		if (link == null)
			return -11;
		link.close();
		return 0;
	}

	public static int PPPP_ForceClose(int handle) {
		return PPPP_Close(handle);
	}

	public static int PPPP_Write(int handle, byte channel, byte[] buf, int len) {
		PPPP_Link link = ms_sessions.get(handle);
		if (link == null)
			return -11;
		return link.write(channel, buf, len);
	}

	/**
	 * Reads size[0] bytes of the channel into buf, never more than buf.length; size[0] comes back as the
	 * number of bytes read. 0 = all read, -3 = timeout (size[0] holds what arrived), -11 invalid handle,
	 * -12 closed by the device, -14 closed by this side.
	 */
	public static int PPPP_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
		PPPP_Link link = ms_sessions.get(handle);
		if (link == null) {
			size[0] = 0;
			return -11;
		}
		return link.read(channel, buf, size, timeoutMs);
	}

	/**
	 * writeSize[0]: bytes still waiting to be sent (writes go straight to the connection, so 0);
	 * readSize[0]: bytes received on the channel and not yet read. Either array may be null.
	 */
	public static int PPPP_Check_Buffer(int handle, byte channel, int[] writeSize, int[] readSize) {
		PPPP_Link link = ms_sessions.get(handle);
		if (link == null)
			return -11;
		if (writeSize != null)
			writeSize[0] = 0;
		if (readSize != null)
			readSize[0] = link.getReadSize(channel);
		return link.check();
	}
}
