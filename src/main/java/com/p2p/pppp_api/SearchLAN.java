/*
 * Declares a native LAN search with the same signature as SearchDID.searchLAN, and loads the
 * SearchLAN library when the class is initialized.
 */
package com.p2p.pppp_api;

@Deprecated
public class SearchLAN {
	static public native SearchLAN_Result[] searchLAN(int[] count,int repeat);
	
	static {  
	    try {  
	    	System.loadLibrary("SearchLAN");
	    } catch (UnsatisfiedLinkError e) { 
	    	System.out.println("loadLibrary SearchLAN lib,"+e.getMessage());
	    }  
	};
  
}
