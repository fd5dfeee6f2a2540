/*
 * Receives Firebase Cloud Messaging messages, turns data messages into a custom notification, and
 * forwards refreshed tokens to ServerUtilities. onMessageReceived passes the message extras to
 * showMeaasgeOnNotificationBar, which first calls buildNotificationContent to rebuild the shared
 * static builder and layout. On Android O and later it then posts through a channel chosen by the
 * "sound" extra; below that it posts through the compat builder with setRingtone. Notification IDs
 * cycle through a small static range, so older entries get replaced.
 */
package com.velvalia.app02shc;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvalia.model.ModelHelper;
import com.fenbevel.ceres.whs.ActivitySplash;
import com.fenbevel.ceres.whs.WHS;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Static and recreated by buildNotificationContent on every message, and
     * showMeaasgeOnNotificationBar relies on that call coming first.
     */
    static NotificationCompat.Builder mBuilder;
    /**
     * Serves as both the next notification ID and the PendingIntent request code, ranging from 101
     * to 150.
     */
    static int notifyId = 101;
    /**
     * Time of the last notification that kept its defaults; being static, it is shared by all
     * service instances in the process.
     */
    private static long mLastTime = 0;
    private String cancelAudioNotification = "94", enterAudioNotification = "44";
    private ModelHelper mModelHelper = null;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context tmpContext = getApplicationContext();
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload; it shows only while the user keeps event notify on.
        if (remoteMessage.getData().size() > 0 && WHS.isEventNotify(tmpContext)) {
            // The intent extras carry the data keys read later, such as "msg", "did" and "sound".
            Intent i=remoteMessage.toIntent();
            Bundle b=i.getExtras();
            Log.v("hsc", "message="+b);
            showMeaasgeOnNotificationBar(tmpContext, b);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }
    }

    /**
     * Called when the FCM token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // Takes the same path as a successful token fetch in PushServerRegistration: the token
        // goes into the static regId before registClient is called.
        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // GooglePlayDriver schedules through Google Play services, and the job runs MyJobService
        // under the tag "my-job-tag".
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private boolean isAudioNotificationExpired(long atTime){
        long gap = System.currentTimeMillis() - atTime;
        // Using the absolute gap counts future timestamps too: atTime 30 s ago gives false, while
        // 60 s ago or 60 s ahead gives true.
        if (Math.abs(gap) >= 60*1000){ //60 sec
            return true;
        }
        return false;
    }

    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly as the package with FOREGROUND importance counts, and a
            // null process list counts as not in the foreground.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private void showMeaasgeOnNotificationBar(Context context, Bundle extras){
        String messageText = extras.getString("msg","no message");
        RemoteViews contentView = buildNotificationContent(context, messageText);
        Bundle bundle = new Bundle();
        Intent launchIntent = new Intent(context, ActivitySplash.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.putExtra("did", extras.getString("did", ""));

        // Request code notifyId gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the "did" extra of one still shown until the ID
        // wraps.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentIntent(contentIntent);
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        notification.contentView = contentView;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        long currentTime = System.currentTimeMillis();
        // A message within 2 s of the last one that kept its defaults has them cleared and does
        // not move mLastTime. For messages at 0 s, 1 s and 2 s, only the 1 s one is cleared,
        // because 2000 is not below 2000.
        long gap = Math.abs(currentTime - mLastTime);
        if(gap < 2 * 1000){ //2 seconds
            notification.defaults = 0;
        } else {
            mLastTime = currentTime;
        }

        // On O and later a channel is required, and only the flags of the compat notification are
        // copied to the one built here, so channel settings decide how it alerts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.view_custom);
            String contentTitle = context.getString(R.string.app_name);
            customView.setImageViewResource(R.id.custom_icon, R.drawable.icon);
            customView.setTextViewText(R.id.tv_custom_title, contentTitle);
            customView.setTextViewText(R.id.tv_custom_content, messageText);
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            customView.setTextViewText(R.id.tv_custom_time, now.format("%Y/%m/%d %H:%M"));

            String channelId = "Common";
            NotificationChannel channel;
            String sound = extras.getString("sound", "no sound");
            // Either alarm sound name selects the high-importance "Alarm" channel with the bundled
            // push_alert sound; anything else, including a missing extra, uses "Common".
            if(sound.equals("alarm.mp3") || sound.equals("push_alert.mp3")) {
                channelId = "Alarm";
                String name = "Alarm";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel(channelId, name, importance);
                channel.setShowBadge(true); // set false to disable badges, Oreo exclusive
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                channel.setSound(Uri.parse("android.resource://" + getResources().getResourcePackageName(R.raw.push_alert) + '/' + getResources().getResourceTypeName(R.raw.push_alert) + '/' + getResources().getResourceEntryName(R.raw.push_alert)) , audioAttributes);

                // Creating an existing channel again does not change its sound, so devices that
                // already created "Alarm" keep their current sound settings.
                notifyManager.createNotificationChannel(channel);
            }else{
                channelId = "Common";
                String name = "Common";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                channel = new NotificationChannel(channelId, name, importance);
                channel.setShowBadge(true); // set false to disable badges, Oreo exclusive
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notifyManager.createNotificationChannel(channel);
            }

            Intent pushLaunchIntent = new Intent(context, ActivitySplash.class);
            pushLaunchIntent.setAction(Intent.ACTION_MAIN);
            pushLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            pushLaunchIntent.putExtra("did", extras.getString("did", ""));
            PendingIntent pushContentIntent = PendingIntent.getActivity(context, notifyId, pushLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder notificationBuilder = new Notification.Builder(this, channelId);
            notificationBuilder.setContent(customView);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setTicker(contentTitle);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setContentIntent(pushContentIntent);
            notificationBuilder.setSmallIcon(R.drawable.icon_push);
            Notification channelNotification = notificationBuilder.build();
            channelNotification.flags = notification.flags;
            // The ID is used, then incremented, so the next message gets a new slot instead of
            // replacing this one.
            notifyManager.notify(notifyId++, channelNotification);
        } else {
            // Below O, the sound is set on the notification itself instead of on a channel.
            setRingtone(extras, notification);

            contentView.setImageViewResource(R.id.custom_icon, R.drawable.icon_push);

            notifyManager.notify(notifyId++,  notification);
        }

        // After ID 150 is posted, notifyId becomes 151 and resets to 101, so the 51st notification
        // replaces the first if it is still shown.
        if(notifyId > 150){
            notifyId = 101;
        }
    }

    // Builds the custom notification layout and the shared notification builder
    private RemoteViews buildNotificationContent(Context context, String event){
        // Fills the layout with the app name, the message text and the arrival time, formatted as
        // year/month/day hour:minute.
        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.view_custom);
        String contentTitle = context.getString(R.string.app_name);
        customView.setImageViewResource(R.id.custom_icon, R.drawable.icon_push);
        customView.setTextViewText(R.id.tv_custom_title, contentTitle);
        customView.setTextViewText(R.id.tv_custom_content, event);

        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        customView.setTextViewText(R.id.tv_custom_time, now.format("%Y/%m/%d %H:%M"));

        // Replaces the static builder on every call, and the caller sets its content intent
        // afterwards.
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContent(customView);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setTicker(contentTitle);
        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        mBuilder.setOngoing(false);
        mBuilder.setSmallIcon(R.drawable.icon);
        return customView;
    }

    private void setRingtone(Bundle extras, Notification notification) {
        String sound = extras.getString("sound", "no sound");
        Log.d(TAG, "sound= " + sound);
        // Either alarm sound name plays the bundled push_alert sound; any other value, including
        // the "no sound" default, turns on default sound, vibration and lights.
        switch (sound) {
            case "push_alert.mp3":
            case "alarm.mp3":
                notification.sound = Uri.parse("android.resource://" + getResources().getResourcePackageName(R.raw.push_alert) + '/' + getResources().getResourceTypeName(R.raw.push_alert) + '/' + getResources().getResourceEntryName(R.raw.push_alert));
                break;
            default:
                notification.defaults = Notification.DEFAULT_ALL;
                break;
        }
    }

    /**
     * Persist token to third-party servers.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        ServerUtilities.regId = token;
        ServerUtilities.getInstance().registClient();
    }
}
