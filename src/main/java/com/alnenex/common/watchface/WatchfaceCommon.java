/*
 * Draws a watch face that fits either a round or a square screen by tracing every ring, tick and
 * label along the shape of a Squircle. prepareWidgets fills the shared widget list.
 * prepareImmutableBackgrounds then renders three fixed bitmaps through drawWatchfaceImmutable:
 * bright analog, dim analog and dim digital. On each frame, drawWatchFace copies one of these
 * bitmaps to the screen and then draws the widgets, weekday label, step count, timer gauges, and
 * either the hands or the digital time. Sizes are given in units where 160 equals the squircle's
 * proportion base. The caller's Paint objects are shared, and many methods change their size,
 * width or alpha, so the order of calls matters.
 */
package com.alnenex.common.watchface;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.alnenex.common.SignalSettings;
import com.alnenex.common.Squircle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Has only static members and keeps no state of its own; all shared state lives in the paints,
 * bitmaps, list and squircle that callers pass in.
 */
public class WatchfaceCommon {

    /**
     * Each widget constructor receives the bright radius, bright size, dim radius and dim size in
     * that order, scaled first through getPropFloat.
     */
    private static final float WIDGET_RADIUS_BRIGHT = 75f;
    private static final float WIDGET_RADIUS_DIM = 120f;
    private static final float WIDGET_SIZE_BRIGHT = 40f;
    private static final float WIDGET_SIZE_DIM = 21f;

    /**
     * Built once per class load: the bold face is used for numbers, labels and widgets, and the
     * normal face only for the digital time.
     */
    private static final Typeface NORMAL_TYPEFACE = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    private static final Typeface BOLD_TYPEFACE = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    //WIDGETS
    /**
     * Initializes the widgets.
     */
    public static void prepareWidgets(Squircle squircle, Point center, Calendar calendar, boolean isRound,
                                      List<SignalWidget> widgets, CanvasWatchFaceService.Engine engine, SignalWidgetTimer.VibratorControl vibratorControl,
                                      SignalWidgetTimer.TimerDisplay timerDisplay) {
        // The center is set before any widget is built, because every widget below receives this
        // same squircle instance.
        squircle.setCenter(center.x, center.y);

        // Clearing first means a second call rebuilds the list instead of appending duplicate
        // widgets.
        widgets.clear();
        // The float after the center coordinates differs for each widget; the phone battery and
        // the second date widget both use 135.
        widgets.add(new SignalWidgetBatteryWatch(squircle, center.x, center.y, 225f, getPropFloat(squircle, WIDGET_RADIUS_BRIGHT), getPropFloat(squircle, WIDGET_SIZE_BRIGHT), getPropFloat(squircle, WIDGET_RADIUS_DIM), getPropFloat(squircle, WIDGET_SIZE_DIM)));
        widgets.add(new SignalWidgetBatteryPhone(squircle, center.x, center.y, 135f, getPropFloat(squircle, WIDGET_RADIUS_BRIGHT), getPropFloat(squircle, WIDGET_SIZE_BRIGHT), getPropFloat(squircle, WIDGET_RADIUS_DIM), getPropFloat(squircle, WIDGET_SIZE_DIM)));
        widgets.add(new SignalWidgetTimer(squircle, center.x, center.y, 45f, getPropFloat(squircle, WIDGET_RADIUS_BRIGHT), getPropFloat(squircle, WIDGET_SIZE_BRIGHT), getPropFloat(squircle, WIDGET_RADIUS_DIM), getPropFloat(squircle, WIDGET_SIZE_DIM), engine, vibratorControl, timerDisplay));
        widgets.add(new SignalWidgetAlarms(squircle, center.x, center.y, 315f, getPropFloat(squircle, WIDGET_RADIUS_BRIGHT), getPropFloat(squircle, WIDGET_SIZE_BRIGHT), getPropFloat(squircle, WIDGET_RADIUS_DIM), getPropFloat(squircle, WIDGET_SIZE_DIM)));

        // The two date widgets differ in their sizes and in the boolean before isRound. Both open
        // the same activity through ACTION_MAIN with an explicit package and class name.
        widgets.add(new SignalWidgetDate(squircle, center.x, center.y, 180f, getPropFloat(squircle, 90f), getPropFloat(squircle, 17f), getPropFloat(squircle, 90f), getPropFloat(squircle, 17f), null, getPropFloat(squircle, 21f), getPropFloat(squircle, 21f), 0, Intent.ACTION_MAIN, null, "com.google.android.wearable.app", "com.google.android.clockwork.home.calendar.AgendaActivity", false, isRound, calendar));
        widgets.add(new SignalWidgetDate(squircle, center.x, center.y, 135f, getPropFloat(squircle, WIDGET_RADIUS_BRIGHT), getPropFloat(squircle, WIDGET_SIZE_BRIGHT), getPropFloat(squircle, WIDGET_RADIUS_DIM), getPropFloat(squircle, WIDGET_SIZE_DIM), null, getPropFloat(squircle, 21f), getPropFloat(squircle, 21f), 0, Intent.ACTION_MAIN, null, "com.google.android.wearable.app", "com.google.android.clockwork.home.calendar.AgendaActivity", true, isRound, calendar));

        // getPropInt(-4) gives a negative offset that is rounded to whole pixels. The first button
        // fires Settings.ACTION_SETTINGS, the second a custom action with a MIME type, and the
        // third sends a local broadcast with the given action string.
        widgets.add(new SignalWidgetButtonStartIntent(squircle, center.x, center.y, 0f, getPropFloat(squircle, 87f), getPropFloat(squircle, 17f), 0, 0, "\uD83D\uDD27", getPropFloat(squircle, 21f), getPropFloat(squircle, 21f), getPropInt(squircle, -4f), Settings.ACTION_SETTINGS, null, null, null));
        widgets.add(new SignalWidgetButtonStartIntent(squircle, center.x, center.y, 270f, getPropFloat(squircle, 87f), getPropFloat(squircle, 17f), 0, 0, "\uD83C\uDFC6", getPropFloat(squircle, 21f), getPropFloat(squircle, 21f), getPropInt(squircle, -4f), "vnd.google.fitness.TRACK", "vnd.google.fitness.activity/running", null, null));
        widgets.add(new SignalWidgetButtonLocalBroadcast(squircle, center.x, center.y, 90f, getPropFloat(squircle, 87f), getPropFloat(squircle, 17f), 0, 0, "♻", getPropFloat(squircle, 21f), getPropFloat(squircle, 21f), getPropInt(squircle, -4f), "com.alnenex.alarmwatchface.flipScreen"));
    }

