/*
 * On a tap inside the active box, sends an in-process broadcast whose action is the string given
 * at construction, through the support library's LocalBroadcastManager. Only receivers registered
 * with that manager in the same app receive it.
 */
package com.alnenex.common.watchface;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alnenex.common.Squircle;

/*
 * Local Broadcast Button signal
 */

public class SignalWidgetButtonLocalBroadcast extends SignalWidgetButton {

    private String broadcastStr;

    public SignalWidgetButtonLocalBroadcast(Squircle squircle, float xCenter, float yCenter, float angleSweep, float radius1, float size1,
                              float radius2, float size2, String text, float sizeBright, float sizeDim, int offset, String intentStr ) {
        super(squircle, xCenter, yCenter, angleSweep, radius1, size1, radius2, size2, text, sizeBright, sizeDim, offset);
        broadcastStr = intentStr;
    }

    @Override
    public boolean processTapAction(Context context, boolean bright, float xPos, float yPos) {
        // Unlike the activity-launching widgets, there is no try/catch here; taps outside the box
        // go to the base class, which returns false.
        if (isPressed(bright, xPos, yPos)) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent broadcastIntent = new Intent(broadcastStr);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            return true;
        }
        else return super.processTapAction(context, bright, xPos, yPos);
    }
}
