/*
 * Keeps one peer-to-peer session to a gateway and turns its traffic into messages for a UI
 * Handler. start_to_connect races three ThreadConnect threads, one per mode (LAN, P2P, relay). The
 * first to connect stores mSession, sets m_bStopconnect and breaks the other pending connects.
 * do_loop then starts ThreadRecvCtrl, which reads 4-byte little-endian command codes on channel 0,
 * answers auth requests and fetches any payload with waitToRead. Outgoing commands use a 4-byte
 * little-endian header (command in the top byte, payload length below) plus AES ciphertext, sent
 * by sendCtrl. Firmware is streamed on channel 3.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Threads share mSession, isConnected, isAuth and m_bFirstFailed; the connect threads decide the
 * winner under a lock on this instance.
 */
public class P2PGateway {
	/**
	 * Channel numbers passed to PPPP_Read/PPPP_Write: commands go out on 0, replies to
	 * sendAndWaitReply come back on 2, firmware goes on 3.
	 */
	public static final byte CH_CTRL = 0;
	public static final byte CH_DATA = 2;
	public static final byte CH_FILE = 3;
	/**
	 * Values match the first 4 received bytes read as a little-endian int, and the top byte of
	 * outgoing headers (e.g. 0x15000000 for CMD_UPGRADE_REQ).
	 */
	public static final int CMD_AUTH_INFO = 0x01;
	public static final int CMD_AUTH_RESP = 0x02;
	public static final int CMD_AUTH_REQ  = 0x03;
	public static final int CMD_AUTH_OK   = 0x04;
	public static final int CMD_AUTH_NOTOK= 0x05;
	public static final int CMD_NEXTACTION= 0x06;
	public static final int CMD_STATUS    = 0x07;

	public static final int CMD_COMMAND = 0x11;
	public static final int CMD_DEVICEJSONTREE = 0x12;
	public static final int CMD_AESKEY = 0x13;
	public static final int CMD_AESKEY_RSP = 0x14;

	public static final int CMD_UPGRADE_REQ = 0x15;
	public static final int CMD_UPGRADE_RSP = 0x16;
	public static final int CMD_UPGRADE_DOWNLOAD_COMPLETED = 0x17;
	public static final int CMD_UPGRADE_DOWNLOAD_ERROR = 0x18;
	public static final int CMD_UPGRADE_START = 0x19;

	protected Context mContext;

	public static final int CODE_INFO_CONNECTING     = 1;
	public static final int CODE_INFO_CONNECT_FAIL   = 2;
	public static final int CODE_INFO_PPPP_CHECK_OK  = 3;
	public static final int CODE_INFO_AV_ONLINENUM   = 4;
	public static final int CODE_INFO_CONNECT_MODE_FAIL = 5;	// one connect mode failed, arg1 is the error code
	private Handler uiHandler;

	/**
	 * Static and not tied to any instance; the string is passed to the library as the platform's
	 * default-charset bytes.
	 */
	public static int initAll(String initString){

		return PPPP_APIs.PPPP_Initialize(initString.getBytes());
	}
	public static  int deinitAll(){
		return PPPP_APIs.PPPP_DeInitialize();
	}

    /**
     * All status, connect, auth and payload notifications go to handler as Message objects with
     * numeric what codes.
     */
    public P2PGateway(Handler handler, String initString, String did, String did_pass, String dev_name){

    	uiHandler = handler;
    	mInitString = initString;
    	mGatewayDID = did;
    	mGatewayPassword = did_pass;
    	mGatewayName = dev_name;

    }

	public String mGatewayDID;
	public String mGatewayName;
	public String mGatewayPassword;
	public String mInitString;
	public String mGatewayAESKey;
    private int mSession = -1;

	/**
	 * One slot per connect mode, indexed by MODE__LAN/P2P/RELAY; each thread clears its own slot
	 * when it exits.
	 */
	ThreadConnect mThreadConnAry[] = new ThreadConnect[MAX_CONN_MODE];
	private int m_nConnMode = 0;
	private int m_nFailedCount = 0;
    ThreadRecvCtrl mThreadRecvCtrl = null;
    /**
     * Set when the first receive round times out and a reconnect is signalled; cleared by
     * clearP2pCount.
     */
    private boolean m_bConnRelay = false;
    private int m_nRetryTime = 0;

    /**
     * Upper bound for a payload length announced by waitToRead's 4-byte prefix; anything outside
     * 0..65536 ends the session.
     */
    public static final int MAX_SIZE_BUF = 64 * 1024;

    public static final int MODE__LAN = 0;
    public static final int MODE__P2P = 1;
    public static final int MODE__RELAY = 2;
    public static final int MAX_CONN_MODE = 3;

