/*
 * Keeps offline access cache data in a local SQLite database with three tables: per-lock cache
 * codes, offline caches and offline door caches, linked by a shared cache index. addFlashCache
 * appends rows from three lists, removeAll empties every table, and getOfflineCacheData finds a
 * lock's codes row by lock id, then uses that row's cache index to fetch the matching offline and
 * door cache. Each of these methods opens its own helper from the given Context and closes it
 * through try-with-resources. SQLite errors are logged and not rethrown. Inserting never replaces
 * rows, so calling addFlashCache twice without removeAll leaves duplicates.
 */
package com.dormerex.common.flash_access.data_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormerex.common.SupportLog;
import com.dormerex.common.flash_access.classes.CacheCodes;
import com.dormerex.common.flash_access.classes.OfflineCache;
import com.dormerex.common.flash_access.classes.OfflineCacheData;
import com.dormerex.common.flash_access.classes.OfflineDoorCache;
import com.dormerex.common.flash_access.interfaces.ILock;

import java.util.List;

public class SQLFlashCache extends SQLiteOpenHelper
{
    /**
     * Raising this number makes Android call onUpgrade, which only logs here, so tables keep the
     * layout onCreate gave them.
     */
    private final static int DatabaseVersion = 1;
    private final static String DatabaseName = "flash_access_flash_cache";
    private final static String OfflineLockCacheCodesTable = "offline_lock_cache_codes";
    /**
     * Each table gets an autoincrement _key, but rows are found by lock_id or cache_index, never
     * by key.
     */
    private final static String offline_lock_cache_codes_column_key = "_key";
    private final static String offline_lock_cache_codes_column_lock_id = "lock_id";
    private final static String offline_lock_cache_codes_column_cache_start = "cache_start";
    private final static String offline_lock_cache_codes_column_cache_end = "cache_end";
    private final static String offline_lock_cache_codes_column_cache_index = "cache_index";
    private final static String offline_lock_cache_codes_column_codes = "codes";
    private final static String OfflineCachesTable = "offline_caches";
    private final static String offline_caches_column_key = "_key";
    private final static String offline_caches_column_cache_index = "cache_index";
    private final static String offline_caches_column_cache = "cache";
    private final static String OfflineDoorCachesTable = "offline_door_caches";
    private final static String offline_door_caches_column_key = "_key";
    private final static String offline_door_caches_column_cache_index = "cache_index";
    private final static String offline_door_caches_column_cache = "cache";

    public SQLFlashCache(Context context)
    {
        // A null cursor factory means the default cursors are used.
        super(context, DatabaseName, null, DatabaseVersion);
    }

    /**
     * Android runs this only when the database file does not exist yet, so a change to these
     * CREATE statements does not reach databases that are already installed.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String create = "CREATE TABLE " + OfflineLockCacheCodesTable + " (" +
                offline_lock_cache_codes_column_key + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                offline_lock_cache_codes_column_lock_id + " INTEGER, " +
                offline_lock_cache_codes_column_cache_start + " INTEGER, " +
                offline_lock_cache_codes_column_cache_end + " INTEGER, " +
                offline_lock_cache_codes_column_cache_index + " INTEGER, " +
                offline_lock_cache_codes_column_codes + " TEXT)";
        db.execSQL(create);
        create = "CREATE TABLE " + OfflineCachesTable + " (" +
                offline_caches_column_key + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                offline_caches_column_cache_index + " INTEGER, " +
                offline_caches_column_cache + " TEXT)";
        db.execSQL(create);
        create = "CREATE TABLE " + OfflineDoorCachesTable + " (" +
                offline_door_caches_column_key + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                offline_door_caches_column_cache_index + " INTEGER, " +
                offline_door_caches_column_cache + " TEXT)";
        db.execSQL(create);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        SupportLog.log("Upgrading database to " + newVersion);
    }

    /**
     * Every item in each list becomes one new row. Only SQLiteException is caught, so a null list
     * or a null lock cache throws to the caller.
     */
    public void addFlashCache(List<ILock> locks, List<OfflineCache> offlineCaches, List<OfflineDoorCache> offlineDoorCaches, Context context)
    {
        // A separate helper is opened here rather than using this instance, and closing it at the
        // end of the try closes the database it opened.
        try (SQLFlashCache database = new SQLFlashCache(context))
        {
            SQLiteDatabase db = database.getWritableDatabase();
            for (ILock lock : locks)
            {
                ContentValues values = new ContentValues();
                values.put(offline_lock_cache_codes_column_lock_id, lock.getLockId());
                CacheCodes cacheCode = lock.getLockCache();
                values.put(offline_lock_cache_codes_column_cache_start, cacheCode.getCacheStart());
                values.put(offline_lock_cache_codes_column_cache_end, cacheCode.getCacheEnd());
                values.put(offline_lock_cache_codes_column_cache_index, cacheCode.getIndex());
                values.put(offline_lock_cache_codes_column_codes, cacheCode.getCodes());
                // The inserts run outside a transaction, so rows already written stay if a later
                // step fails. A failed insert returns -1 instead of throwing, and the loop moves
                // on to the next item.
                db.insert(OfflineLockCacheCodesTable, null, values);
            }
            for (OfflineCache offlineCache : offlineCaches)
            {
                ContentValues values = new ContentValues();
                values.put(offline_caches_column_cache_index, offlineCache.getIndex());
                values.put(offline_caches_column_cache, offlineCache.getCache());
                db.insert(OfflineCachesTable, null, values);
            }
            for (OfflineDoorCache offlineDoorCache : offlineDoorCaches)
            {
                ContentValues values = new ContentValues();
                values.put(offline_door_caches_column_cache_index, offlineDoorCache.getIndex());
                values.put(offline_door_caches_column_cache, offlineDoorCache.getCache());
                db.insert(OfflineDoorCachesTable, null, values);
            }
        }
        catch (SQLiteException e)
        {
            SupportLog.log("Could not add flash cache data: " + e.getMessage());
        }
    }

