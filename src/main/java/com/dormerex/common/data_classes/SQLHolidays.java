/*
 * Persists holidays in one SQLite table and finds them by the triple of id, server and account,
 * which the queries treat as a row's identity though the schema enforces no uniqueness. Each data
 * method builds a fresh helper from the given Context, opens the database, runs one statement and
 * closes both through try-with-resources. As a result, the instance it is called on keeps no
 * connection open. SQLite errors are logged and swallowed: writes then do nothing, updateHoliday
 * gives -1, getHolidays an empty list and getHoliday null.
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

public class SQLHolidays extends SQLiteOpenHelper {
    final private static String DatabaseName = "cyberaccess_holidays";
    /**
     * SQLiteOpenHelper runs onUpgrade when the version stored on the device is lower than this,
     * and only onCreate for a new database.
     */
    final private static int DatabaseVersion = 2;
    final static private String holiday_column_ID = "id";
    final static private String holiday_column_name = "name";
    final static private String holiday_column_subsystem = "subsystem";
    final static private String holiday_column_year = "year";
    final static private String holiday_column_month = "month";
    final static private String holiday_column_day = "day";
    final static private String HolidayTable = "holidays";
    final static private String holiday_column_server = "server";
    final static private String holiday_column_account = "account";

    /**
     * This is the only unique column; id is plain TEXT, so nothing stops two rows sharing id,
     * server and account.
     */
    final static private String holiday_column_key = "_key";

    public SQLHolidays(Context p_context) {
        super(p_context, DatabaseName, null, DatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase p_db) {
        // A table created here already has server and account, so onUpgrade does not run on it
        // until the version is raised again.
        String createHolidayTable = "CREATE TABLE " + HolidayTable + " ("
                + holiday_column_key + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + holiday_column_ID + " TEXT, "
                + holiday_column_name + " TEXT, "
                + holiday_column_subsystem + " TEXT, "
                + holiday_column_year + " TEXT, "
                + holiday_column_month + " TEXT, "
                + holiday_column_day + " TEXT, "
                + holiday_column_server + " TEXT, "
                + holiday_column_account + " TEXT)";
        p_db.execSQL(createHolidayTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase p_db, int p_oldVersion, int p_newVersion) {
        // Both version numbers are ignored and each ALTER is tried on its own. An already existing
        // column raises an SQLiteException that is logged, and it does not block the other column.
        // Rows present before the ALTER hold NULL there, which the text-bound lookups below never
        // match.
        SupportLog.log("Upgrading database to " + p_newVersion);
        try {
            p_db.execSQL("ALTER TABLE " + HolidayTable + " ADD COLUMN " + holiday_column_server + " TEXT ");
        } catch (SQLiteException ex) {
            SupportLog.log("Server database column exists");
        }
        try {
            p_db.execSQL("ALTER TABLE " + HolidayTable + " ADD COLUMN " + holiday_column_account + " TEXT ");
        } catch (SQLiteException ex) {
            SupportLog.log("Account column exists");
        }

    }

    /**
     * The update is tried first. A return of 0 means no row matched id, server and account, so an
     * insert follows. A -1 from a failed update is not 0, so nothing is inserted then.
     */
    public void addOrUpdate(HolidayData p_holiday, Context p_context) {
        int retVal = updateHoliday(p_holiday,p_context);
        if(retVal == 0){ // not there
            addHoliday(p_holiday,p_context);
        } // was there
    }

    /**
     * Inserts without looking for a match, so two calls with the same holiday leave two rows. A
     * null field is stored as SQL NULL.
     */
    public void addHoliday(HolidayData p_holiday, Context p_context) {

        ContentValues values = new ContentValues();
        values.put(holiday_column_ID, p_holiday.id);
        values.put(holiday_column_name, p_holiday.name);
        values.put(holiday_column_subsystem, p_holiday.subsystem);
        values.put(holiday_column_year, p_holiday.year);
        values.put(holiday_column_month, p_holiday.month);
        values.put(holiday_column_day, p_holiday.day);
        values.put(holiday_column_server, p_holiday.server);
        values.put(holiday_column_account, p_holiday.account);

        try (SQLHolidays holidays = new SQLHolidays(p_context); SQLiteDatabase db = holidays.getWritableDatabase()) {
            db.insert(HolidayTable, null, values);

        } catch (SQLiteException e) {
            SupportLog.log("Could not add holiday: "+e.getMessage());
        }

    }

    /**
     * Returns the number of rows changed: 0 when none matched and -1 when SQLite throws. For
     * example, id "7", server "s" and account "a" touches only rows holding all three, and it
     * rewrites every such duplicate.
     */
    public int updateHoliday(HolidayData p_holiday, Context p_context) {

        ContentValues values = new ContentValues();
        values.put(holiday_column_ID, p_holiday.id);
        values.put(holiday_column_name, p_holiday.name);
        values.put(holiday_column_subsystem, p_holiday.subsystem);
        values.put(holiday_column_year, p_holiday.year);
        values.put(holiday_column_month, p_holiday.month);
        values.put(holiday_column_day, p_holiday.day);
        values.put(holiday_column_server, p_holiday.server);
        values.put(holiday_column_account, p_holiday.account);

        // updating row
        try (SQLHolidays holidays = new SQLHolidays(p_context); SQLiteDatabase db = holidays.getWritableDatabase()) {
            return db.update(HolidayTable, values,
                    holiday_column_ID + "=? AND " + holiday_column_server + "=? AND " + holiday_column_account + "=?",
                    new String[]{p_holiday.id, p_holiday.server, p_holiday.account});
        } catch (SQLiteException e) {
            SupportLog.log("Could not update holiday: "+e.getMessage());
            return -1;
        }
    }

    /**
     * Removes every row matching all three keys, so duplicates go together. No match passes
     * silently, and the deleted count is not returned.
     */
    public void removeHoliday(String p_holidayID, String p_server, String p_account, Context p_context) {
        try (SQLHolidays holidays = new SQLHolidays(p_context); SQLiteDatabase db = holidays.getWritableDatabase()) {
            db.delete(HolidayTable, holiday_column_ID + "=? AND " + holiday_column_server + "=? AND " + holiday_column_account + "=?",
                    new String[]{p_holidayID, p_server, p_account});
        } catch (SQLiteException e) {
            SupportLog.log("Could not remove holiday: "+e.getMessage());
        }
    }

    /**
     * Returns every holiday for one server and account in whatever order SQLite yields, since
     * there is no ORDER BY. An empty list means either no match or a logged failure.
     */
    public ArrayList<HolidayData> getHolidays(Context p_context, String p_server, String p_account) {

        ArrayList<HolidayData> holidayList = new ArrayList<>();
        HolidayData holiday;
        String selectQuery = "SELECT * FROM " + HolidayTable + " WHERE "
                + holiday_column_server + " = ? AND "
                + holiday_column_account + " = ?";
        // null arguments are bound as the text "null", as plain concatenation would produce
        String[] selectArgs = new String[]{String.valueOf(p_server), String.valueOf(p_account)};

        // getWritableDatabase is used even for reading; opening it also creates or upgrades the
        // database file when needed.
        try (SQLHolidays holidays = new SQLHolidays(p_context); SQLiteDatabase db = holidays.getWritableDatabase(); Cursor cursor = db.rawQuery(selectQuery, selectArgs)) {
            // moveToFirst is false for an empty result, leaving the list empty; otherwise the
            // do-while reads the first row before advancing.
            if (cursor.moveToFirst()) {
                do {
                    holiday = new HolidayData();

                    // getColumnIndex returns -1 for an unknown name, so an absent column leaves
                    // that field null instead of throwing.
                    int col = cursor.getColumnIndex(holiday_column_ID);
                    if (col >= 0) holiday.id = cursor.getString(col);

                    col = cursor.getColumnIndex(holiday_column_name);
                    if (col >= 0) holiday.name = cursor.getString(col);

                    col = cursor.getColumnIndex(holiday_column_subsystem);
                    if (col >= 0) holiday.subsystem = cursor.getString(col);

                    col = cursor.getColumnIndex(holiday_column_year);
                    if (col >= 0) holiday.year = cursor.getString(col);

                    col = cursor.getColumnIndex(holiday_column_month);
                    if (col >= 0) holiday.month = cursor.getString(col);

                    col = cursor.getColumnIndex(holiday_column_day);
                    if (col >= 0) holiday.day = cursor.getString(col);

                    col = cursor.getColumnIndex(holiday_column_server);
                    if (col >= 0) holiday.server = cursor.getString(col);

                    col = cursor.getColumnIndex(holiday_column_account);
                    if (col >= 0) holiday.account = cursor.getString(col);

                    holidayList.add(holiday);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            SupportLog.log("Could not get holiday: "+e.getMessage());
        }


        // return holiday list
        return holidayList;
    }

    /**
     * Returns the holiday matching id, server and account, or null when nothing matches or SQLite
     * fails, so callers must check for null. With duplicates, only the first row the cursor yields
     * is read.
     */
    public HolidayData getHoliday(String p_holidayID, Context p_context, String p_server, String p_account) {

        HolidayData holiday = null;

        String selectQuery = "SELECT * FROM " + HolidayTable + " WHERE " + holiday_column_ID + " = ? AND "
                + holiday_column_server + " = ? AND "
                + holiday_column_account + " = ?";
        // null arguments are bound as the text "null", as plain concatenation would produce
        String[] selectArgs = new String[]{String.valueOf(p_holidayID), String.valueOf(p_server),
                String.valueOf(p_account)};


        try (SQLHolidays holidays = new SQLHolidays(p_context); SQLiteDatabase db = holidays.getWritableDatabase(); Cursor cursor = db.rawQuery(selectQuery, selectArgs)) {
            if (cursor.moveToFirst()) {

                holiday = new HolidayData();

                int col = cursor.getColumnIndex(holiday_column_ID);
                if (col >= 0) holiday.id = cursor.getString(col);

                col = cursor.getColumnIndex(holiday_column_name);
                if (col >= 0) holiday.name = cursor.getString(col);

                col = cursor.getColumnIndex(holiday_column_subsystem);
                if (col >= 0) holiday.subsystem = cursor.getString(col);

                col = cursor.getColumnIndex(holiday_column_year);
                if (col >= 0) holiday.year = cursor.getString(col);

                col = cursor.getColumnIndex(holiday_column_month);
                if (col >= 0) holiday.month = cursor.getString(col);

                col = cursor.getColumnIndex(holiday_column_day);
                if (col >= 0) holiday.day = cursor.getString(col);

                col = cursor.getColumnIndex(holiday_column_server);
                if (col >= 0) holiday.server = cursor.getString(col);

                col = cursor.getColumnIndex(holiday_column_account);
                if (col >= 0) holiday.account = cursor.getString(col);

            }

        } catch (SQLiteException e) {
            SupportLog.log("Could not get holiday: "+e.getMessage());
        }


        return holiday;
    }

}
