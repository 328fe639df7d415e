/*
 * On each broadcast, stores the intent's "level" extra (-1 if absent) in PhoneData, then sends the
 * packed PhoneData on "/alarm_face_send_wear" to MobileListener's last recorded node id.
 */
package com.alnenex.signalwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnenex.common.PhoneData;
import com.alnenex.common.SendDataMapTask;

public class ReceiverPhoneBattery extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PhoneData.setBatteryLevel(intent.getIntExtra("level", -1));
        new SendDataMapTask(context, "/alarm_face_send_wear", "com.alnenex.alarmwatchface.phone_data",
                PhoneData.getPackedData()).sendData(MobileListener.mSourceNodeId);
    }
}