    public void removeAll(Context context)
    {
        try (SQLFlashCache database = new SQLFlashCache(context))
        {
            SQLiteDatabase db = database.getWritableDatabase();
            // An empty where clause deletes every row. AUTOINCREMENT keeps its highest used key,
            // so new rows do not start again at 1.
            db.delete(OfflineLockCacheCodesTable, "", new String[]{});
            db.delete(OfflineCachesTable, "", new String[]{});
            db.delete(OfflineDoorCachesTable, "", new String[]{});

        }
        catch (SQLiteException e)
        {

            SupportLog.log("Could not remove all flash cache data: " + e.getMessage());
        }
    }

    /**
     * The result is returned even after an error, holding whatever parts were set before the
     * failure.
     */
    public OfflineCacheData getOfflineCacheData(int lockId, Context context)
    {
        OfflineCacheData result = new OfflineCacheData();
        try (SQLFlashCache database = new SQLFlashCache(context))
        {
            SQLiteDatabase db = database.getWritableDatabase();
            // Only the first matching row is read. With no ORDER BY, SQLite decides which
            // duplicate comes first.
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + OfflineLockCacheCodesTable + " WHERE " + offline_lock_cache_codes_column_lock_id + " = ?", new String[]{String.valueOf(lockId)}))
            {
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(offline_lock_cache_codes_column_cache_start);
                    // getColumnIndex returns -1 for an absent column, and then 0 or an empty
                    // string is used. SELECT * on the table made in onCreate includes all of these
                    // columns.
                    long cache_start = columnIndex >= 0 ? cursor.getLong(columnIndex) : 0;
                    columnIndex = cursor.getColumnIndex(offline_lock_cache_codes_column_cache_end);
                    long cache_end = columnIndex >= 0 ? cursor.getLong(columnIndex) : 0;
                    columnIndex = cursor.getColumnIndex(offline_lock_cache_codes_column_cache_index);
                    int index = columnIndex >= 0 ? cursor.getInt(columnIndex) : 0;
                    columnIndex = cursor.getColumnIndex(offline_lock_cache_codes_column_codes);
                    String codes = columnIndex >= 0 ? cursor.getString(columnIndex) : "";
                    result.setCacheCodes(new CacheCodes(cache_start, cache_end, index, codes));
                }
            }
            // With no row for this lock, cacheCodes stays null and getFlashcode reports an expired cache.
            if (result.cacheCodes == null) return result;
            // The cache index is the only link to the other two tables. For example, a row for
            // lock 7 with cache_index 3 leads to rows whose cache_index is 3.
            int index = result.cacheCodes.getIndex();
            // The index is written as a quoted literal. The INTEGER affinity of the column turns
            // '3' into 3 for the comparison, so it still matches.
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + OfflineCachesTable + " WHERE " + offline_caches_column_cache_index + " = '" + index + "'", new String[]{}))
            {
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(offline_caches_column_cache);
                    if (columnIndex >= 0)
                    {
                        result.setOfflineCache(new OfflineCache(index, cursor.getString(columnIndex)));
                    }
                }
            }
            // The door cache lookup does not depend on the offline cache lookup, so either part
            // can stay unset while the other is filled.
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + OfflineDoorCachesTable + " WHERE " + offline_door_caches_column_cache_index + " = '" + index + "'", new String[]{}))
            {
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(offline_door_caches_column_cache);
                    if (columnIndex >= 0)
                    {
                        result.setOfflineDoorCache(new OfflineDoorCache(index, cursor.getString(columnIndex)));
                    }
                }
            }
        }
        catch (SQLiteException e)
        {
            SupportLog.log("Could not get flash cache data: " + e.getMessage());
        }
        // The helper is closed by now, but the returned object holds only plain values copied out
        // of the cursors.
        return result;
    }
}
