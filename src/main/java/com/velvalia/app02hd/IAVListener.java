package com.velvalia.app02hd;

import android.graphics.Bitmap;

/**
 * Receives a P2PDev's connection and stream state codes and its decoded video frames. ctx is the
 * P2PDev that reports.
 */
public interface IAVListener {

	void updateAVInfo(int info, Object ctx, int arg1, int arg2);

	void updateAVInfo2(int info, Object ctx, int arg1, int arg2);

	void updateVFrame(Bitmap bmp, Object ctx);
}
