// Stands in for com.firebase.jobdispatcher.GooglePlayDriver (firebase-jobdispatcher is not served). The real
// driver hands jobs to Google Play's scheduler; here there is none, so the driver starts the job's service
// on this device at once, with the action and tag the real scheduler uses.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
	private final Context mContext;

	public GooglePlayDriver(Context context) {
		mContext = context;
	}

	void schedule(Job job) {
		Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(mContext, job.mService);
		intent.putExtra(JobService.EXTRA_TAG, job.getTag());
		mContext.startService(intent);
	}
}
