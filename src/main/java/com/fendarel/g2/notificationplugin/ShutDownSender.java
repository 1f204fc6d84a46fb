/*
 * Runnable posted by NotificationReceiver.scheduleShutDown that sets a single RTC alarm carrying
 * only the shut-down id. When it fires, onReceive finishes the activity.
 */
package com.fendarel.g2.notificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ShutDownSender implements Runnable {

    private final Activity activity;
    private final int timeSeconds;

    public ShutDownSender(Activity activity, int timeSeconds) {
        this.activity = activity;
        this.timeSeconds = timeSeconds;
    }

    @Override
    public void run() {
        Log.d("Notification plugin", "sending shut down event");

        Intent notificationIntent = new Intent(this.activity, NotificationReceiver.class);
        // The id extra is the only extra, and onReceive checks it before reading anything else.
        notificationIntent.putExtra("id", NotificationConstants.shutDownId);


        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.w("Notification plugin", "Could not get alarm manager service");
            return;
        }


        // Using the shut-down id as request code keeps this alarm apart from notification alarms
        // with other ids.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.activity, NotificationConstants.shutDownId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntent == null) {
            Log.w("Notification plugin", "pending intent not found");
            return;
        }

        Log.d("Notification plugin", "Canceling old intent");

        // Cancelling first means repeated scheduleShutDown calls leave only the latest deadline.
        alarmManager.cancel(pendingIntent);


        long firstMillis = System.currentTimeMillis();
        // The delay is in seconds; for example, 30 gives an alarm 30,000 ms from now.
        long firstMillisWithDelay = firstMillis + timeSeconds * 1000L;
        alarmManager.set(AlarmManager.RTC, firstMillisWithDelay, pendingIntent);
        Log.d("Notification plugin", "single alarm set, time=" + timeSeconds);

    }
}
