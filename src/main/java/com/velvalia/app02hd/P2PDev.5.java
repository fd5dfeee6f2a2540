package com.velvalia.app02hd;

import android.graphics.Bitmap;
import android.util.Log;
import com.syrevio.util.H264Codec;
import com.syrevio.util.HwH264Decoder;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.pppp_api.PPPP_APIs;
import java.nio.ByteBuffer;

public class P2PDev {

	private String TAG = P2PDev.class.getSimpleName()+"@"+Integer.toHexString(hashCode());
	public static String str_log;
	private boolean DEBUG = false;
	private boolean DEBUG_VERBOSE = false;
	public int frameIndex = 0;
	public boolean isHD = false;
	public boolean bNeedDropPFrame = false;
	String dev_id1 = "";
	protected Bitmap snapshot = null;
	byte m_nAVDataChannel = 1;

	int m_nConnInfo = 5000;
	int m_nConnMode = -1;
	volatile boolean m_bGetRealPic = false;
	protected volatile boolean m_bPlaybackPause = false;
	protected volatile boolean m_bPlaybackEnd = false;
	volatile boolean enableAES = true;
	boolean getIFrame = false;
	
	int m_handleSession = -1;
	volatile boolean m_bRunning = false;
	private int m_nInitHwH264Decoder = -1;

	protected static Object m_syncObj = new Object();
	private ThreadRecvAVData m_threadRecvAVData = null;
	private ThreadPlayAudio m_threadPlayAudio = null;
	private ThreadPlayVideo m_threadPlayVideo = null;
	private ThreadDownload m_threadDownload = null;
	private HwH264Decoder m_decoder;

	protected FIFO m_fifoVideo = new FIFO();

	class ThreadRecvIOCtrl extends Thread
	{
		
		byte []pIOData = new byte[5120];
		byte []pIODataTmp = new byte[5120];
		int []nRecvSize = new int[1];

		
		int nCurStreamIOType = 0;
		
		int nRet = 0;
		int []arrReadTmp = new int[1];
        volatile boolean bRecvingIO = false;
        
