/*
 * Reacts to Wearable messages on the path "/alarm_face_ping_mobile" by reading an action string
 * from the DataMap payload and starting or stopping WearableSenderService, using that service's
 * static isServiceStarted flag as a guard. It also keeps the static mSourceNodeId, which
 * ReceiverPhoneBattery reads as its send target. A capability change resets that id to a nearby
 * node, or to null, and stops the sender service once a nearby node is present.
 */
package com.alnenex.signalwatchface;

import android.content.Intent;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Set;

public class MobileListener extends WearableListenerService {

    /**
     * Shared static state written by both callbacks and read by ReceiverPhoneBattery; null until a
     * message arrives, and null again after a capability change with no nearby node.
     */
    public static String mSourceNodeId;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        if (messageEvent.getPath().equals("/alarm_face_ping_mobile")) {
            mSourceNodeId = messageEvent.getSourceNodeId();
            DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
            // The fallback "default" matches no case, so a payload without this key changes
            // nothing.
            String action = dataMap.getString("com.alnenex.alarmwatchface.data_action", "default");
            switch (action) {
                case "com.alnenex.alarmwatchface.start_service":
                    if (!WearableSenderService.isServiceStarted) {
                        startService(new Intent(this, WearableSenderService.class));
                    }
                    break;
                case "com.alnenex.alarmwatchface.stop_service":
                    if (WearableSenderService.isServiceStarted) {
                        stopService(new Intent(this, WearableSenderService.class));
                    }
                    break;
            }
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        super.onCapabilityChanged(capabilityInfo);

        Set<Node> connectedNodes = capabilityInfo.getNodes();
        // Cleared before the loop so it ends null when no node is nearby; with several nearby
        // nodes, the last one in the set's iteration order wins.
        mSourceNodeId = null;
        boolean connected = false;
        for (Node node : connectedNodes) {
            if (node.isNearby()) {
                mSourceNodeId = node.getId();
                connected = true;
            }
        }
        if (connected && WearableSenderService.isServiceStarted) {
            stopService(new Intent(this, WearableSenderService.class));
        }
    }
}
