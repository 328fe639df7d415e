/*
 * Draws a date complication on the watch face: the day of the month, and in big mode the month
 * name below it. Whether anything is drawn, or any tap is taken, depends on
 * SignalSettings.isShowPhoneData(). A big instance shows only while phone data is hidden, and a
 * small instance only while it is shown, so a big/small pair takes turns in the same slot. The
 * draw pass first lets the base button draw. It then changes the text offset and the paint sizes,
 * which carry over between calls, before each drawText call.
 */
package com.alnenex.common.watchface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.alnenex.common.SignalSettings;
import com.alnenex.common.Squircle;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SignalWidgetDate extends SignalWidgetButtonStartIntent {
    /**
     * Only the reference passed in is stored, so each draw reads whatever time this shared
     * Calendar holds at that moment.
     */
    private Calendar calendar;
    private boolean bigMode;
    private boolean roundMode;

    public SignalWidgetDate(Squircle squircle, float xCenterPos, float yCenterPos, float positionInDegrees, float brightRadius, float brightRadiusAdjustment, float ambientRadius, float ambientRadiusAdjustment, String contentText, float textSizeBright, float textSizeAmbient, int textOffsetInSteps, String intentAction, String intentType, String intentPackage, String className, boolean bigMode, boolean isRoundMode, Calendar calendar) {
        super(squircle, xCenterPos, yCenterPos, positionInDegrees, brightRadius, brightRadiusAdjustment, ambientRadius, ambientRadiusAdjustment, contentText, textSizeBright, textSizeAmbient, textOffsetInSteps, intentAction, intentType, intentPackage, className);
        this.calendar = calendar;
        this.bigMode = bigMode;
        roundMode = isRoundMode;
    }

    public boolean isBigMode() {
        return bigMode;
    }

    @Override
    public boolean processTapAction(Context context, boolean useBright, float xCord, float yCord) {
        // A hidden widget returns false so that the tap is left for other widgets and never fires
        // this button's intent.
        if (skipDraw()) return false;
        return super.processTapAction(context, useBright, xCord, yCord);
    }

    @Override
    public boolean skipDraw() {
        // The two modes are opposites: with phone data shown, the big widget is skipped and the
        // small one is drawn, and with it hidden the reverse holds.
        return (bigMode && SignalSettings.isShowPhoneData()) || (!bigMode && !SignalSettings.isShowPhoneData());
    }

    @Override
    public void draw(Canvas canvas, boolean useBright, Paint textPaint, Paint outlinePaint) {
        // The base button is drawn first so that the date text lands on top of it.
        super.draw(canvas, useBright, textPaint, outlinePaint);

        if (bigMode) {
            if (useBright) {
                // The day number is shifted by a negative offset so that there is room for the
                // month label under it. The outline paint copies the size so that the outline
                // traces the same glyphs.
                setTextOffset(getPropInt(-14));
                textPaint.setTextSize(getPropFloat(47));
                outlinePaint.setTextSize(textPaint.getTextSize());
            } else {
                if (roundMode)
                    setTextOffset(getPropInt(-8));
                else
                    setTextOffset(getPropInt(-9));

                textPaint.setTextSize(getPropFloat(27));
            }

            String dateText = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
            drawText(canvas, useBright, dateText, textPaint, outlinePaint);
            // The month label starts at 16, or 15 in October. Bright round mode and ambient mode
            // overwrite this below, so the October size only lasts in bright non-round mode.
            textPaint.setTextSize(getPropFloat(16));

            if (calendar.get(Calendar.MONTH) == Calendar.OCTOBER)
                textPaint.setTextSize(getPropFloat(15));

            SimpleDateFormat dateFormat;
            if (useBright) {
                setTextOffset(getPropInt(20));

                if (roundMode) {
                    textPaint.setTextSize(getPropFloat(13));
                    setTextOffset(getPropInt(18));
                }

                outlinePaint.setTextSize(textPaint.getTextSize());
                // Bright mode spells out the whole month name, and ambient mode uses the short
                // form. Both are upper-cased before drawing.
                dateFormat = new SimpleDateFormat("MMMM");
            } else {
                if (roundMode) {
                    setTextOffset(getPropInt(9));
                    textPaint.setTextSize(getPropFloat(15));
                } else {
                    setTextOffset(getPropInt(10));
                    textPaint.setTextSize(getPropFloat(17));
                }

                dateFormat = new SimpleDateFormat("MMM");
            }

            drawText(canvas, useBright, dateFormat.format(calendar.getTimeInMillis()).toUpperCase(), textPaint, outlinePaint);
            // The text offset is kept on the widget between calls, so it is set back to 0 for
            // later draws.
            setTextOffset(0);
        } else {
            // Small mode draws only the day number at one fixed size, with no offset change.
            textPaint.setTextSize(getPropFloat(27));
            outlinePaint.setTextSize(textPaint.getTextSize());
            drawText(canvas, useBright, String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), textPaint, outlinePaint);
        }
    }


}
