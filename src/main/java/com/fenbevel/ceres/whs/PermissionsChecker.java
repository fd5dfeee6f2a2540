/*
 * Answers whether any of a set of runtime permissions is denied, using ContextCompat against the
 * application context.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

//
// Checks whether runtime permissions are granted.
//
public class PermissionsChecker {

	private final Context mContext;
    private static final String TAG = PermissionsChecker.class.getSimpleName();	

	public PermissionsChecker(Context context) {
		// Keeping the application context means an Activity passed in is not held by this object.
		mContext = context.getApplicationContext();
	}

	/**
	 * Stops at the first denied permission and logs only that one; with no arguments it returns
	 * false.
	 */
	public boolean lacksPermissions(String... permissions) {
		for (String permission : permissions) {
			if (lacksPermission(permission)) {
				Log.e(TAG, "Denied permission: " + permission);
				return true;
			}
		}
		return false;
	}

	private boolean lacksPermission(String permission) {
		return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED;
	}
}
