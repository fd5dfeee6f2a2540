package com.velvalia.app02hd;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages of the camera screens.
 */
public class Alert {
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
