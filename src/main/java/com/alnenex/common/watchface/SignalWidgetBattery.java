/*
 * Shows the battery level as a number over the idle symbol. In bright mode, once at least an hour
 * has passed since the reference reading, it shrinks the number and adds a drain rate per hour
 * below it. setBatteryValue(Intent) moves the reference to the current time and level on the first
 * intent and whenever the status is charging.
 */
package com.alnenex.common.watchface;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.BatteryManager;

import com.alnenex.common.Squircle;

/*
 * Battery signal
 */

public class SignalWidgetBattery extends SignalWidget {

    private int batteryValue;
    /**
     * Zero until the first intent arrives; the int setter never changes it or lastChargeValue.
     */
    private long lastChargeTime = 0;
    private int lastChargeValue = 0;

    public SignalWidgetBattery(Squircle squircle, float xCenter, float yCenter, float angleSweep, float radius1, float size1,
                               float radius2, float size2) {
        super(squircle, xCenter, yCenter, angleSweep, radius1, size1, radius2, size2);
    }

    public void setBatteryValue(int value)    {
        batteryValue = value;
    }
    public void setBatteryValue(Intent intent)    {
        // The level is -1 when the intent has no level extra.
        batteryValue = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // While charging, each update moves the reference forward, so drain is measured from the
        // last charging reading.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || lastChargeTime == 0) {
            lastChargeTime = System.currentTimeMillis();
            lastChargeValue = batteryValue;
        }
    }

    @Override
    public void draw(Canvas canvas, boolean bright, Paint paintText, Paint paintOutline) {
        super.draw(canvas, bright, paintText, paintOutline);
        int offset = 0;
        boolean plugged = false;
        // report usage per hour since the last charge only in bright mode, after at least an hour
        float perHour = 0;
        long duration = System.currentTimeMillis() - lastChargeTime;
        // Here plugged means the rate line may be drawn; it first needs bright mode, a reference
        // and one full hour.
        if (bright && lastChargeTime > 0 && duration >= 3600*1000) {
            plugged = true;
        }
        if (plugged) {
            // The level drop times 100, divided by the elapsed hours: going from 90 to 84 over 3
            // hours gives 200, which is shown as 2.00.
            perHour = ((float)(lastChargeValue - batteryValue) * 100) / (((float)duration) / 3600000);
            if (perHour > 0) plugged = true;
            else plugged = false;
            if (plugged) {
                paintText.setTextSize(getPropFloat(47));
                offset = getPropInt(-14);
            }
        }
        else {
            if (bright) {
                paintText.setTextSize(getPropFloat(54));
                // At 100 the three digits get a smaller size, 47 instead of 54 in bright mode and
                // 25 instead of 27 in dim mode.
                if (batteryValue == 100) paintText.setTextSize(getPropFloat(47));
            } else {
                paintText.setTextSize(getPropFloat(27));
                if (batteryValue == 100) paintText.setTextSize(getPropFloat(25));
            }
        }

        paintOutline.setTextSize(paintText.getTextSize());

        setTextOffset(offset);
        drawText(canvas, bright, String.valueOf(batteryValue), paintText, paintOutline);

        if (plugged) {
            // The rate goes below the centre at a small size; true is passed, but this line is
            // reached only in bright mode.
            setTextOffset(getPropInt(18));
            paintText.setTextSize(getPropFloat(20));
            paintOutline.setTextSize(paintText.getTextSize());
            int perHourInt = Math.round(perHour);
            // The whole and fractional parts come from hundredths, so 205 shows as 2.05.
            drawText(canvas, true, String.format("%d.%02d/\ud83d\udd50", perHourInt / 100, perHourInt % 100), paintText, paintOutline);
        }

        setTextOffset(0);
    }
}
