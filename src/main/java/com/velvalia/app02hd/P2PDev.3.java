package com.velvalia.app02hd;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.syrevio.util.AESCodec;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;
import com.velvalia.model.ModelHelper;
import com.util.FWVersion;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class P2PDev
{
	public static boolean ms_bNetworkAvailable;
	public static String  str_log;

	public static FIFO m_fifoAudio = new FIFO();
		
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	private boolean DEBUG = false;

	long    _id;
	String  cam_name = "";	
	String  dev_id1  = "";
	protected String  view_pwd = "";

	protected Bitmap	snapshot = null; 
	public int m_nCurCamIndex = -1;
	long m_playbackUTCTime = 0;
	byte m_nAVDataChannel = 1;
	volatile boolean m_bGetRealPic = false;
	protected volatile boolean m_bPlaybackPause = false;
	boolean m_bStartAV = false;

	byte m_nextXorKeyForIO = (byte)2;    // between client & server
	byte m_nextXorKeyForAudio = (byte)3; // between client & server

	
	int m_handleSession = -1;
	byte[] m_bytSessionKey = new byte[32];

	private ThreadStartAV 		m_threadStartAV = null;
	private ThreadRecvAVData  	m_threadRecvAVData = null;
	private ThreadPlayAudio   	m_threadPlayAudio = null;
	private ThreadPlayVideo   	m_threadPlayVideo = null;
	private ThreadDownload	  	m_threadDownload = null;
	private ThreadIntercom 		m_threadIntercom = null;
	
	protected FIFO m_fifoVideo  = new FIFO();
	protected FIFO m_fifoFile = new FIFO();

	public String save_videoName = null;

	private Ex_IOCTRLDeviceInfoResp stDevInfo = null; 

	private final FWVersion mFWVerLocalImage = FWVersion.create(false, new byte[]{});

	private final FWVersion mFWVerSupported = FWVersion.create(false, new byte[]{});

	private ModelHelper mParam;

	public int stopAV(){
		if(DEBUG) Log.d(TAG, "stopAV(): m_threadStartAV="+m_threadStartAV+" @ "+dev_id1);
		m_bPlaybackPause = false;
		if(m_handleSession  < 0 ) return -5000;

		if(m_threadPlayAudio != null)
			m_threadPlayAudio.bPlaying = false;
		if(m_threadRecvAVData != null)
			m_threadRecvAVData.bRecving = false;
		if(m_threadDownload != null)
			m_threadDownload.bDownloading = false;

		if(m_nAVDataChannel == 3){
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

	public int audioStart()
	{
		int ret = -5000;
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

	public int audioStop()
	{
		int ret = -5000;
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

	public int videoStart()
	{
		if(DEBUG) Log.d(TAG, "videoStart(): ");
		int ret = -5000;
		if(m_handleSession  < 0 ) return ret;
		if(ms_bNetworkAvailable == false) return ret;

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte [] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 1, data, data.length, 4);
		return ret;
	}

	public int videoStop()
	{
		if(DEBUG) Log.d(TAG, "videoStop(): ");
		int ret = -5000;
		if(m_handleSession  < 0 ) return ret;

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte [] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 2, data, data.length, 4);

		m_fifoVideo.removeAll();
		return ret;
	}

	public int intercomStart()
	{
		int ret = -5000;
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

	public int intercomStop()
	{
		int ret = -5000;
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

	public int manuRecStart()
	{		
		int ret = -5000;
		if(m_handleSession  < 0 ) return ret;
		if(ms_bNetworkAvailable == false) return ret;

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte [] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 41, data, data.length, 4);
		return ret;
	}

	public int manuRecStop()
	{
		int ret = -5000;
		if(m_handleSession  < 0 ) return ret;
		if(ms_bNetworkAvailable == false) return ret;

		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
		byte [] data = stIOCtrlAV.getBytes();
		ret = sendIOCtrl(m_handleSession, 42, data, data.length, 4);
		return ret;
	}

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

		byte[] pbytIn = new byte[32];
		byte[] pbytOut = new byte[16];

		Arrays.fill(pbytIn, (byte)0);
		// AES-encrypt the 16 header bytes that follow the 4-byte stream head
		System.arraycopy(buffer, 4, pbytOut, 0, 16);

		if(AESCodec.AES_Encrypt(128, pbytOut, 16, m_bytSessionKey, 16, pbytIn) > 0)
			System.arraycopy(pbytIn, 0, buffer, 4, 16);
	}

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
        if(mParam.getModel() == 1 || mParam.getModel() == 2 || mParam.getModel() == 0)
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

        m_nCurCamIndex = 0;
        m_nAVDataChannel = 1;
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

	private st_PPPP_Session getPPPPSession() {
		st_PPPP_Session sInfo = new st_PPPP_Session();
		int ret = PPPP_APIs.PPPP_Check(m_handleSession, sInfo);
		if (ret == 0) {
			return sInfo;
		}
		return null;
	}

	static public String getHex(byte[] buf, int offset, int len)
	{
		if(buf == null) return null;

		int size;
		if(buf.length > len) size = len;
		else size = buf.length;

		String HEX = "0123456789ABCDEF";
		StringBuilder sb = new StringBuilder(size*2);
		for (int i=offset; i<(offset + len); i++)
		{
			sb.append(HEX.charAt((buf[i] & 0xF0) >> 4)).append(HEX.charAt(buf[i] & 0x0F)).append(" ");
		}

		return sb.toString();
	}

	private static int getCommandType(String CAMERA_CODE) {
		if (checkSensorCam(CAMERA_CODE) || checkDdv(CAMERA_CODE) ) {
			return 1;
		} else {
			return 0;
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
		return mParam.isSupportAudio();
	}

	public boolean isBatterySupported() {
		if ( checkSensorCam (this.getDev_id1()) || checkDdv(this.getDev_id1()) )
			return true;
		else
			return false;
	}

	public boolean isEmailSupported() {
		return mParam.isSupportEmailNotify();
	}

	public boolean isAdvancedSettingSupported() {
		return mParam.isSupportAdvancedSetting();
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

	public boolean isRVDP() {
		switch(mParam.getModel()) {
			case 22:
			case 23:
			case 24:
			case 13:
			case 14:
			case 15:
				return true;
			default:
				return false;
			}
		}

	public boolean isSupportMotionMask() {
		return mParam.isSupportMotionMask();
	}

	public boolean isSupportTimeStamp() {
		return mParam.isSupportTimeStamp();
	}

	public boolean isSupportFirmwareUpgrade(){
		switch(mParam.getModel()) {
			case 3:
				return true;
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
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
		if (!mParam.isSupportFirmwareAutoUpgraid())
			return false;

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
		return mParam;
	}

	public String getVideoSubName() {
		return mParam.getVideoSubName();
	}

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

	public void deleteAllDownloadFiles(){
		deleteRecursive(new File(getStoragePath()));
	}

	void deleteRecursive(File fileOrDirectory) {
		if(fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	public String parseVideoName(long utcTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(utcTime * 1000);
		SimpleDateFormat parseFormat = new SimpleDateFormat("", Locale.US);
		TimeZone time_zone = TimeZone.getDefault();
		parseFormat.setTimeZone(time_zone);
		return "video_" + parseFormat.format(calendar.getTime());
	}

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
				fd.mkdir();
			} catch (SecurityException e) {
			}
		}
		return fd.getAbsoluteFile().toString() + "/";
	}

	public File getEventFile(String utcTime) {
		File file = new File(getStoragePath()
			+ parseVideoName(Long.valueOf(utcTime))
			+ getVideoSubName());
		if (!file.isFile() || !file.exists()) {
			return null;
		}
		return file;
	}
}
