package com.garvivex.utils;

import android.os.Environment;

import java.io.File;

public class StarxFileHandler {
	/**
	 * @return the SD card's root path, or null when no SD card is mounted
	 */
	public static String getSDRootPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		return file.exists() && file.delete();
	}
}
