/*
 * Runs the NFC jobs against tags and an HCE reader: a door tag that opens, a lock tag opened
 * inside its schedule but refused outside it or when the time is unknown, a lock that rejects the
 * open, and HCE replies. storeAccount keeps one account in the prefs and its sync state in
 * SQLServer. storeItem, storeLock and storeSchedule add the door or lock and the schedule it
 * references, and tap builds MainActivity once, hands it the tag and idles until the test's
 * condition holds.
 */
package com.dormerex.cyberaccess.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.SystemClock;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.LockData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.SQLSchedules;
import com.dormerex.common.data_classes.ScheduleData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.activities.MainActivity;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.data_classes.SQLServer;
import com.dormerex.cyberaccess.nfc.hce_service.DormerexHCEService;
import com.dormerex.standalone.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreStandIn;
import standin.HceReader;
import standin.NdefDoorTag;
import standin.NfcVLockTag;

@RunWith(RobolectricTestRunner.class)
public class NfcJobsTest {
    /**
     * The address, account and user shared by the account, the sync row, the items and the
     * schedules, so a lookup by them finds the others.
     */
    private static final String ADDR = "localhost:1", ACCOUNT = "acme", USER = "pat";
    /**
     * The account's shared key, given both to the account and to the tags and reader that talk to
     * it.
     */
    private static final byte[] CH = "account-shared-key-0123456789abc".getBytes();
    /**
     * The sync time stored in the sync row and handed to the lock tag.
     */
    private static final LocalDateTime SYNC = LocalDateTime.of(2025, 6, 2, 10, 0, 0);
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final KeyValuePrefs prefs = new KeyValuePrefs(ctx);
    private ActivityController<MainActivity> screen;

    @Before
    public void storeAccount() {
        AndroidKeyStoreStandIn.install();
        I18N.init(ctx.getResources());
        MainActivity.serverDataSavedOnRAM = null;
        // The communicator serial that the door tag and the HCE reader are expected to receive.
        prefs.setCommunicatorSerial("PHONE-7");
        ServerData sd = new ServerData();
        sd.id = "258";
        sd.address = ADDR;
        sd.accountName = ACCOUNT;
        sd.issuedName = USER;
        sd.token = "t";
        sd.ch = CH;
        ArrayList<ServerData> list = new ArrayList<>();
        list.add(sd);
        prefs.setServerData(list, ctx);
        CawData caw = new CawData();
        caw.address = ADDR;
        caw.accountName = ACCOUNT;
        caw.issuedName = USER;
        caw.events = "";
        caw.cacheExpiration = 24;
        // LocalDateTime.toString drops the seconds when they are zero, giving only hours and
        // minutes, so ":00" is appended to get a full hh:mm:ss time.
        caw.last_sync = SYNC.toString() + ":00";
        // The elapsed-time clock read at store time; the lock test later moves this reading ahead
        // to play the part of a reboot.
        caw.last_sync_mono = SystemClock.elapsedRealtimeNanos();
        new SQLServer(ctx).addServer(caw, ctx);
    }

    private void storeItem(String id, String type) {
        ItemData item = new ItemData();
        item.id = id;
        item.publicName = "Front " + type;
        item.type = type;
        item.server = ADDR;
        item.account = ACCOUNT;
        item.user = USER;
        // Refers to schedule id 5, the id that storeSchedule writes.
        item.schedule = "[5]";
        new SQLItems(ctx).addDoor(item, ctx);
    }

    private void storeSchedule(String type, String stop) {
        ScheduleData s = new ScheduleData();
        s.id = "5";
        s.name = "always";
        s.timeslots = "[[0,0,23,59,254]]";
        s.type = type;
        // The start lies in the past, so the stop alone decides whether now falls inside the
        // schedule.
        s.start = "2020/01/01 00 00";
        s.stop = stop;
        s.server = ADDR;
        s.account = ACCOUNT;
        new SQLSchedules(ctx).addOrUpdate(s, ctx);
    }

    /** The main screen in front with NFC on; a tag comes to it as the phone's NFC stack delivers it. */
    private void tap(Tag tag, BooleanSupplier done) throws InterruptedException {
        // The screen is built once per test, on the first tap, with the NFC feature and hardware
        // set first so MainActivity finds an NFC adapter.
        if (screen == null) {
            shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            ShadowNfcAdapter.setNfcHardwareExists(true);
            screen = Robolectric.buildActivity(MainActivity.class).setup();
        }
        shadowOf(NfcAdapter.getDefaultAdapter(ctx)).dispatchTagDiscovered(tag);
        // Polls every 20 ms for up to 10 s, idling the main looper so posted results and toasts
        // run; on timeout the loop just ends, so callers assert afterwards.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void doorTagOfStoredDoorSendsItsOpen() throws Exception {
        storeItem("A12345678", "door");
        NdefDoorTag door = new NdefDoorTag(new byte[] {0x12, 0x34, 0x56, 0x78}, CH);
        tap(door.tag(), () -> door.opened);
        // serverId 258 and commSerial PHONE-7 match the account id and the serial stored in
        // storeAccount.
        assertTrue(door.opened);
        assertEquals(258, door.serverId);
        assertEquals("PHONE-7", door.commSerial);
    }

    private static final byte[] SERIAL = {0, 0, 0, 0x72, 0x12, 0x34, 0x56, 0};

