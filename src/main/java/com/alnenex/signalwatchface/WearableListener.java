/*
 * Watch-side listener for phone messages and for changes in phone connection. A message on the
 * send path records its sender, unpacks a DataMap, applies any phone data and settings strings,
 * saves settings if those applied, and broadcasts a local refresh if anything changed. A
 * capability change picks a nearby node as the target. If one is found and phone data display is
 * on, it pings that node. Otherwise it turns phone data display off and broadcasts a refresh. Both
 * callbacks write the shared static node id.
 */
package com.alnenex.signalwatchface;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.alnenex.common.PhoneData;
import com.alnenex.common.SendDataMapTask;
import com.alnenex.common.SignalSettings;

import java.util.Set;

public class WearableListener extends WearableListenerService {

    /**
     * Static and public, so it is shared with other code in the process; the last callback to run
     * sets it, and it is null after a capability change with no nearby node.
     */
    public static String mSourceNodeId;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        // Messages on any other path are ignored entirely.
        if (messageEvent.getPath().equals("/alarm_face_send_wear")) {
            mSourceNodeId = messageEvent.getSourceNodeId();

            boolean dataUpdated = false;

            DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());

            if (dataMap.containsKey("com.alnenex.alarmwatchface.phone_data") &&
                    PhoneData.fillDataFromString(dataMap.getString("com.alnenex.alarmwatchface.phone_data"))) {
                dataUpdated = true;
            }

            if (dataMap.containsKey("com.alnenex.alarmwatchface.settingsKey") &&
                    SignalSettings.fillSettingsFromString(dataMap.getString("com.alnenex.alarmwatchface.settingsKey"))) {
                // Settings are persisted only when the incoming string was accepted by the parser.
                SignalSettings.saveSettings(this);
                dataUpdated = true;
            }

            // Sends Broadcast to the WatchFace/Config
            if (dataUpdated) {
                LocalBroadcastManager
                        .getInstance(this)
                        .sendBroadcast(new Intent("com.alnenex.alarmwatchface.refresh"));
            }
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);

        Set<Node> connectedNodes = capabilityInfo.getNodes();
        // Cleared before the loop so it stays null when no node is nearby; if several are nearby,
        // the last one iterated wins.
        mSourceNodeId = null;
        boolean peerConnected = false;
        for (Node peer : connectedNodes) {
            if (peer.isNearby()) {
                mSourceNodeId = peer.getId();
                peerConnected = true;
            }
        }

        // If a peer is connected request data from phone else update screen
        if (peerConnected) {
            // Reloads settings so the isShowPhoneData check reflects the saved state.
            SignalSettings.loadSettings(this);

            if (SignalSettings.isShowPhoneData()) {
                new SendDataMapTask(this, "/alarm_face_ping_mobile", "com.alnenex.alarmwatchface.data_action",
                        "com.alnenex.alarmwatchface.start_service").sendData(mSourceNodeId);
            }
        } else {
            // Phone data display is switched off here but saveSettings is not called.
            SignalSettings.setShowPhoneData(false);

            LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(new Intent("com.alnenex.alarmwatchface.refresh"));
        }
    }
}
