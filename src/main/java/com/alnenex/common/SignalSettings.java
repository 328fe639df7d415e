/*
 * Holds the face's settings as static state for the whole process, so every caller reads the same
 * values without passing an instance around. loadSettings records the first-run time that
 * trialExpired measures from, then fills the fields from the string saved under SETTINGS_KEY.
 * saveSettings writes that string back through getPackedSettings. fillSettingsFromString reads the
 * same text, whether it comes from storage or from the other device. Parsing writes only to locals
 * and assigns the fields once every part has passed, so a refused string leaves every field as it
 * was.
 */
package com.alnenex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alnenex.signalwatchface.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The face's settings, shared by the watch and the phone. They travel and are stored as one packed
 * string: the fields in a fixed order, then each interval's getPacked(), joined by DELIMITER.
 */
public class SignalSettings {
	public enum WatchFaceMode {Analog, Digital, Night}

	/**
	 * The trial runs this long from the first loadSettings on the device.
	 */
	private static final long TRIAL_PERIOD_MILLIS = 7L * 24 * 60 * 60 * 1000;
	private static final String PREFERENCES_NAME = "SignalSettings";
	private static final String SETTINGS_KEY = "settings";
	private static final String FIRST_RUN_KEY = "firstRun";
	private static final String DELIMITER = ";";
	/**
	 * Number of fixed fields ahead of the intervals, so parts[15] holds the first interval.
	 */
	private static final int FIELD_COUNT = 15;
	private static final String DEFAULT_INTERVAL = "Minute#0#-1&Minute@60";
	/**
	 * No setter writes backgroundIndex, and fillSettingsFromString refuses any index outside this
	 * array, so getCurrentBackground stays in range.
	 */
	private static final int[] BACKGROUNDS = {R.drawable.watchface_background0, R.drawable.watchface_background1};

	private static WatchFaceMode watchFaceMode = WatchFaceMode.Analog;
	private static int backgroundIndex = 0;
	private static int mainColor = Color.WHITE;
	private static int textColor = Color.WHITE;
	/**
	 * Packs as the signed int -11892224, the value FaceHost's defaults hold for this field.
	 */
	private static int gaugeColor = 0xFF4A8A00;
	private static float squareFactor = 0.99f;
	private static int wakeLockTimeout = 10;
	private static boolean showNightClock = false;
	private static int nightStart = 1320;
	private static int nightEnd = 420;
	private static boolean showPhoneData = true;
	private static boolean showStepCounter = true;
	private static boolean updateSecondsAmbient = false;
	private static boolean timerUsesDigitalMode = false;
	private static int timeIntervalInd = 0;
	private static List<TimeInterval> timeIntervals = new ArrayList<>();
	/**
	 * Stays 0 until loadSettings runs, so before that trialExpired compares against the epoch and
	 * returns true.
	 */
	private static long firstRunTime = 0;

	static {
		// Gives the list one interval from class load, so getTimeInterval at index 0 works before
		// any settings are loaded.
		timeIntervals.add(new TimeInterval(DEFAULT_INTERVAL));
	}

