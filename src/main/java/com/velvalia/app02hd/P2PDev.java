/*
 * Drives one camera over the PPPP peer-to-peer library: a connect thread opens and keeps the
 * session, a receive thread on channel 0 runs the password handshake and dispatches IO-control
 * replies, and the command methods frame, encrypt and write IO-control packets. Once the session
 * is authorized, ThreadStartAV starts a receive thread that reads live, playback or download data
 * from the channel in m_nAVDataChannel into FIFOs. ThreadPlayVideo, ThreadPlayAudio and
 * ThreadDownload drain those FIFOs into the hardware decoder or bitmaps, an AudioTrack and a file.
 * The threads share m_handleSession, m_bRunning, the session key and the FIFOs, report through the
 * registered listener lists, and expect the order initAll, setDev_id1 and assembleUID, startConn,
 * then startAV or other commands, and finally stopAV or stopConn.
 */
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
import android.util.Log;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.extend.Ex_IOCTRLArmSetting;
import com.p2p.extend.Ex_IOCTRLPlayRecord;
import android.os.Environment;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.pppp_api.st_PPPP_Session;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import com.syrevio.util.AdpcmCodec;
import com.p2p.extend.Ex_DayTime_t;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.syrevio.util.H264Codec;
import java.nio.ByteBuffer;
import com.p2p.extend.Ex_AuthHead;
import com.p2p.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;

public class P2PDev {

	/**
	 * Negative codes the command methods return instead of a PPPP_Write result: -5000 when there
	 * is no session or no authorization, -5002 for a rejected argument, and -5003 when the model
	 * helper reports the feature missing. sendIOCtrl itself returns -5000 and -5001 as bare
	 * numbers for bad sizes and missing authorization.
	 */
	public static final int ER_ANDROID_NULL = -5000;
	public static final int ER_ANDROID_WRONG_PWD = -5001;
	public static final int ER_ANDROID_CMD_INVALID = -5002;
	public static final int ER_ANDROID_CMD_NOTSUPPORT = -5003;
	public static final int ER_ANDROID_CMD_WAS_BUSY = -5004;

	/**
	 * Values for startAV's avType: 1, 2 and 3 select the live, playback and download channels, and
	 * any other value, 4 included, makes startAV return without starting anything.
	 */
	public static final int AV_TYPE_REALAV = 1;
	public static final int AV_TYPE_PLAYBACK = 2;
	public static final int AV_TYPE_DOWNLOAD = 3;
	public static final int AV_TYPE_PLAYBACK_LOCAL = 4;

	/**
	 * Connection states kept in m_nConnInfo and handed to listeners through updateAVInfo. While
	 * ThreadStartAV waits without a session, 5002 to 5005 count as a finished failure, and
	 * getP2PDevStateStr turns most of them into text.
	 */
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

	/**
	 * Path of the open session as PPPP_Check reports it after a successful connect;
	 * ThreadPlayVideo passes it to listeners together with the online count.
	 */
	public static final int CONN_MODE_UNKNOWN = -1;
	public static final int CONN_MODE_P2P = 0;
	public static final int CONN_MODE_RLY = 1;

	public static final int STATUS_UNKNOW = -1;
	public static final int STATUS_DISABLE = 0;
	public static final int STATUS_ENABLE = 1;

	/**
	 * Listener message codes; within this class OM_SHOW_OFFLINE_PIC comes from repeated live read
	 * timeouts, OM_IOCTRL_RECORD_PLAY_END from a drained playback FIFO, and OM_GET_ONE_PIC_TIMEOUT
	 * from the single-picture mode.
	 */
	public static final int OM_GET_ONE_PIC_FROM_STREAM = 5210;
	public static final int OM_IOCTRL_RECORD_PLAY_END = 5211;
	public static final int OM_SHOW_DEVICE_VIDEO = 5212;
	public static final int OM_SHOW_OFFLINE_PIC = 5213;
	public static final int OM_GET_ONE_PIC_TIMEOUT = 5214;
	public static final int OM_SNAPSHOT_DECODE = 5215;
	public static final int OM_UPDATE_LAST_PIC_FROM_STREAM = 5216;

	/**
	 * Status codes ThreadPlayVideo and myDoIOCtrl send through updateAVInfo, with their values
	 * packed into the offset and total arguments, for example width and height for
	 * STATUS_INFO_AV_RESOLUTION.
	 */
	public static final int STATUS_INFO_AV_ONLINENUM = 5111;
	public static final int STATUS_INFO_AV_RESOLUTION = 5112;
	public static final int STATUS_INFO_CAM_INDEX_FROM_DEV = 5113;
	public static final int STATUS_INFO_REMOTE_RECORDING = 5114;
	public static final int STATUS_INFO_GET_FRAME = 5115;

	/**
	 * The identity hash in the tag lets log lines from several devices be told apart.
	 */
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	private boolean DEBUG = false;
	private boolean DEBUG_VERBOSE = false;

	public int frameIndex = 0;
	public boolean isHD = false;
	public boolean bNeedDropPFrame = false;

	private static final String HEXES = "0123456789ABCDEF";
	protected boolean ms_bWaitApConnected = false;

	/**
	 * The IO-control size bounds every reply body, and a larger announced size is treated as a
	 * closed session; the AV buffer holds 512 × 1024 = 524288 bytes. The channel numbers are PPPP
	 * channels: 0 for IO control, 1 live data, 2 audio sent to the device, 3 playback and 4
	 * download.
	 */
	public static final int MAX_SIZE_IOCTRL_BUF = 5120;
	public static final int MAX_SIZE_BUF = 512 * 1024;
	public static final byte CHANNEL_IOCTRL = 0;
	public static final byte CHANNEL_AVDATA_DtoC = 1;
	public static final byte CHANNEL_AVDATA_CtoD = 2;
	public static final byte CHANNEL_PLAYBACK_DtoC = 3;
	public static final byte CHANNEL_DOWNLOAD_DtoC = 4;
	public static final int THREAD_JOIN_TIMEOUT = 500;
	/**
	 * Static, so it is shared by every instance: while one instance holds an initialized
	 * AudioTrack, initAudioDev on any other instance returns false.
	 */
	protected static boolean m_bInitAudio;
	/**
	 * Static flag set by setNetworkAvailable; startConn, audioStart, videoStart, intercomStart and
	 * the manual record calls do nothing without it, and ThreadStartAV reports
	 * CONN_INFO_NO_NETWORK instead of starting.
	 */
	public static boolean ms_bNetworkAvailable;

	long _id = 0;
	String cam_name = "";

	/**
	 * The audio FIFO is static and so shared by every instance, unlike the video and file FIFOs;
	 * clearing it in one instance empties it for all of them.
	 */
	public static FIFO m_fifoAudio = new FIFO();
	private static final int COMMAND_TYPE_GM8126 = 0;
	private static final int COMMAND_TYPE_OV788 = 1;

	/**
	 * Static holder of the latest status line, overwritten by many methods and threads.
	 */
	public static String str_log;
	public static BufferedWriter bw;
	public static FileWriter fw;
	public static String PREFIX_DWS_AS = "AS";

	String dev_id1 = "";
	protected String view_pwd = "";
	protected Bitmap snapshot = null;
	private byte[] snapshotRaw = null;
	public static boolean b_log_switch;
	/**
	 * Model string filled from the device-info reply, or set to DWS by myDoAuth for ids that begin
	 * with PREFIX_DWS_AS.
	 */
	protected String strModelOfDevInfo = "";
	String m_devID = "";
	/**
	 * Camera index of the running stream; -1 until a stream is started, and the stop helpers skip
	 * their commands while it is negative.
	 */
	public int m_nCurCamIndex = -1;
	/**
	 * Playback start time in seconds: parseVideoName multiplies it by 1000, sendIOCtrl_download
	 * sends it multiplied by 1000, and sendIOCtrl_playback sends it as stored. ThreadDownload
	 * writes nothing while it is 0.
	 */
	long m_playbackUTCTime = 0;
	/**
	 * Channel ThreadRecvAVData reads from; it also decides which play threads ThreadStartAV starts
	 * and gates the playback and download commands.
	 */
	byte m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
	int m_nConnInfo = CONN_INFO_UNKNOWN;
	int m_nConnMode = CONN_MODE_UNKNOWN;
	/**
	 * Delay ThreadConnect sleeps before every connect attempt, not only the first, because the
	 * field is read on each pass.
	 */
	int mWaitTime_ms = 0;
	int mEventReportedCount = 0;
	/**
	 * True while the single-picture mode started by startGetOnePicFromRealStream is active; it
	 * changes how the receive and video threads decode and stop.
	 */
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
	/**
	 * When true, every outgoing packet except stream type 1 is encrypted, and incoming IO-control
	 * and AV packets are decrypted before use.
	 */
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
	/**
	 * -1, or any negative connect error stored by ThreadConnect, means no session; every sender
	 * checks for >= 0 before writing.
	 */
	int m_handleSession = -1;
	/**
	 * Filled by AES decryption of the key the device sends during the handshake and used with a
	 * 16-byte key length to encrypt and decrypt packet heads; resetAuthorizeStatus zeroes it
	 * before each connect attempt.
	 */
	byte[] m_bytSessionKey = new byte[32];
	/**
	 * m_bSessionKeyOk is what isAuthorized returns; m_bAuthRespFromDev is set once the device
	 * answered the handshake, whether it accepted the password or not.
	 */
	protected volatile boolean m_bSessionKeyOk = false;
	protected volatile boolean m_bAuthRespFromDev = false;
	/**
	 * Set by ThreadConnect when it starts and cleared by stopConn; every worker loop runs only
	 * while it is true.
	 */
	volatile boolean m_bRunning = false;

	// for hardware decoder
	private HwH264Decoder m_decoder;
	/**
	 * -1 until decodeVideo runs; then 1 on the hardware path, otherwise the H264Codec.InitCodec
	 * result. Frames are decoded only while it is >= 0.
	 */
	private int m_nInitHwH264Decoder = -1;
	protected static FileOutputStream m_FileOutput;

	/**
	 * Static lock: the software decode loop of ThreadPlayVideo holds it for its whole run, so
	 * across all instances only one such loop decodes at a time.
	 */
	protected static Object m_syncObj = new Object();
	// Audio device
	protected AudioTrack m_AudioTrack = null;
	/**
	 * Each list is guarded by synchronizing on the list itself, both when it changes and while
	 * listeners are notified.
	 */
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

	/**
	 * ThreadRecvAVData fills the video FIFO for ThreadPlayVideo and the file FIFO with download
	 * payloads for ThreadDownload.
	 */
	protected FIFO m_fifoVideo = new FIFO();
	protected FIFO m_fifoFile = new FIFO();

	protected int downloadPercent = 0;
	public String save_videoName = null;
	public String tag = "master reconnect";

	/**
	 * Parsed device-info reply; null until the first type-6 reply, and the firmware checks answer
	 * false until then.
	 */
	private Ex_IOCTRLDeviceInfoResp stDevInfo = null;
	private ModelHelper mModelHelper;

