/*
 * Draws the phone's battery through the inherited battery widget, with its own idle symbol. It is
 * hidden unless the phone-data setting is on, and a tap starts an activity for a call-log action.
 * SignalSettings is read at each call, so a change to the setting takes effect on the next draw or
 * tap.
 */
package com.alnenex.common.watchface;

import android.content.Context;
import android.content.Intent;

import com.alnenex.common.SignalSettings;
import com.alnenex.common.Squircle;

/*
 * Phone battery signal
 */

public class SignalWidgetBatteryPhone extends SignalWidgetBattery {

    public SignalWidgetBatteryPhone(Squircle squircle, float xCenter, float yCenter, float angleSweep, float radius1, float size1,
                                    float radius2, float size2) {
        super(squircle, xCenter, yCenter, angleSweep, radius1, size1, radius2, size2);
        setIdleText("\ud83d\udcf1");
    }

    @Override
    public boolean processTapAction(Context context, boolean bright, float xPos, float yPos) {
        // While hidden, the widget returns false so the tap is left for other widgets rather than
        // swallowed.
        if (skipDraw()) return false;
        if (isPressed(bright, xPos, yPos)) {
            try {
                Intent intentCallLog = new Intent();
                intentCallLog.setAction("com.alnenex.weardialer.CALL_LOG");
                intentCallLog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentCallLog);
            } catch (Exception e) { e.printStackTrace(); }
            return true;
        }
        else return super.processTapAction(context,bright, xPos, yPos);
    }

    // only show if we're configured to show phone data
    @Override
    public boolean skipDraw()   {
        if (SignalSettings.isShowPhoneData()) return false;
        else return true;
    }

}