	public static void loadSettings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The first-run time has its own key, which saveSettings never writes, so saving or
		// receiving settings does not restart the trial.
		firstRunTime = preferences.getLong(FIRST_RUN_KEY, 0);
		if (firstRunTime == 0) {
			firstRunTime = System.currentTimeMillis();
			preferences.edit().putLong(FIRST_RUN_KEY, firstRunTime).apply();
		}
		// If there is no saved string, the current fields stay as they are. A saved string that no
		// longer parses also leaves them unchanged.
		String packed = preferences.getString(SETTINGS_KEY, null);
		if (packed != null) fillSettingsFromString(packed);
	}

	public static void saveSettings(Context context) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(SETTINGS_KEY, getPackedSettings()).apply();
	}

	private static String getPackedSettings() {
		// With the defaults this gives
		// "Analog;0;-1;-1;-11892224;0.99;10;false;1320;420;true;true;false;false;0;Minute#0#-1&Minute@60".
		// That is 16 parts once split on DELIMITER.
		String packed = watchFaceMode.name() + DELIMITER + backgroundIndex + DELIMITER + mainColor
				+ DELIMITER + textColor + DELIMITER + gaugeColor + DELIMITER + squareFactor
				+ DELIMITER + wakeLockTimeout + DELIMITER + showNightClock + DELIMITER + nightStart
				+ DELIMITER + nightEnd + DELIMITER + showPhoneData + DELIMITER + showStepCounter
				+ DELIMITER + updateSecondsAmbient + DELIMITER + timerUsesDigitalMode
				+ DELIMITER + timeIntervalInd;
		// Intervals that pack to "" (no steps yet) are left out, as TimeInterval leaves out empty
		// elements.
		for (TimeInterval interval : timeIntervals) {
			String intervalPacked = interval.getPacked();
			// If every interval is left out, only 15 parts remain, and fillSettingsFromString
			// would refuse the string.
			if (!intervalPacked.isEmpty()) packed += DELIMITER + intervalPacked;
		}
		return packed;
	}

	/**
	 * Takes a string made by saveSettings. One that does not parse, or holds no interval, returns
	 * false and changes nothing.
	 */
	public static boolean fillSettingsFromString(String packed) {
		// split drops trailing empty strings, so "" becomes one empty part and fails the count
		// check below.
		String[] parts = packed.split(DELIMITER);
		// Needs 15 fields plus at least one interval. For example, "Analog;broken" has 2 parts and
		// is refused here.
		if (parts.length <= FIELD_COUNT) return false;
		try {
			// An unknown name such as "Sideways" makes valueOf throw IllegalArgumentException,
			// which the catch below turns into false.
			WatchFaceMode mode = WatchFaceMode.valueOf(parts[0]);
			int background = Integer.parseInt(parts[1]);
			if (background < 0 || background >= BACKGROUNDS.length) return false;
			int main = Integer.parseInt(parts[2]);
			int text = Integer.parseInt(parts[3]);
			int gauge = Integer.parseInt(parts[4]);
			float factor = Float.parseFloat(parts[5]);
			int timeout = Integer.parseInt(parts[6]);
			// Only "true" or "false" is accepted here. Text such as "yes" is refused instead of
			// being read as false.
			boolean nightClock = parseBoolean(parts[7]);
			int start = Integer.parseInt(parts[8]);
			int end = Integer.parseInt(parts[9]);
			boolean phoneData = parseBoolean(parts[10]);
			boolean stepCounter = parseBoolean(parts[11]);
			boolean secondsAmbient = parseBoolean(parts[12]);
			boolean timerDigital = parseBoolean(parts[13]);
			int intervalInd = Integer.parseInt(parts[14]);
			// Built as a new list, so the intervals in use are untouched if a later part fails.
			List<TimeInterval> intervals = new ArrayList<>();
			for (int ind = FIELD_COUNT; ind < parts.length; ind++) {
				TimeInterval interval = new TimeInterval(parts[ind]);
				// Parts that leave an interval or one of its elements without steps do not parse.
				if (interval.getInterval() == null) return false;
				for (TimeInterval.IntervalElement element : interval.getInterval()) {
					if (element.getElement() == null) return false;
				}
				intervals.add(interval);
			}

			// No step from here to the return can throw, so either all fields are replaced or none
			// are.
			watchFaceMode = mode;
			backgroundIndex = background;
			mainColor = main;
			textColor = text;
			gaugeColor = gauge;
			squareFactor = factor;
			wakeLockTimeout = timeout;
			showNightClock = nightClock;
			nightStart = start;
			nightEnd = end;
			showPhoneData = phoneData;
			showStepCounter = stepCounter;
			updateSecondsAmbient = secondsAmbient;
			timerUsesDigitalMode = timerDigital;
			// The old TimeInterval objects and their running positions are dropped, so
			// getTimeInterval hands out a fresh object after each successful fill.
			timeIntervals = intervals;
			// A chosen interval past the end falls back to the first, as in TimeIntervalConstructor.
			timeIntervalInd = intervalInd >= 0 && intervalInd < intervals.size() ? intervalInd : 0;
			return true;
		} catch (IllegalArgumentException e) {
			// NumberFormatException is one too, from the fields and from TimeInterval.
			return false;
		}
	}

	private static boolean parseBoolean(String value) {
		if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException(value);
		return value.equals("true");
	}

	public static boolean trialExpired() {
		// The comparison is strict. At exactly seven days (604,800,000 ms) the trial has not
		// expired; eight days back it has.
		return System.currentTimeMillis() - firstRunTime > TRIAL_PERIOD_MILLIS;
	}

	public static Bitmap getCurrentBackground(Context context) {
		// Decodes a new Bitmap from resources on every call.
		return BitmapFactory.decodeResource(context.getResources(), BACKGROUNDS[backgroundIndex]);
	}

	public static WatchFaceMode getWatchFaceMode() {
		return watchFaceMode;
	}

	/**
	 * Changes memory only. The value is stored once saveSettings runs.
	 */
	public static void setWatchFaceMode(WatchFaceMode watchFaceMode) {
		SignalSettings.watchFaceMode = watchFaceMode;
	}

	public static int getBackgroundIndex() {
		return backgroundIndex;
	}

	public static int getMainColor() {
		return mainColor;
	}

	public static int getTextColor() {
		return textColor;
	}

	public static int getGaugeColor() {
		return gaugeColor;
	}

	public static float getSquareFactor() {
		return squareFactor;
	}

	public static int getWakeLockTimeout() {
		return wakeLockTimeout;
	}

	public static boolean isShowNightClock() {
		return showNightClock;
	}

	public static int getNightStart() {
		return nightStart;
	}

	public static int getNightEnd() {
		return nightEnd;
	}

	public static boolean isShowPhoneData() {
		return showPhoneData;
	}

	public static void setShowPhoneData(boolean showPhoneData) {
		SignalSettings.showPhoneData = showPhoneData;
	}

	public static boolean isShowStepCounter() {
		return showStepCounter;
	}

	public static boolean isUpdateSecondsAmbient() {
		return updateSecondsAmbient;
	}

	public static boolean isTimerUsesDigitalMode() {
		return timerUsesDigitalMode;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in getTimeInterval and in what
	 * saveSettings packs.
	 */
	public static List<TimeInterval> getTimeIntervals() {
		return timeIntervals;
	}

	public static void setTimeIntervals(List<TimeInterval> timeIntervals) {
		// Copies the list but not the TimeInterval objects in it. Those stay shared with the
		// caller.
		SignalSettings.timeIntervals = new ArrayList<>(timeIntervals);
	}

	public static int getTimeIntervalInd() {
		return timeIntervalInd;
	}

	/**
	 * Nothing here checks the range. An index outside getTimeIntervals makes getTimeInterval throw
	 * IndexOutOfBoundsException.
	 */
	public static void setTimeIntervalInd(int timeIntervalInd) {
		SignalSettings.timeIntervalInd = timeIntervalInd;
	}

	/**
	 * The same object on every call, since the interval's running position lives in it.
	 */
	public static TimeInterval getTimeInterval() {
		return timeIntervals.get(timeIntervalInd);
	}
}
