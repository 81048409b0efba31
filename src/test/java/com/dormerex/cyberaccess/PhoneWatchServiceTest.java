/*
 * Checks that PhoneWatchService answers the watch's "/settings" message. Any other text puts
 * nothing on the Data Layer. "Update_Settings" makes it publish "/watchData" holding the
 * communicator serial and every stored account. The payload is Base64 text in lines: a marker
 * line, the serial, then the accounts as JSON objects. WearableStandIn carries both the message
 * and the data item.
 */
package com.dormerex.cyberaccess;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dormerex.common.data_classes.ServerData;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.AndroidKeyStoreStandIn;
import standin.WearableStandIn;

/** The paired watch asks for the settings and reads them from the Data Layer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearableStandIn.class)
public class PhoneWatchServiceTest {
    /**
     * Builds an account whose id joins name and address with "@", so the two accounts stay
     * distinct.
     */
    private static ServerData account(String address, String name, String user, String token, byte[] ch) {
        ServerData server = new ServerData();
        server.id = name + "@" + address;
        server.address = address;
        server.accountName = name;
        server.issuedName = user;
        server.token = token;
        server.ch = ch;
        return server;
    }

    @Test
    public void watchMessageGetsTheStoredAccounts() throws Exception {
        AndroidKeyStoreStandIn.install();
        Context app = RuntimeEnvironment.getApplication();
        KeyValuePrefs prefs = new KeyValuePrefs(app);
        prefs.setCommunicatorSerial("c0A1B2C3D");
        prefs.setServerData(new ArrayList<>(List.of(
                account("localhost:8443", "DEMO", "Pat Example", "T-1", new byte[]{1, -2, 3}),
                account("localhost:9443", "LAB", "Sam Sample", "T-2", new byte[]{4}))), app);

        WearableStandIn.sendMessage("/settings", Base64.getEncoder().encode("Hello".getBytes(UTF_8)));
        // "Hello" is not a settings request, so no data item is written.
        assertNull(WearableStandIn.watchItem("/watchData"));

        WearableStandIn.sendMessage("/settings", Base64.getEncoder().encode("Update_Settings".getBytes(UTF_8)));
        byte[] payload = WearableStandIn.watchItem("/watchData").getByteArray("com.dormerex.cyberaccesswatch");
        // The payload is Base64-decoded into lines: marker, serial, then accounts.
        String[] lines = new String(Base64.getDecoder().decode(payload), UTF_8).split("\n");
        assertTrue(lines[0], lines[0].endsWith("_New_Settings"));
        assertEquals("c0A1B2C3D", lines[1]);
        // The accounts line's last character is dropped, and the rest is wrapped in brackets so it
        // parses as one JSON array.
        JSONArray servers = new JSONArray("[" + lines[2].substring(0, lines[2].length() - 1) + "]");
        assertEquals(2, servers.length());
        JSONObject first = servers.getJSONObject(0);
        // The ch bytes come through as signed decimals in brackets, so byte -2 stays "-2".
        assertEquals("localhost:8443 DEMO Pat Example T-1 [1, -2, 3]", first.getString("address") + " " + first.getString("accountName")
                + " " + first.getString("issuedName") + " " + first.getString("token") + " " + first.getString("ch"));
        assertEquals("LAB", servers.getJSONObject(1).getString("accountName"));
    }
}
