/*
 * Holds fixed project constants, such as the customer id and firmware download paths; the private
 * constructor keeps the class from being instantiated.
 */
package com.fenbevel.ceres.whs;

public class ProjectDefineValue {
	// 客户ID号.
	public static final String  CUSTOMER_ID = "CUST";
	
	public static final boolean SEGMENT_EVENT_LIST = true;	// 对于IPC, 是否分页显示事件历史.	
	
	/**
	 * 5*60 = 300.
	 */
	public static final int FW_UPDATE_REBOOT_TIME_INTERVAL = 5*60;	// 更新升级时, 摄像机重启的时间间隔!
	
	// 与固件服务器交互相关
	public static final String FW_SERVER_DOMAIN_NAME = "https://fw.vendor.example";
	
	public static final String FW_SERVER_URL = FW_SERVER_DOMAIN_NAME + "/download/";
	public static final String FW_SERVER_URL_Y3K = FW_SERVER_DOMAIN_NAME + "/download/customer-a/";
	public static final String FW_SERVER_URL_UNIDEN = FW_SERVER_DOMAIN_NAME + "/download/customer-b/";
	public static final String FW_SERVER_URL_ALC = FW_SERVER_DOMAIN_NAME + "/download/customer-c/";
	public static final String FW_SERVER_URL_ABUS = FW_SERVER_DOMAIN_NAME + "/download/customer-d/";
	
	/**
	 * Returns only the generic download path; getFwServerUrlV3 appends "v3/" to that same path.
	 */
	public static String getFwServerUrl() {
		return FW_SERVER_URL;        
	}

	public static String getFwServerUrlV3() {
		return FW_SERVER_URL + "v3/";
	}
	
	
	private ProjectDefineValue(){
	}
}
