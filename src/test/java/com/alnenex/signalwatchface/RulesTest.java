/*
 * Checks the data rules that the face and the editors rely on, without drawing anything. The tests
 * cover TimeInterval's packed text and the order of lengths it hands out, and Squircle's mapping
 * between rim points and angles. They also cover SignalSettings' packing and refusal of bad text,
 * PhoneData's packing, and the trial clock. Each test builds values directly and reads them back,
 * with Robolectric supplying a Context for SharedPreferences.
 */
package com.alnenex.signalwatchface;

import android.content.Context;

import com.alnenex.common.PhoneData;
import com.alnenex.common.SignalSettings;
import com.alnenex.common.Squircle;
import com.alnenex.common.TimeInterval;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.alnenex.signalwatchface.FaceHost.*;
import static org.junit.Assert.*;

/** The rules the jobs rest on: packing, sequencing, the rim angle and the trial. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Each call advances the interval's position, so the list records the sequence of lengths in
     * order.
     */
    private static List<Integer> lengths(TimeInterval interval, int count) {
        List<Integer> lengths = new ArrayList<>();
        for (int ind = 0; ind < count; ind++) lengths.add(interval.getNextIntervalLength());
        return lengths;
    }

    @Test
    public void intervalPacksAndUnpacksAndDropsEmptyParts() {
        String packed = "Run#2#3&Fast@60&Slow@30#1&Cool@120";
        assertEquals(packed, new TimeInterval(packed).getPacked());
        // Per these asserts, ':' and '!' are dropped from the name and non-ASCII letters are kept.
        TimeInterval interval = new TimeInterval("Walk: 2!", 1);
        assertEquals("Walk 2", interval.getIntervalName());
        assertEquals("Бег 2", new TimeInterval("Бег: 2!", 1).getIntervalName());
        // The one element from the constructor has no steps yet, so the whole interval packs to
        // "".
        assertEquals("", interval.getPacked());   // an element with no steps packs to nothing
        interval.getInterval().get(0).addNewItem().setItemLength(45);
        interval.addNewElement(2);
        // The element added by addNewElement has no steps and is left out, so only the first
        // element with its 45 step appears.
        assertEquals("Walk 2#0#1&@45", interval.getPacked());
        // Gives a null element list, the case fillSettingsFromString refuses.
        assertNull(new TimeInterval("#").getInterval());
    }

    @Test
    public void intervalSequencesElementAndIntervalRepeats() {
        TimeInterval interval = new TimeInterval("Run#2#2&a@10&b@20#1&c@30");
        // Traced: a and b repeat twice (10, 20, 10, 20), then c once (30). The whole interval runs
        // twice, then -1 marks the end.
        assertEquals(List.of(10, 20, 10, 20, 30, 10, 20, 10, 20, 30, -1), lengths(interval, 11));
        interval.restart();
        assertEquals(10, interval.getNextIntervalLength());
        assertEquals("a", interval.getCurrentIntervalName());

        TimeInterval endless = new TimeInterval("Loop#-1#1&a@5");
        assertEquals(List.of(5, 5, 5, 5), lengths(endless, 4));
        TimeInterval endlessElement = new TimeInterval("Hold#0#-1&a@5#1&b@6");
        // An element repeat of -1 never finishes, so the second element with length 6 is never
        // reached.
        assertEquals(List.of(5, 5, 5), lengths(endlessElement, 3));

        // Built in the editor rather than unpacked: each repeat is one pass, and no elements ends it.
        TimeInterval named = new TimeInterval("Walk", 1);
        named.getInterval().get(0).addNewItem().setItemLength(5);
        named.setRepeatTimes(2);
        // Two repeats give two passes over the single step, then -1.
        assertEquals(List.of(5, 5, -1), lengths(named, 3));
        TimeInterval copy = new TimeInterval(new TimeInterval("Run#0#1&a@10").getInterval(), "Copy");
        copy.setRepeatTimes(2);
        assertEquals(List.of(10, 10, -1), lengths(copy, 3));
        // An empty element list ends at once with -1.
        assertEquals(-1, new TimeInterval(new ArrayList<TimeInterval.IntervalElement>(), "None").getNextIntervalLength());
    }

    @Test
    public void squircleAngleOnTheRimAndOffIt() {
        Squircle squircle = new Squircle(0.1f, 200);
        squircle.setCenter(200, 200);
        for (int angle : new int[]{0, 60, 135, 200, 300}) {
            float x = 200 + squircle.getX(angle, 180), y = 200 + squircle.getY(angle, 180);
            // Points placed on the rim at radius 180 map back to their angle within one degree.
            assertEquals(angle, squircle.getAngle(400, 400, 63, x, y), 1);
        }
        // A point well inside the rim gives -1.
        assertEquals(-1, squircle.getAngle(400, 400, 63, 200, 150));
    }

    @Test
    public void settingsComeBackAsSavedAndRefuseWhatDoesNotParse() {
        // Sets Night, background 1, main color -65536, factor 0.5, night clock on, phone data off
        // and interval index 1. The appended "Run" interval becomes index 1, after the default
        // Minute.
        String packed = settings(0, "Night", 1, 1, 2, -65536, 5, 0.5, 7, true, 10, false, 14, 1)
                + ";Run#2#3&Fast@60";
        assertTrue(SignalSettings.fillSettingsFromString(packed));
        SignalSettings.saveSettings(context());
        // Memory is reset before loading, so each value read below must come from storage.
        defaultSettings();
        SignalSettings.loadSettings(context());
        assertEquals(SignalSettings.WatchFaceMode.Night, SignalSettings.getWatchFaceMode());
        assertEquals(1, SignalSettings.getBackgroundIndex());
        assertEquals(-65536, SignalSettings.getMainColor());
        assertEquals(0.5f, SignalSettings.getSquareFactor(), 0);
        assertTrue(SignalSettings.isShowNightClock());
        assertFalse(SignalSettings.isShowPhoneData());
        assertEquals("Run#2#3&Fast@60", SignalSettings.getTimeInterval().getPacked());
        assertSame(SignalSettings.getTimeInterval(), SignalSettings.getTimeInterval());

        // Each string fails a different check: empty, too few parts, unknown mode, background 2
        // past the two backgrounds, "yes" as a boolean, a color as text, and two broken intervals
        // put in place of the default.
        String[] bad = {"", "Analog;broken", settings(0, "Sideways"), settings(1, 2), settings(7, "yes"),
                settings(2, "white"), settings(15, "Run#x#1&a@1"), settings(15, "Run#1#garbage")};
        for (String text : bad) {
            assertFalse(text, SignalSettings.fillSettingsFromString(text));
            assertEquals(SignalSettings.WatchFaceMode.Night, SignalSettings.getWatchFaceMode());
        }
        assertTrue(SignalSettings.fillSettingsFromString(settings(14, 5)));
        // Index 5 with a single interval falls back to 0.
        assertEquals(0, SignalSettings.getTimeIntervalInd());   // past the end: the first
    }

    @Test
    public void phoneDataPacksAndRefusesWhatDoesNotParse() {
        PhoneData.setBatteryLevel(64);
        String packed = PhoneData.getPackedData();
        PhoneData.setBatteryLevel(1);
        assertTrue(PhoneData.fillDataFromString(packed));
        assertEquals(64, PhoneData.getBatteryLevel());
        // The '%' makes parseInt fail, so the earlier 64 stays.
        assertFalse(PhoneData.fillDataFromString("64%"));
        assertEquals(64, PhoneData.getBatteryLevel());
    }

    @Test
    public void trialRunsFromTheFirstStartAndNoSettingMovesIt() {
        SignalSettings.loadSettings(context());
        assertFalse(SignalSettings.trialExpired());
        // commit writes at once, and eight days exceeds the seven-day trial.
        context().getSharedPreferences("SignalSettings", Context.MODE_PRIVATE).edit()
                .putLong("firstRun", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        SignalSettings.loadSettings(context());
        assertTrue(SignalSettings.trialExpired());
        // Filling and saving settings leave the firstRun key alone, so the trial stays expired.
        SignalSettings.fillSettingsFromString(settings());
        SignalSettings.saveSettings(context());
        SignalSettings.loadSettings(context());
        assertTrue(SignalSettings.trialExpired());
    }
}
