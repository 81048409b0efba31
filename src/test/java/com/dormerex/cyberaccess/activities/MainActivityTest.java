/*
 * Drives MainActivity through AppHost against a local server: registration links given at launch
 * or as a new intent, pull-to-refresh, a refused link, the menu and the settings screen.
 * startServer gives each test its own freshly started server and stopServer closes it, so account
 * data that one test edits is not seen by the next.
 */
package com.dormerex.cyberaccess.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

/** MainActivity's jobs, started as the manifest starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHost host;

    @Before
    public void startServer() throws Exception {
        // Port 0 rather than StartApp's fixed default; the links are built from server.address(),
        // so no test needs to know the port.
        host = new AppHost(0);
    }

    @After
    public void stopServer() {
        host.close();
    }

    private String link() {
        // Person 1001 of account DEMO; the name Pat Example that the tests expect in the selection
        // comes from the server's data.
        return host.registrationLink("DEMO", "1001", "K7QX2M9P");
    }

    @Test
    public void registrationLinkAddsTheAccountAndShowsItsDoors() {
        // The link is the intent MainActivity starts with, as when a tapped link launches the app.
        MainActivity main = host.launch(AppHost.link(link()));

        assertEquals(host.server.address() + ",DEMO,Pat Example", new KeyValuePrefs(main).getServerSelection());
        // A door can land in either list, so the check looks at both lists together.
        String shown = host.visibleRows() + " " + host.otherRows();
        for (String door : new String[]{"Front entrance", "Server room", "Key box", "Storage padlock"}) {
            assertTrue(door + " in " + shown, shown.contains(door));
        }
    }

    @Test
    public void aSecondAccountsLinkKeepsTheFirstAccountsDoors() {
        // A second account on the same server: person 1001 of the same name, with a door of its own.
        JsonObject other = host.server.account("DEMO").deepCopy();
        // In the copy, the entry of door W1A2B3C4D moves to key W0F0F0F0F, so OTHER has a door
        // that DEMO lacks while DEMO still keeps W1A2B3C4D.
        other.getAsJsonObject("doors").add("W0F0F0F0F", other.getAsJsonObject("doors").remove("W1A2B3C4D"));
        other.getAsJsonObject("persons").getAsJsonObject("1001").add("doors", JsonParser.parseString("[\"W0F0F0F0F\"]"));
        host.server.data.getAsJsonObject("accounts").add("OTHER", other);
        MainActivity main = host.launch(AppHost.link(link()));
        // The second link reaches the running activity as a new intent; the asserts then require
        // the first account's door to stay stored under DEMO.
        host.open(host.registrationLink("OTHER", "1001", "K7QX2M9P"));

        try (SQLItems items = new SQLItems(main)) {
            assertEquals("DEMO", items.getItem("W1A2B3C4D", main).account);
            assertEquals("OTHER", items.getItem("W0F0F0F0F", main).account);
        }
    }

    @Test
    public void pullToRefreshSyncsAgain() throws Exception {
        MainActivity main = host.launch();
        host.open(link());
        try (SQLItems items = new SQLItems(main)) {
            // Emptying doors and locks lets the later check tell that the refresh stored them
            // again, rather than finding them left over from the first sync.
            items.removeAllDoors(main);
            items.removeAllLocks(main);
            assertTrue(items.getDoors(main).isEmpty());

            long t = SystemClock.uptimeMillis();
            // A drag from y 10 down to 1200 in steps of 20 (60 moves) pulls far enough for the
            // layout to start refreshing, which the next assert checks.
            main.refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
            for (int y = 20; y <= 1200; y += 20) {
                main.refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
            }
            main.refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1200, 0));
            assertTrue(main.refresh.isRefreshing());
            // The layout calls its listener when the spinner's animation ends, which only drawing
            // reports; Robolectric does not draw, so the end is reported here.
            Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            animationEnd.setAccessible(true);
            for (int i = 0; i < main.refresh.getChildCount(); i++) {
                if (main.refresh.getChildAt(i).getAnimation() != null) {
                    animationEnd.invoke(main.refresh.getChildAt(i));
                }
            }
            // Runs the main looper until the WorkerThread waits again, so the sync started by the
            // refresh has finished before the doors are read.
            host.settle();

            assertFalse(items.getDoors(main).isEmpty());
        }
        // The spinner is cleared from the WorkerThread, and the sync runs on to the locks.
        assertFalse(main.refresh.isRefreshing());
        // No toast was collected at any point during launch, the link or the refresh.
        assertTrue(host.toasts.isEmpty());
        String shown = host.visibleRows() + " " + host.otherRows();
        assertTrue(shown, shown.contains("Front entrance") && shown.contains("Storage padlock"));
    }

    @Test
    public void linkWithNoServerHostIsRefused() {
        MainActivity main = host.launch();
        // Leaves s= with an empty value and the rest of the link unchanged.
        host.open(link().replace("s=" + host.server.address(), "s="));

        // The last toast that settle collected must be the refusal, and the selection stays null
        // because nothing was stored.
        assertEquals(main.getString(R.string.invalid_registration_link), host.toasts.get(host.toasts.size() - 1));
        assertNull(new KeyValuePrefs(main).getServerSelection());
    }

    @Test
    public void menuOpensEachScreen() {
        MainActivity main = host.launch();
        int[] items = {R.id.menu_settings, R.id.menu_tech_support, R.id.menu_help};
        List<Class<? extends Activity>> screens = List.of(SettingsActivity.class, TechSupportActivity.class, HelpMenuActivity.class);
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            // Building each started screen with its own intent checks that it accepts that intent
            // without finishing at once.
            Activity screen = Robolectric.buildActivity(screens.get(i), started).setup().get();
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void settingsChangedAreSavedByTheBackButton() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat notify = settings.findViewById(R.id.send_notification);
        // Flips whatever state is stored, so the test works whatever default the switch has.
        boolean changed = !notify.isChecked();
        notify.setChecked(changed);
        settings.onBackPressed(); // how a device below Android 13 hands the activity its back button
        assertEquals(changed, new KeyValuePrefs(settings).getSendNotification());
    }
}
