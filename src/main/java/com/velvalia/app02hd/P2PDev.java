package com.velvalia.app02hd;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.Surface;

import com.syrevio.util.AESCodec;
import com.syrevio.util.HwH264Decoder;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.extend.Ex_IOCTRLDoorLockSetting;
import com.p2p.extend.Ex_IOCTRLMotionMask;
import com.p2p.extend.Ex_IOCTRLSensorSetup;
import com.p2p.extend.Ex_IOCTRLTimestamp;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.model.ModelHelper;
import com.util.FWVersion;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.LinkedList;

public class P2PDev {

	public static final int ER_ANDROID_NULL = -5000;
	public static final int ER_ANDROID_WRONG_PWD = -5001;
	public static final int ER_ANDROID_CMD_INVALID = -5002;
	public static final int ER_ANDROID_CMD_NOTSUPPORT = -5003;
	public static final int ER_ANDROID_CMD_WAS_BUSY = -5004;

	public static final int AV_TYPE_REALAV = 1;
	public static final int AV_TYPE_PLAYBACK = 2;
	public static final int AV_TYPE_DOWNLOAD = 3;
	public static final int AV_TYPE_PLAYBACK_LOCAL = 4;

	public static final int CONN_INFO_UNKNOWN = 5000;
	public static final int CONN_INFO_CONNECTING = 5001;
	public static final int CONN_INFO_NO_NETWORK = 5002;
	public static final int CONN_INFO_CONNECT_WRONG_DID = 5003;
	public static final int CONN_INFO_CONNECT_WRONG_PWD = 5004;
	public static final int CONN_INFO_CONNECT_FAIL = 5005;
	public static final int CONN_INFO_SESSION_CLOSED = 5006;
	public static final int CONN_INFO_NOT_INITIALIZED = 5007;
	public static final int CONN_INFO_CONNECTE_COUNTDOWN = 5008;
	public static final int CONN_INFO_CONNECTED = 5009;

	public static final int CONN_MODE_UNKNOWN = -1;
	public static final int CONN_MODE_P2P = 0;
	public static final int CONN_MODE_RLY = 1;

	public static final int STATUS_UNKNOW = -1;
	public static final int STATUS_DISABLE = 0;
	public static final int STATUS_ENABLE = 1;

	public static final int OM_GET_ONE_PIC_FROM_STREAM = 5210;
	public static final int OM_IOCTRL_RECORD_PLAY_END = 5211;
	public static final int OM_SHOW_DEVICE_VIDEO = 5212;
	public static final int OM_SHOW_OFFLINE_PIC = 5213;
	public static final int OM_GET_ONE_PIC_TIMEOUT = 5214;
	public static final int OM_SNAPSHOT_DECODE = 5215;
	public static final int OM_UPDATE_LAST_PIC_FROM_STREAM = 5216;

	public static final int STATUS_INFO_AV_ONLINENUM = 5111;
	public static final int STATUS_INFO_AV_RESOLUTION = 5112;
	public static final int STATUS_INFO_CAM_INDEX_FROM_DEV = 5113;
	public static final int STATUS_INFO_REMOTE_RECORDING = 5114;
	public static final int STATUS_INFO_GET_FRAME = 5115;

	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	private boolean DEBUG = false;
	private boolean DEBUG_VERBOSE = false;

	public int frameIndex = 0;
	public boolean isHD = false;
	public boolean bNeedDropPFrame = false;

	private static final String HEXES = "0123456789ABCDEF";
	protected boolean ms_bWaitApConnected = false;

	public static final int MAX_SIZE_IOCTRL_BUF = 5120;
	public static final int MAX_SIZE_BUF = 512 * 1024;
	public static final byte CHANNEL_IOCTRL = 0;
	public static final byte CHANNEL_AVDATA_DtoC = 1;
	public static final byte CHANNEL_AVDATA_CtoD = 2;
	public static final byte CHANNEL_PLAYBACK_DtoC = 3;
	public static final byte CHANNEL_DOWNLOAD_DtoC = 4;
	public static final int THREAD_JOIN_TIMEOUT = 500;
	protected static boolean m_bInitAudio;
	public static boolean ms_bNetworkAvailable;

	long _id = 0;
	String cam_name = "";

