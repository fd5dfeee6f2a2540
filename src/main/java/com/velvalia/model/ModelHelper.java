/*
 * Maps a device name string to a numeric model code by prefix matching, then fills a set of
 * capability flags, counts, string-array resource IDs and byte value tables for that model, which
 * callers read back through the ModelInterface getters. parseModel picks the code and hands it to
 * initialModelParameter, which either sets fields inline per case or, for some models, copies them
 * from a separate ModelInterface object through setParam. Fields start from declared defaults, and
 * a case changes only the fields it names, so anything it leaves alone keeps its default. Each
 * byte table pairs with a count, and the byte and selection getters convert between a list
 * position and the byte paired with it.
 */
package com.velvalia.model;

import android.util.Log;

import com.velvalia.app02shc.R;

/**
 * Instances are mutable: every capability lives in an instance field, and only parseModel,
 * directly or through the String constructor, changes those fields after construction.
 */
public class ModelHelper implements ModelInterface{
	//DEV_MODE_DWS    1 , DWS-XXXX-YYYYY / DWH3
	public static final int DEV_MODE_DWS = 1;
	//DEV_MODE_DWH    2 , DWH5
	public static final int DEV_MODE_DWH = 2;
	//DEV_MODE_UNKW   0 , unknown model
	public static final int DEV_MODE_UNKW = 0;
	//DEV_MODE_WAPP   3
	public static final int DEV_MODE_WAPP = 3;
	//DEV_MODE_WAPPCS 16 : For WAPP-CS
	public static final int DEV_MODE_WAPPCS = 16;
	//DEV_MODE_WAPPES 17 : For WAPPES
	public static final int DEV_MODE_WAPPES = 17;
	//DEV_MODE_WAPPESR 18 : For WAPP-ESR
	public static final int DEV_MODE_WAPPESR = 18; 
	//DEV_MODE_WAPPJSR 25 : For WAPP-JSR
	public static final int DEV_MODE_WAPPJSR = 25; 

	//DEV_MODE_GMAPP  4
	public static final int DEV_MODE_GMAPP = 4;
	//DEV_MODE_GMAPP2 6
	public static final int DEV_MODE_GMAPP2 = 6;
	//DEV_MODE_GMAPP3 8
	public static final int DEV_MODE_GMAPP3 = 8;	
	//DEV_MODE_GMAPP3B 12
	public static final int DEV_MODE_GMAPP3B = 12;
	//DEV_MODE_GMAPP3D 13
	public static final int DEV_MODE_GMAPP3D = 13;
	//DEV_MODE_GMAPP3E 14
	public static final int DEV_MODE_GMAPP3E = 14;
	//DEV_MODE_GMAPP3F 15
	public static final int DEV_MODE_GMAPP3F = 15;
	//DEV_MODE_GMAPP4 10
	public static final int DEV_MODE_GMAPP4 = 10;
	//DEV_MODE_GMAPP5 11
	public static final int DEV_MODE_GMAPP5 = 11;
	//DEV_MODE_GMPT   5
	public static final int DEV_MODE_GMPT = 5;
	//DEV_MODE_GMPT3 9
	public static final int DEV_MODE_GMPT3 = 9;
	//DEV_MODE_GMPT2 7
	public static final int DEV_MODE_GMPT2 = 7;
	
	//DEV_MODE_OV788 19 
	public static final int DEV_MODE_OV788 = 19;
	
	//DEV_MODE_HDNVR4
	public static final int DEV_MODE_HDNVR4 = 20;
	//DEV_MODE_HDNVR9
	public static final int DEV_MODE_HDNVR9 = 21;
	//DEV_MODE_RVDP_JS
	public static final int DEV_MODE_RVDP_JS = 22;	
	//DEV_MODE_RVDP_ES
	public static final int DEV_MODE_RVDP_ES = 23;	
	//DEV_MODE_RVDP_DSI
	public static final int DEV_MODE_RVDP_DSI = 24;	

	/**
	 * When true, parseModel logs each name it receives under TAG; with false the call is skipped
	 * entirely.
	 */
	private boolean DEBUG = false;
	private final boolean DEBUG_IN_DEV_MODEL = false;
	private final String DEBUG_DEV_MODEL = "GMPT";
	
	/**
	 * Log tag built from the runtime class's simple name plus this instance's hash code in hex, so
	 * log lines from different helper instances can be told apart.
	 */
	private String TAG = getClass().getSimpleName() + "@"
			+ Integer.toHexString(hashCode());

