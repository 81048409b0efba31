/*
 * Sets up AltBeacon scanning for iBeacon-format advertisements in one fixed UUID region, and
 * judges from proximity and signal strength whether a door's beacon is close enough.
 * initializeBeaconManager configures the shared manager; beginBeaconScan then starts monitoring
 * and ranging on it. getBeaconID builds a lookup key from a beacon's major and minor values.
 */
package com.dormerex.common.helper_classes;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class BeaconHelper {
    private final BeaconManager beaconManager;

    /**
     * Matches beacons only on the first identifier; the null major and minor accept any values.
     */
    public static final Region region = new Region("E16A7E39-3087-433D-ABD3-CE2F50C71BA0",
            Identifier.parse("E16A7E39-3087-433D-ABD3-CE2F50C71BA0"), null, null);

    public BeaconHelper(BeaconManager bm) {
        beaconManager = bm;
    }

    public static BeaconManager initializeBeaconManager(Context masterContext) {
        BeaconManager aBeaconManager = BeaconManager.getInstanceForApplication(masterContext);
        aBeaconManager.setForegroundBetweenScanPeriod(3000);
        try {
            // If a call in this block throws IllegalStateException, the remaining scan settings
            // are skipped, but the parser below is still added.
            NotificationCompat.Builder builder = NotificationHelper.setBeaconScanNotification(masterContext);

            aBeaconManager.enableForegroundServiceScanning(builder.build(),987);

            aBeaconManager.setEnableScheduledScanJobs(false);
            aBeaconManager.setBackgroundBetweenScanPeriod(1100);
            aBeaconManager.setBackgroundScanPeriod(3000);
        } catch (IllegalStateException e){
            SupportLog.log("Already bound");
            SupportLog.log(e.getMessage());
        }

        // The 0215 marker at bytes 2-3 matches iBeacon frames: a 16-byte UUID, two 2-byte
        // identifiers and a 1-byte power value.
        aBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        return aBeaconManager;
    }

    public void beginBeaconScan (MonitorNotifier notifier) {
        // The notifier is attached after monitoring starts and before ranging starts, all on the
        // same region.
        beaconManager.startMonitoring(region);
        beaconManager.addMonitorNotifier(notifier);
        beaconManager.startRangingBeacons(region);
    }

    public static String getBeaconID(Beacon beacon) {
        // Example: major 0x0012 and minor 0x00ab give 001200AB.
        return beacon.getId2().toHexString().replace("0x", "").toUpperCase() +
                beacon.getId3().toHexString().replace("0x", "").toUpperCase();
    }

    public static boolean isBeaconInRange(ItemData doorData) {
        //-50 ~ -65: immediate positioning accuracy (< 0.5m)
        //-65 ~ -75: good positioning accuracy (0.5-2m)
        //-75 ~ -85: average positioning accuracy (2-5m)
        //-85 ~ -100: poor positioning accuracy (> 5m)
        switch(doorData.proximity){
            // Proximity 5 and any value outside 0 to 5 never count, and lower proximity values
            // need a stronger signal. For example, proximity 2 passes at -80 but not at -82,
            // because the test is strict.
            case 5: return false;
            case 4: return doorData.rssi > -91;
            case 3: return doorData.rssi > -87;
            case 2: return doorData.rssi > -82;
            case 1: return doorData.rssi > -77;
            case 0: return doorData.rssi > -73;
        }
        return false;
    }
}
