/*
 * Checks NotificationReceiver's scheduling, firing and cancelling through Robolectric's alarm and
 * notification shadows. Each test gets an activity from GameHost.start and schedules through the
 * static NotificationReceiver calls. It reads the alarms back from the shadow alarm manager and
 * fires them with GameHost.fire, so each broadcast reaches the receiver. An alarm's request code
 * is the notification id or the shut-down id, which is how tests tell alarms apart. setUp resets
 * the receiver's static state before each test: the active flag and the channel flag.
 */
package com.fendarel.g2.notificationplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fendarel.g2.GameHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    private Activity activity;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        activity = GameHost.start();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The game-active flag is static; clearing it stops a test that called onActivated from
        // muting the next test's alarms.
        NotificationReceiver.onDeactivated();
        // Each test gets a new application, so the once-per-process channel is made again.
        Field channelCreated = NotificationReceiver.class.getDeclaredField("_channelCreated");
        channelCreated.setAccessible(true);
        // The target is null because the field is static.
        channelCreated.setBoolean(null, false);
    }

    /**
     * Fails unless exactly one alarm is scheduled, so callers also prove no extra alarm was left.
     */
    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> alarms = GameHost.alarms(activity);
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private static int requestCode(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getRequestCode();
    }

    @Test
    public void schedulesOneAlarmForTheIdOnTheChannel() {
        // The trigger time is bracketed by the clock read before and after the call: with 60 s, it
        // must fall between before+60000 and after+60000.
        long before = System.currentTimeMillis();
        NotificationReceiver.scheduleLocalNotification(7, "Come back", "Your mana is full", 60);
        long after = System.currentTimeMillis();

        assertNotNull(notifications.getNotificationChannel(NotificationConstants.NOTIFICATION_CHANNEL_ID));
        ScheduledAlarm alarm = onlyAlarm();
        // RTC is a wall-clock alarm that does not wake the device; interval 0 marks a one-shot
        // alarm.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(7, requestCode(alarm));
        assertEquals(0, alarm.interval);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);
    }

    @Test
    public void schedulingAnIdAgainReplacesItsAlarmAndRepeatsWhenAsked() {
        NotificationReceiver.scheduleLocalNotification(7, "a", "b", 60);
        // Scheduling the same id again replaces its alarm rather than adding one, and the fifth
        // argument, 3600 s, becomes a 3600000 ms repeat interval.
        NotificationReceiver.scheduleLocalNotification(7, "a", "b", 10, 3600);

        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(3600000, alarm.interval);
        assertEquals(7, requestCode(alarm));
    }

    @Test
    public void withoutAnActivityNothingIsScheduled() {
        // With no current activity, neither call may schedule anything; the test's own activity is
        // still used to read the alarm manager.
        UnityPlayer.currentActivity = null;
        NotificationReceiver.scheduleLocalNotification(7, "a", "b", 60);
        NotificationReceiver.scheduleShutDown(60);

        assertTrue(GameHost.alarms(activity).isEmpty());
    }

    @Test
    public void firedAlarmShowsTheNotificationThatOpensTheGame() throws Exception {
        NotificationReceiver.scheduleLocalNotification(3, "Older", "cleared", 0);
        // The fired alarm for id 3 stays listed at index 0, so id 7's alarm is at index 1.
        GameHost.fire(onlyAlarm());
        NotificationReceiver.scheduleLocalNotification(7, "Come back", "Your mana is full", 0);
        GameHost.fire(GameHost.alarms(activity).get(1));

        // Only id 7 remains, so posting a notification is expected to clear the older one.
        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getNotification(7);
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your mana is full", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationConstants.title, n.tickerText);
        assertEquals(NotificationConstants.NOTIFICATION_CHANNEL_ID, n.getChannelId());
        assertEquals(R.mipmap.n_ic_launcher, n.getSmallIcon().getResId());
        assertNotNull(n.sound);
        // The tap intent must target the game's package, which GameHost.start registered as
        // launchable.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.fendarel.g2", tap.getComponent().getPackageName());
    }

    @Test
    public void silentNotificationHasNoSound() throws Exception {
        // A sixth argument of true makes the notification silent, so it carries no sound.
        NotificationReceiver.scheduleLocalNotification(7, "a", "b", 0, 0, true);
        GameHost.fire(onlyAlarm());

        assertNull(shadowOf(notifications).getNotification(7).sound);
    }

    @Test
    public void alarmsPostNothingWhileTheGameIsActiveOrGone() throws Exception {
        NotificationReceiver.scheduleLocalNotification(7, "a", "b", 0);
        NotificationReceiver.scheduleShutDown(0);
        // Captured before firing so the same alarms can be fired again below.
        List<ScheduledAlarm> alarms = GameHost.alarms(activity);

        // While the game is active, neither alarm may post a notification or finish the activity.
        NotificationReceiver.onActivated();
        for (ScheduledAlarm alarm : alarms) {
            GameHost.fire(alarm);
        }
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(activity.isFinishing());

        NotificationReceiver.onDeactivated();
        // With the game inactive but no current activity, the notification alarm still posts
        // nothing.
        UnityPlayer.currentActivity = null;
        GameHost.fire(alarms.get(0));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void shutDownAlarmFinishesTheActivity() throws Exception {
        NotificationReceiver.scheduleShutDown(600);

        ScheduledAlarm alarm = onlyAlarm();
        // The shut-down alarm is keyed by NotificationConstants.shutDownId; when fired, it
        // finishes the activity and posts nothing.
        assertEquals(NotificationConstants.shutDownId, requestCode(alarm));
        GameHost.fire(alarm);
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancelAllClearsNotificationsAndAlarmsUpToMaxAndTheShutDown() throws Exception {
        NotificationReceiver.scheduleLocalNotification(2, "a", "b", 0);
        // Firing id 2 leaves one notification shown, so the cancel below must clear shown
        // notifications as well as alarms.
        GameHost.fire(onlyAlarm());
        NotificationReceiver.scheduleLocalNotification(3, "a", "b", 60);
        NotificationReceiver.scheduleLocalNotification(4, "a", "b", 60);
        NotificationReceiver.scheduleShutDown(600);

        // With max 3 the call clears shown notifications, the alarms for ids up to 3 and the
        // shut-down alarm; id 4 lies above max, so its alarm is the one left.
        NotificationReceiver.cancelAllLocalNotifications(3);

        assertEquals(0, shadowOf(notifications).size());
        assertEquals(4, requestCode(onlyAlarm()));
    }
}
