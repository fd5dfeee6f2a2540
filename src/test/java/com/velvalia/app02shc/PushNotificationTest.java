/*
 * Robolectric tests of MyFirebaseMessagingService turning data messages built by push() into
 * notifications, and of WHS switching those notifications off. The first test fixes the
 * notification id, then checks the channel, the custom view's texts, the open intent, auto-cancel,
 * the id wrap, and how the message's sound picks the channel. The second builds the WHS activity,
 * turns event notification off and then on, and counts what gets posted.
 */
package com.velvalia.app02shc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenbevel.ceres.whs.ActivitySplash;
import com.fenbevel.ceres.whs.WHS;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.text.SimpleDateFormat;
import java.util.Date;


@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	/**
	 * The message carries only data keys: msg, did and sound, plus the sender.
	 */
	private static RemoteMessage push(String msg, String did, String sound) {
		Bundle b = new Bundle();
		b.putString("from", "sender");
		b.putString("msg", msg);
		b.putString("did", did);
		b.putString("sound", sound);
		return new RemoteMessage(b);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void pushMessagePostsNotificationOnItsChannel() {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Set to 150 so this post uses id 150 and the counter then wraps.
		MyFirebaseMessagingService.notifyId = 150;
		service.onMessageReceived(push("Door opened", "CAM-000001-ABCDE", "alarm.mp3"));

		Notification n = shadowOf(nm).getNotification(150);
		assertNotNull(n);
		assertEquals("Alarm", n.getChannelId());
		// The Alarm channel plays the app's raw push_alert sound, not the "alarm.mp3" named in the
		// message.
		assertEquals("android.resource://com.velvalia.app02shc/raw/push_alert", nm.getNotificationChannel("Alarm").getSound().toString());
		// The custom view is inflated to read the texts it sets.
		View content = n.contentView.apply(service, new FrameLayout(service));
		assertEquals("WHS", text(content, R.id.tv_custom_title));
		assertEquals("Door opened", text(content, R.id.tv_custom_content));
		// The time shown is the shadow clock's time to the minute.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(ShadowSystem.currentTimeMillis())), text(content, R.id.tv_custom_time));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActivitySplash.class.getName(), open.getComponent().getClassName());
		assertEquals("CAM-000001-ABCDE", open.getStringExtra("did"));
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// ids wrap from 150 to 101; "push_alert.mp3" is an alarm too, any other sound is "Common"
		assertEquals(101, MyFirebaseMessagingService.notifyId);
		service.onMessageReceived(push("Motion", "CAM-000002-ABCDE", "push_alert.mp3"));
		service.onMessageReceived(push("Battery low", "CAM-000003-ABCDE", "default"));
		assertEquals("Alarm", shadowOf(nm).getNotification(101).getChannelId());
		assertEquals("Common", shadowOf(nm).getNotification(102).getChannelId());
		assertEquals("CAM-000003-ABCDE", shadowOf(shadowOf(nm).getNotification(102).contentIntent).getSavedIntent().getStringExtra("did"));
	}

	@Test
	public void eventNotifyTurnedOffOnThePageShowsNone() {
		// The activity is set up first, before the notify switch is used.
		WHS whs = Robolectric.buildActivity(WHS.class).setup().get();
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		whs.updateEventNotify(false);
		service.onMessageReceived(push("Motion", "CAM-000002-ABCDE", "default"));
		// With the switch off, a received message posts nothing.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		whs.updateEventNotify(true);
		service.onMessageReceived(push("Motion", "CAM-000002-ABCDE", "default"));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}
}