    public volatile boolean isConnected = false;
    public volatile boolean isAuth = false;
    /**
     * True until ThreadRecvCtrl finishes one full round; while true, control-channel timeouts
     * count as a failed first connection.
     */
    private boolean m_bFirstFailed = true;
    private boolean m_bStopconnect = false;


 	/**
 	 * Returns a session handle (>= 0) or a negative error: the library's own error, or -19 when
 	 * another mode already won. A mode outside 0..2 leaves connType at 0.
 	 */
 	public int connect_to_gateway(int nMode) {

        log( "connect_to_gateway(). mGatewayDID = " + mGatewayDID);

		int nConnSession = -1;
 		byte connType = 0;
 		switch( nMode ) {
		case MODE__LAN:
			connType = 1;
			break;
		case MODE__P2P:
			connType = 32;
			break;
		case MODE__RELAY:
			connType = 30;
			break;
		}

		// This call is what PPPP_Connect_Break interrupts in the other connect threads once one
		// mode succeeds.
		nConnSession =  PPPP_APIs.PPPP_Connect( mGatewayDID, connType, 0);

        log("nConnSession = " + nConnSession);
        if( nConnSession < 0 ) {
            return nConnSession;
        }

        // Checked after the connect returns because another mode may have won meanwhile; the new
        // session is closed so only one stays open, and -19 (negative) keeps ThreadConnect from
        // closing it again.
        if(m_bStopconnect){//should return immediately
            PPPP_APIs.PPPP_Close(nConnSession);
            return -19;
        }

        String strMode;
        st_PPPP_Session SInfo = new st_PPPP_Session();

        // PPPP_Check only feeds the log and a what=0 status; a non-zero result still returns the
        // session as connected.
        int result = PPPP_APIs.PPPP_Check(nConnSession, SInfo);

        if(result == 0) {
            log(String.format("  ----Session Ready: -%s----", (SInfo.getMode() == 0) ? "P2P" : "RLY"));
            log(String.format("  Socket: %d", SInfo.getSkt()));
            log(String.format("  Remote Addr: %s:%d",
                    SInfo.getRemoteIP(), SInfo.getRemotePort()));
            log(String.format("  My Lan Addr: %s:%d", SInfo.getMyLocalIP(), SInfo.getMyLocalPort()));
            log(String.format("  My Wan Addr: %s:%d", SInfo.getMyWanIP(), SInfo.getMyWanPort()));
            log(String.format("  Connection time: %d", SInfo.getConnectTime()));
            log(String.format("  DID: %s", SInfo.getDID()));
            log(String.format("  I am : %s", (SInfo.getCorD() == 0) ? "Client" : "Device"));

            strMode = String.format("  connect mode : %s", (SInfo.getMode() == 0) ? "P2P" : "Relay");
            log(strMode);

            updateStatus(strMode);
        }
		return nConnSession;
    }

	/**
	 * what=0 carries a connection progress string; updateFirmwareStatus below uses what=20000 for
	 * upgrade progress.
	 */
	private void updateStatus(String msg){

		Message localMessage = new Message();
	      localMessage.what = 0;
	      localMessage.obj = msg;

	      uiHandler.sendMessage(localMessage);
	}


	private void updateFirmwareStatus(String msg){

		Message localMessage = new Message();
	      localMessage.what = 20000;
	      localMessage.obj = msg;

	      uiHandler.sendMessage(localMessage);
	}
    public void setContext(Context context) {
		mContext = context;
	}

    public void closeMyP2PSession(){

		log( "closeMyP2PSession");

		// mSession keeps its value after closing, so isConnected is the flag to test afterwards.
		if(mSession >= 0){
        	PPPP_APIs.PPPP_Close( mSession );
    	}
    	isConnected = false;
    	isAuth = false;
      }
    /**
     * Connect threads only read their running flag at start and after PPPP_Connect returns, so
     * clearing it makes a still-running attempt close its session rather than adopt it.
     */
    public void disconnect() {

		log( "disconnect(). did = " + mGatewayDID);
    	
		for( int i = 0; i < MAX_CONN_MODE; i++ ) {
			if( mThreadConnAry[i] != null ){
				mThreadConnAry[i].setRunning(false);
				mThreadConnAry[i] = null;
			}
		}
	    	      
	      if( mThreadRecvCtrl != null ) {
	    	  mThreadRecvCtrl.setRunning(false);
	    	  mThreadRecvCtrl = null;  
	      }
	      
	      closeMyP2PSession();
    }
    
