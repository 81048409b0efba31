/*
 * Persists per-login flash access settings in a local SQLite table, one row for each combination
 * of server address, account name and issued name from ServerData. Every public method builds a
 * fresh helper from the given Context, opens a writable database, runs one statement and closes
 * both through try-with-resources, so no connection is held between calls. addOrUpdate saves a
 * FlashAccessSettings by updating first and inserting only when no row matched. getSettings
 * rebuilds an object from the first matching row, using defaults for absent columns.
 * SQLiteExceptions are logged and become a no-op, -1 or null instead of being rethrown.
 */
package com.dormerex.common.flash_access.data_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.flash_access.classes.FlashAccessSettings;
import com.dormerex.common.flash_access.classes.LockListSettings;
import com.dormerex.common.flash_access.classes.NewDeviceSettings;
import com.dormerex.common.flash_access.classes.PinPadSettings;
import com.dormerex.common.flash_access.classes.ServerInfo;

import java.util.ArrayList;

public class SQLFlashSettings extends SQLiteOpenHelper {

    /**
     * Passed to the superclass; raising it makes Android call onUpgrade on existing databases,
     * which here only logs, so the table built by onCreate stays as it was.
     */
    private static final int DatabaseVersion = 1;
    private static final String DatabaseName = "flash_access_settings";
    private static final String SettingsTable = "settings";

    /**
     * Auto-incremented row id; no method here writes or reads it, since rows are found only
     * through the server, account and user columns.
     */
    private static final String settings_column_key = "_key";                               //Integer
    private static final String settings_column_server = "server";                          //Text
    private static final String settings_column_account = "account";                        //Text
    private static final String settings_column_user = "user";                              //Text
    private static final String settings_column_url_id = "url_id";                          //Text
    private static final String settings_column_has_device_cookie = "has_device_cookie";    //Integer - boolean
    private static final String settings_column_pin_required = "pin_required";              //Integer - boolean
    private static final String settings_column_username = "username";                      //Text
    private static final String settings_column_new_pin_required = "new_pin_required";      //Integer - boolean
    private static final String settings_column_cache_id = "cache_id";                      //Text
    private static final String settings_column_is_token_required = "is_token_required";    //Integer - boolean
    private static final String settings_column_version_major = "version_major";            //Integer
    private static final String settings_column_version_minor = "version_minor";            //Integer
    private static final String settings_column_version_build = "version_build";            //Integer
    private static final String settings_column_server_error = "server_error";              //Text

