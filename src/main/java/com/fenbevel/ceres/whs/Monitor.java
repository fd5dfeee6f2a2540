/*
 * Shows the latest video frame from a P2P device on this surface. It also relays the device's
 * status, recording and IO-control callbacks to IPCamControlActivity's handler as messages.
 * updateVFrame stores each frame and draws it at once, scaled into rectVideo, which surfaceChanged
 * sizes to the surface. The lock on this object keeps the rectangle from changing during a draw.
 * When the activity's handler is null, events are dropped.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;

public class Monitor extends SurfaceView implements SurfaceHolder.Callback,
		IAVListener, IRecvIOCtrlListener {

	public static String TAG = "Monitor";
	private SurfaceHolder surHolder = null;
	private final Paint m_videoPaint = new Paint();
	private Bitmap m_lastBmp = null;
	/**
	 * 10 x 10 until the first surfaceChanged supplies the real size.
	 */
	private Rect rectVideo = new Rect(0, 0, 10, 10);
	private int vWidth = 10;
	private int vHeight = 10;
	
	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		surHolder = this.getHolder();
		surHolder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		log("width = " + width + ", height = " + height);
		if(vWidth!=width || vHeight !=height){
			vWidth = width;
			vHeight  = height;
			
			synchronized (this) {
				rectVideo.set(0, 0, width, height);
			}
		}
	}
	
	public void drawVideo(){
		synchronized (this) {
			// lockCanvas returns null while no surface exists; a frame arriving then is not drawn.
			Canvas canvas = surHolder.lockCanvas(null);
			if (canvas != null) {
				canvas.drawColor(Color.BLACK);
				// A null source rect draws the whole bitmap stretched into rectVideo, without
				// keeping its aspect ratio.
				if (m_lastBmp != null)
					canvas.drawBitmap(m_lastBmp, null, rectVideo, m_videoPaint);
				surHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void updateVFrame(Bitmap bitmap, Object userData) {
		m_lastBmp = bitmap;
		drawVideo();
	}
	
	@Override
	public void updateAVInfo(int typeInfo, Object userData, int codeInfo,
			int avChannel) {
		log("Monitor - updateAVInfo(). codeInfo = " + typeInfo + ", errCode = " + codeInfo);
		// A message goes out only when the device maps this type/code pair to a non-null text.
		String tips = ((P2PDev)userData).getP2PDevStateStr(typeInfo, codeInfo);
		if(tips!=null){
			Handler mHandler = IPCamControlActivity.getCamViewHandler();
			if(mHandler!=null){
				Message msg = mHandler.obtainMessage();
				msg.what = IPCamControlActivity.MONITOR_P2P_CAMERA_STATE_CHAGNE; // error tips
				msg.obj = tips;
				msg.arg1 = typeInfo;
				msg.arg2 = codeInfo;
				msg.sendToTarget();
			}			
		}
	}


	@Override
	public void updateAVInfo2(int typeInfo, Object userData, int codeInfo,
			int recording) {
		log("Monitor - updateAVInfo2(). codeInfo = " + typeInfo + ", errCode = " + codeInfo);
		// Other types are ignored; the message carries the device id and the recording value.
		if(typeInfo == P2PDev.STATUS_INFO_REMOTE_RECORDING){
			P2PDev dev = (P2PDev)userData;
			Handler mHandler = IPCamControlActivity.getCamViewHandler();
			if(mHandler!=null){
				Message msg = mHandler.obtainMessage();
				msg.what = IPCamControlActivity.MONITOR_P2P_CAMERA_AVINFO2_DATA;
				msg.obj = dev.getDev_id1();
				msg.arg1 = typeInfo;
				msg.arg2 = recording;
				msg.sendToTarget();
			}
		}
	}
	
	@Override
	public void onRecvIOCtrlData(int type, Object userData, byte[] data) {
		log("Monitor - onRecvIOCtrlData(). codeInfo = " + type);
		Handler mHandler = IPCamControlActivity.getCamViewHandler();
		if(mHandler!=null){
			Message msg = mHandler.obtainMessage();
			msg.what = IPCamControlActivity.MONITOR_P2P_CAMERA_IOCTRL_DATA; // received IO control data
			msg.arg1 = type;
			msg.obj = userData;
			// The payload travels under the "data" key of the message Bundle; with null data the
			// message has no Bundle.
			if(data!=null){
				Bundle bundle = new Bundle();
				bundle.putByteArray("data", data);
				msg.setData(bundle);
			}			
			mHandler.sendMessage(msg);
		}
	}
	
	private void log(String text){
		Log.v(TAG, text);
	}

}
