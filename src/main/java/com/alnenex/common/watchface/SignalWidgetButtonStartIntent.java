/*
 * On a tap, starts an activity from an intent built out of the action string given at
 * construction. The intent gets a MIME type when one is given, and an explicit component when both
 * the package and class names are given. Otherwise Android resolves it by action and type alone.
 */
package com.alnenex.common.watchface;

import android.content.Context;
import android.content.Intent;

import com.alnenex.common.Squircle;

/*
 * Intent Button signal
 */

public class SignalWidgetButtonStartIntent extends SignalWidgetButton {

    private String intentStr;
    private String typeStr;
    private String packageStr;
    private String classStr;

    public SignalWidgetButtonStartIntent(Squircle squircle, float xCenter, float yCenter, float angleSweep, float radius1, float size1,
                              float radius2, float size2, String text, float sizeBright, float sizeDim, int offset,
                                         String intentStr, String typeStr, String packageStr, String classStr) {
        super(squircle, xCenter, yCenter, angleSweep, radius1, size1, radius2, size2, text, sizeBright, sizeDim, offset);
        this.intentStr = intentStr;
        this.typeStr = typeStr;
        this.packageStr = packageStr;
        this.classStr = classStr;
    }

    @Override
    public boolean processTapAction(Context context, boolean bright, float xPos, float yPos) {
        if (isPressed(bright, xPos, yPos)) {
            try {
                Intent intent = new Intent();
                intent.setAction(intentStr);
                // A null or empty type leaves the intent untyped.
                if (typeStr != null && !typeStr.isEmpty()) intent.setType(typeStr);
                // The component is set only when both names are non-empty; giving just one of them
                // has no effect.
                if (packageStr != null && !packageStr.isEmpty() && classStr != null && !classStr.isEmpty()) intent.setClassName(packageStr, classStr);
                // NEW_TASK is set because the context passed in may not be an Activity, and
                // starting an activity from another kind of context requires it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) { e.printStackTrace(); }
            return true;
        }
        else return super.processTapAction(context, bright, xPos, yPos);
    }
}