	/**
	 * Holds one of the DEV_MODE_ codes; it stays DEV_MODE_UNKW until parseModel finds a matching
	 * prefix.
	 */
	private int devModel = DEV_MODE_UNKW;
	/**
	 * Keeps the exact string last passed to parseModel, even when that string matched no prefix.
	 */
	private String devName = "";
	/**
	 * Extension returned by getVideoSubName; it stays ".avi" unless a case sets ".mp4" or setParam
	 * copies another model's value.
	 */
	private String downloadSubName= ".avi";
 
	/**
	 * Wide screen and multi-HD default to true and are cleared by specific cases; every other flag
	 * defaults to false and is set per model. setParam never writes bSupportWideScreen, so models
	 * filled that way keep true.
	 */
	private boolean bSupportWideScreen = true;
	private boolean bSupportLiveViewPassword = false;
	private boolean bSupportIntercom = false;
	private boolean bSupportRecordNow = false;
	private boolean bSupportRecordManually = false;
	private boolean bSupportPTZ = false;
	private boolean bSupportPTZ_Advanced = false;
	private boolean bSupportEmailNotify = false;
	private boolean bSupportAdvancedSetting = false;
	private boolean bSupportADPCM = false;
	private boolean bSupportSwMotionDetect = false;
	private boolean bSupportHwPIRMotionDetect = false;
	private boolean bSupportMelody = false;
	private boolean bSupportMultiHD = true;
	private boolean bSupportSoftwareEnhancement = false;
	private boolean bSupportMotionMask = false;
	private boolean bSupportSensorBinging = false;
	private boolean bSupportTimeStamp = false;
	private boolean bSupportCloud = false;
	private boolean bSupportRealMultiChannel = false;
	private boolean bSupportFirmwareAutoUpgraid = false;
	private boolean bSupportDownloadVideoFile = false;
	private boolean bSupportCaptureLiveVideo = false;
	private boolean bSupportAudio = false;
	private boolean bSupportDoorLock1 = false;
	private boolean bSupportDoorLock2 = false;
	private boolean bSupportSecurityDisable = false;
	private boolean bSupportSirenAlarm = false;
	private boolean bSupportVideoQuality_HD = false;
	private boolean bSupportAdjustVideoQuality = false;

	
	/**
	 * Defaults to one camera paired with camera_list_single; DWS, DWH and HDNVR4 set 4 and HDNVR9
	 * sets 9, each together with its own name array.
	 */
	private int intSupportCameraCount = 1;
	
	/**
	 * Entry counts for each settings list; 0 means the model offers none and pairs with
	 * spinner_array_none. For quality and object detect the count also bounds the index accepted
	 * by the byte getters.
	 */
	private int intSupportVideoQualityModes = 0;
	private int intSupportVideoBrightnessModes = 0;
	private int intSupportVideoFlipModes = 0;
	private int intSupportVideoEnvironmentModes = 0;
	private int intSupportObjectDetectModes = 0;
	/**
	 * Defaults to 2 with motion_detection_gm; the WAPP case changes it to 3 with motion_detection,
	 * and setParam overwrites both from the source model.
	 */
	private int intSupportObjectDetectSetupInSwMotionV09 = 2;
	
	/**
	 * R.array resource IDs, one for each count above; the inline cases always set a count together
	 * with its ID.
	 */
	private int intSupportCameraNameArrayResID = R.array.camera_list_single;
	private int intSupportVideoQualityModesArrayResID =R.array.spinner_array_none;
	private int intSupportVideoBrightnessModesArrayResID = R.array.spinner_array_none;
	private int intSupportVideoFlipModesArrayResID = R.array.spinner_array_none;
	private int intSupportVideoEnvironmentModesArrayResID = R.array.spinner_array_none;
	private int intSupportObjectDetectModesArrayResID = R.array.spinner_array_none;
	private int intSupportObjectDetectSetupInSwMotionV09ArrayResID = R.array.motion_detection_gm;
	
	/**
	 * Entry i is the byte value paired with list position i. Both tables start with one entry
	 * while their counts start at 0, so the byte getters reject every index and fall back to that
	 * single entry.
	 */
	private byte[] bytesSupportVideoQualityValue = {2};
	private byte[] bytesSupportObjectDetectModes = {0};
	
	/**
	 * Leaves every field at its default, so the getters describe an unknown model with an empty
	 * name until parseModel is called.
	 */
	public ModelHelper() {
		devModel = DEV_MODE_UNKW;
		
		return ;
	}

	/**
	 * Equivalent to the no-arg constructor followed by parseModel(dev_name); the returned code is
	 * dropped here, so read it later with getModel.
	 */
	public ModelHelper(String dev_name) {
		parseModel(dev_name);
		
		return ;
	}

