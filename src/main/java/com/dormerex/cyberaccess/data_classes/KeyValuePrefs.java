/*
 * Stores the app's settings and its server and lock records on the device. Flags and plain strings
 * go to a private preferences file through `sp`. Server and lock lists are turned into JSON
 * strings, and each list is kept in its own EncryptedSharedPreferences file. Every list uses one
 * layout: a NAME_size count plus entries NAME_0, NAME_1 and so on, read back by looping up to the
 * count. Readers rebuild the whole list on each call and writers rewrite it, so callers change a
 * list by getting it, editing it and setting it again. If the encrypted server store cannot be
 * opened, the server rows are deleted from the database and a restart is requested that wipes all
 * app data.
 */
package com.dormerex.cyberaccess.data_classes;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;

import androidx.core.os.HandlerCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.security.crypto.MasterKeys;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.LockData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.activities.MainActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValuePrefs
{
	/**
	 * Plain, unencrypted store used by every getter and setter here, apart from the server and
	 * lock lists.
	 */
	private final SharedPreferences sp;

	public static String AppVersion;

	/**
	 * Used in log lines and also as the delimiter inside stored server version entries, so
	 * changing it changes how entries already saved are split.
	 */
	public static final String SEPARATOR = " - ";

	public KeyValuePrefs(Context context)
	{
		// getClass() returns the runtime class, so a subclass instance would open a file with a
		// different name.
		sp = context.getSharedPreferences(this.getClass().getName() + ".defaultPrefs", Context.MODE_PRIVATE);
	}

	public void clearSharedPreferences(Context context)
	{
		// Posting to the main looper lets this method be called from a background thread, because
		// the dialog must be built and shown on the UI thread.
		Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
		handler.post(() -> new AlertDialog.Builder(context, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
				.setTitle(I18N._T(R.string.app_restart_required))
				.setMessage(I18N._T(R.string.restart_description))
				.setCancelable(false)
				.setNeutralButton(R.string.okay, (dialog, which) -> {
					// The plain preferences are cleared first, and then clearApplicationUserData
					// wipes all of the app's data and ends its process. The dialog cannot be
					// cancelled, so OK is the only way out.
					SharedPreferences.Editor editor = sp.edit();
					editor.clear();
					editor.apply();

					((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
				})
				.setIcon(R.drawable.ic_baseline_error_outline_24)
				.show());
	}

	/**
	 * Writes NAME_size and NAME_0..NAME_(n-1) in one apply. Entries at indices at or above the new
	 * size are left in the file, but readers never look past the stored size.
	 */
	public void putArray(String key, ArrayList<String> stringArray)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key + "_size", stringArray.size());
		for (int i = 0; i < stringArray.size(); i++)
		{
			editor.putString(key + "_" + i, stringArray.get(i));
		}
		editor.apply();
	}

	public void putString(String key, String value)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * Returns null when the key was never written.
	 */
	public String getString(String key)
	{
		return sp.getString(key, null);
	}

	public void putBool(String key, boolean value)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	public void setAppVersion(String value)
	{
		putString("APP_VERSION", value);
	}

	public String getAppVersion()
	{
		return getString("APP_VERSION");
	}

	public LockData getLockData(Context context, String lockName)
	{
		// Replaces every "L", not only a leading one. For example "L7" becomes "CybLock7", so a
		// lock is found whether it is stored under the short or the long name.
		String fixedLockName = lockName.replace("L", "CybLock");
		SupportLog.log("Looking for lock: " + lockName + " or: " + fixedLockName);
		// Decrypts and parses the whole lock list on each call, and the first lock whose name
		// matches either form is returned.
		ArrayList<LockData> locks = getLockData(context);
		SupportLog.log(locks.size() + " locks found");

		for (LockData lock : locks)
		{
			SupportLog.log("lock ID: " + lock.name);
			if (lock.name.equals(lockName) || lock.name.equals(fixedLockName))
			{
				return lock;
			}
		}
		SupportLog.log("Could not find matching lock");
		return null;
	}

	public ArrayList<LockData> getLockData(Context context)
	{
		ArrayList<LockData> lockData = new ArrayList<>();

		try
		{
			// The lock store gets its key through the older MasterKeys API and uses its own file
			// name. The server store opens its file with a MasterKey built separately.
			KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
			String mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);

			SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
					"cyber_access_lock_prefs",
					mainKeyAlias,
					context,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);

			// A missing count reads as 0, so a store that was never written gives an empty list.
			int lockDataSize = sharedPreferences.getInt("LOCK_DATA_size", 0);
			ArrayList<String> lockDataStringList = new ArrayList<>(lockDataSize);

			for (int i = 0; i < lockDataSize; i++)
			{
				lockDataStringList.add(sharedPreferences.getString("LOCK_DATA_" + i, null));
			}

			for (String value : lockDataStringList)
			{
				try
				{
					// Each entry must hold all seven fields, because getString throws
					// JSONException on a missing key. That entry is then logged and skipped, and
					// the rest are still returned.
					LockData data = new LockData();
					JSONObject jsonObject = new JSONObject(value);
					data.id = jsonObject.getString("id");
					data.name = jsonObject.getString("name");
					data.start = jsonObject.getString("start");
					data.end = jsonObject.getString("end");
					data.key = jsonObject.getString("key");
					data.guid = jsonObject.getString("guid");
					data.cacheExpiration = jsonObject.getString("cache_exp");

					lockData.add(data);
				}
				catch (JSONException e)
				{
					SupportLog.log(e.getMessage());
				}
			}
		}
		catch (GeneralSecurityException | IOException e)
		{
			// A failure to open the encrypted store is only logged, and the empty list is
			// returned. Unlike the server path, nothing is deleted.
			SupportLog.log("could not decrypt lock data: " + e.getMessage());
		}
		return lockData;
	}

	/**
	 * Replaces the whole stored lock list with `data`. A lock that fails to serialize is logged
	 * and left out of the new list.
	 */
	public void setLockData(ArrayList<LockData> data, Context context)
	{
		ArrayList<String> lockDataStringList = new ArrayList<>();
		for (LockData lock : data)
		{
			JSONObject jsonObject = new JSONObject();

			try
			{
				jsonObject.put("id", lock.id);
				jsonObject.put("name", lock.name);
				jsonObject.put("start", lock.start);
				jsonObject.put("end", lock.end);
				jsonObject.put("key", lock.key);
				jsonObject.put("guid", lock.guid);
				jsonObject.put("cache_exp", lock.cacheExpiration);

				lockDataStringList.add(jsonObject.toString());
			}
			catch (JSONException e)
			{
				SupportLog.log(e.getMessage());
			}
		}

		try
		{
			KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
			String mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);

			SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
					"cyber_access_lock_prefs",
					mainKeyAlias,
					context,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Key names match what getLockData reads ("LOCK_DATA_size", "LOCK_DATA_0", ...). apply
			// updates memory at once and writes to disk in the background.
			editor.putInt("LOCK_DATA" + "_size", lockDataStringList.size());
			for (int i = 0; i < lockDataStringList.size(); i++)
			{
				editor.putString("LOCK_DATA" + "_" + i, lockDataStringList.get(i));
			}
			editor.apply();
		}
		catch (GeneralSecurityException | IOException e)
		{
			// When the store cannot be opened, nothing is written and the earlier lock list stays
			// as it was.
			System.out.println("could not encrypt lock data: " + e.getMessage());
		}
	}

	/**
	 * Unlike getLockData, a crypto failure here deletes every server from the database and asks
	 * for a restart; the list it then returns is empty.
	 */
	public ArrayList<ServerData> getServerData(Context context)
	{
		ArrayList<ServerData> serverData = new ArrayList<>();

		try
		{
			// Built on every call. The alias and scheme must match the ones in setServerData, or
			// data written by one could not be read by the other.
			MasterKey key = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
					.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
					.build();

			SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
					context,
					"cyber_access_prefs",
					key,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);

			// A missing count reads as 0, so a store that was never written gives an empty list.
			int serverDataSize = sharedPreferences.getInt("SERVER_DATA_size", 0);
			ArrayList<String> serverDataStringList = new ArrayList<>(serverDataSize);

			for (int i = 0; i < serverDataSize; i++)
			{
				serverDataStringList.add(sharedPreferences.getString("SERVER_DATA_" + i, null));
			}

			for (String value : serverDataStringList)
			{
				try
				{
					ServerData data = new ServerData();
					JSONObject jsonObject = new JSONObject(value);

					data.id = jsonObject.getString("id");
					data.address = jsonObject.getString("address");
					data.accountName = jsonObject.getString("accountName");
					data.issuedName = jsonObject.getString("issuedName");
					data.token = jsonObject.getString("token");

					String chText = jsonObject.getString("ch");
					// Undoes the Arrays.toString form that setServerData stores. For example "[1,
					// -2, 3]" loses its brackets and spaces and becomes "1,-2,3". Split and
					// parsed, that gives the bytes {1, -2, 3}.
					chText = chText.replaceAll("[\\[ \\]]", "");

					String[] stringArray = Stream.of(chText.split(",")).map(String::trim).toArray(String[]::new);
					byte[] byteArray = new byte[stringArray.length];
					for (int i = 0; i < stringArray.length; i++) {
						// Byte.parseByte accepts values only from -128 to 127, which matches what
						// Arrays.toString prints for a byte[].
						byteArray[i] = Byte.parseByte(stringArray[i]);
					}

					data.ch = byteArray;

					serverData.add(data);
				}
				catch (JSONException e)
				{
					SupportLog.log(e.getMessage());
				}
			}
		}
		catch (GeneralSecurityException | IOException e)
		{
			SupportLog.log(e.toString());
			SupportLog.log(Arrays.toString(e.getStackTrace()));
			SupportLog.log("could not decrypt server data: " + e.getMessage() + " clearing data");

			// On a crypto failure, every server row in the database is removed before the restart
			// dialog. This keeps the database from listing servers whose encrypted records can no
			// longer be read.
			try (SQLServer svrDb = new SQLServer(context))
			{
				svrDb.removeAllServers(context);
			}

			clearSharedPreferences(context);
			// The servers already parsed are discarded, and callers get an empty list.
			return new ArrayList<>();
		}
		return serverData;
	}

	/**
	 * Replaces the whole stored server list with `data`, using the same key layout and store that
	 * getServerData reads.
	 */
	public void setServerData(ArrayList<ServerData> data, Context context)
	{
		ArrayList<String> serverDataStringList = new ArrayList<>();
		for (ServerData server : data)
		{
			JSONObject jsonObject;
			try
			{
				jsonObject = new JSONObject();
				jsonObject.put("id", server.id);
				jsonObject.put("address", server.address);
				jsonObject.put("accountName", server.accountName);
				jsonObject.put("issuedName", server.issuedName);
				jsonObject.put("token", server.token);
				// Stored as text such as "[1, -2, 3]" rather than as a JSON array, and
				// getServerData parses that text back into bytes.
				jsonObject.put("ch", Arrays.toString(server.ch));

				serverDataStringList.add(jsonObject.toString());
			}
			catch (JSONException e)
			{
				System.out.println(e.getMessage());
			}
		}

		try
		{
			MasterKey key = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
					.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
					.build();

			SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
					context,
					"cyber_access_prefs",
					key,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("SERVER_DATA" + "_size", serverDataStringList.size());
			for (int i = 0; i < serverDataStringList.size(); i++)
			{
				editor.putString("SERVER_DATA" + "_" + i, serverDataStringList.get(i));
			}
			editor.apply();
		}
		catch (GeneralSecurityException | IOException e)
		{
			SupportLog.log(e.toString());
			SupportLog.log(Arrays.toString(e.getStackTrace()));
			System.out.println("could not encrypt server data: " + e.getMessage() + " clearing data");

			// A write failure is handled the same way as a read failure: database servers are
			// removed and the restart dialog is shown.
			try (SQLServer svrDb = new SQLServer(context))
			{
				svrDb.removeAllServers(context);
			}

			clearSharedPreferences(context);
		}
	}

	/**
	 * Removes one server from every place it is kept, in this order: version entry, encrypted
	 * list, database row, then its doors and locks.
	 */
	public void removeServer(String address, String account, String issuedName, Context context)
	{
		SupportLog.log("Removing server " + address + SEPARATOR + account + SEPARATOR + issuedName);

		/* Remove version for a server. */
		removeServerVersion(address);

		/* Remove from EncryptedSharedPreferences collection. */
		ArrayList<ServerData> servers = getServerData(context);

		// All three fields must match, so records for the same address under another account or
		// issued name are kept. Any duplicates that match are all removed.
		servers.removeIf(value -> value.address.equals(address) && value.accountName.equals(account) && value.issuedName.equals(issuedName));

		// If getServerData hit a crypto failure, `servers` is empty here, and that empty list is
		// written back.
		setServerData(servers, context);

		/* Remove from database. */
		try (SQLServer svrData = new SQLServer(context))
		{
			svrData.removeServer(address, account, issuedName, context);
		}

		/* Remove all of the Doors and Locks from the database. */
		try (SQLItems svrItem = new SQLItems(context))
		{
			svrItem.removeAllDoors(address, account, issuedName, context);
			svrItem.removeAllLocks(address, account, issuedName, context);
		}
	}

	public ServerData getCurrentServer(Context context)
	{
		String selectedServer = getServerSelection();

		if (selectedServer == null)
		{
			SupportLog.log("No server currently selected in settings");
			return null;
		}
		ArrayList<ServerData> servers = getServerData(context);
		// The selection is expected as "address,account,issuedName". For example "host,acct,user"
		// gives three parts. An address or name that contains a comma gives more than three parts,
		// and the method returns null.
		String[] server = selectedServer.split(",");

		if (server.length != 3)
		{
			SupportLog.log("Selected server string length is: " + server.length);
			return null;
		}

		String address = server[0];
		String accountName = server[1];
		String issuedName = server[2];
		SupportLog.log("Found: " + address + SEPARATOR + accountName + SEPARATOR + issuedName);

		for (ServerData data : servers)
		{
			SupportLog.log("Comparing " + data.address + SEPARATOR + data.accountName + SEPARATOR + data.issuedName);
			if (data.address.equals(address) && data.accountName.equals(accountName) && data.issuedName.equals(issuedName))
			{
				return data;
			}
		}

		SupportLog.log("Could not find server: " + selectedServer + " in collection");

		return null;
	}

	public ServerData getSpecificServer(ItemData itemData, Context context)
	{
		SupportLog.log("Searching for server\n" +
				itemData.server + SEPARATOR + itemData.account + SEPARATOR + itemData.user);

		// The in-memory list is loaded only once, and only if a server is selected. Later writes
		// through setServerData do not refresh it here. Until it is loaded no server is found.
		if (MainActivity.serverDataSavedOnRAM == null && getServerSelection() != null && !getServerSelection().isEmpty())
		{
			MainActivity.serverDataSavedOnRAM = getServerData(context);
			I18N.init(context.getResources());
		}
		if (MainActivity.serverDataSavedOnRAM == null)
		{
			return null;
		}

		for (ServerData data : MainActivity.serverDataSavedOnRAM)
		{
			SupportLog.log("Found\n" +
					data.address + SEPARATOR + data.accountName + SEPARATOR + itemData.user);

			// The item's user field is compared with the server's issuedName.
			if (data.address.equals(itemData.server) && data.accountName.equals(itemData.account) &&
					data.issuedName.equals(itemData.user))
			{
				return data;
			}
		}

		SupportLog.log("Could not find specific server in collection (getSpecificServer)");

		return null;
	}

	public ServerData getCurrentServer(String server, String accountName, String issuedName, Context context)
	{
		// Blank names are rejected before the encrypted store is opened.
		if (server.equals("") || accountName.equals("") || issuedName.equals(""))
		{
			SupportLog.log("Address, account, or issued name is blank");
			return null;
		}

		// Unlike getSpecificServer, this reads the encrypted store fresh on every call, so it sees
		// the latest setServerData.
		ArrayList<ServerData> servers = getServerData(context);

		SupportLog.log("Searching for server\n" +
				server + SEPARATOR + accountName + SEPARATOR + issuedName);

		for (ServerData data : servers)
		{
			SupportLog.log("Found\n" +
					data.address + SEPARATOR + data.accountName + SEPARATOR + data.issuedName);

			if (data.address.equals(server) && data.accountName.equals(accountName) && data.issuedName.equals(issuedName))
			{
				return data;
			}
		}

		SupportLog.log("Could not find specific server in collection");

		return null;
	}

	public String getCommunicatorSerial()
	{
		return getString("COMM_SERIAL");
	}

	public void setCommunicatorSerial(String value)
	{
		putString("COMM_SERIAL", value);
	}

	/**
	 * Parsed by getCurrentServer() as three comma-separated parts. Null means no server is
	 * selected.
	 */
	public String getServerSelection()
	{
		return getString("SERVER_SELECTION");
	}

	public void setServerSelection(String value)
	{
		putString("SERVER_SELECTION", value);
	}

	/**
	 * Entries have the form "server - version". For example, "srv - 2.1" returns "2.1". The first
	 * entry that begins with the server and the separator wins. A version that itself contains " -
	 * " splits into more than two parts and gives null.
	 */
	public String getServerVersion(String server)
	{
		int serverVersionListSize = sp.getInt("ServerVersionList_size", 0);
		for (int i = 0; i < serverVersionListSize; i++)
		{
			String entry = sp.getString("ServerVersionList_" + i, null);

			// Adding the separator stops "srv" from matching an entry that belongs to "srv2", such
			// as "srv2 - 1.0".
			if (entry != null && entry.startsWith(server + SEPARATOR))
			{
				String[] parts = entry.split(SEPARATOR);

				if (parts.length == 2)
				{
					return parts[1];
				}
				else
				{
					return null;
				}
			}
		}

		return null;
	}

	public void setServerVersion(String server, String value)
	{
		String versionEntry = server + SEPARATOR + value;

		ArrayList<String> serverVersionArray = new ArrayList<>();
		int serverVersionListSize = sp.getInt("ServerVersionList_size", 0);

		// Rebuilds the list without duplicates and without this server's entry, so each server
		// keeps at most one version entry.
		for (int i = 0; i < serverVersionListSize; i++)
		{
			String entry = sp.getString("ServerVersionList_" + i, null);
			// Duplicate entries and null entries are dropped while the list is rebuilt.
			if (!serverVersionArray.contains(entry))
			{
				if (entry != null && !entry.startsWith(server + SEPARATOR))
				{
					serverVersionArray.add(sp.getString("ServerVersionList_" + i, null));
				}
			}
		}

		// The rebuilt list never holds an entry for this server, so the new entry is appended and
		// the whole list is rewritten through putArray.
		if (!serverVersionArray.contains(versionEntry))
		{
			serverVersionArray.add(versionEntry);
			putArray("ServerVersionList", serverVersionArray);
		}
	}

	public void removeServerVersion(String server)
	{
		// When getServerVersion returns null, the key becomes "server - null". The list is then
		// left unchanged unless an entry with exactly that text exists.
		String versionEntry = server + SEPARATOR + getServerVersion(server);

		ArrayList<String> serverVersionArray = new ArrayList<>();
		int serverVersionListSize = sp.getInt("ServerVersionList_size", 0);

		for (int i = 0; i < serverVersionListSize; i++)
		{
			serverVersionArray.add(sp.getString("ServerVersionList_" + i, null));
		}

		if (serverVersionArray.contains(versionEntry))
		{
			// ArrayList.remove(Object) removes only the first equal entry, and the shortened list
			// is rewritten, null entries included.
			serverVersionArray.remove(versionEntry);
			putArray("ServerVersionList", serverVersionArray);
		}
	}

	public boolean getSendNotification()
	{
		return sp.getBoolean("SEND_NOTIFICATION", false);
	}

	public void setSendNotification(boolean value)
	{
		putBool("SEND_NOTIFICATION", value);
	}

	public boolean shownDisclosure()
	{
		return sp.getBoolean("PROMINENT_DISCLOSURE", false);
	}

	public void setShownDisclosure(boolean value)
	{
		putBool("PROMINENT_DISCLOSURE", value);
	}

	public boolean shownDomainVerification()
	{
		return sp.getBoolean("DOMAIN_VERIFICATION", false);
	}

	public void setShownDomainVerification(boolean value)
	{
		putBool("DOMAIN_VERIFICATION", value);
	}

	public String getSession()
	{
		return getString("SESSION");
	}

	public void setSession(String value)
	{
		putString("SESSION", value);
	}

	public boolean getSentNfcAlert()
	{
		return sp.getBoolean("NFC_ALERT_SENT", false);
	}

	public void setSentNfcAlert(boolean value)
	{
		putBool("NFC_ALERT_SENT", value);
	}

	public String getFlashAccessPin()
	{
		// Defaults to an empty string, unlike the other string getters here, which return null.
		return sp.getString("FLASH_ACCESS_PIN", "");
	}

	public void setFlashAccessPin(String value)
	{
		putString("FLASH_ACCESS_PIN", value);
	}

	public boolean getFlashAccessCompatibilityMode()
	{
		return sp.getBoolean("FLASH_ACCESS_COMPATIBILITY_MODE", false);
	}

	public void setFlashAccessCompatibilityMode(boolean value)
	{
		putBool("FLASH_ACCESS_COMPATIBILITY_MODE", value);
	}

	public boolean shouldDisplayFlashAccessWarning()
	{
		// The stored flag defaults to false, so the warning is shown until the user turns it off.
		// The same pattern applies to the instructions below.
		return !getFlashAccessDoNotDisplayWarning();
	}

	public boolean getFlashAccessDoNotDisplayWarning()
	{
		return sp.getBoolean("FLASH_ACCESS_DO_NOT_DISPLAY_WARNING", false);
	}

	public void setFlashAccessDoNotDisplayWarning(boolean value)
	{
		putBool("FLASH_ACCESS_DO_NOT_DISPLAY_WARNING", value);
	}

	public boolean shouldDisplayFlashAccessInstructions()
	{
		return !getFlashAccessDoNotDisplayInstructions();
	}

	public boolean getFlashAccessDoNotDisplayInstructions()
	{
		return sp.getBoolean("FLASH_ACCESS_DO_NOT_DISPLAY_INSTRUCTIONS", false);
	}

	public void setFlashAccessDoNotDisplayInstructions(boolean value)
	{
		putBool("FLASH_ACCESS_DO_NOT_DISPLAY_INSTRUCTIONS", value);
	}

	public String getLastServerSyncDateTime()
	{
		// Returns the text "never" until the first sync time is saved.
		return sp.getString("SERVER_SYNC_DATE_TIME", "never");
	}

	public void setLastServerSyncDateTime()
	{
		// Local wall-clock time with no zone, month first, 24-hour clock. Callers receive this
		// text exactly as it is stored.
		DateTimeFormatter pattern = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

		putString("SERVER_SYNC_DATE_TIME", LocalDateTime.now().format(pattern));
	}
}
