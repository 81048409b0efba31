/*
 * Robolectric tests of the server list screen, plus one camera-screen case. Each test seeds
 * ServerPrefs with servers built by server() before building ServerSettingsActivity, then drives
 * rows of its RecyclerView and checks the saved selection or the row background. pressAndConfirm
 * builds a new activity on every call, so each step starts from the prefs as the previous step
 * left them.
 */
package com.dormerex.cyberlib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.data_classes.ServerData;
import com.dormerex.cyberlib.R;
import com.dormerex.cyberlib.common.ServerPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsActivityTest {

    /**
     * Builds a ServerData with the given id and address; accountName is fixed to DEMO and
     * issuedName is empty, so the servers of a test differ only in id and address.
     */
    private static ServerData server(String id, String address) {
        ServerData s = new ServerData();
        s.id = id;
        s.address = address;
        s.accountName = "DEMO";
        s.issuedName = "";
        return s;
    }

    /** Presses a row's button on a fresh screen and confirms the dialog. */
    private static void pressAndConfirm(int position, int button) {
        // A fresh activity on each call means the rows are bound from the prefs as last saved, not
        // from an earlier screen's state.
        ServerSettingsActivity a = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view_servers);
        // setup() runs the lifecycle through resume, so the list is laid out; a position with no
        // bound holder would give null here and fail with a NullPointerException.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm handler posted to the main looper, so the prefs are updated
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theServerListSelectsAndDeletesAServer() {
        Context context = RuntimeEnvironment.getApplication();
        ServerPrefs prefs = new ServerPrefs(context);
        ArrayList<ServerData> servers = new ArrayList<>();
        servers.add(server("north", "north.example:8443"));
        servers.add(server("south", "south.example"));
        prefs.setServerData(servers, context);

        // Position 1 is south, the second server added, so applying it should make south the
        // selection.
        pressAndConfirm(1, R.id.button_apply);
        assertEquals("south", prefs.getServerSelection());

        // Deleting the selected server moves the selection to the first one left.
        pressAndConfirm(1, R.id.button_delete);
        assertEquals(1, prefs.getServerData(context).size());
        assertEquals("north", prefs.getServerData(context).get(0).id);
        assertEquals("north", prefs.getServerSelection());
    }

    @Test
    public void aRowReboundToAnotherServerLosesTheSelectedHighlight() {
        Context context = RuntimeEnvironment.getApplication();
        ServerPrefs prefs = new ServerPrefs(context);
        ArrayList<ServerData> servers = new ArrayList<>();
        servers.add(server("north", "north.example"));
        servers.add(server("south", "south.example"));
        prefs.setServerData(servers, context);
        // north is row 0, so that row is bound as the selected one and is expected to carry a
        // ColorDrawable background.
        prefs.setServerSelection("north");
        ServerSettingsActivity a = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view_servers);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertTrue(row.itemView.getBackground() instanceof ColorDrawable);
        // Scrolling recycles the selected row's view for another server.
        list.getAdapter().bindViewHolder(row, 1);
        // Binding the same holder to position 1 (south, not selected) must drop the highlight,
        // because a recycled holder keeps whatever background its last bind gave it.
        assertFalse(row.itemView.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void aDeniedCameraPermissionFinishesTheCameraScreen() {
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // A single CAMERA permission, denied, under request code 1888; the activity is expected to
        // finish instead of staying open without a camera.
        a.onRequestPermissionsResult(1888, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }
}
