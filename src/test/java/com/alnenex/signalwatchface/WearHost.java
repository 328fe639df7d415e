/*
 * Helpers for tests of the project's Wearable messaging. They build message events, data maps and
 * capability info for the project's listeners to receive. A Robolectric shadow of Wearable also
 * hands out a message client that records each sendMessage in the static sent list instead of
 * sending it. Tests read that list back through lastSent. The list is static, so it is shared by
 * every test that runs in the same class loader.
 */
package com.alnenex.signalwatchface;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays Google Play services' part, which is not here: hands messages and capability changes to
 * the listeners, and records what the project sends through the message client.
 */
final class WearHost {
    /** Each message sent: node id, path and the DataMap it carried. */
    static final List<Object[]> sent = new ArrayList<>();

    private WearHost() {
    }

    /**
     * Builds an event from fixed values, with request id 0. getData serializes the DataMap anew on
     * each call.
     */
    static MessageEvent message(final String node, final String path, final DataMap data) {
        return new MessageEvent() {
            public int getRequestId() {
                return 0;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data.toByteArray();
            }

            public String getSourceNodeId() {
                return node;
            }
        };
    }

    /**
     * Takes keys and values alternately, all as strings. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static DataMap data(String... keysAndValues) {
        DataMap data = new DataMap();
        for (int ind = 0; ind < keysAndValues.length; ind += 2) data.putString(keysAndValues[ind], keysAndValues[ind + 1]);
        return data;
    }

    /**
     * Makes one node per flag, with id and display name node0, node1 and so on, nearby as the flag
     * says. The nodes sit in a HashSet, so iteration need not follow the flag order. The
     * capability's name is always signal.
     */
    static CapabilityInfo capability(final boolean... nearby) {
        final Set<Node> nodes = new HashSet<>();
        for (int ind = 0; ind < nearby.length; ind++) {
            final String id = "node" + ind;
            final boolean isNearby = nearby[ind];
            nodes.add(new Node() {
                public String getId() {
                    return id;
                }

                public String getDisplayName() {
                    return id;
                }

                public boolean isNearby() {
                    return isNearby;
                }
            });
        }
        return new CapabilityInfo() {
            public String getName() {
                return "signal";
            }

            public Set<Node> getNodes() {
                return nodes;
            }
        };
    }

    /** The last message sent, as "node path key=value". */
    static String lastSent() {
        // Throws IndexOutOfBoundsException when nothing has been sent. Only the first key the
        // DataMap yields is shown, and an empty map throws NoSuchElementException.
        Object[] message = sent.get(sent.size() - 1);
        DataMap data = (DataMap) message[2];
        String key = data.keySet().iterator().next();
        return message[0] + " " + message[1] + " " + key + "=" + data.getString(key);
    }

    /**
     * Where Robolectric applies this shadow, Wearable.getMessageClient returns the recording
     * client below.
     */
    @Implements(Wearable.class)
    public static class ShadowWearable {
        @Implementation
        protected static MessageClient getMessageClient(Context context) {
            return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
                @Override
                public Task<Integer> sendMessage(String node, String path, byte[] data) {
                    // The bytes are turned back into a DataMap so tests compare values, not bytes.
                    // The returned task is already complete with 0.
                    sent.add(new Object[]{node, path, DataMap.fromByteArray(data)});
                    return Tasks.forResult(0);
                }

                @Override
                public Task<Integer> sendMessage(String node, String path, byte[] data, MessageOptions options) {
                    return sendMessage(node, path, data);
                }

                @Override
                public Task<Void> addListener(OnMessageReceivedListener listener) {
                    return null;
                }

                @Override
                public Task<Void> addListener(OnMessageReceivedListener listener, android.net.Uri uri, int filter) {
                    return null;
                }

                @Override
                public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
                    return null;
                }
            };
        }
    }
}
