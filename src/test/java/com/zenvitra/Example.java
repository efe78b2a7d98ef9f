package com.zenvitra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.zenvitra.localNotice.AndroidNotification;

import engine.player.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The example: does the game engine's part once, with Robolectric as the Android host. Run it with
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();

        // The game's scripts call the library.
        String text = AndroidTools.testExchange();
        AndroidTools.showToast(player, text, 0);
        AndroidNotification.ShowNotification(player, "Gems", "Your daily puzzle",
                new String[]{"A new board is ready.", "Come back for your bonus gems."}, 0, 1);

        // Android's part: the due alarm fires and reaches the receiver.
        AlarmManager alarmManager = (AlarmManager) player.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        NotificationManager notificationManager = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
