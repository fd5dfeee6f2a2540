package com.velvalia.app02hd;

import android.util.Log;

import com.syrevio.util.AESCodec;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.Ex_AuthHead;
import com.p2p.extend.Ex_IOCTRLArmSetting;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.velvalia.model.ModelHelper;
import java.util.Arrays;

/**
 * Holds the state of one device connection: authentication progress, session key, feature flags
 * and the playback download thread.
 */
public class P2PDev {

	/**
	 * The hash suffix tells apart log lines from different instances.
	 */
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(this.hashCode());
	private boolean DEBUG = false;
	/**
	 * This is static, so every instance overwrites the same last log message.
	 */
	public static String str_log;
	
	public static String PREFIX_DWS_AS = "AS";
	String dev_id1 = "";
		
	protected String view_pwd = "";
	protected String strModelOfDevInfo = "";	
	
	String m_devID = "";
	
	/**
	 * Starts at 5000, becomes 5004 or 5009 during authentication, and is reported through
	 * updateAVListenerInfo.
	 */
	int m_nConnInfo = 5000;

	int  mEventReportedCount = 0;
	
	protected volatile boolean m_bDownloadEnd = false;
	
	boolean m_bEmailAlert = false;
	boolean m_bEventNotify = false;	
	boolean m_bManuRecStatus = false;
	boolean m_bAutoDelRec = false;
	boolean m_bSoftAP = false;		
	
	private boolean bArmedReceived = false; 
	private boolean m_bArmed = false;
	
	int m_handleSession = -1;
	/**
	 * Filled only by a successful type 3 decrypt. Read it only once m_bSessionKeyOk is true.
	 */
	byte[] m_bytSessionKey = new byte[32];
	
	/**
	 * These flags are volatile, so writes from the receive thread are visible to other threads.
	 */
	protected volatile boolean m_bSessionKeyOk = false;
	protected volatile boolean m_bAuthRespFromDev = false;
 
	private ThreadDownload m_threadDownload = null;
	private Ex_IOCTRLDeviceInfoResp stDevInfo = null;	

	private ModelHelper mParam;
	
	class ThreadRecvIOCtrl extends Thread{	
		volatile boolean bRecvingIO = false;
		
		/**
		 * This only clears the flag; it neither interrupts nor joins the thread.
		 */
		public void stopThread(){
			if(DEBUG){
				Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
			}
			bRecvingIO = false;
		}
    
