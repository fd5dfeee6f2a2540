// Stands in for com.firebase.jobdispatcher.JobService (firebase-jobdispatcher is not served): a Service that
// runs the job it is started with (action ACTION_EXECUTE) and stops when onStartJob says the work is done.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
	public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
	static final String EXTRA_TAG = "tag";

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String tag = intent.getStringExtra(EXTRA_TAG);
		boolean moreWork = onStartJob(new JobParameters() {
			@Override
			public String getTag() {
				return tag;
			}
		});
		if (!moreWork) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