	/**
	 * Classifies dev_name by its leading characters, applies that model's settings, and returns
	 * the code. For example, "GMPT3-01" fails every test above GMPT3, matches it, and returns 9.
	 * Fields are not reset first, so a second call on the same instance layers the new model's
	 * settings over whatever the first call left behind.
	 */
	public int parseModel(String dev_name) {
		if(DEBUG) Log.d(TAG, "parseModel(" + dev_name + ")");

		// The name is stored before any checks, so getModeName returns it even when the model
		// turns out unknown.
		devName = dev_name;
		
		// A null name makes length() throw NullPointerException; the catch turns that into
		// DEV_MODE_UNKW, and devName stays null.
		try {
			// An empty name skips every prefix test and is treated as unknown.
			if(devName.length() == 0) {
				devModel = DEV_MODE_UNKW;
			} else if(devName.startsWith("DWS") || devName.startsWith("DWH3")) {
				devModel = DEV_MODE_DWS;				
			} else if(devName.startsWith("DWH5")) {
				devModel = DEV_MODE_DWH;										
			}else if(devName.startsWith("WAPP-ES") || devName.startsWith("WAPP-EI2")) {
				devModel = DEV_MODE_WAPPESR;
			}else if(devName.startsWith("WAPP-JS") ) {
				devModel = DEV_MODE_WAPPJSR;
			}else if(devName.startsWith("WAPP-CS") || devName.startsWith("WAPP-EHS")) {
				devModel = DEV_MODE_WAPPCS;
			} else if(devName.startsWith("WAPP")) {
				devModel = DEV_MODE_WAPP;
			} else if(devName.startsWith("GMAPP3B")) {
				devModel = DEV_MODE_GMAPP3B;
			} else if(devName.startsWith("GMAPP3D")) {
				devModel = DEV_MODE_GMAPP3D;
			} else if(devName.startsWith("GMAPP3E")) {
				devModel = DEV_MODE_GMAPP3E;
			} else if(devName.startsWith("GMAPP3F")) {
				devModel = DEV_MODE_GMAPP3F;				
			} else if(devName.startsWith("GMAPP5")) {
				devModel = DEV_MODE_GMAPP5;
			} else if(devName.startsWith("GMAPP4")) {
				devModel = DEV_MODE_GMAPP4;
			} else if(devName.startsWith("GMAPP3")) {
				devModel = DEV_MODE_GMAPP3;
			} else if(devName.startsWith("GMAPP2")) {
				devModel = DEV_MODE_GMAPP2;
			} else if(devName.startsWith("GMAPP")) {
				devModel = DEV_MODE_GMAPP;				
			} else if(devName.startsWith("GMPT3")) {
				devModel = DEV_MODE_GMPT3;
			} else if(devName.startsWith("GMPT2")) {
				devModel = DEV_MODE_GMPT2;
			} else if(devName.startsWith("GMPT")) {
				devModel = DEV_MODE_GMPT;
			} else if(devName.startsWith("OV788")) {
				devModel = DEV_MODE_OV788;
			} else if(devName.startsWith("HDNVR4")) {
				devModel = DEV_MODE_HDNVR4;
			} else if(devName.startsWith("HDNVR9")) {
				devModel = DEV_MODE_HDNVR9;
			} else if(devName.startsWith("RVDP-JS")) {
				devModel = DEV_MODE_RVDP_JS;
			} else if(devName.startsWith("RVDP-ES")) {
				devModel = DEV_MODE_RVDP_ES;	
			} else if(devName.startsWith("RVDP-DSI")) {                                                                 
				devModel = DEV_MODE_RVDP_DSI;
			} else
				devModel = DEV_MODE_UNKW;				
		} catch (Exception ex) {
			// Any exception in the tests leaves the model unknown instead of propagating to the
			// caller.
			devModel = DEV_MODE_UNKW;
		}

		// Runs on every path, including DEV_MODE_UNKW, whose case changes nothing.
		initialModelParameter(devModel);
		
		// Same value that getModel returns afterwards.
		return devModel;
	}

