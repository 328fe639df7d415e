/*
 * Shows the number of missed calls as the text of a button that starts an intent when tapped. A
 * dimmed idle symbol is set up front for the base button to use. The count is pushed in from
 * outside with setMissedCallCount and only turned into text on the next draw.
 */
package com.alnenex.common.watchface;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alnenex.common.Squircle;

public class SignalWidgetMissedCalls extends SignalWidgetButtonStartIntent {
    /**
     * The count starts at 0 until the first update arrives.
     */
    private int missedCallCount = 0;

    public SignalWidgetMissedCalls(Squircle squircle, float xCenterPos, float yCenterPos, float positionInDegrees, float brightRadius, float brightRadiusAdjustment, float ambientRadius, float ambientRadiusAdjustment, String contentText, float textSizeBright, float textSizeAmbient, int textOffsetInSteps, String intentAction, String intentType, String intentPackage, String className) {
        super(squircle, xCenterPos, yCenterPos, positionInDegrees, brightRadius, brightRadiusAdjustment, ambientRadius, ambientRadiusAdjustment, contentText, textSizeBright, textSizeAmbient, textOffsetInSteps, intentAction, intentType, intentPackage, className);
        setIdleText("\ud83d\udcde");
        setIdleTextDim(true);
    }

    public void setMissedCallCount(int missedCallCount) {
        this.missedCallCount = missedCallCount;
    }

    @Override
    public void draw(Canvas canvas, boolean useBright, Paint textPaint, Paint outlinePaint) {
        // The content text is rebuilt from the latest count on every draw, so setting the count
        // does not need to touch the text itself.
        setContentText(String.valueOf(missedCallCount));
        super.draw(canvas, useBright, textPaint, outlinePaint);
    }
}
