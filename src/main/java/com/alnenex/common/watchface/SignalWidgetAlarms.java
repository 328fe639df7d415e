/*
 * Draws the idle symbol in both modes. When a next-alarm time above zero has been supplied through
 * setNextAlarmTime, it also draws the alarm's hour and minute above the centre and its weekday
 * below. A tap opens the alarm list when such a time is known, and otherwise the screen for
 * setting an alarm.
 */
package com.alnenex.common.watchface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.AlarmClock;

import com.alnenex.common.Squircle;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/*
 * Alarms signal
 *
 */

public class SignalWidgetAlarms extends SignalWidget {

    /**
     * Epoch milliseconds; zero or below means no alarm, which hides the time text and changes the
     * tap action.
     */
    private long nextAlarmTime;

    public SignalWidgetAlarms(Squircle squircle, float xCenter, float yCenter, float angleSweep, float radius1, float size1,
                                float radius2, float size2) {
        super(squircle, xCenter, yCenter, angleSweep, radius1, size1, radius2, size2);
        setIdleTextDim(true);
        setIdleText("\u23f0");
    }

    @Override   // if an alarm is set, show the alarm list, otherwise just open the set page
    public boolean processTapAction(Context context, boolean bright, float xPos, float yPos) {
        if (isPressed(bright, xPos, yPos)) {
            Intent intentAlarm = new Intent();
            if (nextAlarmTime > 0) intentAlarm.setAction(AlarmClock.ACTION_SHOW_ALARMS);
            else intentAlarm.setAction(AlarmClock.ACTION_SET_ALARM);
            // Failures from startActivity, such as having no matching activity, are printed and
            // the tap still counts as handled.
            try {
                intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentAlarm);
            } catch (Exception e) { e.printStackTrace(); }
            return true;
        }
        else return super.processTapAction(context, bright, xPos, yPos);
    }

    @Override
    public void draw(Canvas canvas, boolean bright, Paint paintText, Paint paintOutline) {
        super.draw(canvas, bright, paintText, paintOutline);
        if (nextAlarmTime <= 0) return;
        // In dim mode the size is 16 scaled and the outline size is left unchanged, because dim
        // text is drawn without an outline.
        paintText.setTextSize(getPropFloat(16));
        if (bright) {
            paintText.setTextSize(getPropFloat(29));
            paintOutline.setTextSize(paintText.getTextSize());
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(nextAlarmTime);
        // Uses the 24-hour clock in the device's time zone, so 7:05 pm shows as 19:05.
        String alarmTime = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

        // The same distance is used both ways: with a base of 160 in bright mode, the time is
        // drawn at -15 and the weekday at +15.
        int offset = getPropInt(bright ? -15 : -9);
        setTextOffset(offset);
        drawText(canvas, bright, alarmTime, paintText, paintOutline);

        SimpleDateFormat format = new SimpleDateFormat("EEE");
        // The short weekday name in the default locale, in capitals, for example MON in English.
        String alarmDay = format.format(nextAlarmTime).toUpperCase();

        setTextOffset(-offset);
        drawText(canvas, bright, alarmDay, paintText, paintOutline);

        setTextOffset(0);
    }

    public void setNextAlarmTime(long time) { nextAlarmTime = time; }
}
