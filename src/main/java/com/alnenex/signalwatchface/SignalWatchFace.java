/*
 * Draws an Android Wear canvas watch face that can show an analog, digital or night rendering, and
 * offers tap-set countdowns, repeating interval alarms, and battery, alarm and step-count widgets.
 * The Engine reads SignalSettings and builds paints and pre-rendered background bitmaps. On every
 * frame it hands these, with the widget list, to WatchfaceCommon.drawWatchFace. Receivers
 * registered only while the face is visible feed time zone, battery, next-alarm, step and local
 * broadcast events into widget state and then call invalidate. A separate receiver, registered for
 * the whole engine lifetime, reschedules interval alarms through SignalAlarm and vibrates.
 * onApplyWindowInsets builds the squircle, paints, bitmaps and widget references that later
 * callbacks use, and it relies on the sizes stored by onSurfaceChanged.
 */
package com.alnenex.signalwatchface;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;

import com.alnenex.common.PhoneData;
import com.alnenex.common.SendDataMapTask;
import com.alnenex.common.SignalSettings;
import com.alnenex.common.Squircle;
import com.alnenex.common.watchface.SignalAlarm;
import com.alnenex.common.watchface.SignalWidget;
import com.alnenex.common.watchface.SignalWidgetAlarms;
import com.alnenex.common.watchface.SignalWidgetBatteryPhone;
import com.alnenex.common.watchface.SignalWidgetBatteryWatch;
import com.alnenex.common.watchface.SignalWidgetTimer;
import com.alnenex.common.watchface.WatchfaceCommon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SignalWatchFace extends CanvasWatchFaceService {
    /**
     * Shared by the night-clock paint and the main text paint; the outline paint inherits it by
     * copying mTextPaint.
     */
    private final Typeface BOLD_TYPEFACE =
            Typeface.create("sans-serif-condensed", Typeface.BOLD);

    /**
     * Each call returns a fresh Engine; all drawing state lives in that engine, not in the
     * service.
     */
    @Override
    public Engine onCreateEngine() {
            return new Engine();
    }

    /**
     * Holds all face state and acts as its own step-sensor listener. It also acts as the display
     * and vibrator callback for SignalWidgetTimer, because prepareResources passes this engine to
     * WatchfaceCommon.prepareWidgets.
     */
    private class Engine extends CanvasWatchFaceService.Engine
        implements SensorEventListener,
                   SignalWidgetTimer.TimerDisplay,
                   SignalWidgetTimer.VibratorControl {
    private Paint mBackgroundPaint;
    private Paint mHandPaint;
    private Paint mMarksPaint;
    private Paint mThinStrokePaint;
    private Paint mNightTextPaint;
    private Paint mGaugePaint;
    private Paint mTextPaint;
    private Paint mOutlinePaint;

    /**
     * Semi-transparent black, blurred by a 5 px BlurMaskFilter, with a wide round stroke; it is
     * passed to both the background preparation and the per-frame draw.
     */
    private Paint mShadowPaint; 
    /**
     * The mUsed fields record the settings that the current immutable backgrounds were built with,
     * so applySettings can tell when they must be rebuilt.
     */
    private int mUsedColorMain;
    private int mUsedColorText;
    private int mUsedBackground;
    /**
     * The chosen background image scaled to the screen; it is the source that
     * prepareImmutableBackgrounds bakes into the three immutable bitmaps.
     */
    private Bitmap mBGBrightScaled;
    private Bitmap mBgImmutableDimmed;
    /**
     * Offscreen snapshots of the old and new face used only during the flip animation; created
     * lazily and reused for later flips.
     */
    private Bitmap mBGFlipOne;
    private Bitmap mBGFlipTwo;
    private SignalSettings.WatchFaceMode mWatchFaceMode;
    private boolean mUsedShowPhoneData;
    private Bitmap mBgImmutableDimmedDigital;
    private Bitmap mBGImmutableBright;

    private boolean mStepCounterReceiverRegistered;
    private float mStepCount;
    private SensorManager mSensorManager;

    private boolean mVisible;

    private boolean mRound;
    private Calendar mCalendar;

    private boolean mLowBitAmbient;
    private boolean mAmbient;

    private float mCenterX;
    private float mCenterY;
    private int mWidth;
    private int mHeight;
    private Squircle mSquircle;

    private Vibrator mVibrator;
    private AlarmManager mAlarmManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Countdown angle in degrees, set by taps; -1 means the tap did not select a position.
     */
    private int mTimerAngle = -1;
    /**
     * Default only; onApplyWindowInsets overwrites it from settings, or with 0.1 on round screens.
     */
    private float mSquareFactor = 0.99f;
    private String mDigitalReplacementText;
    /**
     * Cleared when a flip starts, so the first frame of each flip redraws both snapshots; set once
     * they are drawn.
     */
    private boolean mAnimationInitialized;
    private boolean mAnimationInProcess;
    /**
     * Runs from -1 to 1 during a flip; its sign selects the side shown and its magnitude the
     * horizontal scale.
     */
    private float mAnimationScaleX;

    private List<SignalWidget> mWidgets;
    private SignalWidgetTimer mTimerWidget;
    private SignalWidgetBatteryWatch mWatchBatteryWidget;
    private SignalWidgetBatteryPhone mPhoneBatteryWidget=null;
    private SignalWidgetAlarms mAlarmsWidget;

    private Engine() {
        super();
    }

    @Override
    public void onCreate(SurfaceHolder holder) {
        super.onCreate(holder);

        // Taps must be accepted here or onTapCommand never receives them; the system time is
        // hidden because the face draws its own.
        setWatchFaceStyle(new WatchFaceStyle.Builder(SignalWatchFace.this)
                        .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                        .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                        .setHotwordIndicatorGravity(Gravity.CENTER)
                        .setStatusBarGravity(Gravity.CENTER)
                        .setShowUnreadCountIndicator(false)
                        .setShowSystemUiTime(false)
                        .setAcceptsTapEvents(true)
                        .build());

        mWidgets = new ArrayList<SignalWidget>();

        mAnimationScaleX=1.0f;
        mAnimationInProcess=false;
        mAnimationInitialized=false;

        mCalendar = Calendar.getInstance();

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock =
                powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "signalTag");

        // Settings must be loaded before the background and mode are read from them on the next
        // two lines.
        SignalSettings.loadSettings(SignalWatchFace.this);
        mBGBrightScaled = SignalSettings.getCurrentBackground(SignalWatchFace.this);
        mWatchFaceMode=SignalSettings.getWatchFaceMode();

        // Registered here and removed in onDestroy, unlike the other receivers, so interval alarms
        // are handled even while the face is hidden or ambient.
        registerReceiver(mAmbientAlarmReceiver, new IntentFilter("com.alnenex.alarmwatchface.alarmRefresh"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mAmbientAlarmReceiver);

        super.onDestroy();
    }

    @Override
    public void onPropertiesChanged(Bundle properties) {
        super.onPropertiesChanged(properties);
        mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
    }

    @Override
    public void onApplyWindowInsets(WindowInsets insets) {
        super.onApplyWindowInsets(insets);

        mRound = insets.isRound();
        // Uses mWidth as set by onSurfaceChanged; the bitmap is rescaled for the round or square
        // shape just detected.
        mBGBrightScaled = WatchfaceCommon.getScaledBackground(mBGBrightScaled, mWidth, mRound);

        mSquareFactor=SignalSettings.getSquareFactor();
        // Round screens ignore the square-factor setting; applySettings also skips square-factor
        // changes when mRound is true.
        if(mRound) mSquareFactor=0.1f;
        // The squircle must exist before prepareGraphicalResources, because every stroke width and
        // text size goes through getPropFloat(mSquircle, ...).
        mSquircle = new Squircle(mSquareFactor, Math.round(mCenterX));

        Resources resources = SignalWatchFace.this.getResources();
        // Paints are created first because prepareResources passes them to
        // prepareImmutableBackgrounds.
        prepareGraphicalResources(resources);
        prepareResources();
    }

    @Override
    public void onTimeTick() {
        super.onTimeTick();

        // Re-evaluates night mode once a minute, so the face enters or leaves the night rendering
        // without any user action.
        manageWatchFaceMode();

        invalidate();
    }

    @Override
    public void onAmbientModeChanged(boolean inAmbientMode) {
        super.onAmbientModeChanged(inAmbientMode);
        // Ignores repeated notifications with the same state, so the wake lock and stroke widths
        // change only on a real transition.
        if (mAmbient != inAmbientMode) {
            mAmbient = inAmbientMode;
            if (mAmbient) {
                // Entering ambient drops the bright-screen wake lock and thins the hour marks from
                // 3 to 2 proportional units.
                if(mWakeLock.isHeld()) mWakeLock.release();
                mMarksPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 2.0f));
                // A countdown that is selected but not running, or a stopwatch that is not
                // running, is cleared when the screen goes ambient; running timers keep going.
                if ((mTimerWidget.getCountdownAngle() >= 0 || mTimerWidget.getTimerMode() == SignalWidgetTimer.DisplayTimer.Stopwatch) &&
                        !mTimerWidget.isTimerRunning()) {
                    mTimerWidget.stopTimer();
                }

            } else {
                // The timeout setting is in seconds; for example, 10 gives a 10 000 ms hold, after
                // which the system releases the lock on its own.
                mWakeLock.acquire(SignalSettings.getWakeLockTimeout() * 1000);
                mMarksPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 3.0f));
            }
            // Low-bit ambient screens get aliased strokes and text while ambient and smooth ones
            // again when interactive.
            if (mLowBitAmbient) {
                mHandPaint.setAntiAlias(!inAmbientMode);
                mThinStrokePaint.setAntiAlias(!inAmbientMode);
                mMarksPaint.setAntiAlias(!inAmbientMode);
                mTextPaint.setAntiAlias(!inAmbientMode);
            }
            invalidate();
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);

        mWidth=width;
        mHeight=height;

        // Half-width and half-height as floats; the tap code and the squircle read the centre from
        // these fields.
        mCenterX = width / 2f;
        mCenterY = height / 2f;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        mVisible = visible;

        if (visible) {
            // Picks up settings changed while the face was hidden, before the receivers start
            // delivering events.
            applySettings();
            refreshNextAlarmClock();

            registerReceivers();

            // The time zone receiver is not registered while hidden, so a zone change in that time
            // is caught here.
            mCalendar.setTimeZone(TimeZone.getDefault());

            // Sends a start request to the phone-side node when the face appears; the matching
            // stop request is sent when it hides.
            new SendDataMapTask(SignalWatchFace.this, "/alarm_face_ping_mobile",
                    "com.alnenex.alarmwatchface.data_action",
                    "com.alnenex.alarmwatchface.start_service")
                    .sendData(WearableListener.mSourceNodeId);
            invalidate();
        } else {
            new SendDataMapTask(SignalWatchFace.this, "/alarm_face_ping_mobile",
                    "com.alnenex.alarmwatchface.data_action",
                    "com.alnenex.alarmwatchface.stop_service")
                    .sendData(WearableListener.mSourceNodeId);
            unregisterReceivers();
        }
    }

    @Override
    public void onDraw(Canvas canvas, Rect bounds) {
        final Point center = new Point((int) mCenterX, (int) mCenterY);

        // During a flip in interactive mode, frames come from the two snapshots; in ambient or
        // with no flip running, the live face is drawn directly.
        if(!mAmbient && mAnimationInProcess){
            if(!mAnimationInitialized){
                if(mBGFlipOne==null) mBGFlipOne=Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                if(mBGFlipTwo==null) mBGFlipTwo=Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                Canvas animCanvas=new Canvas();
                animCanvas.setBitmap(mBGFlipOne);
                // The first snapshot renders the other of analog or digital, which is the mode
                // that was showing before flipScreen toggled mWatchFaceMode; from Night, for
                // example, it renders Analog.
                WatchfaceCommon.drawWatchFace(animCanvas, bounds, mSquircle,
                        center, !mAmbient, mCalendar, this,
                        (mWatchFaceMode==SignalSettings.WatchFaceMode.Analog) ?
                              SignalSettings.WatchFaceMode.Digital : SignalSettings.WatchFaceMode.Analog,
                        mBGImmutableBright,
                        mBgImmutableDimmed,
                        mBgImmutableDimmedDigital,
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
                        mStepCount);
                animCanvas.setBitmap(mBGFlipTwo);
                // The second snapshot renders the mode being flipped to. Both snapshots are fixed
                // for the 600 ms flip, so the clock does not advance in them.
                WatchfaceCommon.drawWatchFace(animCanvas, bounds, mSquircle,
                        center, !mAmbient, mCalendar, this,
                        mWatchFaceMode,
                        mBGImmutableBright,
                        mBgImmutableDimmed,
                        mBgImmutableDimmedDigital,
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
                        mStepCount);
                mAnimationInitialized=true;
            }
            // Clears to the background colour first, because the folded bitmap covers less than
            // the full screen for most of the flip.
            canvas.drawRect(0, 0, bounds.width(), bounds.height(), mBackgroundPaint);
            // A 30 px fold, with the face at offset 0,0, driven by the current animator value.
            flipLeftToRight(canvas, mBGFlipOne, mBGFlipTwo, mBackgroundPaint, 0, 0, 30, mAnimationScaleX);
        }else{
            WatchfaceCommon.drawWatchFace(canvas, bounds, mSquircle,
                    center, !mAmbient,
                    mCalendar, this, mWatchFaceMode, mBGImmutableBright,
                    mBgImmutableDimmed,
                    mBgImmutableDimmedDigital,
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
                    mStepCount);
        }

    }

    @Override
    public void onTapCommand(@TapType int tapType, int x, int y, long eventTime) {
        switch (tapType) {
            case TAP_TYPE_TAP:
                // With an expired trial, every tap shows only a toast and does nothing else.
                if(SignalSettings.trialExpired()) {
                    Toast.makeText(SignalWatchFace.this,
                            getResources().getString(R.string.trial_expired1), Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                // Restarts the bright-screen timeout on every interactive tap, but only if a hold
                // is already active.
                if(mWakeLock.isHeld()){
                    mWakeLock.release();
                    mWakeLock.acquire(SignalSettings.getWakeLockTimeout() * 1000);
                }

                if(isInAmbientMode()) break;
                boolean actionWasConsumed=false;
                // Widgets get the tap in list order, and the first one that reports it consumed
                // ends the search.
                for(SignalWidget widget: mWidgets) {
                    actionWasConsumed=widget.processTapAction(SignalWatchFace.this, !mAmbient, x, y);
                    if(actionWasConsumed)break;
                }
                if(!actionWasConsumed) {
                    if (!mTimerWidget.isTimerRunning()) {
                        mTimerAngle = -1;
                        // Euclidean distance of the tap from the centre of the screen.
                        double distance = Math.sqrt(Math.pow(x - mCenterX, 2) + Math.pow(y - mCenterY, 2));
                        // This is true when distance is at least 0.6875 times mCenterX. With
                        // mCenterX = 160, taps 110 px or farther from the centre pick an angle,
                        // and nearer taps leave -1.
                        if (mCenterX - distance <= mCenterX * 0.3125f) {
                            mTimerAngle = mSquircle.getAngle(mWidth, mHeight, Math.round(mCenterX * 0.3125f), x, y);
                            // Round the angle to the nearest whole minute (6 degrees)
                            int remainder = mTimerAngle % 6;
                            // For example, 44 degrees has remainder 2 and becomes 42, while 45 has
                            // remainder 3 and becomes 48.
                            mTimerAngle -= remainder;
                            if (remainder >= 3) mTimerAngle += 6;
                        }
                        // Passes -1 when the tap was too close to the centre.
                        mTimerWidget.setCountdownAngle(mTimerAngle);
                        invalidate();
                    }
                    // A tap that leaves no positive angle also silences any running vibration.
                    // This includes a tap near the centre, or any unconsumed tap while the timer
                    // runs and the last angle was -1 or 0.
                    if(mTimerAngle <=0) stopVibrator();
                }
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a step-counter sensor, values[0] is the step total the platform reports; it is only
        // stored here and appears at the next redraw.
        mStepCount = event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Records the settings in use, allocates the three screen-sized background bitmaps, builds the
     * widget list and bakes the backgrounds. It then caches typed references to widgets that other
     * handlers use directly.
     */
    private void prepareResources(){
        mUsedShowPhoneData=SignalSettings.isShowPhoneData();
        mUsedBackground=SignalSettings.getBackgroundIndex();
        mUsedColorMain=SignalSettings.getMainColor();
        mUsedColorText=SignalSettings.getTextColor();

        final Point center = new Point((int) mCenterX, (int) mCenterY);

        mBGImmutableBright=Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        mBgImmutableDimmed=Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        mBgImmutableDimmedDigital=Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);

        // The engine is passed three times, in the roles it implements as display, vibrator and
        // context-dependent callbacks expected by prepareWidgets.
        WatchfaceCommon.prepareWidgets(mSquircle, center, mCalendar, mRound, mWidgets, this, this, this);

        WatchfaceCommon.prepareImmutableBackgrounds(mSquircle,
                center,
                !mAmbient,
                mBGBrightScaled,
                mBGImmutableBright,
                mBgImmutableDimmed,
                mBgImmutableDimmedDigital,
                mTextPaint,
                mBackgroundPaint,
                mMarksPaint,
                mThinStrokePaint,
                mOutlinePaint,
                mShadowPaint,
                mWidgets);
        
        //Store references to widgets for easy access
        for(SignalWidget widget: mWidgets){
            if(widget instanceof SignalWidgetBatteryWatch){
                mWatchBatteryWidget = (SignalWidgetBatteryWatch) widget;
            }else if(widget instanceof SignalWidgetBatteryPhone){
                mPhoneBatteryWidget = (SignalWidgetBatteryPhone) widget;
            }else if(widget instanceof SignalWidgetTimer){
                mTimerWidget = (SignalWidgetTimer) widget;
            }else if(widget instanceof SignalWidgetAlarms){
                mAlarmsWidget = (SignalWidgetAlarms) widget;
            }
        }
    }

    /**
     * Every size goes through getPropFloat with the current squircle. Colours set here are
     * defaults: applySettings overwrites the hand, thin-stroke, marks, gauge and text colours.
     */
    private void prepareGraphicalResources(Resources resources) {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(Color.BLACK);

        mHandPaint = new Paint();
        mHandPaint.setColor(Color.WHITE);
        mHandPaint.setStyle(Paint.Style.STROKE);
        mHandPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, resources.getDimension(R.dimen.analog_hand_stroke)));
        mHandPaint.setAntiAlias(true);
        mHandPaint.setStrokeCap(Paint.Cap.ROUND);

        // Copying mHandPaint gives the marks the same colour, stroke style, round cap and
        // antialiasing, with only the width changed.
        mMarksPaint = new Paint(mHandPaint);
        mMarksPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 3.0f));

        mThinStrokePaint = new Paint(mHandPaint);
        mThinStrokePaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 1.0f));

        // Derived from the thin stroke paint but grey, bold and centred, at 136 proportional units
        // in size.
        mNightTextPaint=new Paint(mThinStrokePaint);
        mNightTextPaint.setTextSize(WatchfaceCommon.getPropFloat(mSquircle,136.0f));
        mNightTextPaint.setTextAlign(Paint.Align.CENTER);
        mNightTextPaint.setTypeface(BOLD_TYPEFACE);
        mNightTextPaint.setARGB(255,100,100,100);

        mShadowPaint=new Paint(mThinStrokePaint);
        mShadowPaint.setARGB(120, 0 , 0, 0);
        mShadowPaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 18.0f));
        mShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        mShadowPaint.setTextAlign(Paint.Align.CENTER);
        mShadowPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

        mGaugePaint=new Paint(mThinStrokePaint);
        mGaugePaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 2.0f));
        mGaugePaint.setARGB(255,0x4a,0x8a,0x00);

        mTextPaint = new Paint();
        mTextPaint.setARGB(255, 255, 255, 255);
        mTextPaint.setTextSize(WatchfaceCommon.getPropFloat(mSquircle, 29.0f));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(BOLD_TYPEFACE);

        // A black stroked copy of the text paint, so text can be given a one-unit outline over
        // bright backgrounds.
        mOutlinePaint=new Paint(mTextPaint);
        mOutlinePaint.setColor(Color.BLACK);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setStrokeWidth(WatchfaceCommon.getPropFloat(mSquircle, 1.0f));
    }

    /**
     * Animates mAnimationScaleX from -1 to 1 over 600 ms and requests a redraw on each step;
     * onDraw reads the value.
     */
    private void startFlipAnimation(){
        ValueAnimator animateScale = ValueAnimator.ofFloat(-1.0f, 1.0f);
        animateScale.setDuration(600);
        animateScale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimationScaleX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animateScale.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimationInProcess=true;
                // Resetting this makes the next frame re-render both snapshots with the current
                // state rather than reusing an older flip's images.
                mAnimationInitialized=false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing this returns onDraw to live drawing on the next frame.
                mAnimationInProcess=false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animateScale.start();
    }

    /**
     * Draws one frame of a horizontal card flip. The magnitude of currentValue scales the width
     * about the centre, and the fold offset grows as the card turns edge-on, keeping a perspective
     * tilt. For example, at -0.5 with maxFoldSize 30, the offset is 15 and the width is scaled by
     * 0.5. At -1 or 1 the offset is 0 and the scale is 1, so the bitmap is drawn unchanged.
     */
    private void flipLeftToRight(Canvas canvas, Bitmap bitmapFront, Bitmap bitmapBack, Paint paint,
                                 float offsetX, float offsetY, float maxFoldSize, float currentValue){
        float absCurrentValue=Math.abs(currentValue);
        float offsetModifier = maxFoldSize - absCurrentValue * maxFoldSize;
        float bitmapWidth = bitmapFront.getWidth();
        float bitmapHeight = bitmapFront.getHeight();

        Matrix transform = new Matrix();

        // Source corners, in order: top-left, bottom-right, top-right and bottom-left.
        float[] srcCoordinates = { 0, 0, bitmapWidth, bitmapHeight, bitmapWidth, 0, 0, bitmapHeight };
        float[] dstCoordinates;

        if (currentValue <= 0) {
            // In the first half the left edge is stretched beyond the top and bottom by the offset
            // and the right edge is pulled in, so the card tilts with its right side away.
            dstCoordinates = new float[]{
                    offsetModifier, -offsetModifier,
                    bitmapWidth - offsetModifier, bitmapHeight - offsetModifier,
                    bitmapWidth - offsetModifier, offsetModifier,
                    offsetModifier, bitmapHeight + offsetModifier };
        } else {
            // In the second half the tilt is mirrored: the right edge is stretched and the left
            // edge pulled in.
            dstCoordinates = new float[]{
                    offsetModifier, offsetModifier,
                    bitmapWidth - offsetModifier, bitmapHeight + offsetModifier,
                    bitmapWidth - offsetModifier, -offsetModifier,
                    offsetModifier, bitmapHeight - offsetModifier };
        }

        for (int ind = 0; ind < dstCoordinates.length; ind++) {
            // Even indices are x values and odd indices are y values, so each offset shifts its
            // own axis.
            if (ind % 2 == 0) {
                dstCoordinates[ind] += offsetX;
            } else {
                dstCoordinates[ind] += offsetY;
            }
        }

        // Four point pairs (eight floats shifted right by one) give a full perspective mapping.
        transform.setPolyToPoly(srcCoordinates, 0, dstCoordinates, 0, srcCoordinates.length >> 1);

        transform.postScale(absCurrentValue, 1, bitmapWidth / 2 + offsetX,
                bitmapHeight / 2 + offsetY);

        // The old face (bitmapFront) shows until the card is edge-on at 0; after that the new face
        // (bitmapBack) shows.
        if (currentValue <= 0) {
            canvas.drawBitmap(bitmapFront, transform, paint);
        } else {
            canvas.drawBitmap(bitmapBack, transform, paint);
        }
    }

    private void refreshNextAlarmClock(){
        AlarmManager.AlarmClockInfo nextAlarmClock = mAlarmManager.getNextAlarmClock();

        // With no alarm clock scheduled, the widget is cleared.
        if (nextAlarmClock != null) {
            mAlarmsWidget.setNextAlarmTime(nextAlarmClock.getTriggerTime());
        } else {
            mAlarmsWidget.setNextAlarmTime(0);
        }
    }
    /**
     * Returns the epoch millisecond at which the next interval alarm should fire, or the unchanged
     * zero or negative interval length when there is none. The length is treated as seconds. The
     * time is truncated to a whole second and the interval, minus 2 s, is added. For example, a
     * time of 10 000 750 with 60 gives 10 000 000 + 58 000 = 10 058 000.
     */
    private long getNextAlarmTime(){
        long nextAlarmTime=SignalSettings.getTimeInterval().getNextIntervalLength();
        if(nextAlarmTime>0){
            long currentTimeMillis=System.currentTimeMillis();
            long remainder=currentTimeMillis % 1000;
            currentTimeMillis = currentTimeMillis - remainder + (nextAlarmTime-2) * 1000;
            nextAlarmTime=currentTimeMillis;
        }
        return nextAlarmTime;
    }
    /**
     * Called each time the face becomes visible; unregisterReceivers mirrors it on hide, so the
     * registrations must stay paired.
     */
    private void registerReceivers() {
        registerReceiver(mTimeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        // Battery-changed is a sticky broadcast, so registering delivers the latest level at once
        // and the widget is filled without waiting.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mAlarmsReceiver, new IntentFilter(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));

        IntentFilter localBroadcastIntentFilter = new IntentFilter();
        localBroadcastIntentFilter.addAction("com.alnenex.alarmwatchface.refresh");
        localBroadcastIntentFilter.addAction("com.alnenex.alarmwatchface.flipScreen");
        localBroadcastIntentFilter.addAction("com.alnenex.alarmwatchface.start_stopwatch");
        localBroadcastIntentFilter.addAction("com.alnenex.alarmwatchface.stop_stopwatch");
        // These actions are sent within the app through LocalBroadcastManager, so they need their
        // own local registration and are not seen by the context receivers.
        LocalBroadcastManager.getInstance(SignalWatchFace.this).registerReceiver(mLocalBroadcastReceiver, localBroadcastIntentFilter);

        registerStepCounterReceiver();
    }

    private void unregisterReceivers() {
        unregisterReceiver(mTimeZoneReceiver);
        unregisterReceiver(mBatteryReceiver);
        unregisterReceiver(mAlarmsReceiver);
        LocalBroadcastManager.getInstance(SignalWatchFace.this).unregisterReceiver(mLocalBroadcastReceiver);
        unregisterStepCounterReceiver();
    }

    private void registerStepCounterReceiver(){
        // The flag prevents a second listener registration when applySettings and
        // registerReceivers both run on becoming visible.
        if(SignalSettings.isShowStepCounter() && !mStepCounterReceiverRegistered) {
            Sensor stepCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // Devices without a step counter are skipped and the flag stays false, so a later call
            // tries again.
            if(stepCounter!=null) {
                mStepCounterReceiverRegistered=true;
                mSensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    private void unregisterStepCounterReceiver(){
        if(mStepCounterReceiverRegistered){
            mStepCounterReceiverRegistered=false;
            // Unregisters this engine from all sensors; only the step counter is registered.
            mSensorManager.unregisterListener(this);
        }
    }

    private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCalendar.setTimeZone(TimeZone.getDefault());
            invalidate();
        }
    };

    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles settings refreshes, analog/digital flips, and starting and stopping the
            // interval alarm.
            switch (intent.getAction()) {
                case "com.alnenex.alarmwatchface.refresh":
                    // Phone battery is copied from PhoneData only when phone data is shown, and
                    // before applySettings possibly rebuilds backgrounds.
                    if(SignalSettings.isShowPhoneData()) mPhoneBatteryWidget.setBatteryValue(PhoneData.getBatteryLevel());

                    applySettings();
                    invalidate();
                    break;
                case "com.alnenex.alarmwatchface.flipScreen":
                    // Anything other than Analog, including Night, flips to Analog. The new mode
                    // is saved to settings, so manageWatchFaceMode keeps it after the next tick.
                    mWatchFaceMode = (mWatchFaceMode == SignalSettings.WatchFaceMode.Analog) ?
                            SignalSettings.WatchFaceMode.Digital : SignalSettings.WatchFaceMode.Analog;
                    SignalSettings.setWatchFaceMode(mWatchFaceMode);
                    startFlipAnimation();
                    break;
                case "com.alnenex.alarmwatchface.start_stopwatch":
                    long alarmTime=getNextAlarmTime();
                    // A zero or negative result means no interval is configured, so nothing is
                    // scheduled.
                    if(alarmTime>0){
                        SignalAlarm.startAlarmTime(SignalWatchFace.this, alarmTime);
                        invalidate();
                    }
                    break;
                case "com.alnenex.alarmwatchface.stop_stopwatch":
                    if (SignalAlarm.alarmIsSet) {
                        SignalAlarm.stopAlarm(SignalWatchFace.this);
                        // After cancelling the pending alarm, the interval sequence is restarted.
                        SignalSettings.getTimeInterval().restart();
                    }
                    break;
            }
        }
    };

    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The widget reads the level from the broadcast intent itself.
            mWatchBatteryWidget.setBatteryValue(intent);
            invalidate();
        }
    };

    private final BroadcastReceiver mAlarmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNextAlarmClock();
        }
    };

    private final BroadcastReceiver mAmbientAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on the interval alarm and immediately schedules the next one. The added 2000
            // ms cancels the 2 s that getNextAlarmTime subtracts, so the alarm lands on the whole
            // second. For example, it gives 10 060 000 instead of 10 058 000.
            long alarmTime=getNextAlarmTime();

            if(alarmTime>0){
                SignalAlarm.startAlarmTime(SignalWatchFace.this, alarmTime+2000);

                // Vibrator patterns alternate off and on durations in milliseconds, starting with
                // an initial delay; index -1 plays them once. The short pattern plays when another
                // interval follows, and the longer one when none does.
                startVibrator(new long[]{0,100,900,100,900,200}, -1);
            }else{
                startVibrator(new long[]{0,300,700,300,700,700}, -1);
            }
            // In ambient mode without per-second updates, redraws 2 s later without blocking the
            // thread delivering the broadcast, so the change shows without waiting for the next
            // minute tick.
            if(mVisible && mAmbient && !SignalSettings.isUpdateSecondsAmbient()){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                }, 2000);
            }
        }
    };

    /**
     * Applies current settings. Paint colours are set on every call. The baked backgrounds are
     * rebuilt only when a setting they depend on differs from the one last used.
     */
    private void applySettings(){
        manageWatchFaceMode();

        // Colours are set before any rebuild below, so prepareImmutableBackgrounds bakes the new
        // colours.
        mHandPaint.setColor(SignalSettings.getMainColor());
        mThinStrokePaint.setColor(SignalSettings.getMainColor());
        mMarksPaint.setColor(SignalSettings.getMainColor());
        mGaugePaint.setColor(SignalSettings.getGaugeColor());
        mTextPaint.setColor(SignalSettings.getTextColor());

        // Because && binds tighter than ||, a square-factor change counts only on non-round
        // screens; the other four settings count on every shape.
        if(SignalSettings.isShowPhoneData()!=mUsedShowPhoneData
                || SignalSettings.getMainColor()!=mUsedColorMain
                || SignalSettings.getTextColor()!=mUsedColorText
                || SignalSettings.getBackgroundIndex()!=mUsedBackground
                || SignalSettings.getSquareFactor()!=mSquareFactor && !mRound){
            // On square screens the squircle is updated in place and each widget's frame path is
            // recomputed to match the new factor.
            if(!mRound){
                mSquareFactor=SignalSettings.getSquareFactor();
                mSquircle.refreshCachedValues(mSquareFactor,(int)mCenterX);
                for(SignalWidget widget: mWidgets){
                    widget.refreshFramePath(mSquircle);
                }
            }

            // Reloading and rescaling the background image is done only when its index changed,
            // since it is the costliest step.
            if(SignalSettings.getBackgroundIndex()!=mUsedBackground){
                mUsedBackground=SignalSettings.getBackgroundIndex();
                mBGBrightScaled = WatchfaceCommon.getScaledBackground(SignalSettings.getCurrentBackground(SignalWatchFace.this),
                        mWidth, mRound);
            }

            mUsedShowPhoneData=SignalSettings.isShowPhoneData();
            mUsedColorMain=SignalSettings.getMainColor();
            mUsedColorText=SignalSettings.getTextColor();

            // Redraws into the existing background bitmaps; no new bitmaps are allocated here.
            WatchfaceCommon.prepareImmutableBackgrounds(mSquircle,
                    new Point((int) mCenterX, (int) mCenterY),
                    !mAmbient,
                    mBGBrightScaled,
                    mBGImmutableBright,
                    mBgImmutableDimmed,
                    mBgImmutableDimmedDigital,
                    mTextPaint,
                    mBackgroundPaint,
                    mMarksPaint,
                    mThinStrokePaint,
                    mOutlinePaint,
                    mShadowPaint,
                    mWidgets);
        }

        // Lets the step-counter setting take effect immediately, registering or dropping the
        // sensor listener.
        if(SignalSettings.isShowStepCounter()){
            registerStepCounterReceiver();
        }else{
            unregisterStepCounterReceiver();
        }
    }

    /**
     * Decides the mode to draw. Night mode wins inside the configured window. Otherwise a running
     * timer keeps the current mode, for example the digital mode set by switchToDigitalMode. In
     * all other cases the saved mode is restored.
     */
    private void manageWatchFaceMode(){
        boolean isNightMode=false;
        if(SignalSettings.isShowNightClock()) {
            // Also refreshes mCalendar, which onDraw passes on for drawing.
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            // Minutes since midnight; for example, 23:30 is 23*60+30 = 1410.
            long currentTime=mCalendar.get(Calendar.HOUR_OF_DAY)*60+mCalendar.get(Calendar.MINUTE);
            // With OR, the window wraps midnight. For a start of 1320 and an end of 420, both 1410
            // (23:30) and 360 (06:00) are night, while 720 (12:00) is not. A window that ends after
            // it starts, such as 60 to 360, takes AND instead.
            if(SignalSettings.getNightStart()<SignalSettings.getNightEnd()
                    ? currentTime>=SignalSettings.getNightStart() && currentTime<SignalSettings.getNightEnd()
                    : currentTime>=SignalSettings.getNightStart() || currentTime<SignalSettings.getNightEnd()) {
                isNightMode=true;
                if (mWatchFaceMode != SignalSettings.WatchFaceMode.Night) {
                    mWatchFaceMode = SignalSettings.WatchFaceMode.Night;
                }
            }
        }
        if(!isNightMode && !mTimerWidget.isTimerRunning()){
            mWatchFaceMode=SignalSettings.getWatchFaceMode();
        }
    }

    /**
     * Called by the timer widget; it changes only the drawn mode and leaves the saved setting
     * alone, so restoreDisplayMode can return to it.
     */
    @Override
    public void switchToDigitalMode() {
        mWatchFaceMode = SignalSettings.WatchFaceMode.Digital;
    }

    @Override
    public void restoreDisplayMode() {
        mWatchFaceMode = SignalSettings.getWatchFaceMode();
    }

    @Override
    public SignalSettings.WatchFaceMode getWatchFaceMode() {
        return mWatchFaceMode;
    }

    /**
     * Stores the text that replaces the digital display, as supplied through the timer display
     * interface; it is handed back unchanged by getDisplayValue.
     */
    @Override
    public void setDisplayValue(String displayValue) {
        mDigitalReplacementText = displayValue;
    }

    @Override
    public String getDisplayValue() {
        return mDigitalReplacementText;
    }

    /**
     * Both vibrator calls pass straight through to the system Vibrator, so the widgets and the
     * alarm receiver share the same device.
     */
    @Override
    public void startVibrator(long[] pattern, int index) {
        mVibrator.vibrate(pattern, index);
    }

    @Override
    public void stopVibrator() {
        mVibrator.cancel();
    }
}
}
