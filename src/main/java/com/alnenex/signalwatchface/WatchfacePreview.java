/*
 * A custom View that draws a preview of the watch face through the shared WatchfaceCommon
 * routines, using values from SignalSettings. Construction loads settings and builds the Squircle
 * and paints. onMeasure fixes a square size from a dimension resource, sets the center and bounds,
 * refreshes the squircle, and then builds the widgets and the scaled background. onDraw updates
 * the calendar and timer angle, reapplies the settings-driven paint values, and draws the
 * immutable layer before the dynamic face. The view is passed to prepareWidgets as the
 * VibratorControl, and its two vibrator methods do nothing.
 */
package com.alnenex.signalwatchface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.alnenex.common.SignalSettings;
import com.alnenex.common.Squircle;
import com.alnenex.common.watchface.SignalWidget;
import com.alnenex.common.watchface.SignalWidgetAlarms;
import com.alnenex.common.watchface.SignalWidgetBatteryPhone;
import com.alnenex.common.watchface.SignalWidgetBatteryWatch;
import com.alnenex.common.watchface.SignalWidgetTimer;
import com.alnenex.common.watchface.WatchfaceCommon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WatchfacePreview extends View implements SignalWidgetTimer.VibratorControl {

    private Calendar mCalendar;
    private List<SignalWidget> mWidgets;
    private Point mCenter;
    private Rect mBounds;
    private Squircle mSquircle;

    /**
     * The constructors set this to 0.99, but initialize then overwrites it with the stored square
     * factor.
     */
    private float mSquareFactor;
    private Paint mBackgroundPaint;
    private Paint mHandPaint;
    private Paint mThinStrokePaint;
    private Paint mNightTextPaint;
    private Paint mMarksPaint;
    private Paint mShadowPaint;
    private Paint mGaugePaint;
    private Paint mTextPaint;
    private Paint mOutlinePaint;

    private final Typeface NORMAL_TYPEFACE = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    private final Typeface BOLD_TYPEFACE = Typeface.create("sans-serif-condensed", Typeface.BOLD);

    private Bitmap mBGBright;
    /**
     * mBGBright scaled to mWidth; it is rebuilt by prepareResources and updateBackgroundImage.
     */
    private Bitmap mBGBrightScaled;
    /**
     * Assigned only when prepareResources finds a timer widget, and onDraw uses it, so the view
     * must be measured before it is drawn.
     */
    private SignalWidgetTimer mTimerWidget;
    private SignalWidgetBatteryWatch mWatchBatteryWidget;
    private SignalWidgetBatteryPhone mPhoneBatteryWidget;
    private SignalWidgetAlarms mAlarmsWidget;

    /**
     * Side length of the square face in pixels, taken from a dimension resource rather than from
     * the measure specs.
     */
    private int mWidth;

    public WatchfacePreview(Context context) {
	super(context);
	mSquareFactor = 0.99f;
	mPhoneBatteryWidget = null;
	initialize(context);
    }

    public WatchfacePreview(Context context, AttributeSet attrs) {
	super(context, attrs);
	mPhoneBatteryWidget = null;
	mSquareFactor = 0.99f;
	initialize(context);
    }

    public WatchfacePreview(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	mPhoneBatteryWidget = null;
	mSquareFactor = 0.99f;
	initialize(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
	super.onDraw(canvas);
	mCalendar.setTimeInMillis(System.currentTimeMillis());
	// Each minute is 6 degrees, so the countdown points 15 minutes ahead of the current minute: at
	// minute 50, (50 + 15) * 6 = 390, and 390 % 360 = 30.
	mTimerWidget.setCountdownAngle((mCalendar.get(Calendar.MINUTE) + 15) * 6 % 360);
	// Run on every frame so that colour and size changes in SignalSettings show up without
	// rebuilding the paints.
	refreshResources();
	Bitmap bitmap = WatchfaceCommon.getUpdatedBitmap(mSquircle, mBGBrightScaled,
		WatchfaceCommon.getPropFloat(mSquircle, 145));
	// Drawn first, so the face drawn by drawWatchFace below lands on top of this layer.
	WatchfaceCommon.drawWatchfaceImmutable(canvas,
		mSquircle,
		mCenter, true,
		bitmap,
		SignalSettings.getWatchFaceMode(),
		mTextPaint,
		mBackgroundPaint,
		mThinStrokePaint,
		mMarksPaint,
		mOutlinePaint,
		mShadowPaint,
		mWidgets);
	WatchfaceCommon.drawWatchFace(canvas,
		mBounds,
		mSquircle,
		mCenter,
		true,
		mCalendar,
		null,
		SignalSettings.getWatchFaceMode(),
		null,
		null,
		null,
		mTextPaint,
		mNightTextPaint,
		mBackgroundPaint,
		mHandPaint,
		mThinStrokePaint,
		mOutlinePaint,
		mShadowPaint,
		mGaugePaint,
		mWidgets,
		mTimerWidget,
		5000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// The measured size still follows the layout specs, while all drawing geometry uses mWidth.
	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	// For example, a dimension of 200.4px rounds to 200, which gives a center of (100, 100) and
	// bounds of 0..200.
	mWidth = Math.round(getResources().getDimension(R.dimen.watchface_preview_size));
	mCenter.set(mWidth / 2, mWidth / 2);
	mBounds.set(0, 0, mWidth, mWidth);
	mSquircle.refreshCachedValues(mSquareFactor, mCenter.x);
	prepareResources();
    }

    private void initialize(Context context) {
	// Must run before getSquareFactor and before any other SignalSettings getter is used.
	SignalSettings.loadSettings(context);
	mSquareFactor = SignalSettings.getSquareFactor();
	mSquircle = new Squircle(mSquareFactor, -1);
	mCalendar = Calendar.getInstance();
	mWidgets = new ArrayList<>();
	mCenter = new Point();
	mBounds = new Rect();
	TypedValue typedValue = new TypedValue();
	// Only a colour value is used; if the theme background resolves to a drawable or anything
	// else, the background stays black.
	context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
	int backgroundColor = Color.BLACK;
	if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
	    backgroundColor = typedValue.data;
	}
	// These sizes are computed before onMeasure gives the squircle its center; refreshResources
	// sets most of them again on every draw.
	prepareGraphicalResources(context.getResources(), backgroundColor);
	mBGBright = SignalSettings.getCurrentBackground(context);
    }

    private void prepareResources() {
	// The loop keeps typed references to the widgets; if there are several widgets of one type,
	// the last one wins, and both battery gauges are fixed at 99 for the preview.
	WatchfaceCommon.prepareWidgets(mSquircle, mCenter, mCalendar, false, mWidgets, null, this, null);
	for (SignalWidget widget : mWidgets) {
	    if (widget instanceof SignalWidgetBatteryWatch) {
		mWatchBatteryWidget = (SignalWidgetBatteryWatch) widget;
		mWatchBatteryWidget.setBatteryValue(99);
	    } else if (widget instanceof SignalWidgetBatteryPhone) {
		mPhoneBatteryWidget = (SignalWidgetBatteryPhone) widget;
		mPhoneBatteryWidget.setBatteryValue(99);
	    } else if (widget instanceof SignalWidgetTimer) {
		mTimerWidget = (SignalWidgetTimer) widget;
	    } else if (widget instanceof SignalWidgetAlarms) {
		mAlarmsWidget = (SignalWidgetAlarms) widget;
	    }
	}
	// Rescaled here because mWidth is only known after measurement.
	mBGBrightScaled = WatchfaceCommon.getScaledBackground(mBGBright, mWidth, false);
    }

    private void prepareGraphicalResources(Resources resources, int backgroundColor) {
	mBackgroundPaint = new Paint();
	mBackgroundPaint.setStyle(Paint.Style.FILL);
	mBackgroundPaint.setColor(backgroundColor);

	mHandPaint = new Paint();
	mHandPaint.setColor(Color.WHITE);
	mHandPaint.setStyle(Paint.Style.STROKE);
	mHandPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, resources.getDimension(R.dimen.analog_hand_stroke)));
	mHandPaint.setAntiAlias(true);
	mHandPaint.setStrokeCap(Paint.Cap.ROUND);

	// The copies inherit white colour, stroke style, anti-aliasing and round caps from mHandPaint,
	// then override the width.
	mMarksPaint = new Paint(mHandPaint);
	mMarksPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 3f));

	mThinStrokePaint = new Paint(mHandPaint);
	mThinStrokePaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 1f));

	// Copied from the thin stroke paint, so the night text is drawn in stroke style, not fill.
	mNightTextPaint = new Paint(mThinStrokePaint);
	mNightTextPaint.setTextSize(WatchfaceCommon.getPropFloat(mSquircle, 136));
	mNightTextPaint.setTextAlign(Paint.Align.CENTER);
	mNightTextPaint.setTypeface(BOLD_TYPEFACE);
	mNightTextPaint.setARGB(255, 100, 100, 100);

	mShadowPaint = new Paint(mThinStrokePaint);
	mShadowPaint.setARGB(120, 0, 0, 0);
	mShadowPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 18));
	mShadowPaint.setStrokeCap(Paint.Cap.ROUND);
	mShadowPaint.setTextAlign(Paint.Align.CENTER);
	// The blur radius of 5 is passed directly to BlurMaskFilter and, unlike the stroke widths,
	// does not go through getPropFloat.
	mShadowPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

	mGaugePaint = new Paint(mThinStrokePaint);
	mGaugePaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 2f));
	mGaugePaint.setARGB(255, 74, 138, 0);

	mTextPaint = new Paint();
	mTextPaint.setARGB(255, 255, 255, 255);
	mTextPaint.setTextSize(WatchfaceCommon.getPropFloat(mSquircle, 29));
	mTextPaint.setTextAlign(Paint.Align.CENTER);
	mTextPaint.setStyle(Paint.Style.FILL);
	mTextPaint.setAntiAlias(true);
	mTextPaint.setTypeface(BOLD_TYPEFACE);
	// The outline copies the text paint's size, alignment and typeface, then switches to a black
	// stroke.
	mOutlinePaint = new Paint(mTextPaint);
	mOutlinePaint.setColor(Color.BLACK);
	mOutlinePaint.setStyle(Paint.Style.STROKE);
	mOutlinePaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 1));
    }

    private void refreshResources() {
	// The main colour goes to the hand, thin-stroke and mark paints; gauge and text take their own
	// colours.
	mHandPaint.setColor(SignalSettings.getMainColor());
	mHandPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, getResources().getDimension(R.dimen.analog_hand_stroke)));
	mThinStrokePaint.setColor(SignalSettings.getMainColor());
	mThinStrokePaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 1));
	mThinStrokePaint.setAntiAlias(true);
	mMarksPaint.setColor(SignalSettings.getMainColor());
	// This width of 2 replaces the 3 set in prepareGraphicalResources from the first draw onward.
	mMarksPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 2));
	mMarksPaint.setAntiAlias(true);
	mGaugePaint.setColor(SignalSettings.getGaugeColor());
	mGaugePaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 2f));
	mNightTextPaint.setTextSize(WatchfaceCommon.getPropFloat(mSquircle, 136));
	mShadowPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 18));
	mOutlinePaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 1));
	mOutlinePaint.setTypeface(BOLD_TYPEFACE);
	mTextPaint.setColor(SignalSettings.getTextColor());
	mTextPaint.setTextSize(WatchfaceCommon.getPropFloat(mSquircle, 29));
	mTextPaint.setTypeface(BOLD_TYPEFACE);
	mTextPaint.setAntiAlias(true);
    }

    /**
     * Reloads the background and rescales it to the last measured mWidth; invalidate() is not
     * called, so the new image appears on the next draw.
     */
    public void updateBackgroundImage(Context context) {
	mBGBright = SignalSettings.getCurrentBackground(context);
	mBGBrightScaled = WatchfaceCommon.getScaledBackground(mBGBright, mWidth, false);
    }

    /**
     * Refreshes the squircle and each widget's frame path, but not the scaled background; the
     * paints pick up the new geometry in onDraw through refreshResources.
     */
    public void updateSquareFactor(float squareFactor) {
	mSquareFactor = squareFactor;
	mSquircle.refreshCachedValues(mSquareFactor, mCenter.x);
	for (SignalWidget widget : mWidgets) {
	    widget.refreshFramePath(mSquircle);
	}
    }

    @Override
    public void startVibrator(long[] pattern, int index) { }

    @Override
    public void stopVibrator() { }
}
