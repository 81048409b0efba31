/*
 * Binds NonAccessibleDoorsAdapter into a RecyclerView inside a plain Activity and checks what the
 * rows show and what a tap does. showList builds the list with two lock items and idles the main
 * looper so view holders exist. Tests replace the items through updateDoorList, idle again and
 * click a row's item view.
 */
package com.dormerex.cyberaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListScanHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Rows of the out-of-range list, bound by the adapter in a RecyclerView. */
@RunWith(RobolectricTestRunner.class)
public class NonAccessibleDoorsAdapterTest {
    private RecyclerView list;
    private NonAccessibleDoorsAdapter adapter;

    /**
     * A lock item with credential type B and no server, enough for the adapter to bind a row.
     */
    private static ItemData flashBox(String id, String name) {
        ItemData item = new ItemData();
        item.id = id;
        item.publicName = name;
        item.type = "lock";
        item.credTypes = "B";
        return item;
    }

    @Before
    public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // I18N gets the activity's resources before any row is bound.
        I18N.init(activity.getResources());
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new NonAccessibleDoorsAdapter(new ArrayList<>(List.of(flashBox("e21000000002", "Bravo box"), flashBox("e21000000001", "Alpha box"))));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Until the looper is idled no layout has run, and findViewHolderForAdapterPosition would
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void endScan() {
        // A tap can start a scan; resetting this static flag after each test keeps one test's scan
        // from carrying into the next, since static state outlives the test instance.
        ItemListScanHelper.running = false;
    }

    @Test
    public void aFlashBoxRowShowsNoSignalStrength() {
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lblRssi).getVisibility());
    }

    @Test
    public void aTapAfterTheListChangedOpensTheTappedRowsItem() {
        // Alpha box is first in the new list, yet the tap at position 1 is expected to open it, so
        // the rows are not in the order they are passed in and the test checks that a tap follows
        // the row shown.
        adapter.updateDoorList(new ArrayList<>(List.of(flashBox("e21000000001", "Alpha box"), flashBox("e21000000000", "Aardvark box"), flashBox("e21000000002", "Bravo box"))));
        shadowOf(Looper.getMainLooper()).idle();
        // Bluetooth is turned on before the click so the tap reaches the LE scan that the last
        // assertion reads.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Trying to open Alpha box", ShadowToast.getTextOfLatestToast());
        // The expected filter name is FBX_ followed by the item id without its leading e.
        assertEquals("FBX_21000000001", shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getActiveScans().get(0).scanFilters().get(0).getDeviceName());
    }

    @Test
    public void aRowStoredWithNoTypeOpensItsSettings() {
        ItemData door = flashBox("W0F0F0F0F", "Old door");
        door.type = null; // a row stored before the table had its type column
        // The row is also stored in SQLItems, so the tap finds it in the database with its type
        // still null.
        try (SQLItems items = new SQLItems(list.getContext())) {
            items.addDoor(door, list.getContext());
        }
        adapter.updateDoorList(new ArrayList<>(List.of(door)));
        shadowOf(Looper.getMainLooper()).idle();

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap on a row with no type answers with a popup window.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
