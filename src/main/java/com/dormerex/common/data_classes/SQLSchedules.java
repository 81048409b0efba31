/*
 * Stores schedule records in a local SQLite table and reads them back as ScheduleData objects,
 * scoped by server and account. Each data method opens its own helper from the passed Context and
 * a writable database, and closes both through try-with-resources, so no connection is held
 * between calls. addOrUpdate runs updateSchedule first and uses the count of updated rows to
 * decide whether addSchedule must insert. SQLite errors are logged through SupportLog rather than
 * thrown. The two readers differ on failure: getSchedule returns null, while getSchedules returns
 * whatever rows it had already collected.
 */
package com.dormerex.common.data_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormerex.common.SupportLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SQLSchedules extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade when it opens a database created
     * under a lower number.
     */
    private static final int DatabaseVersion = 2;
    //Database Version 2 -> server, account columns added

    private static final String DatabaseName = "cyberaccess_schedules";

    private static final String ScheduleTable = "schedules";

    /**
     * Autoincrement primary key of each row; no method here writes or reads it, so it only tells
     * rows apart.
     */
    private static final String schedule_column_key = "_key";
    /**
     * Stored as TEXT and not unique, so many rows can share an id; queries narrow by type, server
     * and account as well.
     */
    private static final String schedule_column_ID = "id";
    private static final String schedule_column_name = "name";
    private static final String schedule_column_timeslots = "timeslots";
    private static final String schedule_column_type = "type";
    private static final String schedule_column_typeID = "typeID";
    private static final String schedule_column_start = "start";
    private static final String schedule_column_stop = "stop";
    /**
     * Together with account, this scopes every read, update and delete to one server/account pair.
     */
    private static final String schedule_column_server = "server";
    private static final String schedule_column_account = "account";


    /**
     * Each call opens the same named database file, so the fresh helpers created inside the
     * methods below see the same data as this one.
     */
    public SQLSchedules(Context context) {
        super(context, DatabaseName, null, DatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase newSQL) {
        // A fresh install gets all ten columns at once, including server and account, so onUpgrade
        // is not needed for new databases.
        String create_schedule = "CREATE TABLE " + ScheduleTable + " (" + schedule_column_key + " INTEGER PRIMARY KEY AUTOINCREMENT, " + schedule_column_ID + " TEXT, " + schedule_column_name + " TEXT, " + schedule_column_timeslots + " TEXT, " + schedule_column_type + " TEXT, " + schedule_column_typeID + " TEXT, " + schedule_column_start + " TEXT, " + schedule_column_stop + " TEXT, " + schedule_column_server + " TEXT, " + schedule_column_account + " TEXT)";

        newSQL.execSQL(create_schedule);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SupportLog.log("Upgrading database to " + newVersion);
        try {
            // Both ALTERs run whatever oldVersion is. Each has its own try, so a column that
            // already exists makes SQLite throw, the failure is logged, and the second ALTER still
            // runs.
            db.execSQL("ALTER TABLE " + ScheduleTable + " ADD COLUMN " + schedule_column_server + " TEXT ");
        } catch (SQLiteException e) {
            SupportLog.log("Server database column exists");
        }
        try {
            db.execSQL("ALTER TABLE " + ScheduleTable + " ADD COLUMN " + schedule_column_account + " TEXT ");
        } catch (SQLiteException e) {
            SupportLog.log("Account column exists");
        }
    }


    /**
     * Fills in a schedule by updating the row that matches its id, type, server and account, and
     * inserts it only when no row matched.
     */
    public void addOrUpdate(ScheduleData sData, Context ctx) {
        int check = this.updateSchedule(sData, ctx);

        // A failed update returns -1, which is not 0, so no insert is tried in that case.
        if (check == 0) { //no such record to update
            this.addSchedule(sData, ctx);
        }
    }


    /**
     * Always inserts a new row, even when a row with the same id, type, server and account already
     * exists. Use addOrUpdate to avoid duplicates.
     */
    public void addSchedule(ScheduleData data, Context ctx) {
        try (SQLSchedules sqlOpenHelper = new SQLSchedules(ctx)) {
            try (SQLiteDatabase database = sqlOpenHelper.getWritableDatabase()) {
                ContentValues values = new ContentValues();
                values.put(schedule_column_ID, data.id);
                values.put(schedule_column_name, data.name);
                values.put(schedule_column_timeslots, data.timeslots);
                values.put(schedule_column_type, data.type);
                values.put(schedule_column_typeID, data.typeID);
                values.put(schedule_column_start, data.start);
                values.put(schedule_column_stop, data.stop);
                values.put(schedule_column_server, data.server);
                values.put(schedule_column_account, data.account);

                // _key is not put, so SQLite assigns the next autoincrement value.
                database.insert(ScheduleTable, null, values);
            } catch (SQLiteException e) {
                SupportLog.log("Could not add schedule: " + e.getMessage());
            }
        }
    }


    /**
     * Returns the number of rows changed, 0 when nothing matched, or -1 when SQLite threw.
     */
    public int updateSchedule(ScheduleData data, Context ctx) {

        ContentValues values = new ContentValues();
        int retVal;

        values.put(schedule_column_ID, data.id);
        values.put(schedule_column_name, data.name);
        values.put(schedule_column_timeslots, data.timeslots);
        values.put(schedule_column_type, data.type);
        values.put(schedule_column_typeID, data.typeID);
        values.put(schedule_column_start, data.start);
        values.put(schedule_column_stop, data.stop);
        values.put(schedule_column_server, data.server);
        // The match columns are written back as well, so an updated row keeps the values it was
        // found by.
        values.put(schedule_column_account, data.account);

        //0 means no such schedule id+type
        //1 means updated row

        try (SQLSchedules sqlOpenHelper = new SQLSchedules(ctx)) {
            try (SQLiteDatabase database = sqlOpenHelper.getWritableDatabase()) {
                // All four of id, type, server and account must match. Every matching row is
                // rewritten, so duplicates left by addSchedule all get the same values.
                retVal = database.update(ScheduleTable, values, schedule_column_ID + "=? AND " + schedule_column_type + "=? AND " + schedule_column_server + "=? AND " + schedule_column_account + "=?", new String[]{data.id, data.type, data.server, data.account});
            } catch (SQLiteException e) {
                SupportLog.log("Could not update schedule: " + e.getMessage());
                return -1;
            }
        }

        return retVal;
    }


    /**
     * Deletes all rows with this id for the server and account, whatever their type, because type
     * is not part of the match.
     */
    public void removeSchedule(String scheduleid, String server, String account, Context ctx) {
        try (SQLSchedules sqlOpenHelper = new SQLSchedules(ctx)) {
            try (SQLiteDatabase database = sqlOpenHelper.getWritableDatabase()) {
                database.delete(ScheduleTable, schedule_column_ID + "=? AND " + schedule_column_server + "=? AND " + schedule_column_account + "=?", new String[]{scheduleid, server, account});
            } catch (SQLiteException e) {
                SupportLog.log("Could not remove schedule: " + e.getMessage());
            }
        }
    }


    /**
     * Looks up each id in the JSON array with the given type, server and account, and puts every
     * match into one list. For ids [5, 7], two queries run with "5" and "7", and their rows are
     * appended in that order.
     */
    public ArrayList<ScheduleData> getSchedule(JSONArray ids, String type, final String server, final String account, Context ctx) {
        try (SQLSchedules sqlOpenHelper = new SQLSchedules(ctx)) {
            try (SQLiteDatabase database = sqlOpenHelper.getWritableDatabase()) {
                ArrayList<ScheduleData> schedules = new ArrayList<>();
                for (int index = 0; index < ids.length(); index++) {
                    // ids.getInt throws JSONException when an element cannot be read as an int,
                    // which ends the whole call with null. String.valueOf turns a null type,
                    // server or account into the text "null", so only rows holding that text can
                    // match, never SQL NULL.
                    try (Cursor cursor = database.rawQuery("SELECT * FROM " + ScheduleTable + " WHERE " + schedule_column_ID + " = ? AND " + schedule_column_type + " = ? AND " + schedule_column_server + " = ? AND " + schedule_column_account + " = ?", new String[]{String.valueOf(ids.getInt(index)), String.valueOf(type), String.valueOf(server), String.valueOf(account)})) {

                        // An id with no matching row adds nothing, and the loop goes on to the
                        // next id.
                        if (cursor.moveToFirst()) {
                            do {
                                ScheduleData data = new ScheduleData();
                                int columnIndex;

                                columnIndex = cursor.getColumnIndex(schedule_column_ID);
                                // getColumnIndex gives -1 for an unknown column. The field then
                                // stays null instead of getString being called with a bad index.
                                if (columnIndex >= 0)
                                    data.id = cursor.getString(columnIndex);

                                columnIndex = cursor.getColumnIndex(schedule_column_name);
                                if (columnIndex >= 0)
                                    data.name = cursor.getString(columnIndex);

                                columnIndex = cursor.getColumnIndex(schedule_column_timeslots);
                                if (columnIndex >= 0)
                                    data.timeslots = cursor.getString(columnIndex);

                                columnIndex = cursor.getColumnIndex(schedule_column_type);
                                if (columnIndex >= 0)
                                    data.type = cursor.getString(columnIndex);

                                columnIndex = cursor.getColumnIndex(schedule_column_typeID);
                                if (columnIndex >= 0)
                                    data.typeID = cursor.getString(columnIndex);

                                columnIndex = cursor.getColumnIndex(schedule_column_start);
                                if (columnIndex >= 0)
                                    data.start = cursor.getString(columnIndex);

                                columnIndex = cursor.getColumnIndex(schedule_column_stop);
                                if (columnIndex >= 0)
                                    data.stop = cursor.getString(columnIndex);

                                columnIndex = cursor.getColumnIndex(schedule_column_server);
                                if (columnIndex >= 0)
                                    data.server = cursor.getString(columnIndex);

                                columnIndex = cursor.getColumnIndex(schedule_column_account);
                                if (columnIndex >= 0)
                                    data.account = cursor.getString(columnIndex);

                                schedules.add(data);

                            } while (cursor.moveToNext());
                        }
                    }
                }

                // An empty ids array gives an empty list, not null.
                return schedules;

            } catch (SQLiteException | JSONException e) {
                SupportLog.log("Could not get schedule: " + e.getMessage());
            }
        }

        // Reached only after a logged SQLiteException or JSONException; rows read before the error
        // are dropped.
        return null;
    }

    /**
     * Returns every stored schedule for one server/account pair, of any id or type.
     */
    public ArrayList<ScheduleData> getSchedules(final String server, final String account, Context ctx) {
        // The list is created before the database opens, so a SQLite error returns it empty or
        // holding the rows read so far, never null.
        ArrayList<ScheduleData> schedules = new ArrayList<>();
        try (SQLSchedules sqlOpenHelper = new SQLSchedules(ctx)) {
            try (SQLiteDatabase database = sqlOpenHelper.getWritableDatabase()) {
                try (Cursor cursor = database.rawQuery("SELECT * FROM " + ScheduleTable + " WHERE " + schedule_column_server + " = ? AND " + schedule_column_account + " = ?", new String[]{String.valueOf(server), String.valueOf(account)})) {

                    if (cursor.moveToFirst()) {
                        do {
                            ScheduleData data = new ScheduleData();
                            int columnIndex;

                            columnIndex = cursor.getColumnIndex(schedule_column_ID);
                            if (columnIndex >= 0)
                                data.id = cursor.getString(columnIndex);

                            columnIndex = cursor.getColumnIndex(schedule_column_name);
                            if (columnIndex >= 0)
                                data.name = cursor.getString(columnIndex);

                            columnIndex = cursor.getColumnIndex(schedule_column_timeslots);
                            if (columnIndex >= 0)
                                data.timeslots = cursor.getString(columnIndex);

                            columnIndex = cursor.getColumnIndex(schedule_column_type);
                            if (columnIndex >= 0)
                                data.type = cursor.getString(columnIndex);

                            columnIndex = cursor.getColumnIndex(schedule_column_typeID);
                            if (columnIndex >= 0)
                                data.typeID = cursor.getString(columnIndex);

                            columnIndex = cursor.getColumnIndex(schedule_column_start);
                            if (columnIndex >= 0)
                                data.start = cursor.getString(columnIndex);

                            columnIndex = cursor.getColumnIndex(schedule_column_stop);
                            if (columnIndex >= 0)
                                data.stop = cursor.getString(columnIndex);

                            columnIndex = cursor.getColumnIndex(schedule_column_server);
                            if (columnIndex >= 0)
                                data.server = cursor.getString(columnIndex);

                            columnIndex = cursor.getColumnIndex(schedule_column_account);
                            if (columnIndex >= 0)
                                data.account = cursor.getString(columnIndex);

                            schedules.add(data);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (SQLiteException e) {
                SupportLog.log("Could not get schedule: " + e.getMessage());
            }
        }

        return schedules;
    }

}
