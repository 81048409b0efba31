/*
 * Stand-in (stubs/) for the beacons around the phone and AltBeacon's scanning service, which need a
 * Bluetooth radio that Robolectric lacks. install() gives the phone Bluetooth LE and answers the
 * BeaconManager's bind to its BeaconService (the real service would start the radio), so the
 * app's startMonitoring/startRangingBeacons go through. scan(...) is then one scan cycle: each
 * beacon in reach sends its iBeacon advertisement (proximity UUID, major, minor, measured power),
 * the BeaconManager's own parsers read it, and on the main thread, as AltBeacon delivers, every
 * RangeNotifier gets the beacons of each ranged region (an empty list when none is in reach) and
 * every MonitorNotifier hears of each monitored region the phone entered or left. A beacon's
 * distance sets its signal strength by the log-distance model, and Beacon.getDistance() reads it
 * back the same way.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BeaconStandIn {
    /** Signal strength at 1 m, which an iBeacon sends as its measured power. */
    public static final int MEASURED_POWER = -59;

    private static final Set<Region> inside = new HashSet<>();

    private BeaconStandIn() {
    }

    /** A beacon in reach: its ids and how far it is from the phone. */
    public static final class InReach {
        final UUID uuid;
        final int major, minor;
        final double metres;

        public InReach(String uuid, int major, int minor, double metres) {
            this.uuid = UUID.fromString(uuid);
            this.major = major;
            this.minor = minor;
            this.metres = metres;
        }

        /** Received strength by the log-distance path loss model (free space, exponent 2). */
        int rssi() {
            return (int) Math.round(MEASURED_POWER - 20 * Math.log10(metres));
        }

        /** The advertisement: flags, then manufacturer data 4C 00 02 15 + UUID, major, minor, power. */
        byte[] advertisement() {
            ByteBuffer b = ByteBuffer.allocate(30);
            b.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
            b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
            b.putShort((short) major).putShort((short) minor).put((byte) MEASURED_POWER);
            return b.array();
        }
    }

    /**
     * Call before the app's BeaconManager starts (before MainActivity). Starts over from a new
     * BeaconManager for this test's application, as a new app process would.
     */
    public static void install(Context context) {
        Application app = (Application) context.getApplicationContext();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Messenger service = new Messenger(new Handler(Looper.getMainLooper(), message -> true));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BeaconService.class),
                new ComponentName(app, BeaconService.class), service.getBinder());
        try {
            Field instance = BeaconManager.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The scanning service sets the model that turns signal strength back into distance.
        Beacon.setDistanceCalculator((txPower, rssi) -> Math.pow(10, (txPower - rssi) / 20));
        inside.clear();
    }

    /** One scan cycle that sees these beacons; the notifiers run when the main looper does. */
    public static void scan(Context context, InReach... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(context);
        List<Beacon> seen = new ArrayList<>();
        for (InReach b : beacons) {
            for (BeaconParser parser : manager.getBeaconParsers()) {
                Beacon beacon = parser.fromScanData(b.advertisement(), b.rssi(),
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac(b)), System.currentTimeMillis());
                if (beacon != null) {
                    seen.add(beacon);
                    break;
                }
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> deliver(manager, seen));
    }

    private static void deliver(BeaconManager manager, List<Beacon> seen) {
        for (Region region : new ArrayList<>(manager.getRangedRegions())) {
            List<Beacon> matching = new ArrayList<>();
            for (Beacon beacon : seen) {
                if (region.matchesBeacon(beacon)) {
                    matching.add(beacon);
                }
            }
            for (RangeNotifier notifier : new ArrayList<>(manager.getRangingNotifiers())) {
                notifier.didRangeBeaconsInRegion(matching, region);
            }
        }
        for (Region region : new ArrayList<>(manager.getMonitoredRegions())) {
            boolean in = seen.stream().anyMatch(region::matchesBeacon);
            if (in == inside.contains(region)) {
                continue;
            }
            if (in) {
                inside.add(region);
            } else {
                inside.remove(region);
            }
            for (MonitorNotifier notifier : new ArrayList<>(manager.getMonitoringNotifiers())) {
                notifier.didDetermineStateForRegion(in ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
                if (in) {
                    notifier.didEnterRegion(region);
                } else {
                    notifier.didExitRegion(region);
                }
            }
        }
    }

    private static String mac(InReach b) {
        return String.format("C0:FF:%02X:%02X:%02X:%02X", (b.major >> 8) & 0xFF, b.major & 0xFF, (b.minor >> 8) & 0xFF, b.minor & 0xFF);
    }
}
