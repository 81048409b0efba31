/*
 * Stores accounts through KeyValuePrefs and checks them after a restart, with the keystore
 * provider removed, and for two addresses where one contains the other. Tests install the keystore
 * provider before the prefs are used; the second test removes the AndroidKeyStore provider to make
 * the store unreadable and reinstalls it in a finally block.
 */
package com.dormerex.cyberaccess.data_classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.cyberaccess.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AndroidKeyStoreStandIn;

/** The accounts and their secrets live in EncryptedSharedPreferences under the keystore's key. */
@RunWith(RobolectricTestRunner.class)
public class KeyValuePrefsTest {
    @Test
    public void storedAccountsComeBackAfterARestart() {
        AndroidKeyStoreStandIn.install();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ServerData account = new ServerData();
        account.id = "7";
        account.address = "localhost:8443";
        account.accountName = "DEMO";
        account.issuedName = "Pat Example";
        account.token = "T-1";
        // A byte array holding a negative value checks that bytes survive storage; it is compared
        // below through Arrays.toString because arrays have no value equality.
        account.ch = new byte[]{1, -2, 3};
        new KeyValuePrefs(first.get()).setServerData(new ArrayList<>(List.of(account)), first.get());
        // Destroying the first activity before building the second plays the part of a restart.
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<ServerData> back = new KeyValuePrefs(again).getServerData(again);
        assertEquals(1, back.size());
        ServerData server = back.get(0);
        assertEquals("7 localhost:8443 DEMO Pat Example T-1", String.join(" ", server.id, server.address,
                server.accountName, server.issuedName, server.token));
        assertEquals(Arrays.toString(account.ch), Arrays.toString(server.ch));
    }

    @Test
    public void aStoreThatCannotBeDecryptedFindsNoServerAndStillRemovesOne() {
        Context context = RuntimeEnvironment.getApplication();
        KeyValuePrefs prefs = new KeyValuePrefs(context);
        ItemData door = new ItemData();
        door.id = "W1A2B3C4D";
        door.type = "door";
        door.server = "localhost:8443";
        door.account = "DEMO";
        door.user = "Pat Example";
        new SQLItems(context).addDoor(door, context);
        // Clears the static in-memory server list so the lookup goes to storage, which holds no
        // account here: the door is stored but no ServerData is.
        MainActivity.serverDataSavedOnRAM = null;
        assertNull(prefs.getSpecificServer(door, context));

        // With the provider gone the encrypted prefs cannot be read; each lookup below must return
        // null rather than throw.
        Security.removeProvider("AndroidKeyStore");
        try {
            prefs.setServerSelection("localhost:8443,DEMO,Pat Example");
            assertNull(prefs.getCurrentServer(context));
            assertNull(prefs.getCurrentServer("localhost:8443", "DEMO", "Pat Example", context));
            // Even with the store unreadable, the removal must still delete the account's door
            // from SQLItems, as the assertion after the finally block checks.
            prefs.removeServer("localhost:8443", "DEMO", "Pat Example", context);
        } finally {
            // Reinstalled in finally so that a failed assertion does not leave later tests without
            // the provider.
            AndroidKeyStoreStandIn.install();
        }
        assertNull(new SQLItems(context).getItem("W1A2B3C4D", context));
    }

    @Test
    public void eachServerKeepsItsOwnVersionWhenOneAddressContainsTheOther() {
        KeyValuePrefs prefs = new KeyValuePrefs(RuntimeEnvironment.getApplication());
        // The second address is a suffix of the first and is written last; each read must still
        // return its own version.
        prefs.setServerVersion("a.example.com:8443", "9.6.0");
        prefs.setServerVersion("example.com:8443", "9.5.0");
        assertEquals("9.5.0", prefs.getServerVersion("example.com:8443"));
        assertEquals("9.6.0", prefs.getServerVersion("a.example.com:8443"));
    }
}
