package com.velvalia.app02hd;

import android.util.Log;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.extend.Ex_IOCTRLArmSetting;
import com.p2p.extend.Ex_IOCTRLPlayRecord;
import com.p2p.extend.Ex_IOCTRLTimestamp;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.model.ModelHelper;
import java.util.Arrays;

public class P2PDev {
	public static boolean ms_bNetworkAvailable;
	public static String str_log;
	public static FIFO m_fifoAudio = new FIFO();
	/**
	 * The hash suffix tells log lines from different instances apart.
	 */
	private String TAG = P2PDev.class.getSimpleName() + "@"
			+ Integer.toHexString(hashCode());
	private boolean DEBUG = false;
	String m_devID = "";
	public int m_nCurCamIndex = -1;
	long m_playbackUTCTime = 0L;
	byte m_nAVDataChannel = 1;
	int mWaitTime_ms = 0;
	boolean m_bEmailAlert = false;
	boolean m_bEventNotify = false;
	boolean m_bManuRecStatus = false;
	boolean m_bAutoDelRec = false;
	boolean m_bSoftAP = false;
	int m_handleSession = -1;
	volatile boolean m_bRunning = false;
	private ThreadConnect m_threadConnect = null;
	private ThreadStartAV m_threadStartAV = null;
	private ThreadRecvAVData m_threadRecvAVData = null;
	private ThreadRecvIOCtrl m_threadRecvIOCtrl = null;
	private ThreadPlayAudio m_threadPlayAudio = null;
	private ThreadPlayVideo m_threadPlayVideo = null;
	private ThreadDownload m_threadDownload = null;
	protected int downloadPercent = 0;
	private ModelHelper mParam;

