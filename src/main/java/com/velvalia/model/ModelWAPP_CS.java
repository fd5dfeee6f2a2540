/*
 * Describes one single-camera device model by answering the ModelInterface capability queries with
 * fixed values. It extends ModelTypeGM, and it declares its own private intercom field, which
 * takes precedence over any inherited one of the same name. The other flags are literals, private
 * fields set at declaration, or fields from the supertypes. Two byte tables translate between list
 * positions and device codes in both directions, with the first entry as the fallback for a bad
 * position and -1 for an unknown code. Nothing reassigns state after construction, so the call
 * order does not matter.
 */
package com.velvalia.model;

import com.velvalia.app02shc.R;

@SuppressWarnings({"deprecation", "unused"})
public class ModelWAPP_CS extends ModelTypeGM implements ModelInterface {

    // Apart from isSupportIntercom, the fields read by this getter and the eight listed after it
    // are not declared here, so their values come from ModelTypeGM or its interfaces.
    @Override
    public boolean isSupportLiveViewPassword() {
        return bSupportLiveViewPassword;
    }

    // bSupportIntercom resolves to the private field declared below, so this getter returns false
    // whatever a supertype holds.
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

    // Reads the hardware PIR flag, which is true for this model.
    @Override
    public boolean isSupportPirDetect() {
        return bSupportHwPIRMotionDetect;
    }

    @Override
    public boolean isSupportMultiHD() {
        return bSupportMultiHD;
    }

    // These fields are assigned only here, and each one is read by a single getter. Cloud, motion
    // mask, PIR and real multi-channel support are on for this model.
    private String downloadSubName = ".avi";
    private boolean bSupportIntercom = false;
    private boolean bSupportHwPIRMotionDetect = true;
    private boolean bSupportSoftwareEnhancement = false;
    private boolean bSupportMotionMask = true;
    private boolean bSupportSensorBinging = false;
    private boolean bSupportTimeStamp = true;
    private boolean bSupportCloud = true;
    private boolean bSupportRealMultiChannel = true;
    private boolean bSupportFirmwareAutoUpgraid = true;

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

    // Position i maps to quality code i. At least getSupportVideoQualityModes() entries are
    // needed, since that count, not this length, bounds the lookup.
    private byte[] bytesSupportVideoQualityValue = {2, 4, 6};
    // Three detect codes, so getSupportObjectDetectModes() returns 3.
    private byte[] bytesSupportObjectDetectModes = {0, 1, 3};

    // Positions outside 0..2 fall back to the first code. For example, position 2 gives 6, while 7
    // or -1 gives 2.
    @Override
    public byte getSupportVideoQualityByte(int nPosition) {
        return nPosition >= 0 && nPosition < getSupportVideoQualityModes()
                ? bytesSupportVideoQualityValue[nPosition] : bytesSupportVideoQualityValue[0];
    }

    // Returns the first index whose code matches, for example 4 gives 1. A code missing from the
    // table, such as 0, returns -1.
    @Override
    public int getSupportVideoQualitySelection(byte cValue) {
        for (int i = 0; i < bytesSupportVideoQualityValue.length; i++) {
            if (cValue == bytesSupportVideoQualityValue[i]) return i;
        }
        return -1;
    }


    @Override
    public int getSupportObjectDetectModes() {
        return bytesSupportObjectDetectModes.length;
    }

    // The range check uses the table length. Position 1 gives code 1, and position 3 falls back to
    // code 0.
    @Override
    public byte getSupportObjectDetectModeByte(int nPosition) {
        return nPosition >= 0 && nPosition < getSupportObjectDetectModes()
                ? bytesSupportObjectDetectModes[nPosition] : bytesSupportObjectDetectModes[0];
    }

    // Codes 0, 1 and 3 give positions 0, 1 and 2. Code 2 gives -1.
    @Override
    public int getSupportObjectDetectModeSelection(byte cValue) {
        for (int i = 0; i < bytesSupportObjectDetectModes.length; i++) {
            if (cValue == bytesSupportObjectDetectModes[i]) return i;
        }
        return -1;
    }

    // Exactly one camera, paired with the camera_list_single resource returned next.
    @Override
    public int getSupportCameraCount() {
        return 1;
    }

    @Override
    public int getSupportCameraNameArrayResID() {
        return R.array.camera_list_single;
    }

    @Override
    public boolean isSupportAdjustVideoQuality() {
        return true;
    }

    // This literal must stay equal to, or below, the quality table's length of 3, because
    // getSupportVideoQualityByte trusts it as the bound.
    @Override
    public int getSupportVideoQualityModes() {
        return 3;
    }

    @Override
    public int getSupportVideoQualityModesArrayResID() {
        return R.array.video_quality_gm;
    }

    @Override
    public boolean isSupportVideoQuality_HD() {
        return true;
    }

    // Uses the detect_mode resource, while the detect table above holds three codes.
    @Override
    public int getSupportObjectDetectModesArrayResID() {
        return R.array.detect_mode;
    }

    // This deprecated pair answers 0 and the spinner_array_none resource.
    @Override
    @Deprecated
    public int getSupportObjectDetectSetupInSwMotionV09() {
        return 0;
    }

    @Override
    @Deprecated
    public int getSupportObjectDetectSetupInSwMotionV09ArrayResID() {
        return R.array.spinner_array_none;
    }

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

    // Four flip modes are reported, with their resource ID coming from the method after this one.
    @Override
    public int getSupportVideoFlipModes() {
        return 4;
    }

    @Override
    public int getSupportVideoFlipModesArrayResID() {
        return R.array.video_flip;
    }

    @Override
    public boolean isSupportAudio() {
        return true;
    }

    @Override
    public boolean isSupportPTZ_Advanced() {
        return false;
    }

    @Override
    public boolean isSupportCaptureLiveVideo() {
        return true;
    }

    @Override
    public boolean isSupportDownloadVideoFile() {
        return true;
    }

    @Override
    public boolean isSupportSecurityDisable() {
        return false;
    }

    @Override
    public boolean isSupportRecordManually() {
        return true;
    }

    // From here on, every flag is a literal. Melody, siren and both door locks are off for this
    // model.
    @Override
    public boolean isSupportMelody() {
        return false;
    }

    @Override
    public boolean isSupportSirenAlarm() {
        return false;
    }

    @Override
    public boolean isSupportDoorLock1() {
        return false;
    }

    @Override
    public boolean isSupportDoorLock2() {
        return false;
    }
}