	/**
	 * Applies a model's settings on top of the current field values. Inline cases assign only the
	 * fields they list, while the setParam cases overwrite nearly every field from a dedicated
	 * model object.
	 */
	private void initialModelParameter(int model) {
		switch(model){
			
		// Unknown models keep the defaults: one camera, ".avi", wide screen and multi-HD on, every
		// other flag off, and all list counts at 0.
		case DEV_MODE_UNKW:	

			break;
			
		// Four cameras with the dwh5 name list, no wide screen or multi-HD, and record-now as the
		// only feature flag; it sets no list counts and uses ".mp4".
		case DEV_MODE_DWS:
			bSupportWideScreen = false;
			intSupportCameraCount = 4;
			intSupportCameraNameArrayResID =R.array.camera_list_dwh5;
			bSupportRecordNow = true;		
			bSupportMultiHD = false;
			downloadSubName= ".mp4";
			break;
			
		// Same as DWS plus manual recording, email notification and live capture; advanced
		// settings is assigned its default value of false.
		case DEV_MODE_DWH:
			bSupportWideScreen = false;
			intSupportCameraCount = 4;
			intSupportCameraNameArrayResID =R.array.camera_list_dwh5;
			bSupportRecordNow = true;		
			bSupportRecordManually = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = false;
			bSupportMultiHD = false;
			bSupportCaptureLiveVideo = true;
			downloadSubName= ".mp4";
			break;
			
		// Full GM feature set with PIR and intercom. The quality table {2, 4, 6, 5} maps position
		// 2 to byte 6, and the object detect table {0, 1, 3} maps position 2 to byte 3.
		case DEV_MODE_GMAPP5:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportIntercom = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportSwMotionDetect = true;
			bSupportHwPIRMotionDetect = true;
			bSupportDownloadVideoFile = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
			bSupportVideoQuality_HD = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;
			intSupportObjectDetectModes = 3;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode;
			bytesSupportObjectDetectModes = new byte[]{0, 1, 3};		
			break;
			
		// Same fields and values as GMAPP5, except that intercom is left at false.
		case DEV_MODE_GMAPP4:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportSwMotionDetect = true;
			bSupportHwPIRMotionDetect = true;
			bSupportDownloadVideoFile = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
			bSupportVideoQuality_HD = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;			
			intSupportObjectDetectModes = 3;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode;
			bytesSupportObjectDetectModes = new byte[]{0, 1, 3};		
			break;
			
		// Has software motion detection but not PIR, and a two-entry object detect table {0, 3}
		// with detect_mode2, so asking for the position of byte 1 returns -1.
		case DEV_MODE_GMAPP3:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportIntercom = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportSwMotionDetect = true;

			bSupportDownloadVideoFile = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
			bSupportVideoQuality_HD = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;	
			intSupportObjectDetectModes = 2;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode2;
			bytesSupportObjectDetectModes = new byte[]{0, 3};	
			break;
			
			
		// Has no software motion detection but does have PIR, melody and both door locks; it sets
		// no object detect count, so that list stays at 0 with the default table.
		case DEV_MODE_GMAPP3F:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportIntercom = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;

			bSupportDownloadVideoFile = true;
			bSupportMelody = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
			bSupportVideoQuality_HD = true;
			bSupportHwPIRMotionDetect = true;
			bSupportDoorLock1 = true;
			bSupportDoorLock2 = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;				
			break;

			
		// Same as GMAPP3F without PIR.
		case DEV_MODE_GMAPP3E:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportIntercom = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;

			bSupportDownloadVideoFile = true;
			bSupportMelody = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
			bSupportVideoQuality_HD = true;
			bSupportDoorLock1 = true;
			bSupportDoorLock2 = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;	
			break;
			
			
		// Assigns exactly the same fields and values as the GMAPP3E case.
		case DEV_MODE_GMAPP3D:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportIntercom = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportDownloadVideoFile = true;
			bSupportMelody = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
			bSupportVideoQuality_HD = true;
			bSupportDoorLock1 = true;
			bSupportDoorLock2 = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;	
			break;
		
			
		// Like GMAPP3 but without the HD quality flag, which stays false.
		case DEV_MODE_GMAPP3B:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportIntercom = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportSwMotionDetect = true;

			bSupportDownloadVideoFile = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;			
			intSupportObjectDetectModes = 2;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode2;
			bytesSupportObjectDetectModes = new byte[]{0, 3};	
			break;

			
		// Assigns exactly the same fields and values as the GMAPP5 case.
		case DEV_MODE_GMAPP2:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportIntercom = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportSwMotionDetect = true;
			bSupportHwPIRMotionDetect = true;
			
			bSupportDownloadVideoFile = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
			bSupportVideoQuality_HD = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;			
			intSupportObjectDetectModes = 3;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode;
			bytesSupportObjectDetectModes = new byte[]{0, 1, 3};			
			break;			
			
	
		// No firmware upgrade flag and a three-entry quality table {2, 4, 5}. Brightness has 7
		// entries using sc_video_brightness, and no flip modes are set.
		case DEV_MODE_OV788:
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportAdvancedSetting = true;
			bSupportSwMotionDetect = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
		
			intSupportVideoQualityModes = 3;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 5};	
			intSupportVideoBrightnessModes = 7;
			intSupportVideoBrightnessModesArrayResID =R.array.sc_video_brightness;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;			
			intSupportObjectDetectModes = 3;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode;
			bytesSupportObjectDetectModes = new byte[]{0, 1, 3};		
			break;		
			
			
		// Assigns exactly the same fields and values as the GMAPP4 case, so intercom stays false.
		case DEV_MODE_GMAPP:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportSwMotionDetect = true;
			bSupportHwPIRMotionDetect = true;
			bSupportDownloadVideoFile = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
			bSupportVideoQuality_HD = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;
			intSupportObjectDetectModes = 3;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode;
			bytesSupportObjectDetectModes = new byte[]{0, 1, 3};	
			break;
			
			
		// Adds PTZ and intercom but has no PIR; the HD quality flag stays false, and object detect
		// uses the two-entry table {0, 3}.
		case DEV_MODE_GMPT:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportIntercom = true;
			bSupportPTZ = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportSwMotionDetect = true;
			bSupportDownloadVideoFile = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;
			intSupportObjectDetectModes = 2;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode2;
			bytesSupportObjectDetectModes = new byte[]{0, 3};	
			break;
			
			
		// An empty GMPT2 case falls through, so both codes share one body: the GMPT settings plus
		// the HD quality flag.
		case DEV_MODE_GMPT2:
		case DEV_MODE_GMPT3:
			bSupportFirmwareAutoUpgraid = true;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportIntercom = true;
			bSupportPTZ = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportSwMotionDetect = true;
			bSupportDownloadVideoFile = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
			bSupportVideoQuality_HD = true;
		
			intSupportVideoQualityModes = 4;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm_new;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 6, 5};	
			intSupportVideoBrightnessModes = 5;
			intSupportVideoBrightnessModesArrayResID =R.array.video_brightness;
			intSupportVideoFlipModes = 4;
			intSupportVideoFlipModesArrayResID =R.array.video_flip;
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;
			intSupportObjectDetectModes = 2;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode2;
			bytesSupportObjectDetectModes = new byte[]{0, 3};	
			break;
			
			
		// Four cameras with a three-entry quality table {2, 4, 5}. No object detect count is set,
		// so getSupportObjectDetectModeByte returns the default byte 0 for any index.
		case DEV_MODE_HDNVR4:
			intSupportCameraCount = 4;
			intSupportCameraNameArrayResID =R.array.camera_list_hdnvr4;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportEmailNotify = true;
			bSupportMultiHD = false;
			bSupportAdvancedSetting = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
		