    //BACKGROUND IMAGES
    public static void prepareImmutableBackgrounds(Squircle squircle, Point center, boolean isInteractive, Bitmap bgMain, Bitmap bgMain_bright, Bitmap bgMain_dim,
                                                   Bitmap bgMain_dim_digital, Paint paintText, Paint paintBackground, Paint paintHourMark, Paint paintMinuteMark, Paint paintLine, Paint paintBorder, List<SignalWidget> widgets) {
        // Stroke widths and text size are scaled to the screen before any pre-rendering, because
        // drawWatchfaceImmutable reads these paints as they stand.
        paintMinuteMark.setStrokeWidth(getPropFloat(squircle, 1f));
        paintMinuteMark.setAntiAlias(true);
        paintHourMark.setStrokeWidth(getPropFloat(squircle, 3f));
        paintHourMark.setAntiAlias(true);
        paintBorder.setStrokeWidth(getPropFloat(squircle, 18f));
        paintLine.setStrokeWidth(getPropFloat(squircle, 1f));
        paintLine.setTypeface(BOLD_TYPEFACE);
        paintText.setTextSize(getPropFloat(squircle, 29f));
        paintText.setTypeface(BOLD_TYPEFACE);
        paintText.setAntiAlias(true);


        // The source image is cut to a squircle of radius 145 units once, and the cut copy is
        // reused for the bright pass.
        Bitmap shadedBackground = getUpdatedBitmap(squircle, bgMain, getPropFloat(squircle, 145f));

        Canvas bitmapCanvas = new Canvas();
        // Hour marks are 2 units wide on the bright bitmap and 3 on the two dim ones.
        // drawWatchfaceImmutable uses whatever width the paint holds, so the width must be set
        // before each call.
        paintHourMark.setStrokeWidth(getPropFloat(squircle, 2f));
        bitmapCanvas.setBitmap(bgMain_bright);
        // Passing true makes this pass draw the cut image, the stripe rings and the bright widget
        // frames, which the dim passes leave out.
        drawWatchfaceImmutable(bitmapCanvas, squircle, center, true, shadedBackground, SignalSettings.WatchFaceMode.Analog, paintText, paintBackground, paintMinuteMark, paintHourMark, paintLine, paintBorder, widgets);

        paintHourMark.setStrokeWidth(getPropFloat(squircle, 3f));
        bitmapCanvas.setBitmap(bgMain_dim);
        drawWatchfaceImmutable(bitmapCanvas, squircle, center, false, shadedBackground, SignalSettings.WatchFaceMode.Analog, paintText, paintBackground, paintMinuteMark, paintHourMark, paintLine, paintBorder, widgets);

        // This repeats the dim pass in Digital mode, so drawNumbers leaves out 3 and 9.
        bitmapCanvas.setBitmap(bgMain_dim_digital);
        drawWatchfaceImmutable(bitmapCanvas, squircle, center, false, shadedBackground, SignalSettings.WatchFaceMode.Digital, paintText, paintBackground, paintMinuteMark, paintHourMark, paintLine, paintBorder, widgets);

        // The hour-mark width ends at 2 when not interactive; otherwise it stays at 3 from the dim
        // passes.
        if (!isInteractive) {
            paintHourMark.setStrokeWidth(getPropFloat(squircle, 2f));
        }
    }

