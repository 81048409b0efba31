package com.dormerex.cyberaccess;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.flash_access.classes.BinaryCache;
import com.dormerex.common.flash_access.classes.LockAccess;
import com.dormerex.common.flash_access.classes.OfflineEvent;
import com.dormerex.common.flash_access.data_classes.SQLOfflineEvents;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashAccessOfflineTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis() / 1000;
    private FlashAccessWebService service;

    /** An index series (B 6.3): u64 BE cache start and end, then one record: type byte and u64 times. */
    private static String series(long cacheStart, long cacheEnd, int type, long... times) {
        ByteBuffer b = ByteBuffer.allocate(17 + 8 * times.length).putLong(cacheStart).putLong(cacheEnd).put((byte) type);
        for (long t : times) b.putLong(t);
        return Base64.getEncoder().encodeToString(b.array());
    }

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
                + lock(15, 1, "ERER") + "," + lock(5, 0, "Chss") + "," + lock(7, 2, "AAAA") + "],"
                + "\"cache_index\":[\"" + series(now - 60, now + 3600, 0, now - 60, now + 3600) + "\",\""
                + series(now - 60, now + 3600, 0x80, now - 60, now + 3600, now + 600, now + 1200) + "\",\""
                + series(now - 3600, now - 10, 0, now - 3600, now - 10) + "\"]}}";

        ServerData server = new ServerData();
        server.address = "127.0.0.1:1";
        service = new FlashAccessWebService(server, new KeyValuePrefs(ctx), ctx);
        service.saveLocksForOfflineAccess(BinaryCache.deserialize(json));

        try (SQLItems items = new SQLItems(ctx)) {
            for (int id : new int[]{15, 5, 7, 8}) {
                ItemData item = new ItemData();
                item.id = "F" + id;
                item.itemId = id;
                item.type = "lock";
                item.flashAccess = true;
                items.addDoor(item, ctx);
            }
        }
    }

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
        assertEquals(List.of(442), loggedEventCodes());
    }

    @Test
    public void offlineAccessIsRefusedOutOfScheduleAndWhenTheCacheExpired() {
        LockAccess outOfSchedule = service.accessLockOffline("F15");
        assertEquals("DENIED", outOfSchedule.getAccess());
        assertEquals(ctx.getString(R.string.out_of_schedule), outOfSchedule.getReason());

        LockAccess expired = service.accessLockOffline("F7");
        assertEquals("DENIED", expired.getAccess());
        assertEquals(ctx.getString(R.string.cache_expired), expired.getReason());

        // Only the out-of-schedule refusal is logged.
        assertEquals(List.of(444), loggedEventCodes());
    }

    @Test
    public void aLockMissingFromTheCacheIsRefusedAsExpired() {
        LockAccess access = service.accessLockOffline("F8");

        assertEquals("DENIED", access.getAccess());
        assertEquals(ctx.getString(R.string.cache_expired), access.getReason());
    }
}
