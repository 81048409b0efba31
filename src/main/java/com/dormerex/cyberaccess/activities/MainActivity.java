package com.dormerex.cyberaccess.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dormerex.common.AppEvent;
import com.dormerex.common.AppEventType;
import com.dormerex.common.Misc;
import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.data_classes.doorState;
import com.dormerex.common.helper_classes.BeaconHelper;
import com.dormerex.common.helper_classes.NotificationHelper;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.BackgroundServerService;
import com.dormerex.cyberaccess.BuildConfig;
import com.dormerex.cyberaccess.CyberAuditUrl;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.WorkerThread;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListScanHelper;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListUIHelper;
import com.dormerex.cyberaccess.activities.helper_classes.MainActivityUIHelper;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.nfc.DormerexNfcThread;
import com.dormerex.cyberaccess.nfc.ProcessNfcCommunication;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The launcher screen. It starts the WorkerThread, the NFC reader thread, the beacon scan and the
 * background sync, shows the selected account's doors in two lists (doors in range and the rest),
 * and turns registration links and door notifications into events for the WorkerThread.
 */
public class MainActivity extends AppCompatActivity {

    public static MainActivity mainActivity;
    /**
     * Short id (8 hex digits) of the door last opened; the beacon scan does not auto-open it again
     * while it stays in range.
     */
    public static String lastDoorOpened = "";
    /**
     * Server list cached by KeyValuePrefs.getSpecificServer; cleared on resume so that accounts
     * added or removed meanwhile are read again.
     */
    public static ArrayList<ServerData> serverDataSavedOnRAM;
    public static List<ItemData> visibleDoors = new ArrayList<>();
    public static List<ItemData> nonVisibleDoors = new ArrayList<>();
    private static boolean backgroundServiceStarted;

    /**
     * A SyncRefreshLayout (see below), so the WorkerThread can clear the spinner from its thread.
     */
    public SwipeRefreshLayout refresh;
    public WorkerThread thread;
    public PopupWindow popupWindow;
    public View mainPageView;

    private KeyValuePrefs prefs;
    private ViewDoorsAdapter viewDoorsAdapter;
    private NonAccessibleDoorsAdapter nonAccessibleDoorsAdapter;
    private TextView syncLbl;
    private DormerexNfcThread nfcThread;
    private BeaconManager beaconManager;
    private boolean inForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        setLightDarkTheme(this);
        super.onCreate(savedInstanceState);
        I18N.init(getResources());
        mainActivity = this;

        prefs = new KeyValuePrefs(this);
        // Every server call sends this serial, and nothing else writes it.
        if (prefs.getCommunicatorSerial() == null) {
            prefs.setCommunicatorSerial(Misc.genRandomSerial());
        }
        KeyValuePrefs.AppVersion = BuildConfig.VERSION_NAME;
        prefs.setAppVersion(BuildConfig.VERSION_NAME);

        Handler handler = new Handler(Looper.getMainLooper());
        thread = new WorkerThread(prefs, handler, this);
        thread.start();

        setContentView(R.layout.activity_main);
        setBackgroundColors(getWindow(), this);
        mainPageView = findViewById(R.id.main_page_view);
        syncLbl = findViewById(R.id.last_sync_lbl);
        refresh = findViewById(R.id.refresh_layout);
        refresh.setOnRefreshListener(() -> thread.postAppEvent(new AppEvent(AppEventType.GET_DOORS)));

        viewDoorsAdapter = new ViewDoorsAdapter(visibleDoors);
        nonAccessibleDoorsAdapter = new NonAccessibleDoorsAdapter(nonVisibleDoors);
        RecyclerView visibleList = findViewById(R.id.visible_doors_list);
        visibleList.setLayoutManager(new LinearLayoutManager(this));
        visibleList.setAdapter(viewDoorsAdapter);
        RecyclerView otherList = findViewById(R.id.other_doors_list);
        otherList.setLayoutManager(new LinearLayoutManager(this));
        otherList.setAdapter(nonAccessibleDoorsAdapter);

