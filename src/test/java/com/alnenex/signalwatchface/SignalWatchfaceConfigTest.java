/*
 * Checks the watch's interval picker. With two intervals saved, it lists both by name and
 * highlights one. A tap on a row saves that row's index and closes the activity.
 */
package com.alnenex.signalwatchface;

import android.graphics.Color;
import android.support.wearable.view.WearableListView;
import android.widget.TextView;

import com.alnenex.common.SignalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.alnenex.signalwatchface.FaceHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SignalWatchfaceConfigTest {

    @Test
    public void listsIntervalsAndSavesTheTappedOne() {
        // The appended interval follows the default Minute, so it is row 1. Saving it lets the
        // activity find it when it loads settings.
        SignalSettings.fillSettingsFromString(settings() + ";Run#2#1&Run@120&Walk@60");
        SignalSettings.saveSettings(context());
        SignalWatchfaceConfig activity = Robolectric.buildActivity(SignalWatchfaceConfig.class).setup().get();
        idle();
        WearableListView list = activity.findViewById(R.id.wearable_interval_list);
        assertEquals(2, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.list_item_text);
        TextView second = list.getChildAt(1).findViewById(R.id.list_item_text);
        assertEquals("Minute", first.getText().toString());
        assertEquals("Run", second.getText().toString());
        // One row, the one nearest the middle, is highlighted.
        assertEquals(Color.WHITE + Color.LTGRAY, first.getCurrentTextColor() + second.getCurrentTextColor());

        // Tapping the second row should store index 1 and finish.
        list.getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        // Memory is reset first, so index 1 and the name "Run" can only come from what the tap
        // saved.
        defaultSettings();
        SignalSettings.loadSettings(context());
        assertEquals(1, SignalSettings.getTimeIntervalInd());
        assertEquals("Run", SignalSettings.getTimeInterval().getIntervalName());
    }
}