        AVStreamIOHead pStreamIOHead = new AVStreamIOHead();
        AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
        

        
        /**
         * Reads up to pnSize[0] bytes through the 5120-byte pIODataTmp, so requests must not
         * exceed 5120. While bRecvingIO is set, only -3 repeats the read; any other result returns
         * after one PPPP_Read with whatever bytes arrived. Otherwise two non-zero results in a row
         * end the read with -3.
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
			
			int nRetReadData=-1;
			bRecvingIO=true;
			do {				
				// Reset to the 4-byte head size each pass, since the previous read may have left a
				// body size or -2 here.
				nRecvSize[0]=4;
				nRetReadData = readDataFromRemote(m_handleSession,(byte)0,pIOData, nRecvSize, 500); 
				nRet=nRetReadData;
				if(nRet==-13){
					m_nConnInfo = 5006;
					updateAVListenerInfo(5006, nRet, 0);
					break;						
				}else if(nRet==-12){
					m_nConnInfo = 5006;
					updateAVListenerInfo(5006, nRet, 0);
					break;						
				}else if(nRet==-14){
					m_nConnInfo = 5006;
					updateAVListenerInfo(5006, nRet, 0);
					break;						
				}else if(nRet==-11){
					m_nConnInfo = 5006;
					updateAVListenerInfo(5006, nRet, 0);
					break;						
				}	
				if(nRecvSize[0]>0){					
					pStreamIOHead.setData(pIOData);
					nCurStreamIOType=pStreamIOHead.getStreamIOType();
					
					
					nRecvSize[0]=pStreamIOHead.getDataSize();	
					// The body is read into the 5120-byte pIOData, so a larger declared size ends
					// the thread instead of overflowing it.
					if(nRecvSize[0]>5120){
						m_nConnInfo = 5006;
						updateAVListenerInfo(5006, nRet, 0);
						break;					
					}	
		          	// The body overwrites the head in pIOData; the type was saved in
		          	// nCurStreamIOType beforehand.
		          	nRetReadData = readDataFromRemote(m_handleSession, (byte)0,pIOData, nRecvSize, 500);
					nRet=nRetReadData;
					if(nRet==-13){
						m_nConnInfo = 5006;
						updateAVListenerInfo(5006, nRet, 0);
						break;					
					}else if(nRet==-12){
						m_nConnInfo = 5006;
						updateAVListenerInfo(5006, nRet, 0);
						break;						
					}else if(nRet==-14){
						m_nConnInfo = 5006;
						updateAVListenerInfo(5006, nRet, 0);
						break;						
					}else if(nRet==-11){
						m_nConnInfo = 5006;
						updateAVListenerInfo(5006, nRet, 0);
						break;					
					}	
					
					if(nRecvSize[0]>0){
						
						if(nRecvSize[0]>5120){
							m_nConnInfo = 5006;
							updateAVListenerInfo(5006, nRet, 0);
							break;						
						}	
						// Type 1 is passed to myDoAuth without decryption; other types are
						// decrypted in place when enableAES is set, and a negative result drops
						// only that packet.
						if(nCurStreamIOType==1){
							myDoAuth(m_handleSession, pIOData);	
						}else if(enableAES){
                           	int NNParts = DecryptPacket(nCurStreamIOType, pIOData, nRecvSize[0]);
                           	if (NNParts < 0) {
                           		str_log = "ThreadRecvIOCtrl, DecryptPacket n="+NNParts;
                           	}else{
                                   myDoIOCtrl(m_handleSession, pIOData);
                           	}
						}else{
							myDoIOCtrl(m_handleSession, pIOData);
						}	
					}
				}
			} while (m_bRunning&&bRecvingIO);
			
			// When this thread ends, the other worker threads are told to stop as well.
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
	}
    
    class ThreadPlayVideo extends Thread {
    	volatile boolean bPlaying = false;
    	/**
    	 * Enough for 1920x1080 at 2 bytes per RGB_565 pixel: 4,147,200 bytes.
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
    		if (HwH264Decoder.isUseHardwareDecoer()&&m_bGetRealPic==false) {
    			decodeVideo();	
			}else{
				// H264Codec is driven through static calls and m_syncObj is static, so software
				// decoding runs one thread at a time across all P2PDev instances; the hardware
				// path skips the lock unless a single picture is requested.
				synchronized (m_syncObj) {
					decodeVideo();
				}	
			}	
			Log.d(TAG, this+" exit.");
    	}

		void decodeVideo() {
			getIFrame = false;
			// Channel 3 always uses the software codec, even when hardware decoding is available.
			if (HwH264Decoder.isUseHardwareDecoer()&&m_nAVDataChannel!=3) 
				m_nInitHwH264Decoder=1;
			else
				m_nInitHwH264Decoder = H264Codec.InitCodec((byte)1);
			
			bytBuffer.clear();
			bPlaying = true;			
			while (m_bRunning && bPlaying){
				if(!m_fifoVideo.isEmpty()){
				fifoempty_count = 0;
				if (m_bPlaybackPause&&m_nAVDataChannel==3) {
					// Clearing the device base makes pacing restart from the next frame after a
					// pause.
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
					if (m_bPlaybackEnd&&m_nAVDataChannel==3) {
						updateAVListenerInfo(5211, 0, 0);
						break;
					}
					
					if(!m_bGetRealPic)
						try{Thread.sleep(1000/250);} catch (InterruptedException e) {e.printStackTrace();}
					else {
						// fifoempty_count resets whenever a frame arrives, so this limit counts
						// consecutive empty polls of 20 ms each.
						if (fifoempty_count <= 150) {
							fifoempty_count++;
							try{Thread.sleep(1000/50);} catch (InterruptedException e) {e.printStackTrace();}									 	
						}else{
							System.out.println("P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:"+dev_id1);
							str_log = "P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:"+dev_id1;
							updateAVListenerInfo(5214, 0, 0);
							break;									
						}	
					}
				}
			}
			if (HwH264Decoder.isUseHardwareDecoer()){
				HwH264Decoder h264Decoder = getDecoder();
				h264Decoder.uninit();
				m_decoder = null;
			}
			else
				H264Codec.UninitCodec();
		}

		public void stopThread() {
			if(DEBUG)
				Log.v(TAG, "stopThread(): "+this+" @ "+dev_id1);	    	
			// Clear the flag before draining so the decode loop does not take further frames.
			bPlaying = false;			
			while(!m_fifoVideo.isEmpty()){
				m_fifoVideo.removeHead();
			}
		}
		
        @Override
        public String toString() {
        	return this.getClass().getSimpleName()+"@"+Integer.toHexString(hashCode());
        }
        
        /**
         * Example: 12 remaining gives 800, 3 gives 4000, 20 clamps to 0, and 6 to 10 give 1000.
         */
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
			// Status is reported on the first frame and then at most once every 3 s.
			if(currTick - mTick1 > 3000||bFirstFrame_video){
				mTick1 = currTick;
				updateAVListenerInfo(5111, stFrameHead.getOnlineNum(), m_nConnMode);
				updateAVListenerInfo(5112, bmpWidth, bmpHeight);
				updateAVListenerInfo2(5114, 0, stFrameHead.isRemoteRecording());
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
					int cachecount = 0;
					if (isHD) {
						cachecount = 4;
					}else{
						cachecount = 10;
					}

					// Dropping starts at 4 queued frames for HD and 10 otherwise. The sum (count +
					// frameIndex) % 21 picks a branch: count 10, index 5 gives 15, the first
					// branch; count 16, index 5 gives 0, the second; count 20, index 5 gives 4,
					// the third, with dropCount 16.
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
				// The payload must fit after the 16-byte head; otherwise the frame is skipped.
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
					// The hardware path hands over the whole payload at once, so consumed_bytes is
					// always leftSize.
					if (HwH264Decoder.isUseHardwareDecoer()&&m_nAVDataChannel==1) {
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
								updateAVListenerInfo(5112, width, height);
							}
							updateAVListenerInfo(5115, 0, getDecoder().getDecodeOutputCount());
							updateAVListenerVFrame(null);
						}	
						consumed_bytes = leftSize;
					}else{
					consumed_bytes = H264Codec.H264Decode(out_bmp565, VideoData, leftSize, out_4para);
					if(DEBUG&&DEBUG_VERBOSE)
						Log.v(TAG, "myDoVideoData(): H264Codec.H264Decode consumed_bytes="+consumed_bytes);
					if(consumed_bytes<0 || !m_bRunning || !bPlaying){
						return;
					}
					// out_4para[2] and out_4para[3] carry the picture width and height. A new
					// width recreates the bitmap and resizes the buffer view, e.g. 1280x720 gives
					// 1,843,200 bytes.
					if(out_4para[0] > 0){
					if(out_4para[2] > 0){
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
							updateAVListenerInfo(5112, bmpWidth, bmpHeight);
						}
					}
					
					long diffTick = getDiffTimeStamp();
					
					// wait until the frame's device time is due
					if (!m_bGetRealPic&&diffTick < 3000){
						// Sleep in 1 ms steps so a cleared m_bRunning or bPlaying stops the wait
						// within a millisecond; a wait of 3000 ms or more is skipped entirely.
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
	            	updateAVListenerInfo(5115, 0, 0);
					}
					}
					// Undecoded bytes are moved to the front so the next H264Decode call starts at
					// them.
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