			intSupportVideoQualityModes = 3;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 5};	
					
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;			
			
			break;
			
		// Same as HDNVR4 except for 9 cameras and the hdnvr9 name list.
		case DEV_MODE_HDNVR9:
			intSupportCameraCount = 9;
			intSupportCameraNameArrayResID =R.array.camera_list_hdnvr9;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportEmailNotify = true;
			bSupportMultiHD = false;
			bSupportAdvancedSetting = true;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
		
			intSupportVideoQualityModes = 3;
			intSupportVideoQualityModesArrayResID =R.array.video_quality_gm;
			bytesSupportVideoQualityValue = new byte[]{2, 4, 5};
					
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;			
			

			break;
		// Sets only motion mask, timestamp, firmware upgrade and ".mp4"; every list count stays 0.
		case DEV_MODE_RVDP_JS:			
			bSupportMotionMask = true;
			bSupportTimeStamp = true;
			bSupportFirmwareAutoUpgraid = true;
			downloadSubName= ".mp4";
			break;	
		case DEV_MODE_RVDP_ES:			
			// Settings come from a dedicated model object; setParam replaces nearly every field,
			// so a flag set by an earlier parse is cleared if that object reports false.
			setParam(new ModelRVDP_ES());
			break;
		case DEV_MODE_RVDP_DSI:			
			setParam(new ModelRVDP_DSI());
			break;
		case DEV_MODE_WAPP:
			// Two-entry quality table {2, 4}; it is also the only inline case that changes the V09
			// object detect setup, to 3 entries with motion_detection.
			bSupportWideScreen = false;
			bSupportLiveViewPassword = true;
			bSupportRecordNow = true;
			bSupportRecordManually = true;
			bSupportEmailNotify = true;
			bSupportAdvancedSetting = true;
			bSupportMultiHD = false;
			bSupportCaptureLiveVideo = true;
			bSupportAudio = true;
		
			intSupportVideoQualityModes = 2;
			intSupportVideoQualityModesArrayResID =R.array.video_quality;
			bytesSupportVideoQualityValue = new byte[]{2, 4};
			intSupportVideoEnvironmentModes = 3;
			intSupportVideoEnvironmentModesArrayResID =R.array.environment_mode;
			intSupportObjectDetectModes = 2;
			intSupportObjectDetectModesArrayResID =R.array.detect_mode2;
			bytesSupportObjectDetectModes = new byte[]{0, 3};
			intSupportObjectDetectSetupInSwMotionV09 = 3;
			intSupportObjectDetectSetupInSwMotionV09ArrayResID =R.array.motion_detection;
			break;
			
		case DEV_MODE_WAPPES:
			setParam(new ModelWAPP_ES());
			break;
			
		case DEV_MODE_WAPPCS:
			setParam(new ModelWAPP_CS());
			break;
			
		case DEV_MODE_WAPPESR:
			setParam(new ModelWAPP_ESR());
			break;


		case DEV_MODE_WAPPJSR:
			setParam(new ModelWAPP_JSR());
			break;
		
			// Reached only for ints that match none of the constants listed, and it leaves fields
			// unchanged.
			default:
				break;
		
		}
	}

	// Copies every capability of the given model description into this helper
	private void setParam(ModelInterface mi) {
		// Flags are copied one getter at a time; bSupportWideScreen is the only capability field
		// that is not read from mi.
		bSupportLiveViewPassword = mi.isSupportLiveViewPassword();
		bSupportIntercom = mi.isSupportIntercom();
		bSupportRecordNow = mi.isSupportRecordNow();
		bSupportRecordManually = mi.isSupportRecordManually();
		bSupportPTZ = mi.isSupportPTZ();
		bSupportPTZ_Advanced = mi.isSupportPTZ_Advanced();
		bSupportEmailNotify = mi.isSupportEmailNotify();
		bSupportAdvancedSetting = mi.isSupportAdvancedSetting();
		bSupportADPCM = mi.isSupportADPCM();
		downloadSubName = mi.getVideoSubName();
		bSupportSwMotionDetect = mi.isSupportSwMotionDetect();
		bSupportHwPIRMotionDetect = mi.isSupportPirDetect();
		bSupportMelody = mi.isSupportMelody();
		bSupportMultiHD = mi.isSupportMultiHD();
		bSupportSoftwareEnhancement = mi.isSupportSoftwareEnhancement();
		bSupportMotionMask = mi.isSupportMotionMask();
		bSupportSensorBinging = mi.isSupportSensorBinding();
		bSupportTimeStamp = mi.isSupportTimeStamp();
		bSupportCloud = mi.isSupportCloud();
		bSupportRealMultiChannel = mi.isSupportRealMultiChannel();
		bSupportFirmwareAutoUpgraid = mi.isSupportFirmwareAutoUpgraid();
		bSupportDownloadVideoFile = mi.isSupportDownloadVideoFile();
		bSupportCaptureLiveVideo = mi.isSupportCaptureLiveVideo();
		bSupportAudio = mi.isSupportAudio();
		bSupportDoorLock1 = mi.isSupportDoorLock1();
		bSupportDoorLock2 = mi.isSupportDoorLock2();
		bSupportSecurityDisable = mi.isSupportSecurityDisable();
		bSupportSirenAlarm = mi.isSupportSirenAlarm();
		intSupportCameraCount = mi.getSupportCameraCount();
		intSupportCameraNameArrayResID = mi.getSupportCameraNameArrayResID();
		bSupportAdjustVideoQuality = mi.isSupportAdjustVideoQuality();
		bSupportVideoQuality_HD = mi.isSupportVideoQuality_HD();
		
		intSupportVideoQualityModes = mi.getSupportVideoQualityModes();
		// The table is sized from the source's count and filled through its per-index getter. A
		// source reporting 3 modes gives a table of getSupportVideoQualityByte(0) to (2), so count
		// and table length stay equal; a count of 0 gives an empty table.
		bytesSupportVideoQualityValue = new byte[mi.getSupportVideoQualityModes()];
		for(int i=0; i<bytesSupportVideoQualityValue.length;i++){
			bytesSupportVideoQualityValue[i] = mi.getSupportVideoQualityByte(i);
		}
		intSupportVideoQualityModesArrayResID = mi.getSupportVideoQualityModesArrayResID();
		intSupportVideoBrightnessModes = mi.getSupportVideoBrightnessModes();
		intSupportVideoBrightnessModesArrayResID = mi.getSupportVideoBrightnessModesArrayResID();
		intSupportVideoFlipModes = mi.getSupportVideoFlipModes();
		intSupportVideoFlipModesArrayResID = mi.getSupportVideoFlipModesArrayResID();
		
		intSupportObjectDetectModes = mi.getSupportObjectDetectModes();
		// Built the same way as the quality table, from the source's object detect count and
		// per-index bytes.
		bytesSupportObjectDetectModes = new byte[mi.getSupportObjectDetectModes()];
		for(int i=0; i<bytesSupportObjectDetectModes.length;i++){
			bytesSupportObjectDetectModes[i] = mi.getSupportObjectDetectModeByte(i);
		}
		intSupportObjectDetectModesArrayResID = mi.getSupportObjectDetectModesArrayResID();
		// The deprecated V09 pair is copied too, replacing the default 2 and motion_detection_gm.
		intSupportObjectDetectSetupInSwMotionV09 = mi.getSupportObjectDetectSetupInSwMotionV09();
		intSupportObjectDetectSetupInSwMotionV09ArrayResID = mi.getSupportObjectDetectSetupInSwMotionV09ArrayResID();
		intSupportVideoEnvironmentModes = mi.getSupportVideoEnvironmentModes();
		intSupportVideoEnvironmentModesArrayResID = mi.getSupportVideoEnvironmentModesArrayResID();
	}


	/**
	 * Code set by the last parseModel call, or DEV_MODE_UNKW if parseModel has not been called.
	 */
	public int getModel() {
		return devModel;
	}

	/**
	 * Returns the raw device name as passed in, not the constant's name: "" before any parse and
	 * null after parsing null.
	 */
	public String getModeName() {
		return devName;
	}
	
	/**
	 * False only after the DWS, DWH or WAPP cases, because setParam never changes this field.
	 */
	public boolean isSupportWideScreen() {
		return bSupportWideScreen;
	}

	@Override
	public boolean isSupportLiveViewPassword() {
		return bSupportLiveViewPassword;
	}
	
	@Override
	public boolean isSupportIntercom() {
		return bSupportIntercom;
	}

	@Override
	public boolean isSupportRecordNow() {
		return bSupportRecordNow;
	}

	@Override
	public boolean isSupportRecordManually() {
		return bSupportRecordManually;
	}

	@Override
	public boolean isSupportPTZ() {
		return bSupportPTZ;
	}

	@Override
	public boolean isSupportPTZ_Advanced() {
		return bSupportPTZ_Advanced;
	}

	@Override
	public boolean isSupportEmailNotify() {
		return bSupportEmailNotify;
	}
	
	@Override
	public boolean isSupportAdvancedSetting() {
		return bSupportAdvancedSetting;
	}
	
	@Override
	public boolean isSupportADPCM() {
		return bSupportADPCM;
	}
	
	@Override
	public boolean isSupportSwMotionDetect() {
		return bSupportSwMotionDetect;
	}

	/**
	 * Backed by bSupportHwPIRMotionDetect, which setParam fills from the source's
	 * isSupportPirDetect.
	 */
	@Override
	public boolean isSupportPirDetect() {
		return  bSupportHwPIRMotionDetect;
	}
	
	@Override
	public boolean isSupportMelody() {
		return  bSupportMelody;
	}	
	
	@Override
	public boolean isSupportMultiHD() {
		return bSupportMultiHD;
	}	

	@Override
	public boolean isSupportSoftwareEnhancement() {
		return bSupportSoftwareEnhancement;
	}	
	
	@Override
	public boolean isSupportMotionMask() {
		return bSupportMotionMask;
	}	
	
	/**
	 * Backed by bSupportSensorBinging, which only setParam assigns; inline cases leave it false.
	 */
	@Override
	public boolean isSupportSensorBinding() {
		return bSupportSensorBinging;
	}	

	@Override
	public boolean isSupportTimeStamp() {
		return bSupportTimeStamp;
	}
	
	@Override
	public boolean isSupportCloud() {
		return bSupportCloud;
	}
	
	@Override
	public boolean isSupportRealMultiChannel() {
		return bSupportRealMultiChannel;
	}
	
	@Override
	public boolean isSupportFirmwareAutoUpgraid() {
		return bSupportFirmwareAutoUpgraid;
	}

	@Override
	public boolean isSupportDownloadVideoFile() {
		return bSupportDownloadVideoFile;
	}
	

	@Override
	public boolean isSupportCaptureLiveVideo() {
		return bSupportCaptureLiveVideo;
	}
	
	@Override
	public boolean isSupportAudio() {
		return bSupportAudio;
	}	
	
	@Override
	public boolean isSupportDoorLock1() {
		return bSupportDoorLock1;
	}	
	
	@Override
	public boolean isSupportDoorLock2() {
		return bSupportDoorLock2;
	}	
	
	@Override
	public boolean isSupportSecurityDisable() {
		return bSupportSecurityDisable;		
	}

	@Override
	public boolean isSupportSirenAlarm() {
		return bSupportSirenAlarm;		
	}

	/**
	 * Extension including the leading dot, either ".avi" or ".mp4" from the inline cases, or
	 * whatever setParam copied.
	 */
	@Override
	public String getVideoSubName() {
		return downloadSubName ;
	}
	
	
	@Override
	public int getSupportCameraCount() {
		return intSupportCameraCount;
	}
	
	@Override
	public int getSupportCameraNameArrayResID() {
		return intSupportCameraNameArrayResID;
	}	
	
	@Override
	public int getSupportVideoQualityModes() {
		return intSupportVideoQualityModes;
	}
	
	
	@Override
	public byte getSupportVideoQualityByte(int index) {
		// An index outside 0..count-1 falls back to entry 0. With GMAPP's {2, 4, 6, 5}, index 1
		// gives 4 and index 7 gives 2. For an unknown model the count is 0, so even index 0 fails
		// the check and the fallback returns the default 2. With an empty table the fallback read
		// throws ArrayIndexOutOfBoundsException.
		return  (index>=0 && index<getSupportVideoQualityModes())?
				bytesSupportVideoQualityValue[index]:bytesSupportVideoQualityValue[0];
	}
	
	@Override
	public int getSupportVideoQualitySelection(byte bValue) {
		// Linear search over the whole table rather than the count, returning the first matching
		// position. With {2, 4, 6, 5}, byte 6 gives 2 and byte 3 gives -1. Because the default
		// table has one entry, byte 2 gives 0 even when the count is 0.
		for(int i=0; i<bytesSupportVideoQualityValue.length;i++){
			if(bValue == bytesSupportVideoQualityValue[i])
				return i;			
		}

		return -1;
	}
	
	@Override
	public int getSupportVideoQualityModesArrayResID() {
		return intSupportVideoQualityModesArrayResID;
	}	
	
	@Override
	public int getSupportVideoBrightnessModes() {
		return intSupportVideoBrightnessModes;
	}
	
	@Override
	public int getSupportVideoBrightnessModesArrayResID() {
		return intSupportVideoBrightnessModesArrayResID;
	}	
	
	@Override
	public int getSupportVideoFlipModes() {
		return intSupportVideoFlipModes;
	}
	
	@Override
	public int getSupportVideoFlipModesArrayResID() {
		return intSupportVideoFlipModesArrayResID;
	}		
	
	@Override
	public int getSupportVideoEnvironmentModes() {
		return intSupportVideoEnvironmentModes;
	}
	
	@Override
	public int getSupportVideoEnvironmentModesArrayResID() {
		return intSupportVideoEnvironmentModesArrayResID;
	}		
	
	@Override
	public int getSupportObjectDetectModes() {
		return intSupportObjectDetectModes;
	}

	@Override
	public byte getSupportObjectDetectModeByte(int index) {
		// Same bounds rule as the quality byte getter: with {0, 1, 3}, index 2 gives 3, and any
		// out-of-range index gives entry 0.
		return  (index>=0 && index<getSupportObjectDetectModes())? 
				bytesSupportObjectDetectModes[index]:bytesSupportObjectDetectModes[0];
	}

	@Override
	public int getSupportObjectDetectModeSelection(byte bValue) {
		// Searches the full table, so with {0, 3} byte 3 gives 1 and byte 1 gives -1.
		for(int i=0; i<bytesSupportObjectDetectModes.length;i++){
			if(bValue == bytesSupportObjectDetectModes[i])
				return i;			
		}		
		return -1;
	}
	
	@Override
	public int getSupportObjectDetectModesArrayResID() {
		return intSupportObjectDetectModesArrayResID;
	}	
	
	@Override
	@Deprecated
	public int getSupportObjectDetectSetupInSwMotionV09() {
		// 2 unless the WAPP case or setParam changed it.
		return intSupportObjectDetectSetupInSwMotionV09;
	}

	@Override
	@Deprecated
	public int getSupportObjectDetectSetupInSwMotionV09ArrayResID() {
		return  intSupportObjectDetectSetupInSwMotionV09ArrayResID;
	}
	
	@Override
	public boolean isSupportAdjustVideoQuality() {
		// Only setParam assigns this flag, so models configured inline report false even when they
		// list several quality modes.
		return bSupportAdjustVideoQuality;
	}	
	
	@Override
	public boolean isSupportVideoQuality_HD() {
		// True for the inline GM cases that set it (except GMAPP3B) and for GMPT2 and GMPT3, or as
		// copied by setParam.
		return  bSupportVideoQuality_HD;
	}	


}
