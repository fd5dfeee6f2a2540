package com.garvivex.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class StarxPackgeUtil {
	/**
	 * @return the installed package's version code, or -1 if it is not installed
	 */
	public static int getVerCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * @return the installed package's version name ("a.b.c"), or "" if it is not installed
	 */
	public static String getVerName(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
