// Stands in for com.firebase.jobdispatcher.Job (firebase-jobdispatcher is not served): the service to run and
// its tag, with the builder members MyFirebaseMessagingService calls.
package com.firebase.jobdispatcher;

public final class Job {
	final Class<? extends JobService> mService;
	private final String mTag;

	private Job(Builder builder) {
		mService = builder.mService;
		mTag = builder.mTag;
	}

	public String getTag() {
		return mTag;
	}

	public static final class Builder {
		private Class<? extends JobService> mService;
		private String mTag;

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			mService = service;
			return this;
		}

		public Builder setTag(String tag) {
			mTag = tag;
			return this;
		}

		public Job build() {
			return new Job(this);
		}
	}
}
