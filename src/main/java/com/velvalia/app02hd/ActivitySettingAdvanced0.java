package com.velvalia.app02hd;

/**
 * Advanced camera settings: the view password last sent to the camera by ActivityLiveView's
 * password step.
 */
public class ActivitySettingAdvanced0 {
	public static String view_pwd_new = null;
}