	public static FIFO m_fifoAudio = new FIFO();
	private static final int COMMAND_TYPE_GM8126 = 0;
	private static final int COMMAND_TYPE_OV788 = 1;

	public static String str_log;
	public static BufferedWriter bw;
	public static FileWriter fw;
	public static String PREFIX_DWS_AS = "";

	String dev_id1 = "";
	protected String view_pwd = "";
	protected Bitmap snapshot = null;
	private byte[] snapshotRaw = null;
	public static boolean b_log_switch;
	protected String strModelOfDevInfo = "";
	String m_devID = "";
	public int m_nCurCamIndex = -1;
	long m_playbackUTCTime = 0;
	byte m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
	int m_nConnInfo = CONN_INFO_UNKNOWN;
	int m_nConnMode = CONN_MODE_UNKNOWN;
	int mWaitTime_ms = 0;
	int mEventReportedCount = 0;
	volatile boolean m_bGetRealPic = false;
	public volatile boolean m_bEnterLiveView = false;
	protected volatile boolean m_bPlaybackPause = false;
	protected volatile boolean m_bPlaybackEnd = false;
	protected volatile boolean m_bDownloadEnd = false;
	protected volatile boolean m_SoundOn = true;
	protected boolean m_SoundDrop = false;
	volatile boolean m_bDownloadStart = false;
	volatile boolean m_finalVideoData = false;
	protected volatile boolean enablePTZ = false;
	protected volatile boolean enableIntercom = false;
	volatile boolean enableAES = true;
	boolean getIFrame = false;

	// camera parameters
	boolean m_bStartAV = false;
	boolean m_bEmailAlert = false;
	boolean m_bEventNotify = false;
	boolean m_bManuRecStatus = false;
	boolean m_bAutoDelRec = false;
	boolean m_bSoftAP = false;
	private boolean bArmedReceived = false;
	private boolean m_bArmed = false;

	// session keys and state
	byte m_nextXorKeyForIO = 2;
	byte m_nextXorKeyForAudio = 3;
	int m_handleSession = -1;
	byte[] m_bytSessionKey = new byte[32];
	protected volatile boolean m_bSessionKeyOk = false;
	protected volatile boolean m_bAuthRespFromDev = false;
	volatile boolean m_bRunning = false;

	// for hardware decoder
	private HwH264Decoder m_decoder;
	private int m_nInitHwH264Decoder = -1;
	protected static FileOutputStream m_FileOutput;

	protected static Object m_syncObj = new Object();
	protected AudioTrack m_AudioTrack = null;
	protected LinkedList<IAVListener> m_avListener = new LinkedList<IAVListener>();
	protected LinkedList<IRecvIOCtrlListener> m_recvIOCtrlListener = new LinkedList<IRecvIOCtrlListener>();

	private ThreadConnect m_threadConnect = null;
	private ThreadStartAV m_threadStartAV = null;
	private ThreadRecvAVData m_threadRecvAVData = null;
	private ThreadRecvIOCtrl m_threadRecvIOCtrl = null;
	private ThreadPlayAudio m_threadPlayAudio = null;
	private ThreadPlayVideo m_threadPlayVideo = null;
	private ThreadDownload m_threadDownload = null;
	private ThreadIntercom m_threadIntercom = null;

	protected FIFO m_fifoVideo = new FIFO();
	protected FIFO m_fifoFile = new FIFO();

	protected int downloadPercent = 0;
	public String save_videoName = null;
	public String tag = "master reconnect";

	private Ex_IOCTRLDeviceInfoResp stDevInfo = null;
	private ModelHelper mParam;

	public P2PDev() {
		m_decoder = null;
		mParam = new ModelHelper();
	}

