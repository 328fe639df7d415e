/*
 * Schedules and cancels one exact wake-up broadcast with the refresh action, either five seconds
 * from now or at a given wall-clock time. A shared static flag records which of the two calls ran
 * last. Start and stop build the same intent with the same request code, so stop targets the same
 * alarm that start set, and a new start replaces an earlier one.
 */
package com.alnenex.common.watchface;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/*
 * Alarm scheduler
 */

public class SignalAlarm {

    public static final int INTERVAL_MILLIS = 5000;
    private static final int ALARM_ID = 0;
    /**
     * Public and static, and set only by the two methods here; nothing here sees the alarm fire,
     * so after delivery it stays true until stopAlarm runs or other code changes it.
     */
    public static boolean alarmIsSet = false;

    public static void startAlarm(Context context) {
        // For example, a call at 1,000,000 ms asks for delivery at 1,005,000 ms.
        long fireTime = System.currentTimeMillis() + INTERVAL_MILLIS;
        startAlarmTime(context, fireTime);
    }

    public static void startAlarmTime(Context context, long fireTime) {
        Intent intent = new Intent("com.alnenex.alarmwatchface.alarmRefresh");
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code and an
        // equal intent before creating a new one, so at most one is live.
        PendingIntent alarmIntent = PendingIntent.getBroadcast( context, ALARM_ID,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads fireTime as wall-clock milliseconds and wakes the device for delivery.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireTime, alarmIntent);
        alarmIsSet = true;
    }

    public static void stopAlarm(Context context) {
        Intent intent = new Intent("com.alnenex.alarmwatchface.alarmRefresh");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ALARM_ID,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        alarmIsSet = false;
    }
}
