/*
 * Paints a full-screen splash image with a version label onto a SurfaceView. Drawing happens only
 * in surfaceChanged, which picks a cover resource by surface size, stretches it over the whole
 * surface and writes mVersion near the bottom-right corner. setVersion is expected to have run
 * before the surface is sized.
 */
package com.velvalia.liveview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velvalia.app02shc.R;

import java.io.IOException;
import java.io.InputStream;

public class ViewSplash extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mSurfaceHolder = null;
	private int mScreenWidth = 1;
	private int mScreenHeight = 1;
	private Context mContext = null;
	private String mVersion;

	public ViewSplash(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;

		TextPaint text_paint = new TextPaint();
		text_paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		text_paint.setTextSize(20);
		text_paint.setAntiAlias(true);
		// Alpha 0x64, which is 100 of 255, makes the white label partly transparent.
		text_paint.setARGB(0x64, 0xff, 0xff, 0xff);
		
		// 设置背景图片
		Bitmap back = null;
		// Picks by width first and, for widths 480 and 640, by height. Any other width, such as
		// 1080, falls through to the last cover, which is then scaled to the surface.
		if( width == 480 ) {
			if (height == 800) 
				back = ViewSplash.getTextureFromBitmapResource(mContext,R.drawable.cover_480x800);
			else 
				back = ViewSplash.getTextureFromBitmapResource(mContext,R.drawable.cover_480x854);				
		}
		else if( width == 320 ) {
			back = ViewSplash.getTextureFromBitmapResource(mContext,R.drawable.cover_320x480);
		}
		else if( width == 640 ) {
			if (height == 960) 
				back = ViewSplash.getTextureFromBitmapResource(mContext,R.drawable.cover_640x960);
			else
				back = ViewSplash.getTextureFromBitmapResource(mContext,R.drawable.cover_640x1136);				
		}
		else if( width == 720 ) {
			back = ViewSplash.getTextureFromBitmapResource(mContext,R.drawable.cover_720x1280);
		}
		else if( width == 768 ) {
			back = ViewSplash.getTextureFromBitmapResource(mContext,R.drawable.cover_768x1024);
		}
		else {
			back = ViewSplash.getTextureFromBitmapResource(mContext,R.drawable.cover_1600x2560);
		}

		// The null source rect makes drawBitmap stretch the whole cover into this rectangle, so
		// the aspect ratio is not kept.
		Rect rectDraw = new Rect(0, 0, mScreenWidth, mScreenHeight);

		// lockCanvas can return null when the surface cannot be drawn, and the frame is then
		// skipped.
		Canvas canvas = mSurfaceHolder.lockCanvas(null);
		if (canvas != null) {
			// 开始绘图
			Paint paint = new Paint();
			canvas.drawBitmap(back, null, rectDraw, paint);
			// The label starts 60 px from the right edge, with its baseline 20 px above the
			// bottom.
			canvas.drawText(mVersion, mScreenWidth - 60, mScreenHeight - 20, text_paint);

			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Decodes a raw resource into a bitmap and closes the stream even if decoding throws. Close
	 * failures are ignored, and the result is null when the data cannot be decoded.
	 */
	public static Bitmap getTextureFromBitmapResource(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap t = null;

		try {
			t = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
		return t;
	}

	public void setVersion(String ver_str) {
		mVersion = ver_str;
	}

	public void surfaceCreated(SurfaceHolder holder) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	

}
