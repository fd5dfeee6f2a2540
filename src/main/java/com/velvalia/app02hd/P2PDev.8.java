package com.velvalia.app02hd;

import android.util.Log;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;

public class P2PDev {
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	private boolean DEBUG = false;
	String dev_id1 = "";
	String m_devID = "";
	int m_nConnInfo = 5000;
	int m_nConnMode = -1;
	int mWaitTime_ms = 0;
	int m_handleSession = -1;
	protected volatile boolean m_bAuthRespFromDev = false;
	volatile boolean m_bRunning = false;
	private ThreadConnect m_threadConnect = null;
	private ThreadRecvIOCtrl m_threadRecvIOCtrl = null;

	class ThreadConnect extends Thread {
		public volatile boolean bManuReconnect = false;
		private boolean bRunningThread = true;

		@Override
		public void run() {
			super.run();
			P2PDev.this.m_bRunning = true;
			int connectTries = 0;
			int waitSlices = 10;
			do {
				// A non-negative handle is a live session, checked every 5 s (ten 500 ms slices).
				if (P2PDev.this.m_handleSession >= 0) {
					// Connected: idle a while, then check whether the session should end
					for (int waitIndex = 0; waitIndex < waitSlices && P2PDev.this.m_bRunning; waitIndex++) {
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Ends the loop when stopping, or when the device has answered authorization
					// and this side is not authorized.
					if (!P2PDev.this.m_bRunning || P2PDev.this.m_bAuthRespFromDev && !P2PDev.this.isAuthorized()) {
						break;
					}
				} else {
					P2PDev.this.resetCameraParameters();
					P2PDev.this.resetAuthorizeStatus();
					P2PDev.this.m_nConnInfo = 5001;
					P2PDev.this.updateAVListenerInfo(5001, 0, 0);
					if (P2PDev.this.mWaitTime_ms > 0) {
						try {
							Thread.sleep(P2PDev.this.mWaitTime_ms);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					P2PDev dev = P2PDev.this;
					dev.m_handleSession = PPPP_APIs.PPPP_Connect(dev.m_devID, (byte) 1, 0);
					if (P2PDev.this.DEBUG) {
						Log.d(P2PDev.this.TAG,
								"ThreadConnect.run(): m_devID=" + P2PDev.this.m_devID + ", m_handleSession="
								+ P2PDev.this.m_handleSession + " @ " + this);
					}
					connectTries++;
					if (P2PDev.this.m_handleSession < 0) {
						// Non-zero when the error code means retrying is pointless
						int stopRetrying;
						// Codes -4 and -8 report 5003 and stop, -6 reports 5005 and stops, and any
						// other negative code reports 5005 and retries.
						if (P2PDev.this.m_handleSession != -4 && P2PDev.this.m_handleSession != -8) {
							P2PDev.this.m_nConnInfo = 5005;
							if (P2PDev.this.m_handleSession != -6) {
								stopRetrying = 0;
							} else {
								stopRetrying = 1;
							}
						} else {
							P2PDev.this.m_nConnInfo = 5003;
							stopRetrying = 1;
						}
						P2PDev failedDev = P2PDev.this;
						failedDev.updateAVListenerInfo(failedDev.m_nConnInfo, P2PDev.this.m_handleSession, 0);
						if (stopRetrying != 0) {
							break;
						}
						// After several failed tries, wait longer between attempts
						if (connectTries >= 3) {
							waitSlices = 120;
						}
						for (int retryWait = 0; retryWait < waitSlices && P2PDev.this.m_bRunning; retryWait++) {
							// A manual reconnect request ends the wait early and is cleared, so it
							// triggers only one early retry.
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
					// If the check fails, m_nConnMode keeps its previous value.
					if (PPPP_APIs.PPPP_Check(P2PDev.this.m_handleSession, session) == 0) {
						P2PDev.this.m_nConnMode = session.getMode();
					}
					synchronized (this) {
						// Only one receive thread is ever started; later reconnects reuse it.
						if (P2PDev.this.m_threadRecvIOCtrl == null) {
							P2PDev.this.m_threadRecvIOCtrl = new ThreadRecvIOCtrl();
							P2PDev.this.m_threadRecvIOCtrl.start();
						}
						connectTries = 0;
						waitSlices = 10;
					}
				}
			} while (bRunningThread);
			P2PDev.this.m_threadConnect = null;
			if (P2PDev.this.DEBUG) {
				Log.d(P2PDev.this.TAG, "ThreadConnect.run(): " + this + " will done! @ " + P2PDev.this.dev_id1);
			}
		}

		public void stopThread() {
			bRunningThread = false;
		}
	}
}
