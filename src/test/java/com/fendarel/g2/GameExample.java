/*
 * Walks the notification plug-in and the Amazon sign-in wrapper through a game session under
 * Robolectric, printing what each step produced. Alarms are scheduled through the static
 * NotificationReceiver calls and read back from the activity's alarm manager. Each one is fired
 * with GameHost.fire so its broadcast reaches the receiver, and then the notification manager's
 * active list is printed. The sign-in part calls login and then onResume, because the
 * authorization outcome arrives only on resume. It reads Unity's callbacks back from the log lines
 * tagged Unity.
 */
package com.fendarel.g2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.fendarel.g2.amazon.AmazonWrapper;
import com.fendarel.g2.notificationplugin.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Does the game's part, under Robolectric, and prints what the plug-in does. It asserts nothing.
 * Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Set first thing in run; alarms() reads the alarm manager through it.
     */
    private Activity activity;

    @Test
    public void run() throws Exception {
        // Besides building the activity, start makes it UnityPlayer.currentActivity, without which
        // NotificationReceiverTest expects no alarm to be scheduled.
        activity = GameHost.start();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        System.out.println("== notifications");
        NotificationReceiver.scheduleLocalNotification(1, "Mana is full", "Come back and cast", 60);
        // The last two arguments are a repeat interval in seconds and a silent flag: this alarm
        // goes off in 3600 s, repeats every 86400 s, and its notification carries no sound.
        NotificationReceiver.scheduleLocalNotification(2, "Daily chest", "A chest waits for you", 3600, 86400, true);
        for (ScheduledAlarm alarm : alarms()) {
            // triggerAtTime and interval are in milliseconds, so dividing by 1000 prints seconds,
            // truncated; the first alarm shows about 60 s with interval 0. The request code is the
            // notification id.
            System.out.println("alarm " + shadowOf(alarm.operation).getRequestCode() + " in " + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000 + " s, repeating every " + alarm.interval / 1000 + " s");
            GameHost.fire(alarm);
            // NotificationReceiverTest expects a fired alarm to leave only its own notification
            // shown, so each pass should list just the latest id.
            for (StatusBarNotification shown : notifications.getActiveNotifications()) {
                Notification n = shown.getNotification();
                System.out.println("  shown: id " + shown.getId() + ", " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT) + (n.sound == null ? ", silent" : ", with sound"));
            }
        }

        System.out.println("== while the game is in front");
        // Cleared so the count printed below covers only the alarm fired while the game is in
        // front.
        notifications.cancelAll();
        // Marks the game as in front; fired alarms are expected to post nothing, so the count
        // below should be 0, and onDeactivated restores the normal state afterwards.
        NotificationReceiver.onActivated();
        NotificationReceiver.scheduleLocalNotification(3, "Hidden", "Not shown while playing", 0);
        // Relies on the alarm just scheduled for id 3 being last in the list.
        GameHost.fire(alarms().get(alarms().size() - 1));
        System.out.println("shown after the alarm: " + shadowOf(notifications).size() + " notifications");
        NotificationReceiver.onDeactivated();

        System.out.println("== shut-down");
        // The shut-down alarm is told apart from the others by request code 100 in the loop below,
        // so only it fires.
        NotificationReceiver.scheduleShutDown(600);
        for (ScheduledAlarm alarm : alarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 100) {
                GameHost.fire(alarm);
            }
        }
        // Expected true: the shut-down alarm finishes the activity while the game is not in front.
        System.out.println("activity finishing: " + activity.isFinishing());
        // With max 10 this is expected to remove alarms for ids up to 10 together with the
        // shut-down alarm.
        NotificationReceiver.cancelAllLocalNotifications(10);
        System.out.println("alarms left after cancelAllLocalNotifications(10): " + alarms().size());

        System.out.println("== Login with Amazon");
        AmazonWrapper amazon = new AmazonWrapper();
        amazon.login();
        amazon.onResume();
        // No outcome was set, so onResume delivers a cancellation, and every field prints null or
        // false.
        print(amazon, "nobody signs in");
        // Makes the next authorization succeed for this user; login alone only leaves the request
        // waiting, and onResume delivers it.
        AuthorizationManager.setNextAuthorization("amzn1.account.EXAMPLE", "Ann", null);
        amazon.login();
        amazon.onResume();
        print(amazon, "Ann signs in");
        // logOut signs out without a Unity callback, so print shows the fields cleared and no new
        // callback.
        amazon.logOut();
        print(amazon, "logged out");
    }

    private List<ScheduledAlarm> alarms() {
        return GameHost.alarms(activity);
    }

    /**
     * Prints and then clears the Unity log lines, so each call shows only the callbacks since the
     * previous one; the token is reported only as present or absent.
     */
    private static void print(AmazonWrapper amazon, String what) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity got " + item.msg);
        }
        ShadowLog.clear();
        System.out.println(what + ": isLoggedIn=" + amazon.isLoggedIn() + " userId=" + amazon.getUserId() + " nickname=" + amazon.getNickname() + " token present=" + (amazon.getAccessToken() != null));
    }
}