    /**
     * Draw the non-changing elements to the given canvas.
     * The resulting bitmap can then be copied to the onscreen canvas instead of redrawing these elements each time.
     */
    public static void drawWatchfaceImmutable(Canvas canvas, Squircle squircle, Point center, boolean isInteractive, Bitmap background, SignalSettings.WatchFaceMode mode, Paint paintText, Paint paintBackground, Paint paintMinuteMark, Paint paintHourMark, Paint paintLine, Paint paintBorder, List<SignalWidget> widgets) {
        // Filling the whole canvas first covers whatever the target bitmap held before.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paintBackground);

        if (isInteractive) {
            canvas.drawBitmap(background, 0, 0, paintBackground);

            // A ring of short ticks every 2 degrees, from 148 to 153 units, appears only on the
            // bright bitmap.
            drawMarks(canvas, squircle, center, getPropFloat(squircle, 148f), getPropFloat(squircle, 153f), 2f, paintMinuteMark); //inner small ticks
        }

        // With a background index above 0, the numbers are drawn before the stripe rings, so the
        // rings lie over them. With index 0, the numbers are drawn after the rings.
        if (SignalSettings.getBackgroundIndex() > 0) {
            drawNumbers(canvas, squircle, center, isInteractive, getPropFloat(squircle, 115f), 30f, 0, mode, paintText, paintLine, paintBorder); //inner numbers
        }

        if (isInteractive) {
            if (SignalSettings.getBackgroundIndex() > 0) {
                // Each pass moves 3 scaled units outward and then draws at three radii one pixel
                // apart, with black alpha 50, 75 and 100. With a base of 160, the first pass draws
                // 89, 90 and 91. Later passes follow every 5 pixels until the check value reaches
                // 146, so the last pass draws 144, 145 and 146.
                for (int radius = getPropInt(squircle, 86f); radius < getPropInt(squircle, 146f); ) {
                    radius += getPropInt(squircle, 3f);
                    paintMinuteMark.setARGB(50, 0, 0, 0);
                    squircle.draw(canvas, radius, 1, paintMinuteMark);

                    radius+=1;
                    paintMinuteMark.setARGB(75, 0, 0, 0);
                    squircle.draw(canvas, radius, 1, paintMinuteMark);

                    radius+=1;
                    paintMinuteMark.setARGB(100, 0, 0, 0);
                    squircle.draw(canvas, radius, 1, paintMinuteMark);
                }
                // The loop leaves the paint black at alpha 100. This resets it to opaque white,
                // because the same paint draws the minute ticks and dots below.
                paintMinuteMark.setARGB(255, 255, 255, 255);
            }  else {
                // Without a background, plain rings are drawn every 3 units from 96, in the minute
                // paint's current colour.
                for (int radius = getPropInt(squircle, 96f); radius < getPropInt(squircle, 146f); radius += getPropInt(squircle, 3f)) {
                    squircle.draw(canvas,radius, 1, paintMinuteMark);
                }
            }
        }

        if (SignalSettings.getBackgroundIndex() == 0) {
            drawNumbers(canvas, squircle, center, isInteractive, getPropFloat(squircle, 115f), 30f, 0, mode, paintText, paintLine, paintBorder); //inner numbers
        }

        // Minute ticks run every 6 degrees from 148 to 158 units. Hour ticks run every 30 degrees
        // from 138 to 158 units.
        drawMarks(canvas, squircle, center, getPropFloat(squircle, 148f), getPropFloat(squircle, 158f), 6f, paintMinuteMark); //inner radius, outer radius, step, paint
        drawMarks(canvas, squircle, center, getPropFloat(squircle, 138f), getPropFloat(squircle, 158f), 30f, paintHourMark); //inner radius, outer radius, step, paint
        // The dots are first painted with the background paint, then again with the minute paint
        // at the same positions and size.
        drawMarkDots(canvas, squircle, center, getPropFloat(squircle, 135f),getPropFloat(squircle,  5f), 30f, paintBackground);
        drawMarkDots(canvas, squircle, center, getPropFloat(squircle, 135f),getPropFloat(squircle,  5f), 30f, paintMinuteMark);

        // Widget frames come last, so they cover any marks beneath them.
        drawWidgetsImmutable(canvas, squircle, isInteractive, paintBackground, paintHourMark, paintLine, paintBorder, widgets);
    }

    public static void drawWidgetsImmutable(Canvas canvas, Squircle squircle, boolean isInteractive, Paint paintBackground, Paint paintHourMark, Paint paintLine, Paint paintBorder, List<SignalWidget> widgets) {
        // The border paint is left at 22 units after this. drawWatchFace sets its own widths
        // around the hands.
        paintBorder.setStrokeWidth(getPropFloat(squircle, 22f));
        for (SignalWidget widget : widgets) {
            // Bright frames are drawn only on the interactive bitmap. drawFrame runs for every
            // widget in both modes.
            if (isInteractive) {
                widget.drawFrameBright(canvas, paintBorder);
            }
            widget.drawFrame(canvas, isInteractive, null, paintBackground, paintHourMark, paintLine);
        }
    }

