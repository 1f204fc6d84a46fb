/*
 * Schedules, shows and cancels local notifications for the Unity player by having AlarmManager
 * broadcast intents back to this receiver. The static scheduling methods create the notification
 * channel once on Android O and later. They then post a NotificationSender or ShutDownSender to
 * the UI thread, which sets an alarm whose PendingIntent targets this class and uses the id as its
 * request code. When an alarm fires, onReceive drops it while the flag set by onActivated and
 * onDeactivated is true. For the shut-down id it finishes the activity; for any other id it builds
 * a notification that relaunches the app.
 */
package com.fendarel.g2.notificationplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Read by onReceive through isUnityActive; while true, every arriving alarm is dropped without
     * showing anything.
     */
    private static boolean _active = false;
    /**
     * Makes channel creation run at most once per process; it stays false when the notification
     * manager is missing, so the next scheduling call tries again.
     */
    private static boolean _channelCreated = false;

    /**
     * One-shot, audible notification: repeat is 0 and silent is false.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void scheduleLocalNotification(int id, String shortdescription, String description, int time) {
        scheduleLocalNotification(id, shortdescription, description, time, 0, false);
    }

    /**
     * Same as the full overload with silent false; a repeat above zero makes the alarm repeat
     * every repeat seconds.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void scheduleLocalNotification(int id, String shortdescription, String description, int time, int repeat) {
        scheduleLocalNotification(id, shortdescription, description, time, repeat, false);
    }

    /**
     * Sets a one-shot alarm that fires after time seconds and makes onReceive finish the activity;
     * it does nothing when Unity has no current activity.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void scheduleShutDown(int time) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.w("Notification plugin", "activity not found");
            return;
        }
        activity.runOnUiThread(new ShutDownSender(activity, time));
    }


    /**
     * time is the delay in seconds before the first alarm, and repeat is the repeat interval in
     * seconds. The channel is set up before the alarm is queued.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void scheduleLocalNotification(int id, String shortdescription, String description, int time, int repeat, boolean silent) {

        Log.d("Notification plugin", "scheduling " + id + "/" + shortdescription + "/" + description + "/" + time);
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.w("Notification plugin", "activity not found");
            return;
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !_channelCreated) {
            NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Log.d("Notification plugin", "creating notification channel");
                // The channel id must equal the one the builder uses in onReceive. Once Android
                // has created a channel, later code changes to its importance or lights do not
                // apply to it on the device.
                NotificationChannel channel = new NotificationChannel(NotificationConstants.NOTIFICATION_CHANNEL_ID, "Gunspell 2 Notifications", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Gunspell 2 Channel description");
                channel.enableLights(true);
                channel.setLightColor(Color.MAGENTA);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);

                _channelCreated = true;
            } else {
                Log.w("Notification plugin", "notification manager not found");
            }
        }

        // The alarm is registered asynchronously on the UI thread, so it may not exist yet when
        // this method returns.
        activity.runOnUiThread(new NotificationSender(activity, id, shortdescription, description, time, repeat, silent));

    }

    /**
     * Marks the player as active so that any alarm firing now is ignored rather than shown.
     */
    public static void onActivated() {
        Log.d("Notification plugin", "activated");
        _active = true;
    }

    /**
     * Clears the active flag so that later alarms produce notifications again.
     */
    public static void onDeactivated() {
        Log.d("Notification plugin", "deactivated");
        _active = false;
    }

    /**
     * Removes this app's shown notifications and cancels the alarms for ids 0 through
     * maxNotifications, plus the shut-down alarm.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void cancelAllLocalNotifications(final int maxNotifications) {

        Log.d("Notification plugin", "canceling");
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.w("Notification plugin", "activity not found");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Log.d("Notification plugin", "canceling all");
            // cancelAll only removes notifications already on screen; pending alarms would still
            // fire, hence the manual pass below.
            notificationManager.cancelAll();
        }

        Log.w("Notification plugin", "also canceling manually");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bound is inclusive: with maxNotifications 3, ids 0, 1, 2 and 3 are
                // cancelled. Ids above the bound other than the shut-down id stay scheduled.
                for (int id = 0; id <= maxNotifications; id++) {
                    cancelNotification(id, activity);
                }

                Log.d("Notification plugin", "canceling shut down");
                cancelNotification(NotificationConstants.shutDownId, activity);
            }
        });
    }


    /**
     * Rebuilds an intent with the same target component and the same id as request code used when
     * scheduling. PendingIntent matching ignores extras, so no extras are needed.
     */
    private static void cancelNotification(int id, Activity activity) {
        Intent intent = new Intent(activity, NotificationReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (pending != null) {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pending);
        }

    }

    /**
     * The context is ignored; the result is only the static flag.
     */
    private boolean isUnityActive(Context context) {
        return _active;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Receives every alarm set by NotificationSender and ShutDownSender and tells them apart
        // by the id extra.
        Log.d("Notification plugin", "received intent " + (intent == null ? "<null>" : intent.getDataString() ) );

        if (context == null || intent == null)
            return;

        // An intent without an id extra is treated as id 1.
        int id = intent.getIntExtra("id", 1);


        Activity activity = UnityPlayer.currentActivity;
        // With no live Unity activity, a finishing one or an active player, the alarm is dropped,
        // and this applies to the shut-down alarm too.
        if (activity == null || activity.isFinishing() || isUnityActive(context) )
        {
            Log.d("Notification plugin", "activity is finishing or currently active, skipping intent " + id);
            return;
        }


        // Any alarm whose id equals the shut-down id takes this branch, even one scheduled through
        // scheduleLocalNotification with that id.
        if (id == NotificationConstants.shutDownId ) {
            Log.d("Notification plugin", "shutting down " + activity.getPackageName() + " ctx=" + context.getPackageName());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Log.d("Notification plugin", "finishing and removing task");
                // From Lollipop on, the task is also removed from the recents list.
                activity.finishAndRemoveTask();
            } else {
                Log.d("Notification plugin", "finishing");
                activity.finish();
            }
            return;
        }

        String tickerText = intent.getStringExtra("tickerText");
        String contentTitle = intent.getStringExtra("contentTitle");
        String contentText = intent.getStringExtra("contentText");
        boolean silent = intent.getBooleanExtra("silent", false);

        Log.d("Notification plugin", "id=" + id + " title=" + contentTitle);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Log.w("Notification plugin", "Could not find notification manager");
            return;
        }

        Resources res = context.getResources();
        if (res == null)
        {
            Log.w("Notification plugin", "Could not find context resources");
            return;
        }

        PackageManager pm = context.getPackageManager();

        // The launch intent is looked up by the fixed package name from the constants, not by the
        // receiving context's package.
        String packageName = NotificationConstants.bundle;

        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            Log.w("Notification plugin", "Could not get launch intent");
            return;
        }

        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the launch activity
        // forward instead of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            TaskStackBuilder.create(context).addNextIntent(launchIntent);

        // The request code is the id, so each id gets its own PendingIntent; FLAG_UPDATE_CURRENT
        // reuses an existing one for that id and refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent == null) {
            Log.w("Notification plugin", "Could not find intent activity");
            return;
        }

        // If the launcher icon cannot be decoded, the notification is shown without a large icon.
        Bitmap bm = BitmapFactory.decodeResource(res, R.mipmap.n_ic_launcher);

        if (bm != null)
        {
            // The icon is scaled to the system's large-icon size, with filtering off, which means
            // nearest-neighbour sampling.
            bm = Bitmap.createScaledBitmap(bm, res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width), res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false);
        }

        Notification.Builder builder;

        // On Android O and later the builder must name a channel; otherwise the notification is
        // not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = new Notification.Builder(context, NotificationConstants.NOTIFICATION_CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }

        builder
                .setTicker(tickerText)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.mipmap.n_ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);



        if (bm != null)
            builder.setLargeIcon(bm);

        // Silent notifications get no sound. On Android O and later the channel's settings decide
        // the sound instead.
        if (!silent)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Notification n = null;
        // build() exists from Jelly Bean on; older versions use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            n = builder.build();
        else
            n = builder.getNotification();


        if (n != null) {
            Log.d("Notification plugin", "notifying");
            // Marshmallow and later tag the notification as a reminder, Lollipop as a
            // recommendation, and older versions set no category.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                n.category = Notification.CATEGORY_REMINDER;
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                n.category = Notification.CATEGORY_RECOMMENDATION;

            // Clearing first means at most one of this app's notifications is visible: each new
            // one replaces whatever was shown.
            notificationManager.cancelAll();
            notificationManager.notify(id, n);
        }
        else
        {
            Log.w("Notification plugin", "Could not create notification");
        }


    }
}
