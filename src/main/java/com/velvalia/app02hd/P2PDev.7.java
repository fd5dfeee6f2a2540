package com.velvalia.app02hd;

import android.util.Log;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.model.ModelHelper;

public class P2PDev {
	private String TAG = P2PDev.class.getSimpleName() + "@"
			+ Integer.toHexString(hashCode());
	private boolean DEBUG = false;
	private boolean DEBUG_VERBOSE = false;

	public static String str_log;

	String dev_id1 = "";
	String m_devID = "";

	public int m_nCurCamIndex = -1;
	byte m_nAVDataChannel = 1;
	int m_nConnInfo = 5000;

	volatile boolean m_bGetRealPic = false;

	protected volatile boolean m_bPlaybackEnd = false;
	protected volatile boolean m_SoundOn = true;

	volatile boolean enableAES = true;

	boolean m_bStartAV = false;
	int m_handleSession = -1;
	protected volatile boolean m_bAuthRespFromDev = false;
	volatile boolean m_bRunning = false;

	private ModelHelper mParam;

	public static boolean ms_bNetworkAvailable = false;

	class ThreadStartAV extends Thread {
		boolean bStarting = true;

		public ThreadStartAV(int resolution, boolean bAudio,
				int mConsumedRVDPAudioNotification) {
			this.resolution = resolution;
			this.bAudio = bAudio;
			this.mConsumedRVDPAudioNotification =
				mConsumedRVDPAudioNotification;
		}

		int resolution = 0;
		boolean bAudio = false;
		int mConsumedRVDPAudioNotification = 0;