    public static void drawDayOfWeek(Canvas canvas, Squircle squircle, Point center, boolean isInteractive, long now, Paint paintText, Paint paintLine, Paint paintBorder, SignalWidgetTimer timer) {
        // The label is the interval name only in stopwatch mode: the current name while running,
        // otherwise the configured name. An empty result falls back to the weekday.
        String date = "";
        if (timer.getTimerMode() == SignalWidgetTimer.DisplayTimer.Stopwatch) {
            if (timer.isTimerRunning()) {
                date = SignalSettings.getTimeInterval().getCurrentIntervalName();
            } else {
                date = SignalSettings.getTimeInterval().getIntervalName();
            }
        }

        if (date.isEmpty()) {
            // "EEEE" gives the full weekday name in the default locale, which is then shown in
            // capitals.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            date = sdf.format(now).toUpperCase();
        }

        // This leaves paintText at 23 units; drawWatchFace sets it back to 29 right after this
        // call.
        paintText.setTextSize(getPropFloat(squircle, 23f));

        if (isInteractive) {
            // When interactive, the text is drawn three times on one arc: first the border paint
            // with an 8-unit stroke as an outline, then the fill, then the line paint on top.
            Path path = squircle.getArcPath(getPropFloat(squircle, 120f), 270f, 90f, 3f, true);

            paintLine.setTextSize(getPropFloat(squircle, 23f));
            paintBorder.setTextSize(getPropFloat(squircle, 23f));
            paintBorder.setStrokeWidth(getPropFloat(squircle, 8f));
            canvas.drawTextOnPath(date.toUpperCase(), path, 0, 0, paintBorder);
            canvas.drawTextOnPath(date.toUpperCase(), path, 0, 0, paintText);
            canvas.drawTextOnPath(date.toUpperCase(), path, 0, 0, paintLine);
        } else {
            // Ambient mode uses a smaller arc of 96 units, shifts the text 23 units along the
            // vertical offset, and draws with the text paint only.
            canvas.drawTextOnPath(date.toUpperCase(), squircle.getArcPath(getPropFloat(squircle, 96f), 270f, 90f, 3f, true), 0, getPropFloat(squircle, 23f), paintText);
        }
    }

    public static void drawStepCount(Canvas canvas, Squircle squircle, boolean isInteractive, Paint paintText, Paint paintLine, Paint paintBorder, float steps) {
        if (SignalSettings.isShowStepCounter()) {
            // Math.round turns the float step count into a whole number, so 1234.6 is shown as
            // 1235.
            String msg = String.valueOf(Math.round(steps));
            // This arc uses radius 63 with -3 and false, where the weekday arc uses 3 and true.
            Path path = squircle.getArcPath(getPropFloat(squircle, 63f), 225f, 135f, -3f, false);

            paintText.setTextSize(getPropFloat(squircle, 23f));

            if (isInteractive) {
                paintLine.setTextSize(getPropFloat(squircle, 23f));
                paintBorder.setTextSize(getPropFloat(squircle, 23f));
                paintBorder.setStrokeWidth(getPropFloat(squircle, 8f));
                canvas.drawTextOnPath(msg.toUpperCase(), path, 0, 0, paintBorder);
                canvas.drawTextOnPath(msg.toUpperCase(), path, 0, 0, paintText);
                canvas.drawTextOnPath(msg.toUpperCase(), path, 0, 0, paintLine);
            } else {
                canvas.drawTextOnPath(msg.toUpperCase(), path, 0, 0, paintText);
            }

            // Text sizes go back to 29 units for later drawing. The border paint keeps the 23 set
            // above.
            paintLine.setTextSize(getPropFloat(squircle, 29f));
            paintText.setTextSize(getPropFloat(squircle, 29f));
        }
    }