		private long getDiffTimeStamp() {
			long timeStamp = 0;
			long diffTick = 0;
			
			timeStamp = stFrameHead.getTimeStamp();
			
			m_nTick2_video = System.currentTimeMillis();
			if(m_nFirstTimestampDevice_video==0L||m_nFirstTickLocal_video==0L){
				m_nFirstTimestampDevice_video = timeStamp;
				m_nFirstTickLocal_video = m_nTick2_video;
			}

			// Rebase when either clock goes backwards, so diffTick never measures from a stale
			// start.
			if(m_nTick2_video<m_nFirstTickLocal_video ||
							timeStamp<m_nFirstTimestampDevice_video){
				m_nFirstTimestampDevice_video = timeStamp;
				m_nFirstTickLocal_video = m_nTick2_video;
			}
			
			// playback: a repeated device timestamp is moved forward to keep local pacing smooth
			if (m_nAVDataChannel==3 && timeStamp==nLastDevTimeStamp) {
				timeStamp = timeStamp + 45;
			}
			nLastDevTimeStamp = timeStamp;
			
			// How far this frame's device time is ahead of local elapsed time. Example: base
			// device 10000 and local 50000, frame stamped 10040 at local 50010 gives 40 - 10 = 30
			// ms to wait.
			diffTick = timeStamp - m_nFirstTimestampDevice_video - (m_nTick2_video - m_nFirstTickLocal_video);

			return diffTick;
		}        
		
		/**
		 * Uses its own output buffer and codec init/uninit; a 640x480 bitmap is returned when
		 * decoding fails.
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
						updateAVListenerInfo(5112, width, height);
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

}
