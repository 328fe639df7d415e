/*
 * Runs a countdown or a stopwatch inside one face widget, driven by taps and by a countdown angle
 * set from outside. A countdown aims at a minute-hand angle: the minutes left are the angle gap
 * divided by 6, and the end time is rounded to a whole minute. The stopwatch takes two taps to
 * start and two to stop. A tap outside the widget clears anything armed but not yet started. While
 * running, a Handler loop invalidates the engine on each whole second. Each draw then works out
 * the text and, in digital mode, pushes it to the TimerDisplay. A partial wake lock is held while
 * ambient mode updates seconds.
 */
package com.alnenex.common.watchface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.alnenex.common.SignalSettings;
import com.alnenex.common.Squircle;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class SignalWidgetTimer extends SignalWidget {
    private static final int MSG_UPDATE_TIME = 0;
    private static final long INTERACTIVE_UPDATE_RATE_MS = 1000;
    /**
     * The handler keeps only a weak reference back to this widget. Pending tick messages therefore
     * never keep the widget alive on their own.
     */
    private final Handler updateTimeHandler = new EngineHandler(this);
    private final long[] signalPattern = new long[]{500, 300, 500, 400};
    private VibratorControl vibratorControl;
    private TimerDisplay timerDisplay;
    private boolean isTimerRunning;
    private boolean isPressedOnce; // used to trigger stop watch stop or countdown clear
    /**
     * This is true while the one-second tick loop is scheduled. Draw uses it to restart the loop
     * after ambient mode has stopped it.
     */
    private boolean isTimerStarted;
    /**
     * A negative value means that no countdown target is set.
     */
    private int countdownAngle;
    private int stopwatchElapsedMinutes;
    private int stopwatchElapsedHours;
    /**
     * Holds epoch milliseconds. Any non-zero value makes draw show the stopwatch, even before it
     * runs.
     */
    private long stopwatchStart;
    /**
     * Holds epoch milliseconds. For the countdown it is the end time. In stopwatch mode it is the
     * end of the current interval, and 0 means none.
     */
    private long countdownEnd;
    /**
     * Holds whole minutes left, worked out from the countdown angle.
     */
    private int timerCountdown;
    private DisplayTimer timerMode;
    private CanvasWatchFaceService.Engine canvasEngine;
    private PowerManager.WakeLock wakeLock;

    public SignalWidgetTimer(Squircle squircle, float xCenterPos, float yCenterPos, float positionInDegrees, float brightRadius, float brightRadiusAdjustment, float ambientRadius, float ambientRadiusAdjustment, CanvasWatchFaceService.Engine engine, VibratorControl vibratorControl, TimerDisplay timerDisplay) {
        super(squircle, xCenterPos, yCenterPos, positionInDegrees, brightRadius, brightRadiusAdjustment, ambientRadius, ambientRadiusAdjustment);
        this.vibratorControl = vibratorControl;
        this.timerDisplay = timerDisplay;
        canvasEngine = engine;
        isTimerRunning = false;
        isPressedOnce = false;
        countdownAngle = -1;
        stopwatchStart = 0;
        timerCountdown = 0;
        timerMode = DisplayTimer.Countdown;
        wakeLock = null;
        setIdleText("\u23f3");
        setIdleTextDim(true);
    }

    public void setCountdownAngle(int countdownAngle) {
        this.countdownAngle = countdownAngle;

        // Setting a negative angle while running cancels the timer. Otherwise, in countdown mode,
        // the minutes and the end time are worked out again at once.
        if (countdownAngle < 0 && isTimerRunning) {
            stopTimer();
        } else if (timerMode == DisplayTimer.Countdown) {
            updateCountdownValues();
        }
    }

    public int getCountdownAngle() {
        return countdownAngle;
    }

    public int getStopwatchElapsedMinutes() {
        return stopwatchElapsedMinutes;
    }

    public int getStopwatchElapsedHours() {
        return stopwatchElapsedHours;
    }

    public DisplayTimer getTimerMode() {
        return timerMode;
    }

    private void startTimer(Context context) {
        // When already running, the state and the tick loop are left alone, so a second loop is
        // never started.
        if (!isTimerRunning) {
            isTimerRunning = true;
            isTimerStarted = true;
            if (timerMode == DisplayTimer.Countdown) {
                updateCountdownValues();
                // A target in the current minute has already run out and stopped the timer.
                if (!isTimerRunning) return;
            }
            if (timerDisplay != null && SignalSettings.isTimerUsesDigitalMode())
                timerDisplay.switchToDigitalMode();
            handleUpdateTimeMessage();
        }

        // The wake lock is created only once and reused. stopTimer releases it.
        if (SignalSettings.isUpdateSecondsAmbient()) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "stopWatchTag");
            }
            wakeLock.acquire();
        }
    }

    public void stopTimer() {
        // Removing the pending message breaks the tick loop before the state is reset.
        updateTimeHandler.removeMessages(MSG_UPDATE_TIME);
        isTimerStarted = false;
        isTimerRunning = false;
        isPressedOnce = false;
        countdownAngle = -1;
        countdownEnd = 0;
        stopwatchStart = 0;

        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        // Stopping always puts the widget back into countdown mode, so the next stopwatch has to
        // be armed again.
        timerMode = DisplayTimer.Countdown;

        if (timerDisplay != null && SignalSettings.isTimerUsesDigitalMode()) {
            timerDisplay.setDisplayValue("");
            timerDisplay.restoreDisplayMode();
        }

        refreshParent();
    }

    public boolean isTimerRunning() {
        return isTimerRunning;
    }

    public boolean isPressedOnce() {
        return isPressedOnce;
    }

    public void updateTimerCountdown(float positionAngle) {
        if (countdownAngle >= 0) {
            // The angle gap wraps past 0 degrees. For example, a target of 90 with the minute hand
            // at 180 gives -90, then 270, which is 45 minutes.
            int relAngle = countdownAngle - (int) positionAngle;

            if (relAngle < 0)
                relAngle += 360;

            // The dial has 6 degrees per minute, and integer division drops any part minute. A gap
            // of 5 degrees therefore counts as 0 and ends the countdown at once.
            timerCountdown = relAngle / 6;
            if (timerCountdown <= 0) {
                countdownAngle = -1;
                stopTimer();

                if (vibratorControl != null) {
                    // The countdown has run out: the timer is stopped first, then the signal
                    // pattern is handed to the vibrator.
                    vibratorControl.startVibrator(signalPattern, 0);
                }
            }
        }
    }

    @Override
    public boolean processTapAction(Context context, boolean useBright, float xCord, float yCord) {
        boolean handledTap = true;
        // Taps on a countdown go: start, arm the cancel, then stop. Taps on a stopwatch go: arm,
        // start, arm the stop, then stop.
        if (isPressed(useBright, xCord, yCord)) {
            if (countdownAngle >= 0) {
                if (isPressedOnce) {
                    if (isTimerRunning)
                        stopTimer();
                } else {
                    if (countdownAngle >= 0 && !isTimerRunning) {
                        startTimer(context);
                    } else {
                        isPressedOnce = true;
                    }

                    refreshParent(); // needed to redraw show the x is pressed
                }
            }
            else if (!isPressedOnce) {
                if (!isTimerRunning) {
                    timerMode = DisplayTimer.Stopwatch;
                    stopwatchStart = System.currentTimeMillis();
                    countdownEnd = 0;
                }

                isPressedOnce = true;
                refreshParent();
            } else if (timerMode == DisplayTimer.Stopwatch) {
                if (!isTimerRunning) {
                    // The start time is cut down to a whole second so that the elapsed seconds
                    // tick in step with the handler.
                    stopwatchStart = System.currentTimeMillis() / 1000;
                    stopwatchStart *= 1000;
                    countdownEnd = 0;
                    startTimer(context);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.alnenex.alarmwatchface.start_stopwatch"));
                }
                else {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.alnenex.alarmwatchface.stop_stopwatch"));
                    stopTimer();
                }

                isPressedOnce = false;
            }
        }
        else {
            // A tap outside the widget drops any armed state. If nothing is running, stopTimer
            // also clears the countdown or stopwatch that was set up. The tap then goes on to the
            // base widget.
            isPressedOnce = false;

            if (!isTimerRunning())
                stopTimer();

            refreshParent(); // needed to redraw show the x is cleared
            handledTap = super.processTapAction(context, useBright, xCord, yCord);
        }

        return handledTap;
    }

    @Override
    public void draw(Canvas canvas, boolean useBright, Paint textPaint, Paint outlinePaint) {
        setIdleText("\u23f3");
        // The idle symbol shows only when no timer is running, scheduled, armed or set.
        if (isTimerRunning || isTimerStarted || isPressedOnce || countdownAngle >= 0)
            setIdleText(null);

        super.draw(canvas, useBright, textPaint, outlinePaint);

        // The flag marks a countdown or stopwatch that is set up but not yet started, and only in
        // bright mode.
        if ((countdownAngle >= 0 || stopwatchStart > 0) && !isTimerRunning && useBright) {
            setTextOffset(getPropInt(-30));
            drawSymbol(canvas, true, "\ud83c\udfc1", 200, textPaint, outlinePaint);
        }

        if (useBright) {
            textPaint.setTextSize(getPropFloat(31));
            // After a return from ambient mode the tick loop may have been stopped, so a running
            // timer restarts it here.
            if (isTimerRunning && !isTimerStarted)
                handleUpdateTimeMessage();
        } else {
            textPaint.setTextSize(getPropFloat(27));
            // Without ambient second updates the loop is halted. Clearing isTimerStarted lets the
            // next bright draw start it again.
            if (!SignalSettings.isUpdateSecondsAmbient()) {
                updateTimeHandler.removeMessages(MSG_UPDATE_TIME);
                isTimerStarted = false;
            }
        }

        outlinePaint.setTextSize(textPaint.getTextSize());

        if (countdownAngle >= 0 || stopwatchStart != 0) {
            String valueText = "";
            String digitalText;
            int timerMin, timerSec;

            if (timerMode == DisplayTimer.Stopwatch) {
                long elapsedMillis = System.currentTimeMillis() - stopwatchStart;

                if (!isTimerRunning) {
                    // Before the stopwatch starts, it shows the length of the next interval
                    // instead of elapsed time, and the interval sequence is restarted. Negative
                    // lengths show as zero.
                    elapsedMillis = SignalSettings.getTimeInterval().getNextIntervalLength() * 1000;
                    SignalSettings.getTimeInterval().restart();
                    if (elapsedMillis < 0) elapsedMillis = 0;
                }

                stopwatchElapsedHours = (int) elapsedMillis / (3600 * 1000);
                stopwatchElapsedMinutes = ((int) elapsedMillis % (3600 * 1000)) / (60 * 1000);
                int stopwatchElapsedSeconds = (int) ((elapsedMillis % (3600 * 1000)) % (60 * 1000) / 1000);

                long currentTime = System.currentTimeMillis();
                // Current time is rounded down to a whole second so that the interval countdown
                // moves in whole seconds.
                currentTime -= currentTime % 1000;
                long countdownMillisLeft = countdownEnd - currentTime;

                int intervalLength = SignalSettings.getTimeInterval().getCurrentIntervalLength();
                // Each time an interval runs out, the next one starts from now. For example, a
                // length of 90 seconds gives an end 90000 ms ahead, which shows as 01:30.
                if (countdownMillisLeft <= 0 && intervalLength > 0) {
                    countdownEnd = intervalLength * 1000 + currentTime;
                    countdownMillisLeft = countdownEnd - currentTime;
                }

                // While an interval is counting down, its remaining time replaces the elapsed
                // stopwatch time.
                if (countdownEnd > 0 && countdownMillisLeft > 0) {
                    timerMin = Math.round(countdownMillisLeft / (60 * 1000));
                    timerSec = Math.round((countdownMillisLeft % (60 * 1000)) / 1000);

                    digitalText = String.format("%02d:%02d", timerMin, timerSec);
                    if (useBright) {
                        valueText = String.format("%02d:%02d", timerMin, timerSec);
                    } else {
                        valueText = String.format("%02d", timerSec);
                    }
                } else {
                    digitalText = String.format("%02d:%02d", stopwatchElapsedMinutes, stopwatchElapsedSeconds);
                    if (useBright) {
                        valueText = String.format("%02d:%02d", stopwatchElapsedMinutes, stopwatchElapsedSeconds);
                    } else {
                        // In ambient mode only the seconds are shown, and only when seconds keep
                        // updating or an alarm is set. Otherwise a symbol is drawn and no text is
                        // produced.
                        if (SignalSettings.isUpdateSecondsAmbient() || SignalAlarm.alarmIsSet)
                            valueText = String.format("%02d", stopwatchElapsedSeconds);
                        else
                            drawSymbol(canvas, false, "\ud83d\udca4", 200, textPaint, outlinePaint);
                    }
                }
            } else {
                // An idle countdown shows its whole minutes with zero seconds. A running one shows
                // the time left until countdownEnd.
                timerMin = timerCountdown;
                timerSec = 0;

                if (isTimerRunning) {
                    long millisLeft = countdownEnd - System.currentTimeMillis();
                    timerMin = (int) millisLeft / (60 * 1000);
                    timerSec = (int) (millisLeft - timerMin * (60 * 1000)) / 1000;
                }

                digitalText = String.format("%02d:%02d", timerMin, timerSec);
                if (useBright) {
                    valueText = String.format("%02d:%02d", timerMin, timerSec);
                } else {
                    // Ambient mode shows minutes only, rounded up. For example, 4:30 left shows as
                    // 05.
                    valueText = String.format("%02d", timerSec > 0 ? timerMin + 1 : timerMin);
                }
            }

            // In digital mode the time text is always pushed to the external display.
            if (timerDisplay != null && SignalSettings.isTimerUsesDigitalMode()) {
                timerDisplay.setDisplayValue(digitalText);
            }

            // When the face itself is digital, the time is already shown by the display. The
            // widget then draws only its idle symbol.
            if (timerDisplay != null && SignalSettings.isTimerUsesDigitalMode() && timerDisplay.getWatchFaceMode() == SignalSettings.WatchFaceMode.Digital) {
                setIdleText("\u23f3");
                super.draw(canvas, useBright, textPaint, outlinePaint);
            }
            else
                drawText(canvas, useBright, valueText, textPaint, outlinePaint);

            // The armed-cancel symbol shows only in bright mode. Entering ambient mode drops the
            // armed state so that a stale press cannot stop the timer later.
            if (isPressedOnce && isTimerRunning) {
                if (useBright)
                    drawSymbol(canvas, true, "\u274e", 200, textPaint, outlinePaint);
                else
                    isPressedOnce = false;
            }
        }
    }

    private void refreshParent() {
        if (canvasEngine != null)
            canvasEngine.invalidate();
    }

    private void updateCountdownValues() {
        long timeMs = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMs);

        // The current minute is turned into a minute-hand angle, 6 degrees per minute, so that the
        // minutes left match the dial.
        updateTimerCountdown(c.get(Calendar.MINUTE) * 6.f);

        timeMs /= 60000;
        timeMs *= 60000;
        // The end time lands on a minute boundary. For example, at 10:20:40 with a target angle of
        // 180, the gap is 60 degrees, or 10 minutes, so the end is 10:30:00.
        countdownEnd = timerCountdown * 60000 + timeMs;
    }

    private void handleUpdateTimeMessage() {
        if (canvasEngine != null) {
            isTimerStarted = true;
            canvasEngine.invalidate();
            long timeMs = System.currentTimeMillis();
            // The delay runs to the next whole second. For example, at 250 ms past the second it
            // waits 750 ms, so every tick lands on a second boundary.
            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
            // The message comes back through EngineHandler, which calls this method again. The
            // loop goes on until stopTimer or ambient mode removes the message.
            updateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
        }
    }

    public enum DisplayTimer {Countdown, Stopwatch}

    public interface TimerDisplay {
        String getDisplayValue();

        void setDisplayValue(String value);

        void switchToDigitalMode();

        void restoreDisplayMode();

        SignalSettings.WatchFaceMode getWatchFaceMode();
    }

    public interface VibratorControl {
        void startVibrator(long[] pattern, int repeat);

        void stopVibrator();
    }

    private static class EngineHandler extends Handler {
        private final WeakReference<SignalWidgetTimer> mWeakReference;

        public EngineHandler(SignalWidgetTimer reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            SignalWidgetTimer widget = mWeakReference.get();
            // If the widget has already been collected, the message is dropped and the loop ends.
            if (widget != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        widget.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }

}