	public int sendIOCtrl_setTimeStampFeatures(boolean systemTimezone,
			int timezone, int disableDst, int dstOffset, int timeServer) {
		int retCode = -5000;
		if (isConnected() && isAuthorized()) {
			if (!isSupportTimeStamp()) {
				retCode = -5003;
			} else {
				Ex_IOCTRLTimestamp ioctrl = new Ex_IOCTRLTimestamp(
						systemTimezone, timezone, disableDst, dstOffset,
						timeServer);
				byte[] b = ioctrl.getBytes();
				retCode = sendIOCtrl(m_handleSession, 112, b, b.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_setTimeStampFeatures("
						+ systemTimezone + ", " + timezone + ", " + disableDst
						+ ", " + dstOffset + ", " + timeServer + "): ret="
						+ retCode);
			}
		}
		return retCode;
	}
	public int sendIOCtrl_unlockDoor(int doorNumber, byte[] keyName) {
		int retCode = -5000;
		if (isConnected() && isAuthorized()) {
			if (!isRVDP()) {
				retCode = -5003;
			} else if ((keyName == null) || (keyName.length > 16)) {
				retCode = -5002;
			} else {
				// Door number in byte 0 and key name from offset 8. The 16-byte limit keeps 8 + 16
				// within the 24-byte buffer.
				byte[] b = new byte[24];
				Arrays.fill(b, (byte) 0);
				b[0] = (byte) doorNumber;
				System.arraycopy(keyName, 0, b, 8, keyName.length);
				retCode = sendIOCtrl(m_handleSession, 142, b, b.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_unlockDoor(" + doorNumber
						+ "): ret=" + retCode);
			}
		}
		return retCode;
	}
	public int sendIOCtrl_enableOutdoorBell(boolean enable) {
		int retCode = -5000;
		if (isConnected() && isAuthorized()) {
			if (!isRVDP()) {
				retCode = -5003;
			} else {
				byte[] b = new byte[8];
				Arrays.fill(b, (byte) 0);
				// The enable flag goes in byte 1; byte 0 stays zero.
				b[1] = (byte) (enable ? 1 : 0);
				retCode = sendIOCtrl(m_handleSession, 159, b, b.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_enableOutdoorBell(): ret="
						+ retCode);
			}
		}
		return retCode;
	}
	public int sendIOCtrl_toggleMelodyTrack() {
		int retCode = -5000;
		if (isConnected() && isAuthorized()) {
			if (!mParam.isSupportMelody()) {
				retCode = -5003;
			} else {
				byte[] b = new byte[8];
				Arrays.fill(b, (byte) 0);
				b[0] = 1;
				retCode = sendIOCtrl(m_handleSession, 154, b, b.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_toggleMelodyTrack(): ret="
						+ retCode);
			}
		}
		return retCode;
	}
	public int sendIOCtrl_toggleMelodyVolume() {
		int retCode = -5000;
		if (isConnected() && isAuthorized()) {
			if (!mParam.isSupportMelody()) {
				retCode = -5003;
			} else {
				byte[] b = new byte[8];
				Arrays.fill(b, (byte) 0);
				// This uses command 73 with sub-value 3, unlike the melody track toggle (154 with
				// 1).
				b[0] = 3;
				retCode = sendIOCtrl(m_handleSession, 73, b, b.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_toggleMelodyVolume(): ret="
						+ retCode);
			}
		}
		return retCode;
	}
	public int sendIOCtrl_enableOneLockMode(boolean enable) {
		int retCode = -5000;
		if (isConnected() && isAuthorized()) {
			if (mParam.getModel() != 14) {
				retCode = -5003;
			} else {
				byte[] b = new byte[8];
				Arrays.fill(b, (byte) 0);
				b[0] = (byte) (enable ? 1 : 0); // 0x0=off, 0x1=on
				retCode = sendIOCtrl(m_handleSession, 158, b, b.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_enableOneLockMode(): ret="
						+ retCode);
			}
		}
		return retCode;
	}
	public void sendIOCtrl_stopCurCam(boolean bCloseDataCh) {
		if ((m_handleSession >= 0) && isAuthorized()) {
			// m_nCurCamIndex is not reset here, so a later sendIOCtrl_chgCamIndex with the same
			// index sends nothing.
			if (m_nCurCamIndex >= 0) {
				Ex_IOCTRLAVStream ioCtrl = new Ex_IOCTRLAVStream(m_nCurCamIndex);
				byte[] data = ioCtrl.getBytes();
				sendIOCtrl(m_handleSession, 2, data, data.length, 4);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (bCloseDataCh) {
					sendIOCtrl(m_handleSession, 4, data, data.length, 4);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			System.out.println(" sendIOCtrl_stopCurCam"
					+ ", m_nCurCamIndex=" + m_nCurCamIndex);
			str_log = " sendIOCtrl_stopCurCam" + ", m_nCurCamIndex="
					+ m_nCurCamIndex;
		}
	}
	public void sendIOCtrl_chgCamIndex(int camIndexNew, boolean bCloseDataCh) {
		if ((m_handleSession >= 0) && isAuthorized()) {
			System.out.println(" sendIOCtrl_chgCamIndex" + ", m_nCurCamIndex="
					+ m_nCurCamIndex + ",camIndexNew=" + camIndexNew);
			str_log = " sendIOCtrl_chgCamIndex" + ", m_nCurCamIndex="
					+ m_nCurCamIndex + ",camIndexNew=" + camIndexNew;

			// Asking for the current index sends nothing.
			if (m_nCurCamIndex == camIndexNew) {
				return;
			}
			// The old stream is stopped (2, then 4 if bCloseDataCh) before the new one starts (1,
			// then 3), with 10 ms gaps.
			if (m_nCurCamIndex >= 0) {
				Ex_IOCTRLAVStream ioCtrl = new Ex_IOCTRLAVStream(
						m_nCurCamIndex);
				byte[] data = ioCtrl.getBytes();
				sendIOCtrl(m_handleSession, 2, data, data.length, 4);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (bCloseDataCh) {
					sendIOCtrl(m_handleSession, 4, data, data.length, 4);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// A negative camIndexNew stops the old stream but leaves m_nCurCamIndex at the old
			// value.
			if (camIndexNew >= 0) {
				m_nCurCamIndex = camIndexNew;
				Ex_IOCTRLAVStream ioCtrl = new Ex_IOCTRLAVStream(camIndexNew);
				byte[] data = ioCtrl.getBytes();
				sendIOCtrl(m_handleSession, 1, data, data.length, 4);
				if (bCloseDataCh) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sendIOCtrl(m_handleSession, 3, data, data.length, 4);
				}
			}

			System.out.println(" sendIOCtrl_chgCamIndex" + ", m_nCurCamIndex="
					+ m_nCurCamIndex);
			str_log = " sendIOCtrl_chgCamIndex" + ", m_nCurCamIndex="
					+ m_nCurCamIndex;

		}
	}
	public int sendIOCtrl_on_off(boolean bDisable, byte nTrigger,
			byte nDefence) {
		int nRet;
		if ((m_handleSession >= 0) && isAuthorized()) {
			if (bDisable) {
				m_bEmailAlert = false;
				m_bEventNotify = false;
				m_bManuRecStatus = false;
				m_bAutoDelRec = false;
				m_bSoftAP = false;
				// Disabling clears all cached feature flags before sending a command with no
				// payload.
				nRet = sendIOCtrl(m_handleSession, 0x0011, null, 0, 4);
			} else {
				byte[] data = new byte[4];
				Arrays.fill(data, (byte) 0);
				data[0] = nTrigger;
				nRet = sendIOCtrl(m_handleSession, 0x000d, data, data.length, 4);
				// Trigger (0x0d) and defence (0x0f) are sent as two commands, 4 ms apart.
				try {
					Thread.sleep(4);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Arrays.fill(data, (byte) 0);
				data[0] = nDefence;
				int nRet2 = sendIOCtrl(m_handleSession, 0x000f, data,
						data.length, 4);
				System.out.println(" sendIOCtrl_on_off(set, ." + ") nRet1="
						+ nRet + ", nRet2=" + nRet2);
				str_log = " sendIOCtrl_on_off(set, ." + ") nRet1=" + nRet
						+ ", nRet2=" + nRet2;
				// The combined result is the bitwise AND of the two write results.
				nRet &= nRet2;
			}
		} else
			nRet = -5000;
		return nRet;
	}
	public int sendIOCtrl_playback(int nPos) {
		int nRet;
		if ((m_handleSession >= 0) && isAuthorized()
				&& (m_nAVDataChannel == 3)) {
			byte[] data = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex,
					m_nCurCamIndex, nPos, m_playbackUTCTime);
			nRet = sendIOCtrl(m_handleSession, 7, data, data.length, 4);
		} else
			nRet = -5000;
		return nRet;
	}
	public int sendIOCtrl_download(int nPos) {
		int nRet;
		if ((m_handleSession >= 0) && isAuthorized()
				&& (m_nAVDataChannel == 4)) {
			byte[] data = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex,
					m_nCurCamIndex, nPos, m_playbackUTCTime * 1000L);
			nRet = sendIOCtrl(m_handleSession, 7, data, data.length, 4);
		} else
			nRet = -5000;
		return nRet;
	}
	public int sendIOCtrl_outer(int type, byte[] data, int dataSize) {
		int nRet;
		// Logs -5000 only when DEBUG is on; the returned code does not depend on DEBUG.
		if (DEBUG && ((m_handleSession < 0) || !isAuthorized())) {
			Log.d(TAG, "sendIOCtrl_outer(" + type + "): retCode=" + -5000
					+ " @ " + dev_id1);
		}
		if ((m_handleSession >= 0) && isAuthorized()) {
			nRet = sendIOCtrl(m_handleSession, type, data, dataSize, 4);
			if (DEBUG)
				Log.d(TAG, "sendIOCtrl_outer(" + type + "): retCode=" + nRet
						+ " @ " + dev_id1);
		} else
			nRet = -5000;
		return nRet;
	}
	public void sendIOCtrl_PTAction(int nAction) {
		byte[] data = new byte[8];
		Arrays.fill(data, (byte) 0);
		data[0] = (byte) nAction;
		data[1] = 4;
		// The local receive handler sees the command before it is sent, regardless of send
		// outcome.
		updateRecvIOCtrl(0x0009, data);
		sendIOCtrl(m_handleSession, 0x0009, data, data.length, 4);
	}
	public int sendIOCtrl_PTAction(int value1, int value2) {
			byte[] data = new byte[8];
			Arrays.fill(data, (byte) 0);
			data[0] = (byte) value1;
			data[1] = (byte) value2;
			updateRecvIOCtrl(0x0009, data);
			return sendIOCtrl(m_handleSession, 0x0009, data, data.length, 4);
	}
	public void sendIOCtrl_PTAction_new(int nAction) {
		byte[] data = new byte[8];
		Arrays.fill(data, (byte) 0);
		data[0] = (byte) nAction;
		// Values of i_onItem_PT outside 0-2 leave byte 1 at zero, the same as 0.
		if (ActivityLiveView.i_onItem_PT == 0) {
			data[1] = 0;
		} else if (ActivityLiveView.i_onItem_PT == 1) {
			data[1] = 1;
		} else if (ActivityLiveView.i_onItem_PT == 2) {
			data[1] = 2;
		}
		updateRecvIOCtrl(0x0009, data);
		sendIOCtrl(m_handleSession, 0x0009, data, data.length, 4);
	}
	public int sendIOCtrl_SirenSetting(int alarmVolume, int alarmSound) {
		int retCode = -5000;
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRLArmSetting ioCtrl = new Ex_IOCTRLArmSetting();
			// Uses the cached armed state, which changes only after a successful
			// sendIOCtrl_ArmSetting.
			byte[] data = ioCtrl.getBytes(m_bArmed, alarmVolume, alarmSound);
			retCode = sendIOCtrl(m_handleSession, 186, data, data.length, 4);
		}
		return retCode;
	}
	public int sendIOCtrl_ArmSetting(boolean bArmed, String szPswd) {
		int retCode = -5000;
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRLArmSetting ioCtrl = new Ex_IOCTRLArmSetting();
			byte[] data = ioCtrl.getBytes(bArmed, szPswd);
			retCode = sendIOCtrl(m_handleSession, 186, data, data.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_ArmSetting(): ret=" + retCode);
			// The cached armed state changes only on a positive write result.
			if (retCode > 0) {
				m_bArmed = bArmed;
			}
		}
		return retCode;
	}
	public int sendIOCtrl_PlayVideo(int groupIndex, int camIndex, int videoQuality) {
		Ex_IOCTRLAVStream ioCtrl = new Ex_IOCTRLAVStream(groupIndex, camIndex,
				videoQuality);
		byte[] data = ioCtrl.getBytes();
		return sendIOCtrl(m_handleSession, 1, data, data.length, 4);
	}
	private int sendIOCtrl(int handleSession, int nIOCtrlType, byte[] btIOCtrlData,
			int nDataSize, int nStreamIOType) {
		if ((nDataSize < 0) || (nIOCtrlType < 0))
			return -5000;
		// stream type 1 is sent without authorization and without encryption
		if ((nStreamIOType != 1) && !isAuthorized())
			return -5001;
		// Each packet is a 20-byte header plus payload, and the first 4 bytes hold 16 + nDataSize
		// little-endian. Byte 3 is then overwritten with the stream type, so only the low 3 bytes
		// carry the length. For example, 24 payload bytes give 0x28,0x00,0x00 followed by stream
		// type 4.
		int nPacketSize = 20 + nDataSize;
		byte[] btSendBuf = new byte[nPacketSize];
		Arrays.fill(btSendBuf, (byte) 0);
		byte[] btHeader = Packet.intToByteArray_Little(16 + nDataSize);
		System.arraycopy(btHeader, 0, btSendBuf, 0, 4);
		btSendBuf[3] = (byte) nStreamIOType;
		// The command type goes in bytes 4-5, low byte first. Only its low 16 bits survive.
		btSendBuf[4] = (byte) nIOCtrlType;
		btSendBuf[5] = (byte) (nIOCtrlType >>> 8);
		// With null data, the size bytes stay zero and the payload is sent zero-filled. nDataSize
		// must not exceed btIOCtrlData.length, or arraycopy throws.
		if (btIOCtrlData != null) {
			btSendBuf[6] = (byte) nDataSize;
			btSendBuf[7] = (byte) (nDataSize >>> 8);
			System.arraycopy(btIOCtrlData, 0, btSendBuf, 20, nDataSize);
		}
		// Encryption runs over the whole buffer after the header is built, so any header change
		// must come before this call.
		if (enableAES && (nStreamIOType != 1))
			EncryptPacket(btSendBuf, nPacketSize);
		int nRet = PPPP_APIs.PPPP_Write(handleSession, (byte) 0, btSendBuf,
				nPacketSize);
		Log.d(TAG, "sendIOCtrl(): nRet=" + nRet + ", handleSession="
				+ handleSession + ", nStreamIOType=" + nStreamIOType
				+ ", nIOCtrlType=0x" + Integer.toHexString(nIOCtrlType));
		return nRet;
	}
	private int sendAudioDataToDevice(int handleSession, byte[] btData,
			int nLen, int nTimeStamp, byte tagCamIndex) {
		int nPacketSize = 20 + nLen;
		byte[] btSendBuf = new byte[nPacketSize];
		Arrays.fill(btSendBuf, (byte) 0);
		byte[] btHeader = Packet.intToByteArray_Little(16 + nLen);
		System.arraycopy(btHeader, 0, btSendBuf, 0, 4);
		// Audio uses stream type 3 and is written on channel 2, not channel 0 like commands. Bytes
		// 4-5 here hold 0x0500.
		btSendBuf[3] = 3;
		int nRet;
		if (btData != null) {
			btSendBuf[4] = (byte) 0;
			btSendBuf[5] = (byte) 0x05;
			btSendBuf[7] = tagCamIndex;
			// Bytes 9 and 10 both get the low timestamp byte, and byte 11 the next byte. Only 16
			// bits of the timestamp are sent, so 0x12345 goes out as 45 45 23.
			btSendBuf[10] = btSendBuf[9] = (byte) (nTimeStamp & 0xff);
			btSendBuf[11] = (byte) ((nTimeStamp & 0xff00) >>> 8);
			// The payload length is repeated as a full 4-byte little-endian value at offset 12.
			btHeader = Packet.intToByteArray_Little(nLen);
			System.arraycopy(btHeader, 0, btSendBuf, 12, 4);
			System.arraycopy(btData, 0, btSendBuf, 20, nLen);
			EncryptPacket(btSendBuf, nPacketSize);
			nRet = PPPP_APIs.PPPP_Write(handleSession, (byte) 0x02, btSendBuf,
					nPacketSize);
		} else
			nRet = -1;
		System.out.println(" sendData(PPPP_Write) nRet=" + nRet);
		str_log = " sendData(PPPP_Write) nRet=" + nRet;
		return nRet;
	}
	private int sendPCMAudioDataToDevice(int handleSession, byte[] btData,
			int nLen, int nTimeStamp, byte tagCamIndex) {
		int nPacketSize = 20 + nLen;
		byte[] btSendBuf = new byte[nPacketSize];
		Arrays.fill(btSendBuf, (byte) 0);
		byte[] btHeader = Packet.intToByteArray_Little(16 + nLen);
		System.arraycopy(btHeader, 0, btSendBuf, 0, 4);
		btSendBuf[3] = 3;
		int nRet;
		if (btData != null) {
			// The same layout as sendAudioDataToDevice, except bytes 4-5 hold 0x04FF.
			btSendBuf[4] = (byte) 0xFF;
			btSendBuf[5] = (byte) 0x04;
			btSendBuf[7] = tagCamIndex;
			btSendBuf[10] = btSendBuf[9] = (byte) (nTimeStamp & 0xff);
			btSendBuf[11] = (byte) ((nTimeStamp & 0xff00) >>> 8);
			btHeader = Packet.intToByteArray_Little(nLen);
			System.arraycopy(btHeader, 0, btSendBuf, 12, 4);
			System.arraycopy(btData, 0, btSendBuf, 20, nLen);
			EncryptPacket(btSendBuf, nPacketSize);
			nRet = PPPP_APIs.PPPP_Write(handleSession, (byte) 0x02, btSendBuf,
					nPacketSize);
		} else
			nRet = -1;
		System.out.println(" send Audio Data(PPPP_Write) nRet=" + nRet);
		str_log = " send Audio Data(PPPP_Write) nRet=" + nRet;
		return nRet;
	}

	String dev_id1 = "";
	volatile boolean m_bGetRealPic = false;
	volatile boolean enableAES = true;
	protected FIFO m_fifoVideo = new FIFO();
	protected FIFO m_fifoFile = new FIFO();
	
	boolean m_bStartAV = false;
	private boolean m_bArmed = false;
	/**
	 * ThreadConnect is not stopped here; only stopConn stops it.
	 */
	private synchronized void waitThreadStop() {
		if (DEBUG)
			Log.d(TAG, "waitThreadStop():  @ " + dev_id1);
		if (m_threadStartAV != null) {
			m_threadStartAV.stopThread();
			m_threadStartAV = null;
		}
		if (m_threadRecvIOCtrl != null) {
			m_threadRecvIOCtrl.stopThread();
			m_threadRecvIOCtrl = null;
		}
		if (m_threadRecvAVData != null) {
			m_threadRecvAVData.stopThread();
			m_threadRecvAVData = null;
		}
		if (m_threadPlayVideo != null) {
			m_threadPlayVideo.stopThread();
			m_threadPlayVideo = null;
		}
		if (m_threadPlayAudio != null) {
			m_threadPlayAudio.stopThread();
			m_threadPlayAudio = null;
		}
		if (m_threadDownload != null) {
			m_threadDownload.stopThread();
			m_threadDownload = null;
		}
	}
	public synchronized void abnormalDisconn() {
		if (DEBUG)
			Log.d(TAG, "abnormalDisconn(): m_handleSession=" + m_handleSession);
		// Does nothing when no session is held. Otherwise the handle is dropped without
		// PPPP_Close, and the connect thread is left running.
		if (m_handleSession < 0)
			return;
		waitThreadStop();
		m_bStartAV = false;
		m_handleSession = -1;
	}
	public void startConn(int delayTime_ms) {
		if (DEBUG)
			Log.d(TAG, "startConn(" + delayTime_ms + "): "
					+ m_threadConnect + " @ " + dev_id1);
		// Nothing happens with an empty device ID or when the network is flagged unavailable.
		if (!isNullField(m_devID)) {
			if (ms_bNetworkAvailable) {
				mWaitTime_ms = delayTime_ms;
				// An existing connect thread is not restarted, only flagged to reconnect with the
				// new delay.
				if (m_threadConnect == null) {
					m_threadConnect = new ThreadConnect();
					m_threadConnect.start();
				} else {
					m_threadConnect.bManuReconnect = true;
				}
			}
		}
	}
	public int stopConn(boolean bPPPPForceClose) {
		if (DEBUG)
			Log.w(TAG, "stopConn(" + bPPPPForceClose + "): " + "m_handleSession="
					+ m_handleSession + " @ " + dev_id1);
		int retCode = -5000;
		// m_bRunning is cleared before the session is closed, so worker loops see the stop flag
		// first.
		PPPP_APIs.PPPP_Connect_Break();
		m_bRunning = false;
		if (m_handleSession >= 0) {
			Ex_IOCTRLAVStream ioCtrl = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] b = ioCtrl.getBytes();
			// The order is 4 then 2, the reverse of sendIOCtrl_stopCurCam. The value of
			// m_nCurCamIndex is sent even if it is -1.
			sendIOCtrl(m_handleSession, 4, b, b.length, 4);
			sendIOCtrl(m_handleSession, 2, b, b.length, 4);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (bPPPPForceClose) {
				retCode = PPPP_APIs.PPPP_ForceClose(m_handleSession);
			} else {
				retCode = PPPP_APIs.PPPP_Close(m_handleSession);
			}
			// The handle is forgotten whether the close call succeeds or fails.
			m_handleSession = -1;
		}
		try {
			if ((m_threadConnect != null) && m_threadConnect.isAlive()) {
				m_threadConnect.stopThread();
				m_threadConnect = null;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Worker threads are stopped only after the session is closed.
		waitThreadStop();
		m_bStartAV = false;
		return retCode;
	}
	public void startAV(int avType, int camIndex, long playTimeUTC, boolean bSndVideo, int nMode){
		// Argument order differs from the six-argument form: nMode moves ahead of camIndex, and
		// direction is fixed at 0.
		startAV(avType, nMode, camIndex, playTimeUTC, 0, bSndVideo);
	}
	public void startAV(int avType, int mode, int camIndex, long playTimeUTC, int direction, boolean bSndVideo) {
		if (DEBUG)
			Log.d(TAG, "startAV(): avType=" + avType + ", camIndex=" + camIndex
					+ ", playTimeUTC=" + playTimeUTC + "Call answer="
					+ direction);
		synchronized (this) {
			// A call made while a ThreadStartAV reference is still held is ignored entirely, FIFOs
			// included.
			if (m_threadStartAV == null) {
				m_fifoVideo.removeAll();
				// m_fifoAudio is static, so this clears queued audio for every P2PDev instance,
				// not just this one.
				m_fifoAudio.removeAll();
				m_fifoFile.removeAll();
				if (avType == 1) { // live view
					if (m_bGetRealPic) {
						stopGetOnePicFromRealStream();
						try {
							// Waits 1 s after stopping the still-picture grab before live view is
							// set up.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					m_nCurCamIndex = camIndex;
					m_nAVDataChannel = 1;
					m_playbackUTCTime = 0;
				} else if (avType == 2) { // playback
					m_nCurCamIndex = camIndex;
					m_nAVDataChannel = 3;
					m_playbackUTCTime = playTimeUTC;
				} else if (avType == 3) { // download
					m_nCurCamIndex = camIndex;
					m_nAVDataChannel = 4;
					m_playbackUTCTime = playTimeUTC;
					downloadPercent = 0;
				} else
					return;
				m_threadStartAV = new ThreadStartAV(mode, bSndVideo, direction);
				m_threadStartAV.start();
			}
		}
	}

}