    /** Stores lock L72123456 with this key under key id 77. */
    private void storeLock(byte[] key) {
        storeItem("L72123456", "lock");
        LockData ld = new LockData();
        // Built from the same SERIAL bytes that the lock tag is made with.
        ld.name = "L" + Util.bytes2hex(SERIAL, false, 3, 4);
        // Key id 77, the same number the lock tag is created with.
        ld.id = "I77";
        ld.key = Util.bytes2hex(key);
        ld.guid = "0102030405";
        ld.start = "[2020,1,1,0]";
        ld.end = "[2099,12,31,23]";
        // Start, end and cache expiration all reach far ahead, so in these tests only the schedule
        // and the clock decide the outcome.
        ld.cacheExpiration = "2099-12-31T00:00:00";
        ArrayList<LockData> locks = new ArrayList<>();
        locks.add(ld);
        prefs.setLockData(locks, ctx);
    }

    @Test
    public void lockTagOpensWithinItsScheduleAndNotOutsideIt() throws Exception {
        byte[] key = new byte[32];
        // Each byte is i*7+1: key[0]=1, key[1]=8, and key[31]=218, which is stored as the byte
        // -38.
        for (int i = 0; i < 32; i++) key[i] = (byte) (i * 7 + 1);
        storeLock(key);
        // The tag gets the same key and key id 77 as storeLock, and the sync time stored in
        // storeAccount.
        NfcVLockTag lock = new NfcVLockTag(SERIAL, 77, key, SYNC);

        storeSchedule("lock", "2099/12/31 23 59");
        String opened = I18N._T(R.string.lock_opened, "Front lock");
        tap(lock.tag(), () -> ShadowToast.showedToast(opened));
        assertEquals(1, lock.opens);

        // Stop is now in the past; the same tag tapped again must get the out-of-schedule toast
        // while opens stays at 1.
        storeSchedule("lock", "2021/01/01 00 00");
        String outside = I18N._T(R.string.lock_out_of_schedule);
        tap(lock.tag(), () -> ShadowToast.showedToast(outside));
        assertTrue(ShadowToast.showedToast(outside));
        assertEquals(1, lock.opens);

        // After a reboot the elapsed-time clock reads less than at the sync: the time is unknown.
        storeSchedule("lock", "2099/12/31 23 59");
        CawData caw = new SQLServer(ctx).getServer(ADDR, ACCOUNT, USER, ctx);
        // 3_600_000_000_000 ns is one hour, so the stored reading lies an hour ahead of the
        // current clock.
        caw.last_sync_mono = SystemClock.elapsedRealtimeNanos() + 3_600_000_000_000L;
        new SQLServer(ctx).updateServer(caw, ctx);
        String expired = I18N._T(R.string.access_expired);
        tap(lock.tag(), () -> ShadowToast.showedToast(expired));
        assertTrue(ShadowToast.showedToast(expired));
        assertEquals(1, lock.opens);
    }

    @Test
    public void lockTagThatRefusesTheOpenLogsNoOpenedEvent() throws Exception {
        storeLock(new byte[32]);
        storeSchedule("lock", "2099/12/31 23 59");
        // The tag gets the account key CH while the stored lock key is a different 32-byte array,
        // so the open is refused.
        NfcVLockTag lock = new NfcVLockTag(SERIAL, 77, CH, SYNC);
        StringBuilder log = new StringBuilder();
        // The condition clears the builder before each read, so every poll checks the current log
        // alone.
        tap(lock.tag(), () -> { log.setLength(0); SupportLog.getLines(log); return log.indexOf("open request rejected") >= 0; });
        assertEquals(0, lock.opens);
        // events is still the empty string that storeAccount stored, so no opened event was
        // logged.
        assertEquals("", new SQLServer(ctx).getServer(ADDR, ACCOUNT, USER, ctx).events);
    }

    @Test
    public void hcePollWithNoSessionIsAnsweredAtOnce() throws Exception {
        byte[] poll = {0, (byte) 0xB0, 0, 0, 0};
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, new HceReader(DormerexHCEService.class).transmit(poll, 500));
    }

    @Test
    public void hceReaderGetsTheCredentialForAStoredDoorAndNotFoundForAnUnknownOne() throws Exception {
        storeItem("A12345678", "door");
        // Selects the stored account in the address,account,user form.
        prefs.setServerSelection(ADDR + "," + ACCOUNT + "," + USER);
        HceReader reader = new HceReader(DormerexHCEService.class);
        // The four bytes hold the hex digits of door A12345678 after its letter.
        reader.tap(new byte[] {0x12, 0x34, 0x56, 0x78}, CH);
        assertTrue(reader.credentialOk);
        assertEquals(258, reader.serverId);
        assertEquals("PHONE-7", reader.commSerial);
        assertTrue(reader.finished);

        HceReader other = new HceReader(DormerexHCEService.class);
        // These bytes match no stored door, so the reader gets no credential, the exchange still
        // finishes, and a not-found toast for Door is shown.
        other.tap(new byte[] {0x0B, 0x0A, 0x0D, 0x0D}, CH);
        assertFalse(other.credentialOk);
        assertTrue(other.finished);
        assertTrue(ShadowToast.showedToast(I18N._T(R.string.not_found, "Door")));
    }
}
