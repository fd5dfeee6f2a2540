package com.velvalia.model;

/**
 * Base of the Model* classes for door-phone cameras (RVDP-ES, RVDP-DSI). It holds the flags those
 * classes read without declaring them: a door phone talks back, records and notifies like the
 * GMAPP3D/E/F door phones in ModelHelper, has no PTZ and no ADPCM, and its motion detection is the
 * software one its detect modes set up.
 */
public class ModelTypeRVDP {
	boolean bSupportLiveViewPassword = true;
	boolean bSupportIntercom = true;
	boolean bSupportRecordNow = true;
	boolean bSupportPTZ = false;
	boolean bSupportEmailNotify = true;
	boolean bSupportAdvancedSetting = true;
	boolean bSupportADPCM = false;
	boolean bSupportSwMotionDetect = true;
	boolean bSupportMultiHD = true;
}