    /**
     * Reads a length-prefixed payload: first 4 bytes give a little-endian length, then exactly
     * that many bytes, each read waiting up to 60 s. E.g. prefix 20 00 00 00 means a 32-byte body.
     * Returns null on any failure.
     */
    public byte[] waitToRead(byte channel){

      int[] readnum = new int[1];
      byte[]  ioData = new byte[4];
      readnum[0] = 4;
      int nRet = 0;
      nRet = PPPP_APIs.PPPP_Read(mSession, channel, ioData, readnum, 60*1000);

    	ByteBuffer byteBuf = ByteBuffer.wrap(ioData);
    	byteBuf.order(ByteOrder.LITTLE_ENDIAN);

    	// The prefix is decoded before nRet is checked; on an error the decoded value is never
    	// used.
    	readnum[0] = byteBuf.getInt();

        if (nRet == -13) {
        	log("Session TimeOUT!! ");
            isConnected = false;
        	
        } else if (nRet == -12) {
        	log("Session Remote Close!! ");
            isConnected = false;//exit by remote close
        	
        } else if( nRet == -11 ) {
        	log("invalid session handle!! ");
        	isConnected = false;
        }

        // Errors on the length read also post what=2 via signal_disconnected; errors on the body
        // read below only clear isConnected.
        if(nRet != 0) {
        	isConnected = false;
            Log.e("gateway disconnect", "!ERROR_PPPP_SUCCESSFUL" );
        	signal_disconnected();
            return null;
        }

        if( readnum[0] < 0 || readnum[0] > MAX_SIZE_BUF) {
            Log.e("gateway disconnect", "Session: !!!!!!!Attantion: something is wrong checkit!!!!!!!!!!!!!!");
            isConnected = false;
            signal_disconnected();
            return null;
        }
        byte data[];

    	try {
            data = new byte[readnum[0]];

            nRet = PPPP_APIs.PPPP_Read(mSession, channel, data, readnum, 60*1000);

    	} catch (Exception e) {
    		Log.e("waitToRead", "read data error");
    		return null;
    	} catch (OutOfMemoryError oom){
    		Log.e("waitToRead", "out of memory");
    		return null;
		}


        if ( nRet == -13) {
        	log("Session TimeOUT!!\n");
        	isConnected = false;
        } else if (nRet == -12) {
        	log("Session Remote Close!!\n");
        	isConnected = false;
        	
        }else if( nRet == -11 ) {
        	log("invalid session handle!!\n");
        	isConnected = false;
        }

        if( nRet != 0 ) {
            Log.e("gateway disconnect", "!ERROR_PPPP_SUCCESSFUL2" );
        	isConnected = false;
            return null;
        }
        return data;
    }
    
    /**
     * Copies bytes from index 0 of the buffer's backing array, ignoring its position, so callers
     * write the frame from the start of a heap buffer and pass the total length.
     */
    public int sendCtrl(ByteBuffer byteBuf, int bufLen) {
    	
    	byte ioData[] = new byte[bufLen];
    	Arrays.fill(ioData, (byte)0x00);
    	System.arraycopy(byteBuf.array(), 0, ioData, 0, bufLen);

    	return PPPP_APIs.PPPP_Write( mSession, P2PGateway.CH_CTRL, ioData, ioData.length );
	}
    
	/**
	 * Writes on the control channel but takes the reply from the data channel; the write's return
	 * value is not checked before waiting up to 60 s.
	 */
	public byte[] sendAndWaitReply(ByteBuffer byteBuf, int bufLen) {
	   	
	   	byte[] ioData = new byte[bufLen];
	   	Arrays.fill(ioData, (byte)0x00);		
		System.arraycopy(byteBuf.array(), 0, ioData, 0, bufLen);

		PPPP_APIs.PPPP_Write( mSession, P2PGateway.CH_CTRL, ioData, ioData.length );

	    return waitToRead(P2PGateway.CH_DATA);//read the reply from the data channel
   }
	public byte[] loopWaitReply(ByteBuffer byteBuf, int bufLen) {
	   	
		return waitToRead(P2PGateway.CH_DATA);//read the reply from the data channel
  }
	/**
	 * Resets the failure count and stop flag first, so a previous race's winner does not make the
	 * new threads discard their sessions.
	 */
	public void start_to_connect( ) {

        log( "start_to_connect(). did = " + mGatewayDID);

		m_nFailedCount = 0;
		m_bStopconnect = false;
		for( int i = 0; i < MAX_CONN_MODE; i++ ) {
			mThreadConnAry[i] = new ThreadConnect();
			mThreadConnAry[i].setRunning(true);
			mThreadConnAry[i].setConnMode(i);
			mThreadConnAry[i].start();
	    	
		}
    }
    
