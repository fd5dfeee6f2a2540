// Stands in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid): the token comes from Google's
// instance-id service, which cannot be reached from here, so this one makes the token on this machine
// (a random id, kept for the life of the process) and answers it through a real play-services Task.
// Setting whs.iid=offline answers as the real one does when the service is out of reach: a failed task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId mInstance;
	private final String mToken = UUID.randomUUID().toString().replace("-", "") + ":APA91b" + UUID.randomUUID().toString().replace("-", "");

	public static synchronized FirebaseInstanceId getInstance() {
		if (mInstance == null) {
			mInstance = new FirebaseInstanceId();
		}
		return mInstance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		if ("offline".equals(System.getProperty("whs.iid"))) {
			return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
		}
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getToken() {
				return mToken;
			}
		});
	}
}
