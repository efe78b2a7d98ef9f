/*
 * Schedules notifications through AndroidNotification, then acts as Android would: it sends the
 * scheduled alarm's PendingIntent and runs the main looper so the broadcast reaches
 * AndroidNotification as a receiver. Each test then checks the posted notifications and any alarm
 * still pending. That shows whether the receiver re-armed, cancelled or ignored the broadcast.
 */
package com.zenvitra.localNotice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenvitra.R;

import engine.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNotificationTest {

    /**
     * The posted text is expected to be one of these two, not a fixed one.
     */
    private static final String[] TEXTS = {"A new board is ready.", "Come back for your gems."};

    private PlayerActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    // Android's part: the alarm fires and its broadcast reaches the receiver.
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // send() only queues the broadcast; idling the main looper runs onReceive before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertTomorrowAtSeven(long time) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(time);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), alarm.get(Calendar.DAY_OF_YEAR));
        // 19 means seven in the evening; minutes must be zero and seconds are not checked.
        // Calendar.add rolls over the year, so on 31 December the expected day of year is 1.
        assertEquals(19, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, alarm.get(Calendar.MINUTE));
    }

    @Test
    public void showNotification_postsOnFiringAndRearmsForTomorrowEvening() throws Exception {
        // The delay is in seconds: 3600 puts the alarm at now plus 3,600,000 ms, checked to within
        // one second. The title is the third argument, not the second.
        AndroidNotification.ShowNotification(activity, "Gems", "Daily puzzle", TEXTS, 3600, 2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 3600_000L, alarm.triggerAtTime, 1000);

        fire(alarm);

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Daily puzzle", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Arrays.asList(TEXTS).contains(notification.extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(R.drawable.icon_small, notification.getSmallIcon().getResId());
        // The channel id is the app's package name.
        assertEquals(activity.getPackageName(), notification.getChannelId());
        // With 2 loops, firing re-arms the alarm for tomorrow evening instead of repeating the
        // delay.
        assertTomorrowAtSeven(alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void showNotification_lastLoopCancelsInsteadOfRearming() throws Exception {
        AndroidNotification.ShowNotification(activity, "Gems", "Daily puzzle", TEXTS, 0, 1);
        fire(alarms.getNextScheduledAlarm());
        assertEquals(1, notifications.size());
        // With a single loop, firing leaves no alarm pending.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void showNotification_negativeDelayThrows() {
        try {
            AndroidNotification.ShowNotification(activity, "Gems", "Daily puzzle", TEXTS, -1, 1);
            fail();
        } catch (IllegalArgumentException expected) {
            // The negative delay is rejected before anything is scheduled.
            assertNull(alarms.getNextScheduledAlarm());
        }
    }

    @Test
    public void onReceive_withoutTextsPostsNothing() {
        // This broadcast carries a title but no texts, so nothing is posted.
        activity.sendBroadcast(new Intent(activity, AndroidNotification.class).putExtra("title", "Daily puzzle"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void showNotificationAtEvening_firstFiresTomorrowAtSeven() {
        // With no delay argument, the first alarm lands on tomorrow at seven.
        AndroidNotification.ShowNotificationAtEvening(activity, "Gems", "Daily puzzle", TEXTS, 3);
        assertTomorrowAtSeven(alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void clearNotificationAndClearAlarmManager_removePostedAndPending() throws Exception {
        // Three loops leave an alarm pending after the first firing, so both clear calls have
        // something to remove.
        AndroidNotification.ShowNotification(activity, "Gems", "Daily puzzle", TEXTS, 0, 3);
        fire(alarms.getNextScheduledAlarm());
        assertEquals(1, notifications.size());

        AndroidNotification.ClearNotification(activity);
        AndroidNotification.ClearAlarmManager(activity);

        assertEquals(0, notifications.size());
        assertNull(alarms.getNextScheduledAlarm());
    }
}
