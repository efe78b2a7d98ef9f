/*
 * Schedules local notifications with AlarmManager: the public methods pack ticker, title, a
 * message array and a repeat count into a broadcast intent aimed at this receiver and set an exact
 * alarm for it, either a number of seconds from now or tomorrow at 19:00. When the alarm fires,
 * onReceive posts a notification with one randomly chosen message and, while the count stays above
 * zero, sets the alarm again for the next evening. Every PendingIntent uses request code 0 with
 * the same component and action, so they all match: a new schedule replaces the pending one with
 * updated extras, and ClearAlarmManager cancels whichever is pending.
 */
package com.zenvitra.localNotice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenvitra.R;

import java.util.Calendar;

public class AndroidNotification extends BroadcastReceiver {

    /**
     * Grows by one with each posted notification, so each gets its own id and earlier ones stay
     * visible; it lives only in memory and starts again at 0 in a new process.
     */
    private static int noticeId = 0;


    /**
     * A negative delay throws IllegalArgumentException before anything is scheduled; other
     * failures are caught only if they are Errors.
     */
    public static void ShowNotification(Context context, String ticker, String title, String[] noticeArr, int delaySecond, int dailyLoopNum) throws IllegalArgumentException
    {
        if(delaySecond<0)
            throw new IllegalArgumentException("The param: delaySecond < 0");

        try {
            Intent notificationIntent = GetIntent(context, ticker, title, noticeArr, dailyLoopNum);
            if (notificationIntent.resolveActivity(context.getPackageManager()) != null) {
                PendingIntent contentIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // E.g. delaySecond 90 at 10:00:00 gives 10:01:30 the same day, as wall-clock
                // milliseconds for RTC_WAKEUP.
                long alarmTime = GetAlarmTime(delaySecond);
                AlarmManagerSet(alarmTime, alarmManager, contentIntent);
            }
        }catch (Error e){
            e.printStackTrace();
        }

    }


    /**
     * The first delivery is always tomorrow at 19:00, even when called in the morning.
     */
    public static void ShowNotificationAtEvening(Context context, String ticker, String title, String[] noticeArr, int dailyLoopNum) {
        try {
            Intent notificationIntent = GetIntent(context, ticker, title, noticeArr, dailyLoopNum);
            if (notificationIntent.resolveActivity(context.getPackageManager()) != null) {
                PendingIntent contentIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                long alarmTime = GetEveningAlarmTime();
                AlarmManagerSet(alarmTime, alarmManager, contentIntent);
            }
        }catch (Error e){
            e.printStackTrace();
        }
    }


    /**
     * Removes every notification this app has posted, not only the ones created here.
     */
    public static void ClearNotification(Context context)
    {
       try {

           NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
           notificationManager.cancelAll();
       }catch (Error e){
           e.printStackTrace();
       }
    }


    public static void ClearAlarmManager(Context context)
    {
       try {

           // The extras here do not matter: PendingIntent matching ignores extras, so this intent
           // finds the pending alarm whatever it carries.
           Intent notificationIntent = GetIntent(context, "", "", null, 0);
           if (notificationIntent.resolveActivity(context.getPackageManager()) != null) {
               PendingIntent contentIntent;
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                   contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
               else
                   contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

               AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
               alarmManager.cancel(contentIntent);
           }
       }catch (Error e){
           e.printStackTrace();
       }
    }


    public static void AlarmManagerSet(long alarmTime, AlarmManager alarmManager, PendingIntent contentIntent) {
        // From M on the alarm fires at the exact time even in Doze; below M it uses set, which
        // from KitKat on the system may deliver late so it can batch alarms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, contentIntent);
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, contentIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, contentIntent);
        }
    }


    // Tomorrow at 19:00.
    private static long GetEveningAlarmTime(){
        Calendar calendar = Calendar.getInstance();
        // MILLISECOND is not reset, so the current milliseconds are kept: called at 08:15:30.250
        // on the 5th it gives 19:00:00.250 on the 6th.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long GetAlarmTime(int delaySecond)
    {
        Calendar calendar = Calendar.getInstance();
        // Adding seconds carries into minutes, hours and days as needed.
        calendar.add(Calendar.SECOND, delaySecond);
        return calendar.getTimeInMillis();
    }


    private static Intent GetIntent(Context context, String ticker, String title, String[] noticeArr, int dailyLoopNum)
    {
        // The receiver component together with this action string is what the later PendingIntent
        // lookups match on.
        Intent notificationIntent = new Intent(context, AndroidNotification.class);
        notificationIntent.setAction("UNITY_NOTIFICATOR");
        notificationIntent.putExtra("ticker", ticker);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("noticeArr", noticeArr);
        notificationIntent.putExtra("dailyLoopNum", dailyLoopNum);

        return notificationIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            // The extras are read back with the same keys GetIntent wrote.
            String ticker = intent.getExtras().getString("ticker");
            String title = intent.getExtras().getString("title");
            String[] noticeArr = intent.getExtras().getStringArray("noticeArr");
            int dailyLoopNum = intent.getExtras().getInt("dailyLoopNum");

            // A null message array, as in the intent ClearAlarmManager builds, ends the chain with
            // no notification and no new alarm.
            if(noticeArr == null){
                return;
            }

            AlertNotice(context, ticker, title, noticeArr);

            // Reschedule for the next evening until the loop count runs out.
            dailyLoopNum--;
            // Scheduled with 3, deliveries leave 2, then 1, then 0, so three notifications appear
            // and the third cancels the alarm; a count of 0 or 1 gives a single notification.
            if (dailyLoopNum<=0) {
                ClearAlarmManager(context);
            } else {

                Intent notificationIntent = GetIntent(context, ticker, title, noticeArr, dailyLoopNum);
                PendingIntent contentIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Later deliveries always fall on the following evening at 19:00, whatever delay
                // the first schedule used.
                final long alarmTime = GetEveningAlarmTime();

                AlarmManagerSet(alarmTime, alarmManager, contentIntent);
            }

        }
        catch (Error e)
        {

        }

    }

    private static void AlertNotice(Context context, String ticker, String title, String[] noticeArr)
    {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String text = "";

        // Math.random() lies in [0, 1), so the index stays in range: with 3 messages a draw of 0.7
        // gives 2.1, truncated to 2; an empty array leaves the text empty.
        if (noticeArr.length > 0)
            text = noticeArr[(int)(Math.random()*noticeArr.length)];

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId  = packageName;
        String channelName = packageName + "Channel";
        // Tapping the notification opens the app's launcher activity and brings its existing task
        // forward when there is one.
        Intent notificationIntent = pm.getLaunchIntentForPackage(packageName);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on a channel is required; its id is the package name, and creating a channel
            // that already exists keeps settings the user has changed.
            NotificationChannel channel =  new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        }
        else
            builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon_small)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent);

        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            notification = builder.build();
        else
            notification = builder.getNotification();

        // Adds the default sound, and auto-cancel removes the notification when the user taps it.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Post-increment: the first notification of the process uses id 0, the next 1.
        notificationManager.notify(noticeId++, notification);
    }
}