    public static void drawTimerGauges(Canvas canvas, Squircle squircle, Point center, float minRot, boolean isInteractive, Paint paintMinuteMark, Paint paintHandFill, Paint paintText, Paint paintLine, Paint paintBorder, Paint paintGauge, SignalWidgetTimer timer) {
        // A negative countdown angle means no countdown is shown. Otherwise a band between 139 and
        // 159 units (two thin arcs in ambient mode) is drawn using minRot and the countdown angle,
        // with a small pointer at each of the two angles.
        if (timer.getCountdownAngle() >= 0) {
            if (isInteractive) {
                squircle.drawSector(canvas, getPropFloat(squircle, 139f), getPropFloat(squircle, 159f), minRot, timer.getCountdownAngle(), paintGauge);
            } else {
                squircle.drawArc(canvas, getPropFloat(squircle, 148f), minRot, timer.getCountdownAngle(), 1f, paintMinuteMark);
                squircle.drawArc(canvas, getPropFloat(squircle, 158f), minRot, timer.getCountdownAngle(), 1f, paintMinuteMark);
            }
            drawArrowMini(canvas, squircle, center, minRot, getPropFloat(squircle, 140f), getPropFloat(squircle, 158f), isInteractive, true, paintHandFill, paintLine, paintBorder, paintText);
            drawArrowMini(canvas, squircle, center, timer.getCountdownAngle(), getPropFloat(squircle, 140f), getPropFloat(squircle, 158f), isInteractive, true, paintHandFill, paintLine, paintBorder, paintText);
        }
        if (timer.getTimerMode() == SignalWidgetTimer.DisplayTimer.Stopwatch && timer.isTimerRunning()) {
            // Each elapsed hour fills 30 degrees and wraps after 12 hours, like the hour hand, so
            // 13 hours gives 30 degrees.
            float hourRot = (timer.getStopwatchElapsedHours() % 12) * 30f;
            if (hourRot > 0) {
                if (isInteractive) {
                    squircle.drawSector(canvas, getPropFloat(squircle, 124f), getPropFloat(squircle, 139f), 0, hourRot, paintGauge);
                } else {
                    // The ambient inner arc starts the hour band at 124, as the interactive sector
                    // does.
                    squircle.drawArc(canvas, getPropFloat(squircle, 124f), 0, hourRot, 1f, paintMinuteMark);
                    squircle.drawArc(canvas, getPropFloat(squircle, 148f), 0, hourRot, 1f, paintMinuteMark);
                }
            }
            // Each elapsed minute adds 6 degrees and wraps every hour, so 75 minutes gives 15 × 6
            // = 90 degrees.
            float rot = (timer.getStopwatchElapsedMinutes() % 60) * 6.0f;
            if (isInteractive) {
                squircle.drawSector(canvas, getPropFloat(squircle, 139f), getPropFloat(squircle, 159f), 0, rot, paintGauge);
            } else {
                squircle.drawArc(canvas, getPropFloat(squircle, 148f), 0, rot, 1f, paintMinuteMark);
                squircle.drawArc(canvas, getPropFloat(squircle, 158f), 0, rot, 1f, paintMinuteMark);
            }

            // Hour-band pointers appear only when interactive and only once an hour has passed.
            // They use the outward-pointing shape.
            if (isInteractive && hourRot > 0) {
                drawArrowMini(canvas, squircle, center, 0, getPropFloat(squircle, 124f), getPropFloat(squircle, 139f), true, false, paintHandFill, paintLine, paintBorder, paintText);
                drawArrowMini(canvas, squircle, center, hourRot, getPropFloat(squircle, 124f), getPropFloat(squircle, 139f), true, false, paintHandFill, paintLine, paintBorder, paintText);
            }
            drawArrowMini(canvas, squircle, center, 0, getPropFloat(squircle, 140f), getPropFloat(squircle, 158f), isInteractive, true, paintHandFill, paintLine, paintBorder, paintText);
            // At 0 minutes, only the start pointer at 0 degrees is drawn.
            if (rot > 0) {
                drawArrowMini(canvas, squircle, center, rot, getPropFloat(squircle, 140f), getPropFloat(squircle, 158f), isInteractive, true, paintHandFill, paintLine, paintBorder, paintText);
            }
        }
    }

    //HANDS
    public static void drawArrow(Canvas canvas, Point center, float rotation, float radius, float length, float dotRadius, float shadow, boolean isInteractive, Paint paintBase, Paint paintLine, Paint paintHandFill, Paint paintBorder, Paint paintShadow, SignalWidgetTimer timer) {
        // The hand is built pointing straight up from the center and then rotated about it. It
        // starts at headWidth wide, widens to twice headWidth at 88% of radius, narrows to a point
        // at radius, and runs as a thin spike out to radius + length. Because headWidth follows
        // center.x, a center.x of 200 gives 12.6 at the base and 25.2 at the widest point.
        float headLength = radius * 0.88f;
        float headWidth = center.x * 0.063f;
        Path path = new Path();
        path.moveTo(center.x - headWidth / 2, center.y);
        path.lineTo(center.x - headWidth, center.y - headLength);
        path.lineTo(center.x, center.y - radius);
        path.lineTo(center.x, center.y - radius - length);
        path.lineTo(center.x, center.y - radius);
        path.lineTo(center.x + headWidth, center.y - headLength);
        path.lineTo(center.x + headWidth / 2, center.y);
        Matrix m = new Matrix();
        m.postRotate(rotation, center.x, center.y);
        path.transform(m);

        if (isInteractive) {
            // The reset is needed because m still holds the rotation; without it the shadow path
            // would be rotated a second time before being shifted.
            m.reset();
            //offset the shadow path from the hand
            m.postTranslate(0, shadow);
            Path shadowPath = new Path(path);
            shadowPath.transform(m);
            //draw shadow version
            canvas.drawPath(shadowPath, paintShadow);
            // The shadow and its dot are drawn before the hand, so the hand covers them.
            canvas.drawCircle(center.x, center.y + shadow, dotRadius, paintShadow);

            // While the timer is pressed once or a countdown is active, the hand is drawn at alpha
            // 120.
            if (timer.isPressedOnce() || timer.getCountdownAngle() >= 0) {
                paintBase.setAlpha(120);
                paintLine.setAlpha(120);
                paintBorder.setAlpha(120);
            }
        }

        canvas.drawPath(path, paintBase);
        canvas.drawPath(path, paintLine);
        canvas.drawPath(path, paintBorder);

        canvas.drawCircle(center.x, center.y, dotRadius, paintHandFill);
        canvas.drawCircle(center.x, center.y, dotRadius, paintBorder);

        // Alpha returns to 255 only after dimming, which the base paint's alpha shows. This keeps
        // the next hand and the rest of the frame from inheriting alpha 120. The dot's fill paint
        // is never dimmed.
        if (paintBase.getAlpha() < 255) {
            paintBase.setAlpha(255);
            paintLine.setAlpha(255);
            paintBorder.setAlpha(255);
        }
    }

