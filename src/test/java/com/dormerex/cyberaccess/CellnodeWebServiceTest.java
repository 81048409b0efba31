/*
 * Runs the app's server calls against StandInServer: device registration, a full data sync through
 * WorkerThread, the loss of an account once its token is replaced, background syncing by
 * BackgroundServerService, and PIN setup and checks. Each test gets a freshly started server and
 * reads the expected values from its "DEMO" account JSON. registerAndSync stores a registered
 * ServerData in KeyValuePrefs the way the app does, then sends GET_DOORS. The sync tests then
 * compare the SQL stores and prefs against that account JSON.
 */
package com.dormerex.cyberaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dormerex.common.AppEvent;
import com.dormerex.common.AppEventType;
import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.CyberAccessSettings;
import com.dormerex.common.data_classes.IssueResult;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.LockData;
import com.dormerex.common.data_classes.SQLHolidays;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.SQLSchedules;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.activities.MainActivity;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.AndroidKeyStoreStandIn;
import standin.StandInServer;
import standin.StandInTrust;

/** The app's server calls against the stand-in web server (stubs/standin). */
@RunWith(RobolectricTestRunner.class)
public class CellnodeWebServiceTest {
    /**
     * The communicator serial sent with every registration. Another serial registering the same
     * person replaces this one.
     */
    private static final String SERIAL = "c1A2B3C4D";
    private StandInServer server;
    private JsonObject account;

    @Before
    public void startServer() throws Exception {
        // No main screen: one left by another test class in this JVM would get this test's UI work.
        MainActivity.mainActivity = null;
        // The trust and keystore installs come before the server starts and before any prefs are
        // written.
        StandInTrust.install();
        AndroidKeyStoreStandIn.install();
        I18N.init(RuntimeEnvironment.getApplication().getResources());
        server = StandInServer.start(0);
        account = server.account("DEMO");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Reads a person's registration secret from the account JSON, keyed by person id.
     */
    private String secret(String personId) {
        return account.getAsJsonObject("persons").getAsJsonObject(personId).get("secret").getAsString();
    }

    @Test
    public void registersOnlyWithTheLinksSecret() {
        CellnodeWebService web = new CellnodeWebService("DEMO", server.address(), SERIAL);
        IssueResult issued = web.issueDevice(1002, secret("1002"));
        assertEquals("Sam Sample", issued.user);
        // The challenge text comes back as the bytes the door readers' MAC is keyed with.
        assertArrayEquals(server.devices.get(issued.authToken).challenge, issued.secret);

        // Person 1002 with person 1001's secret is refused with 404.
        ServerHttpEx refused = assertThrows(ServerHttpEx.class, () -> web.issueDevice(1002, secret("1001")));
        assertEquals(404, refused.status);
    }

    /** Registers person 1001 the way the app keeps an issued account, then syncs as pull-to-refresh does. */
    private WorkerThread registerAndSync(Context context, KeyValuePrefs prefs) {
        prefs.setCommunicatorSerial(SERIAL);
        IssueResult issued = new CellnodeWebService("DEMO", server.address(), SERIAL).issueDevice(1001, secret("1001"));
        ServerData sd = new ServerData();
        sd.id = "1001";
        sd.accountName = "DEMO";
        sd.address = server.address();
        sd.issuedName = issued.user;
        sd.token = issued.authToken;
        sd.ch = issued.secret;
        prefs.setServerData(new ArrayList<>(List.of(sd)), context);
        prefs.setServerSelection(sd.address + ",DEMO," + sd.issuedName);
        WorkerThread worker = new WorkerThread(prefs, new Handler(Looper.getMainLooper()), context);
        worker.HandleAppEvent(new AppEvent(AppEventType.GET_DOORS));
        return worker;
    }

    @Test
    public void syncStoresTheDataFilesDoorsSchedulesHolidaysAndLocks() {
        Context context = RuntimeEnvironment.getApplication();
        KeyValuePrefs prefs = new KeyValuePrefs(context);
        registerAndSync(context, prefs);
        String address = server.address();

        // Each door and the lock L74001234 are compared field by field with the account JSON after
        // the one sync.
        JsonObject doors = account.getAsJsonObject("doors"), lock = account.getAsJsonObject("locks").getAsJsonObject("L74001234");
        try (SQLItems items = new SQLItems(context)) {
            for (String id : doors.keySet()) {
                ItemData door = items.getItem(id, context);
                assertEquals(doors.getAsJsonObject(id).get("name").getAsString(), door.publicName);
                assertEquals("door", door.type);
                assertEquals(doors.getAsJsonObject(id).get("itemId").getAsInt(), door.itemId);
            }
            ItemData item = items.getItem("L74001234", context);
            assertEquals("lock", item.type);
            assertEquals(lock.get("name").getAsString(), item.publicName);
        }
        try (SQLSchedules schedules = new SQLSchedules(context)) {
            // Schedule ids 3 and 4 for type "door" give two schedules; their names are sorted
            // because stored order is not relied on.
            assertEquals(List.of("Always", "Office hours"), schedules.getSchedule(new JSONArray(List.of(3, 4)), "door", address, "DEMO", context)
                    .stream().map(s -> s.name).sorted().collect(Collectors.toList()));
            // For type "lock", id 3 alone gives exactly one schedule.
            assertEquals(1, schedules.getSchedule(new JSONArray(List.of(3)), "lock", address, "DEMO", context).size());
        }
        try (SQLHolidays holidays = new SQLHolidays(context)) {
            assertEquals(account.getAsJsonArray("holidays").size(), holidays.getHolidays(context, address, "DEMO").size());
        }
        LockData key = prefs.getLockData(context, "L74001234");
        // The stored key id is "I" followed by the key's entry name under the lock's "keys"
        // object.
        assertEquals("I305419896", key.id);
        assertEquals(lock.getAsJsonObject("keys").getAsJsonObject("305419896").get("key").getAsString(), key.key);
        assertEquals(account.get("guid").getAsString(), key.guid);
        assertEquals("9.6.0", prefs.getServerVersion(address));
    }

    @Test
    public void aReplacedRegistrationLosesTheAccountAtTheNextSync() {
        Context context = RuntimeEnvironment.getApplication();
        KeyValuePrefs prefs = new KeyValuePrefs(context);
        WorkerThread worker = registerAndSync(context, prefs);
        // The person registers another phone; the server then refuses this phone's token.
        new CellnodeWebService("DEMO", server.address(), "c9F8E7D6C").issueDevice(1001, secret("1001"));

        // After the refusal, the second sync leaves no doors, no server data and an empty
        // selection.
        worker.HandleAppEvent(new AppEvent(AppEventType.GET_DOORS));
        try (SQLItems items = new SQLItems(context)) {
            assertTrue(items.getDoors(context).isEmpty());
        }
        assertTrue(prefs.getServerData(context).isEmpty());
        assertEquals("", prefs.getServerSelection());
    }

    private static List<String> storedItems(Context context) {
        try (SQLItems items = new SQLItems(context)) {
            return items.getDoors(context).stream().map(i -> i.id + " " + i.type + " " + i.publicName + " " + i.itemId)
                    .sorted().collect(Collectors.toList());
        }
    }

    /**
     * True once some thread has a BackgroundServerService frame and a sleep frame, and is not
     * inside checkServerBoot. That is the service's wait between passes, as opposed to its boot
     * check.
     */
    private static boolean serviceSleeps() {
        return Thread.getAllStackTraces().values().stream().map(Arrays::asList).anyMatch(stack ->
                stack.stream().anyMatch(f -> f.getClassName().equals(BackgroundServerService.class.getName()))
                        && stack.stream().anyMatch(f -> f.getMethodName().equals("sleep"))
                        && stack.stream().noneMatch(f -> f.getMethodName().equals("checkServerBoot")));
    }

    @Test
    public void backgroundSyncLeavesTheDoorsAndLocksAsTheForegroundSyncStoredThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        registerAndSync(context, new KeyValuePrefs(context));
        List<String> foreground = storedItems(context);
        // Door and lock entries read as "id type publicName itemId".
        assertTrue(foreground.contains("W1A2B3C4D door Front entrance 101"));
        assertTrue(foreground.contains("L74001234 lock Storage padlock 201"));

        // With no main screen the service syncs every stored server itself, then sleeps until the next pass.
        Robolectric.buildService(BackgroundServerService.class).create().startCommand(0, 1);
        // Polls for up to 300 × 100 ms = 30 s. If the service never sleeps, the final comparison
        // still runs on whatever is stored by then.
        for (int i = 0; i < 300 && !serviceSleeps(); i++) {
            Thread.sleep(100);
        }
        assertEquals(foreground, storedItems(context));
    }