    /**
     * Call only after a session is in mSession; the thread reads on that handle and stops on the
     * first session error.
     */
    public void do_loop() {
        log("P2PGateway, do_loop" );

		mThreadRecvCtrl = new ThreadRecvCtrl();
		mThreadRecvCtrl.setRunning(true);
		mThreadRecvCtrl.start();

    }

    /**
     * what=7 asks the UI to reconnect this gateway; signal_disconnected below uses what=2, both
     * with the DID as obj.
     */
    public void signal_reconnect(){
        log("signal_reconnect()" );
        Message msg = uiHandler.obtainMessage();
        msg.what = 7;

        msg.obj = mGatewayDID;
        msg.sendToTarget();
    }
    public void signal_disconnected(){
        log("signal_disconnected()" );
        Message msg = uiHandler.obtainMessage();
        msg.what = 2;

        msg.obj = mGatewayDID;
        msg.sendToTarget();
    }

    private void log(String msg) {
        Log.v(WHS.TAG, "P2PGateway(" + mGatewayDID + ")> " + msg);
    }
    
    /**
     * Runs on ThreadRecvCtrl when the gateway sends CMD_AUTH_REQ, so the wait below also stalls
     * control-channel reading. Returns the write result, or -1 when nothing was sent.
     */
    public int send_auth_info(){

        log("send_auth_info()");
        updateStatus("send_login_password");


        // In pre-connect mode, polls every 100 ms until WHS.mGestruePwInput is non-empty, then
        // uses it as the password.
        if(true == WHS.mPreConnectGateway){
            while(null == WHS.mGestruePwInput || 0 >= WHS.mGestruePwInput.length()){
                try {
                    log("wait for gesture password input finish...");
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mGatewayPassword = WHS.mGestruePwInput;

        }
    	int nRet = -1;
    	ByteBuffer byteBuffer = ByteBuffer.allocate(256);
	
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    	if (WHS.AES_ENABLE) {
			final int cmdHeader = 0x01000000; // 包的内容需要AES加密
			byte[] destDataBytes = AESUtils.encryptAES(mGatewayPassword);
			// AES output is expected in whole 16-byte blocks; any other length skips the send and
			// returns -1.
			if (0 == destDataBytes.length % 16) {
				// Header is 0x01000000 plus the ciphertext length; little-endian, 32 bytes goes
				// out as 20 00 00 01 followed by the data.
				byteBuffer.putInt(destDataBytes.length + cmdHeader);
				byteBuffer.put(destDataBytes, 0, destDataBytes.length);
				nRet = sendCtrl(byteBuffer, destDataBytes.length + 4);
			}
		}else{
			String destDataBytes = mGatewayPassword;
			// Fixed 16-byte payload: 4 header bytes plus 16 password bytes make the 20 sent. The
			// buffer starts zeroed, so a shorter password is zero-padded and only the first 16
			// bytes of a longer one are sent.
			byteBuffer.putInt(0x01000010);
			byteBuffer.put(destDataBytes.getBytes());
			nRet = sendCtrl(byteBuffer, 20);
		}
		
		return nRet;

    }

	/**
	 * Sends only when AES is enabled; the gateway's answer arrives as CMD_AESKEY_RSP on
	 * ThreadRecvCtrl and is posted as what=81.
	 */
	public void sendUserAesKey(String aesStr) {

		log("sendUserAesKey()");

		if(null == aesStr){
			log("invalid aes key!!!");
			return;
		}

		int nRet = -1;
		updateStatus("Send aes key");

		ByteBuffer byteBuffer = ByteBuffer.allocate(256);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		if (WHS.AES_ENABLE) {
			final int cmdHeader = 0x13000000; // 包的内容需要AES加密
			byte[] destDataBytes = AESUtils.encryptAES(aesStr);

			if (0 == destDataBytes.length % 16) {
				byteBuffer.putInt(destDataBytes.length + cmdHeader);
				byteBuffer.put(destDataBytes, 0, destDataBytes.length);
				nRet = sendCtrl(byteBuffer, destDataBytes.length + 4);
				log("nRet = " + nRet);
			} else {
				log("encrypt data length error!");
			}
		}

		return;
	}
	
	/**
	 * Plain payload is "md5;size;version" with the MD5 lower-cased, e.g. "ab12...;1048576;v2",
	 * then encrypted. The reply comes back as CMD_UPGRADE_RSP (what=83). Nothing is sent without
	 * AES.
	 */
	public void sendUpgradeRequest(long uFileSiz, String strMd5, String strVersion) {

		log("sendUpgradeRequest(). file size = " + uFileSiz + ", md5 = " + strMd5);
		updateFirmwareStatus("send_upgrade_request");
		
		int nRet = -1;
    	ByteBuffer byteBuffer = ByteBuffer.allocate(256);
	
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    	if (WHS.AES_ENABLE) {
    		final int cmdHeader = 0x15000000; //包的内容需要AES加密
    		String sourceDataStr = strMd5.toLowerCase()+";"+uFileSiz+";" + strVersion;
    		byte[] destDataBytes = AESUtils.encryptAES(sourceDataStr);
    		
    		if(0 == destDataBytes.length % 16)
    		{
    			byteBuffer.putInt(destDataBytes.length + cmdHeader);
    			byteBuffer.put(destDataBytes, 0, destDataBytes.length);
    			nRet = sendCtrl(byteBuffer, destDataBytes.length + 4);
    			log("nRet = " + nRet);
    		}
    		else
    		{
    			log("encrypt data length error!");
    		}
		
    	}
	}
	
	/**
	 * Blocks the caller until the file is fully written or an exception occurs. Exceptions,
	 * including the closed-session IOException, are only printed.
	 */
	public void sendUpgradeFirmware(String fileName) {
		
		log("sendUpgradeFirmware(). file path = " + fileName);
        updateFirmwareStatus("Send_firmware_file_to_gateway");
        
		int[] pnWriteSize = new int[1];
		int iRet = -1;
        byte []readBuf = new byte[8192];
        int wLenTotal = 0;
        int dataLen = 0;
        
        try (InputStream fin = new FileInputStream(fileName)) {
			
			while(true) {
				
				// Flow control: while the value reported for channel 3 is at least one chunk
				// (8192), wait 100 ms instead of writing more. A session that is gone ends the transfer.
				if (PPPP_APIs.PPPP_Check_Buffer(mSession, CH_FILE, pnWriteSize, null) < 0)
					throw new IOException("session closed");
			    if(pnWriteSize[0] >= readBuf.length) {
			    	
			    	Thread.sleep(100);
			    }else {
			    
			    	dataLen = fin.read(readBuf);
			    	
			    	if(-1 == dataLen){
			    		log("file send finished!");
			    		break;
			    	}

			    	iRet = PPPP_APIs.PPPP_Write(mSession, CH_FILE, readBuf, dataLen);
			    	// Adds PPPP_Write's return value, so wLenTotal is the byte count the library
			    	// reported written.
			    	wLenTotal += iRet;
				}
			    
			} 
			
			log("gateway firmware send finished! wLenTotal = " + wLenTotal);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Resets the reconnect bookkeeping so the next receive loop again treats early timeouts as a
     * failed first connection.
     */
    public void clearP2pCount()
    {
    	m_bConnRelay = false;
    	m_nRetryTime = 0;
    	m_bFirstFailed = true;
    }

    /**
     * "yes" starts the upgrade and schedules an empty what=1000 message on WHS's handler after
     * 1000 ms. Any other string posts what=20 as a user cancel. Both happen only when the frame
     * was sent; with AES off nothing happens.
     */
    public void sendStartUpgradeCmd(String sCmd) {
    	
    	log("sendStartUpgradeCmd()");
    	
    	updateFirmwareStatus("Send_start_upgrade_command");

		int nRet = -1;
    	ByteBuffer byteBuffer = ByteBuffer.allocate(256);

		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    	if (WHS.AES_ENABLE) {
    		final int cmdHeader = 0x19000000; //包的内容需要AES加密
    		byte[] destDataBytes = AESUtils.encryptAES(sCmd);
    		
    		if(0 == destDataBytes.length % 16)
    		{
    			byteBuffer.putInt(destDataBytes.length + cmdHeader);
    			byteBuffer.put(destDataBytes, 0, destDataBytes.length);
    			nRet = sendCtrl(byteBuffer, destDataBytes.length + 4);
    			log("nRet = " + nRet);
    			
        		if(sCmd.equals("yes")){
        			
        			updateFirmwareStatus("start_to_upgrade_firmware");
        			
        			WHS.getHandler().sendEmptyMessageDelayed(1000, 1000);
    			}else{
    				Message otaMsg = WHS.getHandler().obtainMessage();
    		   		otaMsg.what = 20;
    		   		otaMsg.obj = "Gateway_upgrade_user_cancel_msg";
    		   		otaMsg.sendToTarget();
        		}
    		}
    		else
    		{
    			log("encrypt data length error!");
    		}
		  }
	}
    
	/**
	 * Least significant byte first: 0x01000010 becomes {0x10, 0x00, 0x00, 0x01}, the same layout
	 * ByteBuffer writes in LITTLE_ENDIAN order.
	 */
	public static final byte[] intToByteArray_Little(int value)   
	{   
	        return new byte[] {   
	                (byte)value,   
	                (byte)(value >>> 8),   
	                (byte)(value >>> 16),   
	                (byte)(value >>> 24)
	        };   
	}
	 

	 /**
	  * One connect attempt per thread, for the mode given to setConnMode before start(); the
	  * thread exits after that single attempt.
	  */
	 class ThreadConnect extends Thread{
		 
		 private boolean isRunningConn = false;
		 private int mnMode = MODE__LAN;

		 public void setConnMode( int nMode ) {
			 mnMode = nMode;
		 }
		 public void setRunning( boolean bRunning ) {
			 isRunningConn = bRunning;
		 }

		    @Override
		    public void run() {
		    	
		    	super.run();
		    	log("ThreadConnect - run(). isRunningConn =  "+isRunningConn + "mode ="+mnMode);
		    	
				if( isRunningConn ) {
					if( mnMode == MODE__LAN)
						updateStatus("Connecting_to_gateway");

					int nSession = connect_to_gateway(mnMode);
				
					// Holding the instance lock makes the check of m_bStopconnect and its setting
					// on success atomic, so only one thread can adopt its session.
					synchronized (P2PGateway.this) {
					if (m_bStopconnect) {
						if (nSession >= 0)
							PPPP_APIs.PPPP_Close( nSession );
					}
					else {
						if( nSession < 0 ) {
							// Counts failed modes in this race; after all three fail (count 3)
							// only a log line is added, while each failure still posts what=5 with
							// the error code in arg1.
							m_nFailedCount++;
							isConnected = false;
							isAuth = false;

							if( m_nFailedCount >= MAX_CONN_MODE ) {
								log( "p2p connect fail. isRunningConn = " + isRunningConn);
							}

							if( isRunningConn ) {
						        Message localMessage = new Message();
							      localMessage.what = CODE_INFO_CONNECT_MODE_FAIL;
							      localMessage.obj = mGatewayDID;
							      localMessage.arg1 = nSession;
							      
							      uiHandler.sendMessage(localMessage);
							}
						}else{
							// A session that succeeds after disconnect cleared the running flag is
							// closed here instead of being stored.
							isConnected = isRunningConn;
							isAuth = false;

							log( "p2p connect success. isRunningConn = " + isRunningConn);
							if(!isRunningConn) {
					        	if( nSession >= 0 )
					        		PPPP_APIs.PPPP_Close( nSession );
					        }else{
					        	// what=6 tells the UI the session is up; the UI is expected to
					        	// call do_loop next.
					        	mSession = nSession;
					        	Message localMessage = new Message();
							      localMessage.what = 6;
							      localMessage.obj = mGatewayDID;

							      uiHandler.sendMessage(localMessage);

							      // the first successful mode stops the other connect attempts
							      m_bStopconnect = true;
							      PPPP_APIs.PPPP_Connect_Break();
							}

						}
					}
					}
					
				}

		    	mThreadConnAry[mnMode] = null;
				log( "ThreadConnect exit.");
		    }//end run()
	 };
	 
	 /**
	  * Reads 4-byte command codes on the control channel with 500 ms reads until stopped,
	  * disconnected or refused, and turns each command into a Handler message.
	  */
	 class ThreadRecvCtrl extends Thread {
		 
		 private byte[]  ioData = null;
		 private byte[]  ioDataTmp = null;
		 private int[] recvSize = new int[1];
		 private int[] readTmp = new int[1];
		 private boolean isRunningRecv = false;

		 public void setRunning( boolean bRunning ) {
			 isRunningRecv = bRunning;
		 }
		    
		    /**
		     * Collects acturedReadSize[0] bytes through the 4-byte ioDataTmp, copying each piece
		     * at offset ioReadSize. Any result other than -3 (success included) ends the loop
		     * after copying.
		     */
		    int readDataFromRemote( int nInstance, byte byChannel, byte [] ioData, int[] acturedReadSize, int timeout ) {
		    	
		    	int nRet = -1;
		    	int ioReadSize  = 0;
		    	int timeoutCount = 0;
		    	
		    	while( isRunningRecv && (ioReadSize < acturedReadSize[0] )) {
		    		
		    		readTmp[0] = acturedReadSize[0] - ioReadSize;	//read at most the remaining size
		    		nRet = PPPP_APIs.PPPP_Read(nInstance, byChannel, ioDataTmp,	readTmp, timeout);
		    		System.arraycopy(ioDataTmp, 0, ioData, ioReadSize, readTmp[0]);

		    		ioReadSize += readTmp[0];
		    		
		    		if( !isRunningRecv )
		    			break;
		    		
		    		// During the first round (m_bFirstFailed) it retries 8 more times after the
		    		// first timeout; the 9th timeout in a row ends the read, about 4.5 s at 500 ms
		    		// each. Later timeouts are retried for as long as the thread runs.
		    		if( nRet == -3 ) {	// time out
		    			
		    			if( m_bFirstFailed ) {
		    				if( timeoutCount >= 8)
		    					break;
		    				timeoutCount++;
		    				continue;
		    			}else{
		    				continue;
		    			}
		    			
		    		}else{
		    			break;
		    		}
		    	}

		    	return nRet;
		    }
		    
   @Override
		    public void run() {
		    	
		    	super.run();
		    	log("ThreadRecvCtrl - run(). isRunningRecv = " + isRunningRecv );
		    	
		    	do{

					recvSize[0] = 4;
					ioData = new byte[4];
					ioDataTmp = new byte[4];
					int nRet = readDataFromRemote( mSession,  CH_CTRL, ioData,	recvSize, 500 );

		    		// -13, -12 and -11 end the loop and post what=2; -14 means this side closed
		    		// the session, so no message is posted.
		    		if (nRet == -13) {
		        		log("gateway disconnect  ThreadRecvCtrl: Session TimeOUT! ");
		        		isConnected = false;
		           	 	signal_disconnected();
		           	 	break;
		            }
		            
		            if (nRet == -12) {
		        		log("gateway disconnect ThreadRecvCtrl: Session Remote Close! ");
		        		isConnected = false;
		           	 	signal_disconnected();
		           	 	break;
		            }
		            if(nRet == -14) {
		            	log("ThreadRecvCtrl: myself called PPPP_Close!");
		            	isConnected = false;
		            	break;
		            }
		                
		            if( nRet == -11 ) {
		            	Log.e("gateway disconnect", "ThreadRecvCtrl: invalid_session! "+ nRet);
		            	isConnected = false;
		            	signal_disconnected();
		            	break;
		            }

		            // A timeout that survives the first-round retries means the session never
		            // delivered data; it is marked for relay and a reconnect (what=7) is
		            // requested.
		            if(nRet == -3 && m_bFirstFailed)
		            {
		            	m_bConnRelay = true;
		            	isConnected = false;
		            	
		            	signal_reconnect(); //here for reconnect
		            	break;
		            }

					if (recvSize[0] > 0) {
						ByteBuffer byteBuffer = ByteBuffer.wrap(ioData);
						byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
						int cmd = byteBuffer.getInt();
						log("ThreadRecvCtrl.  ctrlType=" + cmd );
						// Auth replies are one 4-byte code with no payload. CMD_AUTH_OK posts
						// what=8 with the password; CMD_AUTH_NOTOK stops the loop and posts
						// what=9.
						if (cmd == CMD_AUTH_REQ) {
							send_auth_info();
						} else if (cmd == CMD_AUTH_OK) {
							isAuth = true;
							
							Message localMessage = uiHandler.obtainMessage();
							localMessage.what = 8;
							localMessage.obj = mGatewayPassword;
							localMessage.sendToTarget();
							
						} else if (cmd == CMD_AUTH_NOTOK) {
							isAuth = false;
							isRunningRecv = false;
							
							Message localMessage = uiHandler.obtainMessage();
							localMessage.what = 9;
							localMessage.obj = mGatewayDID;
							localMessage.sendToTarget();

							break;
							
						} else if( cmd == 0x06 ){
		    				log("Get Alarm Message");
		    				// A null result ends the receive loop; waitToRead has already cleared
		    				// isConnected, and posted what=2 when the length read failed.
		    				byte[] data = waitToRead(P2PGateway.CH_CTRL);
		    				if(data == null)
		    					break;

		    				String destStr = null;
		    				if(WHS.AES_ENABLE)
		    				{
		    					//the encrypted data length must be a multiple of 16
	    						int nRemain = data.length % 16;
	        	                // Ciphertext that is not a whole number of 16-byte blocks is
	        	                // logged and dropped, with no message posted.
	        	                if(0 == nRemain)
	        	                {
	        	            		destStr = AESUtils.decryptAES(data);
	        	            		if(null != destStr)
	        	            		{
	        	            			destStr = AESUtils.delTailString(destStr);
	        	            		}
	        	            		
	        	            		if (destStr != null) {
	        	            			Message localMessage = new Message();
				        				localMessage.what = 10;
				        				localMessage.obj = destStr;
				        				uiHandler.sendMessage(localMessage);
				        			}
	        	                }
	        	                else
	        	                {
	        	                	log("received data length error!" );
	        	                }
		    				}
		    				else
		    				{
		    					destStr = new String(data);
		    					Message localMessage = new Message();
		        				localMessage.what = 10;
		        				localMessage.obj = destStr;
		        				uiHandler.sendMessage(localMessage);
		    				}
		    				
		    			}else if( cmd == CMD_STATUS ){
		    				log("Get Item Status Message");
		    				byte[] data = waitToRead(P2PGateway.CH_CTRL);
		    				if(data == null)
		    					break;
		    				
		    				String destStr = null;
		    				if(WHS.AES_ENABLE)
		    				{
		    					//the encrypted data length must be a multiple of 16
	    						int nRemain = data.length % 16;
	        	                if(0 == nRemain)
	        	                {
	        	            		destStr = AESUtils.decryptAES(data);
	        	            		if(null != destStr)
	        	            		{
	        	            			destStr = AESUtils.delTailString(destStr);
	        	            		}
	        	            		
	        	            		if (destStr != null) {
				        				Message localMessage = new Message();
				       					localMessage.what = 101;
				       					localMessage.obj = destStr;
				       					uiHandler.sendMessage(localMessage);
				        			}
	        	                }
	        	                else
	        	                {
	        	                	log("received data length error!" );
	        	                }
		    				}
		    				else
		    				{
		    					destStr = new String(data);
		    					Message localMessage = new Message();
		       					localMessage.what = 101;
		       					localMessage.obj = destStr;
		       					uiHandler.sendMessage(localMessage);
		    				}
		    					    				
		    			} else if (cmd == CMD_AESKEY_RSP) {
							log("get save AES key response");
							byte[] data = waitToRead(P2PGateway.CH_CTRL);
							if (data == null)
								break;

							String destStr = null;
							if (WHS.AES_ENABLE) {
								// the encrypted data length must be a multiple of 16
								int nRemain = data.length % 16;
								if (0 == nRemain) {
									destStr = AESUtils.decryptAES(data);
									if (null != destStr) {
										destStr = AESUtils.delTailString(destStr);
									}

									if (destStr != null) {
										Message localMessage = new Message();
										localMessage.what = 81;
										localMessage.obj = destStr;
										uiHandler.sendMessage(localMessage);
									}
								} else {
									log("received data length error!");
								}
							}
						}  else if (cmd == CMD_UPGRADE_RSP) {
		    				log("get CMD_UPGRADE_RSP");
		    				byte[] data = waitToRead(P2PGateway.CH_CTRL);
		    				if(data == null)
		    					break;
		    				
		    				String destStr = null;
		    				if(WHS.AES_ENABLE)
		    				{
		    					//the encrypted data length must be a multiple of 16
	    						int nRemain = data.length % 16;
	        	                if(0 == nRemain)
	        	                {
	        	            		destStr = AESUtils.decryptAES(data);
	        	            		if(null != destStr)
	        	            		{
	        	            			destStr = AESUtils.delTailString(destStr);
	        	            		}
	        	            		
	        	            		if (destStr != null) {
	        	            			Message localMessage = new Message();
				       					localMessage.what = 83;
				       					localMessage.obj = destStr;
				       					uiHandler.sendMessage(localMessage);
				        			}
	        	                }
	        	                else
	        	                {
	        	                	log("received data length error!" );
	        	                }
		    				}
		    			}
		    			else if (cmd == CMD_UPGRADE_DOWNLOAD_COMPLETED)						//网关发送的成功命令
						{
							log("get CMD_UPGRADE_DOWNLOAD_COMPLETED");
							Message localMessage = new Message();
							localMessage.what = 84;
							uiHandler.sendMessage(localMessage);
						}
		    			else if (cmd == CMD_UPGRADE_DOWNLOAD_ERROR)//网关发送的失败命令
						{
							log("get CMD_UPGRADE_DOWNLOAD_ERROR");
							Message localMessage = new Message();
							localMessage.what = 85;
							uiHandler.sendMessage(localMessage);
						}
		            }

		            // Clears the first-round flag once a round gets here, so later timeouts no
		            // longer trigger the relay reconnect.
		            if( nRet != -13 )
	            		m_bFirstFailed = false;
		        } while( isRunningRecv && isConnected);

		    	// Cleared on every exit path so disconnect will not try to stop an
		    	// already-finished thread.
		    	mThreadRecvCtrl = null;
		    	log( "ThreadRecvCtrl exit.");

		    }//end run
	 };
}
