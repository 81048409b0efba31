/*
 * Checks how MainActivity moves a stored door between its in-range and other lists as beacon scans
 * come in, and that door-found notifications each carry their own door. Setup installs the
 * keystore and beacon hooks before the activity is built, stores one door of the selected account
 * and resumes the activity so the door shows among the other doors. Each test then feeds scans
 * through scan() and reads the laid-out lists through shown().
 */
package com.dormerex.cyberaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.helper_classes.BeaconHelper;
import com.dormerex.common.helper_classes.NotificationHelper;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.AndroidKeyStoreStandIn;
import standin.BeaconStandIn;
import standin.BeaconStandIn.InReach;

/** The beacon scan MainActivity starts moves the doors of the selected account by their beacons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBeaconTest {
    /**
     * The region's first identifier, so every beacon a test sends carries the UUID of the region
     * the app scans.
     */
    private static final String UUID = BeaconHelper.region.getId1().toString();
    private ActivityController<MainActivity> controller;

    /** A door of the selected account as a sync stores it, and the main screen showing it. */
    @Before
    public void startWithAStoredDoor() {
        AndroidKeyStoreStandIn.install();
        // Installed before the activity is built, so the scan that MainActivity starts goes
        // through it.
        BeaconStandIn.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The selection names the same server, account and user that the door below is stored
        // under.
        new KeyValuePrefs(main).setServerSelection("localhost:8443,DEMO,Pat Example");
        ItemData door = new ItemData();
        door.id = "W1A2B3C4D";
        door.publicName = "Front entrance";
        door.type = "door";
        door.credTypes = "BNH";
        door.server = "localhost:8443";
        door.account = "DEMO";
        door.user = "Pat Example";
        try (SQLItems items = new SQLItems(main)) {
            items.addDoor(door, main);
        }
        // Pausing and resuming makes the activity list the door stored after setup(); the
        // assertion that follows fails if it is still missing.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Front entrance"), shown(R.id.other_doors_list));
    }

    /** The titles of a list's rows as the laid-out list shows them. */
    private List<String> shown(int listId) {
        RecyclerView list = controller.get().findViewById(listId);
        // Without a measure and layout the RecyclerView has no children; 1080 wide and at most
        // 4000 high leaves room for every row these tests store, so the child count equals the
        // rows shown.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.lblTitle)).getText().toString());
        }
        return names;
    }

    private void scan(InReach... beacons) {
        BeaconStandIn.scan(controller.get(), beacons);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void beaconOfAStoredDoorPutsItInRange() {
        // The two numbers after the UUID hold the same hex digits as the door id W1A2B3C4D after
        // its letter; the last value is the one the next test raises to 60.0 to move the beacon
        // too far away.
        scan(new InReach(UUID, 0x1A2B, 0x3C4D, 2.0));

        assertEquals(List.of("Front entrance"), shown(R.id.visible_doors_list));
        assertEquals(List.of(), shown(R.id.other_doors_list));
    }

    @Test
    public void doorLeavesWhenItsBeaconIsTooFarOrGone() {
        // Neither beacon brings the door into range: the first differs from the door's numbers in
        // its last digit, and the second matches but at 60.0.
        scan(new InReach(UUID, 0x1A2B, 0x3C4E, 2.0), new InReach(UUID, 0x1A2B, 0x3C4D, 60.0));
        assertEquals(List.of(), shown(R.id.visible_doors_list));

        scan(new InReach(UUID, 0x1A2B, 0x3C4D, 2.0));
        // An empty scan means the beacon is gone, so the door the previous scan put in range drops
        // back to the other list.
        scan();
        assertEquals(List.of(), shown(R.id.visible_doors_list));
        assertEquals(List.of("Front entrance"), shown(R.id.other_doors_list));
    }

    @Test
    public void aDoorStoredWithAnAliasIsListedByIt() {
        MainActivity main = controller.get();
        try (SQLItems items = new SQLItems(main)) {
            // The stored door is read back, given a new id and an alias, and stored again, so two
            // rows exist; the new one is listed by its alias, not by the public name it keeps.
            ItemData door = items.getItem("W1A2B3C4D", main);
            door.id = "W00000001";
            door.alias = "Side door";
            items.addDoor(door, main);
        }
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Front entrance", "Side door"), shown(R.id.other_doors_list));
    }

    @Test
    public void eachDoorFoundNotificationOpensItsOwnDoor() {
        MainActivity main = controller.get();
        // Ids 1 and 3 give notification ids 1 and 3 and door ids W00000001 and W00000003; each
        // notification's own content intent is read below, so two notifications sharing one
        // intent's extras would fail.
        for (int id : new int[] {1, 3})
            NotificationHelper.sendItemFoundNotification("Door found", "", "Door " + id, id, "W0000000" + id, main, false, new Intent(main, MainActivity.class));
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        for (int id : new int[] {1, 3})
            assertEquals("W0000000" + id, shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent().getStringExtra("door_id"));
    }
}
