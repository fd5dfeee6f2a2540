/*
 * Holds one search hit as raw device-id bytes plus an IP string, and returns each as a String,
 * with null mapped to an empty string.
 */
package com.p2p.pppp_api;

public class SearchLAN_Result {

	byte[] dev_id=null;
	String ipaddress=null;
	
	public SearchLAN_Result()
	{
	}
	
	public SearchLAN_Result(byte[] dev_id)
	{
		this.dev_id = dev_id;
	}
	
	public SearchLAN_Result(byte[] dev_id,String ipaddress)
	{
		this.dev_id = dev_id;
		this.ipaddress = ipaddress;
	}
	
    private String bytesToString(byte[] b) {  
		int len = 0;
		// The scan stops at the first zero byte, so a zero-padded id such as "ABC" followed by
		// zeros yields "ABC".
		while(len < b.length && b[len] != 0x00) {
			len++;
		}
		if(len == 0)
			return "";
		else
			return new String(b,0,len);
   }  
    
	public String getDevId(){
		if(dev_id == null)
			return "";
		else
			return bytesToString(dev_id);
	}
	
	public String getIPAddr(){
		if(ipaddress == null)
			return "";
		else
			return ipaddress;
	}	
}
