/*
 * Describes one single-camera device model through fixed answers to ModelInterface: capability
 * flags, option counts and Android array resource IDs. Two byte tables map a list position to the
 * byte value for the device and back. Position-to-byte lookups fall back to the first entry on a
 * bad position, while byte-to-position lookups return -1 for an unknown byte. Compared with
 * ModelWAPP_ESR, it differs only in sensor binding and siren alarm, both false here.
 */
package com.velvalia.model;

import com.velvalia.app02shc.R;

public class ModelWAPP_ES extends ModelTypeGM implements ModelInterface {

	private String downloadSubName = ".avi";
	
	/**
	 * Package-private, unlike the other flags, so classes in this package can overwrite it and
	 * change what isSupportPTZ reports.
	 */
	boolean 	bSupportPTZ = true;

	private boolean bSupportHwPIRMotionDetect = false;
	
	private boolean bSupportSoftwareEnhancement = true;

	private boolean bSupportMotionMask = true;

	private boolean bSupportSensorBinging = false;

	private boolean bSupportTimeStamp = true;
	
	private boolean bSupportCloud = true;

	private boolean bSupportRealMultiChannel = true;

	private boolean bSupportFirmwareAutoUpgraid = true;

	/**
	 * Indexed by list position; its length must stay equal to getSupportVideoQualityModes(), which
	 * is the bound used when reading it.
	 */
	private byte[] bytesSupportVideoQualityValue = new byte[] { 2, 4 , 6 };
	
	/**
	 * Here the array length itself is the mode count returned by getSupportObjectDetectModes.
	 */
	private byte[] bytesSupportObjectDetectModes = new byte[] { 0, 3 };


	public ModelWAPP_ES() {
		super();
	}


	@Override
	public boolean isSupportLiveViewPassword() {
		// This flag, and the others read below that are not declared here, come from outside this
		// class.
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
	public boolean isSupportPTZ() {
		return bSupportPTZ;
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
	
	@Override
	public boolean isSupportPirDetect() {
		// The PIR query is answered from the hardware PIR field, which is false for this model.
		return bSupportHwPIRMotionDetect;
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
	public String getVideoSubName() {
		return downloadSubName;
	}


	

	@Override
	public byte getSupportVideoQualityByte(int position) {
		// Starting from entry 0 means a bad position still yields a table value instead of an
		// exception: position 1 gives 4, and position 5 or -1 gives 2.
		byte value = bytesSupportVideoQualityValue[0];
		// The bound is getSupportVideoQualityModes() (3) rather than the array length, so raising
		// that count without growing the array would index past its end.
		if (position >= 0 && position < getSupportVideoQualityModes())
			value = bytesSupportVideoQualityValue[position];
		return value;
	}

	@Override
	public int getSupportVideoQualitySelection(byte value) {
		// The first match wins: 6 gives 2, while a byte not in the table, such as 3, gives -1.
		for (int i=0; i<bytesSupportVideoQualityValue.length; i++) {
			if (value == bytesSupportVideoQualityValue[i]) return i;
		}
		return -1;
	}
	
	
	

	@Override
	public int getSupportObjectDetectModes() {
		return bytesSupportObjectDetectModes.length;
	}

	@Override
	public byte getSupportObjectDetectModeByte(int position) {
		// Same fallback as the quality table: position 1 gives 3, and any out-of-range position
		// gives 0.
		byte value = bytesSupportObjectDetectModes[0];
		if (position >= 0 && position < getSupportObjectDetectModes())
			value = bytesSupportObjectDetectModes[position];
		return value;
	}

	@Override
	public int getSupportObjectDetectModeSelection(byte value) {
		for (int i=0; i<bytesSupportObjectDetectModes.length; i++) {
			if (value == bytesSupportObjectDetectModes[i]) return i;
		}
		return -1;
	}

	@Override
	public int getSupportCameraCount() {
		return 1;
	}


	@Override
	public int getSupportCameraNameArrayResID() {
		return R.array.camera_list_single;
	}

	@Override
	public int getSupportObjectDetectModesArrayResID() {
		return R.array.detect_mode2;
	}

	/**
	 * Deprecated; returns 0, and the matching ArrayResID method points at spinner_array_none.
	 */
	@Deprecated
	@Override
	public int getSupportObjectDetectSetupInSwMotionV09() {
		return 0;
	}

	@Deprecated
	@Override
	public int getSupportObjectDetectSetupInSwMotionV09ArrayResID() {
		return R.array.spinner_array_none;
	}

	/**
	 * Each count pairs with the array resource returned by the method after it: brightness 5,
	 * environment 3, flip 4, quality 3.
	 */
	@Override
	public int getSupportVideoBrightnessModes() {
		return 5;
	}

	@Override
	public int getSupportVideoBrightnessModesArrayResID() {
		return R.array.video_brightness;
	}

	@Override
	public int getSupportVideoEnvironmentModes() {
		return 3;
	}

	@Override
	public int getSupportVideoEnvironmentModesArrayResID() {
		return R.array.environment_mode;
	}

	@Override
	public int getSupportVideoFlipModes() {
		return 4;
	}

	@Override
	public int getSupportVideoFlipModesArrayResID() {
		return R.array.video_flip;
	}

	@Override
	public int getSupportVideoQualityModes() {
		return 3;
	}

	@Override
	public int getSupportVideoQualityModesArrayResID() {
		return R.array.video_quality_gm;
	}


	@Override
	public boolean isSupportAdjustVideoQuality() {
		return true;
	}

	@Override
	public boolean isSupportAudio() {
		return true;
	}

	@Override
	public boolean isSupportCaptureLiveVideo() {
		return true;
	}

	@Override
	public boolean isSupportDoorLock1() {
		return false;
	}

	@Override
	public boolean isSupportDoorLock2() {
		return false;
	}

	@Override
	public boolean isSupportDownloadVideoFile() {
		return true;
	}

	@Override
	public boolean isSupportMelody() {
		return false;
	}

	@Override
	public boolean isSupportPTZ_Advanced() {
		return true;
	}

	@Override
	public boolean isSupportRecordManually() {
		return true;
	}

	@Override
	public boolean isSupportSecurityDisable() {
		return true;
	}

	@Override
	public boolean isSupportSirenAlarm() {
		return false;
	}

	@Override
	public boolean isSupportVideoQuality_HD() {
		return true;
	}



}
