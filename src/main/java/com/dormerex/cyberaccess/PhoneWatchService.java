/*
 * Listens on the phone for Wear OS events and answers a watch's settings request by publishing the
 * stored server list as a data item. A message whose Base64-decoded text starts with
 * Update_Settings makes onMessageReceived get the data client and call sendSettingsData. That
 * method builds a text payload of a timestamp line, the communicator serial and one JSON-style
 * object per stored server, then Base64-encodes it under a fixed path and key. Data and capability
 * changes are only logged.
 */
package com.dormerex.cyberaccess;

import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;

import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

public class PhoneWatchService extends WearableListenerService {
    /**
     * The watch side has to read this exact path and key to find the settings.
     */
    private static final String WATCH_PATH = "/watchData";
    private static final String WATCH_KEY = "com.dormerex.cyberaccesswatch";
    /**
     * Assigned in onMessageReceived before sendSettingsData uses it, so sendSettingsData relies on
     * being called from there.
     */
    private DataClient dataClient;

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // Loop through the data items.
        for (DataEvent dataEvent : dataEventBuffer) {

            if (dataEvent.getType() == DataEvent.TYPE_DELETED) {
                SupportLog.log("DataItem deleted: " + dataEvent.getDataItem().getUri());
            } else if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                SupportLog.log("DataItem changed: " + dataEvent.getDataItem().getUri());
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        dataClient = Wearable.getDataClient(this);
        byte[] messageData = messageEvent.getData();
        // Incoming messages must be Base64; Base64.getDecoder throws IllegalArgumentException for
        // anything else, and the decoded bytes become text in the platform default charset.
        String messageText = new String(Base64.getDecoder().decode(messageData));

        if (messageText.startsWith("Update_Settings")) {
            SupportLog.log("msg received: " + messageEvent);
            sendSettingsData();
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        SupportLog.log("Phone capability changed: " + capabilityInfo.getName());
    }

    private void sendSettingsData() {
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(WATCH_PATH);
        KeyValuePrefs keyValuePrefs = new KeyValuePrefs(this);
        ArrayList<ServerData> flashAccessServers = keyValuePrefs.getServerData(this);
        StringBuilder sb = new StringBuilder();

        // The current local time on the first line makes each payload differ from the previous
        // one.
        sb.append(LocalDateTime.now().toString()).append("_New_Settings\n");
        sb.append(keyValuePrefs.getCommunicatorSerial()).append("\n");

        if (flashAccessServers == null || flashAccessServers.isEmpty()) {
            SupportLog.log("No servers currently exist");
        } else {
            for (ServerData server : flashAccessServers) {
                // Each server becomes one object followed by a comma, so the list ends with a
                // trailing comma and has no enclosing brackets; ch is written as Arrays.toString
                // text inside quotes, not as a JSON array.
                sb.append("{\"id\":" + JSONObject.quote(server.id) + ",\"address\":" + JSONObject.quote(server.address) +
                        ",\"accountName\":" + JSONObject.quote(server.accountName) + ",\"issuedName\":" + JSONObject.quote(server.issuedName) +
                        ",\"token\":" + JSONObject.quote(server.token) + ",\"ch\":\"" + Arrays.toString(server.ch) +
                        "\",\"last_sync\":\"" + server.last_sync + "\",\"last_sync_mono\":\"" + server.last_sync_mono + "\"},");
            }

        }

        byte[] encodedSettings = Base64.getEncoder().encode(sb.toString().getBytes());
        putDataMapRequest.getDataMap().putByteArray(WATCH_KEY, encodedSettings);

        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
        // Urgent requests are synced to the watch right away instead of waiting for batching.
        putDataRequest.setUrgent();

        //sending new settings to watch as DataItem.
        dataClient.putDataItem(putDataRequest);
        // putDataItem runs asynchronously, so this log does not confirm that the watch received
        // the data.
        SupportLog.log("Sent updated settings data");
    }
}
