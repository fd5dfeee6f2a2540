package com.p2p.pppp_api;

@Deprecated
public class SearchLAN {
	static public native SearchLAN_Result[] searchLAN(int[] nNum,int i);
	
	static {  
	    try {  
	    	System.loadLibrary("SearchLAN");
	    } catch (UnsatisfiedLinkError e) { 
	    	System.out.println("loadLibrary SearchLAN lib,"+e.getMessage());
	    }  
	};
  
}
