/*
 * Keeps one row per server, account and user triple in a local SQLite table, so the app can save
 * and restore CawData records. Each public data method builds its own SQLServer helper and
 * writable database in try-with-resources, and both are closed before the method returns, so
 * callers keep no connection between calls. addOrUpdate tries updateServer first and falls back to
 * addServer. removeServer and removeAllServers follow the row delete with SQLItems.removeAllDoors
 * and removeAllLocks for the same scope. SQLiteExceptions are logged through SupportLog and not
 * rethrown, and getServer returns null when nothing is found.
 */
package com.dormerex.cyberaccess.data_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.SQLItems;

public class SQLServer extends SQLiteOpenHelper
{
    // All Static variables
    // Database Version
    private static final int DatabaseVersion = 6;

    // Database Name
    private static final String DatabaseName = "cyberaccess_servers";

    // Servers table name
    private static final String ServerTable = "server";

    // Server Table Columns names
    private static final String server_column_key = "_key";
    /**
     * The server, account and user columns together pick out a row in updateServer, removeServer
     * and getServer; the table declares no unique constraint on them, so keeping one row per
     * triple depends on callers going through addOrUpdate.
     */
    private static final String server_column_server = "server";
    private static final String server_column_account = "account";
    private static final String server_column_user = "user";
    private static final String server_column_last_sync = "last_sync";
    /**
     * Stored as INTEGER and read back with getLong.
     */
    private static final String server_column_last_mono = "last_mono";
    /**
     * Holds CawData.events as text; the cache column after it holds cacheExpiration as an int.
     */
    private static final String server_column_events = "events";
    private static final String server_column_cache_events = "cache_events";
    private static final String server_column_company_name = "company_name";
    private static final String server_column_company_link = "company_link";
    private static final String server_column_company_email = "company_email";
    private static final String server_column_company_phone = "company_phone";
    private static final String server_column_company_photo = "company_photo";
    /**
     * These two flags are stored as integers with a default of 0, and getServer reads them as true
     * only when the value is exactly 1.
     */
    private static final String server_column_pin_required = "pin_required";
    private static final String server_column_new_pin_required = "new_pin_required";
    private static final String server_column_pin_crc = "pin_crc";


    /**
     * Opening is lazy: the database file is created or upgraded only on the first
     * getWritableDatabase call, which is where onCreate or onUpgrade runs.
     */
    public SQLServer(Context context)
    {
        super(context, DatabaseName, null, DatabaseVersion);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Builds the full current schema, so a fresh install at version 6 gets every column at
        // once and never runs onUpgrade; this column list and the ALTER steps in onUpgrade must
        // describe the same columns.
        String CREATE_SERVER_TABLE = "CREATE TABLE " + ServerTable + " ("
                + server_column_key + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + server_column_server + " TEXT, "
                + server_column_account + " TEXT, "
                + server_column_user + " TEXT, "
                + server_column_last_sync + " TEXT, "
                + server_column_last_mono + " INTEGER, "
                + server_column_events + " TEXT, "
                + server_column_cache_events + " INTEGER, "
                + server_column_company_name + " TEXT, "
                + server_column_company_link + " TEXT, "
                + server_column_company_email + " TEXT, "
                + server_column_company_phone + " TEXT, "
                + server_column_company_photo + " TEXT, "
                + server_column_pin_required + " INTEGER DEFAULT 0, "
                + server_column_new_pin_required + " INTEGER DEFAULT 0, "
                + server_column_pin_crc + " TEXT" + ")";

        db.execSQL(CREATE_SERVER_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // oldVersion is not consulted; every ALTER is tried on each upgrade, and a column that
        // already exists makes SQLite raise an error that is caught and logged. For example,
        // upgrading a table that already has events and cache_events makes the first two steps
        // fail quietly, and the remaining eight columns are added.
        SupportLog.log("Upgrading database to " + newVersion);

        // Each ALTER sits in its own try block, so one existing column does not stop the later
        // columns from being added.
        try
        {
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_events + " TEXT ");
        } catch (SQLiteException e)
        {
            SupportLog.log("Server database column exists");
        }

        try
        {
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_cache_events + " INTEGER ");
        } catch (SQLiteException e)
        {
            SupportLog.log("Server database column exists");
        }

