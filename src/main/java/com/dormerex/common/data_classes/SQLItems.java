/*
 * Keeps door and lock records in one SQLite table on the device, and adds schema creation and
 * migration plus insert, update, delete and read helpers. Each data method builds its own helper
 * from the passed Context inside try-with-resources, gets a writable database, runs its statement
 * and closes the helper, so the instance it is called on holds no open connection. Writes usually
 * go through addOrUpdate, which tries an update keyed on the id column and inserts only when no
 * row matched. Reads map columns back onto ItemData fields by column name. SQLite errors are
 * logged and not rethrown.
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

/**
 * The framework calls onCreate when no database file exists yet, and onUpgrade when the stored
 * version is lower than DatabaseVersion.
 */
public class SQLItems extends SQLiteOpenHelper {
    /**
     * Raising this number makes the framework call onUpgrade the next time an existing database is
     * opened. A new column added to onCreate therefore also needs its own ALTER step in onUpgrade,
     * or upgraded installs will lack it.
     */
    private static final int DatabaseVersion = 12;
    private static final String DatabaseName = "cyberaccess_doors";
    /**
     * Both record kinds live in this one table. The type column separates them, and the delete
     * helpers match its literal values "door" and "lock".
     */
    private static final String DoorTable = "door";
    /**
     * Holds the external id string that updateDoor, removeDoors and getItem match on. It is
     * separate from the integer primary key.
     */
    private static final String door_column_ID = "id";
    private static final String door_column_name = "name";
    private static final String door_column_user = "user";
    private static final String door_column_auto_open = "auto_open";
    private static final String door_column_auto_prefs = "auto_prefs";
    private static final String door_column_proximity = "proximity";
    private static final String door_column_schedule = "schedule";
    /**
     * Autoincrement integer primary key that SQLite assigns on insert; no method here reads or
     * sets it.
     */
    private static final String door_column_key = "_key";
    private static final String door_column_server = "server";
    private static final String door_column_account = "account";
    private static final String door_column_alias = "alias";
    private static final String door_column_type = "type";
    private static final String door_column_credTypes = "credTypes";
    private static final String door_column_lockType = "lockType";
    private static final String door_column_flash_access = "flash_access";
    private static final String door_column_group_id = "group_id";
    private static final String door_column_item_id = "item_id";
    private static final String door_column_tz_index = "tz_index";
    /**
     * The Context goes straight to SQLiteOpenHelper, and no database is opened until
     * getWritableDatabase is called.
     */
    public SQLItems(Context context) {
        super(context, DatabaseName, null, DatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // auto_open, auto_prefs and flash_access default to 0. A row inserted without them reads
        // back as false, because the readers treat only 1 as true.
        String createDoorTable = "CREATE TABLE " + DoorTable + " (" +
                door_column_key + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                door_column_ID + " TEXT, " +
                door_column_name + " TEXT, " +
                door_column_user + " TEXT, " +
                door_column_auto_open + " INTEGER DEFAULT 0, " +
                door_column_auto_prefs + " INTEGER DEFAULT 0," +
                door_column_proximity + " INTEGER, " +
                door_column_schedule + " TEXT, " + door_column_server + " TEXT, " + door_column_account + " TEXT, " + door_column_alias + " TEXT, " + door_column_type + " TEXT, " +
                door_column_credTypes + " TEXT, " + door_column_lockType + " TEXT, " + door_column_flash_access + " TINYINT DEFAULT 0, " + door_column_group_id + " INTEGER, " + door_column_item_id + " INTEGER, " + door_column_tz_index + " INTEGER)";
        sqLiteDatabase.execSQL(createDoorTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        SupportLog.log("Upgrading database to " + newVersion);
        // A database older than version 2 is dropped and rebuilt with the full schema, so its
        // stored rows are lost. The return skips the ALTER steps because onCreate has already made
        // every column.
        if(oldVersion < 2) {
            String deleteTable = "DROP TABLE IF EXISTS " + DoorTable;
            sqLiteDatabase.execSQL(deleteTable);
            onCreate(sqLiteDatabase);
            return;
        }

        // Each column is added in its own try block because SQLite rejects ADD COLUMN for a column
        // that already exists. Catching per column lets an upgrade from any later version add only
        // what is missing and carry on. For example, a table that already has server and account
        // logs two caught failures, then gains the remaining columns. Any other SQLiteException
        // here is caught and logged the same way.
        try{
            String addServerColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_server + " TEXT ";
            sqLiteDatabase.execSQL(addServerColumn);
        }catch (SQLiteException ex){
            SupportLog.log("Server database column exists");
        }

        try{
            String addAccountColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_account + " TEXT ";
            sqLiteDatabase.execSQL(addAccountColumn);
        }catch (SQLiteException ex){
            SupportLog.log("Account column exists");
        }

        try {
            String addAliasColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_alias + " TEXT ";
            sqLiteDatabase.execSQL(addAliasColumn);
        }catch (SQLiteException ex){
            SupportLog.log("Alias column exists");
        }

        try {
            String addTypeColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_type + " TEXT ";
            sqLiteDatabase.execSQL(addTypeColumn);
        }catch (SQLiteException ex){
            SupportLog.log("Type column exists");
        }

        try {
            String addTypeColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_credTypes + " TEXT ";
            sqLiteDatabase.execSQL(addTypeColumn);
        }catch (SQLiteException ex){
            SupportLog.log("credTypes column exists");
        }

        try {
            String addTypeColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_lockType + " TEXT ";
            sqLiteDatabase.execSQL(addTypeColumn);
        }catch (SQLiteException ex){
            SupportLog.log("lockType column exists");
        }

        try {
            // The DEFAULT gives existing rows 0 for flash_access. The INTEGER columns added below
            // have no default, so they hold NULL in rows that existed before the upgrade.
            String addTypeColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_flash_access + " TINYINT DEFAULT 0 ";
            sqLiteDatabase.execSQL(addTypeColumn);
        }catch (SQLiteException ex){
            SupportLog.log("flashAccess column exists");
        }

        try {
            String addTypeColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_group_id + " INTEGER ";
            sqLiteDatabase.execSQL(addTypeColumn);
        }catch (SQLiteException ex){
            SupportLog.log("groupId column exists");
        }

        // tz_index is added before item_id here, while onCreate lists them the other way round.
        // Fresh and upgraded tables can therefore order columns differently, which does not matter
        // because every reader looks columns up by name.
        try {
            String addTypeColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_tz_index + " INTEGER ";
            sqLiteDatabase.execSQL(addTypeColumn);
        }catch (SQLiteException ex){
            SupportLog.log("tzIndex column exists");
        }

        try {
            String addTypeColumn = "ALTER TABLE " + DoorTable + " ADD COLUMN " + door_column_item_id + " INTEGER ";
            sqLiteDatabase.execSQL(addTypeColumn);
        }catch (SQLiteException ex){
            SupportLog.log("itemId column exists");
        }

    }

    /**
     * Upsert keyed on id. updateDoor returns the number of rows changed, so 0 means no row had
     * this id and addDoor inserts a new row. If updateDoor hits an SQLiteException it returns -1,
     * which is not 0, so no insert is attempted. If several rows share the id, all of them are
     * updated.
     */
    public void addOrUpdate(ItemData data, Context ctx){
        int n = updateDoor(data, ctx);
        if(n == 0)
            addDoor(data, ctx);
    }

    /**
     * Inserts one row carrying every column from data. Nothing checks for an existing row with the
     * same id first, so calling this directly can create duplicates that addOrUpdate would have
     * avoided. The row id returned by insert is not used.
     */
    public void addDoor(ItemData data, Context context){
        try {
            try
                    (SQLItems dataSource = new SQLItems(context)) {
                SQLiteDatabase db = dataSource.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(door_column_ID, data.id);
                contentValues.put(door_column_name, data.publicName);
                contentValues.put(door_column_user, data.user);
                contentValues.put(door_column_auto_open, data.auto_open);
                contentValues.put(door_column_auto_prefs, data.auto_prefs);
                // Proximity is stored as 4 on every insert, whatever data.proximity holds. Only
                // updateDoor writes the caller's value, and only when publicName is non-null.
                contentValues.put(door_column_proximity, 4);
                contentValues.put(door_column_schedule, data.schedule);
                contentValues.put(door_column_server, data.server);
                contentValues.put(door_column_account, data.account);
                contentValues.put(door_column_alias, data.alias);
                contentValues.put(door_column_type, data.type);
                contentValues.put(door_column_credTypes, data.credTypes);
                contentValues.put(door_column_lockType, data.lockType);
                contentValues.put(door_column_flash_access, data.flashAccess);
                contentValues.put(door_column_group_id, data.groupId);
                contentValues.put(door_column_tz_index, data.tzIndex);
                contentValues.put(door_column_item_id, data.itemId);
                db.insert(DoorTable, null, contentValues);
            }
        }
        catch (SQLiteException e)
        {
            SupportLog.log("Could not add door: " + e.getMessage());
        }
    }

    /**
     * Updates every row whose id equals data.id exactly and returns how many changed, or -1 when
     * SQLite throws. Columns not guarded below are always overwritten with whatever the field
     * holds, even null.
     */
    public int updateDoor(ItemData data, Context context) {
        try {
            try
                    (SQLItems dataSource = new SQLItems(context)) {
                SQLiteDatabase db = dataSource.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(door_column_user, data.user);
                contentValues.put(door_column_server, data.server);
                contentValues.put(door_column_account, data.account);
                // name, proximity and auto_prefs are written together only when publicName is set.
                // A record without a name therefore leaves all three stored values unchanged.
                if (data.publicName != null) {
                    contentValues.put(door_column_name, data.publicName);
                    contentValues.put(door_column_proximity, data.proximity);
                    contentValues.put(door_column_auto_prefs, data.auto_prefs ? 1 : 0);
                }
                contentValues.put(door_column_auto_open, data.auto_open == true ? 1 : 0);
                contentValues.put(door_column_schedule, data.schedule);
                // A null alias keeps the stored alias rather than clearing it.
                if (data.alias != null)
                    contentValues.put(door_column_alias, data.alias);
                contentValues.put(door_column_type, data.type);
                contentValues.put(door_column_credTypes, data.credTypes);
                contentValues.put(door_column_lockType, data.lockType);
                contentValues.put(door_column_flash_access, data.flashAccess ? 1 : 0);
                contentValues.put(door_column_group_id, data.groupId);
                contentValues.put(door_column_tz_index, data.tzIndex);
                contentValues.put(door_column_item_id, data.itemId);
                // The id is matched with =, so unlike getItem an update never touches rows whose
                // id merely ends with this value.
                return db.update(DoorTable, contentValues, door_column_ID + " = ?", new String[]{data.id});
            }
        }
        catch (SQLiteException ex){
            SupportLog.log("Could not update door: " + ex.getMessage());
            return -1;
        }
    }

    /**
     * Deletes every row whose id equals the given value exactly, whatever its type. The count of
     * deleted rows is discarded.
     */
    public void removeDoors(String id, Context context) {
        try {
            try (SQLItems dataSource = new SQLItems(context)) {
                SQLiteDatabase db = dataSource.getWritableDatabase();
                db.delete(DoorTable, door_column_ID + " = ?", new String[]{id});
            }
        }
        catch (SQLiteException ex){
            SupportLog.log("Could not remove door: " + ex.getMessage());
        }
    }

    /**
     * Deletes "door" rows whose server, account and user all equal the arguments. A row with NULL
     * in any of those columns never matches, because = with NULL is not true in SQL.
     */
    public void removeAllDoors(String server, String accountName, String user, Context context){
        try {
            try (SQLItems dataSource = new SQLItems(context)) {
                SQLiteDatabase db = dataSource.getWritableDatabase();
                db.delete(DoorTable, door_column_server + "=? AND " + door_column_account + "=? AND " + door_column_user + "=? AND " + door_column_type + " =?", new String[]{server, accountName, user, "door"});
            }
        }
        catch (SQLiteException ex){
            SupportLog.log("Could not remove all doors: " + ex.getMessage());
        }
    }

    /**
     * Deletes every "door" row across all servers, accounts and users. The inner try closes the
     * database object and the outer one closes the helper. Only the inner try catches
     * SQLiteException.
     */
    public void removeAllDoors(Context ctx ) {
        try (SQLItems dataSource = new SQLItems(ctx)) {
            try (SQLiteDatabase db = dataSource.getWritableDatabase()) {
                db.delete(DoorTable, door_column_type + " =?", new String[]{"door"});
            } catch (SQLiteException ex) {
                SupportLog.log("Could not remove all doors: " + ex.getMessage());
            }
        }
    }
    /**
     * Uses the same three-column filter as the matching removeAllDoors overload, but with type
     * "lock".
     */
    public void removeAllLocks(String server, String accountName, String user, Context context){
        try {
            try (SQLItems dataSource = new SQLItems(context)) {
                SQLiteDatabase db = dataSource.getWritableDatabase();
                db.delete(DoorTable, door_column_server + "=? AND " + door_column_account + "=? AND " + door_column_user + "=? AND " + door_column_type + " =?", new String[]{server, accountName, user, "lock"});
            }
        }
        catch (SQLiteException ex){
            SupportLog.log("Could not remove all locks: " + ex.getMessage());
        }
    }

    /**
     * Deletes every "lock" row regardless of server, account or user.
     */
    public void removeAllLocks(Context ctx ) {
        try (SQLItems dataSource = new SQLItems(ctx)) {
            try (SQLiteDatabase db = dataSource.getWritableDatabase()) {
                db.delete(DoorTable, door_column_type + " =?", new String[]{"lock"});
            } catch (SQLiteException ex) {
                SupportLog.log("Could not remove all doors: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns the first matching row, or null when none match or SQLite throws. With id "42",
     * stored ids "142" and "A42" both qualify, and with no ORDER BY the row returned among several
     * matches is not fixed. % and _ inside id act as LIKE wildcards, and SQLite's LIKE ignores
     * ASCII case by default.
     */
    public ItemData getItem(String id, Context context)
    {
        try (SQLItems dataSource = new SQLItems(context)) {
            SQLiteDatabase db = dataSource.getWritableDatabase();
            // Matches ids ending with the given value
            String QUERY = "SELECT * FROM " + DoorTable + " WHERE " + door_column_ID + " LIKE ?";
            try (Cursor cursor = db.rawQuery(QUERY, new String[]{"%" + id})) {
                if (cursor.moveToFirst()) {
                    ItemData result = new ItemData();
                    int index;

                    // Each column is looked up by name. When getColumnIndex returns -1 the field
                    // is skipped and keeps its ItemData default.
                    if((index = cursor.getColumnIndex(door_column_ID)) >= 0)
                        result.id = cursor.getString(index);

                    if((index = cursor.getColumnIndex(door_column_name)) >= 0)
                        result.publicName = cursor.getString(index);

                    if((index = cursor.getColumnIndex(door_column_user)) >= 0)
                        result.user = cursor.getString(index);

                    // Only a stored 1 gives true; 0 or any other number gives false.
                    if((index = cursor.getColumnIndex(door_column_auto_open)) >= 0)
                        result.auto_open = cursor.getInt(index) == 1;

                    if((index = cursor.getColumnIndex(door_column_auto_prefs)) >= 0)
                        result.auto_prefs = cursor.getInt(index) == 1;

                    if((index = cursor.getColumnIndex(door_column_proximity)) >= 0)
                        result.proximity = cursor.getInt(index);

                    if((index = cursor.getColumnIndex(door_column_schedule)) >= 0)
                        result.schedule = cursor.getString(index);

                    if((index = cursor.getColumnIndex(door_column_server)) >= 0)
                        result.server = cursor.getString(index);

                    if((index = cursor.getColumnIndex(door_column_account)) >= 0)
                        result.account = cursor.getString(index);

                    if((index = cursor.getColumnIndex(door_column_alias)) > 0)
                        result.alias = cursor.getString(index);
                    if((index = cursor.getColumnIndex(door_column_type)) >= 0)
                        result.type = cursor.getString(index);
                    if((index = cursor.getColumnIndex(door_column_credTypes)) >= 0)
                        result.credTypes = cursor.getString(index);
                    if((index = cursor.getColumnIndex(door_column_lockType)) >= 0)
                        result.lockType = cursor.getString(index);
                    if((index = cursor.getColumnIndex(door_column_flash_access)) >= 0)
                        result.flashAccess = cursor.getInt(index) == 1;
                    if((index = cursor.getColumnIndex(door_column_group_id)) >= 0)
                        result.groupId = cursor.getInt(index);
                    if((index = cursor.getColumnIndex(door_column_tz_index)) >= 0)
                        result.tzIndex = cursor.getInt(index);
                    if((index = cursor.getColumnIndex(door_column_item_id)) >= 0)
                        result.itemId = cursor.getInt(index);
                    // Only the first row of the cursor is mapped; any further matches are ignored.
                    return result;
                }
            }
        }
        catch (SQLiteException ex)
        {
            SupportLog.log("Could not get door: " + ex.getMessage());
            return null;
        }
        // Reached when the cursor is empty, meaning no id ended with the given value.
        return null;
    }

    /**
     * Returns every row of both types as new ItemData objects, in cursor order. On an
     * SQLiteException the error is logged and the rows already added are returned. The result is
     * therefore never null but may be partial or empty.
     */
    public ArrayList<ItemData> getDoors(Context context) {
        ArrayList<ItemData> doors = new ArrayList<>();
        try (SQLItems dataSource = new SQLItems(context)) {
            SQLiteDatabase db = dataSource.getWritableDatabase();
            String QUERY = "SELECT * FROM " + DoorTable;
            // The query has no placeholders, so an empty argument array is passed.
            try (Cursor cursor = db.rawQuery(QUERY, new String[]{})) {
                // moveToFirst returns false for an empty table. The do-while body then never runs
                // and the empty list is returned.
                if (cursor.moveToFirst()) {
                    do {
                        ItemData result = new ItemData();
                        int index;

                        if ((index = cursor.getColumnIndex(door_column_ID)) >= 0)
                            result.id = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_name)) >= 0)
                            result.publicName = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_user)) >= 0)
                            result.user = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_auto_open)) >= 0)
                            result.auto_open = cursor.getInt(index) == 1;
                        if ((index = cursor.getColumnIndex(door_column_auto_prefs)) >= 0)
                            result.auto_prefs = cursor.getInt(index) == 1;
                        if ((index = cursor.getColumnIndex(door_column_proximity)) >= 0)
                            result.proximity = cursor.getInt(index);
                        if ((index = cursor.getColumnIndex(door_column_schedule)) >= 0)
                            result.schedule = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_server)) >= 0)
                            result.server = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_account)) >= 0)
                            result.account = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_alias)) >= 0)
                            result.alias = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_type)) >= 0)
                            result.type = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_credTypes)) >= 0)
                            result.credTypes = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_lockType)) >= 0)
                            result.lockType = cursor.getString(index);
                        if ((index = cursor.getColumnIndex(door_column_flash_access)) >= 0)
                            result.flashAccess = cursor.getInt(index) == 1;
                        if ((index = cursor.getColumnIndex(door_column_group_id)) >= 0)
                            result.groupId = cursor.getInt(index);
                        if ((index = cursor.getColumnIndex(door_column_tz_index)) >= 0)
                            result.tzIndex = cursor.getInt(index);
                        if((index = cursor.getColumnIndex(door_column_item_id)) >= 0)
                            result.itemId = cursor.getInt(index);
                        // Each row gets its own ItemData, so changing one returned entry does not
                        // affect the others.
                        doors.add(result);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (SQLiteException ex)
        {
            SupportLog.log("Could not get door: " + ex.getMessage());
        }
        return doors;
    }
}
