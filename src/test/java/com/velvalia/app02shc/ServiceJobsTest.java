/*
 * Covers three app paths under Robolectric. A stack.trace file left by a crash makes the WHS
 * activity offer a mail chooser on start and delete the file, so a later reportBug offers nothing.
 * Scheduling MyJobService through FirebaseJobDispatcher starts the service with an intent that
 * runs the job, after which the service stops itself. CommonUtilities broadcasts its messages, and
 * gcmStateMessage prefixes them with GCM:.
 */
package com.velvalia.app02shc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;

import com.fenbevel.ceres.whs.WHS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	@Test
	public void reportBugMailsTheStackTraceOnce() throws Exception {
		// a crash left its stack trace; the next start of the app offers to mail it
		Application app = RuntimeEnvironment.getApplication();
		FileOutputStream trace = app.openFileOutput("stack.trace", Context.MODE_PRIVATE);
		trace.write("java.lang.NullPointerException\n\tat com.fenbevel.ceres.whs.WHS.onCreate(WHS.java:1)\n".getBytes());
		trace.close();
		// setup() drives the activity to resumed; the checks below show the trace was read and
		// removed by then.
		Activity activity = Robolectric.buildActivity(WHS.class).setup().get();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Only one non-chooser implicit intent is skipped this way.
		if (chooser.getComponent() == null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()))	// the permission request
			chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
				"java.lang.NullPointerException\n\tat com.fenbevel.ceres.whs.WHS.onCreate(WHS.java:1)\n"));
		assertFalse(activity.getFileStreamPath("stack.trace").exists());

		new MainHelper(activity).reportBug(activity);
		// Drains every activity that reportBug started; none may be a chooser, since the trace
		// file is already gone.
		for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
			assertFalse(Intent.ACTION_CHOOSER.equals(next.getAction()));
	}

	@Test
	public void dispatcherRunsMyJobService() {
		Application app = RuntimeEnvironment.getApplication();
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(app));
		dispatcher.schedule(dispatcher.newJobBuilder().setService(MyJobService.class).setTag("my-job-tag").build());
		// The driver starts the service as soon as the job is scheduled, so the started-service
		// intent is already queued here.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MyJobService.class.getName(), start.getComponent().getClassName());

		// Passes flags 0 and start id 1. onStartCommand runs the job and calls stopSelf when
		// onStartJob reports no more work, which isStoppedBySelf then checks.
		MyJobService service = Robolectric.buildService(MyJobService.class, start).create().startCommand(0, 1).get();
		assertEquals("Performing long running task in scheduled job", ShadowLog.getLogsForTag("MyJobService").get(0).msg);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void messagesAreBroadcast() {
		Application app = RuntimeEnvironment.getApplication();
		CommonUtilities.displayMessage(app, "registered");
		CommonUtilities.gcmStateMessage(app, "ok");
		// Broadcasts come back in send order: index 0 is from displayMessage and index 1 from
		// gcmStateMessage.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(CommonUtilities.DISPLAY_MESSAGE_ACTION, sent.get(0).getAction());
		assertEquals("registered", sent.get(0).getStringExtra(CommonUtilities.EXTRA_MESSAGE));
		assertEquals("GCM:ok", sent.get(1).getStringExtra(CommonUtilities.EXTRA_MESSAGE));
	}
}