    /**
     * The database file is not opened here; it is created on the first getWritableDatabase call,
     * which runs onCreate once.
     */
    public SQLFlashSettings(Context context) {
        super(context, DatabaseName, null, DatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Booleans go into INTEGER columns, and there is no unique constraint on server, account
        // and user, so one row per login holds only while callers save through addOrUpdate.
        db.execSQL("CREATE TABLE " + SettingsTable + " (" +
                "" + settings_column_key + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", " + settings_column_server + " TEXT" +
                ", " + settings_column_account + " TEXT" +
                ", " + settings_column_user + " TEXT" +
                ", " + settings_column_url_id + " TEXT" +
                ", " + settings_column_has_device_cookie + " INTEGER" +
                ", " + settings_column_pin_required + " INTEGER" +
                ", " + settings_column_username + " TEXT" +
                ", " + settings_column_new_pin_required + " INTEGER" +
                ", " + settings_column_cache_id + " TEXT" +
                ", " + settings_column_is_token_required + " INTEGER" +
                ", " + settings_column_version_major + " INTEGER" +
                ", " + settings_column_version_minor + " INTEGER" +
                ", " + settings_column_version_build + " INTEGER" +
                ", " + settings_column_server_error + " TEXT" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No schema change is made; the existing table and its rows are left as they are.
        SupportLog.log("Upgrading database to " + newVersion);
    }


    /**
     * Example: on the first save for a login, update returns 0 and a row is inserted; the next
     * save updates that row, gets 1 and inserts nothing. If updateSettings catches a
     * SQLiteException it returns -1, which is not 0, so no insert is tried either.
     */
    public void addOrUpdate(ServerData serverData, FlashAccessSettings flashAccessSettings, Context context) {
        int updated = updateSettings(serverData, flashAccessSettings, context);
        if (updated == 0) {
            addSettings(serverData, flashAccessSettings, context);
        }
    }

    /**
     * Inserts a full row, including the three key columns, without checking for an existing one;
     * calling it directly for a stored login leaves two rows, which updateSettings would both
     * overwrite and getSettings would read only the first of.
     */
    public void addSettings(ServerData serverData, FlashAccessSettings settings, Context context) {
        try (SQLFlashSettings sqlSettings = new SQLFlashSettings(context)) {
            try (SQLiteDatabase db = sqlSettings.getWritableDatabase()) {
                ContentValues values = new ContentValues();
                // These three values must match what later lookups pass, since every query
                // compares them by equality.
                values.put(settings_column_server, serverData.address);
                values.put(settings_column_account, serverData.accountName);
                values.put(settings_column_user, serverData.issuedName);
                values.put(settings_column_url_id, settings.getUrlID());
                // ContentValues stores the Boolean values as 1 or 0, which getSettings reads back
                // by comparing with 1.
                values.put(settings_column_has_device_cookie, settings.hasDeviceCookie());
                values.put(settings_column_pin_required, settings.isPinRequired());
                values.put(settings_column_username, settings.getUsername());
                values.put(settings_column_new_pin_required, settings.needsNewPin());
                // Only the lock list's cache id is persisted, not the list itself, which
                // getSettings restores as empty; getLockListSettings() must not return null here.
                values.put(settings_column_cache_id, settings.getLockListSettings().getCacheId());
                values.put(settings_column_is_token_required, settings.isTokenRequired());
                // Dereferenced directly below, so the settings must carry a non-null ServerInfo.
                ServerInfo info = settings.getServerInfo();
                values.put(settings_column_version_major, info.getMajor());
                values.put(settings_column_version_minor, info.getMinor());
                values.put(settings_column_version_build, info.getBuild());
                values.put(settings_column_server_error, settings.getError());
                // The row id or -1 that insert returns is discarded, so a failed insert is not
                // reported to the caller.
                db.insert(SettingsTable, null, values);
            } catch (SQLiteException e) {
                SupportLog.log("Could not add settings: " + e.getMessage());
            }
        } catch (SQLiteException e) {
            SupportLog.log("Could not add settings: " + e.getMessage());
        }
    }

    /**
     * Writes the same fields as addSettings except the three key columns, which form the WHERE
     * match. Returns the count of changed rows: 0 when the login has no row, more than 1 if
     * duplicates were inserted, and -1 after a logged SQLiteException.
     */
    public int updateSettings(ServerData serverData, FlashAccessSettings settings, Context context) {
        try (SQLFlashSettings sqlSettings = new SQLFlashSettings(context)) {
            try (SQLiteDatabase db = sqlSettings.getWritableDatabase()) {
                ContentValues values = new ContentValues();
                values.put(settings_column_url_id, settings.getUrlID());
                values.put(settings_column_has_device_cookie, settings.hasDeviceCookie());
                values.put(settings_column_pin_required, settings.isPinRequired());
                values.put(settings_column_username, settings.getUsername());
                values.put(settings_column_new_pin_required, settings.needsNewPin());
                values.put(settings_column_cache_id, settings.getLockListSettings().getCacheId());
                values.put(settings_column_is_token_required, settings.isTokenRequired());
                ServerInfo info = settings.getServerInfo();
                values.put(settings_column_version_major, info.getMajor());
                values.put(settings_column_version_minor, info.getMinor());
                values.put(settings_column_version_build, info.getBuild());
                values.put(settings_column_server_error, settings.getError());
                // The placeholders bind in order to address, account name and issued name.
                return db.update(SettingsTable, values, settings_column_server + "=? AND " + settings_column_account + "=? AND " + settings_column_user + "=?", new String[]{serverData.address, serverData.accountName, serverData.issuedName});
            } catch (SQLiteException e) {
                SupportLog.log("Could not update settings: " + e.getMessage());
            }
        } catch (SQLiteException e) {
            SupportLog.log("Could not update settings: " + e.getMessage());
        }
        // Reached only after a caught exception, since the success path returns from inside the
        // try.
        return -1;
    }

    /**
     * Deletes every row matching the login; if none match, nothing changes and nothing is logged.
     */
    public void removeSettings(ServerData serverData, Context context) {
        try (SQLFlashSettings sqlSettings = new SQLFlashSettings(context)) {
            try (SQLiteDatabase db = sqlSettings.getWritableDatabase()) {
                db.delete(SettingsTable, settings_column_server + "=? AND " + settings_column_account + "=? AND " + settings_column_user + "=?", new String[]{serverData.address, serverData.accountName, serverData.issuedName});
            } catch (SQLiteException e) {
                SupportLog.log("Could not remove settings: " + e.getMessage());
            }
        } catch (SQLiteException e) {
            SupportLog.log("Could not remove settings: " + e.getMessage());
        }
    }

    /**
     * Returns null when no row matches or a SQLiteException is caught, so callers must handle
     * null.
     */
    public FlashAccessSettings getSettings(ServerData serverData, Context context) {
        try (SQLFlashSettings sqlSettings = new SQLFlashSettings(context)) {
            // A writable handle is opened even though this method only reads.
            try (SQLiteDatabase db = sqlSettings.getWritableDatabase()) {
                String query = "SELECT * FROM " + SettingsTable + " WHERE " + settings_column_server + " = ? AND " + settings_column_account + " = ? AND " + settings_column_user + " = ?";
                // String.valueOf turns a null field into the text "null", so the query then
                // matches only a row whose column holds that literal text.
                try (Cursor c = db.rawQuery(query, new String[]{String.valueOf(serverData.address), String.valueOf(serverData.accountName), String.valueOf(serverData.issuedName)})) {
                    // Only the first matching row is read; further rows for the same login are
                    // ignored.
                    if (c.moveToFirst()) {
                        String urlID = "";
                        // getColumnIndex gives -1 for a column absent from the result, so each
                        // field then keeps its default of empty text, false or 0; a stored SQL
                        // NULL can still come back from getString as null.
                        int urlIDIndex = c.getColumnIndex(settings_column_url_id);
                        if (urlIDIndex >= 0) {
                            urlID = c.getString(urlIDIndex);
                        }
                        boolean hasDeviceCookie = false;
                        int deviceCookieIndex = c.getColumnIndex(settings_column_has_device_cookie);
                        if (deviceCookieIndex >= 0) {
                            // Only a stored 1 means true; 0 or any other number gives false.
                            hasDeviceCookie = c.getInt(deviceCookieIndex) == 1;
                        }
                        boolean pinRequired = false;
                        int pinRequiredIndex = c.getColumnIndex(settings_column_pin_required);
                        if (pinRequiredIndex >= 0) {
                            pinRequired = c.getInt(pinRequiredIndex) == 1;
                        }
                        String username = "";
                        int usernameIndex = c.getColumnIndex(settings_column_username);
                        if (usernameIndex >= 0) {
                            username = c.getString(usernameIndex);
                        }
                        boolean newPinRequired = false;
                        int newPinIndex = c.getColumnIndex(settings_column_new_pin_required);
                        if (newPinIndex >= 0) {
                            newPinRequired = c.getInt(newPinIndex) == 1;
                        }
                        String cacheId = "";
                        int cacheIdIndex = c.getColumnIndex(settings_column_cache_id);
                        if (cacheIdIndex >= 0) {
                            cacheId = c.getString(cacheIdIndex);
                        }
                        boolean isTokenRequired = false;
                        int tokenRequiredIndex = c.getColumnIndex(settings_column_is_token_required);
                        if (tokenRequiredIndex >= 0) {
                            isTokenRequired = c.getInt(tokenRequiredIndex) == 1;
                        }
                        // Version parts default to 0 when the column is absent.
                        int major = 0;
                        int majorIndex = c.getColumnIndex(settings_column_version_major);
                        if (majorIndex >= 0) {
                            major = c.getInt(majorIndex);
                        }
                        int minor = 0;
                        int minorIndex = c.getColumnIndex(settings_column_version_minor);
                        if (minorIndex >= 0) {
                            minor = c.getInt(minorIndex);
                        }
                        int build = 0;
                        int buildIndex = c.getColumnIndex(settings_column_version_build);
                        if (buildIndex >= 0) {
                            build = c.getInt(buildIndex);
                        }
                        String error = "";
                        int errorIndex = c.getColumnIndex(settings_column_server_error);
                        if (errorIndex >= 0) {
                            error = c.getString(errorIndex);
                        }
                        // The lock list is rebuilt empty around the stored cache id, and the PIN
                        // and token flags are wrapped in their own settings objects.
                        FlashAccessSettings settings = new FlashAccessSettings(urlID, hasDeviceCookie, pinRequired, username, new PinPadSettings(newPinRequired), new LockListSettings(new ArrayList<>(), cacheId), new NewDeviceSettings(isTokenRequired), error);
                        // The version goes in through a setter because the constructor takes none.
                        settings.setServerInfo(new ServerInfo(major, minor, build));
                        return settings;
                    } else {
                        // Logs the login that had no row; the method then falls through to return
                        // null.
                        SupportLog.log("No flash access settings found for " + serverData.address + " " + serverData.accountName + " " + serverData.issuedName);
                    }
                }
            } catch (SQLiteException e) {
                SupportLog.log("Could not get settings: " + e.getMessage());
            }
        } catch (SQLiteException e) {
            SupportLog.log("Could not get settings: " + e.getMessage());
        }
        // Reached when no row matched or an exception was caught.
        return null;
    }
}