		@Override
		public String toString() {
			return getClass().getSimpleName()
				+ "@"+ Integer.toHexString(hashCode());
		}
		@Override
		public void run() {
			super.run();

			m_bStartAV = true;
			int i = 0;

			// Wait for the authorization response, a connection failure or a timeout.
			while (bStarting) {
				if (ms_bNetworkAvailable == false) {
					updateAVListenerInfo(5002, 0, 0);
					break;
				}

				if (P2PDev.this.m_bAuthRespFromDev == false) {
					if (m_handleSession >= 0) {
						continue;
					}
					else {
						if (m_nConnInfo > 5001 &&
							m_nConnInfo <= 5005) {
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



			if (P2PDev.this.isAuthorized() == true) {
				synchronized (this) {
					// Start Receive AV data Thread.
					if (m_threadRecvAVData == null) {
						m_threadRecvAVData = new ThreadRecvAVData();
						m_threadRecvAVData.start();
					}

					// Start playback AV data thread.
					if (m_nAVDataChannel == 1) {
						if (m_threadPlayVideo == null) {
							m_threadPlayVideo = new ThreadPlayVideo();
							m_threadPlayVideo.start();
						}
						if (m_threadPlayAudio == null && bAudio == true) {
							m_threadPlayAudio = new ThreadPlayAudio();
							m_threadPlayAudio.start();
						}
					}
					else if (m_nAVDataChannel == 3) {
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


				if (m_nAVDataChannel == 1 ||
					mParam.getModel() < 4 ) {
					if (bAudio == true) {
						// Open audio notification.
						byte[] byteAudioReq =
							(new Ex_IOCTRLAVStream(
								m_nCurCamIndex,
								0,
								mConsumedRVDPAudioNotification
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
						mConsumedRVDPAudioNotification
					);
					if (err < 0) {
						m_nConnInfo = 5005;
						updateAVListenerInfo(
							m_nConnInfo,
							err,
							0
						);
					}
				}

				if (m_nAVDataChannel == 3) {
					sendIOCtrl_playback(0);
				}

				if (m_nAVDataChannel == 4) {
					sendIOCtrl_download(0x10);
				}
			}
			else {
				if (m_handleSession >= 0) {
					m_nConnInfo = 5001;
				}
				else {
					m_nConnInfo = 5005;
				}

				updateAVListenerInfo(
					m_nConnInfo,
					0,
					0
				);
			}

			m_bStartAV = true;
			m_threadStartAV = null;
		}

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

	private ThreadStartAV m_threadStartAV = null;
	class ThreadRecvIOCtrl extends Thread {
		@Override
		public String toString() {
			return getClass().getSimpleName()
				+"@"+ Integer.toHexString(hashCode());
		}
	}

	class ThreadRecvAVData extends Thread {
		protected long totalReceiveByte = 0;
		long nExitTick0 = System.currentTimeMillis();
		protected long avgBps = 0;
		volatile boolean bRecving = false;

		byte[] pAVData = new byte[524288];
		byte[] pAVDataTmp = new byte[524288];
		int[] arrReadTmp = new int[1];
		int[] nRecvSize = new int[1];
		int nCurStreamIOType = 0x00;
		int nRet = 0;
		AVStreamIOHead pStreamIOHead = new AVStreamIOHead();

		int readDataFromRemote(int nSession, byte nChannel, byte[] pAVData,
				int[] nSize, int nTimeOut) {
			if (DEBUG &&DEBUG_VERBOSE) {
				Log.v(TAG, "readDataFromRemote(): Start!"
					+" size="+ nSize[0] +", ");
			}

			int nCopyed = 0;
			int nRecved = 0;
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

                        if (m_nAVDataChannel == 1) {
                            if (cnt10 >= 10) {
                                updateAVListenerInfo(
                                    5213,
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

                    totalReceiveByte += arrReadTmp[0];
                }
                else {
                    if (nRet == 0) {
                        nRecved = 0;
                    }
                    else {
                        nRecved++;
                    }

                    if (nRecved >= 2) {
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
                if (m_nAVDataChannel == 3 &&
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
                if (nRecvSize[0] == -1) {
                    break;
                }
                else if (nRet == -13) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(
                        5006,
                        nRet,
                        0
                    );
                    Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_TIMEOUT!"
                        +" nRet="+ nRet +", "+ m_devID);

                    break;
                }
                else if (nRet == -12) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(
                        5006,
                        nRet,
                        0
                    );
                    Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_REMOTE!"
                        +" nRet="+ nRet +", "+ m_devID);

                    break;
                }
                else if (nRet == -14) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(
                        5006,
                        nRet,
                        0
                    );
                    Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_CALLED!"
                        +" nRet="+ nRet +", "+ m_devID);

                    break;
                }
                else if (nRet == -11) {
                    m_nConnInfo = 5006;
                    updateAVListenerInfo(
                        5006,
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
                        m_nConnInfo = 5006;
                        Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_TIMEOUT!"
                            +" nRet="+ nRet +", "+ m_devID);

                        break;
                    }
                    else if (nRet == -12) {
                        m_nConnInfo = 5006;
                        Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_REMOTE!"
                            +" nRet="+ nRet +", "+ m_devID);

                        break;
                    }
                    else if (nRet == -14) {
                        m_nConnInfo = 5006;
                        Log.w(TAG, ""+ this +" ERROR_PPPP_SESSION_CLOSED_CALLED!"
                            +" nRet="+ nRet +", "+ m_devID);

                        break;
                    }
                    else if (nRet == -11) {
                        m_nConnInfo = 5006;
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
                                int bps = (int) ((1000 / tickSpan) * nRecvSize[0]);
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
                            m_nConnInfo = 5006;
                            updateAVListenerInfo(
                                5006,
                                nRet,
                                0
                            );
                            Log.e(TAG, ""+ this +" out of buffer!"
                                +" nRecvSize="+ nRecvSize[0] +"(>"+ pAVData.length +"),"
                                +" nCurStreamIOType="+ nCurStreamIOType);

                            break;
                        }

                        if (nCurStreamIOType == 3) {	// Audio data
                            if ((mParam.getModel() != 4 &&
                                mParam.getModel() != 10) ||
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
                            if (m_nAVDataChannel == 1) {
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
                            else if (m_nAVDataChannel == 3) {
                                m_fifoVideo.addLast(
                                    nCurStreamIOType,
                                    pAVData,
                                    nRecvSize[0]
                                );
                            }
                        }
                        else if (nCurStreamIOType == 5) {	// PB data
                            avFrameHead.setData(pAVData, 0);
                            downloadPercent = Integer.valueOf(String.valueOf((avFrameHead.getFlag() + 1)));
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

                        switch (m_nAVDataChannel) {
                        case 1:
                            if (nExitTickSpan >= 8000) {
                                PPPP_APIs.PPPP_ForceClose(m_handleSession);
                            }
                            break;
                        case 3:
                            if (nExitTickSpan >= 3500) {
                                PPPP_APIs.PPPP_ForceClose(m_handleSession);
                            }
                            break;
                        case 4:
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
                    m_nAVDataChannel != 4) {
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

        public void stopThread() {
            if (DEBUG) {
                Log.v(TAG, "stopThread(): "+ this +" @ "+ dev_id1);
            }
            bRecving = false;
            nExitTick0 = System.currentTimeMillis();
            str_log = " ThreadRecvAVData, 2, stopThread()";
        }
    }

    private ThreadRecvAVData m_threadRecvAVData = null;

    private ThreadPlayAudio m_threadPlayAudio = null;

    private ThreadPlayVideo m_threadPlayVideo = null;

    protected FIFO m_fifoVideo = new FIFO();

    protected FIFO m_fifoFile = new FIFO();

    protected int downloadPercent=0;

    private ThreadDownload m_threadDownload = null;

    public static FIFO m_fifoAudio = new FIFO();

}