    @Test
    public void pinSetThenVerified() {
        CellnodeWebService web = new CellnodeWebService("DEMO", server.address(), SERIAL);
        web.authToken = web.issueDevice(1001, secret("1001")).authToken;
        // The cookie from getServerProperties is the session that setPIN and verifyPIN take.
        String session = web.getServerProperties().cookie;
        assertTrue(web.getCyberAccessSettings().newPINRequired);

        web.setPIN("4711", session);
        assertTrue(web.verifyPIN("4711", session));
        assertFalse(web.verifyPIN("4712", session));
        // Offline, the app checks a PIN against the CRC that the settings hand out.
        CyberAccessSettings settings = web.getCyberAccessSettings();
        assertFalse(settings.newPINRequired);
        // A WorkerThread built with all nulls is used only for its offline PIN check against
        // pinCRC.
        assertTrue(new WorkerThread(null, null, null).verifyPIN("4711", settings.pinCRC));
    }

    @Test
    public void aBackgroundPassThatFailsStillWaitsForTheNext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A selection is stored so the service has a server to pass to the main screen.
        new KeyValuePrefs(context).setServerSelection("localhost:1,DEMO,Pat");
        // A main screen whose worker has ended: handing it the refresh throws.
        MainActivity.mainActivity = Robolectric.buildActivity(MainActivity.class).get();
        MainActivity.mainActivity.thread = new WorkerThread(null, null, context);
        SupportLog.clear();
        try {
            Robolectric.buildService(BackgroundServerService.class).create().startCommand(0, 1);
            // Gives the service one second to run its first pass and fail.
            Thread.sleep(1000);
        } finally {
            // Clears the static in finally so the failing activity never reaches the next test.
            MainActivity.mainActivity = null;
        }
        StringBuilder log = new StringBuilder();
        SupportLog.getLines(log);
        // Counts the phrase by splitting the log on it. Exactly one occurrence within the second
        // matches the test's claim that a failed pass waits before the next one.
        assertEquals(1, log.toString().split("Service is running").length - 1);
    }
}
