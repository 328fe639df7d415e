/*
 * Shows the watch's own battery, behaving exactly like the base battery widget except for its idle
 * symbol, which is drawn only in bright mode.
 */
package com.alnenex.common.watchface;

import com.alnenex.common.Squircle;

/*
 * Watch battery signal
 */

public class SignalWidgetBatteryWatch extends SignalWidgetBattery {

    public SignalWidgetBatteryWatch(Squircle squircle, float xCenter, float yCenter, float angleSweep, float radius1, float size1,
                                    float radius2, float size2) {
        super(squircle, xCenter, yCenter, angleSweep, radius1, size1, radius2, size2);
        setIdleText("\u231a");
    }

}