	public void setSurface(Surface surface) {
		displaySurface = surface;
		if (HwH264Decoder.isUseHardwareDecoer() == true) {
			getIFrame = false;
			if (!getDecoder().init(surface, 640, 480)) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getDecoder().init(surface, 640, 480);
			}
		}
	}

	private Surface displaySurface = null;

	private HwH264Decoder getDecoder() {
		if (m_decoder == null) {
			m_decoder = new HwH264Decoder();
		}
		return m_decoder;
	}

	public void assembleUID() {
		m_devID = dev_id1;
	}

	private boolean isNullField(String str) {
		return (str == null || str.length() == 0);
	}

	private void resetCameraParameters() {
		m_bEmailAlert = false;
		m_bEventNotify = false;
		m_bManuRecStatus = false;
		m_bAutoDelRec = false;
		m_bSoftAP = false;
		m_bArmed = false;
		bArmedReceived = false;
	}

	private void resetAuthorizeStatus() {
		m_bSessionKeyOk = false;
		m_bAuthRespFromDev = false;

		Arrays.fill(m_bytSessionKey, (byte) 0);
	}

	private boolean checkPPPPSessionInfo() {
		return (getPPPPSession() != null);
	}

	public void resetEventCount() {
		mEventReportedCount = 0;
	}

	public int getEventCount() {
		return mEventReportedCount;
	}

	public boolean isEmailAlert() {
		return m_bEmailAlert;
	}

	public boolean isEventNotify() {
		return m_bEventNotify;
	}

	public boolean isManuRecable() {
		return m_bManuRecStatus;
	}

	public boolean isAutoDelRec() {
		return m_bAutoDelRec;
	}

	public boolean isConnected() {
		return checkPPPPSessionInfo();
	}

	public boolean isAuthorized() {
		return m_bSessionKeyOk;
	}

	public boolean isStartAV() {
		return (isConnected() && m_bStartAV);
	}

	public boolean isDownload() {
		return m_threadDownload.bDownloading;
	}

	public boolean isRecvIOCtrlAlive() {
		DebugLog.d(TAG,
				"isRecvIOCtrlAlive, null?" + (m_threadRecvIOCtrl == null)
						+ " Alive:" + (m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.isAlive())
						+ " bRecving:" + (m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.bRecvingIO)
						+ " m_bRunning:" + m_bRunning);
		return (m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.isAlive() && m_threadRecvIOCtrl.bRecvingIO);
	}

	public boolean isPTZ() {
		return enablePTZ;
	}

	public boolean isIntercom() {
		return enableIntercom;
	}

	public boolean isGetRealPic() {
		return m_bGetRealPic;
	}

	public int isViewPwdOK() {
		return (m_bAuthRespFromDev == true ? (isAuthorized() == true ? 0 : 1)
				: (isAuthorized() == true ? -1 : -2));
	}

	public void setPlaybackPause(boolean pause) {
		m_bPlaybackPause = pause;
	}

	public void setPlaybackEnd(boolean bPlaybackEnd) {
		m_bPlaybackEnd = bPlaybackEnd;
	}

	public void setSound(boolean on) {
		m_SoundOn = on;
	}

	public void setSoundDrop(boolean on) {
		m_SoundDrop = on;
	}

	public void setNetworkAvailable(boolean bAvailable) {
		ms_bNetworkAvailable = bAvailable;
	}

	public int getDownloadPercent() {
		return downloadPercent;
	}

	public long getTotalReceiveAvData() {
		return (m_threadRecvAVData != null ? m_threadRecvAVData.totalReceiveByte
				: 0);
	}

	public long getAvgReceiveAvDataBps() {
		return (m_threadRecvAVData != null ? m_threadRecvAVData.getAvgBps() : 0);
	}

	public long getReceiveStartTime() {
		return (m_threadRecvAVData != null ? m_threadRecvAVData.nExitTick0 : -1);
	}

	public int getFifoVideo() {
		return m_fifoVideo.getNum();
	}

	public int getFifoAudio() {
		return m_fifoAudio.getNum();
	}

	public int[] getPpppBuffer() {
		int buf[] = new int[1];
		int buf2[] = new int[1];
		int[] buffer = new int[2];
		PPPP_APIs.PPPP_Check_Buffer(m_handleSession, m_nAVDataChannel, buf,
				buf2);
		buffer[0] = buf[0];
		buffer[1] = buf2[0];
		return buffer;
	}

	public int getAmarmStatus() {
		return (bArmedReceived == true ? (m_bArmed == true ? 1 : 0) : -1);
	}

	// audio
	public synchronized boolean initAudioDev(int sampleRate, int channelConfig,
			int audioFormat) {
		if (m_bInitAudio) {
			return false;
		}

		int cfgChannel = channelConfig == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
				: AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int fmtFormat = audioFormat == 1 ? AudioFormat.ENCODING_PCM_16BIT
				: AudioFormat.ENCODING_PCM_8BIT;
		int miniBufSize = AudioTrack.getMinBufferSize(sampleRate, cfgChannel,
				fmtFormat);

		if (miniBufSize == AudioTrack.ERROR
				|| miniBufSize == AudioTrack.ERROR_BAD_VALUE) {
			return false;
		}

		try {
			m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					sampleRate, cfgChannel, fmtFormat, miniBufSize,
					AudioTrack.MODE_STREAM);

			System.out.println("Initial AudioTrack sampleRate:" + sampleRate
					+ " channel:" + cfgChannel + " audioFomat:" + fmtFormat
					+ " miniBufSize:" + miniBufSize);
			str_log = "Initial AudioTrack sampleRate:" + sampleRate
					+ " channel:" + cfgChannel + " audioFomat:" + fmtFormat
					+ " miniBufSize:" + miniBufSize;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}

		m_bInitAudio = true;

		return true;
	}

	public synchronized void deinitAudioDev() {
		if (!m_bInitAudio) {
			return;
		}
		if (m_AudioTrack != null) {
			if (m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				try {
					m_AudioTrack.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return;
				}
				m_AudioTrack.flush();
			}
			m_AudioTrack.release();
			m_AudioTrack = null;
		}

		m_bInitAudio = false;
	}

	public static int initAll() {
		int ret = PPPP_APIs.PPPP_Initialize(new String("").getBytes());
		AESCodec.AES_Init();
		return ret;
	}

	public static int deinitAll() {
		str_log = "[ P2PDev-- deinitAll() --------------End-------------------- ]";
		int ret = PPPP_APIs.PPPP_DeInitialize();
		AESCodec.AES_Deinit();
		return ret;
	}

	public void regAVListener(IAVListener l) {
		synchronized (m_avListener) {
			if (l != null && !m_avListener.contains(l)) {
				m_avListener.addLast(l);
			}
		}
	}

	public void unregAVListener(IAVListener l) {
		synchronized (m_avListener) {
			if (l == null || m_avListener.isEmpty()) {
				return;
			}
			for (int i = 0; i < m_avListener.size(); i++) {
				if (m_avListener.get(i) == l) {
					m_avListener.remove(i);
					break;
				}
			}
		}
	}

	public void regRecvIOCtrlListener(IRecvIOCtrlListener l) {
		synchronized (m_recvIOCtrlListener) {
			if (l != null && !m_recvIOCtrlListener.contains(l)) {
				m_recvIOCtrlListener.addLast(l);
			}
		}
	}

	public void unregRecvIOCtrlListener(IRecvIOCtrlListener l) {
		synchronized (m_recvIOCtrlListener) {
			if (l == null || m_recvIOCtrlListener.isEmpty()) {
				return;
			}
			for (int i = 0; i < m_recvIOCtrlListener.size(); i++) {
				if (m_recvIOCtrlListener.get(i) == l) {
					m_recvIOCtrlListener.remove(i);
					break;
				}
			}
		}
	}

	private void updateAVListenerInfo(int info, int offset, int total) {
		synchronized (m_avListener) {
			for (int i = 0; i < m_avListener.size(); i++) {
				m_avListener.get(i).updateAVInfo(info, this, offset, total);
			}
		}
	}

	private void doSomethingBeforeUpdateAVInfo(int info) {
		switch (info) {
		case P2PDev.CONN_INFO_SESSION_CLOSED:
			new Thread(new Runnable() {
				public void run() {
					abnormalDisconn();
				}
			}).start();
			break;
		}
	}

	private void updateAVListenerInfo2(int info, int offset, int total) {
		synchronized (m_avListener) {
			for (int i = 0; i < m_avListener.size(); i++) {
				m_avListener.get(i).updateAVInfo2(info, this, offset, total);
			}
		}
	}

	private void updateAVListenerVFrame(Bitmap rgb) {
		synchronized (m_avListener) {
			for (int i = 0; i < m_avListener.size(); i++) {
				m_avListener.get(i).updateVFrame(rgb, this);
			}
		}
	}

	private void updateRecvIOCtrl(int type, byte[] data) {
		synchronized (m_recvIOCtrlListener) {
			for (int i = 0; i < m_recvIOCtrlListener.size(); i++) {
				m_recvIOCtrlListener.get(i).onRecvIOCtrlData(type, this, data);
			}
		}
	}

	public int sendIOCtrl_fetchMotionMaskStatus() {
		if (!isConnected() || !isAuthorized()) {
			return ER_ANDROID_NULL;
		}
		if (!isSupportMotionMask()) {
			return ER_ANDROID_CMD_NOTSUPPORT;
		}
		byte[] data = Ex_IOCTRLMotionMask.getByteToQueryStatus();
		int ret = sendIOCtrl(m_handleSession, 162, data, data.length, 4);
		DebugLog.d(TAG, "sendIOCtrl_fetchMotionMaskStatus(): ret=" + ret);
		return ret;
	}

	public int sendIOCtrl_fetchTimeStampStatus() {
		if (!isConnected() || !isAuthorized()) {
			return ER_ANDROID_NULL;
		}
		if (!isSupportTimeStamp()) {
			return ER_ANDROID_CMD_NOTSUPPORT;
		}
		byte[] data = Ex_IOCTRLTimestamp.getByteToQueryStatus();
		int ret = sendIOCtrl(m_handleSession, 114, data, data.length, 4);
		DebugLog.d(TAG, "sendIOCtrl_fetchTimeStampStatus(): ret=" + ret);
		return ret;
	}

	// ----------------------------[ Sensor ]-----------------------------
	public int sendIOCtrl_fetchSensorList() {
		if (!isConnected() || !isAuthorized()) {
			return ER_ANDROID_NULL;
		}
		if (mParam.getModel() != 16 && mParam.getModel() != 18) {
			return ER_ANDROID_CMD_NOTSUPPORT;
		}
		byte[] data = Ex_IOCTRLSensorSetup.getBytsForSensorList();
		int ret = sendIOCtrl(m_handleSession, 180, data, data.length, 4);
		DebugLog.d(TAG, "sendIOCtrl_fetchSensorList(): ret=" + ret);
		return ret;
	}

	public int sendIOCtrl_fetchArmSetting() {
		if (!isConnected() || !isAuthorized()) {
			return ER_ANDROID_NULL;
		}

		byte[] data = new byte[8];
		int ret = sendIOCtrl(m_handleSession, 188, data, data.length, 4);
		DebugLog.d(TAG, "" + ret);
		return ret;
	}

	// -------------------[ Door Lock ]---------------------
	public int sendIOCtrl_fetchDoorLockSetting() {
		if (!isConnected() || !isAuthorized()) {
			return ER_ANDROID_NULL;
		}
		if (!isRVDP()) {
			return ER_ANDROID_CMD_NOTSUPPORT;
		}
		byte[] data = Ex_IOCTRLDoorLockSetting.getByteToQueryStatus();
		int ret = sendIOCtrl(m_handleSession, 156, data, data.length, 4);
		DebugLog.d(TAG, "sendIOCtrl_fetchDoorLockSetting(): ret=" + ret);
		return ret;
	}

	public int sendIOCtrl_setMotionMaskBits(int bits, int duration) {
		if (!isConnected() || !isAuthorized()) {
			return ER_ANDROID_NULL;
		}
		if (!isSupportMotionMask()) {
			return ER_ANDROID_CMD_NOTSUPPORT;
		}
		Ex_IOCTRLMotionMask cmd = new Ex_IOCTRLMotionMask();
		cmd.setMask(bits, duration);
		byte[] data = cmd.getByte();
		int ret = sendIOCtrl(m_handleSession, 160, data, data.length, 4);
		DebugLog.d(TAG,
				"sendIOCtrl_setMotionMaskBits("
						+ (Integer.toBinaryString(bits)) + ", "
						+ (Integer.toBinaryString(duration)) + "" + ret);
		return ret;
	}

	private final FWVersion mFWVerLocalImage = FWVersion.create(false,
			new byte[] {});
	private final FWVersion mFWVerSupported = FWVersion.create(false, new byte[] {});
	private final String mCustomerModelName = "SMART";
}
