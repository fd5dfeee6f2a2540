// Stands in for com.google.firebase.iid.InstanceIdResult (firebase-iid): the instance-id service that answers
// it cannot be reached from here (see FirebaseInstanceId). Only the member the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getToken();
}
