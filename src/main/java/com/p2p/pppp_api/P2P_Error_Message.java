/*
 * Maps an integer result code to a fixed uppercase name: 0 gives SUCCESSFUL, and each code from -2
 * down to -12 gives its own name.
 */
package com.p2p.pppp_api;

public class P2P_Error_Message
{
	public static String getErrorMsgFromErrorCode(int i_error_code)
	{
		String s_error_msg = null;
		
		switch(i_error_code){
			case 0:
				s_error_msg="SUCCESSFUL";
				break;
			case -2:
				s_error_msg="ALREADY_INITIALIZED";
				break;
			case -3:
				s_error_msg="TIME_OUT";
				break;
			case -4:
				s_error_msg="INVALID_ID";
				break;
			case -5:
				s_error_msg="INVALID_PARAMETER";
				break;
			case -6:
				s_error_msg="DEVICE_NOT_ONLINE";
				break;
			case -7:
				s_error_msg="FAIL_TO_RESOLVE_NAME";
				break;
			case -8:
				s_error_msg="INVALID_PREFIX";
				break;
			case -9:
				s_error_msg="ID_OUT_OF_DATE";
				break;
			case -10:
				s_error_msg="NO_RELAY_SERVER_AVAILABLE";
				break;
			case -11:
				s_error_msg="INVALID_SESSION_HANDLE";
				break;
			case -12:
				s_error_msg="SESSION_CLOSED_REMOTE";
				break;
		}
		
		// Any code with no case, such as -1 or any positive value, leaves s_error_msg null, so
		// callers can receive null.
		return s_error_msg;
	}


}
