// Stands in for com.firebase.jobdispatcher.JobParameters (firebase-jobdispatcher is not served): what a job
// was scheduled with, handed to JobService.onStartJob.
package com.firebase.jobdispatcher;

public interface JobParameters {
	String getTag();
}
