/*
 * Declares every capability a camera model answers: boolean feature flags, a video name suffix, a
 * camera count, and for each adjustable video setting the number of modes plus the resource id of
 * the string array that labels them. Byte values sent to or read from the camera are mapped to
 * list positions and back by paired methods.
 */
package com.velvalia.model;

/**
 * What one camera model supports. ModelHelper answers it for the parsed name; the Model* classes
 * answer it for one model each, and ModelHelper.setParam copies their answers.
 */
public interface ModelInterface {
	/**
	 * Each flag from here to isSupportSirenAlarm is a plain yes or no; any class implementing this
	 * interface must answer every one, so a new flag means a new method in each implementer.
	 */
	public boolean isSupportLiveViewPassword();
	public boolean isSupportIntercom();
	public boolean isSupportRecordNow();
	public boolean isSupportRecordManually();
	public boolean isSupportPTZ();
	public boolean isSupportPTZ_Advanced();
	public boolean isSupportEmailNotify();
	public boolean isSupportAdvancedSetting();
	public boolean isSupportADPCM();
	public boolean isSupportSwMotionDetect();
	public boolean isSupportPirDetect();
	public boolean isSupportMelody();
	public boolean isSupportMultiHD();
	public boolean isSupportSoftwareEnhancement();
	public boolean isSupportMotionMask();
	public boolean isSupportSensorBinding();
	public boolean isSupportTimeStamp();
	public boolean isSupportCloud();
	public boolean isSupportRealMultiChannel();
	public boolean isSupportFirmwareAutoUpgraid();
	public boolean isSupportDownloadVideoFile();
	public boolean isSupportCaptureLiveVideo();
	public boolean isSupportAudio();
	public boolean isSupportDoorLock1();
	public boolean isSupportDoorLock2();
	public boolean isSupportSecurityDisable();
	public boolean isSupportSirenAlarm();
	public String getVideoSubName();
	public int getSupportCameraCount();
	/**
	 * Returns a resource id, not the names themselves.
	 */
	public int getSupportCameraNameArrayResID();
	public int getSupportVideoQualityModes();
	/**
	 * Takes a list position and returns the byte for it; getSupportVideoQualitySelection maps a
	 * byte back to a position, so the two must agree for each mode.
	 */
	public byte getSupportVideoQualityByte(int index);
	public int getSupportVideoQualitySelection(byte bValue);
	public int getSupportVideoQualityModesArrayResID();
	public int getSupportVideoBrightnessModes();
	public int getSupportVideoBrightnessModesArrayResID();
	public int getSupportVideoFlipModes();
	public int getSupportVideoFlipModesArrayResID();
	public int getSupportVideoEnvironmentModes();
	public int getSupportVideoEnvironmentModesArrayResID();
	public int getSupportObjectDetectModes();
	/**
	 * Same position to byte mapping as for video quality, with getSupportObjectDetectModeSelection
	 * as its reverse.
	 */
	public byte getSupportObjectDetectModeByte(int index);
	public int getSupportObjectDetectModeSelection(byte bValue);
	public int getSupportObjectDetectModesArrayResID();
	@Deprecated
	public int getSupportObjectDetectSetupInSwMotionV09();
	@Deprecated
	public int getSupportObjectDetectSetupInSwMotionV09ArrayResID();
	public boolean isSupportAdjustVideoQuality();
	public boolean isSupportVideoQuality_HD();
}
