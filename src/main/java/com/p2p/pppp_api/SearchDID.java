/*
 * Sends one UDP probe from local port 7200 and collects the replies into a 20-slot result array.
 * The device id and model are read from fixed offsets in each 124-byte reply. The caller's
 * count[0] is a shared cursor: each reply is stored at that index, the index is incremented, and
 * the static i_lan_search_number copies it. The loop ends after counts+1 receives, or when any
 * receive fails, because the IOException is caught outside the loop.
 */
package com.p2p.pppp_api;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

public class SearchDID {
	/**
	 * Holds the last count[0] reached by searchLAN and is not reset between calls.
	 */
	static public int i_lan_search_number;
	
	public static SearchLAN_Result[] searchLAN(int[] count,int repeat){
		byte[] sendData = {};  
		SearchLAN_Result[] ret = new SearchLAN_Result[20];
		
		// With repeat 2, counts is 20, so the loop below tries 21 receives, each preceded by a 50
		// ms sleep.
		int counts = 10*repeat;
		byte[] receiveData = new byte[124]; 
		System.out.println("SearchDID open socket UDP 7200....");
		
		DatagramSocket client_socket = null;
		try {
			client_socket = new DatagramSocket(7200);
			// A receive that waits past 500 ms throws SocketTimeoutException, an IOException, so
			// the first quiet gap ends the whole search.
			client_socket.setSoTimeout(500);
		} catch (SocketException e) {
			System.out.println("open socket UDP 7200 fail msg:"+e.getMessage());
			e.printStackTrace();
		}
		if (client_socket == null) {
			// If port 7200 could not be bound, an all-null array is returned and count is left
			// untouched.
			return ret;
		}
		System.out.println("SearchDID sendSearch DID Command");
		
		try {
			// The probe goes where the settings say (blank host: this machine), padded to its 32 bytes.
			InetAddress serverIPAddress = InetAddress.getByName(System.getProperty("pppp.search.host", ""));
			DatagramPacket sendPacket = new DatagramPacket(Arrays.copyOf(sendData,32),32,serverIPAddress,Integer.getInteger("pppp.search.port", 7200));
			client_socket.setBroadcast(true);
			client_socket.send(sendPacket);
			
			for(int n=0;n<=counts;n++){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				DatagramPacket receivePacket = new DatagramPacket(receiveData,124);
				receivePacket.setLength(124);

				client_socket.receive(receivePacket);
				String ip_addr = receivePacket.getAddress().toString();
				ip_addr=ip_addr.substring(1,ip_addr.length());

				int Remote_Port = receivePacket.getPort();
				System.out.println( "IPAddress: " + ip_addr + " Port: " + Remote_Port);

				String recv_str = new String(receiveData,0,4,"UTF-8");
				// The device id is 17 bytes from offset 16 and the model is 16 bytes from offset
				// 48 of the shared receive buffer.
				String dev_id = new String(receiveData,16,17,"UTF-8");
				String model = new String(receiveData,48,16,"UTF-8");
				if(recv_str.startsWith(""))
				{
					ret[count[0]] = new SearchLAN_Result(dev_id.getBytes(),ip_addr);
					System.out.println("searchLanDID nNum="+count[0]+" dev_id="+dev_id+" model name="+model);
					count[0]++;
					i_lan_search_number = count[0];
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println( "SearchDID SocketException msg:"+e.getMessage());
		} finally {
			// Closing in finally frees port 7200 for the next search, even when a receive timed
			// out.
			client_socket.close();
		}
		System.out.println("SearchDID searchLanDID exit....");
		return ret;
	}
}