		/**
		 * Handles authentication responses by auth type. Types 4 and 3 set m_bAuthRespFromDev,
		 * type 1 answers a challenge, and other types are ignored.
		 */
		void myDoAuth(int nIOCtrlType, byte[] respBuf){
			 int nSeq = 0;
			 Ex_AuthHead head = new Ex_AuthHead();	
			 head.setData(respBuf);
			     	  	         	  
			 System.out.println("myDoAuth, AuthType=" + head.getAuthType());

			 str_log = "myDoAuth, AuthType=" + head.getAuthType();
			 
			 switch(head.getAuthType()){
			 case 4:
				m_nConnInfo=5004;
				updateAVListenerInfo(5004,m_handleSession,0);
				m_bAuthRespFromDev = true;
				break;
				
			case 1:
				byte[] bytUserPwd = new byte[20];
				byte[] bytAuthData = new byte[32];
				byte[] bytPwd = view_pwd.getBytes();
				int pwdLen = bytPwd.length;
				Arrays.fill(bytAuthData, (byte)0);
				// A response shorter than the 16-byte head plus a 16-byte challenge gets no reply,
				// and m_bAuthRespFromDev stays unset.
				if (respBuf.length < 32)
					break;
				
				// Only 16 bytes go into the 20-byte buffer, so its last 4 bytes stay zero.
				System.arraycopy(respBuf, 16, bytUserPwd, 0, 16);
				int ret1 = 0;
				ret1 = AESCodec.AES_Encrypt(128, bytUserPwd, 16, bytPwd,	pwdLen, bytAuthData);
				// A reply is sent only when encryption reports success, and only the first 16 of
				// the 32 result bytes go out.
				if (ret1 > 0)
				{
					sendIOCtrl(m_handleSession, 2, bytAuthData, 16, 1);
				}
				break;
	
			case 3:
				
				// Both the declared size and the real buffer length must cover the 16-byte
				// encrypted key after the head.
				if (head.getDataSize() >= 16 && respBuf.length >= 32)
				{					
					byte[] bytPwd2 = view_pwd.getBytes();
					int pwdLen2 = bytPwd2.length;
					
					byte[] bytUserPwd2 = new byte[20];
					
					System.arraycopy(respBuf, 16, bytUserPwd2, 0, 16);

					int ret2 = 0;
					ret2 = AESCodec.AES_Decrypt(128, bytUserPwd2, 16, bytPwd2,	pwdLen2, m_bytSessionKey);
					if (ret2 > 0)
					{
						m_bSessionKeyOk=true;
						m_nConnInfo=5009;
						updateAVListenerInfo(5009, m_handleSession,0 );
					}
				}
				// This is set even when the session key failed to decrypt, so anything waiting on
				// the auth reply still proceeds. In that case m_bSessionKeyOk stays false.
				m_bAuthRespFromDev = true;

				nSeq=sendIOCtrl_on_off(true, (byte)0, (byte)0);
				System.out.println("  sendIOCtrl_on_off(get,.)=" + nSeq);
				
				str_log = "  sendIOCtrl_on_off(get,.)=" + nSeq;
				
				// Devices whose id starts with "AS" get their model fixed here and are sent no
				// type 5 request. Others get strModelOfDevInfo only when a type 6 response reaches
				// myDoIOCtrl.
				if(dev_id1.startsWith(PREFIX_DWS_AS)){
					strModelOfDevInfo = "DWS";
				}else{
					try {
						// Waits 8 ms between the on/off query and the next request. An interrupt
						// is only printed, and the thread's interrupt flag stays cleared.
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
		void myDoIOCtrl(int nIOCtrlType, byte[] respBuf){
			AVIOCtrlHead head = new AVIOCtrlHead();	
			head.setData(respBuf,0);
			// Keeps the payload inside the buffer, so every copy from offset 16 below stays in
			// bounds. For example, an 80-byte respBuf allows a data size of 0 to 64.
			if(head.getDataSize() < 0 || head.getDataSize() > respBuf.length - 16)
				return;
			 
			 switch(head.getIOCtrlType()){
			 case 6:		
							if(head.getDataSize() < 56)
								break;		
							byte[] byDevInfoResp = new byte[head.getDataSize()];
							System.arraycopy(respBuf, 16, byDevInfoResp, 0, head.getDataSize());
							stDevInfo = new Ex_IOCTRLDeviceInfoResp();
							stDevInfo.setData(byDevInfoResp,0);
							strModelOfDevInfo = stDevInfo.getModel();

							// The model must be stored before parseModel and the listener call so
							// both see the new value.
							mParam.parseModel(strModelOfDevInfo);
							System.out.println("IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo="+ strModelOfDevInfo+" dev_id="+m_devID);
							// Manual recording counts as available whenever the device reports a
							// total above zero.
							m_bManuRecStatus = (stDevInfo.getTotal() > 0) ? true : false;

							str_log = "IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo="+ strModelOfDevInfo+" dev_id="+m_devID;
							
							updateRecvIOCtrl(6, byDevInfoResp);							
					break;
					
    		case 8:
	    				int nCmd = -1;
	    				
	    				if(head.getDataSize() <= 0)
	    					break;	
	    				if(head.getDataSize() < 12)
	    					break;
	    				Ex_IOCTRLPlayRecordResp playRecordResp = new Ex_IOCTRLPlayRecordResp(respBuf,16);			    	    
			    	    nCmd = playRecordResp.getCmd();
			    	    Log.d(TAG, this + ", AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP@" + Integer.toHexString(nCmd));
			    	    
			    	    // Command 16 starts the download thread only when none exists yet. A
			    	    // second 16 just resets m_bDownloadEnd.
			    	    if(nCmd == 16){
			    	    	m_bDownloadEnd = false;
			    	    	if(null == m_threadDownload)
			    	    	{
			    	    		m_threadDownload = new ThreadDownload(playRecordResp.getFileSize());
			    	    		m_threadDownload.start();
		    	    		}
			    	    }else if(nCmd == 20){
			    	    	// The end flag is set before stopping, unlike command 19, which stops
			    	    	// without marking the end.
			    	    	m_bDownloadEnd = true;
	    	    			manuel_stopDownload(false);
			    	    }else if(nCmd == 19){
							manuel_stopDownload(false);
						}else if(nCmd == 0){
							// Commands 0 and 4 start and end a download only for ".mp4"
							// recordings. Other formats just forward them.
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
			    	    
			    	    // For ".mp4" recordings, command 20 is consumed here and never reaches the
			    	    // listeners.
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
		        	// Reads the camera index as a little-endian int from payload bytes 0 to 3 and
		        	// reports it as info 5113.
		        	int nCamIndex = (Packet.byteArrayToInt_Little(respBuf, 16));
		        	
		            System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex);
		            str_log = "AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex;
		            
		            updateAVListenerInfo(5113,0, nCamIndex);            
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
		    	
    		case 12:
						if(head.getDataSize() <= 0)
							break;	
						if(head.getDataSize() < 24)
							break;
			    	    byte[] byRecordPositionResp = new byte[head.getDataSize()];
			    	    System.arraycopy(respBuf, 16, byRecordPositionResp, 0, head.getDataSize());
			    	    // Events counted in mEventReportedCount come from types 12 and 48 only.
			    	    mEventReportedCount++;
			    	    updateRecvIOCtrl(12, byRecordPositionResp);
		    	break;

			case 18:
				if(head.getDataSize() <= 0)
					break;
				if(head.getDataSize() < 8)
					break;
				// The flags are payload bytes 0, 1, 3 and 4 (respBuf offsets 16 to 20); payload
				// byte 2 is not read. Listeners receive null and read the updated fields.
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
				// There is no minimum size here, so a zero-length payload is forwarded as an empty
				// array. The same holds for types 143 and 155.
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

			case 101:
				// The size is logged before the checks, so undersized responses still show up in
				// the log.
				int size1 = head.getDataSize();
				System.out.println("P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl datasize="+ size1);
				str_log = "P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl datasize="+ size1;
				
				if(head.getDataSize() <= 0)
					break;	
				if(head.getDataSize() < 32)
					break;
				byte[] byOnetDevInfoResp = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byOnetDevInfoResp, 0, head.getDataSize());
				// Listeners get the payload before it is parsed for logging.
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

			case 177:
			case 179:
			case 181:
				if(head.getDataSize() <= 0)
					break;
				byte[] byResp181 = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byResp181, 0, head.getDataSize());
				// All three types share one handler and are forwarded under their own type.
				updateRecvIOCtrl(head.getIOCtrlType(), byResp181);
				break;

			case 187:
			case 189:
				if(head.getDataSize() < 44)
					break;
				byte[] byArmSettingResp = new byte[head.getDataSize()];
				System.arraycopy(respBuf, 16, byArmSettingResp, 0, head.getDataSize());
				Ex_IOCTRLArmSetting armSetting = new Ex_IOCTRLArmSetting(byArmSettingResp);
				// The armed state and bArmedReceived are updated before listeners are notified, so
				// they can read them.
				m_bArmed = armSetting.getEnable();
				bArmedReceived = true;
				updateRecvIOCtrl(head.getIOCtrlType(), byArmSettingResp);
				break;

			default:
				break;
			}
		}
	}
}
