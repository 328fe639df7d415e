/*
 * Checks the messages between watch and phone, with Wearable replaced by WearHost.ShadowWearable,
 * whose sent list and lastSent() the assertions read. Each test starts from default settings, an
 * empty sent list, an unknown battery level and no remembered node ids. Local refresh broadcasts
 * are counted by the receiver registered in setUp. The tests cover the face pinging the phone on
 * visibility changes, a phone message filling PhoneData and settings, capability changes on both
 * sides, and the phone's battery stream while the watch asks for it.
 */
package com.alnenex.signalwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.alnenex.common.PhoneData;
import com.alnenex.common.SignalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import static com.alnenex.signalwatchface.FaceHost.*;
import static com.alnenex.signalwatchface.WearHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What travels between the watch and the phone, with messages handed in as Play services would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearHost.ShadowWearable.class, instrumentedPackages = "com.google.android.gms.wearable.Wearable")
public class ListenersTest {
    /**
     * JUnit makes a new instance for each test, so the count starts at 0 every time.
     */
    private int refreshes;

    @Before
    public void setUp() {
        // reset drops the LocalBroadcastManager instance. The refresh receiver must be registered
        // after it, or the receiver would sit on a manager that later lookups no longer return.
        reset();
        sent.clear();
        PhoneData.setBatteryLevel(-1);
        // These are static, so without clearing them values from an earlier test in the same run
        // would carry over.
        WearableListener.mSourceNodeId = null;
        MobileListener.mSourceNodeId = null;
        WearableSenderService.isServiceStarted = false;
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes++;
            }
        }, new IntentFilter("com.alnenex.alarmwatchface.refresh"));
    }

    @Test
    public void showingAndHidingTheFacePingsThePhone() {
        WearableListener.mSourceNodeId = "phone";
        CanvasWatchFaceService.Engine engine = start(true);
        // With a phone node known, showing the face sends start_service to it and hiding it sends
        // stop_service.
        assertEquals("phone /alarm_face_ping_mobile com.alnenex.alarmwatchface.data_action=com.alnenex.alarmwatchface.start_service", lastSent());
        engine.onVisibilityChanged(false);
        assertEquals("phone /alarm_face_ping_mobile com.alnenex.alarmwatchface.data_action=com.alnenex.alarmwatchface.stop_service", lastSent());
    }

    @Test
    public void phoneMessageFillsPhoneDataAndSettingsAndRefreshesTheFace() {
        CanvasWatchFaceService.Engine engine = start(true);
        WearableListener listener = Robolectric.buildService(WearableListener.class).create().get();
        // One message carries both keys: the battery text "57" and a packed settings string whose
        // field 0 is Digital.
        listener.onMessageReceived(message("phone", "/alarm_face_send_wear", data(
                "com.alnenex.alarmwatchface.phone_data", "57",
                "com.alnenex.alarmwatchface.settingsKey", settings(0, "Digital"))));
        idle();
        assertEquals("phone", WearableListener.mSourceNodeId);
        assertEquals(57, PhoneData.getBatteryLevel());
        assertEquals(1, refreshes);
        assertEquals(SignalSettings.WatchFaceMode.Digital, mode(engine));
        // Defaults are put back in memory first, so the Digital read after loadSettings can only
        // come from what the listener saved.
        defaultSettings();
        SignalSettings.loadSettings(context());
        assertEquals(SignalSettings.WatchFaceMode.Digital, SignalSettings.getWatchFaceMode());   // saved

        // "full" fails PhoneData's parse and "Analog;broken" has only 2 parts. Battery, mode and
        // the refresh count all stay as they were.
        listener.onMessageReceived(message("phone", "/alarm_face_send_wear", data(
                "com.alnenex.alarmwatchface.phone_data", "full",
                "com.alnenex.alarmwatchface.settingsKey", "Analog;broken")));
        idle();
        assertEquals(57, PhoneData.getBatteryLevel());
        assertEquals(SignalSettings.WatchFaceMode.Digital, SignalSettings.getWatchFaceMode());
        assertEquals(1, refreshes);
    }

    @Test
    public void watchCapabilityChangePingsANearbyPhoneOrHidesPhoneData() {
        WearableListener listener = Robolectric.buildService(WearableListener.class).create().get();
        // Per the asserts, the first change sends start_service to node1. The second clears the
        // remembered node, turns phone data off and refreshes the face once.
        listener.onCapabilityChanged(capability(false, true));
        assertEquals("node1 /alarm_face_ping_mobile com.alnenex.alarmwatchface.data_action=com.alnenex.alarmwatchface.start_service", lastSent());

        listener.onCapabilityChanged(capability(false));
        idle();
        assertNull(WearableListener.mSourceNodeId);
        assertFalse(SignalSettings.isShowPhoneData());
        assertEquals(1, refreshes);
    }

    @Test
    public void phoneSendsItsBatteryWhileTheWatchAsks() {
        // Sent as sticky before the service exists, so registerReceiver in onCreate gets level 77
        // at once with no further broadcast.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 77));
        MobileListener listener = Robolectric.buildService(MobileListener.class).create().get();
        listener.onMessageReceived(message("watch", "/alarm_face_ping_mobile",
                data("com.alnenex.alarmwatchface.data_action", "com.alnenex.alarmwatchface.start_service")));
        // The listener does not send the battery itself; it starts WearableSenderService, built
        // next from the recorded intent.
        Intent started = shadowOf(context()).getNextStartedService();
        assertEquals(WearableSenderService.class.getName(), started.getComponent().getClassName());

        ServiceController<WearableSenderService> sender = Robolectric.buildService(WearableSenderService.class, started).create();
        idle();
        assertTrue(WearableSenderService.isServiceStarted);
        assertEquals(77, PhoneData.getBatteryLevel());
        assertEquals("watch /alarm_face_send_wear com.alnenex.alarmwatchface.phone_data=77", lastSent());
        // Each later battery broadcast goes on to the watch, so the newest message carries 76.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76));
        idle();
        assertEquals("watch /alarm_face_send_wear com.alnenex.alarmwatchface.phone_data=76", lastSent());

        listener.onMessageReceived(message("watch", "/alarm_face_ping_mobile",
                data("com.alnenex.alarmwatchface.data_action", "com.alnenex.alarmwatchface.stop_service")));
        // Robolectric only records stopService. The test destroys the service itself, which
        // unregisters the receiver and clears the flag.
        assertEquals(WearableSenderService.class.getName(), shadowOf(context()).getNextStoppedService().getComponent().getClassName());
        sender.destroy();
        assertFalse(WearableSenderService.isServiceStarted);

        sender = Robolectric.buildService(WearableSenderService.class).create();
        // With a service running again, this phone-side change stores node0 and stops the service.
        listener.onCapabilityChanged(capability(true));
        assertEquals("node0", MobileListener.mSourceNodeId);
        assertNotNull(shadowOf(context()).getNextStoppedService());
        // Destroyed so its battery receiver does not outlive the test.
        sender.destroy();
    }
}
