/*
 * Robolectric tests, with native graphics so frames are really drawn, that drive the watch face's
 * engine through the calls a watch makes: start, taps, ambient changes, time ticks and broadcasts.
 * Each test begins from reset shared state at 3:00 local time. Outcomes are checked through
 * several sources: frames whose pixels are counted by colour, the settings' face mode, and private
 * fields of the engine and its timer widget. They are also checked against Robolectric's records
 * of the vibrator, alarms, wake locks, toasts and started activities.
 */
package com.alnenex.signalwatchface;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.alnenex.common.PhoneData;
import com.alnenex.common.SignalSettings;
import com.alnenex.common.watchface.SignalAlarm;
import com.alnenex.common.watchface.SignalWidgetTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import static com.alnenex.signalwatchface.FaceHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The face's jobs, with its engine driven as the watch drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {
    /**
     * Captured when each test instance is made, so tearDown can put back whatever a test did to
     * the default zone.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Every test starts from reset state at 3:00 local time.
        reset();
        localTime(3, 0);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    private static SignalWidgetTimer timer(CanvasWatchFaceService.Engine engine) {
        // Reads the engine's private timer widget, whose countdown angle and running state the
        // tests check.
        return field(engine, "mTimerWidget");
    }

    private static Vibrator vibrator() {
        return (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void analogFaceShowsBakedBackgroundAndHandsAtTheTime() {
        // The background alone gives more than 20,000 bluish pixels.
        Bitmap frame = frame(start(true));
        assertTrue(count(frame, FaceHost::bluish) > 20000);
        // 3:00: the minute hand points up, the hour hand right.
        assertTrue(dark(frame.getPixel(200, 140)));
        assertTrue(dark(frame.getPixel(260, 200)));
        // Off the hands, 35 px below and 60 px left of (200, 200), the background shows through.
        assertTrue(bluish(frame.getPixel(200, 235)));
        assertTrue(bluish(frame.getPixel(140, 200)));
    }

    @Test
    public void ambientDimsClearsAnIdleCountdownAndDropsTheBrightWakeLock() {
        CanvasWatchFaceService.Engine engine = start(true);
        // A round trip through ambient leaves the face interactive with a held wake lock, which
        // the later switch to ambient must release.
        engine.onAmbientModeChanged(true);
        engine.onAmbientModeChanged(false);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        tap(engine, 60, 150);
        assertEquals(60, timer(engine).getCountdownAngle());

        engine.onAmbientModeChanged(true);
        assertFalse(wakeLock.isHeld());
        // Entering ambient clears a countdown that was set but not started, and the angle returns
        // to -1.
        assertEquals(-1, timer(engine).getCountdownAngle());
        assertTrue(engine.isInAmbientMode());
        // The ambient frame has no bluish pixel left.
        assertEquals(0, count(frame(engine), FaceHost::bluish));
    }

    @Test
    public void settingsChooseDigitalOrNightFace() {
        // Key 0 set to Digital makes a new engine start in digital mode. With no minute hand, the
        // pixel the analog test found dark is now background.
        SignalSettings.fillSettingsFromString(settings(0, "Digital"));
        CanvasWatchFaceService.Engine engine = start(true);
        assertEquals(SignalSettings.WatchFaceMode.Digital, mode(engine));
        assertTrue(bluish(frame(engine).getPixel(200, 140)));   // no minute hand

        // With key 7 on, keys 8 and 9 give the night's bounds in minutes of the day, here 240 and
        // 360.
        SignalSettings.fillSettingsFromString(settings(7, true, 8, 240, 9, 360));
        engine.onTimeTick();   // 3:00 is before a 4:00 to 6:00 night
        assertEquals(SignalSettings.WatchFaceMode.Analog, mode(engine));
        // A span of 0 to 1440 minutes covers the whole day, so the next tick must pick Night,
        // whose frame has no bluish pixel.
        SignalSettings.fillSettingsFromString(settings(7, true, 8, 0, 9, 1440));
        engine.onTimeTick();
        assertEquals(SignalSettings.WatchFaceMode.Night, mode(engine));
        assertEquals(0, count(frame(engine), FaceHost::bluish));
    }

    @Test
    public void recycleButtonFlipsToDigitalWithTheAnimationAndKeepsIt() {
        CanvasWatchFaceService.Engine engine = start(true);
        int whole = count(frame(engine), FaceHost::bluish);
        // A tap at (309, 200), right of the centre, hits the recycle button and starts the flip
        // animation on the main looper.
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 309, 200, 0);
        // The loops step the looper one task at a time, first until the animation has begun, then
        // until its horizontal scale has passed -0.2, near edge-on. At that point under half the
        // full bluish count remains.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!(Boolean) field(engine, "mAnimationInProcess")) looper.runOneTask();
        while ((Float) field(engine, "mAnimationScaleX") < -0.2f) looper.runOneTask();   // to edge-on
        assertTrue(count(frame(engine), FaceHost::bluish) < whole / 2);
        // The settings already say Digital in the middle of the flip.
        assertEquals(SignalSettings.WatchFaceMode.Digital, SignalSettings.getWatchFaceMode());

        // Running all posted tasks ends the animation, and the next tick keeps the digital face
        // rather than going back to analog.
        idle();
        assertFalse((Boolean) field(engine, "mAnimationInProcess"));
        engine.onTimeTick();
        assertEquals(SignalSettings.WatchFaceMode.Digital, mode(engine));
    }

    @Test
    public void countdownSetOnTheRimRunsToTheMinuteAndVibrates() {
        CanvasWatchFaceService.Engine engine = start(true);
        // No gauge is drawn before a countdown is set.
        assertEquals(0, count(frame(engine), FaceHost::greenish));
        // Rim taps give an angle in degrees first. A tap at 60 sets a countdown angle of 60, which
        // at 6° per minute is minute 10: the 3:10 at which the countdown ends below.
        tap(engine, 60, 150);
        SignalWidgetTimer timer = timer(engine);
        assertEquals(60, timer.getCountdownAngle());
        assertTrue(count(frame(engine), FaceHost::greenish) > 100);   // the gauge

        // The button at (45, 75) starts the countdown, and the frame drawn right after must not
        // end it.
        tap(engine, 45, 75);
        assertTrue(timer.isTimerRunning());
        frame(engine);
        assertTrue(timer.isTimerRunning());
        // Once the clock shows 3:10 and a zone change is announced, the next frame reaches the
        // countdown's minute, stops it and vibrates this pattern.
        localTime(3, 10);
        timeZoneChanged();
        frame(engine);
        assertFalse(timer.isTimerRunning());
        assertArrayEquals(new long[]{500, 300, 500, 400}, shadowOf(vibrator()).getPattern());

        // A new countdown to minute 20 (120°) starts with one button tap and stops after two more.
        tap(engine, 120, 150);
        tap(engine, 45, 75);
        assertTrue(timer.isTimerRunning());
        tap(engine, 45, 75);
        tap(engine, 45, 75);
        assertFalse(timer.isTimerRunning());

        // A countdown to the full hour starts like any other.
        localTime(3, 40);
        // At 3:40 an angle of 0 means the full hour, and it must still start as a countdown.
        tap(engine, 0, 150);
        assertEquals(0, timer.getCountdownAngle());
        tap(engine, 45, 75);
        assertTrue(timer.isTimerRunning());
        assertEquals(SignalWidgetTimer.DisplayTimer.Countdown, timer.getTimerMode());
        tap(engine, 45, 75);
        tap(engine, 45, 75);

        // Started once its minute has come, it ends at once and leaves no tick loop running.
        tap(engine, 246, 150);
        localTime(3, 41);
        tap(engine, 45, 75);
        assertFalse(timer.isTimerRunning());
        // No message 0 waits on the timer's update handler, so nothing keeps ticking after the
        // immediate end.
        assertFalse(((Handler) field(timer, "updateTimeHandler")).hasMessages(0));
    }

    @Test
    public void countdownWithTimerInDigitalModeShowsItOnTheDigitalFace() {
        // Key 13 set true shows a running countdown on the digital face.
        SignalSettings.fillSettingsFromString(settings(13, true));
        CanvasWatchFaceService.Engine engine = start(true);
        tap(engine, 60, 150);
        tap(engine, 45, 75);
        frame(engine);
        assertEquals(SignalSettings.WatchFaceMode.Digital, mode(engine));
        // Started at 3:00 for minute 10, the display shows 10 or, a moment later, 09 as the
        // minutes.
        assertTrue(((SignalWidgetTimer.TimerDisplay) engine).getDisplayValue().matches("(09|10):\\d\\d"));

        tap(engine, 45, 75);
        tap(engine, 45, 75);
        // Stopping the countdown returns the face to analog.
        assertEquals(SignalSettings.WatchFaceMode.Analog, mode(engine));
    }

    @Test
    public void stopwatchSetsAnAlarmPerIntervalAndStopsIt() {
        CanvasWatchFaceService.Engine engine = start(true);
        // With no countdown set, the first button tap switches the timer to stopwatch mode without
        // starting it.
        tap(engine, 45, 75);
        SignalWidgetTimer timer = timer(engine);
        assertEquals(SignalWidgetTimer.DisplayTimer.Stopwatch, timer.getTimerMode());
        assertFalse(timer.isTimerRunning());
        frame(engine);
        assertEquals(1, timer.getStopwatchElapsedMinutes());   // the next interval's length

        long before = System.currentTimeMillis();
        // The second tap starts the stopwatch and schedules a wake-up alarm for the interval's
        // end.
        tap(engine, 45, 75);
        assertTrue(timer.isTimerRunning());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The interval's 60 s, less 2 s, from the whole second of the start.
        assertTrue(alarm.getTriggerAtMs() > before + 57000);
        // Truncating to a whole second can move the trigger up to a second earlier. For example, a
        // start at before + 300 ms gives a whole second at before − 300 ms and a trigger at before
        // + 57,700 ms, inside both bounds.
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 58000);

        // The alarm's broadcast is sent by hand, since Robolectric fires no scheduled alarm. The
        // face then vibrates this pattern and schedules the next alarm.
        context().sendBroadcast(new Intent("com.alnenex.alarmwatchface.alarmRefresh"));
        idle();
        assertArrayEquals(new long[]{0, 100, 900, 100, 900, 200}, shadowOf(vibrator()).getPattern());
        long next = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        // The next trigger sits about 60 s after the start, with the same allowance for the
        // truncated second.
        assertTrue(next > before + 59000 && next <= System.currentTimeMillis() + 60000);

        tap(engine, 45, 75);
        tap(engine, 45, 75);
        assertFalse(timer.isTimerRunning());
        // Stopping cancels the alarm's PendingIntent, so the alarm delivers nothing.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms().getScheduledAlarms()) {
            assertTrue(shadowOf(scheduled.operation).isCanceled());
        }
        // The shared static flag also reports that no alarm is set.
        assertFalse(SignalAlarm.alarmIsSet);
    }

    @Test
    public void widgetTapsStartTheirActivities() {
        CanvasWatchFaceService.Engine engine = start(true);
        String[] actions = new String[5];
        // Each pair is passed to tap like the rim taps above, and each tap should start one
        // activity, read back in order.
        double[][] widgets = {{315, 75}, {135, 75}, {180, 90}, {0, 87}, {270, 87}};
        for (int ind = 0; ind < widgets.length; ind++) {
            tap(engine, widgets[ind][0], widgets[ind][1]);
            actions[ind] = shadowOf(context()).getNextStartedActivity().getAction();
        }
        assertArrayEquals(new String[]{AlarmClock.ACTION_SET_ALARM, "com.alnenex.weardialer.CALL_LOG",
                Intent.ACTION_MAIN, Settings.ACTION_SETTINGS, "vnd.google.fitness.TRACK"}, actions);

        // With phone data hidden, the big date in the same slot takes the tap.
        SignalSettings.setShowPhoneData(false);
        tap(engine, 135, 75);
        Intent agenda = shadowOf(context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, agenda.getAction());
        assertEquals("com.google.android.clockwork.home.calendar.AgendaActivity", agenda.getComponent().getClassName());
    }

    @Test
    public void systemFeedsReachTheWidgetsAndHands() {
        // The step counter is added before start(), so it already exists when the engine starts.
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        CanvasWatchFaceService.Engine engine = start(true);
        Bitmap before = frame(engine);

        // Sent sticky, so the level of 42 is still there for a receiver that registers later.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // An alarm clock 3,600,000 ms (one hour) ahead, followed by the change broadcast.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3600000, null),
                PendingIntent.getBroadcast(context(), 1, new Intent("alarm"), 0));
        context().sendBroadcast(new Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{1234}).build());
        localTime(9, 0);
        timeZoneChanged();
        Bitmap after = frame(engine);

        // Each widget is compared by a region around its position before and after; any difference
        // counts as a redraw.
        assertFalse(around(before, 225, 75, 40).sameAs(around(after, 225, 75, 40)));   // watch battery
        assertFalse(around(before, 315, 75, 40).sameAs(around(after, 315, 75, 40)));   // alarm
        assertFalse(around(before, 180, 60, 14).sameAs(around(after, 180, 60, 14)));   // steps
        assertTrue(dark(after.getPixel(140, 200)));   // 9:00: the hour hand points left
    }

    @Test
    public void refreshAppliesSettingsAndPhoneData() {
        CanvasWatchFaceService.Engine engine = start(true);
        Bitmap before = frame(engine);
        int blue = count(before, FaceHost::bluish);
        // The phone battery and new settings are applied through the local refresh broadcast. Keys
        // 1 and 2 give a green background and a red colour that must cover over 100 pixels.
        PhoneData.setBatteryLevel(42);
        SignalSettings.fillSettingsFromString(settings(1, 1, 2, 0xFFFF0000));
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("com.alnenex.alarmwatchface.refresh"));
        idle();
        Bitmap after = frame(engine);
        assertTrue(count(after, FaceHost::greenish) > 20000);
        assertTrue(count(after, FaceHost::bluish) < blue / 5);
        assertTrue(count(after, pixel -> pixel == 0xFFFF0000) > 100);
        // The phone battery at (135, 75) redraws with 42.
        assertFalse(around(before, 135, 75, 40).sameAs(around(after, 135, 75, 40)));

        SignalSettings.setShowPhoneData(false);
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("com.alnenex.alarmwatchface.refresh"));
        idle();
        // Hiding phone data changes that same region again.
        assertFalse(around(after, 135, 75, 40).sameAs(around(frame(engine), 135, 75, 40)));
    }

    @Test
    public void expiredTrialTapOnlyShowsTheToast() {
        // Moves the first run 30 days back: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, beyond int's
        // range, hence the long factor.
        context().getSharedPreferences("SignalSettings", Context.MODE_PRIVATE).edit()
                .putLong("firstRun", System.currentTimeMillis() - 30L * 24 * 3600 * 1000).commit();
        CanvasWatchFaceService.Engine engine = start(true);
        // The settings widget's tap starts nothing and shows the expiry toast instead.
        tap(engine, 0, 87);
        assertNull(shadowOf(context()).getNextStartedActivity());
        assertEquals(context().getString(R.string.trial_expired1), ShadowToast.getTextOfLatestToast());
    }
}
