/*
 * Checks offline flash access: a lock cache is parsed by BinaryCache, saved through
 * FlashAccessWebService, and items are stored in SQLItems. accessLockOffline then grants or
 * refuses a serial from the cache and logs an offline event code. storeCache builds four cache
 * entries whose index series sit around the current second, so each test sees a covering block, a
 * future schedule, an expired cache, a door entry or a missing lock. Further tests cover the
 * notify-owner event with no network, a broken cache entry and a Lock parcel round trip.
 */
package com.dormerex.cyberaccess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.flash_access.classes.BinaryCache;
import com.dormerex.common.flash_access.classes.CacheCodes;
import com.dormerex.common.flash_access.classes.Lock;
import com.dormerex.common.flash_access.classes.LockAccess;
import com.dormerex.common.flash_access.classes.OfflineEvent;
import com.dormerex.common.flash_access.data_classes.SQLOfflineEvents;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListUIHelper;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.data_classes.SQLServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class FlashAccessOfflineTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Seconds since the epoch, the unit used for every time in the index series.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private FlashAccessWebService service;

    /** An index series (B 6.3): u64 BE cache start and end, then one record: type byte and u64 times. */
    private static String series(long cacheStart, long cacheEnd, int type, long... times) {
        // 17 bytes is two 8-byte longs plus the type byte; each time adds 8. For example, two
        // times give 33 bytes.
        ByteBuffer b = ByteBuffer.allocate(17 + 8 * times.length).putLong(cacheStart).putLong(cacheEnd).put((byte) type);
        for (long t : times) b.putLong(t);
        return Base64.getEncoder().encodeToString(b.array());
    }

    /**
     * Builds one lock_list entry whose serial is "F" followed by the id, pointing at the given
     * cache_index entry.
     */
    private static String lock(int id, int index, String codes) {
        return "{\"lock_id\":" + id + ",\"lock_serial\":\"F" + id + "\",\"tz_index\":0,\"type\":\"flashlock\","
                + "\"cache_codes\":{\"index\":" + index + ",\"codes\":\"" + codes + "\"}}";
    }

    @Before
    public void storeCache() {
        // Index 0: a code block covering now. Index 1: a code block whose schedule starts in ten
        // minutes. Index 2: a cache that ended ten seconds ago.
        String json = "{\"lock_list_settings\":{\"cache_id\":\"c1\",\"lock_list\":["
                // Lock 15 is stored before lock 5, so a lock id matched as a suffix would give
                // lock 5 the cache of lock 15.
                + lock(15, 1, "ERER") + "," + lock(5, 0, "Chss") + "," + lock(7, 2, "AAAA") + ","
                + lock(9, 1, "Chss").replace("F9", "W9").replace("flashlock", "door") + "],"
                + "\"cache_index\":[\"" + series(now - 60, now + 3600, 0, now - 60, now + 3600) + "\",\""
                + series(now - 60, now + 3600, 0x80, now - 60, now + 3600, now + 600, now + 1200) + "\",\""
                + series(now - 3600, now - 10, 0, now - 3600, now - 10) + "\"],"
                // Door 9 reads index 1 of the door cache, which covers now.
                + "\"door_cache_index\":[\"\",\"" + series(now - 60, now + 3600, 0, now - 60, now + 3600) + "\"]}}";

        ServerData server = new ServerData();
        server.address = "127.0.0.1:1";
        service = new FlashAccessWebService(server, new KeyValuePrefs(ctx), ctx);
        // Saves the parsed cache through the service, which offline access then reads.
        service.saveLocksForOfflineAccess(BinaryCache.deserialize(json));

        try (SQLItems items = new SQLItems(ctx)) {
            // Lock 8 is stored as an item but has no cache entry, which gives the missing-lock
            // case.
            for (int id : new int[]{15, 5, 7, 8}) {
                ItemData item = new ItemData();
                item.id = "F" + id;
                item.itemId = id;
                item.type = "lock";
                item.flashAccess = true;
                items.addDoor(item, ctx);
            }
            // Door 9 as the door sync stores it.
            ItemData door = new ItemData();
            door.id = "W9";
            door.itemId = 9;
            door.type = "door";
            door.server = server.address;
            door.account = "DEMO";
            door.user = "Pat";
            items.addDoor(door, ctx);
        }
    }

    /**
     * Reads every logged offline event and keeps only its numeric type code.
     */
    private List<Integer> loggedEventCodes() {
        List<Integer> codes = new ArrayList<>();
        try (SQLOfflineEvents events = new SQLOfflineEvents(ctx)) {
            for (OfflineEvent e : events.getOfflineEvents(ctx)) codes.add(e.getEventType().code());
        }
        return codes;
    }

    @Test
    public void offlineAccessIsGrantedWithTheCodeFromTheCache() {
        LockAccess access = service.accessLockOffline("F5");

        assertEquals("GRANTED", access.getAccess());
        assertEquals("0A1B2C", access.getFlashCode().toUpperCase());
        // A granted lock logs exactly one event, 442.
        assertEquals(List.of(442), loggedEventCodes());
    }

    @Test
    public void offlineAccessIsRefusedOutOfScheduleAndWhenTheCacheExpired() {
        LockAccess outOfSchedule = service.accessLockOffline("F15");
        assertEquals("DENIED", outOfSchedule.getAccess());
        assertEquals(ctx.getString(R.string.out_of_schedule), outOfSchedule.getReason());

        // Lock 7 points at index 2, whose end time was ten seconds before now.
        LockAccess expired = service.accessLockOffline("F7");
        assertEquals("DENIED", expired.getAccess());
        assertEquals(ctx.getString(R.string.cache_expired), expired.getReason());

        // Only the out-of-schedule refusal is logged.
        assertEquals(List.of(444), loggedEventCodes());
    }

    @Test
    public void aDoorFromTheSyncIsGrantedFromTheDoorCacheWithItsDoorEvent() {
        LockAccess access = service.accessLockOffline("W9");

        assertEquals("GRANTED", access.getAccess());
        assertEquals("0A1B2C", access.getFlashCode().toUpperCase());
        // The door is logged with 615, not the lock's grant code 442.
        assertEquals(List.of(615), loggedEventCodes());
    }

    @Test
    public void notifyOwnerWithNoNetworkIsLoggedForUpload() {
        // Server data is stored through KeyValuePrefs here, so the keystore install comes first.
        AndroidKeyStoreStandIn.install();
        KeyValuePrefs prefs = new KeyValuePrefs(ctx);
        ServerData sd = new ServerData();
        sd.id = "1";
        sd.address = "127.0.0.1:1";
        sd.accountName = "DEMO";
        sd.issuedName = "Pat";
        sd.token = "t";
        sd.ch = new byte[]{1};
        prefs.setServerData(new ArrayList<>(List.of(sd)), ctx);
        CawData caw = new CawData();
        caw.address = sd.address;
        caw.accountName = "DEMO";
        caw.issuedName = "Pat";
        new SQLServer(ctx).addServer(caw, ctx);
        // With no active network, the notify-owner event cannot be sent and is kept as an offline
        // event.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        try (SQLItems items = new SQLItems(ctx)) {
            ItemData door = items.getItem("W9", ctx);
            new WorkerThread(prefs, new Handler(Looper.getMainLooper()), ctx)
                    .HandleAppEvent(ItemListUIHelper.createFlashAccessNotifyOwnerAppEvent(false, door, ctx));
        }
        // Only code 617 is logged for that notice.
        assertEquals(List.of(617), loggedEventCodes());
    }

    @Test
    public void aLockMissingFromTheCacheIsRefusedAsExpired() {
        // F8 exists in SQLItems but not in the cache, and is refused with the expired reason, not
        // as out of schedule.
        LockAccess access = service.accessLockOffline("F8");

        assertEquals("DENIED", access.getAccess());
        assertEquals(ctx.getString(R.string.cache_expired), access.getReason());
    }

    @Test
    public void aLockWhoseCacheEntryIsBrokenStaysInTheCache() {
        // Index 9 has no match in an empty cache_index, yet the lock list still holds the lock.
        String json = "{\"lock_list_settings\":{\"cache_id\":\"c2\",\"lock_list\":[" + lock(3, 9, "AAAA") + "],\"cache_index\":[]}}";
        assertEquals(1, BinaryCache.deserialize(json).getLocks().size());
    }

    @Test
    public void aLockPassedInAParcelKeepsItsSerialTimeZoneAndCache() {
        Parcel parcel = Parcel.obtain();
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the first written
        // field.
        new Lock(5, 2, "F5", 3, "Gate", "flashlock", new CacheCodes(10, 20, 1, "Chss")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Lock lock = Lock.CREATOR.createFromParcel(parcel);
        assertEquals(List.of("F5", 3, "Chss"), List.of(lock.getLockSerial(), lock.getLockTzIndex(), lock.getLockCache().getCodes()));
    }
}