        EditText search = findViewById(R.id.search_doors);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewDoorsAdapter.filter(s.toString(), visibleDoors);
                nonAccessibleDoorsAdapter.filter(s.toString(), nonVisibleDoors);
            }
        });

        // Each start of the service runs another endless sync loop, so it is started once.
        if (!backgroundServiceStarted) {
            backgroundServiceStarted = true;
            startForegroundService(new Intent(this, BackgroundServerService.class));
        }

        nfcThread = new DormerexNfcThread(new ProcessNfcCommunication(this, handler, prefs));
        nfcThread.start();

        beaconManager = BeaconHelper.initializeBeaconManager(this);
        beaconManager.addRangeNotifier(rangeNotifier);
        new BeaconHelper(beaconManager).beginBeaconScan(monitorNotifier);

        if (prefs.getServerSelection() != null && !prefs.getServerSelection().isEmpty()) {
            thread.postAppEvent(new AppEvent(AppEventType.GET_DOORS));
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        serverDataSavedOnRAM = null;
        // The selection may have changed in the account list.
        reRoutSetPhotoAndSyncLbl();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // The callback comes on a binder thread, as processNfcTagAsync wants.
            nfcAdapter.enableReaderMode(this, tag -> nfcThread.processNfcTagAsync(Ndef.get(tag)),
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                            | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        beaconManager.removeRangeNotifier(rangeNotifier);
        beaconManager.removeMonitorNotifier(monitorNotifier);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_tech_support) {
            startActivity(new Intent(this, TechSupportActivity.class));
        } else if (id == R.id.menu_help) {
            startActivity(new Intent(this, HelpMenuActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A registration link (VIEW) is posted as ISSUE_DEVICE; a link with no host is refused. A door
     * notification (OPEN_DOOR) opens its door.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            try {
                CyberAuditUrl url = new CyberAuditUrl(intent.getData().toString());
                if (url.isValid()) {
                    AppEvent event = new AppEvent(AppEventType.ISSUE_DEVICE);
                    event.server = url.getHostname();
                    event.account = url.getAccount();
                    event.pID = url.getPersonID();
                    event.secret = url.getToken();
                    thread.postAppEvent(event);
                    return;
                }
            } catch (MalformedURLException | NumberFormatException e) {
                SupportLog.log("Bad registration link: " + e.getMessage());
            }
            Toast.makeText(this, I18N._T(R.string.invalid_registration_link), Toast.LENGTH_LONG).show();
        } else if ("OPEN_DOOR".equals(intent.getAction())) {
            String doorId = intent.getStringExtra("door_id");
            String doorName = intent.getStringExtra("door_name");
            ViewDoorsAdapter.adapter = BluetoothAdapter.getDefaultAdapter();
            if (doorId == null || doorId.isEmpty()) {
                return;
            }
            if (ViewDoorsAdapter.adapter == null || !ViewDoorsAdapter.adapter.isEnabled()) {
                Toast.makeText(this, I18N._T(R.string.bluetooth_location_permission_missing), Toast.LENGTH_SHORT).show();
            } else if (!ItemListScanHelper.running) {
                viewDoorsAdapter.beginScanning(this, false, doorName, doorId);
            }
        }
    }

    /**
     * Reads the selected account's doors into the two lists. Locks and other items opened over
     * Bluetooth without a beacon go to the in-range list; a door stays there while its beacon is in
     * range; flash-access items, FlashBoxes and NFC-only items go to the other list.
     */
    private void loadDoors() {
        ArrayList<ItemData> doors;
        try (SQLItems db = new SQLItems(this)) {
            doors = db.getDoors(this);
        }
        String selection = prefs.getServerSelection();
        String[] selected = selection == null ? new String[0] : selection.split(",");
        List<ItemData> inRange = new ArrayList<>();
        List<ItemData> others = new ArrayList<>();
        for (ItemData item : doors) {
            if (selected.length != 3 || !selected[0].equals(item.server) || !selected[1].equals(item.account)
                    || !selected[2].equals(item.user)) {
                continue;
            }
            ItemData shown = findDoor(visibleDoors, item.id);
            if (shown != null) {
                item.rssi = shown.rssi;
                item.state = shown.state;
            }
            if (shown != null || opensWithoutBeacon(item)) {
                inRange.add(item);
            } else {
                others.add(item);
            }
        }
        visibleDoors = inRange;
        nonVisibleDoors = others;
        viewDoorsAdapter.updateDoorList(visibleDoors);
        nonAccessibleDoorsAdapter.updateDoorList(nonVisibleDoors);
    }

    private static boolean opensWithoutBeacon(ItemData item) {
        if (item.flashAccess || item.id.startsWith("e21") || ItemListUIHelper.nfcCheckRequired(item)) {
            return false;
        }
        return "lock".equals(item.type);
    }

    private static ItemData findDoor(List<ItemData> list, String id) {
        for (ItemData item : list) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    private final MonitorNotifier monitorNotifier = new MonitorNotifier() {
        @Override
        public void didEnterRegion(Region region) {
            SupportLog.log("Entered beacon region");
        }

        @Override
        public void didExitRegion(Region region) {
            SupportLog.log("Left beacon region");
        }

        @Override
        public void didDetermineStateForRegion(int state, Region region) {
        }
    };

    /**
     * Each ranging pass moves doors whose beacon is in range (by the door's proximity setting) to
     * the in-range list and the rest back; a moved door is pending until DoorStatusTimer settles
     * it. A door in range that allows auto-open is opened, or announced when the app is in the
     * background.
     */
    private final RangeNotifier rangeNotifier = new RangeNotifier() {
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            runOnUiThread(() -> rangeDoors(beacons));
        }
    };

    private void rangeDoors(Collection<Beacon> beacons) {
        List<ItemData> near = new ArrayList<>();
        for (Beacon beacon : beacons) {
            String beaconId = BeaconHelper.getBeaconID(beacon);
            ItemData stored;
            try (SQLItems db = new SQLItems(this)) {
                stored = db.getItem(beaconId, this);
            }
            if (stored == null) {
                continue;
            }
            ItemData item = findDoor(visibleDoors, stored.id);
            boolean entering = item == null;
            if (entering) {
                item = findDoor(nonVisibleDoors, stored.id);
            }
            if (item == null) {
                continue;
            }
            item.rssi = beacon.getRssi();
            if (!BeaconHelper.isBeaconInRange(item)) {
                continue;
            }
            near.add(item);
            if (entering) {
                nonVisibleDoors.remove(item);
                visibleDoors.add(item);
                item.state = doorState.pending;
                new DoorStatusTimer(item).timer.start();
            }
            if (item.auto_open && item.auto_prefs && !beaconId.equals(lastDoorOpened)) {
                if (inForeground) {
                    ViewDoorsAdapter.adapter = BluetoothAdapter.getDefaultAdapter();
                    if (ViewDoorsAdapter.adapter != null && ViewDoorsAdapter.adapter.isEnabled() && !ItemListScanHelper.running) {
                        viewDoorsAdapter.beginScanning(this, true, item.publicName, item.id);
                    }
                } else if (entering) {
                    NotificationHelper.sendItemFoundNotification("Door found", item.publicName + " is in range",
                            item.publicName, Integer.parseInt(beaconId.substring(beaconId.length() - 4), 16),
                            item.id, this, false, new Intent(this, MainActivity.class));
                }
            }
        }
        for (ItemData item : new ArrayList<>(visibleDoors)) {
            if (item.type != null && item.type.equals("door") && !near.contains(item)) {
                visibleDoors.remove(item);
                nonVisibleDoors.add(item);
                item.state = doorState.pending;
                new DoorStatusTimer(item).timer.start();
                if (item.id.endsWith(lastDoorOpened) && !lastDoorOpened.isEmpty()) {
                    lastDoorOpened = "";
                }
            }
        }
        viewDoorsAdapter.updateDoorList(visibleDoors);
        nonAccessibleDoorsAdapter.updateDoorList(nonVisibleDoors);
    }

    /**
     * Shows the company photo and the last sync time, and reloads the door lists. Safe to call from
     * the WorkerThread.
     */
    public void reRoutSetPhotoAndSyncLbl() {
        runOnUiThread(() -> {
            new MainActivityUIHelper(prefs, this).setPhoto();
            syncLbl.setText(I18N._T(R.string.last_sync, prefs.getLastServerSyncDateTime()));
            loadDoors();
        });
    }

    /**
     * Asks for the permissions that Bluetooth doors, beacons and notifications need. Safe to call
     * from the WorkerThread.
     */
    public void beginPermissionRequests() {
        runOnUiThread(() -> {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);
        });
    }

    /**
     * Once only: when a stored item needs NFC and the phone has none or has it off, says so and
     * offers the NFC settings. Safe to call from the WorkerThread.
     */
    public void checkNfcPermissions() {
        runOnUiThread(() -> {
            if (prefs.getSentNfcAlert() || !ItemListUIHelper.nfcDoesNotExistOrIsDisabled(this)) {
                return;
            }
            ArrayList<ItemData> items;
            try (SQLItems db = new SQLItems(this)) {
                items = db.getDoors(this);
            }
            for (ItemData item : items) {
                if (ItemListUIHelper.nfcCheckRequired(item)) {
                    prefs.setSentNfcAlert(true);
                    new AlertDialog.Builder(this)
                            .setMessage(I18N._T(R.string.nfc_alert))
                            .setPositiveButton(I18N._T(R.string.okay), (dialog, which) -> startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)))
                            .setNegativeButton(I18N._T(R.string.cancel), null)
                            .show();
                    return;
                }
            }
        });
    }

    /**
     * Sent after a door was auto-opened, only when the user turned notifications on in Settings.
     */
    public static void sendNotification(String title, String body, String name, int id, Context context) {
        if (new KeyValuePrefs(context).getSendNotification()) {
            NotificationHelper.sendItemFoundNotification(title, body, name, id, "", context, true, new Intent(context, MainActivity.class));
        }
    }

    public static void sendMortiseError(String title, String body, int id, Context context) {
        NotificationHelper.sendCloseErrorNotification(title, body, id, context, new Intent(context, MainActivity.class));
    }

    private static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Picks the light or dark app theme by the system night mode; call before super.onCreate.
     */
    public static void setLightDarkTheme(Activity activity) {
        activity.setTheme(isNightMode(activity) ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
    }

    /**
     * Window and navigation bar colours of the current theme; call after setContentView.
     */
    public static void setBackgroundColors(Window window, Context context) {
        int background = ContextCompat.getColor(context, isNightMode(context) ? R.color.background_dark : R.color.background_light);
        window.getDecorView().setBackgroundColor(background);
        window.setNavigationBarColor(background);
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    /**
     * The main layout's pull-to-refresh. The WorkerThread clears it from its own thread, so a
     * change made off the UI thread is posted to it.
     */
    public static class SyncRefreshLayout extends SwipeRefreshLayout {
        public SyncRefreshLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setRefreshing(boolean refreshing) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.setRefreshing(refreshing);
            } else {
                post(() -> super.setRefreshing(refreshing));
            }
        }
    }
}
