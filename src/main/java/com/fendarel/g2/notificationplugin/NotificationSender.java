/*
 * Runnable that NotificationReceiver posts to the UI thread to register the alarm for one
 * notification. It packs the title, text and flags into extras that onReceive reads back by key.
 * It then replaces any alarm already scheduled for the same id.
 */
package com.fendarel.g2.notificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class NotificationSender implements Runnable {

    private final Activity activity;
    private final int id;
    private final String caption;
    private final String text;
    /**
     * Both delays are in seconds and are converted to milliseconds only when the alarm is set.
     */
    private final int timeSeconds;
    private final boolean silent;
    private final int repeatSeconds;

    NotificationSender(Activity activity, int id, String caption, String text, int timeSeconds, int repeatSeconds, boolean silent) {
        this.activity = activity;
        this.id = id;
        this.caption = caption;
        this.text = text;
        this.timeSeconds = timeSeconds;
        this.repeatSeconds = repeatSeconds;
        this.silent = silent;
    }

    @Override
    public void run() {

        Log.d("Notification plugin", "sending intent " + id);
        // The extra keys must match those read in NotificationReceiver.onReceive; the ticker text
        // is always the fixed app title.
        Intent notificationIntent = new Intent(this.activity, NotificationReceiver.class);
        notificationIntent.putExtra("tickerText", NotificationConstants.title);
        notificationIntent.putExtra("contentTitle", this.caption);
        notificationIntent.putExtra("contentText", this.text);
        notificationIntent.putExtra("silent", this.silent);
        notificationIntent.putExtra("id", this.id);
        notificationIntent.putExtra("bundle", NotificationConstants.bundle);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.w("Notification plugin", "Could not get alarm manager service");
            return;
        }

        // The id as request code gives each id a single alarm slot, so rescheduling an id replaces
        // its earlier content and time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.activity, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (pendingIntent == null) {
            Log.w("Notification plugin", "pending intent not found");
            return;
        }
        Log.d("Notification plugin", "Canceling old intent");
        // Cancelling before setting ensures that rescheduling an id leaves only the new alarm.
        alarmManager.cancel(pendingIntent);

        // Zero or a negative repeat means a one-shot alarm.
        if (repeatSeconds > 0) {
            long firstMillis = System.currentTimeMillis();
            // The 1000L keeps the arithmetic in long, so 3600 seconds becomes 3,600,000 ms. Plain
            // int multiplication would overflow past 2,147,483 seconds, about 24.8 days.
            long firstMillisWithDelay = firstMillis + timeSeconds * 1000L;
            // The repeats are inexact, so the system may batch them. RTC uses wall-clock time and
            // does not wake the device; the alarm is delivered at the next wake-up.
            alarmManager.setInexactRepeating(AlarmManager.RTC, firstMillisWithDelay, repeatSeconds * 1000L, pendingIntent);
            Log.d("Notification plugin", "repeating alarm set, time=" + timeSeconds);
        } else {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + timeSeconds * 1000L, pendingIntent);
            Log.d("Notification plugin", "single alarm set, time=" + timeSeconds);
        }
    }
}
