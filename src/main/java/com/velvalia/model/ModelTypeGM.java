package com.velvalia.model;

/**
 * Base of the Model* classes for GM-family cameras (WAPP-CS, WAPP-ES, WAPP-ESR, WAPP-JSR). It holds
 * the flags those classes read without declaring them: on as for the GM cases in ModelHelper,
 * except PTZ (the ES/ESR/JSR classes turn it on with their own field) and ADPCM, which no model
 * sets. WAPP-CS declares its own intercom field, off.
 */
public class ModelTypeGM {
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
