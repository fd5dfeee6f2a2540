/*
 * Holds one sensor's settings and converts them to and from raw byte records. getAddDevicesSetByte
 * writes a fixed 32-byte record from the fields, and setData reads an 8-byte record, filling the
 * id, node, type and misc fields and handing back the last byte.
 */
package com.velvalia.sensor;

import com.velvalia.app02hd.Packet;

import java.util.Arrays;

public class SensorInfo {

    static final byte TYPE_MAGNETIC = 0x10;
    static final byte TYPE_PIR = 0x11;

    protected int mIndex;
    protected byte[] mSensorId = new byte[4];
    protected byte   mEnable;
    protected byte   mType;   // sensor type
    protected byte   mAlarm;
    protected byte   mNodeId;
    protected byte   mMisc;
    protected byte   mPosition;
    protected String mSensorName;


    public SensorInfo() {
        reset();
    }

    /**
     * Copies exactly four bytes of the given id into the object's own array, so the caller's array
     * must hold at least four bytes and later changes to it have no effect here.
     */
    public SensorInfo(int mIndex, byte[] mSensorId, byte mEnable, byte mType,
                      byte mAlarm, byte mNodeId, byte mMisc, byte mPosition, String mSensorName) {
        System.arraycopy(mSensorId, 0, this.mSensorId, 0, this.mSensorId.length);
        this.mIndex = mIndex;
        this.mEnable = mEnable;
        this.mType = mType;
        this.mAlarm = mAlarm;
        this.mNodeId = mNodeId;
        this.mMisc = mMisc;
        this.mPosition = mPosition;
        this.mSensorName = mSensorName;
    }

    /**
     * Leaves mIndex untouched, so a default-built sensor keeps index 0.
     */
    private void reset() {
        Arrays.fill(mSensorId, (byte) 0x0);
        mEnable = 0;
        mType = 0;
        mAlarm = 0;
        mNodeId = 0;
        mMisc = 0;
        mPosition = 0;
        mSensorName = "";
    }

    public boolean isEnable() {
        return mEnable != 0;
    }

    public int getindex() {
        return mIndex;
    }

    public void enablePosition(boolean enable) {
        mEnable = (byte)(enable ? 0x1 : 0x0);
    }

    /**
     * Also stores the enable flag in mEnable as a side effect. Layout: bytes 0-3 index
     * little-endian, 4-7 id, 8 enable, 9 type, 10 alarm, 11 node, 12 misc, 13 position, 14-31
     * name, zero-padded.
     */
    public byte[] getAddDevicesSetByte(boolean enable) {
        byte[] set = new byte[32];
        Arrays.fill(set, (byte) 0x0);

        mEnable = (byte)(enable ? 0x1 : 0x0);

        System.arraycopy(Packet.intToByteArray_Little(mIndex), 0, set, 0, 4);
        System.arraycopy(mSensorId, 0, set, 4, mSensorId.length);
        set[8] = mEnable;
        set[9] = mType;
        set[10] = mAlarm;
        set[11] = mNodeId;
        set[12] = mMisc;
        set[13] = mPosition;

        // 32-14=18
        int maxNameLen = (mSensorName.getBytes().length <= 18) ? mSensorName.getBytes().length : 18;
        // Name bytes use the platform default charset; a 20-byte name keeps only its first 18
        // bytes, and a short name leaves the tail zero.
        System.arraycopy(mSensorName.getBytes(), 0, set, 14, maxNameLen);

        return set;
    }

    /**
     * Needs at least eight bytes; alarm, enable and position are not changed, and byte 7 is
     * returned for the caller to use.
     */
    public byte setData(byte[] data) {
        System.arraycopy(data, 0, mSensorId, 0, 4);
        mNodeId = (byte)(data[4] & 0xff);
        mType = (byte)(data[5] & 0xff);
        mMisc = (byte)(data[6] & 0xff);
        return (byte)(data[7] & 0xff);
    }
}
