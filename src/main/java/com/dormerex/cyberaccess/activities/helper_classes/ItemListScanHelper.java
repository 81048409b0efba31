/*
 * Runs a time-limited Bluetooth LE scan for one advertised device name and, on the first matching
 * result, looks up a stored item and posts a connect event for it to the main activity's worker
 * thread. scanForItem toggles the scan and arms a 5000 ms timeout. The scan callback and that
 * timeout share doorName and doorFound, which gate matching and decide whether a not-found toast
 * appears. The first character of the item id picks the event type, and each failure path shows a
 * short toast and clears doorName.
 */
package com.dormerex.cyberaccess.activities.helper_classes;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.widget.Toast;

import com.dormerex.common.AppEvent;
import com.dormerex.common.AppEventType;
import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ItemListScanHelper {
    /**
     * The key passed to SQLItems.getItem. While it is empty the callback ignores results, so every
     * path that ends a search resets it to empty.
     */
    private String doorName = "";
    /**
     * Set once a result has been acted on, so later advertisements in the same scan are ignored.
     * Only the timeout or a stop call sets it back to false.
     */
    private boolean doorFound = false;
    private final BluetoothLeScanner scanner;
    private final Context context;
    /**
     * Static, so it is shared by every instance: a scanForItem call on any instance while a scan
     * is running takes the stop branch.
     */
    public static boolean running = false;
    /**
     * Uses the constructing thread's Looper, so the timeout runnable runs on that thread.
     */
    private final Handler handler = new Handler();
    private final String pubName;
    public final boolean auto_open;

    /**
     * A zero report delay with one-advertisement aggressive matching delivers each match to
     * onScanResult at once rather than in batches.
     */
    private final ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
            .setReportDelay(0)
            .build();

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            super.onScanResult(callbackType, result);
            try {
                SupportLog.log("Found: " + result.getDevice().getName());
                String name = result.getDevice().getName();
                // Proceeds only for a named device, a pending key and no earlier match. The final
                // else is also reached after a match, because doorName is emptied then.
                if (name != null && !doorName.isEmpty() && !doorFound) {
                    try (SQLItems items = new SQLItems(context)) {
                        ItemData item = items.getItem(doorName, context);
                        if (item != null) {
                            SupportLog.log("Opening: " + item.id);
                            doorFound = true;
                            // Stopping the scan and clearing doorName before the event is built
                            // keeps repeated advertisements from posting a second event.
                            scanner.stopScan(callback);
                            doorName = "";
                            AppEvent event = new AppEvent();
                            event.type = AppEventType.CONNECT_TO_DOOR;
                            // For example, "e12" gives CONNECT_TO_FLASH_LOCK, "Y4" gives
                            // CONNECT_TO_DOOR and "X3" gives CONNECT_TO_LOCK. "W" and "p" ids keep
                            // the CONNECT_TO_DOOR default set above.
                            if (item.id.startsWith("e")) {
                                event.type = AppEventType.CONNECT_TO_FLASH_LOCK;
                            }
                            else if (item.id.startsWith("W") || item.id.startsWith("p")) {
                                // A null or empty credTypes is accepted, but a non-empty one must
                                // contain "B". So "p7" with "NK" posts no event, yet the scan
                                // stays stopped and doorFound stays true.
                                if (item.credTypes != null && !item.credTypes.isEmpty() && !item.credTypes.contains("B")) {
                                    SupportLog.log("Invalid credential type " + item.credTypes);
                                    doorName = "";
                                    Toast.makeText(
                                            MainActivity.mainActivity.getApplicationContext(),
                                            I18N._T(R.string.invalid_credential_type),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                    return;
                                }
                            }
                            else if (item.id.startsWith("Y")) {
                                event.type = AppEventType.CONNECT_TO_DOOR;
                            }
                            else {
                                event.type = AppEventType.CONNECT_TO_LOCK;
                            }
                            event.packageContext = context;
                            event.publicName = pubName;
                            event.server = item.server;
                            event.account = item.account;
                            event.user = item.user;
                            // The address comes from the live scan result, not the stored item, so
                            // the connection targets the device that advertised.
                            event.connectToAddr = result.getDevice().getAddress();
                            event.schedules = item.schedule;
                            event.auto_open = auto_open;
                            MainActivity.mainActivity.thread.postAppEvent(event);
                        } else {
                            // The toast below still reads doorName, so it is cleared only
                            // afterwards. Clearing it sends any later result to the blank-name
                            // branch.
                            SupportLog.log("Could not find item: " + doorName);
                            Toast.makeText(
                                    MainActivity.mainActivity.getApplicationContext(),
                                    I18N._T(R.string.not_found, doorName),
                                    Toast.LENGTH_SHORT
                            ).show();
                            doorName = "";
                        }
                    } catch (SQLiteException sle) {
                        SupportLog.log("Could not get database " + sle.getMessage());
                        doorName = "";
                        Toast.makeText(
                                MainActivity.mainActivity.getApplicationContext(),
                                I18N._T(R.string.sql_error_database),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else if (name == null) {
                    SupportLog.log("found device name is null");
                }
                else {
                    SupportLog.log("door name is blank");
                }
            } catch (SecurityException se) {
                // getName and getAddress can throw SecurityException when the Bluetooth connect
                // permission is missing on newer Android versions.
                SupportLog.log("Bluetooth permissions not set " + se.getMessage());
                Toast.makeText(
                    MainActivity.mainActivity.getApplicationContext(),
                        I18N._T(R.string.bluetooth_location_permission_missing),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }

        @Override
        public void onScanFailed(int errorCode){
            // Leaves running true; the timeout posted before startScan clears it later. Clearing
            // doorName keeps any late result from matching.
            super.onScanFailed(errorCode);
            SupportLog.log("Scan failed: " + errorCode);
            doorName = "";
            Toast.makeText(
                    MainActivity.mainActivity.getApplicationContext(),
                    I18N._T(R.string.could_not_find_door),
                    Toast.LENGTH_SHORT
            ).show();
        }
    };

    public ItemListScanHelper(BluetoothLeScanner scanner, Context context, String pubName, boolean auto_open) {
        this.scanner = scanner;
        this.context = context;
        this.pubName = pubName;
        this.auto_open = auto_open;
    }

    /**
     * Acts as a toggle. The first call starts a scan with a 5000 ms timeout, and a call while
     * running stops it and cancels that timeout. scanFilter is the advertised name to match, and
     * nameCheck is the key looked up in SQLItems.
     */
    public void scanForItem(String scanFilter, String nameCheck) {
        // Set on both start and stop calls. On a stop call it is cleared again below unless a
        // match was already made.
        doorName = nameCheck;
        List<ScanFilter> filters = setScanFilters(scanFilter);
        try {
            if (!running) {
                // The timeout is posted before startScan, so even if startScan throws
                // SecurityException this runnable still resets running and stops the scan.
                handler.postDelayed(()->{
                    running = false;
                    if (!doorFound) {
                        SupportLog.log("Correct item was not found");
                        Toast.makeText(
                                MainActivity.mainActivity.getApplicationContext(),
                                I18N._T(R.string.could_not_find, pubName),
                                Toast.LENGTH_SHORT
                        ).show();
                        doorName = "";
                    }
                    scanner.stopScan(callback);
                    doorFound = false;
                    SupportLog.log("Stopped scan");
                }, 5000);
                running = true;
                scanner.startScan(filters, scanSettings, callback);
            }
            else {
                // Passing null removes every pending runnable on this handler, which is only ever
                // the timeout.
                handler.removeCallbacksAndMessages(null);
                running = false;
                if (!doorFound) {
                    SupportLog.log("Correct item was not found");
                    Toast.makeText(
                            MainActivity.mainActivity.getApplicationContext(),
                            I18N._T(R.string.could_not_find, pubName),
                            Toast.LENGTH_SHORT
                    ).show();
                    doorName = "";
                }
                SupportLog.log("Stopped scan");
                doorFound = false;
                scanner.stopScan(callback);
            }
        } catch (SecurityException se) {
            SupportLog.log("Bluetooth permissions not set " + se.getMessage());
            Toast.makeText(
                    MainActivity.mainActivity.getApplicationContext(),
                    I18N._T(R.string.bluetooth_location_permission_missing),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * A single filter on the exact advertised name, so the callback sees only devices advertising
     * scanFilter.
     */
    private List<ScanFilter> setScanFilters(String deviceName) {
        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(
                new ScanFilter.Builder()
                        .setDeviceName(deviceName)
                        .build()
        );
        return scanFilters;
    }
}