    public static void drawArrowMini(Canvas canvas, Squircle squircle, Point center, float rotation, float startRadius, float endRadius, boolean isInteractive, boolean pointer, Paint paintHandFill, Paint paintLine, Paint paintBorder, Paint paintText) {
        Path path = new Path();
        // The pointer shape puts the tip at startRadius and a base 2 degrees wide at endRadius, so
        // it points toward the center. The other shape reverses this and points outward. getX and
        // getY give offsets that are added to the center.
        if (pointer) {
            path.moveTo(squircle.getX(rotation, startRadius) + center.x, squircle.getY(rotation, startRadius) + center.y);
            path.lineTo(squircle.getX(rotation - 1f, endRadius) + center.x, squircle.getY(rotation - 1f, endRadius) + center.y);
            path.lineTo(squircle.getX(rotation + 1f, endRadius) + center.x, squircle.getY(rotation + 1f, endRadius) + center.y);
            path.lineTo(squircle.getX(rotation, startRadius) + center.x, squircle.getY(rotation, startRadius) + center.y);
        } else {
            path.moveTo(squircle.getX(rotation - 1f, startRadius) + center.x, squircle.getY(rotation - 1f, startRadius) + center.y);
            path.lineTo(squircle.getX(rotation, endRadius) + center.x, squircle.getY(rotation, endRadius) + center.y);
            path.lineTo(squircle.getX(rotation + 1f, startRadius) + center.x, squircle.getY(rotation + 1f, startRadius) + center.y);
            path.lineTo(squircle.getX(rotation - 1f, startRadius) + center.x, squircle.getY(rotation - 1f, startRadius) + center.y);
        }

        // When interactive, border, fill and line are layered. Ambient mode draws a flat shape
        // with the text paint.
        if (isInteractive) {
            //draw shadow version
            canvas.drawPath(path, paintBorder);
            canvas.drawPath(path, paintHandFill);
            canvas.drawPath(path, paintLine);
        } else {
            canvas.drawPath(path, paintText);
        }
    }


    public static void drawMarks(Canvas canvas, Squircle squircle, Point center, float radius, float outerRadius, float steps, Paint paint) {
        // i runs from 0 through 360 inclusive, so with a step of 6 there are 61 passes and angle 0
        // is drawn twice.
        for (float i = 0; i <= 360; i += steps) {
            float angle = i;
            if (angle == 360f) {
                angle = 0;
            }

            float tempRadius = radius;
            // At 0, 180 and 360, the inner end moves 5 unscaled pixels outward, which shortens the
            // marks at the top and bottom.
            if (i % 180f == 0f) {
                tempRadius += 5f;
            }
            canvas.drawLine(squircle.getX(angle, tempRadius) + center.x, squircle.getY(angle, tempRadius) + center.y, squircle.getX(angle, outerRadius) + center.x, squircle.getY(angle, outerRadius) + center.y, paint);
        }
    }

    public static void drawMarkDots(Canvas canvas, Squircle squircle, Point center, float radius, float size, float steps, Paint paint) {
        for (float i = 0; i <= 360; i += steps) {
            float angle = i;
            if (angle == 360f) {
                angle = 0;
            }
            // Skipping multiples of 180 leaves 10 dots for a step of 30, because 0, 180 and 360
            // are excluded from the 13 steps.
            if (i % 180f != 0f) {
                canvas.drawCircle(squircle.getX(angle, radius) + center.x, squircle.getY(angle, radius) + center.y, size, paint);
            }
        }
    }

    public static void drawNumbers(Canvas canvas, Squircle squircle, Point center, boolean isInteractive, float radius, float steps, int offset, SignalSettings.WatchFaceMode mode, Paint paintText, Paint paintLine, Paint paintBorder) {
        Rect textBounds = null;
        float fontSize = paintText.getTextSize();

        int number = offset;
        // Starting at one step, with an offset of 0 and a step of 30, numbers 1 to 12 are drawn,
        // and 12 falls on 360, which maps to angle 0.
        for (float i = steps; i <= 360; i += steps) {
            float angle = i;
            if (angle == 360f) {
                angle = 0;
            }
            // The number goes up before the digital skip, so the skipped 3 and 9 do not shift the
            // numbers that follow.
            number++;

            if (!isInteractive && mode == SignalSettings.WatchFaceMode.Digital) {
                if (number == 3 || number == 9) {
                    continue;
                }
            }

            String numStr = String.valueOf(number);
            // The bounds are measured once, from the first number at the paint's incoming size.
            // That height then centres every number vertically.
            if (textBounds == null) {
                textBounds = new Rect();
                paintText.getTextBounds(numStr, 0, numStr.length(), textBounds);
            }

            float tempRadius = radius + getPropFloat(squircle, 4f);

            // Ordinary numbers are drawn 3 units smaller and 4 units further out. Multiples of 3
            // are 12 units larger and 2 units out. With a base of 160 and a size of 29, that gives
            // 26 and 41.
            paintText.setTextSize(fontSize - getPropFloat(squircle, 3f));
            paintLine.setTextSize(paintText.getTextSize());
            if (number % 3 == 0) {
                tempRadius = radius + getPropFloat(squircle, 2f);
                paintText.setTextSize(fontSize + getPropFloat(squircle, 12f));
                paintLine.setTextSize(paintText.getTextSize());
            }

            float x = squircle.getX(angle, tempRadius) + center.x;
            float y = squircle.getY(angle, tempRadius) + center.y + textBounds.height() / 2 + getPropFloat(squircle, 2f);

            // 12 is raised 5 units, and 6 (or 18 with an offset) is lowered 12 units, to adjust
            // their positions at the top and bottom.
            if (number == 12) {
                y -= getPropFloat(squircle, 5f);
            } else if (number == 6 || number == 18) {
                y += getPropFloat(squircle, 12f);
            }

            // The outline uses an unscaled stroke of 7, and the border paint's previous width is
            // restored afterward.
            if(isInteractive && SignalSettings.getBackgroundIndex() == 0){
                float strokeWidth = paintBorder.getStrokeWidth();
                paintBorder.setStrokeWidth(7f);
                paintBorder.setTextSize(paintText.getTextSize());
                canvas.drawText(numStr, 0, numStr.length(), x, y, paintBorder);
                paintBorder.setStrokeWidth(strokeWidth);
            }

            canvas.drawText(numStr, 0, numStr.length(), x, y, paintText);
            if (isInteractive) {
                canvas.drawText(numStr, 0, numStr.length(), x, y, paintLine);
            }
        }
        //Reset back to original font size
        paintText.setTextSize(fontSize);
        // paintLine is reset to paintText's original size, not to its own earlier size.
        paintLine.setTextSize(fontSize);
    }


