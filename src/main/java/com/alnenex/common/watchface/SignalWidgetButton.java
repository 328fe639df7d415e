/*
 * Draws a fixed text label over the optional idle symbol, at one size for bright mode and another
 * for dim mode. The offset given to the constructor becomes the text offset. A tap does nothing
 * here; subclasses add the action.
 */
package com.alnenex.common.watchface;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.alnenex.common.Squircle;

/*
 * Button signal
 */

public class SignalWidgetButton extends SignalWidget {

    /**
     * Null or empty means only the idle symbol is drawn.
     */
    private String contentText;
    private float contentSizeBright;
    private float contentSizeDim;

    public SignalWidgetButton(Squircle squircle, float xCenter, float yCenter, float angleSweep, float radius1, float size1,
                                float radius2, float size2, String text, float sizeBright, float sizeDim, int offset ) {
        super(squircle, xCenter, yCenter, angleSweep, radius1, size1, radius2, size2);
        contentText = text;
        contentSizeBright = sizeBright;
        contentSizeDim = sizeDim;
        setTextOffset(offset);
    }

    @Override
    public void draw(Canvas canvas, boolean bright, Paint paintText, Paint paintOutline) {
        super.draw(canvas, bright, paintText, paintOutline);
        if (contentText == null || contentText.isEmpty()) return;
        if (bright) {
            // The sizes are used as pixel values directly and are not scaled through getPropFloat.
            paintText.setTextSize(contentSizeBright);
        }
        else {
            paintText.setTextSize(contentSizeDim);
        }
        paintOutline.setTextSize(paintText.getTextSize());
        drawText(canvas, bright, contentText, paintText, paintOutline);
    }

    public void setContentText(String text) { contentText = text; }
}