        try
        {
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_company_name + " TEXT ");
        }
        catch (SQLiteException e)
        {
            SupportLog.log("server company name column exists");
        }

        try
        {
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_company_link + " TEXT ");
        }
        catch (SQLiteException e)
        {
            SupportLog.log("server company link column exists");
        }

        try
        {
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_company_email + " TEXT ");
        }
        catch (SQLiteException e)
        {
            SupportLog.log("server company email column exists");
        }

        try
        {
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_company_phone + " TEXT ");
        }
        catch (SQLiteException e)
        {
            SupportLog.log("server company phone column exists");
        }

        try
        {
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_company_photo + " TEXT ");
        } catch (SQLiteException e)
        {
            SupportLog.log("server company phone column exists");
        }

        try
        {
            // DEFAULT 0 gives rows that existed before the upgrade a false pin flag, the same as
            // rows created by onCreate.
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_pin_required + " INTEGER DEFAULT 0 ");
        } catch (SQLiteException e)
        {
            SupportLog.log("server pin required column exists");
        }

        try
        {
            // Same default as pin_required, so old rows read back as not needing a new PIN.
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_new_pin_required + " INTEGER DEFAULT 0 ");
        } catch (SQLiteException e)
        {
            SupportLog.log("server new pin required column exists");
        }

        try
        {
            db.execSQL("ALTER TABLE " + ServerTable + " ADD COLUMN " + server_column_pin_crc + " TEXT ");
        }
        catch (SQLiteException e)
        {
            SupportLog.log("server pin crc column exists");
        }
    }


    /**
     * Whether to insert depends on how many rows the update changed. For a new triple it returns 0
     * and a row is inserted. For a stored triple it returns 1 and nothing is inserted. The failure
     * value -1 is not 0, so no insert is tried after an update error.
     */
    public void addOrUpdate(CawData c, Context context)
    {
        int updated = updateServer(c,context);

        if(updated == 0)
        {
            addServer(c, context);
        }
    }

    // Adding cyber server
    public void addServer(CawData c, Context context)
    {
        // A fresh helper is built from the context instead of using this instance, and closing it
        // at the end of the block also releases the database.
        try (SQLiteOpenHelper db = new SQLServer(context))
        {
            try (SQLiteDatabase d = db.getWritableDatabase())
            {
                ContentValues values = new ContentValues();

                // This field-to-column mapping is repeated in updateServer and read back in
                // getServer, so a field added in one place must be added in all three.
                values.put(server_column_server, c.address);
                values.put(server_column_account, c.accountName);
                values.put(server_column_user, c.issuedName);
                values.put(server_column_last_sync, c.last_sync);
                values.put(server_column_last_mono, c.last_sync_mono);
                values.put(server_column_events, c.events);
                values.put(server_column_cache_events, c.cacheExpiration);
                values.put(server_column_company_name, c.companyName);
                values.put(server_column_company_link, c.companyLink);
                values.put(server_column_company_email, c.companyEmail);
                values.put(server_column_company_phone, c.companyPhone);
                values.put(server_column_company_photo, c.companyPhoto);
                // The booleans are bound as 1 or 0, which matches the == 1 test used when reading
                // them back.
                values.put(server_column_pin_required, c.pin_required);
                values.put(server_column_new_pin_required, c.new_pin_required);
                values.put(server_column_pin_crc, c.pin_crc);

                // insert reports a failed write by returning -1 rather than throwing, so such a
                // failure does not reach the catch below.
                d.insert(ServerTable, null, values);
            }
            catch (SQLiteException e)
            {
                SupportLog.log("Could not add server: " + e.getMessage());
            }
        }
    }

    // Updating cyber server
    public int updateServer(CawData c, Context context)
    {
        // The value returned is the number of rows changed, or -1 if SQLite threw.
        try (SQLiteOpenHelper db = new SQLServer(context))
        {
            try (SQLiteDatabase d = db.getWritableDatabase())
            {
                ContentValues values = new ContentValues();

                values.put(server_column_server, c.address);
                values.put(server_column_account, c.accountName);
                values.put(server_column_user, c.issuedName);
                values.put(server_column_last_sync, c.last_sync);
                values.put(server_column_last_mono, c.last_sync_mono);
                values.put(server_column_events, c.events);
                values.put(server_column_cache_events, c.cacheExpiration);
                values.put(server_column_company_name, c.companyName);
                values.put(server_column_company_link, c.companyLink);
                values.put(server_column_company_email, c.companyEmail);
                values.put(server_column_company_phone, c.companyPhone);
                values.put(server_column_company_photo, c.companyPhoto);
                values.put(server_column_pin_required, c.pin_required);
                values.put(server_column_new_pin_required, c.new_pin_required);
                values.put(server_column_pin_crc, c.pin_crc);

                // The three key values are written back unchanged and also bound as the WHERE
                // arguments, so a record is only updated in place and never moved to another
                // triple.
                return d.update(ServerTable, values, server_column_server + "=? AND " + server_column_account + "=? AND " + server_column_user + "=?", new String[]
                        {
                                c.address, c.accountName, c.issuedName
                        });
            }
            catch (SQLiteException e)
            {
                SupportLog.log("Could not update server: " + e.getMessage());
                // -1 tells a failure apart from the 0 that means no row matched; addOrUpdate
                // depends on that difference.
                return -1;
            }
        }
    }

    // Deleting a server
    public void removeServer(String server, String account, String user, Context context)
    {
        try (SQLiteOpenHelper db = new SQLServer(context))
        {
            try (SQLiteDatabase d = db.getWritableDatabase())
            {
                // Removes every row for the triple, which includes any duplicates.
                d.delete(ServerTable, server_column_server + "=? AND " + server_column_account + "=? AND " + server_column_user + "=?", new String[]
                        { server, account, user });

                // Item cleanup runs only when the server delete did not throw. Its own exceptions
                // are caught here, so the server row stays deleted even if door or lock removal
                // fails.
                try (SQLItems si = new SQLItems(context))
                {
                    si.removeAllDoors(server, account, user, context);
                    si.removeAllLocks(server, account, user, context);
                }
                catch (SQLiteException e)
                {
                    SupportLog.log("Could not remove items: " + e.getMessage());
                }
            }
            catch (SQLiteException e)
            {
                SupportLog.log("Could not remove server: " + e.getMessage());
            }
        }
        catch (SQLiteException e)
        {
            SupportLog.log("Could not remove server: " + e.getMessage());
        }
    }

    public CawData getServer(String server, String account, String user, Context context)
    {
        try (SQLiteOpenHelper db = new SQLServer(context))
        {
            // Using a writable handle for a read still makes sure onCreate or onUpgrade has run
            // before the query.
            try (SQLiteDatabase d = db.getWritableDatabase())
            {
                String query = "SELECT * FROM " + ServerTable + " WHERE " + server_column_server + " = ? AND "
                        + server_column_account + " = ? AND " + server_column_user + " = ?";

                // Null values are bound as the text "null"
                try (Cursor cursor = d.rawQuery(query, new String[]{
                        String.valueOf(server), String.valueOf(account), String.valueOf(user)}))
                {
                    // Only the first matching row is read; if duplicate triples exist, which one
                    // comes first is not fixed, because the query has no ORDER BY.
                    if (cursor.moveToFirst())
                    {
                        CawData c = new CawData();

                        // getColumnIndex returns -1 for a column the table lacks, and in that case
                        // the field keeps the value CawData was constructed with.
                        int idx = cursor.getColumnIndex(server_column_server);
                        if (idx >= 0)
                        {
                            c.address = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_account);
                        if (idx >= 0)
                        {
                            c.accountName = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_user);
                        if (idx >= 0)
                        {
                            c.issuedName = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_last_sync);
                        if (idx >= 0)
                        {
                            c.last_sync = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_last_mono);
                        if (idx >= 0)
                        {
                            c.last_sync_mono = cursor.getLong(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_events);
                        if (idx >= 0)
                        {
                            c.events = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_cache_events);
                        if (idx >= 0)
                        {
                            c.cacheExpiration = cursor.getInt(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_company_name);
                        if (idx >= 0)
                        {
                            c.companyName = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_company_link);
                        if (idx >= 0)
                        {
                            c.companyLink = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_company_email);
                        if (idx >= 0)
                        {
                            c.companyEmail = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_company_phone);
                        if (idx >= 0)
                        {
                            c.companyPhone = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_company_photo);
                        if (idx >= 0)
                        {
                            c.companyPhoto = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex(server_column_pin_required);
                        if (idx >= 0)
                        {
                            // A stored 0, or any value other than 1, becomes false.
                            c.pin_required = cursor.getInt(idx) == 1;
                        }
                        idx = cursor.getColumnIndex(server_column_new_pin_required);
                        if (idx >= 0)
                        {
                            c.new_pin_required = cursor.getInt(idx) == 1;
                        }
                        idx = cursor.getColumnIndex(server_column_pin_crc);
                        if (idx >= 0)
                        {
                            c.pin_crc = cursor.getString(idx);
                        }

                        return c;
                    }
                }
            }
            catch (SQLiteException e)
            {
                SupportLog.log("Could not get server: " + e.getMessage());
            }
        }

        // Reached when no row matches or when SQLite threw, so callers must handle null.
        return null;
    }

    /**
     * Clears the whole server table and then the items for every server, using the no-argument
     * SQLItems overloads.
     */
    public void removeAllServers(Context context)
    {
        try (SQLiteOpenHelper db = new SQLServer(context))
        {
            try (SQLiteDatabase d = db.getWritableDatabase())
            {
                // A null WHERE clause makes delete remove every row in the table.
                d.delete(ServerTable, null, null);

                try (SQLItems si = new SQLItems(context))
                {
                    // As in removeServer, this runs only after the table delete succeeded, and its
                    // failure is logged without undoing that delete.
                    si.removeAllDoors(context);
                    si.removeAllLocks(context);
                }
                catch (SQLiteException e)
                {
                    SupportLog.log("Could not remove items: " + e.getMessage());
                }
            }
            catch (SQLiteException e)
            {
                SupportLog.log("Could not remove server: " + e.getMessage());
            }
        }
        catch (SQLiteException e)
        {
            SupportLog.log("Could not remove server: " + e.getMessage());
        }
    }
}