    //UTIL METHODS
    public static Bitmap getUpdatedBitmap(Squircle squircle, Bitmap src, float sqrRadius) {
        // The new ARGB_8888 bitmap starts transparent, and the squircle shape is drawn into it
        // with a fresh Paint. SRC_IN then keeps the source's pixels only where that shape has
        // alpha, so the grey colour never shows. The result is a squircle-shaped cut of src.
        Bitmap tgt = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tgt);
        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        squircle.draw(canvas, sqrRadius, 1, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);

        return tgt;
    }

    public static Bitmap getScaledBackground(Bitmap src, int size, boolean isRound) {
        Bitmap tgt = Bitmap.createBitmap(src);

        // A square screen uses the largest square that fits inside a circle of the image's width.
        // Width 400 gives a side of round(282.84) = 283 and an offset of round(58.5) = 59 from
        // each edge.
        if (!isRound) {
            int side = (int) Math.round((src.getWidth() * Math.sqrt(2)) / 2);
            int single = Math.round(Math.abs(src.getWidth() - side) / 2f);

            tgt = Bitmap.createBitmap(src,
                    single,
                    single,
                    side,
                    side);
        }

        // Both factors come from the width, so the aspect ratio is kept and the width becomes
        // size.
        float scaleFactorX = size / (float) tgt.getWidth();
        float scaleFactorY = size / (float) tgt.getWidth();
        return Bitmap.createScaledBitmap(tgt, (int) (tgt.getWidth() * scaleFactorX),
                (int) (tgt.getHeight() * scaleFactorY), true);
    }

    public static float getPropFloat(Squircle squircle, float size) {
        // Design units treat 160 as the proportion base. With a base of 200, 29 units become
        // 36.25.
        return (squircle.getProportionBase() * size) / 160f;
    }

    public static int getPropInt(Squircle squircle, float size) {
        // Rounds the scaled value to the nearest whole pixel, so a base of 200 turns 3 units into
        // round(3.75) = 4.
        return Math.round(getPropFloat(squircle, size));
    }

    //FACE RENDERING
    public static void drawWatchFace(Canvas canvas, Rect bounds, Squircle squircle, Point center, boolean isInteractive, Calendar calendar,
                                     SignalWidgetTimer.TimerDisplay timerDisplay, SignalSettings.WatchFaceMode mode, Bitmap background_bright, Bitmap background, Bitmap backgroundMain_dim_digital,
                                     Paint paintText, Paint paintTextNight, Paint paintBackground, Paint paintHandFill, Paint paintMinuteMark, Paint paintLine, Paint paintBorder, Paint paintTimer,
                                     List<SignalWidget> widgets, SignalWidgetTimer timer, float numSteps) {
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        // The minute hand moves in whole-minute steps. The hour hand uses the 0–11 hour plus
        // minutes at half a degree each, so 3:30 gives (180 + 30) / 2 = 105 degrees.
        float minRot = calendar.get(Calendar.MINUTE) * 6f;
        float hrRot = ((calendar.get(Calendar.HOUR) * 60 + calendar.get(Calendar.MINUTE)) / 2f);

        float minLength = center.x - getPropFloat(squircle, 40f);
        float hrLength = center.x - getPropFloat(squircle, 80f);

        if (mode == SignalSettings.WatchFaceMode.Night) {
            // Night mode shows only a blank background and 24-hour HH:mm. The text is lowered by
            // half its bounds height, using integer division.
            String timeText = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            Rect timeBounds = new Rect();
            paintTextNight.getTextBounds(timeText, 0, timeText.length(), timeBounds);
            float y = center.y + timeBounds.height() / 2;

            canvas.drawRect(0, 0, bounds.width(), bounds.height(), paintBackground);

            canvas.drawText(timeText, center.x, y, paintTextNight);
        } else {
            // Nothing is copied unless both the bright and the dim bitmaps exist. Ambient
            // non-analog modes use the digital bitmap when it exists, and otherwise the dim analog
            // one.
            if (background_bright != null && background != null) {
                if (!isInteractive) {
                    if (mode != SignalSettings.WatchFaceMode.Analog && backgroundMain_dim_digital != null) {
                        canvas.drawBitmap(backgroundMain_dim_digital, 0, 0, paintBackground);
                    } else {
                        canvas.drawBitmap(background, 0, 0, paintBackground);
                    }
                } else {
                    canvas.drawBitmap(background_bright, 0, 0, paintBackground);
                }
            }

            // The typefaces are set back to bold each frame, because the digital branch below
            // switches some paints to normal.
            paintText.setTypeface(BOLD_TYPEFACE);
            paintLine.setTypeface(BOLD_TYPEFACE);
            paintBorder.setTypeface(BOLD_TYPEFACE);
            // The countdown is updated from the current minute before the widgets and gauges read
            // the timer state.
            timer.updateTimerCountdown(minRot);
            for (SignalWidget w : widgets) {
                w.draw(canvas, isInteractive, paintText, paintLine);
            }
            drawDayOfWeek(canvas, squircle, center, isInteractive, now, paintText, paintLine, paintBorder, timer);
            // drawDayOfWeek leaves the text at 23 units; this restores 29 before the step count
            // and gauges.
            paintLine.setTextSize(getPropFloat(squircle, 29f));
            paintText.setTextSize(getPropFloat(squircle, 29f));
            drawStepCount(canvas, squircle, isInteractive, paintText, paintLine, paintBorder, numSteps);
            drawTimerGauges(canvas, squircle, center, minRot, isInteractive, paintMinuteMark, paintHandFill, paintText, paintLine, paintBorder, paintTimer, timer);

            if (mode == SignalSettings.WatchFaceMode.Analog) {
                canvas.save();
                paintBorder.setStrokeWidth(getPropFloat(squircle, 10f));
                // The arguments land in parameters with different names. Background is the base,
                // hand fill is the line, text is the centre-dot fill, line is the border, and
                // border is the shadow. The 10-unit stroke therefore applies to the shadow, and
                // the alpha dimming changes the caller's background, hand-fill and line paints.
                drawArrow(canvas, center, hrRot, hrLength, getPropFloat(squircle, 18f), getPropFloat(squircle, 15f), getPropFloat(squircle, 5f), isInteractive, paintBackground, paintHandFill, paintText, paintLine, paintBorder, timer);
                drawArrow(canvas, center, minRot, minLength, getPropFloat(squircle, 18f), getPropFloat(squircle, 10f), getPropFloat(squircle, 7f), isInteractive, paintBackground, paintHandFill, paintText, paintLine, paintBorder, timer);
                canvas.drawCircle(center.x, center.y, getPropFloat(squircle, 3f), paintLine);
                // The border stroke returns to 18 units, the width set in
                // prepareImmutableBackgrounds.
                paintBorder.setStrokeWidth(getPropFloat(squircle, 18f));
            } else {
                // In digital modes, a small minute pointer replaces the hands, but only while the
                // timer is not running.
                if (!timer.isTimerRunning()) {
                    drawArrowMini(canvas, squircle, center, minRot, getPropFloat(squircle, 140f), getPropFloat(squircle, 158f), isInteractive, true, paintHandFill, paintLine, paintBorder, paintText);
                }

                // Ambient mode uses 118-unit text and changes only paintText. Interactive mode
                // sets all three paints to 61 units and switches line and border to the normal
                // typeface.
                if (!isInteractive) {
                    paintText.setTextSize(getPropFloat(squircle, 118f));
                } else {
                    float fontSize = getPropFloat(squircle, 61f);
                    paintText.setTextSize(fontSize);
                    paintLine.setTextSize(fontSize);
                    paintLine.setTypeface(NORMAL_TYPEFACE);
                    paintBorder.setTextSize(fontSize);
                    paintBorder.setTypeface(NORMAL_TYPEFACE);
                }
                paintText.setTypeface(NORMAL_TYPEFACE);

                String timeText = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                // A non-empty timer display value replaces the clock time.
                if (timerDisplay != null && timerDisplay.getDisplayValue() != null && !timerDisplay.getDisplayValue().isEmpty()) {
                    timeText = timerDisplay.getDisplayValue();
                }
                Rect timeBounds = new Rect();
                paintText.getTextBounds(timeText, 0, timeText.length(), timeBounds);
                float y = center.y + timeBounds.height() / 2;
                if (!isInteractive) {
                    // Ambient text moves 7 unscaled pixels upward.
                    y -= 7f;
                }

                // As with the other labels, the interactive time is drawn as an outline first,
                // then the fill, then the line paint on top.
                if(isInteractive){
                    canvas.drawText(timeText, center.x, y, paintBorder);
                }
                canvas.drawText(timeText, center.x, y, paintText);
                if (isInteractive) {
                    canvas.drawText(timeText, center.x, y, paintLine);
                }
            }
        }
    }
}
