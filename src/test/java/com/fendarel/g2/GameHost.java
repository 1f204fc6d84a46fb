package com.fendarel.g2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * The game's part under Robolectric, for the tests and the example: Unity's activity, the game's
 * launchable package and Android firing the alarms.
 */
public final class GameHost {

    /** Starts Unity's activity, sets it as the current one and makes the game launchable. */
    public static Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ComponentName launcher = new ComponentName("com.fendarel.g2", "com.fendarel.g2.UnityPlayerActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        return activity;
    }

    public static List<ScheduledAlarm> alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Fires an alarm as Android would: its broadcast reaches the receiver that the manifest registers. */
    public static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
