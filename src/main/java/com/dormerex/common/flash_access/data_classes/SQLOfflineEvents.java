/*
 * Keeps a local SQLite table of access events recorded while offline, with each OfflineEvent field
 * in its own column and the event type stored as its integer code. addOfflineEvent writes one row,
 * getOfflineEvents reads every row back into new OfflineEvent objects, and removeAll empties the
 * table. Each of the three opens its own helper on the given Context and closes it when done, so
 * no connection is held between calls. SQLite errors are logged and swallowed: a failed write is
 * not reported to the caller, and a read returns whatever rows were collected.
 */
package com.dormerex.common.flash_access.data_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormerex.common.SupportLog;
import com.dormerex.common.flash_access.classes.OfflineEvent;
import com.dormerex.common.flash_access.enums.OfflineEventType;

import java.util.ArrayList;
import java.util.List;

public class SQLOfflineEvents extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs instead of
     * onCreate, and onUpgrade only logs, so the table keeps the columns it was first created with.
     */
    private static final int    DatabaseVersion                  = 1;
    private static final String DatabaseName                     = "flash_access_offline_events";

    private static final String OfflineEventsTable              = "offline_events";

    private static final String offline_events_column_uid       = "uid";
    private static final String offline_events_column_person_id = "person_id";
    private static final String offline_events_column_group_id  = "group_id";
    private static final String offline_events_column_lock_id   = "lock_id";
    private static final String offline_events_column_lock_serial = "lock_serial";
    private static final String offline_events_column_tz_index = "tz_index";
    private static final String offline_events_column_timestamp  = "timestamp";
    private static final String offline_events_column_type      = "type";
    /**
     * Row key generated by SQLite; it is not set on insert and is not copied into OfflineEvent on
     * read.
     */
    private static final String offline_events_column_key       = "_key";

    public SQLOfflineEvents(Context context) {
        super(context, DatabaseName, null, DatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Runs only when the database file does not yet exist; lock_serial and person_id are TEXT,
        // and timestamp is INTEGER so it can hold the long value read back with getLong.
        db.execSQL("CREATE TABLE " + OfflineEventsTable + " (" +
                offline_events_column_key + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                offline_events_column_uid + " INTEGER, " +
                offline_events_column_lock_id + " INTEGER, " +
                offline_events_column_group_id + " INTEGER, " +
                offline_events_column_lock_serial + " TEXT, " +
                offline_events_column_tz_index + " INTEGER, " +
                offline_events_column_timestamp + " INTEGER, " +
                offline_events_column_person_id + " TEXT, " +
                offline_events_column_type + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SupportLog.log("Upgrading database to " + newVersion);
    }

    public void addOfflineEvent(OfflineEvent data, Context context) {
        // Opens a fresh helper from context, and try-with-resources closes it, and with it the
        // database, after the insert.
        try (SQLOfflineEvents db = new SQLOfflineEvents(context)) {

            SQLiteDatabase database = db.getWritableDatabase();
            ContentValues  values   = new ContentValues();
            values.put(offline_events_column_uid, data.getUid());
            values.put(offline_events_column_lock_id, data.getLockId());
            values.put(offline_events_column_group_id, data.getGroupId());
            values.put(offline_events_column_lock_serial, data.getLockSerial());
            values.put(offline_events_column_tz_index, data.getTzIndex());
            values.put(offline_events_column_timestamp, data.getTimestamp());
            values.put(offline_events_column_person_id, data.getPersonId());
            // The enum is stored as code(), not as its ordinal or name, so getOfflineEvents can
            // map it back with OfflineEventType.parse.
            values.put(offline_events_column_type, data.getEventType().code());

            database.insert(OfflineEventsTable, null, values);
            SupportLog.log("Offline Event added: " + data.getEventType().name());
        } catch (SQLiteException error) {
            SupportLog.log("Could not add offline event data: " + error.getMessage());
        }
    }

    public void removeAll(Context context) {
        try (SQLOfflineEvents db = new SQLOfflineEvents(context)) {

            SQLiteDatabase database = db.getWritableDatabase();
            // An empty where clause with no arguments applies no row filter, so every row is
            // deleted.
            database.delete(OfflineEventsTable, "", new String[]{});
        } catch (SQLiteException error) {
            SupportLog.log("Could not remove offline event data: " + error.getMessage());
        }
    }

    public List<OfflineEvent> getOfflineEvents(Context context){
        List<OfflineEvent> events = new ArrayList<>();

        try (SQLOfflineEvents db = new SQLOfflineEvents(context)) {
            SQLiteDatabase database = db.getWritableDatabase();
            // There is no ORDER BY, so rows come back in whatever order SQLite returns them; the
            // cursor is closed before the helper.
            try (Cursor cursor = database.rawQuery("SELECT * FROM " + OfflineEventsTable, new String[]{})) {
                if (cursor.moveToFirst()) {
                    do {
                        OfflineEvent event = new OfflineEvent();
                        int i;
                        // getColumnIndex returns -1 for a missing column, and each setter is
                        // skipped in that case, leaving that field at its OfflineEvent default.
                        i = cursor.getColumnIndex(offline_events_column_uid);
                        if (i >= 0) event.setUid(cursor.getInt(i));

                        i = cursor.getColumnIndex(offline_events_column_lock_id);
                        if (i >= 0) event.setLockId(cursor.getInt(i));

                        i = cursor.getColumnIndex(offline_events_column_group_id);
                        if (i >= 0) event.setGroupId(cursor.getInt(i));

                        i = cursor.getColumnIndex(offline_events_column_lock_serial);
                        if (i >= 0) event.setLockSerial(cursor.getString(i));

                        i = cursor.getColumnIndex(offline_events_column_tz_index);
                        if (i >= 0) event.setTzIndex(cursor.getInt(i));

                        i = cursor.getColumnIndex(offline_events_column_timestamp);
                        if (i >= 0) event.setTimestamp(cursor.getLong(i));

                        i = cursor.getColumnIndex(offline_events_column_person_id);
                        if (i >= 0) event.setPersonId(cursor.getString(i));

                        i = cursor.getColumnIndex(offline_events_column_type);
                        // Codes map back by value: a stored 617 becomes DoorAccessNotifyFailed,
                        // while a code that no constant carries becomes Unknown.
                        if (i >= 0) event.setEventType(OfflineEventType.parse(cursor.getInt(i)));

                        events.add(event);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLiteException error) {
            SupportLog.log("Could not get all offline event data: " + error.getMessage());
        }
        // Empty when the table is empty or opening fails; if an error occurs mid-scan, the events
        // already built are still returned.
        return events;
    }
}
