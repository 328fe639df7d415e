package com.alnenex.common;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

/**
 * Sends one key and value, packed in a DataMap, as a message on a path to the other device.
 */
public class SendDataMapTask {
	private final Context context;
	private final String path;
	private final DataMap dataMap = new DataMap();

	public SendDataMapTask(Context context, String path, String key, String value) {
		this.context = context;
		this.path = path;
		dataMap.putString(key, value);
	}

	/**
	 * Without a node id, nothing is sent.
	 */
	public void sendData(String nodeId) {
		if (nodeId == null || nodeId.isEmpty()) return;
		Wearable.getMessageClient(context).sendMessage(nodeId, path, dataMap.toByteArray());
	}
}
