package com.velvalia.app02hd;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;
import com.syrevio.util.AdpcmCodec;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.Ex_DayTime_t;
import com.velvalia.model.ModelHelper;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P2PDev {

	public static String	str_log;
	public static FIFO		m_fifoAudio = new FIFO();
	private String		TAG		= P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	private boolean 		DEBUG 	= false;
	
	String		dev_id1			= "";
	long		m_playbackUTCTime	= 0;
	byte		m_nAVDataChannel = 1;
	int			m_nConnInfo = 5000;
	
	protected volatile boolean m_bPlaybackPause = false;
	protected volatile boolean m_bDownloadEnd = false;
	
	protected boolean m_SoundDrop = false;
	
	int m_handleSession	= -1;
	
	volatile boolean m_bRunning = false;
	
	// Audio device
	protected AudioTrack m_AudioTrack = null;

	private ThreadRecvAVData				m_threadRecvAVData			= null;
	protected FIFO  							m_fifoFile							= new FIFO();
	public String save_videoName = null;
	
	private ModelHelper mParam;
	
	public boolean isChangePasswordSupported() {
		// Models 0, 1 and 2 and this one DID, compared case-insensitively, do not offer password
		// change.
		return (mParam.getModel() != 2
				&& mParam.getModel() != 1
				&& mParam.getModel() != 0
				&& !getDev_id1().equalsIgnoreCase("AHUA-000099-DGCEX"));
	}
	
	public boolean isEventListSupported() 
	{
		return (mParam.getModel() != 0);
	}
	
	public boolean isPtzZeroSupported() {
		return mParam.isSupportPTZ();
	}
	
	public boolean isSetupWizardSupported() {
		return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
	}
	
	/**
	 * When date time has changed, call this method to send the current time to the camera.
	 */
	public void changeDateTime() {
			// Command types other than 0 and 1 send nothing.
			switch(getCommandType(getDev_id1())) {
			case 0:
				// Send the current UTC time in seconds to the camera.
				TimeZone timezone = TimeZone.getTimeZone("gmt");
				Calendar cNow = Calendar.getInstance(timezone);
			    long utc = cNow.getTimeInMillis();
			    
			    // Milliseconds are cut to whole seconds before packing, e.g. 1,700,000,123 ms
			    // gives 1,700,000 s.
			    byte[] utcByte = Packet.longToByteArray_Little(utc/1000);
			    sendIOCtrl_outer(53, utcByte, utcByte.length);
				break;
			case 1:
				// Send the current local date and time fields to the camera. OV788
				Calendar now = Calendar.getInstance();
				int year = now.get(Calendar.YEAR);
				// Calendar months run 0 to 11, so 1 is added to send 1 to 12.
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
	
	public static String getCameraSsid(String did)
	{
		if(did != null)
		{
			// Characters 4 to 10 of the DID are kept, so "ABCD-123456-EFGHI" gives "RVDP-123456",
			// which isCameraAp recognises. The DID needs at least 11 characters.
			if(checkDdv(did))
				return "RVDP" + did.substring(4, 11);
			if(checkSensorCam(did))
				return "SensorCam" + did.substring(4, 11);
		}
		return null;
	}
	
	public static boolean isCameraAp(String SSID)
	{
		// Prefixes are case-sensitive, and a null SSID throws.
		if(SSID.startsWith("HD-") || SSID.startsWith("SensorCam-") || SSID.startsWith("DDV-") || SSID.startsWith("RVDP-"))
			return true;

		return false;
	}
	
	public static String findDidInStringArrays(String str)
	{
		String str_did = null;
		// 17 is the DID length: 4 letters, hyphen, 6 digits, hyphen, 5 letters. Only the first
		// match is returned, and it may sit anywhere inside str.
		if(str!=null&&str.length()>=17)
		{
			String regEx = "[a-zA-Z]{4}-[0-9]{6}-[a-zA-Z]{5}";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str);
			boolean rs = m.find();
			if(rs)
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
	
	public String getP2PDevStateStr(int connInfo, int errorCode)
	{
		String state;
		switch(connInfo) {
			case 5009:	state = "connected";		break;
			case 5000:	state = "unknown";			break;
			case 5001:	state = "connecting";		break;
			case 5002:	state = "no network";		break;
			case 5003:	state = "wrong did";		break;
			case 5004:	state = "wrong password";	break;
			// Code 5005 is reported as "not online" only for error -6; unlisted codes give null.
			case 5005:	state = (errorCode == -6) ? "not online" : "connect fail";	break;
			case 5006:	state = "session closed";	break;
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
			// The encoder state is reset for every intercom session.
			AdpcmCodec.resetEncoder(0, 0);
			nMinBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord recorder;
			if(m_bRunning)
			{
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, nMinBufSize);
				// Effects are attached before recording starts; each create returns null when the
				// device lacks that effect, and then it is skipped.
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
				// 640 bytes of 16-bit mono at 8000 Hz is 320 samples, 40 ms of audio, per read.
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
		
		public void stopThread()
		{
			try {
				// The record loop keeps sending for another 800 ms before the flag is cleared;
				// join then blocks the caller until the recorder is released.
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
	
	// Writes downloaded video data from m_fifoFile into a temporary file
	class ThreadDownload extends Thread
	{
		volatile boolean bDownloading = false;
		long TOTAL_SIZE = 0;
		long videoCacheSize = 0;
		String utcName = "";
		String videoTemp = "";
		String videoName = "";
		
		public ThreadDownload(int totalSize)
		{
			TOTAL_SIZE = totalSize;
		}
		
		@Override
		public void run()
		{
			utcName = parseVideoName(m_playbackUTCTime);
			videoTemp = utcName + ".tmp";
			videoName = utcName + getVideoSubName();
			Log.i(TAG, this + ", " + utcName + " size:" + TOTAL_SIZE + " waiting 0.5s");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			RandomAccessFile raf = null;
			try {
				// Any earlier final file is removed first so a stale copy is never taken for this
				// download.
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
				// "rws" writes content and metadata to storage synchronously, and opening creates
				// the file if the earlier delete removed it.
				raf = new RandomAccessFile(fileTemp, "rws");
				// A known size is preallocated; writes then fill it from offset 0.
				if(TOTAL_SIZE > 0)
					raf.setLength(TOTAL_SIZE);
				raf.seek(0);
				Log.v(TAG, this + " START, [" + videoTemp + "] Created size=" + TOTAL_SIZE + " FIFO count=" + m_fifoFile.getNum());
			} catch (FileNotFoundException e) {
				Log.e(TAG, this + ", " + videoTemp + " FileNoteFound:" + e.toString());
			} catch (IOException e) {
				Log.e(TAG, this + ", " + videoTemp + " IOException:" + e.toString());
			}
			
			bDownloading = true;
			while(m_bRunning && bDownloading)
			{
				// Data waits in the FIFO until a playback time is set; after each write the loop
				// continues without sleeping so a backlog drains quickly.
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
			
			// The temp file is renamed or deleted only for channel 4, or for channel 3 with an
			// .mp4 name; otherwise it is left as it is.
			if(m_nAVDataChannel == 4 || (getVideoSubName().equals(".mp4") && m_nAVDataChannel == 3))
			{
				Log.v(TAG, this + "Check receive data, content size:" + TOTAL_SIZE + " total receive:" + m_fifoFile.getTotalReceiveByte());
				// With a known size the file is kept only when exactly TOTAL_SIZE bytes were
				// written; with no size the end-of-download flag decides.
				if(TOTAL_SIZE > 0)
				{
					downloadVideoRenameOrDelete(videoCacheSize == TOTAL_SIZE);
					if(m_nAVDataChannel == 4)
					{
						// Channel 4 also gets a 12-byte result, first byte 20 when complete and 21
						// otherwise, the rest zero.
						byte[] result = new byte[12];
						Arrays.fill(result, (byte) 0);
						result[0] = (byte) (videoCacheSize == TOTAL_SIZE ? 20 : 21);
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
	
	// Plays audio frames taken from m_fifoAudio
	class ThreadPlayAudio extends Thread
	{
		public boolean DEBUG = P2PDev.this.DEBUG;
		public String TAG = P2PDev.class.getSimpleName() + "." + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
		/**
		 * RVDP devices buffer fewer frames before playing and use a smaller PCM buffer.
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
			ADPCM_ENCODE_BYTE_SIZE = 160;
			ADPCM_DECODE_BYTE_SIZE = 640;
			pRaw = new byte[MAX_AUDIOBUF];
			bufTmp = new byte[640];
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
				// Drops queued audio on every pass and loops without sleeping for as long as
				// m_SoundDrop stays set.
				if(m_SoundDrop)
				{
					m_fifoAudio.removeAll();
					continue;
				}
				
				// Playback starts only after nBufThreshold frames are queued (8 for RVDP, 25
				// otherwise). Once frames are flowing the threshold is 1, and when the FIFO runs
				// empty it goes back to the full count, so every underrun rebuffers from scratch.
				if(m_fifoAudio.getNum() < nBufThreshold)
				{
					if(nBufThreshold == 1)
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
				
				// Pausing only holds playback for AV channel 3; frames stay queued and are played
				// once the pause ends.
				if(m_bPlaybackPause && m_nAVDataChannel == 3)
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
					// A frame shorter than the 16-byte head is taken from the FIFO and discarded.
					if(frame != null && frame.length >= 16)
					{
						stFrameHead.setData(frame, 0);
						// The audio device and ADPCM decoder are set up from the first valid
						// frame: models 4 and 10 take the pre-sample from the frame head, the
						// others start at 0, and the decoder is seeded from the head's pre-sample
						// and index.
						if(bFirstFrame)
						{
							deinitAudioDev();
							boolean initAudioDev;
							if(mParam.getModel() != 4 && mParam.getModel() != 10)
								initAudioDev = initAudioDev(8000, 0, 1);
							else
								initAudioDev = initAudioDev(8000, stFrameHead.getAdpcmPreSample(), 1);
							if(initAudioDev)
								m_AudioTrack.play();
							
							System.out.println("--initAudioDev(.)=" + initAudioDev + ",AdpcmPreSample=" + (int) stFrameHead.getAdpcmPreSample()
									+ ",AudioIndex=" + stFrameHead.getAdpcmAudioIndex());
							str_log = "--initAudioDev(.)=" + initAudioDev + ",AdpcmPreSample=" + (int) stFrameHead.getAdpcmPreSample()
									+ ",AudioIndex=" + stFrameHead.getAdpcmAudioIndex();
							AdpcmCodec.resetDecoder(stFrameHead.getAdpcmPreSample(), stFrameHead.getAdpcmAudioIndex());
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
							bFirstFrame = false;
						}
						// strip the 16-byte frame head
						int nSize = frame.length - 16;
						System.arraycopy(frame, 16, frame, 0, nSize);
						// The head was parsed into stFrameHead before this shift, so its codec and
						// timestamp stay valid; the payload is moved down in place and only its
						// first nSize bytes count.
						long timeStamp = stFrameHead.getTimeStamp();
						myDoAudioData(m_handleSession, stFrameHead.getCodecID(), timeStamp, frame, nSize);
					}
				}
				// Reached after a frame or a pause step, so from now on a single queued frame is
				// enough to keep playing.
				nBufThreshold = 1;
			}
			
			System.out.println("===ThreadPlayAudio exit. 3");
			str_log = "===ThreadPlayAudio exit. 3";
			// The track is only stopped and flushed when it is still playing; if stop throws, the
			// flush is skipped.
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
		
		public void stopThread()
		{
			if(DEBUG)
				Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
			bPlaying = false;
			while(!m_fifoAudio.isEmpty())
				m_fifoAudio.removeHead();
			str_log = "   ThreadPlayAudio stopThread. 2";
		}
		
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
				// Only whole 160-byte blocks are decoded and a trailing partial block is ignored;
				// each block becomes 640 PCM bytes, so 480 input bytes give 3 blocks and 1920
				// bytes.
				for(int block = 0; block < size / 160; block++)
				{
					int offset = block * 160;
					System.arraycopy(data, offset, data, 0, size - offset);
					AdpcmCodec.decode(data, 160, bufTmp);
					// pRaw is flushed before it would overflow: 4200 bytes holds 6 decoded blocks
					// (3840), 2048 holds 3 (1920).
					if(nRawLen + 640 > pRaw.length)
					{
						m_AudioTrack.write(pRaw, 0, nRawLen);
						nRawLen = 0;
					}
					System.arraycopy(bufTmp, 0, pRaw, nRawLen, 640);
					nRawLen += 640;
				}
				m_AudioTrack.write(pRaw, 0, nRawLen);
			}
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
		}
	}

}