	public P2PDev() {
		m_decoder = null;
		mModelHelper = new ModelHelper();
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

	/**
	 * Creates the decoder lazily; decodeVideo sets the field back to null after uninit, so the
	 * next call builds a fresh one.
	 */
	private HwH264Decoder getDecoder() {
		if (m_decoder == null) {
			m_decoder = new HwH264Decoder();
		}
		return m_decoder;
	}

	/**
	 * Copies dev_id1 into m_devID, the id startConn checks and PPPP_Connect dials, so it must run
	 * after setDev_id1 and before startConn.
	 */
	public void assembleUID() {
		m_devID = dev_id1;
	}

	private boolean isNullField(String str) {
		return (str == null || str.length() == 0);
	}

	/**
	 * ThreadConnect calls this before each connect attempt so feature and arm flags from an
	 * earlier session do not carry into the next.
	 */
	private void resetCameraParameters() {
		m_bEmailAlert = false;
		m_bEventNotify = false;
		m_bManuRecStatus = false;
		m_bAutoDelRec = false;
		m_bSoftAP = false;
		m_bArmed = false;
		bArmedReceived = false;
	}

	/**
	 * Also run before each connect attempt, so isAuthorized stays false until the next handshake
	 * succeeds.
	 */
	private void resetAuthorizeStatus() {
		m_bSessionKeyOk = false;
		m_bAuthRespFromDev = false;

		Arrays.fill(m_bytSessionKey, (byte) 0);
	}

	/**
	 * Asks the library on every call; a session counts as open only when PPPP_Check returns 0.
	 */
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

	/**
	 * True from the moment ThreadStartAV runs, even after a failed start, until stopAV, stopConn
	 * or abnormalDisconn clear the flag, and only while the session is open.
	 */
	public boolean isStartAV() {
		return (isConnected() && m_bStartAV);
	}

	/**
	 * True only while a download thread exists and its write loop is running.
	 */
	public boolean isDownload() {
		return m_threadDownload != null && m_threadDownload.bDownloading;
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

	/**
	 * 0 when the device answered and the key was accepted, 1 when it answered but no key was
	 * accepted, -1 when authorized without the answer flag, and -2 while no answer has come. A
	 * refused password sets the answer flag and leaves the key unset, giving 1.
	 */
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

	/**
	 * Bytes counted by the receive thread while it was receiving, or 0 when there is no receive
	 * thread.
	 */
	public long getTotalReceiveAvData() {
		return (m_threadRecvAVData != null ? m_threadRecvAVData.totalReceiveByte
				: 0);
	}

	public long getAvgReceiveAvDataBps() {
		return (m_threadRecvAVData != null ? m_threadRecvAVData.getAvgBps() : 0);
	}

	/**
	 * nExitTick0 holds the receive thread's construction time and is reset when the thread is
	 * asked to stop; -1 means there is no receive thread.
	 */
	public long getReceiveStartTime() {
		return (m_threadRecvAVData != null ? m_threadRecvAVData.nExitTick0 : -1);
	}

	public int getFifoVideo() {
		return m_fifoVideo.getNum();
	}

	public int getFifoAudio() {
		return m_fifoAudio.getNum();
	}

	/**
	 * Returns {write size, read size} as PPPP_Check_Buffer reports them for the current AV
	 * channel; the call's own result is dropped.
	 */
	public int[] getPpppBuffer() {
		int writeSize[] = new int[1];
		int readSize[] = new int[1];
		int[] result = new int[2];
		PPPP_APIs.PPPP_Check_Buffer(m_handleSession, m_nAVDataChannel, writeSize,
				readSize);
		result[0] = writeSize[0];
		result[1] = readSize[0];
		return result;
	}

	/**
	 * 1 armed, 0 disarmed, -1 when no arm-setting reply has arrived since the last connect
	 * attempt.
	 */
	public int getAmarmStatus() {
		return (bArmedReceived == true ? (m_bArmed == true ? 1 : 0) : -1);
	}

	// audio
	public synchronized boolean initAudioDev(int sampleRate, int channelConfig,
			int audioFormat) {
		// Builds a streaming AudioTrack at its minimum buffer size: channelConfig 1 gives stereo
		// and anything else mono, audioFormat 1 gives 16-bit PCM and anything else 8-bit.
		// ThreadPlayAudio calls it with (8000, 0, 1), which yields 8 kHz mono 16-bit output. False
		// means already initialized, a size query error or a rejected argument.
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

	/**
	 * Stops and flushes only a playing track, then releases it; if stop throws, the method returns
	 * with the flag still set and the track kept.
	 */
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

	/**
	 * Process-wide setup of the PPPP library and the AES codec; it must run before any connect,
	 * and deinitAll undoes both.
	 */
	public static int initAll() {
		int ret = PPPP_APIs.PPPP_Initialize("".getBytes());
		AESCodec.AES_Init();
		return ret;
	}

	public static int deinitAll() {
		str_log = "[ P2PDev-- deinitAll() --------------End-------------------- ]";
		int ret = PPPP_APIs.PPPP_DeInitialize();
		AESCodec.AES_Deinit();
		return ret;
	}

	/**
	 * Null and already-registered listeners are ignored; notifications run in registration order.
	 */
	public void regAVListener(IAVListener l) {
		synchronized (m_avListener) {
			if (l != null && !m_avListener.contains(l)) {
				m_avListener.addLast(l);
			}
		}
	}

	/**
	 * Removes the first entry identical to l, compared by reference rather than equals.
	 */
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

	/**
	 * Runs on the calling thread, usually a worker thread, while holding the list lock, so a slow
	 * listener delays that worker and blocks registration from other threads.
	 */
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

	/**
	 * Same fan-out through the second callback; in this class it carries the remote recording
	 * state.
	 */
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

	/**
	 * Hands a reply payload, without its 16-byte head, to each IO-control listener; type 18 passes
	 * null and listeners read the parsed flags through the getters.
	 */
	private void updateRecvIOCtrl(int type, byte[] data) {
		synchronized (m_recvIOCtrlListener) {
			for (int i = 0; i < m_recvIOCtrlListener.size(); i++) {
				m_recvIOCtrlListener.get(i).onRecvIOCtrlData(type, this, data);
			}
		}
	}

	/**
	 * The command helpers below share one pattern: -5000 unless connected and authorized, -5003
	 * when the model lacks the feature, otherwise the PPPP_Write result of a stream-type-4 packet.
	 * Replies arrive later on the receive thread through myDoIOCtrl and the IO-control listeners.
	 */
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
		// Only the two models named here accept the sensor list request.
		if (mModelHelper.getModel() != ModelHelper.DEV_MODE_WAPPCS && mModelHelper.getModel() != ModelHelper.DEV_MODE_WAPPESR) {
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

		// Sends eight zero bytes with no model check; the reply, type 187 or 189, is parsed in
		// myDoIOCtrl and updates the cached arm state.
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

	public int sendIOCtrl_setTimeStampFeatures(boolean systemTimezone,
			int timezone, int disableDst, int dstOffset, int timeServer) {
		int retCode = ER_ANDROID_NULL;
		if (isConnected() && isAuthorized()) {
			if (!isSupportTimeStamp()) {
				retCode = ER_ANDROID_CMD_NOTSUPPORT;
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

	/**
	 * Builds a 24-byte payload: the low byte of doorNumber at 0 and up to 16 key-name bytes from
	 * offset 8, so the name always ends before byte 24. A null or longer name gives -5002. For a
	 * 5-byte name, bytes 8 to 12 carry it and the rest stay zero.
	 */
	public int sendIOCtrl_unlockDoor(int doorNumber, byte[] keyName) {
		int retCode = ER_ANDROID_NULL;
		if (isConnected() && isAuthorized()) {
			if (!isRVDP()) {
				retCode = ER_ANDROID_CMD_NOTSUPPORT;
			} else if ((keyName == null) || (keyName.length > 16)) {
				retCode = ER_ANDROID_CMD_INVALID;
			} else {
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

	/**
	 * The on/off flag goes into byte 1 of the payload; byte 0 stays zero.
	 */
	public int sendIOCtrl_enableOutdoorBell(boolean enable) {
		int retCode = ER_ANDROID_NULL;
		if (isConnected() && isAuthorized()) {
			if (!isRVDP()) {
				retCode = ER_ANDROID_CMD_NOTSUPPORT;
			} else {
				byte[] b = new byte[8];
				Arrays.fill(b, (byte) 0);
				b[1] = (byte) (enable ? 1 : 0);
				retCode = sendIOCtrl(m_handleSession, 159, b, b.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_enableOutdoorBell(): ret="
						+ retCode);
			}
		}
		return retCode;
	}

	/**
	 * Both melody commands send an eight-byte payload with only byte 0 set: 1 here, 3 in the
	 * volume variant, which also uses a different command type.
	 */
	public int sendIOCtrl_toggleMelodyTrack() {
		int retCode = ER_ANDROID_NULL;
		if (isConnected() && isAuthorized()) {
			if (!mModelHelper.isSupportMelody()) {
				retCode = ER_ANDROID_CMD_NOTSUPPORT;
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
		int retCode = ER_ANDROID_NULL;
		if (isConnected() && isAuthorized()) {
			if (!mModelHelper.isSupportMelody()) {
				retCode = ER_ANDROID_CMD_NOTSUPPORT;
			} else {
				byte[] b = new byte[8];
				Arrays.fill(b, (byte) 0);
				b[0] = 3;
				retCode = sendIOCtrl(m_handleSession, 73, b, b.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_toggleMelodyVolume(): ret="
						+ retCode);
			}
		}
		return retCode;
	}

	/**
	 * Only the GMAPP3E model accepts this; other models get -5003.
	 */
	public int sendIOCtrl_enableOneLockMode(boolean enable) {
		int retCode = ER_ANDROID_NULL;
		if (isConnected() && isAuthorized()) {
			if (mModelHelper.getModel() != ModelHelper.DEV_MODE_GMAPP3E) {
				retCode = ER_ANDROID_CMD_NOTSUPPORT;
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

	/**
	 * Checks the handle field rather than querying the library, then sends the video stop (2) and,
	 * with sound, the audio stop (4), each followed by a 10 ms pause. m_nCurCamIndex is left
	 * unchanged.
	 */
	public void sendIOCtrl_stopCurCam(boolean bSoundOn) {
		if ((m_handleSession >= 0) && isAuthorized()) {
			if (m_nCurCamIndex >= 0) {
				Ex_IOCTRLAVStream ioCtrl = new Ex_IOCTRLAVStream(m_nCurCamIndex);
				byte[] data = ioCtrl.getBytes();
				sendIOCtrl(m_handleSession, 2, data, data.length, 4);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (bSoundOn) {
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

	/**
	 * Logs and returns without commands when the index is unchanged. A negative new index only
	 * stops the old stream and keeps the old index. Going from index 0 to 1 with sound on, the
	 * device receives 2 and 4 for camera 0, then 1 and 3 for camera 1.
	 */
	public void sendIOCtrl_chgCamIndex(int camIndexNew, boolean bSoundOn) {
		if ((m_handleSession >= 0) && isAuthorized()) {
			System.out.println(" sendIOCtrl_chgCamIndex" + ", m_nCurCamIndex="
					+ m_nCurCamIndex + ",camIndexNew=" + camIndexNew);
			str_log = " sendIOCtrl_chgCamIndex" + ", m_nCurCamIndex="
					+ m_nCurCamIndex + ",camIndexNew=" + camIndexNew;

			if (m_nCurCamIndex == camIndexNew) {
				return;
			}
			// The old stream is stopped (2, then 4 if bSoundOn) before the new one starts (1,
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
				if (bSoundOn) {
					sendIOCtrl(m_handleSession, 4, data, data.length, 4);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (camIndexNew >= 0) {
				m_nCurCamIndex = camIndexNew;
				Ex_IOCTRLAVStream ioCtrl = new Ex_IOCTRLAVStream(camIndexNew);
				byte[] data = ioCtrl.getBytes();
				sendIOCtrl(m_handleSession, 1, data, data.length, 4);
				if (bSoundOn) {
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

	/**
	 * In get mode the cached flags are cleared first and refilled by the type-18 reply in
	 * myDoIOCtrl. In set mode two four-byte commands go out 4 ms apart, 0x0d with the trigger
	 * value and 0x0f with the defence value in byte 0, and the two write results are combined with
	 * a bitwise AND.
	 */
	public int sendIOCtrl_on_off(boolean bGet, byte nTrigger,
			byte nDefence) {
		int nRet;
		if ((m_handleSession >= 0) && isAuthorized()) {
			if (bGet) {
				m_bEmailAlert = false;
				m_bEventNotify = false;
				m_bManuRecStatus = false;
				m_bAutoDelRec = false;
				m_bSoftAP = false;
				// Querying clears all cached feature flags before sending a command with no
				// payload.
				nRet = sendIOCtrl(m_handleSession, 0x0011, null, 0, 4);
			} else {
				byte[] data = new byte[4];
				Arrays.fill(data, (byte) 0);
				data[0] = nTrigger;
				nRet = sendIOCtrl(m_handleSession, 0x000d, data, data.length, 4);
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
				nRet &= nRet2;
			}
		} else
			nRet = ER_ANDROID_NULL;
		return nRet;
	}

	/**
	 * Accepted only while the playback channel is selected; the current camera index fills both
	 * index fields and the start time is sent as stored.
	 */
	public int sendIOCtrl_playback(int nCommand) {
		int nRet;
		if ((m_handleSession >= 0) && isAuthorized()
				&& (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC)) {
			byte[] data = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex,
					m_nCurCamIndex, nCommand, m_playbackUTCTime);
			nRet = sendIOCtrl(m_handleSession, 7, data, data.length, 4);
		} else
			nRet = ER_ANDROID_NULL;
		return nRet;
	}

	/**
	 * Download variant: the stored time is multiplied by 1000 before sending, so a stored 1234
	 * goes out as 1234000.
	 */
	public int sendIOCtrl_download(int nCommand) {
		int nRet;
		if ((m_handleSession >= 0) && isAuthorized()
				&& (m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC)) {
			byte[] data = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex,
					m_nCurCamIndex, nCommand, m_playbackUTCTime * 1000L);
			nRet = sendIOCtrl(m_handleSession, 7, data, data.length, 4);
		} else
			nRet = ER_ANDROID_NULL;
		return nRet;
	}

	/**
	 * Public path for arbitrary command types with the same session and authorization check; DEBUG
	 * only adds logging.
	 */
	public int sendIOCtrl_outer(int type, byte[] data, int dataSize) {
		int nRet;
		if (DEBUG && ((m_handleSession < 0) || !isAuthorized())) {
			Log.d(TAG, "sendIOCtrl_outer(" + type + "): retCode=" + ER_ANDROID_NULL
					+ " @ " + dev_id1);
		}
		if ((m_handleSession >= 0) && isAuthorized()) {
			nRet = sendIOCtrl(m_handleSession, type, data, dataSize, 4);
			if (DEBUG)
				Log.d(TAG, "sendIOCtrl_outer(" + type + "): retCode=" + nRet
						+ " @ " + dev_id1);
		} else
			nRet = ER_ANDROID_NULL;
		return nRet;
	}

	/**
	 * Puts the action in byte 0 and 4 in byte 1, shows the outgoing payload to IO-control
	 * listeners as a type-9 message, then sends it. There is no session check here; sendIOCtrl
	 * still refuses when not authorized, and the result is dropped.
	 */
	public void sendIOCtrl_PTAction(int nAction) {
		byte[] data = new byte[8];
		Arrays.fill(data, (byte) 0);
		data[0] = (byte) nAction;
		data[1] = 4;
		updateRecvIOCtrl(0x0009, data);
		sendIOCtrl(m_handleSession, 0x0009, data, data.length, 4);
	}

	/**
	 * Same as above with both bytes supplied by the caller, and the write result returned.
	 */
	public int sendIOCtrl_PTAction(int value1, int value2) {
			byte[] data = new byte[8];
			Arrays.fill(data, (byte) 0);
			data[0] = (byte) value1;
			data[1] = (byte) value2;
			updateRecvIOCtrl(0x0009, data);
			return sendIOCtrl(m_handleSession, 0x0009, data, data.length, 4);
	}

	/**
	 * Byte 1 copies ActivityLiveView.i_onItem_PT when it is 0, 1 or 2; any other value leaves it
	 * 0.
	 */
	public void sendIOCtrl_PTAction_new(int nAction) {
		byte[] data = new byte[8];
		Arrays.fill(data, (byte) 0);
		data[0] = (byte) nAction;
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

	/**
	 * Reuses the cached arm state so only volume and sound change, not whether the device is
	 * armed.
	 */
	public int sendIOCtrl_SirenSetting(int alarmVolume, int alarmSound) {
		int retCode = ER_ANDROID_NULL;
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRLArmSetting ioCtrl = new Ex_IOCTRLArmSetting();
			byte[] data = ioCtrl.getBytes(m_bArmed, alarmVolume, alarmSound);
			retCode = sendIOCtrl(m_handleSession, 186, data, data.length, 4);
		}
		return retCode;
	}

	/**
	 * The cached arm state follows the request only when the write returns a positive count.
	 */
	public int sendIOCtrl_ArmSetting(boolean bArmed, String szPswd) {
		int retCode = ER_ANDROID_NULL;
		if (isConnected() && isAuthorized()) {
			Ex_IOCTRLArmSetting ioCtrl = new Ex_IOCTRLArmSetting();
			byte[] data = ioCtrl.getBytes(bArmed, szPswd);
			retCode = sendIOCtrl(m_handleSession, 186, data, data.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_ArmSetting(): ret=" + retCode);
			if (retCode > 0) {
				m_bArmed = bArmed;
			}
		}
		return retCode;
	}

	/**
	 * No gating here; sendIOCtrl refuses when the session is not authorized.
	 */
	public int sendIOCtrl_PlayVideo(int camIndex, int quality, int callAnswer) {
		Ex_IOCTRLAVStream ioCtrl = new Ex_IOCTRLAVStream(camIndex, quality,
				callAnswer);
		byte[] data = ioCtrl.getBytes();
		return sendIOCtrl(m_handleSession, 1, data, data.length, 4);
	}

	/**
	 * Frames an IO-control packet of 20 + nDataSize bytes: bytes 0-2 hold the little-endian length
	 * 16 + nDataSize, byte 3 the stream type, bytes 4-5 the command type and, with data, bytes 6-7
	 * its size, then the payload from byte 20. Command 0x11 without data gives a 20-byte packet
	 * starting 16, 0, 0, 4, 0x11, 0. With enableAES every stream type but 1 is encrypted in place
	 * before PPPP_Write, whose result is returned.
	 */
	private int sendIOCtrl(int handleSession, int nIOCtrlType, byte[] btIOCtrlData,
			int nDataSize, int nStreamIOType) {
		if ((nDataSize < 0) || (nIOCtrlType < 0))
			return -5000;
		// stream type 1 is sent without authorization and without encryption
		if ((nStreamIOType != 1) && !isAuthorized())
			return -5001;
		int nPacketSize = 20 + nDataSize;
		byte[] btSendBuf = new byte[nPacketSize];
		Arrays.fill(btSendBuf, (byte) 0);
		byte[] btHeader = Packet.intToByteArray_Little(16 + nDataSize);
		System.arraycopy(btHeader, 0, btSendBuf, 0, 4);
		btSendBuf[3] = (byte) nStreamIOType;
		btSendBuf[4] = (byte) nIOCtrlType;
		btSendBuf[5] = (byte) (nIOCtrlType >>> 8);
		if (btIOCtrlData != null) {
			btSendBuf[6] = (byte) nDataSize;
			btSendBuf[7] = (byte) (nDataSize >>> 8);
			System.arraycopy(btIOCtrlData, 0, btSendBuf, 20, nDataSize);
		}
		if (enableAES && (nStreamIOType != 1))
			EncryptPacket(btSendBuf, nPacketSize);
		int nRet = PPPP_APIs.PPPP_Write(handleSession, CHANNEL_IOCTRL, btSendBuf,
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
		btSendBuf[3] = 3;
		int nRet;
		if (btData != null) {
			btSendBuf[4] = (byte) 0;
			btSendBuf[5] = (byte) 0x05;
			btSendBuf[7] = tagCamIndex;
			btSendBuf[10] = btSendBuf[9] = (byte) (nTimeStamp & 0xff);
			btSendBuf[11] = (byte) ((nTimeStamp & 0xff00) >>> 8);
			btHeader = Packet.intToByteArray_Little(nLen);
			System.arraycopy(btHeader, 0, btSendBuf, 12, 4);
			System.arraycopy(btData, 0, btSendBuf, 20, nLen);
			EncryptPacket(btSendBuf, nPacketSize);
			nRet = PPPP_APIs.PPPP_Write(handleSession, CHANNEL_AVDATA_CtoD, btSendBuf,
					nPacketSize);
		} else
			nRet = -1;
		System.out.println(" sendData(PPPP_Write) nRet=" + nRet);
		str_log = " sendData(PPPP_Write) nRet=" + nRet;
		return nRet;
	}

	/**
	 * Wraps microphone PCM for channel 2: stream type 3 in byte 3, 0xFF and 0x04 in bytes 4 and 5,
	 * which read little-endian give 1279, the codec value myDoAudioData plays as raw PCM; the
	 * camera tag in byte 7, timestamp bytes in 9 to 11, the payload length at 12 and the data from
	 * byte 20. It is always encrypted, whatever enableAES says. A 640-byte read becomes a 660-byte
	 * packet; null data returns -1.
	 */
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
			btSendBuf[4] = (byte) 0xFF;
			btSendBuf[5] = (byte) 0x04;
			btSendBuf[7] = tagCamIndex;
			btSendBuf[10] = btSendBuf[9] = (byte) (nTimeStamp & 0xff);
			btSendBuf[11] = (byte) ((nTimeStamp & 0xff00) >>> 8);
			btHeader = Packet.intToByteArray_Little(nLen);
			System.arraycopy(btHeader, 0, btSendBuf, 12, 4);
			System.arraycopy(btData, 0, btSendBuf, 20, nLen);
			EncryptPacket(btSendBuf, nPacketSize);
			nRet = PPPP_APIs.PPPP_Write(handleSession, CHANNEL_AVDATA_CtoD, btSendBuf,
					nPacketSize);
		} else
			nRet = -1;
		System.out.println(" send Audio Data(PPPP_Write) nRet=" + nRet);
		str_log = " send Audio Data(PPPP_Write) nRet=" + nRet;
		return nRet;
	}

	/**
	 * Stops every worker except ThreadConnect and ThreadIntercom and clears their fields. Only
	 * ThreadStartAV.stopThread joins; the others just drop their flags and finish on their own, so
	 * this returns before all of them have ended.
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

	/**
	 * Returns at once without a session. Otherwise stops the workers and marks the handle -1; if
	 * ThreadConnect is still looping it sees no session on its next pass and dials again, starting
	 * a new receive thread because waitThreadStop cleared the old one.
	 */
	public synchronized void abnormalDisconn() {
		if (DEBUG)
			Log.d(TAG, "abnormalDisconn(): m_handleSession=" + m_handleSession);
		if (m_handleSession < 0)
			return;
		waitThreadStop();
		m_bStartAV = false;
		m_handleSession = -1;
	}

	/**
	 * Needs a non-empty m_devID and the network flag. The first call starts ThreadConnect; later
	 * calls only update the delay and set bManuReconnect, which cuts the current retry wait short.
	 */
	public void startConn(int delayTime_ms) {
		if (DEBUG)
			Log.d(TAG, "startConn(" + delayTime_ms + "): "
					+ m_threadConnect + " @ " + dev_id1);
		if (!isNullField(m_devID)) {
			if (ms_bNetworkAvailable) {
				mWaitTime_ms = delayTime_ms;
				if (m_threadConnect == null) {
					m_threadConnect = new ThreadConnect();
					m_threadConnect.start();
				} else {
					m_threadConnect.bManuReconnect = true;
				}
			}
		}
	}

	/**
	 * Breaks any connect in progress and clears m_bRunning first so every loop winds down, then,
	 * with a session, sends the audio (4) and video (2) stops, waits 10 ms and closes the handle
	 * forcibly or normally. Returns the close result, or -5000 when there was no session.
	 */
	public int stopConn(boolean bPPPPForceClose) {
		if (DEBUG)
			Log.w(TAG, "stopConn(" + bPPPPForceClose + "): " + "m_handleSession="
					+ m_handleSession + " @ " + dev_id1);
		int retCode = ER_ANDROID_NULL;
		PPPP_APIs.PPPP_Connect_Break();
		m_bRunning = false;
		if (m_handleSession >= 0) {
			Ex_IOCTRLAVStream ioCtrl = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] b = ioCtrl.getBytes();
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
		waitThreadStop();
		m_bStartAV = false;
		return retCode;
	}

	public void startAV(int avType, int camIndex, long playTimeUTC, boolean bAudio, int quality){
		// Argument order differs from the six-argument form: quality moves ahead of camIndex, and
		// callAnswer is fixed at 0.
		startAV(avType, quality, camIndex, playTimeUTC, 0, bAudio);
	}

	/**
	 * Ignored while a start thread already exists. Clears all three FIFOs, records camera, channel
	 * and time for the chosen type, and leaves the requests to ThreadStartAV, which first waits
	 * for authorization. Live view ends an active single-picture mode first and then waits a
	 * second.
	 */
	public void startAV(int avType, int quality, int camIndex, long playTimeUTC, int callAnswer, boolean bAudio) {
		if (DEBUG)
			Log.d(TAG, "startAV(): avType=" + avType + ", camIndex=" + camIndex
					+ ", playTimeUTC=" + playTimeUTC + "Call answer="
					+ callAnswer);
		synchronized (this) {
			if (m_threadStartAV == null) {
				m_fifoVideo.removeAll();
				m_fifoAudio.removeAll();
				m_fifoFile.removeAll();
				if (avType == AV_TYPE_REALAV) { // live view
					if (m_bGetRealPic) {
						stopGetOnePicFromRealStream();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					m_nCurCamIndex = camIndex;
					m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
					m_playbackUTCTime = 0;
				} else if (avType == AV_TYPE_PLAYBACK) { // playback
					m_nCurCamIndex = camIndex;
					m_nAVDataChannel = CHANNEL_PLAYBACK_DtoC;
					m_playbackUTCTime = playTimeUTC;
				} else if (avType == AV_TYPE_DOWNLOAD) { // download
					m_nCurCamIndex = camIndex;
					m_nAVDataChannel = CHANNEL_DOWNLOAD_DtoC;
					m_playbackUTCTime = playTimeUTC;
					// The progress counter starts from zero for each download.
					downloadPercent = 0;
				} else
					return;
				m_threadStartAV = new ThreadStartAV(quality, bAudio, callAnswer);
				m_threadStartAV.start();
			}
		}
	}

	/**
	 * Drops the flags of the receive, audio and download threads before sending anything, so their
	 * reads begin to wind down; on the playback channel command 3 goes out first, then the two
	 * stream stops 4 ms apart. The threads and FIFOs are then cleared under the lock, and the
	 * audio-stop write result is returned.
	 */
	public int stopAV(){
		if(DEBUG) Log.d(TAG, "stopAV(): m_threadStartAV="+m_threadStartAV+" @ "+dev_id1);
		m_bPlaybackPause = false;
		if(m_handleSession  < 0 ) return ER_ANDROID_NULL;

		if(m_threadPlayAudio != null)
			m_threadPlayAudio.bPlaying = false;
		if(m_threadRecvAVData != null)
			m_threadRecvAVData.bRecving = false;
		if(m_threadDownload != null)
			m_threadDownload.bDownloading = false;

		if(m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC){
			int ret1 = sendIOCtrl_playback(3);
			System.out.println("ThreadStartAV: playback stop, sendIOCtrl_playback(...)="+ret1);
			str_log = "ThreadStartAV: playback stop, sendIOCtrl_playback(...)="+ret1;
		}

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte[] data = stIOCtrlAV.getBytes();
		// stop video, then audio
		sendIOCtrl(m_handleSession, 2, data, data.length, 4);

		int ret1 = 0;
		try { Thread.sleep(4); } catch (InterruptedException e) { e.printStackTrace(); }
		ret1 = sendIOCtrl(m_handleSession, 4, data, data.length, 4);

		synchronized (this) {
			if(m_threadStartAV != null){
				m_threadStartAV.stopThread();
				m_threadStartAV = null;
			}
			if(m_threadRecvAVData != null){
				m_threadRecvAVData.stopThread();
				m_threadRecvAVData = null;
			}
			if(m_threadDownload != null){
				m_threadDownload.stopThread();
				m_threadDownload = null;
			}
			if(m_threadPlayVideo != null){
				m_threadPlayVideo.stopThread();
				m_threadPlayVideo = null;
			}
			if(m_threadPlayAudio != null){
				m_threadPlayAudio.stopThread();
				m_threadPlayAudio = null;
			}	

			m_fifoVideo.removeAll();
			m_fifoAudio.removeAll();
			m_fifoFile.removeAll();

			m_bStartAV = false;
			return ret1;
		}
	}

	/**
	 * myDoIOCtrl calls this with sendCmd false when the device reports command 19 or 20, since the
	 * device has already stopped; a user stop passes true to send command 19. Play threads are
	 * left alone, and the file named by save_videoName is removed.
	 */
	public void manuel_stopDownload(boolean sendCmd)
	{
		if(sendCmd)sendIOCtrl_download(19);

		if(m_threadRecvAVData != null)
			m_threadRecvAVData.bRecving = false;
		if(m_threadDownload != null)
			m_threadDownload.bDownloading = false;

		synchronized (this) {
			if(m_threadStartAV != null){
				m_threadStartAV.stopThread();
				m_threadStartAV = null;
			}
			if(m_threadRecvAVData != null){
				m_threadRecvAVData.stopThread();
				m_threadRecvAVData = null;
			}
			if(m_threadDownload != null){
				m_threadDownload.stopThread();
				m_threadDownload = null;
			}
			m_fifoFile.removeAll();
		}	

		if(save_videoName != null){
			File file = new File(save_videoName);
			if(file.exists()){
				file.delete();
			}
			save_videoName = null;
		}
	}

	/**
	 * Clears the shared audio FIFO and starts the play thread before asking the device for audio
	 * (3); the thread is kept even if that write fails.
	 */
	public int audioStart()
	{
		int ret = ER_ANDROID_NULL;
		if(m_handleSession  < 0 ) return ret;
		if(ms_bNetworkAvailable == false) return ret;

		synchronized (this) {
		m_fifoAudio.removeAll();
		if(m_threadPlayAudio == null){
			m_threadPlayAudio = new ThreadPlayAudio();
			m_threadPlayAudio.start();
		}
		}

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte[] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 3, data, data.length, 4);
		return ret;
	}

	/**
	 * Sends the audio stop before ending the play thread, then empties the shared audio FIFO.
	 */
	public int audioStop()
	{
		int ret = ER_ANDROID_NULL;
		if(m_handleSession  < 0 ) return ret;

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte[] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 4, data, data.length, 4);

		synchronized (this) {
			if(m_threadPlayAudio != null){
				m_threadPlayAudio.stopThread();
				m_threadPlayAudio = null;
			}
		}

		m_fifoAudio.removeAll();

		return ret;
	}

	/**
	 * Only sends the video start (1); the receive and play threads must already be running from
	 * startAV.
	 */
	public int videoStart()
	{
		if(DEBUG) Log.d(TAG, "videoStart(): ");
		int ret = ER_ANDROID_NULL;
		if(m_handleSession  < 0 ) return ret;
		if(ms_bNetworkAvailable == false) return ret;

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte [] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 1, data, data.length, 4);
		return ret;
	}

	/**
	 * Sends the video stop (2) and drops queued frames; the threads keep running.
	 */
	public int videoStop()
	{
		if(DEBUG) Log.d(TAG, "videoStop(): ");
		int ret = ER_ANDROID_NULL;
		if(m_handleSession  < 0 ) return ret;

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte [] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 2, data, data.length, 4);

		m_fifoVideo.removeAll();
		return ret;
	}

	/**
	 * Sends command 19 and starts the recording thread only when the write result is >= 0; while
	 * an intercom thread exists it returns -5000 without sending.
	 */
	public int intercomStart()
	{
		int ret = ER_ANDROID_NULL;
		if(m_handleSession < 0) return ret;
		if(ms_bNetworkAvailable == false) return ret;

		if( m_threadIntercom == null )
		{
			Ex_IOCTRLAVStream ioc = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] data = ioc.getBytes();
			ret = sendIOCtrl(m_handleSession, 19, data, data.length,
					4);
			if( ret >= 0 )
			{
				m_threadIntercom = new ThreadIntercom();
				m_threadIntercom.start();
			}
		}
		return ret;
	}	

	/**
	 * Sends command 20, then stops the thread, which waits 800 ms and joins, so this call blocks
	 * for at least that long. Returns 0 whenever a session exists, whatever the write gave.
	 */
	public int intercomStop()
	{
		int ret = ER_ANDROID_NULL;
		if(m_handleSession  < 0) return ret;

		Ex_IOCTRLAVStream ioc = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte[] data = ioc.getBytes();
		sendIOCtrl(m_handleSession, 20, data, data.length, 
				4);

		if( m_threadIntercom != null )
		{
			m_threadIntercom.stopThread();
			m_threadIntercom = null;
		}
		return 0;
	}

	/**
	 * Manual recording start (41) and stop (42) both need a session and the network flag and
	 * return the write result.
	 */
	public int manuRecStart()
	{		
		int ret = ER_ANDROID_NULL;
		if(m_handleSession  < 0 ) return ret;
		if(ms_bNetworkAvailable == false) return ret;

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte [] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 41, data, data.length, 4);
		return ret;
	}

	public int manuRecStop()
	{
		int ret = ER_ANDROID_NULL;
		if(m_handleSession  < 0 ) return ret;
		if(ms_bNetworkAvailable == false) return ret;

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte [] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 42, data, data.length, 4);
		return ret;
	}

	/**
	 * Works in place on a full outgoing packet: 4-byte stream head, 16-byte head, payload. For
	 * stream type 4 byte 8 gets m_nextXorKeyForIO, the payload is XORed with it and the next key
	 * becomes byte 0 XOR that key; type 3 sets byte 8 to 0 and XORs with it. Then bytes 4 to 19
	 * are AES-128 encrypted with the session key and replaced only when the call returns a
	 * positive value. With IO key 2 and byte 0 equal to 24, the payload is XORed with 2 and the
	 * next key is 26.
	 */
	void EncryptPacket(byte[] buffer, int len)
	{
		if(len < 20) //Ensure this is a true AV Packet.
			return;

		AVStreamIOHead stIOHead = new AVStreamIOHead();
		stIOHead.setData(buffer);
		switch(stIOHead.getStreamIOType()){
		default:
			break;
		case 3:
			if(true){
				AVFrameHead stFrameHead = new AVFrameHead();
				stFrameHead.setData(buffer, 4);
				if(stFrameHead.getDataSize() > 0){
					//per packet xor key in av stream
					buffer[8] = 0;
					m_nextXorKeyForAudio = (byte)(buffer[0]^(buffer[8]&0x00FF));
					for(int i=0; i<(stFrameHead.getDataSize()); i++)
						buffer[20 + i] ^= (buffer[8]&0x00FF);
				}
			}
			break;
		case 4:
			if(true){
				AVIOCtrlHead stIOCtrl = new AVIOCtrlHead();
				stIOCtrl.setData(buffer, 4);
				if(stIOCtrl.getDataSize() > 0){
					//per packet xor key in av stream
					buffer[8] = m_nextXorKeyForIO;
					m_nextXorKeyForIO = (byte)(buffer[0]^(buffer[8]&0x00FF));
					for(int i=0; i<(stIOCtrl.getDataSize()); i++)
						buffer[20 + i] ^= (buffer[8]&0x00FF);
				}
			}
			break;
		}

		byte[] pbytOut = new byte[32];
		byte[] pbytIn = new byte[16];

		Arrays.fill(pbytOut, (byte)0);
		// AES-encrypt the 16 header bytes that follow the 4-byte stream head
		System.arraycopy(buffer, 4, pbytIn, 0, 16);

		if(AESCodec.AES_Encrypt(128, pbytIn, 16, m_bytSessionKey, 16, pbytOut) > 0)
			System.arraycopy(pbytOut, 0, buffer, 4, 16);
	}

	/**
	 * Works in place on a packet whose 4-byte stream head is already removed, so its 16-byte head
	 * starts at 0. Returns -1 for a type other than 2, 3 or 4, and -2 when the packet is shorter
	 * than 16 bytes, AES decryption fails, or 16 plus the head's data size differs from len;
	 * otherwise it XORs bytes 16 to len-1 with the key from the decrypted head and returns 0. A
	 * 40-byte packet needs a head announcing 24 data bytes.
	 */
	int DecryptPacket(int nIOType, byte[] buffer, int len)
	{		
		int nDataSize_Post;

		switch (nIOType) {
			default:
				return -1;
			case 4:
			if(true){
				if (len < 16)
				{
					return -2;            // invalid packet receved
				}

				byte[] pbytIn = new byte[16];
				byte[] pbytOut = new byte[32];

				System.arraycopy(buffer, 0, pbytIn, 0, 16);

				if(AESCodec.AES_Decrypt(128, pbytIn, 16, m_bytSessionKey, 16, pbytOut) <= 0)
					return -2;

				System.arraycopy(pbytOut, 0, buffer, 0, 16);

				// per packet xor key in av stream
				AVIOCtrlHead stIOCtrl = new AVIOCtrlHead();
				stIOCtrl.setData(pbytOut, 0);
				byte nAVXorKey = stIOCtrl.getXorKey();

				nDataSize_Post = 16 + stIOCtrl.getDataSize();
				if (nDataSize_Post != len)
				{
					return -2;
				}

				for (int i=16; i<len; i++)
				{
					buffer[i] ^= (nAVXorKey&0x00FF);
				}
			}
				break;
			case 2:
			case 3:
			if(true){
				if (len < 16)
				{
					return -2;            // invalid packet receved
				}

				byte[] pbytIn = new byte[16];
				byte[] pbytOut = new byte[32];

				System.arraycopy(buffer, 0, pbytIn, 0, 16);

				if(AESCodec.AES_Decrypt(128, pbytIn, 16, m_bytSessionKey, 16, pbytOut) <= 0)
					return -2;

				System.arraycopy(pbytOut, 0, buffer, 0, 16);

				// per packet xor key in av stream
				AVFrameHead avFrameHead = new AVFrameHead();
				avFrameHead.setData(pbytOut, 0);
				byte nAVXorKey = avFrameHead.getXorKey();

				nDataSize_Post = 16 + avFrameHead.getDataSize();
				if (nDataSize_Post != len)
				{
					return -2;
				}

				for (int i=16; i<len; i++)
				{
					buffer[i] ^= (nAVXorKey&0x00FF);
				}
			}
				break;
		}
		return 0;
	}

    public int startGetOnePicFromRealStream() {
        int ret = -1;
        if(mModelHelper.getModel() == ModelHelper.DEV_MODE_DWS || mModelHelper.getModel() == ModelHelper.DEV_MODE_DWH || mModelHelper.getModel() == ModelHelper.DEV_MODE_UNKW)
            return -1;

        if (m_bGetRealPic)
            return -1;

        if (m_handleSession < 0)
            return -2;


        if (!isAuthorized())
            return -2;

        Ex_IOCTRLAVStream stIOCtrlStartAV = new Ex_IOCTRLAVStream(0, 2, 0);
        byte[] data = stIOCtrlStartAV.getBytes();
        ret = sendIOCtrl(m_handleSession, 1, data, data.length, 4);
        if (ret < 0)
            return -2;

        // The single-picture stream always uses camera 0 on the live channel.
        m_nCurCamIndex = 0;
        m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
        m_playbackUTCTime = 0;
        m_bGetRealPic = true;
        synchronized (this){
            if (m_threadRecvAVData == null) {
                m_threadRecvAVData = new ThreadRecvAVData();
                m_threadRecvAVData.start();
            }
            if (m_threadPlayVideo == null) {
                m_threadPlayVideo = new ThreadPlayVideo();
                m_threadPlayVideo.start();
            }
        }
        System.out.println("  startGetOnePicFromRealStream, 2");
        return 0;
    }

    /**
     * Does nothing unless the mode is on and the session is authorized. The receive flag drops
     * before the stop command so the pending read can wind down, and m_bGetRealPic is cleared only
     * after both threads and the video FIFO have been dealt with.
     */
    public void stopGetOnePicFromRealStream()
    {
        if (!m_bGetRealPic)
            return;

        if (m_handleSession < 0)
            return;
        if (!isAuthorized())
            return;

        if(m_threadRecvAVData != null)
            m_threadRecvAVData.bRecving = false;

        Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(0);
        byte[] data = stIOCtrlAV.getBytes();
        sendIOCtrl(m_handleSession, 2, data, data.length, 4);

        synchronized (this) {
            if(m_threadRecvAVData != null){
                m_threadRecvAVData.stopThread();
                m_threadRecvAVData = null;
            }
            if(m_threadPlayVideo != null){
                m_threadPlayVideo.stopThread();
                m_threadPlayVideo = null;
            }
            m_fifoVideo.removeAll();
        }

        m_bGetRealPic = false;
    }

	/**
	 * A fresh session struct for each query; null when PPPP_Check returns anything but 0.
	 */
	private st_PPPP_Session getPPPPSession() {
		st_PPPP_Session sInfo = new st_PPPP_Session();
		int ret = PPPP_APIs.PPPP_Check(m_handleSession, sInfo);
		if (ret == 0) {
			return sInfo;
		}
		return null;
	}

	/**
	 * Formats len bytes from offset as uppercase hex pairs, each followed by a space, so {0x1F,
	 * 0xA0} gives "1F A0 ". A null buffer gives null.
	 */
	static public String getHex(byte[] buf, int offset, int len)
	{
		if(buf == null) return null;

		int size;
		if(buf.length > len) size = len;
		else size = buf.length;

		StringBuilder sb = new StringBuilder(size*2);
		for (int i=offset; i<(offset + len); i++)
		{
			sb.append(HEXES.charAt((buf[i] & 0xF0) >> 4)).append(HEXES.charAt(buf[i] & 0x0F)).append(" ");
		}

		return sb.toString();
	}

	/**
	 * Chooses how changeDateTime encodes the time: OV788 when either serial check matches,
	 * otherwise GM8126.
	 */
	private static int getCommandType(String serial) {
		if (checkSensorCam(serial) || checkDdv(serial) ) {
			return COMMAND_TYPE_OV788;
		} else {
			return COMMAND_TYPE_GM8126;
		}
	}

	public static boolean checkOvSerial(String serial) {
		if (serial == null){
			return false;
		}
		if (checkSensorCam(serial) || checkDdv(serial) )
			return true;
		else
			return false;
	}

	public static boolean checkSensorCam(String serial){
		if (serial == null){
			return false;
		}
		
		if( serial.startsWith("" ))
			return true;
		else
			return false;
	}

	public static boolean checkDdv(String serial){
		if (serial == null){
			return false;
		}
		
		if( serial.startsWith("" ))
			return true;
		else
			return false;
	}

	public boolean isAudioSupported() {
		return mModelHelper.isSupportAudio();
	}

	public boolean isBatterySupported() {
		if ( checkSensorCam (this.getDev_id1()) || checkDdv(this.getDev_id1()) )
			return true;
		else
			return false;
	}

	public boolean isEmailSupported() {
		return mModelHelper.isSupportEmailNotify();
	}

	public boolean isAdvancedSettingSupported() {
		return mModelHelper.isSupportAdvancedSetting();
	}

	public boolean isCloudSupported() {
		if( checkSensorCam(this.getDev_id1()) || checkDdv(this.getDev_id1()) )
			return true;
		else
			return false;
	}

	public boolean isDdv() {
		if( checkDdv(this.getDev_id1()) )
			return true;
		else
			return false;
	}

	/**
	 * Six models count as RVDP here; the door and bell commands require it, and ThreadPlayAudio
	 * uses it to pick smaller audio buffers.
	 */
	public boolean isRVDP() {
		switch(mModelHelper.getModel()) {
			case ModelHelper.DEV_MODE_RVDP_JS:
			case ModelHelper.DEV_MODE_RVDP_ES:
			case ModelHelper.DEV_MODE_RVDP_DSI:
			case ModelHelper.DEV_MODE_GMAPP3D:
			case ModelHelper.DEV_MODE_GMAPP3E:
			case ModelHelper.DEV_MODE_GMAPP3F:
				return true;
			default:
				return false;
			}
		}

	public boolean isSupportMotionMask() {
		return mModelHelper.isSupportMotionMask();
	}

	public boolean isSupportTimeStamp() {
		return mModelHelper.isSupportTimeStamp();
	}

	/**
	 * WAPP always answers true. The GM models need the device-info reply, then the device version
	 * must compare greater than mFWVerSupported, compareTo returning 1, and mFWVerLocalImage must
	 * compare greater than the device version. Any other model, or a missing reply, gives false.
	 */
	public boolean isSupportFirmwareUpgrade(){
		switch(mModelHelper.getModel()) {
			case ModelHelper.DEV_MODE_WAPP:
				return true;
			case ModelHelper.DEV_MODE_GMAPP:
			case ModelHelper.DEV_MODE_GMPT:
			case ModelHelper.DEV_MODE_GMAPP2:
			case ModelHelper.DEV_MODE_GMPT2:
			case ModelHelper.DEV_MODE_GMAPP3:
			case ModelHelper.DEV_MODE_GMPT3:
			case ModelHelper.DEV_MODE_GMAPP4:
			case ModelHelper.DEV_MODE_GMAPP5:
				if(this.stDevInfo != null){
					if(stDevInfo.getFWVersionObj().compareTo(mFWVerSupported) != 1){
						DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support version! " + this.stDevInfo.getFWVersionObj());
						return false;
					}
					 //If the local image has a higher version than the device.
					if (mFWVerLocalImage.compareTo(stDevInfo.getFWVersionObj()) == 1){
						return true;
					} else {
						DebugLog.i(TAG, "isSupportFirmwareUpgrade(): This is the latest version! " + this.stDevInfo.getFWVersionObj());
						return false;
					}
				} else {
					DebugLog.v(TAG, "isSupportFirmwareUpgrade(): No data! ");
					return false;
				}
			default:
				DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support device! " + this.stDevInfo);
				return false;
		}
	}

	/**
	 * Used to check if the device should upgrade automatically.
	 * 
	 */
	public boolean isSupportFirmwareUpgradeAutomatically() {
		if (!mModelHelper.isSupportFirmwareAutoUpgraid())
			return false;

		// Before the device-info reply arrives the answer is false; afterwards it is the reply's
		// own firmwareNeedUpgrade result.
		if(this.stDevInfo != null){
			if (!stDevInfo.firmwareNeedUpgrade()){
				DebugLog.i(TAG, "isSupportFirmwareUpgradeAutomatically(): This is the latest version! "
						+ this.stDevInfo.getFWVersionObj());
			}
			return stDevInfo.firmwareNeedUpgrade();
		} else {
			DebugLog.v(TAG, "isSupportFirmwareUpgradeAutomatically(): No data! ");
			return false;
		}
	}

	public String getCam_name() {
		return cam_name;
	}

	public void setCam_name(String cam_name) {
		this.cam_name = cam_name;
	}

	public String getDev_id1() {
		return dev_id1;
	}

	public void setDev_id1(String dev_id1) {
		this.dev_id1 = dev_id1;
	}

	public String getView_pwd() {
		return view_pwd;
	}

	public void setView_pwd(String view_pwd) {
		this.view_pwd = view_pwd;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public Bitmap getSnapshot() {
		return snapshot;
	}

	public String getDownloadVideoTempName() {
		if(m_threadDownload != null)
			return m_threadDownload.getVideoTempName();
		else
			return "";
	}

	public String getDownloadVideoName() {
		if(m_threadDownload != null)
			return m_threadDownload.getVideoName();
		else
			return "";
	}

	public ModelHelper getModelHelper() {
		return mModelHelper;
	}

	public String getVideoSubName() {
		return mModelHelper.getVideoSubName();
	}

	/**
	 * Both names are taken relative to this device's storage folder; null or empty names give
	 * false, otherwise the File.renameTo result is returned.
	 */
	public boolean renameDownloadVideo(String videoName, String newVideoName){
		if(videoName == null || newVideoName == null 
				|| videoName.equals("") || newVideoName.equals(""))
			return false;
		File fold = new File(getStoragePath(), videoName);
		File fnew = new File(getStoragePath(), newVideoName);
		boolean ret = fold.renameTo(fnew);
		Log.v("", "rename "+videoName+""+newVideoName+""+ret);
		return ret;
	}

	public boolean deleteDownloadVideo(String videoName) {
		if(videoName == null || videoName.equals(""))
			return false;

		File file = new File(getStoragePath(), videoName);
		return file.delete();
	}

	/**
	 * Removes the storage folder itself, not only its files; getStoragePath creates it again on
	 * the next call.
	 */
	public void deleteAllDownloadFiles(){
		deleteRecursive(new File(getStoragePath()));
	}

	/**
	 * Children are deleted first because File.delete removes only empty directories.
	 */
	void deleteRecursive(File fileOrDirectory) {
		if(fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	/**
	 * utcTime is in seconds and is turned into milliseconds, formatted in the default time zone
	 * and prefixed with video_.
	 */
	public String parseVideoName(long utcTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(utcTime * 1000);
		SimpleDateFormat parseFormat = new SimpleDateFormat("", Locale.US);
		TimeZone time_zone = TimeZone.getDefault();
		parseFormat.setTimeZone(time_zone);
		return "video_" + parseFormat.format(calendar.getTime());
	}

	/**
	 * An id of three dash-separated parts gets its own folder under record named after the middle
	 * part, so ABCD-123456-EFGHI maps to record/123456; any other id uses record itself. The
	 * folder is created when missing, a SecurityException is ignored, and the result always ends
	 * with a slash.
	 */
	public String getStoragePath() {
		String parts[] = dev_id1.split("-");
		File fd;
		if (parts.length == 3) {
			String folder = "" + parts[1];
			fd = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/record/" + folder);
		} else {
			fd = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/record");
		}

		if (!fd.exists()) {
			try {
				fd.mkdirs();
			} catch (SecurityException e) {
			}
		}
		return fd.getAbsoluteFile().toString() + "/";
	}

	/**
	 * utcTime is a decimal string of seconds; Long.valueOf throws NumberFormatException for
	 * anything else. Returns null unless a regular file with the derived name exists.
	 */
	public File getEventFile(String utcTime) {
		File file = new File(getStoragePath()
			+ parseVideoName(Long.valueOf(utcTime))
			+ getVideoSubName());
		if (!file.isFile() || !file.exists()) {
			return null;
		}
		return file;
	}

	/**
	 * Excluded are the DWH, DWS and unknown models and one listed device id, compared without
	 * case.
	 */
	public boolean isChangePasswordSupported() {
		return (mModelHelper.getModel() != ModelHelper.DEV_MODE_DWH
				&& mModelHelper.getModel() != ModelHelper.DEV_MODE_DWS
				&& mModelHelper.getModel() != ModelHelper.DEV_MODE_UNKW
				&& !getDev_id1().equalsIgnoreCase("AHUA-000099-DGCEX"));
	}

	public boolean isEventListSupported() 
	{
		return (mModelHelper.getModel() != ModelHelper.DEV_MODE_UNKW);
	}

	public boolean isPtzZeroSupported() {
		return mModelHelper.isSupportPTZ();
	}

	public boolean isSetupWizardSupported() {
		return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
	}

	/**
	 * When date time has changed, call this method to send the current time to the camera.
	 */
	public void changeDateTime() {
			// Both branches go through sendIOCtrl_outer with command 53, so nothing is sent, and
			// the -5000 result is dropped, when the session is missing or unauthorized; the two
			// serial families take different time encodings.
			switch(getCommandType(getDev_id1())) {
			case COMMAND_TYPE_GM8126:
				// Send the current UTC time in seconds to the camera.
				TimeZone timezone = TimeZone.getTimeZone("gmt");
				Calendar cNow = Calendar.getInstance(timezone);
			    long utc = cNow.getTimeInMillis();
			    
			    byte[] utcByte = Packet.longToByteArray_Little(utc/1000);
			    sendIOCtrl_outer(53, utcByte, utcByte.length);
				break;
			case COMMAND_TYPE_OV788:
				// Send the current local date and time fields to the camera. OV788
				Calendar now = Calendar.getInstance();
				int year = now.get(Calendar.YEAR);
				int month = now.get(Calendar.MONTH) + 1; // note: zero based
		        int day = now.get(Calendar.DAY_OF_MONTH);
		        int hour = now.get(Calendar.HOUR_OF_DAY);
		        int minute = now.get(Calendar.MINUTE);
		        int second = now.get(Calendar.SECOND);
		        
		        DebugLog.v("JswTest", "changeDateTime(OV788) = " + year + " " + month + " " +  day +
		        		"  " + hour + " " +  minute + " " +  second);
			    byte[] ov788time = Ex_DayTime_t.parseContentSensorCam(
			    		year, month, day, hour, minute, second);
			    sendIOCtrl_outer(53, ov788time, ov788time.length);
				break;
			}
	}

	/**
	 * Builds a name from a prefix and characters 4 to 10 of the id; for ABCD-123456-EFGHI that
	 * slice is -123456, giving names like RVDP-123456 that isCameraAp accepts. Ids shorter than 11
	 * characters throw StringIndexOutOfBoundsException, and null gives null.
	 */
	public static String getCameraSsid(String did)
	{
		if(did != null)
		{
			if(checkDdv(did))
				return "RVDP" + did.substring(4, 11);
			if(checkSensorCam(did))
				return "SensorCam" + did.substring(4, 11);
		}
		return null;
	}

	/**
	 * Prefix test only; a null SSID throws NullPointerException.
	 */
	public static boolean isCameraAp(String SSID)
	{
		if(SSID.startsWith("HD-") || SSID.startsWith("SensorCam-") || SSID.startsWith("DDV-") || SSID.startsWith("RVDP-"))
			return true;

		return false;
	}

	/**
	 * A device id is 4 letters, 6 digits and 5 letters joined by dashes, 17 characters, so shorter
	 * input is skipped. The first match is returned, so "cam ABCD-123456-EFGHI" yields
	 * ABCD-123456-EFGHI; no match gives null.
	 */
	public static String findDidInStringArrays(String str)
	{
		String str_did = null;
		if(str!=null&&str.length()>=17)
		{
			String regEx = "[a-zA-Z]{4}-[0-9]{6}-[a-zA-Z]{5}";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str);
			if(m.find())
				str_did = str.substring(m.start(), m.start()+17);
		}
		return str_did;
	}

	public String getP2PDevStateStr(int errorCode)
	{
		return getP2PDevStateStr(m_nConnInfo, errorCode);
	}

	public int getBatteryMode() {
		return -1;
	}

	public int getFrameRateSetting() {
		return 0;
	}

	/**
	 * Error code -6 turns a failed connect into not online, the same code on which ThreadConnect
	 * stops retrying. States without a case, such as the countdown, give null.
	 */
	public String getP2PDevStateStr(int connInfo, int errorCode)
	{
		String state;
		switch(connInfo) {
			case CONN_INFO_CONNECTED:	state = "connected";		break;
			case CONN_INFO_UNKNOWN:	state = "unknown";			break;
			case CONN_INFO_CONNECTING:	state = "connecting";		break;
			case CONN_INFO_NO_NETWORK:	state = "no network";		break;
			case CONN_INFO_CONNECT_WRONG_DID:	state = "wrong did";		break;
			case CONN_INFO_CONNECT_WRONG_PWD:	state = "wrong password";	break;
			case CONN_INFO_CONNECT_FAIL:	state = (errorCode == -6) ? "not online" : "connect fail";	break;
			case CONN_INFO_SESSION_CLOSED:	state = "session closed";	break;
			default:	state = null;				break;
		}
		return state;
	}

	public boolean isBatteryLifeEstimationSupported() {
		return false;
	}

	public boolean isOvSerial() {
		return false;
	}

	public boolean isSensorCam() {
		return false;
	}

	public boolean supportCloud() {
		return false;
	}

	public boolean supportSetupWizard() {
		return false;
	}

	public boolean useBlockStyleAdvanceSetting() {
		return false;
	}

	/**
	 * Owns the connect loop. Without a session it resets state, reports connecting, sleeps
	 * mWaitTime_ms and dials; on success it starts ThreadRecvIOCtrl, on failure it reports and
	 * retries. With a session it idles in 500 ms slices and leaves when stopped or when the device
	 * refused the password.
	 */
	class ThreadConnect extends Thread {
		public volatile boolean bManuReconnect = false;
		private volatile boolean bRunningThread = true;

		@Override
		public void run() {
			super.run();
			// Set here and cleared only by stopConn, so starting this thread re-enables all worker
			// loops.
			P2PDev.this.m_bRunning = true;
			int connectTries = 0;
			int waitSlices = 10;
			do {
				if (P2PDev.this.m_handleSession >= 0) {
					// Connected: idle a while, then check whether the session should end
					for (int waitIndex = 0; waitIndex < waitSlices && P2PDev.this.m_bRunning; waitIndex++) {
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// && binds tighter than ||: the loop ends when stopped, or when the device
					// answered the handshake but no key was accepted.
					if (!P2PDev.this.m_bRunning || P2PDev.this.m_bAuthRespFromDev && !P2PDev.this.isAuthorized()) {
						break;
					}
				} else {
					P2PDev.this.resetCameraParameters();
					P2PDev.this.resetAuthorizeStatus();
					P2PDev.this.m_nConnInfo = CONN_INFO_CONNECTING;
					P2PDev.this.updateAVListenerInfo(CONN_INFO_CONNECTING, 0, 0);
					if (P2PDev.this.mWaitTime_ms > 0) {
						try {
							Thread.sleep(P2PDev.this.mWaitTime_ms);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The result goes straight into m_handleSession, so a negative error code
					// replaces -1 and every later >= 0 check treats it as no session.
					m_handleSession = PPPP_APIs.PPPP_Connect(m_devID, (byte) 1, 0);
					if (P2PDev.this.DEBUG) {
						Log.d(P2PDev.this.TAG,
								"ThreadConnect.run(): m_devID=" + P2PDev.this.m_devID + ", m_handleSession="
								+ P2PDev.this.m_handleSession + " @ " + this);
					}
					connectTries++;
					if (P2PDev.this.m_handleSession < 0) {
						// Non-zero when the error code means retrying is pointless
						int stopRetrying;
						// Codes -4 and -8 are reported as a wrong device id and -6 as a failed
						// connect; all three end the loop, while any other negative code is
						// retried.
						if (P2PDev.this.m_handleSession != -4 && P2PDev.this.m_handleSession != -8) {
							P2PDev.this.m_nConnInfo = CONN_INFO_CONNECT_FAIL;
							if (P2PDev.this.m_handleSession != -6) {
								stopRetrying = 0;
							} else {
								stopRetrying = 1;
							}
						} else {
							P2PDev.this.m_nConnInfo = CONN_INFO_CONNECT_WRONG_DID;
							stopRetrying = 1;
						}
						// Listeners get the raw connect code in the offset argument.
						updateAVListenerInfo(m_nConnInfo, P2PDev.this.m_handleSession, 0);
						if (stopRetrying != 0) {
							break;
						}
						// After several failed tries, wait longer between attempts
						if (connectTries >= 3) {
							waitSlices = 120;
						}
						// Waits waitSlices × 250 ms: 2.5 s after the first and second failures and
						// 30 s from the third on. A startConn call sets bManuReconnect and cuts
						// the wait short, and stopConn ends it through m_bRunning.
						for (int retryWait = 0; retryWait < waitSlices && P2PDev.this.m_bRunning; retryWait++) {
							if (bManuReconnect) {
								bManuReconnect = false;
								break;
							}
							try {
								Thread.sleep(250L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						continue;
					}
					st_PPPP_Session session = new st_PPPP_Session();
					if (PPPP_APIs.PPPP_Check(P2PDev.this.m_handleSession, session) == 0) {
						P2PDev.this.m_nConnMode = session.getMode();
					}
					// A successful connect starts the receive thread once and resets the retry
					// counters, so a later drop starts again with short waits.
					synchronized (this) {
						if (P2PDev.this.m_threadRecvIOCtrl == null) {
							P2PDev.this.m_threadRecvIOCtrl = new ThreadRecvIOCtrl();
							P2PDev.this.m_threadRecvIOCtrl.start();
						}
						connectTries = 0;
						waitSlices = 10;
					}
				}
			} while (bRunningThread);
			// The camera refused the password: its session is closed once the receive thread has
			// ended, so the state stays 5004. On a stop, stopConn closes the session.
			int refused = P2PDev.this.m_handleSession;
			// Runs only when the loop ended on a refused password, not on a stop; the receive
			// thread is joined before PPPP_Close so it is no longer reading the handle.
			if (bRunningThread && P2PDev.this.m_bRunning && refused >= 0) {
				ThreadRecvIOCtrl recv = P2PDev.this.m_threadRecvIOCtrl;
				P2PDev.this.m_threadRecvIOCtrl = null;
				if (recv != null) {
					recv.stopThread();
					try {
						recv.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				PPPP_APIs.PPPP_Close(refused);
				P2PDev.this.m_handleSession = -1;
			}
			// Clearing the field lets the next startConn create a new thread.
			P2PDev.this.m_threadConnect = null;
			if (P2PDev.this.DEBUG) {
				Log.d(P2PDev.this.TAG, "ThreadConnect.run(): " + this + " will done! @ " + P2PDev.this.dev_id1);
			}
		}

		/**
		 * Only drops the flag, which the loop tests at the end of a pass; the waits inside watch
		 * m_bRunning instead, so stopConn clears that first to make the thread leave promptly.
		 */
		public void stopThread() {
			bRunningThread = false;
		}
	}

	/**
	 * Runs once per startAV: waits for the handshake, starts the threads the channel needs and
	 * sends the requests that begin the stream; resolution holds the quality argument.
	 */
	class ThreadStartAV extends Thread {
		boolean bStarting = true;

		public ThreadStartAV(int resolution, boolean bAudio,
				int callAnswer) {
			this.resolution = resolution;
			this.bAudio = bAudio;
			this.callAnswer =
				callAnswer;
		}

		int resolution = 0;
		boolean bAudio = false;
		int callAnswer = 0;

		@Override
		public String toString() {
			return getClass().getSimpleName()
				+ "@"+ Integer.toHexString(hashCode());
		}
		@Override
		public void run() {
			super.run();

			// Marked started at once, and again at the end, so isStartAV is true even after a
			// failed start.
			m_bStartAV = true;
			int i = 0;

			// Wait for the authorization response, a connection failure or a timeout.
			while (bStarting) {
				if (ms_bNetworkAvailable == false) {
					updateAVListenerInfo(CONN_INFO_NO_NETWORK, 0, 0);
					break;
				}

				if (P2PDev.this.m_bAuthRespFromDev == false) {
					if (m_handleSession >= 0) {
						try {
							Thread.sleep(10);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						// With no session, states 5002 to 5005 end the wait at once; 5000, 5001
						// and other states keep waiting.
						if (m_nConnInfo > CONN_INFO_CONNECTING &&
							m_nConnInfo <= CONN_INFO_CONNECT_FAIL) {
							updateAVListenerInfo(m_nConnInfo, 0, 0);
							break;
						}
						else {
							try {
								Thread.sleep(10);
							}
							catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// The counter grows on every pass without an answer, so the wait ends after
					// about 1000 × 10 ms = 10 s.
					i++;
					if (i < 1000) {
						continue;
					}
					else {
						break;
					}
				}
				else {
					break;
				}
			}



			// On the download channel only the receive thread starts here; ThreadDownload is
			// started by the device's type-8 reply with command 16.
			if (P2PDev.this.isAuthorized() == true) {
				synchronized (this) {
					// Start Receive AV data Thread.
					if (m_threadRecvAVData == null) {
						m_threadRecvAVData = new ThreadRecvAVData();
						m_threadRecvAVData.start();
					}

					// Start playback AV data thread.
					if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC) {
						if (m_threadPlayVideo == null) {
							m_threadPlayVideo = new ThreadPlayVideo();
							m_threadPlayVideo.start();
						}
						if (m_threadPlayAudio == null && bAudio == true) {
							m_threadPlayAudio = new ThreadPlayAudio();
							m_threadPlayAudio.start();
						}
					}
					else if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
						if (m_threadPlayVideo == null) {
							m_threadPlayVideo = new ThreadPlayVideo();
							m_threadPlayVideo.start();
						}
						if (m_threadPlayAudio == null) {
							m_threadPlayAudio = new ThreadPlayAudio();
							m_threadPlayAudio.start();
						}
					}
				}


				// Live view, and on any channel the models whose ModelHelper number is below 4,
				// are started by explicit audio (3) and video (1) requests; the audio request goes
				// first and carries no quality.
				if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC ||
					mModelHelper.getModel() < 4 ) {
					if (bAudio == true) {
						// Open audio notification.
						byte[] byteAudioReq =
							(new Ex_IOCTRLAVStream(
								m_nCurCamIndex,
								0,
								callAnswer
							)).getBytes();
						sendIOCtrl(
							m_handleSession,
							3,
							byteAudioReq,
							byteAudioReq.length,
							4
						);
					}

					int err = sendIOCtrl_PlayVideo(
						m_nCurCamIndex,
						resolution,
						callAnswer
					);
					// A failed video request is reported as a connect failure with the write code
					// in the offset argument.
					if (err < 0) {
						m_nConnInfo = CONN_INFO_CONNECT_FAIL;
						updateAVListenerInfo(
							m_nConnInfo,
							err,
							0
						);
					}
				}

				// Playback begins with command 0 and download with 0x10, both through the
				// channel-checked helpers.
				if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
					sendIOCtrl_playback(0);
				}

				if (m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC) {
					sendIOCtrl_download(0x10);
				}
			}
			else {
				if (m_handleSession >= 0 || m_bAuthRespFromDev) {
					// the camera answered the auth and refused the password (its session may be closed
					// since), or has not answered yet
					m_nConnInfo = m_bAuthRespFromDev ? CONN_INFO_CONNECT_WRONG_PWD : CONN_INFO_CONNECTING;
				}
				else {
					m_nConnInfo = CONN_INFO_CONNECT_FAIL;
				}

				updateAVListenerInfo(
					m_nConnInfo,
					0,
					0
				);
			}

			// Clearing the field lets the next startAV create a new start thread.
			m_bStartAV = true;
			m_threadStartAV = null;
		}

		/**
		 * Ends the wait loop and joins, so the caller blocks until run has finished, requests
		 * included.
		 */
		public void stopThread() {
			if (DEBUG) {
				Log.v(TAG, "stopThread(): "+ this +" @ "+ dev_id1);
			}

			bStarting = false;

			try {
				if (isAlive() == true) {
					try {
						join();
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			catch (NullPointerException e) {
			}
		}

	}

	/**
	 * Reads channel 0: each packet is a 4-byte stream head announcing a body, which is read next.
	 * Stream type 1 goes to the handshake, other types are decrypted when enableAES is on and
	 * dispatched by myDoIOCtrl. Codes -11 to -14 or an oversize body mark the session closed and
	 * end the loop.
	 */
	class ThreadRecvIOCtrl extends Thread
	{
		
		byte []pIOData = new byte[MAX_SIZE_IOCTRL_BUF];
		byte []pIODataTmp = new byte[MAX_SIZE_IOCTRL_BUF];
		int []nRecvSize = new int[1];

		
		int nCurStreamIOType = 0;
		
		int nRet = 0;
		int []arrReadTmp = new int[1];
        volatile boolean bRecvingIO = false;
        
        AVStreamIOHead pStreamIOHead = new AVStreamIOHead();
        AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
        

        
        /**
         * Collects pnSize[0] bytes through the temporary buffer. While receiving, a -3 result is
         * retried and any other result returns after that read, possibly with fewer bytes. Once
         * stopping, two consecutive non-zero results end it with size -2 and -3 returned.
         */
        int readDataFromRemote(int SessionHandle,byte bytChannel,byte[] data,int[] pnSize,int nMillisecond)
        {
        	int nRet=-1;
            int n = 0;
            int nLoopTime=0;
            while (n<pnSize[0]){
            	arrReadTmp[0]=pnSize[0]-n;
                nRet= PPPP_APIs.PPPP_Read(SessionHandle, bytChannel,pIODataTmp, arrReadTmp, nMillisecond); 
                System.arraycopy(pIODataTmp, 0, data, n, arrReadTmp[0]);
                n += arrReadTmp[0];

                if(bRecvingIO){
                	if (nRet==-3) {
                		continue;
                	}else {
                		break;
                	}	
                }else{
                	if (nRet==0) {
                		nLoopTime=0;
                	}else {
                		nLoopTime++;
                	}
                	if (nLoopTime>=2) {
                		nRecvSize[0]=-2;
                		nRet=-3;
                		break;
                	}	
                }	
            }	
			return nRet;
        }
                
		@Override
		public void run() {
			super.run();
			
			bRecvingIO=true;
			do {				
				// Every packet starts with the 4-byte stream head.
				nRecvSize[0]=4;
				nRet = readDataFromRemote(m_handleSession,CHANNEL_IOCTRL,pIOData, nRecvSize, 500); 
				if(nRet==-13){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
					break;						
				}else if(nRet==-12){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
					break;						
				}else if(nRet==-14){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
					break;						
				}else if(nRet==-11){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
					break;						
				}	
				if(nRecvSize[0]>0){					
					pStreamIOHead.setData(pIOData);
					nCurStreamIOType=pStreamIOHead.getStreamIOType();
					
					
					// The head's data size becomes the next read length; anything above the buffer
					// is treated as a closed session.
					nRecvSize[0]=pStreamIOHead.getDataSize();	
					if(nRecvSize[0]>MAX_SIZE_IOCTRL_BUF){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
						break;					
					}	
		          	nRet = readDataFromRemote(m_handleSession, CHANNEL_IOCTRL,pIOData, nRecvSize, 500);
					if(nRet==-13){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
						break;					
					}else if(nRet==-12){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
						break;						
					}else if(nRet==-14){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
						break;						
					}else if(nRet==-11){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
						break;					
					}	
					
					if(nRecvSize[0]>0){
						
						if(nRecvSize[0]>MAX_SIZE_IOCTRL_BUF){
							m_nConnInfo = CONN_INFO_SESSION_CLOSED;
							updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);
							break;						
						}	
						// Handshake packets are read unencrypted; a failed decryption drops the
						// packet and only updates str_log.
						if(nCurStreamIOType==1){
							myDoAuth(m_handleSession, pIOData);	
						}else if(enableAES){
                           	int nDecryptRet = DecryptPacket(nCurStreamIOType, pIOData, nRecvSize[0]);
                           	if (nDecryptRet < 0) {
                           		str_log = "ThreadRecvIOCtrl, DecryptPacket n="+nDecryptRet;
                           	}else{
                                   myDoIOCtrl(m_handleSession, pIOData);
                           	}
						}else{
							myDoIOCtrl(m_handleSession, pIOData);
						}	
					}
				}
			} while (m_bRunning&&bRecvingIO);
			
			// Losing the IO channel also tells the play, receive and download threads to stop.
			try {
				if(m_threadPlayAudio!=null)
					m_threadPlayAudio.bPlaying=false;
				if(m_threadPlayVideo!=null)
					m_threadPlayVideo.bPlaying=false;
				if(m_threadRecvAVData!=null)
					m_threadRecvAVData.bRecving=false;
				if(m_threadDownload!=null)
					m_threadDownload.bDownloading=false;
			} catch (NullPointerException e) {
			}
		}		
		
		public void stopThread(){
			if(DEBUG){
				Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
			}
			bRecvingIO = false;
		}
    
		/**
		 * Handles the password handshake. Type 4 means the password was refused. Type 1 carries a
		 * 16-byte challenge at offset 16, which is AES-encrypted with the view password as key and
		 * returned as command 2 on stream type 1, unencrypted. Type 3 carries the session key
		 * encrypted the same way; decrypting it into m_bytSessionKey authorizes the session.
		 */
		void myDoAuth(int nSessionHandle, byte[] respBuf){
			 int nRetOnOff = 0;
			 Ex_AuthHead head = new Ex_AuthHead();	
			 head.setData(respBuf);
			     	  	         	  
			 System.out.println("myDoAuth, AuthType=" + head.getAuthType());

			 str_log = "myDoAuth, AuthType=" + head.getAuthType();
			 
			 switch(head.getAuthType()){
			 case 4:
				m_nConnInfo=CONN_INFO_CONNECT_WRONG_PWD;
				updateAVListenerInfo(CONN_INFO_CONNECT_WRONG_PWD,m_handleSession,0);
				m_bAuthRespFromDev = true;
				break;
				
			case 1:
				byte[] bytChallenge = new byte[20];
				byte[] bytAuthData = new byte[32];
				byte[] bytPwd = view_pwd.getBytes();
				int pwdLen = bytPwd.length;
				Arrays.fill(bytAuthData, (byte)0);
				if (respBuf.length < 32)
					break;
				
				// The challenge starts right after the 16-byte head.
				System.arraycopy(respBuf, 16, bytChallenge, 0, 16);
				int ret1 = 0;
				ret1 = AESCodec.AES_Encrypt(128, bytChallenge, 16, bytPwd,	pwdLen, bytAuthData);
				if (ret1 > 0)
				{
					sendIOCtrl(m_handleSession, 2, bytAuthData, 16, 1);
				}
				break;
	
			case 3:
				
				if (head.getDataSize() >= 16 && respBuf.length >= 32)
				{					
					byte[] bytPwd2 = view_pwd.getBytes();
					int pwdLen2 = bytPwd2.length;
					
					byte[] bytEncryptedKey = new byte[20];
					
					System.arraycopy(respBuf, 16, bytEncryptedKey, 0, 16);

					int ret2 = 0;
					ret2 = AESCodec.AES_Decrypt(128, bytEncryptedKey, 16, bytPwd2,	pwdLen2, m_bytSessionKey);
					if (ret2 > 0)
					{
						m_bSessionKeyOk=true;
						m_nConnInfo=CONN_INFO_CONNECTED;
						updateAVListenerInfo(CONN_INFO_CONNECTED, m_handleSession,0 );
					}
				}
				// Set even when decryption failed, so isViewPwdOK then returns 1 and ThreadConnect
				// ends the session as refused.
				m_bAuthRespFromDev = true;

				// After the handshake the feature flags are queried, which needs authorization,
				// then device info is requested with command 5, except for ids starting with AS,
				// whose model is set directly.
				nRetOnOff=sendIOCtrl_on_off(true, (byte)0, (byte)0);
				System.out.println("  sendIOCtrl_on_off(get,.)=" + nRetOnOff);
				
				str_log = "  sendIOCtrl_on_off(get,.)=" + nRetOnOff;
				
				if(dev_id1.startsWith(PREFIX_DWS_AS)){
					strModelOfDevInfo = "DWS";
				}else{
					try {
						Thread.sleep(8);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					byte[] b = new byte[4];
					Arrays.fill(b, (byte)0x00);
				
					sendIOCtrl(m_handleSession, 5, b, 4 ,4);
				}				
				break;

			default:
				break;
				
			 }
		}
		
		// The payload of every IOCtrl response starts after the 16-byte head.
		void myDoIOCtrl(int nSessionHandle, byte[] respBuf){
			AVIOCtrlHead head = new AVIOCtrlHead();	
			head.setData(respBuf,0);
			// Drops replies whose announced size is negative or larger than what follows the head
			// in the buffer.
			if(head.getDataSize() < 0 || head.getDataSize() > respBuf.length - 16)
				return;
			 
			 switch(head.getIOCtrlType()){
			 // Device info needs at least 56 bytes. The model string feeds ModelHelper, which
			 // changes every model-based check in this class, and a positive total turns the
			 // manual record flag on.
			 case 6:		
							if(head.getDataSize() < 56)
								break;		
							byte[] byDevInfoResp = new byte[head.getDataSize()];
							System.arraycopy(respBuf, 16, byDevInfoResp, 0, head.getDataSize());
							stDevInfo = new Ex_IOCTRLDeviceInfoResp();
							stDevInfo.setData(byDevInfoResp,0);
							strModelOfDevInfo = stDevInfo.getModel();

							mModelHelper.parseModel(strModelOfDevInfo);
							System.out.println("IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo="+ strModelOfDevInfo+" dev_id="+m_devID);
							m_bManuRecStatus = (stDevInfo.getTotal() > 0) ? true : false;

							str_log = "IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo="+ strModelOfDevInfo+" dev_id="+m_devID;
							
							updateRecvIOCtrl(6, byDevInfoResp);							
					break;
					
    		// Playback-control reply. Command 16 starts ThreadDownload with the announced file
    		// size unless one runs; 20 marks the download complete and stops it; 19 stops it. For
    		// .mp4 recordings, 0 also starts the download thread, 4 marks the end, and a 20 is not
    		// passed to listeners.
    		case 8:
	    				int nCmd = -1;
	    				
	    				if(head.getDataSize() <= 0)
	    					break;	
	    				if(head.getDataSize() < 12)
	    					break;
	    				Ex_IOCTRLPlayRecordResp playRecordResp = new Ex_IOCTRLPlayRecordResp(respBuf,16);			    	    
			    	    nCmd = playRecordResp.getCmd();
			    	    Log.d(TAG, this + ", AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP@" + Integer.toHexString(nCmd));
			    	    
			    	    if(nCmd == 16){
			    	    	m_bDownloadEnd = false;
			    	    	if(null == m_threadDownload)
			    	    	{
			    	    		m_threadDownload = new ThreadDownload(playRecordResp.getFileSize());
			    	    		m_threadDownload.start();
		    	    		}
			    	    }else if(nCmd == 20){
			    	    	m_bDownloadEnd = true;
	    	    			manuel_stopDownload(false);
			    	    }else if(nCmd == 19){
							manuel_stopDownload(false);
						}else if(nCmd == 0){
							if(getVideoSubName().equals(".mp4")){								
								m_bDownloadEnd = false;
								if(null == m_threadDownload){
									m_threadDownload = new ThreadDownload(playRecordResp.getFileSize());
									m_threadDownload.start();
								}
							}
						}else if(nCmd == 4){
							if(getVideoSubName().equals(".mp4")){								
								m_bDownloadEnd = true;
							}
						}
			    	    
			    	    if(getVideoSubName().equals(".mp4")){
			    	    	if( nCmd == 20){
			    	    		break;
			    	    	}
			    	    }
			    	    
			    	    byte[] byPlayRecordResp = new byte[head.getDataSize()];
			    	    System.arraycopy(respBuf, 16, byPlayRecordResp, 0, head.getDataSize());
			    	    updateRecvIOCtrl(8, byPlayRecordResp);

					break;
				
		 	case 0:
		        if(head.getDataSize()>= 4){
		        	// The camera index pushed by the device is a little-endian int at offset 16,
		        	// sent to listeners in the total argument.
		        	int nCamIndex = (Packet.byteArrayToInt_Little(respBuf, 16));
		        	
		            System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex);
		            str_log = "AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex;
		            
		            updateAVListenerInfo(STATUS_INFO_CAM_INDEX_FROM_DEV,0, nCamIndex);            
		        }
		 		break;
		 		
    		case 11:
		    			if(head.getDataSize() <= 0)
		    				break;
		    			if(head.getDataSize() < 12)
		    				break;
		    			int size = head.getDataSize();
		    			byte[] byLISTEVENT_REQT = new byte[size];
		    			System.arraycopy(respBuf, 16, byLISTEVENT_REQT, 0, head.getDataSize());
		    			updateRecvIOCtrl(11, byLISTEVENT_REQT);
		    		
		    			System.out.println("LISTEVENT RESP DataSize="+size);
		    			str_log = "LISTEVENT RESP DataSize="+size;
		    			
		    	break;
		    	
    		// Event replies of types 12 and 48 both raise the count read by getEventCount and
    		// cleared by resetEventCount.
    		case 12:
						if(head.getDataSize() <= 0)
							break;	
						if(head.getDataSize() < 24)
							break;
			    	    byte[] byRecordPositionResp = new byte[head.getDataSize()];
			    	    System.arraycopy(respBuf, 16, byRecordPositionResp, 0, head.getDataSize());
			    	    mEventReportedCount++;
			    	    updateRecvIOCtrl(12, byRecordPositionResp);
		    	break;

			case 18:
				if(head.getDataSize() <= 0)
					break;
				if(head.getDataSize() < 8)
					break;
				// Flags sit at fixed payload offsets: 16 email, 17 event notify, 19 auto delete,
				// 20 soft AP; byte 18 is not read here, since the manual record flag comes from
				// the device-info reply.
				m_bEmailAlert = respBuf[16] != 0;
				m_bEventNotify = respBuf[17] != 0;
				m_bAutoDelRec = respBuf[19] != 0;
				m_bSoftAP = respBuf[20] != 0;
				System.out.println(" IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP,email=" + m_bEmailAlert + ", event=" + m_bEventNotify
						+ ", Recable=" + m_bManuRecStatus + ", m_bAutoDelRec=" + m_bAutoDelRec + ", m_bSoftAP=" + m_bSoftAP);
				str_log = " IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP,email=" + m_bEmailAlert + ", event=" + m_bEventNotify
						+ ", Recable=" + m_bManuRecStatus + ", m_bAutoDelRec=" + m_bAutoDelRec + ", m_bSoftAP=" + m_bSoftAP;
				updateRecvIOCtrl(18, null);
				break;

			// Most remaining cases copy the payload unchanged to the listeners after a per-type
			// minimum size; types 74, 143 and 155 have no minimum and forward even an empty array.
			case 22:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp22 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp22, 0, head.getDataSize());
				updateRecvIOCtrl(22, byResp22);
				break;
				
			case 26:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp26 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp26, 0, head.getDataSize());
				updateRecvIOCtrl(26, byResp26);
				break;

			case 28:
				if(head.getDataSize() < 4)
					break;
				byte[] byResp28 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp28, 0, head.getDataSize());
				updateRecvIOCtrl(28, byResp28);
				break;

			case 30:
				if(head.getDataSize() < 4)
					break;
				byte[] byResp30 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp30, 0, head.getDataSize());
				updateRecvIOCtrl(30, byResp30);
				break;

			case 34:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp34 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp34, 0, head.getDataSize());
				updateRecvIOCtrl(34, byResp34);
				break;

			case 40:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp40 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp40, 0, head.getDataSize());
				updateRecvIOCtrl(40, byResp40);
				break;

			case 46:
				if(head.getDataSize() < 264)
					break;
				byte[] byResp46 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp46, 0, head.getDataSize());
				updateRecvIOCtrl(46, byResp46);
				break;

			case 48:
				if(head.getDataSize() <= 0)
					break;
				if(head.getDataSize() < 8)
					break;
				byte[] byResp48 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp48, 0, head.getDataSize());
				mEventReportedCount++;
				updateRecvIOCtrl(48, byResp48);
				break;

			case 50:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp50 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp50, 0, head.getDataSize());
				updateRecvIOCtrl(50, byResp50);
				break;

			case 57:
				if(head.getDataSize() < 16)
					break;
				byte[] byResp57 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp57, 0, head.getDataSize());
				updateRecvIOCtrl(57, byResp57);
				break;

			case 68:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp68 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp68, 0, head.getDataSize());
				updateRecvIOCtrl(68, byResp68);
				break;

			case 72:
				if(head.getDataSize() < 1)
					break;
				byte[] byResp72 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp72, 0, head.getDataSize());
				updateRecvIOCtrl(72, byResp72);
				break;

			case 74:
				byte[] byResp74 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp74, 0, head.getDataSize());
				updateRecvIOCtrl(74, byResp74);
				break;

			case 78:
				if(head.getDataSize() < 2)
					break;
				byte[] byResp78 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp78, 0, head.getDataSize());
				updateRecvIOCtrl(78, byResp78);
				break;

			case 82:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp82 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp82, 0, head.getDataSize());
				updateRecvIOCtrl(82, byResp82);
				break;

			case 86:
				if(head.getDataSize() < 40)
					break;
				byte[] byResp86 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp86, 0, head.getDataSize());
				updateRecvIOCtrl(86, byResp86);
				break;

			// Listeners get the payload first; the parse afterwards only feeds the logs.
			case 101:
				int size1 = head.getDataSize();
				System.out.println("P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl datasize="+ size1);
				str_log = "P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl datasize="+ size1;
				
				if(head.getDataSize() <= 0)
					break;	
				if(head.getDataSize() < 32)
					break;
				byte[] byOnetDevInfoResp = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byOnetDevInfoResp, 0, head.getDataSize());
				updateRecvIOCtrl(101, byOnetDevInfoResp);
				
				Ex_IOCTRLGetOnetDevInfoResp onetDevInfoRESP = new Ex_IOCTRLGetOnetDevInfoResp(byOnetDevInfoResp,0);				
				
				System.out.println("P2PDev.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP, dev_id:" + dev_id1 + 
						"\nUser Login:" + onetDevInfoRESP.getUser_login() + "\nUser Active:" + onetDevInfoRESP.getUser_active() + 
						"\nSD file count:" + onetDevInfoRESP.getSD_file_count() + "\nSD overwrite count:" + onetDevInfoRESP.getSD_overwrite_count() + 
						"\nNet Lan IP:" + onetDevInfoRESP.getNetLanIP() + "\nNet Wan IP:" + onetDevInfoRESP.getNetWanIP());
				str_log = "P2PDev.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP, dev_id:" + dev_id1 + 
						"\nUser Login:" + onetDevInfoRESP.getUser_login() + "\nUser Active:" + onetDevInfoRESP.getUser_active() + 
						"\nSD file count:" + onetDevInfoRESP.getSD_file_count() + "\nSD overwrite count:" + onetDevInfoRESP.getSD_overwrite_count() + 
						"\nNet Lan IP:" + onetDevInfoRESP.getNetLanIP() + "\nNet Wan IP:" + onetDevInfoRESP.getNetWanIP();
				
				break;

			case 107:
				if(head.getDataSize() <= 0)
					break;	
				if(head.getDataSize() < 12)
					break;	
				byte[] byResp107 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp107, 0, head.getDataSize());
				updateRecvIOCtrl(107, byResp107);
				break;

			case 109:
				if(head.getDataSize() <= 0)
					break;	
				if(head.getDataSize() < 12)
					break;	
				byte[] byResp109 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp109, 0, head.getDataSize());
				updateRecvIOCtrl(109, byResp109);
				break;

			case 111:
				System.out.println("IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP, datasize=" + head.getDataSize());
				str_log = "IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP, datasize=" + head.getDataSize();
				if(head.getDataSize() < 8)
					break;
				byte[] byUpgRESP = new byte[head.getDataSize()];
				System.arraycopy(respBuf,16, byUpgRESP, 0, head.getDataSize());
				updateRecvIOCtrl(111, byUpgRESP);
				break;

			case 113:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp113 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp113, 0, head.getDataSize());
				updateRecvIOCtrl(113, byResp113);
				break;

			case 115:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp115 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp115, 0, head.getDataSize());
				updateRecvIOCtrl(115, byResp115);
				break;

			case 129:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp129 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp129, 0, head.getDataSize());
				updateRecvIOCtrl(129, byResp129);
				break;

			case 143:
				byte[] byResp143 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp143, 0, head.getDataSize());
				updateRecvIOCtrl(143, byResp143);
				break;

			case 155:
				byte[] byResp155 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp155, 0, head.getDataSize());
				updateRecvIOCtrl(155, byResp155);
				break;

			case 157:
				if(head.getDataSize() < 8)
					break;
				byte[] byResp157 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp157, 0, head.getDataSize());
				updateRecvIOCtrl(157, byResp157);
				break;

			case 161:
				if(head.getDataSize() < 16)
					break;
				byte[] byResp161 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp161, 0, head.getDataSize());
				updateRecvIOCtrl(161, byResp161);
				break;

			case 163:
				if(head.getDataSize() < 16)
					break;
				byte[] byResp163 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp163, 0, head.getDataSize());
				updateRecvIOCtrl(163, byResp163);
				break;

			// These three types share one handler and keep their own type number when forwarded.
			case 177:
			case 179:
			case 181:
				if(head.getDataSize() <= 0)
					break;
				byte[] byResp181 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp181, 0, head.getDataSize());
				updateRecvIOCtrl(head.getIOCtrlType(), byResp181);
				break;

			// Both arm replies update the cached arm state and mark it received, so getAmarmStatus
			// returns 0 or 1 from then on.
			case 187:
			case 189:
				if(head.getDataSize() < 44)
					break;
				byte[] byArmSettingResp = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byArmSettingResp, 0, head.getDataSize());
				Ex_IOCTRLArmSetting armSetting = new Ex_IOCTRLArmSetting(byArmSettingResp);
				m_bArmed = armSetting.getEnable();
				bArmedReceived = true;
				updateRecvIOCtrl(head.getIOCtrlType(), byArmSettingResp);
				break;

			default:
				break;
			}
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()
				+"@"+ Integer.toHexString(hashCode());
		}
	}

	/**
	 * Reads the AV channel in m_nAVDataChannel the same way, head then body, decrypts, and routes
	 * audio to m_fifoAudio, video to m_fifoVideo and download data to m_fifoFile, while keeping a
	 * byte count and a running speed estimate.
	 */
	class ThreadRecvAVData extends Thread {
		protected long totalReceiveByte = 0;
		/**
		 * Start of the stop timer used to force-close a slow stop; set at construction and again
		 * by stopThread.
		 */
		long nExitTick0 = System.currentTimeMillis();
		protected long avgBps = 0;
		volatile boolean bRecving = false;

		byte[] pAVData = new byte[MAX_SIZE_BUF];
		byte[] pAVDataTmp = new byte[MAX_SIZE_BUF];
		int[] arrReadTmp = new int[1];
		int[] nRecvSize = new int[1];
		int nCurStreamIOType = 0x00;
		int nRet = 0;
		AVStreamIOHead pStreamIOHead = new AVStreamIOHead();

		/**
		 * While receiving, a -3 timeout is retried; with m_bPlaybackEnd set the fourth timeout
		 * ends the read with size -1, and on the live channel the 11th and then every 10th further
		 * timeout sends OM_SHOW_OFFLINE_PIC. Other results are counted and returned. Once
		 * stopping, two consecutive non-zero results end it with size -2.
		 */
		int readDataFromRemote(int nSession, byte nChannel, byte[] pAVData,
				int[] nSize, int nTimeOut) {
			if (DEBUG &&DEBUG_VERBOSE) {
				Log.v(TAG, "readDataFromRemote(): Start!"
					+" size="+ nSize[0] +", ");
			}

			int nCopyed = 0;
			int nFailedReads = 0;
			int cnt = 0;
			int cnt10 = 0;
			int nRet = -1;

			while (nCopyed < nSize[0]) {
				arrReadTmp[0] = nSize[0] - nCopyed;
				nRet = PPPP_APIs.PPPP_Read(
                    nSession,
                    nChannel,
                    pAVDataTmp,
                    arrReadTmp,
                    nTimeOut
                );

				if (DEBUG &&DEBUG_VERBOSE) {
					Log.v(TAG, "readDataFromRemote(): Take "+ pAVDataTmp.length +","
						+" consume "+ nCopyed);
				}

                try {
                    System.arraycopy(
                        pAVDataTmp,
                        0,
                        pAVData,
                        nCopyed,
                        arrReadTmp[0]
                    );
                }
                catch (Exception e) {
                    // A chunk that does not fit in the rest of the buffer ends the read with the
                    // last library result.
                    Log.e(TAG, "readDataFromRemote(): out of buffer size!");
                    return nRet;
                }

				nCopyed += arrReadTmp[0];

				if (bRecving == true) {
                    if (nRet == -3) {
                        if (m_bPlaybackEnd == true) {
                            if (cnt >= 3) {
                                Log.i(TAG, "readDataFromRemote(): timeout");
                                nRecvSize[0] = -1;
                                break;
                            }
                            cnt++;
                        }

                        if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC) {
                            if (cnt10 >= 10) {
                                updateAVListenerInfo(
                                    OM_SHOW_OFFLINE_PIC,
                                    0,
                                    0
                                );
                                cnt10 = 0;
                            }
                            cnt10++;
                        }
                        continue;
                    }


                    if (nRet < 0) {
                        Log.w(TAG, "ThreadRecvAVData, readDataFromRemote "
                            + "nRet=" + nRet);
                    }

                    // Bytes are counted only while receiving.
                    totalReceiveByte += arrReadTmp[0];
                }
                else {
                    if (nRet == 0) {
                        nFailedReads = 0;
                    }
                    else {
                        nFailedReads++;
                    }

                    if (nFailedReads >= 2) {
                        nRecvSize[0] = -2;
                        nRet = -3;
                        break;
                    }

                    continue;
                }

                break;
            }

            return nRet;
        }

        private long getAvgBps() {
            return avgBps;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()
                +"@"+ Integer.toHexString(hashCode());
        }

        @Override
        public void run() {
            super.run();

            Log.d(TAG, "" + this +" start.");

            AVFrameHead avFrameHead = new AVFrameHead();

            bRecving = true;

            while (m_bRunning) {
                // Playback back-pressure: with 50 or more queued frames the thread pauses 45 ms
                // without reading, letting the player catch up.
                if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC &&
                    m_fifoVideo.getNum() >= 50) {
                    try {
                        Thread.sleep(45);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    continue;
                }

                // Read the stream I/O head first, then the payload it announces.
                nRecvSize[0] = 4;
                nRet = readDataFromRemote(
                    m_handleSession,
                    m_nAVDataChannel,
                    pAVData,
                    nRecvSize,
                    500
                );
                // Size -1 comes only from the playback-end timeout rule and ends the thread
                // quietly.
                if (nRecvSize[0] == -1) {
                    break;
                }
                else if (nRet == -13) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(
                        CONN_INFO_SESSION_CLOSED,
                        nRet,
                        0
                    );
                    Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_TIMEOUT!"
                        +" nRet="+ nRet +", "+ m_devID);

                    break;
                }
                else if (nRet == -12) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(
                        CONN_INFO_SESSION_CLOSED,
                        nRet,
                        0
                    );
                    Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_REMOTE!"
                        +" nRet="+ nRet +", "+ m_devID);

                    break;
                }
                else if (nRet == -14) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(
                        CONN_INFO_SESSION_CLOSED,
                        nRet,
                        0
                    );
                    Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_CALLED!"
                        +" nRet="+ nRet +", "+ m_devID);

                    break;
                }
                else if (nRet == -11) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(
                        CONN_INFO_SESSION_CLOSED,
                        nRet,
                        0
                    );
                    Log.w(TAG, ""+ this +" ERROR_PPPP_INVALID_SESSION_HANDLE!"
                        +" nRet="+ nRet +", "+ m_devID);

                    break;
                }
                else if (nRet < 0) {
                    Log.w(TAG, ""+ this +" Un-handle!"
                        +" nRet="+ nRet +", "+ m_devID);
                }

                if (nRecvSize[0] > 0) {
                    pStreamIOHead.setData(pAVData);
                    nCurStreamIOType =
                        pStreamIOHead.getStreamIOType();
                    nRecvSize[0] =
                        pStreamIOHead.getDataSize();

                    long nTickStart =
                        System.currentTimeMillis();
                    nRet = readDataFromRemote(
                        m_handleSession,
                        m_nAVDataChannel,
                        pAVData,
                        nRecvSize,
                        500
                    );
                    long nTickStop =
                        System.currentTimeMillis();
                    if (nRecvSize[0] == -1) {
                        break;
                    }
                    else if (nRet == -13) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_TIMEOUT!"
                            +" nRet="+ nRet +", "+ m_devID);

                        break;
                    }
                    else if (nRet == -12) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_REMOTE!"
                            +" nRet="+ nRet +", "+ m_devID);

                        break;
                    }
                    else if (nRet == -14) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_CALLED!"
                            +" nRet="+ nRet +", "+ m_devID);

                        break;
                    }
                    else if (nRet == -11) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        Log.w(TAG, ""+ this +" ERROR_PPPP_INVALID_SESSION_HANDLE!"
                            +" nRet="+ nRet +", "+ m_devID);

                        break;
                    }
                    else if (nRet < 0) {
                        Log.w(TAG, ""+ this +" Un-handle!"
                            +" nRet="+ nRet +", "+ m_devID);
                    }

                    if (nRecvSize[0] > 0 && m_bRunning && bRecving) {

                        if (nRecvSize[0] > 0) {
                            long tickSpan = nTickStop - nTickStart;
                            if (tickSpan > 0) {
                                // Despite its name bps is bytes per second: 20000 bytes in 40 ms
                                // give 500000, and with a previous average of 300000 the new
                                // average is 400000.
                                int bps = (int) (1000L * nRecvSize[0] / tickSpan);
                                if (avgBps > 0 && bps > 0) {
                                    avgBps = (avgBps + bps) / 2;
                                }
                                else if (bps > 0) {
                                    avgBps = bps;
                                }
                                else {
                                    // Keep avgBps as last value.
                                }
                            }
                        }


                        if (enableAES) {
                            P2PDev.this.DecryptPacket(
                                nCurStreamIOType,
                                pAVData,
                                nRecvSize[0]
                            );
                        }

                        if (nRecvSize[0] > pAVData.length) {
                            m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                            updateAVListenerInfo(
                                CONN_INFO_SESSION_CLOSED,
                                nRet,
                                0
                            );
                            Log.e(TAG, ""+ this +" out of buffer!"
                                +" nRecvSize="+ nRecvSize[0] +"(>"+ pAVData.length +"),"
                                +" nCurStreamIOType="+ nCurStreamIOType);

                            break;
                        }

                        // For the GMAPP and GMAPP4 models audio is queued only while sound is on;
                        // other models always queue it.
                        if (nCurStreamIOType == 3) {	// Audio data
                            if ((mModelHelper.getModel() != ModelHelper.DEV_MODE_GMAPP &&
                                mModelHelper.getModel() != ModelHelper.DEV_MODE_GMAPP4) ||
                                m_SoundOn) {
                                m_fifoAudio.addLast(
                                    nCurStreamIOType,
                                    pAVData,
                                    nRecvSize[0]
                                );
                            }
                        }
                        else if (nCurStreamIOType == 2) {	// Video data
                            int flag = 0;

                            avFrameHead.setData(pAVData, 0);
                            flag = avFrameHead.getFlag();
                            if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC) {
                                m_fifoVideo.addLast(
                                    nCurStreamIOType,
                                    pAVData,
                                    nRecvSize[0]
                                );

                                if (isGetRealPic() &&
                                    flag == 0) {
                                    break;
                                }
                            }
                            else if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
                                m_fifoVideo.addLast(
                                    nCurStreamIOType,
                                    pAVData,
                                    nRecvSize[0]
                                );
                            }
                        }
                        else if (nCurStreamIOType == 5) {	// PB data
                            // Download data: the frame head's flag plus one is the progress value
                            // read by getDownloadPercent.
                            avFrameHead.setData(pAVData, 0);
                            downloadPercent = avFrameHead.getFlag() + 1;
                            unpackVideoPackageAndNotify(avFrameHead);
                        }
                        else {
                            Log.w(TAG, ""+ this +" receive unknow stream I/O type => "+ nCurStreamIOType);
                        }
                    }
                    else {
                        Log.w(TAG, ""+ this +" nRecvSize="+ nRecvSize[0]
                            +", m_bRunning="+ m_bRunning+", bRecving="+ bRecving);
                    }
                }
                else {
                    Log.w(TAG, ""+ this +" nRecvSize="+ nRecvSize[0]);
                }

                // After a stop request a failed read ends the loop once the unread buffer size is
                // logged; otherwise the time since stopThread is checked.
                if (bRecving == false && nRet < 0) {
                    int[] arrConsumedServer = new int[1];
                    int[] arrUnconsumedSize = new int[1];
                    int nRetVal = PPPP_APIs.PPPP_Check_Buffer(
                        m_handleSession,
                        m_nAVDataChannel,
                        arrConsumedServer,
                        arrUnconsumedSize
                    );
                    Log.w(TAG, ""+ this +" PPPP_Check_Buffer "
                        +"ReadSize="+ arrUnconsumedSize[0] +", ret="+ nRetVal);
                    break;
                }
                else {
                    if (bRecving == false) {
                        // Force the session closed if stopping takes too long.
                        long nExitTickSpan =
                            System.currentTimeMillis() - nExitTick0;
                        Log.w(TAG, ""+ this +" m_nAVDataChannel="+ m_nAVDataChannel
                            +", nExitTickSpan="+ nExitTickSpan);

                        // Live and download stops force-close the session after 8 s, playback
                        // stops after 3.5 s.
                        switch (m_nAVDataChannel) {
                        case CHANNEL_AVDATA_DtoC:
                            if (nExitTickSpan >= 8000) {
                                PPPP_APIs.PPPP_ForceClose(m_handleSession);
                            }
                            break;
                        case CHANNEL_PLAYBACK_DtoC:
                            if (nExitTickSpan >= 3500) {
                                PPPP_APIs.PPPP_ForceClose(m_handleSession);
                            }
                            break;
                        case CHANNEL_DOWNLOAD_DtoC:
                            if (nExitTickSpan >= 8000) {
                                PPPP_APIs.PPPP_ForceClose(m_handleSession);
                            }
                            break;
                        }
                    }
                }
            }


            m_threadRecvAVData = null;
            try {
                if (m_bGetRealPic == false &&
                    m_nAVDataChannel != CHANNEL_DOWNLOAD_DtoC) {
                    if (m_threadPlayAudio != null) {
                        m_threadPlayAudio.bPlaying = false;
                    }
                    if (m_threadPlayVideo != null) {
                        m_threadPlayVideo.bPlaying = false;
                    }
                    if (m_threadDownload != null &&
                        getVideoSubName().equals(".mp4")) {
                        m_threadDownload.bDownloading = false;
                    }
                }
                else {
                    if (m_threadDownload != null) {
                        m_threadDownload.bDownloading = false;
                    }
                }
            }
            catch (NullPointerException e) {
            }

            Log.d(TAG, ""+ this +" exit.");
        }

        /**
         * Shifts the whole buffer left by the 16-byte head, queues the remaining nRecvSize - 16
         * bytes for ThreadDownload, and reports progress to listeners through a synthetic type-8
         * reply built from the percentage and the FIFO's total byte count.
         */
        private void unpackVideoPackageAndNotify(AVFrameHead avFrameHead) {
            // Strip the 16-byte frame head from the received data.
            System.arraycopy(
                pAVData,
                16,
                pAVData,
                0,
                pAVData.length - 16
            );

            m_fifoFile.addLast(
                nCurStreamIOType,
                pAVData,
                nRecvSize[0] - 16
            );

            final Ex_IOCTRLPlayRecordResp pr =
                new Ex_IOCTRLPlayRecordResp(
					avFrameHead.getPercentage(),
					m_fifoFile.getTotalReceiveByte()
                );
			updateRecvIOCtrl(
                8,
				pr.getByte()
            );

            if (DEBUG &&DEBUG_VERBOSE) {
                Log.v(TAG, "unpackVideoPackageAndNotify():"
                    +" File_nNum="+ m_fifoFile.getNum()
                    +" DataSize="+ (nRecvSize[0] - 16)
                    +" "+ pr.getPercentage() +"%");
            }
        }

        /**
         * Only drops the flag and restarts the stop timer; it does not wait for the thread.
         */
        public void stopThread() {
            if (DEBUG) {
                Log.v(TAG, "stopThread(): "+ this +" @ "+ dev_id1);
            }
            bRecving = false;
            nExitTick0 = System.currentTimeMillis();
            str_log = " ThreadRecvAVData, 2, stopThread()";
        }
    }

    /**
     * Takes frames from m_fifoVideo and either feeds the hardware decoder, which draws on the
     * surface, or decodes them in software to RGB565 bitmaps handed to listeners, pacing them by
     * device timestamps.
     */
    class ThreadPlayVideo extends Thread {
    	volatile boolean bPlaying = false;
    	/**
    	 * 1920 × 1080 × 2 = 4147200 bytes, room for one 1080p frame at two bytes per RGB565 pixel.
    	 */
    	public static final int MAX_FRAMEBUF = 1920*1080*2;
        long mTick1 = 0;
    	AVFrameHead stFrameHead = new AVFrameHead();
		boolean bFirstFrame_video = true;
		int out_4para[] = new int[4];
		byte[] out_bmp565 = new byte[MAX_FRAMEBUF];
		int bmpWidth = 0;
		int bmpHeight = 0;
		int bmpSizeInBytes = 0;
		Bitmap bmpLast =  Bitmap.createBitmap(640,480,Bitmap.Config.RGB_565);
		ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);
		/**
		 * Baseline pair linking a device timestamp to a local tick; getDiffTimeStamp measures
		 * later frames against it.
		 */
		long m_nFirstTickLocal_video = 0L;
 		long m_nTick2_video = 0;
		long m_nFirstTimestampDevice_video = 0L;
		long nLastDevTimeStamp = 0;
		private final int COE_BIG = 10;
		private final int COE_SMALL = 6;
		int fifoempty_count = 0;
 		
    	@Override
    	public void run() {
    		super.run();
    		Log.d(TAG, this+" start.");
    		// The software path, and single-picture mode, hold m_syncObj for the whole decode
    		// loop.
    		if (HwH264Decoder.isUseHardwareDecoer()&&m_bGetRealPic==false) {
    			decodeVideo();	
			}else{
				synchronized (m_syncObj) {
					decodeVideo();
				}	
			}	
			Log.d(TAG, this+" exit.");
    	}

		/**
		 * Playback always uses the software codec, even when hardware decoding is on. The loop
		 * pauses playback in 6 ms steps, polls an empty FIFO every 4 ms, and in single-picture
		 * mode every 20 ms until the timeout. On exit the hardware decoder is released and
		 * dropped, and the software codec is released wherever it was initialized.
		 */
		void decodeVideo() {
			getIFrame = false;
			if (HwH264Decoder.isUseHardwareDecoer()&&m_nAVDataChannel!=CHANNEL_PLAYBACK_DtoC) 
				m_nInitHwH264Decoder=1;
			else
				m_nInitHwH264Decoder = H264Codec.InitCodec((byte)1);
			
			bytBuffer.clear();
			bPlaying = true;			
			while (m_bRunning && bPlaying){
				if(!m_fifoVideo.isEmpty()){
				fifoempty_count = 0;
				// Clearing the device baseline makes getDiffTimeStamp take a new base on the next
				// frame, so pacing starts afresh after the pause.
				if (m_bPlaybackPause&&m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC) {
					m_nFirstTimestampDevice_video = 0L;
					try{Thread.sleep(1000/150);} catch (InterruptedException e) {e.printStackTrace();}
					continue;
				}
    			if(mTick1 == 0)
    				mTick1 = System.currentTimeMillis();
				
				byte[] frameData = m_fifoVideo.removeHead();
				if(frameData != null)
					myDoVideoData(m_handleSession, frameData);

					
				}else{
					// A drained FIFO after the playback end flag ends playback and tells
					// listeners.
					if (m_bPlaybackEnd&&m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC) {
						updateAVListenerInfo(OM_IOCTRL_RECORD_PLAY_END, 0, 0);
						break;
					}
					
					if(!m_bGetRealPic)
						try{Thread.sleep(1000/250);} catch (InterruptedException e) {e.printStackTrace();}
					else {
						if (fifoempty_count <= 150) {
							fifoempty_count++;
							try{Thread.sleep(1000/50);} catch (InterruptedException e) {e.printStackTrace();}									 	
						}else{
							System.out.println("P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:"+dev_id1);
							str_log = "P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:"+dev_id1;
							updateAVListenerInfo(OM_GET_ONE_PIC_TIMEOUT, 0, 0);
							break;									
						}	
					}
				}
			}
			if (HwH264Decoder.isUseHardwareDecoer()){
				getDecoder().uninit();
				m_decoder = null;
			}
			// the software codec that channel 3 set up above is released too
			if (!HwH264Decoder.isUseHardwareDecoer()||m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC)
				H264Codec.UninitCodec();
		}

		/**
		 * Drops the flag and drains the video FIFO; it does not wait for the thread.
		 */
		public void stopThread() {
			if(DEBUG)
				Log.v(TAG, "stopThread(): "+this+" @ "+dev_id1);	    	
			bPlaying = false;			
			while(!m_fifoVideo.isEmpty()){
				m_fifoVideo.removeHead();
			}
		}
		
        @Override
        public String toString() {
        	return this.getClass().getSimpleName()+"@"+Integer.toHexString(hashCode());
        }
        
        int getTimeCoefficient(int remainder_count) {
			int counts = 1000;
			if (remainder_count > COE_BIG) {
				counts -= 100*(remainder_count-COE_BIG);
			}else if (remainder_count < COE_SMALL) {
				counts += 1000*(COE_SMALL-remainder_count);
			}
			if (counts<=0) {
				counts = 0;
			}
			return counts;
		}
        
        private void myDoVideoData(int nSessionHandle,byte []VideoData){
        	stFrameHead.setData(VideoData,0); 
			long currTick = System.currentTimeMillis();  
			if(currTick - mTick1 > 3000||bFirstFrame_video){
				mTick1 = currTick;
				updateAVListenerInfo(STATUS_INFO_AV_ONLINENUM, stFrameHead.getOnlineNum(), m_nConnMode);
				updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
				updateAVListenerInfo2(STATUS_INFO_REMOTE_RECORDING, 0, stFrameHead.getRemoteRecordState());
				if (bmpHeight<=480) {
					isHD = false;
				}else{
					isHD = true;
				}
			}
			if(stFrameHead.getCodecID() == 3){
				if(DEBUG&&DEBUG_VERBOSE)
					Log.v(TAG, "myDoVideoData(): AUTH_AV_IO_Proto.CODECID_V_H264");
			}
			else {
				return ;
			}
			// decoding starts at the first I frame
			if(m_nInitHwH264Decoder>=0&&( (bFirstFrame_video&&stFrameHead.getFlag() == 0) || !bFirstFrame_video) ){
				bFirstFrame_video=false;
				
				if (stFrameHead.getFlag()==0) {
					frameIndex = 0;
				}else{
					frameIndex = (frameIndex+1)%20;
				}
				
				// drop queued frames when the FIFO backs up
				if (bNeedDropPFrame) {
					// With 4 (HD) or 10 queued frames, frames are dropped by position in a 21-step
					// cycle. frameIndex 5 with 12 queued gives (12 + 5) % 21 = 17, above 5, so
					// removeRemainCount gets 2; frameIndex 15 with 10 queued gives 4, below 15, so
					// it gets 10 - 4 = 6.
					int cachecount = 0;
					if (isHD) {
						cachecount = 4;
					}else{
						cachecount = 10;
					}

					if (m_fifoVideo.getNum()>=cachecount) {
						if ( (m_fifoVideo.getNum()+frameIndex)%21 > frameIndex) {
							m_fifoVideo.removeRemainCount(2);
							frameIndex = (m_fifoVideo.getNum()+frameIndex)%21-2;
						}else if ( (m_fifoVideo.getNum()+frameIndex)%21 == 0){
							m_fifoVideo.removeRemainCount(2);
							frameIndex = 19;
						}else{
							int dropCount = m_fifoVideo.getNum()-(m_fifoVideo.getNum()+frameIndex)%21;
							m_fifoVideo.removeRemainCount(dropCount);
							frameIndex = (m_fifoVideo.getNum()+frameIndex)%21-dropCount;
						}
					}
				}
				
				int leftSize = stFrameHead.getDataSize();
				// A frame whose announced size exceeds what follows its head is skipped.
				if (VideoData.length < 16 || leftSize > VideoData.length - 16) {
					return;
				}

				if(stFrameHead.getFlag() == 0){
					getIFrame = true;
					if(DEBUG&&DEBUG_VERBOSE)
						Log.v(TAG, "myDoVideoData(): I frame, size="+leftSize);
				}	
				else{
					if(DEBUG&&DEBUG_VERBOSE)
						Log.v(TAG, "myDoVideoData(): P frame, size="+leftSize);
				}
				
				// strip the 16-byte frame head
				System.arraycopy(VideoData, 16, VideoData, 0, VideoData.length-16);
				while(leftSize>0){
					int consumed_bytes = 0;					
					if (HwH264Decoder.isUseHardwareDecoer()&&m_nAVDataChannel==CHANNEL_AVDATA_DtoC) {
   	    				getDiffTimeStamp();
						if (isGetRealPic()&&getIFrame) {
							snapshot = decodeSnapshot(VideoData, leftSize);
							updateAVListenerVFrame(snapshot);
							return;
						}
						if(getIFrame){
							getDecoder().decodeFrame(VideoData, leftSize);
							int width = getDecoder().getWidth();
							int height = getDecoder().getHeight();
							if ((width>0)&&(height>0)) {
								updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, width, height);
							}
							updateAVListenerInfo(STATUS_INFO_GET_FRAME, 0, getDecoder().getDecodeOutputCount());
							updateAVListenerVFrame(null);
						}	
						consumed_bytes = leftSize;
					}else{
					// Software path: the codec reports consumed bytes; out_4para[0] > 0 means a
					// picture is ready, and [2] and [3] give its width and height.
					consumed_bytes = H264Codec.H264Decode(out_bmp565, VideoData, leftSize, out_4para);
					if(DEBUG&&DEBUG_VERBOSE)
						Log.v(TAG, "myDoVideoData(): H264Codec.H264Decode consumed_bytes="+consumed_bytes);
					if(consumed_bytes<0 || !m_bRunning || !bPlaying){
						return;
					}
					if(out_4para[0] > 0){
					if(out_4para[2] > 0){
						// A new width rebuilds the bitmap and the pixel view at the new size;
						// after an earlier size the frame is decoded once more first.
						if( (out_4para[2]) != bmpWidth){
							if(bmpWidth != 0){
								H264Codec.H264Decode(out_bmp565, VideoData, leftSize, out_4para);
							}
							bmpWidth = out_4para[2];
							bmpHeight = out_4para[3];
							bmpSizeInBytes = bmpWidth * bmpHeight * 2;
							bmpLast = null;
							
							bmpLast = Bitmap.createBitmap(bmpWidth,bmpHeight,Bitmap.Config.RGB_565);
							bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
							updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
						}
					}
					
					long diffTick = getDiffTimeStamp();
					
					// wait until the frame's device time is due
					if (!m_bGetRealPic&&diffTick < 3000){
						// A frame early by diffTick ms is held back in 1 ms steps; a lead of 3 s
						// or more, a late frame and any single-picture frame are shown at once.
						for (int i = 0; i < diffTick && m_bRunning && bPlaying; i++) {
							try {
								Thread.sleep(1);
							}catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);

					bmpLast.copyPixelsFromBuffer(bytBuffer);
					if(DEBUG&&DEBUG_VERBOSE)Log.v(TAG, "myDoVideoData(): updateAVListenerVFrame, " + bmpLast);
					snapshot = bmpLast;
					updateAVListenerVFrame(snapshot);
	            	updateAVListenerInfo(STATUS_INFO_GET_FRAME, 0, 0);
					}
					}
					// Unconsumed bytes move to the front for the next decode call.
					leftSize -= consumed_bytes;
					
					if(leftSize > 0)
						System.arraycopy(VideoData, consumed_bytes, VideoData, 0, leftSize);
					else
						leftSize = 0;
					
					if(!m_bRunning || !bPlaying){
						return;
					}
				}				
			}
		}

		/**
		 * Returns how far the frame's device time runs ahead of local time since the baseline.
		 * With the base at device 1000 and local 50000, a frame stamped 1400 at local 50300 gives
		 * 400 - 300 = 100 ms to wait. The base is reset on first use, after a pause, or when
		 * either clock goes backwards.
		 */
		private long getDiffTimeStamp() {
			long timeStamp = 0;
			long diffTick = 0;
			
			timeStamp = stFrameHead.getTimeStamp();
			
			m_nTick2_video = System.currentTimeMillis();
			if(m_nFirstTimestampDevice_video==0L||m_nFirstTickLocal_video==0L){
				m_nFirstTimestampDevice_video = timeStamp;
				m_nFirstTickLocal_video = m_nTick2_video;
			}

			if(m_nTick2_video<m_nFirstTickLocal_video ||
							timeStamp<m_nFirstTimestampDevice_video){
				m_nFirstTimestampDevice_video = timeStamp;
				m_nFirstTickLocal_video = m_nTick2_video;
			}
			
			// playback: a repeated device timestamp is moved forward to keep local pacing smooth
			if (m_nAVDataChannel==CHANNEL_PLAYBACK_DtoC && timeStamp==nLastDevTimeStamp) {
				timeStamp = timeStamp + 45;
			}
			// The shifted value is what is stored, so with stamps 500, 500, 500 on playback the
			// second becomes 545 and the third stays 500.
			nLastDevTimeStamp = timeStamp;
			
			diffTick = timeStamp - m_nFirstTimestampDevice_video - (m_nTick2_video - m_nFirstTickLocal_video);

			return diffTick;
		}        
		
		/**
		 * Decodes one frame with its own codec setup and 4 MB buffer and returns a bitmap sized to
		 * the decoded picture; after an init or decode failure a blank 640 × 480 bitmap comes
		 * back. The codec is released on every path after init.
		 */
		private Bitmap decodeSnapshot(byte []video_data,int leftsize){
			Bitmap bitmap = null;
			if(video_data == null)
				return bitmap;
			
			int out_4para[] = new int[4];
			byte[] out_buf = new byte[MAX_FRAMEBUF];
			ByteBuffer tmp_buffer = ByteBuffer.wrap(out_buf);
			bitmap = Bitmap.createBitmap(640,480,Bitmap.Config.RGB_565);
			
			int nAVCodecResult = H264Codec.InitCodec((byte)1);
			if(nAVCodecResult < 0){
				return bitmap;
			}
				
			int nCodecDataSize = H264Codec.H264Decode(out_buf, video_data, leftsize, out_4para);
			if(nCodecDataSize < 0){
				H264Codec.UninitCodec();
				return bitmap;
			}

			if(out_4para[0] >0){
				int buffer_size = 0;
				if(out_4para[2]>0){
					if(out_4para[2]!= 0){
						int width = out_4para[2];
						int height = out_4para[3];
						buffer_size = width * height * 2;
						
						bitmap.recycle();
						bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.RGB_565);
						
						tmp_buffer = ByteBuffer.wrap(out_buf, 0, buffer_size);
						updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, width, height);
					}
				}
				tmp_buffer = ByteBuffer.wrap(out_buf, 0, buffer_size);
				bitmap.copyPixelsFromBuffer(tmp_buffer);				
			}else{
				Log.e(TAG, "Decode snapshot raw data failure....");
			}
		
			H264Codec.UninitCodec();
			
			return bitmap;
    	} //decodeSnapshot
		
    } //class ThreadPlayVideo

	// Plays audio frames taken from m_fifoAudio
	class ThreadPlayAudio extends Thread
	{
		public boolean DEBUG = P2PDev.this.DEBUG;
		public String TAG = P2PDev.class.getSimpleName() + "." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
		/**
		 * RVDP models start playing after 8 buffered frames with a 2048-byte PCM buffer, other
		 * models after 25 frames with 4200 bytes.
		 */
		private final int MAX_AUDIO_BUF_NUM = isRVDP() ? 8 : 25;
		private final int MIN_AUDIO_BUF_NUM;
		private final int MAX_AUDIOBUF;
		private final int ADPCM_ENCODE_BYTE_SIZE;
		private final int ADPCM_DECODE_BYTE_SIZE;
		byte[] pRaw;
		byte[] bufTmp;
		AVFrameHead stFrameHead;
		volatile boolean bPlaying;
		long m_nFirstTickLocal_audio;
		long m_nTick2_audio;
		long m_nFirstTimestampDevice_audio;
		int nNoPlayCount;
		
		ThreadPlayAudio()
		{
			MIN_AUDIO_BUF_NUM = 1;
			MAX_AUDIOBUF = isRVDP() ? 2048 : 4200;
			// Each 160-byte ADPCM block decodes to 640 bytes of PCM.
			ADPCM_ENCODE_BYTE_SIZE = 160;
			ADPCM_DECODE_BYTE_SIZE = 640;
			pRaw = new byte[MAX_AUDIOBUF];
			bufTmp = new byte[ADPCM_DECODE_BYTE_SIZE];
			stFrameHead = new AVFrameHead();
			bPlaying = false;
			m_nFirstTickLocal_audio = 0;
			m_nTick2_audio = 0;
			m_nFirstTimestampDevice_audio = 0;
			nNoPlayCount = 0;
		}
		
		@Override
		public void run()
		{
			if(DEBUG)
				Log.d(TAG, "run(): MAX_AUDIO_BUF_NUM=" + MAX_AUDIO_BUF_NUM + ", MAX_AUDIOBUF=" + MAX_AUDIOBUF);
			
			// number of buffered frames to wait for before playing
			int nBufThreshold = MAX_AUDIO_BUF_NUM;
			System.out.println("----ThreadPlayAudio going...");
			str_log = "----ThreadPlayAudio going...";
			bPlaying = true;
			boolean bFirstFrame = true;
			while(m_bRunning && bPlaying)
			{
				// With sound dropping on, queued frames are discarded as they arrive.
				if(m_SoundDrop)
				{
					m_fifoAudio.removeAll();
					continue;
				}
				
				// Playback waits for nBufThreshold frames; after each frame the threshold drops to
				// 1, so it continues while anything is queued, and once the FIFO runs dry the full
				// threshold applies again, refilling before sound resumes.
				if(m_fifoAudio.getNum() < nBufThreshold)
				{
					if(nBufThreshold == MIN_AUDIO_BUF_NUM)
						nBufThreshold = MAX_AUDIO_BUF_NUM;
					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// feed silence while buffering
					Arrays.fill(bufTmp, (byte) 0);
					if(m_AudioTrack != null && m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
						m_AudioTrack.write(bufTmp, 0, bufTmp.length);
					continue;
				}
				
				if(m_bPlaybackPause && m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC)
				{
					try {
						Thread.sleep(6);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				else
				{
					byte[] frame = m_fifoAudio.removeHead();
					if(frame != null && frame.length >= 16)
					{
						stFrameHead.setData(frame, 0);
						// The first frame rebuilds the AudioTrack for 8 kHz 16-bit output, mono
						// except on GMAPP and GMAPP4, where the channel choice comes from the
						// frame head, and resets the ADPCM decoder from the head's pre-sample and
						// index.
						if(bFirstFrame)
						{
							deinitAudioDev();
							boolean initAudioDev;
							if(mModelHelper.getModel() != ModelHelper.DEV_MODE_GMAPP && mModelHelper.getModel() != ModelHelper.DEV_MODE_GMAPP4)
								initAudioDev = initAudioDev(8000, 0, 1);
							else
								initAudioDev = initAudioDev(8000, stFrameHead.getAdpcmPreSample(), 1);
							if(initAudioDev)
								m_AudioTrack.play();
							
							System.out.println("--initAudioDev(.)=" + initAudioDev + ",AdpcmPreSample=" + stFrameHead.getAdpcmPreSample()
									+ ",AudioIndex=" + stFrameHead.getAdpcmAudioIndex());
							str_log = "--initAudioDev(.)=" + initAudioDev + ",AdpcmPreSample=" + stFrameHead.getAdpcmPreSample()
									+ ",AudioIndex=" + stFrameHead.getAdpcmAudioIndex();
							AdpcmCodec.resetDecoder(stFrameHead.getAdpcmPreSample(), stFrameHead.getAdpcmAudioIndex());
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
							bFirstFrame = false;
						}
						// strip the 16-byte frame head
						int nSize = frame.length - 16;
						System.arraycopy(frame, 16, frame, 0, nSize);
						myDoAudioData(m_handleSession, stFrameHead.getCodecID(), stFrameHead.getTimeStamp(), frame, nSize);
					}
				}
				nBufThreshold = MIN_AUDIO_BUF_NUM;
			}
			
			System.out.println("===ThreadPlayAudio exit. 3");
			str_log = "===ThreadPlayAudio exit. 3";
			// The track is stopped and flushed but kept; deinitAudioDev releases it when the next
			// play thread sees its first frame.
			if(m_AudioTrack != null && m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			{
				try {
					m_AudioTrack.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return;
				}
				m_AudioTrack.flush();
			}
			System.out.println("===ThreadPlayAudio exit. 4");
			str_log = "===ThreadPlayAudio exit. 4";
		}
		
		/**
		 * Drops the flag and empties the shared audio FIFO without waiting for the thread.
		 */
		public void stopThread()
		{
			if(DEBUG)
				Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
			bPlaying = false;
			while(!m_fifoAudio.isEmpty())
				m_fifoAudio.removeHead();
			str_log = "   ThreadPlayAudio stopThread. 2";
		}
		
		/**
		 * Codec 1279 is written as raw PCM. For 1280 each 160-byte block is decoded to 640 bytes
		 * and collected in pRaw, which is written out when another block would not fit and at the
		 * end. A 1120-byte frame with the 4200-byte buffer collects 6 blocks, 3840 bytes, writes
		 * them before the 7th, then writes its 640. Bytes past the last full block are ignored, so
		 * 500 bytes decode 3 blocks.
		 */
		private void myDoAudioData(int session, int codecId, long timeStamp, byte[] data, int size)
		{
			if(codecId == 1279)
			{
				// PCM, write directly
				m_AudioTrack.write(data, 0, size);
			}
			else if(codecId == 1280)
			{
				// ADPCM, decode each 160-byte block into 640 bytes of PCM
				int nRawLen = 0;
				for(int block = 0; block < size / ADPCM_ENCODE_BYTE_SIZE; block++)
				{
					int offset = block * ADPCM_ENCODE_BYTE_SIZE;
					// The block before this one was moved to the front, so this one follows it there.
					if(block > 0)
						System.arraycopy(data, ADPCM_ENCODE_BYTE_SIZE, data, 0, size - offset);
					AdpcmCodec.decode(data, ADPCM_ENCODE_BYTE_SIZE, bufTmp);
					if(nRawLen + ADPCM_DECODE_BYTE_SIZE > pRaw.length)
					{
						m_AudioTrack.write(pRaw, 0, nRawLen);
						nRawLen = 0;
					}
					System.arraycopy(bufTmp, 0, pRaw, nRawLen, ADPCM_DECODE_BYTE_SIZE);
					nRawLen += ADPCM_DECODE_BYTE_SIZE;
				}
				m_AudioTrack.write(pRaw, 0, nRawLen);
			}
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
		}
	}

	// Writes downloaded video data from m_fifoFile into a temporary file
	class ThreadDownload extends Thread
	{
		volatile boolean bDownloading = false;
		long totalSize = 0;
		long videoCacheSize = 0;
		String utcName = "";
		String videoTemp = "";
		String videoName = "";
		
		public ThreadDownload(int totalSize)
		{
			this.totalSize = totalSize;
		}
		
		/**
		 * Names the file from the playback time, waits 0.5 s, removes an old final file, opens a
		 * temporary file and pre-sizes it to the announced size. It then writes queued data while
		 * the playback time is non-zero and finally renames or deletes the temporary file.
		 */
		@Override
		public void run()
		{
			utcName = parseVideoName(m_playbackUTCTime);
			videoTemp = utcName + ".tmp";
			videoName = utcName + getVideoSubName();
			Log.i(TAG, this + ", " + utcName + " size:" + totalSize + " waiting 0.5s");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			RandomAccessFile raf = null;
			try {
				File fileVideo = new File(getStoragePath() + videoName);
				if(fileVideo.exists())
					fileVideo.delete();
				
				File fileTemp = new File(getStoragePath() + videoTemp);
				if(fileTemp.exists())
				{
					fileTemp.delete();
				}
				else
				{
					fileTemp.getParentFile().mkdirs();
					fileTemp.createNewFile();
				}
				// rws mode creates the file if needed and writes content and metadata
				// synchronously with each write.
				raf = new RandomAccessFile(fileTemp, "rws");
				if(totalSize > 0)
					raf.setLength(totalSize);
				raf.seek(0);
				Log.v(TAG, this + " START, [" + videoTemp + "] Created size=" + totalSize + " FIFO count=" + m_fifoFile.getNum());
			} catch (FileNotFoundException e) {
				Log.e(TAG, this + ", " + videoTemp + " FileNoteFound:" + e.toString());
			} catch (IOException e) {
				Log.e(TAG, this + ", " + videoTemp + " IOException:" + e.toString());
			}
			
			bDownloading = true;
			while(m_bRunning && bDownloading)
			{
				// Nothing is written while m_playbackUTCTime is 0; the FIFO fills until it is set
				// or the loop ends.
				if(m_fifoFile.getNum() > 0 && m_playbackUTCTime != 0)
				{
					byte[] data = m_fifoFile.removeHead();
					try {
						raf.write(data, 0, data.length);
						videoCacheSize += data.length;
					} catch (Exception e) {
						e.printStackTrace();
					}
					continue;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			try {
				if(raf != null)
					raf.close();
				Log.d(TAG, this + " Download complete FIFO receive " + m_fifoFile.getTotalReceiveByte() + " byte cache:" + videoCacheSize);
			} catch (IOException e) {
				Log.e(TAG, this + " close file " + videoTemp + " IOException:" + e.toString());
			}
			
			if(m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC || (getVideoSubName().equals(".mp4") && m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC))
			{
				Log.v(TAG, this + "Check receive data, content size:" + totalSize + " total receive:" + m_fifoFile.getTotalReceiveByte());
				// With a known size the file is kept only when exactly totalSize bytes were
				// written; with no size the end-of-download flag decides.
				if(totalSize > 0)
				{
					// A download announced as 1000000 bytes that wrote 1000000 is renamed and
					// reported with code 20 in byte 0 of a synthetic type-8 reply; any other count
					// deletes the file and reports 21.
					downloadVideoRenameOrDelete(videoCacheSize == totalSize);
					if(m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC)
					{
						byte[] result = new byte[12];
						Arrays.fill(result, (byte) 0);
						result[0] = (byte) (videoCacheSize == totalSize ? 20 : 21);
						updateRecvIOCtrl(8, result);
					}
				}
				else
				{
					downloadVideoRenameOrDelete(m_bDownloadEnd);
				}
			}
			m_threadRecvAVData = null;
			Log.d(TAG, this + " exit.");
		}
		
		private void downloadVideoRenameOrDelete(boolean complete)
		{
			if(complete)
			{
				renameDownloadVideo(videoTemp, videoName);
			}
			else
			{
				boolean deleted = deleteDownloadVideo(videoTemp);
				Log.v(TAG, videoTemp + " Delete temporary file:" + deleted);
			}
		}
		
		public String getVideoTempName() {
			return videoTemp;
		}
		
		public String getVideoName() {
			return videoName;
		}
		
		/**
		 * Drops the flag, empties the file FIFO and deletes the file named by save_videoName; the
		 * thread itself still closes and renames or deletes its temporary file.
		 */
		public void stopThread()
		{
			if(DEBUG)
				Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
			bDownloading = false;
			str_log = "===ThreadDownload, 1, stopThread()";
			if(!m_fifoFile.isEmpty())
				m_fifoFile.removeAll();
			if(save_videoName != null)
			{
				File file = new File(save_videoName);
				if(file.exists())
					file.delete();
				save_videoName = null;
			}
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
		}
	}

	// Records microphone audio and sends it to the device
	class ThreadIntercom extends Thread
	{
		private static final int SAMPLE_RATE_IN_HZ = 8000;
		volatile boolean bIntercoming = false;
		int nMinBufSize = 0;
		int nReadBytes = 0;
		int nPackHead = 0;
		byte[] inBuf = new byte[640];
		byte[] outBuf = new byte[160];
		byte flag = 2;
		
		@Override
		public void run()
		{
			// Records 8 kHz mono 16-bit audio with echo cancellation, noise suppression and gain
			// control where the device offers them, and sends each read as a raw PCM packet with
			// timestamp 0 and tag 2, pausing 20 ms between reads.
			AdpcmCodec.resetEncoder(0, 0);
			nMinBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord recorder;
			if(m_bRunning)
			{
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, nMinBufSize);
				setAEC(recorder, true);
				removeBackgroundNoise(recorder, true);
				controlGain(recorder, true);
				recorder.startRecording();
			}
			else
			{
				recorder = null;
			}
			
			bIntercoming = true;
			while(m_bRunning && bIntercoming)
			{
				// A full 640-byte read is 320 samples, 40 ms of audio at 8000 Hz.
				nReadBytes = recorder.read(inBuf, 0, inBuf.length);
				if(nReadBytes > 0)
				{
					System.out.println(" recorder.read(..) nReadBytes=" + nReadBytes);
					str_log = " recorder.read(..) nReadBytes=" + nReadBytes;
					sendPCMAudioDataToDevice(m_handleSession, inBuf, nReadBytes, 0, flag);
				}
				if(!bIntercoming)
					break;
				
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if(recorder != null)
			{
				recorder.stop();
				recorder.release();
			}
			System.out.println("===ThreadIntercom exit.");
			str_log = "===ThreadIntercom exit.";
		}
		
		/**
		 * The effect factories return null when the effect is not available, and recording then
		 * runs without it.
		 */
		public void controlGain(AudioRecord recorder, boolean enable)
		{
			AutomaticGainControl agc = AutomaticGainControl.create(recorder.getAudioSessionId());
			if(agc != null)
				agc.setEnabled(enable);
		}
		
		public void removeBackgroundNoise(AudioRecord recorder, boolean enable)
		{
			NoiseSuppressor suppressor = NoiseSuppressor.create(recorder.getAudioSessionId());
			if(suppressor != null)
				suppressor.setEnabled(enable);
		}
		
		public void setAEC(AudioRecord recorder, boolean enable)
		{
			AcousticEchoCanceler canceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
			if(canceler != null)
				canceler.setEnabled(enable);
		}
		
		/**
		 * Recording continues for 800 ms after the request before the flag drops; the caller then
		 * joins the thread, so the recorder is stopped and released before this returns.
		 */
		public void stopThread()
		{
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			bIntercoming = false;
			try {
				if(isAlive())
				{
					try {
						join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (NullPointerException e) {}
			System.out.println("===ThreadIntercom stopThread");
			str_log = "===ThreadIntercom stopThread";
			if(save_videoName != null)
			{
				File file = new File(save_videoName);
				if(file.exists())
					file.delete();
				save_videoName = null;
			}
		}
	}
}
