package com.alnenex.signalwatchface;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Runs on the phone while the watch face shows phone data: each battery broadcast, the sticky one
 * at once, goes to the watch through ReceiverPhoneBattery.
 */
public class WearableSenderService extends Service {

    public static boolean isServiceStarted = false;

    private final ReceiverPhoneBattery mBatteryReceiver = new ReceiverPhoneBattery();

    @Override
    public void onCreate() {
        super.onCreate();
        isServiceStarted = true;
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBatteryReceiver);
        isServiceStarted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
