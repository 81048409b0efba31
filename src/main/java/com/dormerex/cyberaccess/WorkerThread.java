/*
 * Runs one background thread that takes app events from a queue one at a time and does the slow
 * work they ask for. That work covers registering the phone with a server, syncing doors, locks,
 * schedules and holidays into local tables, opening readers, locks and flash boxes over Bluetooth
 * LE, and the flash-access settings and code flow. Handlers touch the UI only by posting to
 * resHandler, and prompts block this thread in polling loops until a UI callback fills the
 * volatile sentDigits or the chosenOption field. Exceptions escaping a handler become user
 * messages in run(), and some steps pass control on by posting a new event back onto the same
 * queue. The worker is also the CancelChecker handed to the Bluetooth connection classes, and
 * CheckCancel handles a queued event inline, so an event type with no handler throws
 * CancelException into the job in progress.
 */
package com.dormerex.cyberaccess;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormerex.common.AppEvent;
import com.dormerex.common.AppEventType;
import com.dormerex.common.CyberLockBlueCommands;
import com.dormerex.common.FlashCommands;
import com.dormerex.common.MicrochipBLETransparentUartIO;
import com.dormerex.common.PhysicalState;
import com.dormerex.common.ReaderBasicInfo;
import com.dormerex.common.SupportLog;
import com.dormerex.common.ble.BLEKeyConnection;
import com.dormerex.common.ble.BleDisconnectedEx;
import com.dormerex.common.ble.BleIOException;
import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.CyberAccessSettings;
import com.dormerex.common.data_classes.HolidayData;
import com.dormerex.common.data_classes.IssueResult;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.LockData;
import com.dormerex.common.data_classes.SQLHolidays;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.SQLSchedules;
import com.dormerex.common.data_classes.ScheduleData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.data_classes.ServerProperties;
import com.dormerex.common.data_classes.VaultOptions;
import com.dormerex.common.exceptions.CancelException;
import com.dormerex.common.exceptions.DeviceCmdFailedEx;
import com.dormerex.common.exceptions.ScriptPacketEx;
import com.dormerex.common.exceptions.ScriptPacketLCEx;
import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.exceptions.ShowErrorEx;
import com.dormerex.common.exceptions.StopException;
import com.dormerex.common.flash_access.classes.FlashAccessSettings;
import com.dormerex.common.flash_access.classes.FlashLockError;
import com.dormerex.common.flash_access.classes.Lock;
import com.dormerex.common.flash_access.classes.LockAccess;
import com.dormerex.common.flash_access.data_classes.SQLFlashSettings;
import com.dormerex.common.flash_access.exceptions.FlashLockEx;
import com.dormerex.common.flash_access.utils.NetworkUtil;
import com.dormerex.common.flash_access.utils.OfflineEventUtil;
import com.dormerex.common.interfaces.CancelChecker;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.activities.MainActivity;
import com.dormerex.cyberaccess.activities.MissionsAdapter;
import com.dormerex.cyberaccess.activities.ViewDoorsAdapter;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListScanHelper;
import com.dormerex.cyberaccess.activities.helper_classes.ItemListUIHelper;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.data_classes.SQLServer;
import com.dormerex.standalone.Tools;
import com.dormerex.standalone.Util;
import com.dormerex.standalone.DormerexLongId;
import com.dormerex.standalone.crypto.Aes256;
import com.dormerex.standalone.crypto.CryptoMsg;
import com.dormerex.standalone.generated.KnobAdjustClock;
import com.dormerex.standalone.generated.KnobBasicInfo;
import com.dormerex.standalone.generated.LCDateTime;
import com.dormerex.standalone.generated.LockInfo;
import com.dormerex.standalone.generated.PhoneOpenReq;
import com.dormerex.standalone.securemsg.Session;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the event queue and the state shared with the UI: the prefs, the main-thread handler and
 * the two prompt result fields. start() must be called before postAppEvent, because posting checks
 * that the thread is alive.
 */
public class WorkerThread extends Thread implements CancelChecker {
	/**
	 * Set once an accept or deny cookie event has been handled. While it is false, online settings
	 * without a device cookie show the accept/deny popup instead of continuing. It is never reset,
	 * so the answer counts for the life of this worker.
	 */
	private boolean hasProcessedAcceptDenyPrompt;
	/**
	 * Result of the mission list prompt, written from the UI side and polled by promptForMission.
	 * Null means still waiting, CANCEL comes from the cancel button, and any other value is the
	 * chosen option id as text. It is reset to null before and after each prompt.
	 */
	public String chosenOption = null;
	/**
	 * Result of the PIN dialogs, written by their button callbacks on the UI thread and polled
	 * here, which is why it is volatile. Null means no answer yet and CANCEL means the user
	 * cancelled. Each prompt reads it and sets it back to null, so the next prompt starts empty.
	 */
	public volatile String sentDigits = null;
	private final KeyValuePrefs appSettings;
	/**
	 * Handler on the UI thread. Every toast, dialog and popup goes through it, because this worker
	 * thread must not touch views directly.
	 */
	private final Handler resHandler;
	public final Context context;
	/**
	 * Unbounded, so a handler on this thread can always post its next step.
	 */
	private final LinkedBlockingQueue<AppEvent> msgQ = new LinkedBlockingQueue<>();

	public WorkerThread(KeyValuePrefs settings, Handler handler, Context context) {
		appSettings = settings;
		resHandler = handler;
		this.context = context;
		hasProcessedAcceptDenyPrompt = false;
	}

	/**
	 * Queues an event for run(). Throws if the thread is not running. An interrupt during put is
	 * swallowed and the put is retried, so an accepted event is never dropped.
	 */
	public void postAppEvent(AppEvent appEvent) {
		if(!this.isAlive()) {
			throw new RuntimeException("postAppEvent: WorkerThread is dead!");
		}

		boolean success = false;
		do {
			try {
				msgQ.put(appEvent);
				success = true;
			} catch(InterruptedException ignore) {
			}
		} while(!success);
	}

	/**
	 * Opens a BLE link to the device at connectToAddr, with two tries. A BleIOException on the
	 * last try becomes a ShowErrorEx with the connect-failed text. An IllegalStateException is
	 * only logged and still uses up a try, so after two such failures this returns null, and every
	 * caller checks for that.
	 */
	private BLEKeyConnection connectBLE(String connectToAddr, Context context) {
		// Fills the shared static adapter the first time it is needed. Other code reads the same
		// field later.
		if(ViewDoorsAdapter.adapter == null) {
			ViewDoorsAdapter.adapter = BluetoothAdapter.getDefaultAdapter();
		}

		// A null adapter means the phone has no Bluetooth. Both that case and a disabled adapter
		// are shown as a request to enable Bluetooth.
		if(ViewDoorsAdapter.adapter == null || !ViewDoorsAdapter.adapter.isEnabled()) {
			throw(new ShowErrorEx(I18N._T(R.string.please_enable_bt)));
		}

			BluetoothDevice device = ViewDoorsAdapter.adapter.getRemoteDevice(connectToAddr);
			BLEKeyConnection bleconn = null;

		int tries = 2;
		while(tries > 0) {
			--tries;
			// Builds a new transport for each try and gives it this worker as its cancel checker.
			MicrochipBLETransparentUartIO io = new MicrochipBLETransparentUartIO(device, context, this);
			try {
				io.waitForConnect();
				bleconn = new BLEKeyConnection(io, this);
				break;
			} catch(BleIOException e) {
				SupportLog.log("BLE failed to connect: " + e.getMessage());
				if(tries == 0) {
					throw(new ShowErrorEx(I18N._T(R.string.failed_to_connect_to_ble)));
				}
				SupportLog.log("Retrying connection");
			} catch(IllegalStateException e) {
				SupportLog.log("BLE failed to connect: " + e.getMessage());
			} finally {
				// The transport is closed only when this try built no connection, because a built
				// connection keeps using it for the caller.
				if(bleconn == null) {
					io.close();
				}
			}
		}
		return bleconn;
	}

	/**
	 * Event loop. It takes one event at a time, so handlers never overlap, except when CheckCancel
	 * dispatches one inline inside another. Each exception type maps to its own user message, and
	 * after every event the pull-to-refresh spinner is stopped.
	 */
	public void run() {
		while(true) {
			AppEvent appEvent = null;
			// take() is retried after an interrupt, so the loop goes on only with a real event.
			while(appEvent == null) {
				try {
					appEvent = msgQ.take();
				} catch(InterruptedException ignore) {
				}
			}
			SupportLog.log("**** WorkerThread **** ");
			SupportLog.log("**** " + appEvent.type.name() + " ****");
			try {
				this.HandleAppEvent(appEvent);
			} catch(StopException e) {
				// StopException is the only way out of the loop. Once the thread ends, any later
				// postAppEvent throws.
				SupportLog.log("StopException");
				System.out.println("WorkerThread is terminating!");
				return;
			} catch(CancelException e) {
				// Cancellation stays silent. Handlers throw CancelException after they have shown
				// their own message, or when the user cancels a prompt.
				SupportLog.log("Canceled");
			} catch(ShowErrorEx e) {
				SupportLog.log(e.getMessage());
				resHandler.post(() -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show());
			} catch(ServerHttpEx e) {
				// CLIENT_ID_NOT_EXIST means the server no longer knows this phone. The selected
				// server's doors, locks and stored entry are removed and the selection is cleared.
				// Other 4xx statuses show the server's own message, and everything else falls back
				// to the generic server communication text.
				SupportLog.log(e.getMessage());
				String err = "";
				if(e.getMessage() != null && e.getMessage().equals("CLIENT_ID_NOT_EXIST")) {
					err = I18N._T(R.string.not_issued);
					String comboServerData = appSettings.getServerSelection();
					// The selection is stored as server,account,user. A value that does not split
					// into exactly three parts skips the cleanup, but the selection is still
					// cleared below.
					String[] serverStrings = comboServerData.split(",");
					try(SQLItems myDB = new SQLItems(context)) {
						if(serverStrings.length == 3) {
							String server = serverStrings[0];
							String account = serverStrings[1];
							String user = serverStrings[2];
							myDB.removeAllDoors(server, account, user, context);
							myDB.removeAllLocks(server, account, user, context);
							appSettings.removeServer(server, account, user, context);
						}
					}
					appSettings.setServerSelection("");
				} else if(e.status >= 400 && e.status < 500) {
					err = e.getMessage();
				}

				if(err == null || err.isEmpty()) {
					err = I18N._T(R.string.server_comm_issue);
				}

				String finalErr = err;
				// The lambda needs an effectively final copy of the message that was chosen above.
				resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.http_error, e.status, finalErr), Toast.LENGTH_LONG).show());
			} catch(ScriptPacketEx | DeviceCmdFailedEx | BleIOException | BleDisconnectedEx | IllegalStateException e) {
				// Device command and BLE failures, and IllegalStateException, are all shown as a
				// reader error carrying the exception's message.
				SupportLog.log(e);
				resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.reader_responded_with_error,
						e.getMessage()), Toast.LENGTH_LONG).show());
			} catch(Exception e) {
				SupportLog.log(e);
				resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.unexpected_error,
						e.getMessage()), Toast.LENGTH_LONG).show());
			}
			// Runs after every event, whatever the outcome, so a refresh started by the user never
			// keeps spinning.
			if(MainActivity.mainActivity != null) {
				if(MainActivity.mainActivity.refresh != null) {
					MainActivity.mainActivity.refresh.setRefreshing(false);
				}
			}

		}
	}

	/**
	 * Registers this phone with a server using the id and secret in the event. It stores the
	 * returned user, token and secret as a ServerData, makes that server the selection and runs a
	 * first sync. A 404 is shown here and turned into CancelException so run() does not show a
	 * second message. Other HTTP errors pass up to run().
	 */
	private void handle_issueDevice(AppEvent appEvent) {
		ServerData newServer;
		CellnodeWebService serverWebService = new CellnodeWebService(appEvent.account, appEvent.server, appSettings.getCommunicatorSerial());
		SupportLog.log("**** Issue device start ****" + " \n");
		try {
			IssueResult result = serverWebService.issueDevice(appEvent.pID, appEvent.secret);
			// A null result leaves the stored servers and the selection unchanged.
			if(result != null) {
				newServer = new ServerData();
				newServer.id = String.valueOf(appEvent.pID);
				newServer.accountName = appEvent.account;
				newServer.address = appEvent.server;
				newServer.issuedName = result.user;
				newServer.token = result.authToken;
				newServer.ch = result.secret;

				ArrayList<ServerData> serverList = appSettings.getServerData(context);
				if(serverList != null && !serverList.isEmpty()) {
					for(ServerData serverData : serverList) {
						SupportLog.log("Old server: " + serverData.accountName + " - " + serverData.address);
						SupportLog.log("Need to remove old server data: " + (serverData.accountName.equals(newServer.accountName) && serverData.address.equals(newServer.address)));
					}

					// An entry with the same account and address is replaced, so registering again
					// against one server keeps a single entry for it.
					serverList.removeIf(item -> {
						return item.accountName.equals(newServer.accountName) && item.address.equals(newServer.address);
					});
					serverList.add(newServer);
					appSettings.setServerData(serverList, context);
				} else {
					SupportLog.log("Adding new server");
					serverList = new ArrayList<>();
					serverList.add(newServer);
					appSettings.setServerData(serverList, context);
				}
				// Uses the server,account,user form that run() and the sync error paths split or
				// rebuild.
				String serverSelectData = appEvent.server + "," + appEvent.account + "," + result.user;
				appSettings.setServerSelection(serverSelectData);

				// Holidays and locks are fetched only after the door sync succeeds, because the
				// door sync is where authentication errors and the cleanup for an unregistered
				// phone are handled. The lock list is fetched only when compareVersionStrings
				// ranks the stored server version at 9.6.0 or higher.
				if(handle_get_doors(appSettings.getCurrentServer(context))) {
					SupportLog.log("Getting holidays");
					handle_get_holidays(appSettings.getCurrentServer(context));
					String serverVersion = appSettings.getServerVersion(appEvent.server);
					if(serverVersion != null) {
						if(Util.compareVersionStrings(serverVersion, "9.6.0") >= 0) {
							SupportLog.log("Getting CyberLock Blues");
							handle_get_locks(appSettings.getCurrentServer(context));
						} else {
							SupportLog.log("Server must be >= 9.6 to get CyberLock Blues");
						}
					} else {
						SupportLog.log("Could not get server version");
					}
					// The sync time is recorded only when the door sync succeeded.
					appSettings.setLastServerSyncDateTime();
				} else {
					SupportLog.log("Failed getting door data, will not attempt locks or holidays");
				}

				// Refreshes the main screen only while its background image view exists. Any
				// failure here, including having no activity, is only logged.
				try {
					if(MainActivity.mainActivity.findViewById(R.id.background_img_main) != null) {
						MainActivity.mainActivity.reRoutSetPhotoAndSyncLbl();
					}
				} catch(Exception e) {
					SupportLog.log("Could not update photo " + e.getMessage());
				}
				// This call is outside the try above, so it relies on MainActivity.mainActivity
				// being set.
				MainActivity.mainActivity.beginPermissionRequests();
			}
		} catch(ServerHttpEx e) {
			// The server message may be null, so it becomes an empty string and is trimmed before
			// going into the http_error text with the status.
			if(e.status == 404) {
				resHandler.post(() -> {
					String serverResponse = e.getMessage();
					if(serverResponse == null) {
						serverResponse = "";
					}

					Toast.makeText(context, I18N._T(R.string.http_error, e.status, serverResponse.trim()), Toast.LENGTH_LONG).show();
				});
				throw new CancelException();
			}

			throw e;
		} finally {
			SupportLog.log("**** Issue device end ****" + " \n");
		}
	}

	/**
	 * Syncs every stored server in turn, in the same doors, holidays, locks order as registration.
	 * One server failing does not stop the rest, because handle_get_doors reports its errors and
	 * returns false instead of throwing.
	 */
	private void handle_get_all_doors() {
		ArrayList<ServerData> serverList = appSettings.getServerData(context);
		// With no servers left, no door row can belong to anyone, so every door is deleted.
		if(serverList.isEmpty()) {
			SupportLog.log("Server collection is empty");
			try(SQLItems myDB = new SQLItems(context)) {
				myDB.removeAllDoors(context);
			}
			return;
		}

		for(ServerData serverData : serverList) {
			SupportLog.log("Checking server: " + serverData.accountName);
			SupportLog.log("Getting doors");
			if(handle_get_doors(serverData)) {
				SupportLog.log("Getting holidays");
				handle_get_holidays(serverData);
				String serverVersion = appSettings.getServerVersion(serverData.address);
				if(serverVersion != null) {
					if(Util.compareVersionStrings(serverVersion, "9.6.0") >= 0) {
						SupportLog.log("Getting CyberLock Blues");
						handle_get_locks(serverData);
					} else {
						SupportLog.log("Server must be >= 9.6 to get CyberLock Blues");
					}
				} else {
					SupportLog.log("Could not get server version");
				}
				appSettings.setLastServerSyncDateTime();
			} else {
				SupportLog.log("Failed getting door data, will not attempt locks or holidays");
			}
		}

		try {
			if(MainActivity.mainActivity.findViewById(R.id.background_img_main) != null) {
				MainActivity.mainActivity.reRoutSetPhotoAndSyncLbl();
			}
		} catch(Exception e) {
			SupportLog.log("Could not update photo " + e.getMessage());
		}

		// The activity is checked for null here, while the photo refresh above relies on its catch
		// instead.
		if(MainActivity.mainActivity != null) {
			MainActivity.mainActivity.checkNfcPermissions();
		}
	}

	/**
	 * Replaces the stored schedules of one type for a server and account with those in the
	 * response's schedules object. Each value in that object is itself JSON text and is parsed
	 * again. SQLite errors are logged and swallowed. JSON errors pass to the caller, which then
	 * treats the whole door or lock sync as failed.
	 */
	private void handle_get_schedules(JSONObject object,  String type, String server, String account) throws JSONException {

		try {
			// Closed by hand on both paths below, with the same effect as try-with-resources: on a
			// throw, any failure to close is added as a suppressed exception.
			SQLSchedules myDB = new SQLSchedules(context);
			try {
				List<ScheduleData> dbScheduleList = myDB.getSchedules(server, account, context);
				List<ScheduleData> serverScheduleList = new ArrayList<>();
				JSONObject object1 = object.getJSONObject("schedules");
				Iterator<String> iter = object1.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					// Each id is wrapped in a one-element JSON array, because getSchedule looks
					// rows up by an array of ids.
					JSONObject shedule = new JSONObject(object1.getString(key));
					int id = shedule.getInt("id");
					JSONArray unparsedid = new JSONArray();
					unparsedid.put(id);
					String name = shedule.getString("name");
					JSONArray timeslots = shedule.getJSONArray("timeslots");
					String typeID = shedule.getString("type");
					JSONArray start = shedule.getJSONArray("start");
					JSONArray stop = shedule.getJSONArray("stop");

					// An existing row is updated in place, so any fields not set here keep their
					// stored values.
					ArrayList<ScheduleData> singledb_list = myDB.getSchedule(unparsedid, type, server, account, context);
					ScheduleData db_obj = new ScheduleData();

					if (!singledb_list.isEmpty())
						db_obj = singledb_list.get(0);

					db_obj.id = unparsedid.getString(0);
					db_obj.name = name;
					db_obj.timeslots = timeslots.toString();
					db_obj.type = type;
					db_obj.typeID = typeID;
					// The start and stop arrays hold year, month, day, hour and minute, written
					// unpadded as y/m/d h m. isInSchedule later reads them with yyyy/MM/dd HH mm,
					// so an array ending 3,7,8,0 gives y/3/7 8 0.
					db_obj.start = start.getInt(0) + "/" + start.getInt(1) + "/" + start.getInt(2) + " " + start.getInt(3) + " " + start.getInt(4);
					db_obj.stop = stop.getInt(0) + "/" + stop.getInt(1) + "/" + stop.getInt(2) + " " + stop.getInt(3) + " " + stop.getInt(4);
					db_obj.server = server;
					db_obj.account = account;
					serverScheduleList.add(db_obj);
				}

				// With nothing stored there is nothing to delete, so the server rows are simply
				// written.
				if(dbScheduleList.isEmpty()) {
					for(ScheduleData server_item : serverScheduleList) {
						myDB.addOrUpdate(server_item, context);
					}
				} else {
					for(ScheduleData dbItem : dbScheduleList) {
						boolean dbRemoveSchedule = serverScheduleList.stream().noneMatch(item -> {
							return item.id.equals(dbItem.id);
						});

						// Only rows of this type, server and account are deleted, which keeps door
						// schedules, lock schedules and other accounts apart.
						if(dbRemoveSchedule && dbItem.type.equals(type) && (dbItem.server.equals(server) && dbItem.account.equals(account))) {
							myDB.removeSchedule(dbItem.id, server, account, context);
						}
					}

					for(ScheduleData serverItem : serverScheduleList) {
						myDB.addOrUpdate(serverItem, context);
					}
				}
				SupportLog.log(serverScheduleList.size() + " schedules found");
			} catch (Throwable ex) {
				try {
					myDB.close();
				} catch (Throwable closeEx) {
					ex.addSuppressed(closeEx);
				}

				throw ex;
			}

			myDB.close();
		} catch (SQLiteException e) {
			SupportLog.log("Could not get schedules " + e.getMessage());
		}
	}

	/**
	 * Syncs one server's doors into the items table and returns true only when the door list was
	 * fetched and parsed. It authenticates first, stores the door schedules, then adds, updates or
	 * deletes door rows. HTTP errors are handled here and return false. An unknown client or
	 * account also removes that server's data and selects the first server that remains.
	 */
	private boolean handle_get_doors(ServerData serverData) {
		boolean output = false;

		try {
			SQLItems myDB = new SQLItems(context);
		try {
			if(serverData != null) {
				try {
					// All stored items are read before the fetch, whatever their type and server.
					// The removal test below narrows them to this server's doors.
					List<ItemData> dbDoorList = myDB.getDoors(context);
					List<ItemData> serverDoorList = new ArrayList<>();
					CellnodeWebService serverWebService = new CellnodeWebService(serverData.accountName, serverData.address, appSettings.getCommunicatorSerial());
					// checkAuth can throw ServerHttpEx, which is handled by the outer catch below.
					serverWebService.checkAuth(serverData, context, appSettings);

					SupportLog.log("auth check complete");
					JSONObject object = serverWebService.getDoors();
					SupportLog.log("Doors obtained");
					try {
						handle_get_schedules(object, "door", serverData.address, serverData.accountName);
						SupportLog.log("Schedules processed");
						JSONObject doors = object.getJSONObject("doors");
						Iterator<String> iter = doors.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							JSONObject door = new JSONObject(doors.getString(key));
							String sch = door.getString("sch");
							// Reusing the stored item keeps any fields that are kept only on the
							// phone.
							ItemData storedItem = myDB.getItem(key, context);
							ItemData item = storedItem != null ? storedItem : new ItemData();
							item.server = serverData.address;
							item.account = serverData.accountName;
							item.user = serverData.issuedName;
							item.publicName = door.getString("name");
							item.id = key;
							// Optional fields take defaults when absent: autoOpen and flashAccess
							// false, credTypes null, and the numeric ids 0.
							item.auto_open = door.optBoolean("autoOpen", false);
							item.schedule = sch;
							item.type = "door";
							item.credTypes = door.optString("credTypes", null);
							item.flashAccess = door.optBoolean("flashAccess", false);
							item.tzIndex = door.optInt("tzIndex", 0);
							item.groupId = door.optInt("groupId", 0);
							item.itemId = door.optInt("itemId", 0);
							serverDoorList.add(item);
						}

						if(dbDoorList.isEmpty()) {
							for(ItemData item : serverDoorList) {
								myDB.addOrUpdate(item, context);
							}
						} else {
							for(ItemData dbItem : dbDoorList) {
								boolean dbRemoveDoor = serverDoorList.stream().noneMatch(item -> {
									return item.id.equals(dbItem.id);
								});

								// Removes only door rows (a null type counts as a door) for this
								// user on this server and account, so locks and other accounts' rows survive.
								if(dbRemoveDoor && dbItem.user.equals(serverData.issuedName) && dbItem.server.equals(serverData.address) && dbItem.account.equals(serverData.accountName) && (dbItem.type == null || dbItem.type.equals("door"))) {
									SupportLog.log("Removing item " + dbItem.id + " from " + serverData.address + " - " + serverData.issuedName);
									myDB.removeDoors(dbItem.id, context);
								}
							}

							for(ItemData item : serverDoorList) {
								myDB.addOrUpdate(item, context);
							}
						}

						SupportLog.log(serverDoorList.size() + " doors found");
						output = true;
					} catch(JSONException e) {
						SupportLog.log(e.getMessage());
						output = false;
					}
				} catch(ServerHttpEx e) {
					SupportLog.log(e.getMessage());
					String err = "";
					// Either message means the server no longer accepts this phone for this
					// account.
					if(e.getMessage() != null && (e.getMessage().equals("CLIENT_ID_NOT_EXIST") || e.getMessage().equals("UNKNOWN_ACCOUNT"))) {
						err = I18N._T(R.string.not_issued);
						myDB.removeAllDoors(serverData.address, serverData.accountName, serverData.issuedName, context);
						myDB.removeAllLocks(serverData.address, serverData.accountName, serverData.issuedName, context);
						appSettings.removeServer(serverData.address, serverData.accountName, serverData.issuedName, context);
						ArrayList<ServerData> serverList = appSettings.getServerData(context);
						// The first remaining server becomes the selection, so the app is not left
						// pointing at the server just removed.
						if(!serverList.isEmpty()) {
							ServerData got = serverList.get(0);
							String serverSelectData = got.address + "," + got.accountName + "," + got.issuedName;
							appSettings.setServerSelection(serverSelectData);
						} else {
							appSettings.setServerSelection("");
						}
					}

					if(err.isEmpty()) {
						err = I18N._T(R.string.server_comm_issue);
					}

					// A status of -1 is shown only while the user is pulling to refresh. During a
					// background sync it is only logged.
					if(e.status != -1) {
						String finalErr1 = err;
						resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.http_error, e.status, finalErr1), Toast.LENGTH_LONG).show());
					} else if(MainActivity.mainActivity != null) {
						if(MainActivity.mainActivity.refresh != null && MainActivity.mainActivity.refresh.isRefreshing()) {
							String finalErr = err;
							resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.http_error, e.status, finalErr), Toast.LENGTH_LONG).show());
						}
					}
					output = false;
				}
			} else {
				SupportLog.log("Could not get doors, server data is null");
				output = false;
			}
		} catch(Throwable ex) {
			try {
				myDB.close();
			} catch(Throwable closeEx) {
				ex.addSuppressed(closeEx);
			}

			throw ex;
		}

		myDB.close();
		} catch(SQLiteException e) {
			// A SQLite failure while opening or querying the table is shown as a database error,
			// and the result stays false.
			SupportLog.log("Could not get door: " + e.getMessage());
			resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.could_not_access_database), Toast.LENGTH_LONG).show());
		}

		// Stops the spinner as soon as the doors are done, before the holidays and locks that
		// follow.
		if(MainActivity.mainActivity != null) {
			if(MainActivity.mainActivity.refresh != null) {
				MainActivity.mainActivity.refresh.setRefreshing(false);
			}
		}

		return output;
	}

	/**
	 * Syncs one server's battery locks. Each lock's key data goes into preferences as LockData,
	 * and its item row goes into the items table with type lock. The cache expiration from the
	 * response is copied into each LockData, so a later open can refuse keys that have gone stale.
	 * An empty battlocks object deletes all locks for this user.
	 */
	private void handle_get_locks(ServerData serverData) {
		SQLItems myDB = new SQLItems(context);
		if(serverData != null) {
			try {
				List<ItemData> dbDoorList = myDB.getDoors(context);
				List<ItemData> serverLockList = new ArrayList<>();
				CellnodeWebService serverWebService = new CellnodeWebService(serverData.accountName, serverData.address, appSettings.getCommunicatorSerial());
				serverWebService.checkAuth(serverData, context, appSettings);

				JSONObject object = serverWebService.getLocks();
				try {
					// The account GUID is stored with each key. It later fills the first five
					// bytes of the event data in clock adjust and open requests.
					String guid = object.getString("accountShortGUID");
					// expires holds year, month, day, hour, minute and second. All parts except
					// the year are zero-padded to two digits so the text matches isValidCache's
					// yyyy-MM-dd'T'HH:mm:ss. For example, month 3 and minute 5 become 03 and 05.
					JSONArray expires = object.getJSONArray("expires");
					String mon = expires.getString(1);
					if(mon.length() == 1) {
						mon = "0" + mon;
					}

					String day = expires.getString(2);
					if(day.length() == 1) {
						day = "0" + day;
					}

					String hour = expires.getString(3);
					if(hour.length() == 1) {
						hour = "0" + hour;
					}

					String min = expires.getString(4);
					if(min.length() == 1) {
						min = "0" + min;
					}

					String sec = expires.getString(5);
					if(sec.length() == 1) {
						sec = "0" + sec;
					}

					String cacheExp = expires.getString(0) + "-" + mon + "-" + day + "T" + hour + ":" + min + ":" + sec;
					// Lock schedules are stored with type lock, so the door schedules of the same
					// server are left alone.
					handle_get_schedules(object, "lock", serverData.address, serverData.accountName);
					JSONObject battlocks = object.getJSONObject("battlocks");
					Iterator<String> iter = battlocks.keys();
					if(battlocks.length() > 0) {
						while (iter.hasNext()) {
							String key = iter.next();
							JSONObject battlock = new JSONObject(battlocks.getString(key));
							String sch = battlock.getString("sch");
							JSONObject keys = battlock.getJSONObject("authKeys");
							Iterator<String> iter1 = keys.keys();
							while (iter1.hasNext()) {
								String keyId = iter1.next();
								// Each authorized key entry holds a start, an end and a key
								// string. The lock's own key in battlocks becomes the LockData
								// name.
								JSONObject parsedKeys = new JSONObject(keys.getString(keyId));
								LockData lockData = new LockData();
								lockData.id = keyId;
								lockData.name = key;
								lockData.start = parsedKeys.getString("start");
								lockData.end = parsedKeys.getString("end");
								lockData.key = parsedKeys.getString("key");
								lockData.guid = guid;
								lockData.cacheExpiration = cacheExp;
								// Entries are matched by name, which is the lock key, so a newer
								// entry for the same lock replaces the stored one.
								ArrayList<LockData> lockEntries = appSettings.getLockData(context);
								if(lockEntries != null && !lockEntries.isEmpty()) {
									lockEntries.removeIf(lockDataStream -> lockDataStream.name.equals(lockData.name));
									lockEntries.add(lockData);
									appSettings.setLockData(lockEntries, context);
								} else {
									lockEntries = new ArrayList();
									lockEntries.add(lockData);
									appSettings.setLockData(lockEntries, context);
								}
							}

							ItemData storedItem = myDB.getItem(key, context);
							ItemData item = storedItem != null ? storedItem : new ItemData();
							item.server = serverData.address;
							item.account = serverData.accountName;
							item.user = serverData.issuedName;
							item.id = key;
							item.publicName = battlock.getString("name");
							item.schedule = sch;
							item.type = "lock";
							item.flashAccess = battlock.optBoolean("flashAccess");
							item.itemId = battlock.getInt("itemId");
							item.tzIndex = battlock.optInt("tzIndex");
							serverLockList.add(item);
						}
						if(dbDoorList.isEmpty()) {
							for(ItemData item : serverLockList) {
								myDB.addOrUpdate(item, context);
							}
						} else {
							for(ItemData item : dbDoorList) {
								boolean dbRemoveLock = serverLockList.stream().noneMatch(serverItem -> {
									return serverItem.id.equals(item.id);
								});
								// Only rows of this user, server and account whose type is lock or
								// unset are removed, so door rows survive.
								if(dbRemoveLock && item.user.equals(serverData.issuedName) && (item.server.equals(serverData.address) && item.account.equals(serverData.accountName))) {
									if(item.type == null || item.type.equals("lock")) {
										SupportLog.log("Removing " + item.id + ": " + item.server + " - " + item.account);
										myDB.removeDoors(item.id, context);
									}
								}
							}

							for(ItemData item : serverLockList) {
								myDB.addOrUpdate(item, context);
							}
						}
					} else {
						// An empty lock list means the user now has no locks, so every lock row
						// for them is removed.
						myDB.removeAllLocks(serverData.address, serverData.accountName, serverData.issuedName, context);
					}
					SupportLog.log(serverLockList.size() + " locks found");
				} catch(JSONException e){
					// A malformed response is only printed. Nothing is shown to the user.
					System.out.println(e.getMessage());
				}
			} catch(ServerHttpEx e) {
				SupportLog.log(e.getMessage());
				String err = "";
				// Only CLIENT_ID_NOT_EXIST triggers the cleanup here, while the door sync also
				// reacts to UNKNOWN_ACCOUNT.
				if(e.getMessage() != null && e.getMessage().equals("CLIENT_ID_NOT_EXIST")) {
					err = I18N._T(R.string.not_issued);
					myDB.removeAllDoors(serverData.address, serverData.accountName, serverData.issuedName, context);
					myDB.removeAllLocks(serverData.address, serverData.accountName, serverData.issuedName, context);
					appSettings.removeServer(serverData.address, serverData.accountName, serverData.issuedName, context);
					ArrayList<ServerData> serverList = appSettings.getServerData(context);
					if(!serverList.isEmpty()) {
						ServerData got = serverList.get(0);
						String serverSelectData = got.address + "," + got.accountName + "," + got.issuedName;
						appSettings.setServerSelection(serverSelectData);
					} else {
						appSettings.setServerSelection("");
					}
				}

				if(err.isEmpty()) {
					err = I18N._T(R.string.server_comm_issue);
				}

				String finalErr = err;
				if(e.status != -1) {
					resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.http_error, e.status, finalErr), Toast.LENGTH_LONG).show());
				} else if(MainActivity.mainActivity != null) {
					if(MainActivity.mainActivity.refresh != null && MainActivity.mainActivity.refresh.isRefreshing()) {
						resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.http_error, e.status, finalErr), Toast.LENGTH_LONG).show());
					}
				}
			}
		} else {
			SupportLog.log("Could not get locks");
		}
		myDB.close();

		if(MainActivity.mainActivity != null) {
			if(MainActivity.mainActivity.refresh != null) {
				MainActivity.mainActivity.refresh.setRefreshing(false);
			}
		}

	}

	/**
	 * Syncs one server's holidays into their table, matching rows by id, server and account. HTTP
	 * errors go to handleServerHttpError, and a malformed response is only printed.
	 */
	private void handle_get_holidays(ServerData serverData) {
		SQLHolidays myDB = new SQLHolidays(context);
		if(serverData != null) {
			try {
				List<HolidayData> dbHolidayList = myDB.getHolidays(context, serverData.address, serverData.accountName);
				List<HolidayData> serverHolidayList = new ArrayList<>();
				CellnodeWebService serverWebService = new CellnodeWebService(serverData.accountName, serverData.address, appSettings.getCommunicatorSerial());
				serverWebService.checkAuth(serverData, context, appSettings);

				JSONObject object = serverWebService.getHolidays();
				try {
					JSONArray holiday_objects = object.getJSONArray("holidays");
					for(int i = 0; i < holiday_objects.length(); ++i) {
						JSONObject holiday_object = holiday_objects.getJSONObject(i);
						String id = holiday_object.getString("id");
						String name = holiday_object.getString("name");
						String subsystem = holiday_object.getString("subsystem");
						String year = holiday_object.getString("year");
						String month = holiday_object.getString("month");
						String day = holiday_object.getString("day");
						// The stored row is reused, so a holiday already present is updated rather
						// than added twice.
						HolidayData storedHoliday = myDB.getHoliday(id, context, serverData.address, serverData.accountName);
						HolidayData holiday = storedHoliday != null ? storedHoliday : new HolidayData();
						holiday.id = id;
						holiday.name = name;
						holiday.subsystem = subsystem;
						holiday.year = year;
						holiday.month = month;
						holiday.day = day;
						holiday.server = serverData.address;
						holiday.account = serverData.accountName;
						serverHolidayList.add(holiday);
					}

					if(dbHolidayList.isEmpty()) {
						for(HolidayData holiday : serverHolidayList) {
							myDB.addOrUpdate(holiday, context);
						}
					} else {
						for(HolidayData holiday : dbHolidayList) {
							boolean dbRemoveHoliday = serverHolidayList.stream().noneMatch(item -> {
								return item.id.equals(holiday.id) && item.server.equals(holiday.server) && item.account.equals(holiday.account);
							});
							if(dbRemoveHoliday) {
								myDB.removeHoliday(holiday.id, holiday.server, holiday.account, context);
							}
						}

						for(HolidayData holiday : serverHolidayList) {
							myDB.addOrUpdate(holiday, context);
						}
					}

					SupportLog.log(serverHolidayList.size() + " holidays found");
				} catch(JSONException e) {
					System.out.println(e.getMessage());
				}
			} catch(ServerHttpEx e) {
					handleServerHttpError(e);
			}
		} else {
			SupportLog.log("Could not get holidays");
		}

		if(MainActivity.mainActivity != null) {
			if(MainActivity.mainActivity.refresh != null) {
				MainActivity.mainActivity.refresh.setRefreshing(false);
			}
		}

	}

	/**
	 * Picks the server for a device event. When the event names server, account and user, that
	 * server is used; otherwise the current selection is. Either lookup can return null, which
	 * every caller reports as server not found.
	 */
	private ServerData getServerData(AppEvent appEvent) {
		ServerData serverData = null;
		if(appEvent.server != null && appEvent.account != null && appEvent.user != null) {
			serverData = appSettings.getCurrentServer(appEvent.server, appEvent.account, appEvent.user, context);
		} else {
			SupportLog.log("Could not get individual door data, using currently selected server");
			serverData = appSettings.getCurrentServer(context);
		}
		return serverData;
	}

	/**
	 * Opens a door reader. It connects over BLE, derives the reader's number from its advertised
	 * name, reads basic info and a challenge, answers the challenge with the server's stored
	 * credentials, then fetches the result. Status 0 or 21 counts as opened, 25 hands the open
	 * session to continueBluetoothCommunication, and other codes are shown through logError. The
	 * connection is closed in finally on every path.
	 */
	public void handle_ConnectedToReader(AppEvent appEvent) {
		BLEKeyConnection bleKeyConnection = connectBLE(appEvent.connectToAddr, appEvent.packageContext);
		if(bleKeyConnection != null) {
			try {
				BluetoothDevice device = ViewDoorsAdapter.adapter.getRemoteDevice(appEvent.connectToAddr);
				// The name after its first two characters is Base64. It is padded, decoded, turned
				// into hex and parsed as a base-16 long.
				String fullSerial = device.getName();
                byte[] decodedBytes = Base64.getDecoder().decode(fullSerial.substring(2) + "==");
                String convertedHexValue = Util.bytes2hex(decodedBytes);
                long readerName = Long.parseLong(convertedHexValue, 16);
				ServerData serverData = getServerData(appEvent);
				if(serverData != null) {
					String phone_serial = appSettings.getCommunicatorSerial();
					// With checkExpiry false the reader is tried even after the local cache has
					// expired. Null comes back only when no server row exists or last_sync cannot
					// be parsed.
					LocalDateTime serverTime = getDerivedTime(serverData.address, serverData.accountName, serverData.issuedName, false);
					if(serverTime != null) {
						FlashCommands flashCommands = new FlashCommands(bleKeyConnection);
						ReaderBasicInfo readerBasicInfo = flashCommands.getDoorBasicInfo();
						byte[] challengeResponse = flashCommands.getChallenge();
						// Byte 0 of each reply is a status, and zero means success. The challenge
						// reply holds a 4-byte nonce at offset 4 and a 16-byte challenge at offset
						// 16.
						if(challengeResponse[0] == 0) {
							byte[] unit_nonce = new byte[4];
							byte[] reader_challenge = new byte[16];
							System.arraycopy(challengeResponse, 4, unit_nonce, 0, 4);
							System.arraycopy(challengeResponse, 16, reader_challenge, 0, 16);
							byte[] chResp = flashCommands.respondToChallenge(unit_nonce, reader_challenge, serverData, readerName, phone_serial);
							if(chResp[0] == 0) {
								Thread.sleep(50L);
								byte[] opResult = flashCommands.fetchResult(unit_nonce);
								// 0: opened, 21: opened but a PIN is required
								if(opResult != null && (opResult[0] == 0 || opResult[0] == 21)) {
									// The reader's short id without its first character is kept as
									// the last door opened.
									MainActivity.lastDoorOpened = readerBasicInfo.readerId.ToShortId('W').substring(1);
									SupportLog.log("Opened: " + MainActivity.lastDoorOpened + " (" + appEvent.publicName + ")");
									if(appEvent.auto_open) {

										// Characters 5 to 8 of the short id are read as hex to
										// form the notification id. It therefore lies between 0
										// and 65535 and is the same for every open of this reader.
										String subLId = readerBasicInfo.readerId.ToShortId('W').substring(5, 9);
										int notificationId = (int)Long.parseLong(subLId.toLowerCase(), 16);
										MainActivity.sendNotification("Door opened", appEvent.publicName + " has been sent an open request", appEvent.publicName, notificationId, context);
									}
									if(opResult[0] == 21) {
										resHandler.post(() -> {
											Toast.makeText(context, I18N._T(R.string.pin_required), Toast.LENGTH_LONG).show();
										});
									} else {
										resHandler.post(() -> {
											Toast.makeText(context, I18N._T(R.string.door_opened, appEvent.publicName), Toast.LENGTH_LONG).show();
										});
									}
								} else if(opResult != null && opResult[0] == 13) {
									// Code 13 is still recorded as the last door opened, and
									// logError adds its PaError text, Out of schedule.
									MainActivity.lastDoorOpened = readerBasicInfo.readerId.ToShortId('W').substring(1);
									logError(I18N._T(R.string.door_open_error_short), opResult[0]);
								} else {
									// 25: the reader keeps the session open for further messages
									if(opResult != null && opResult[0] == 25) {
										continueBluetoothCommunication(flashCommands, appEvent, serverData);
									} else {
										// A missing result is reported as code 16.
										logError(I18N._T(R.string.door_open_error_short), opResult != null ? opResult[0] : 16);
									}
								}
							} else {
								logError(I18N._T(R.string.respond_challenge_failed_short), chResp[0]);
							}
						} else {
							logError(I18N._T(R.string.complete_challenge_failed_short), challengeResponse[0]);
						}
					} else {
						logError(I18N._T(R.string.access_expired), -1);
					}
				} else {
					logError(I18N._T(R.string.could_not_find_server), -1);
				}
				ItemListScanHelper.running = false;
			} catch(InterruptedException | JSONException e) {
				// Interrupt and JSON failures are only logged, with no message to the user.
				SupportLog.log(e.getMessage());
			} catch(SecurityException e) {
				SupportLog.log("SECURITY EXCEPTION: " + e.getMessage());
			} finally {
				bleKeyConnection.close();
			}
		}
	}

	/**
	 * Keeps the Bluetooth session with the reader open and handles the messages it sends
	 * @param flashCommands commands for the connected reader
	 * @param appEvent Class storing necessary information from MainActivity
	 * @param serverData Class storing information related to current server selected
	 */
	private void continueBluetoothCommunication(FlashCommands flashCommands, AppEvent appEvent, ServerData serverData) throws JSONException, InterruptedException {
		SupportLog.log("Maintaining Bluetooth Communication");
		// The session is set up with the server's stored secret, and every later message from the
		// reader is decrypted with it.
		Session session = flashCommands.initializeCommunication(serverData.ch);
		boolean serverCommunicationEnabled = true;
		// Holds a decrypted message to handle on the next pass. The vault PIN prompt can return
		// one that arrived while it was waiting.
		byte [] pendingMessage = null;
		while (serverCommunicationEnabled) {
			try {
				SupportLog.log("*** Communication Loop Start ***");

				if (pendingMessage == null) {
					// Receive the next message unless one is still pending
					pendingMessage = session.decrypt(flashCommands.receivePendingMessage().data);
				}

				// Decode message
				byte[] decoded = pendingMessage;
				// Every message is one type byte followed by UTF-8 text, so the text is one byte
				// shorter than the message.
				byte[] noTypeByteDecoded = new byte[decoded.length - 1];
				VaultCode messageType = VaultCode.fromByte(decoded[0]);
				SupportLog.log("Message Type: " + messageType.code);

				// End Session
				if (messageType == VaultCode.EndSession) {
					// The end-of-session text is shown, and the method returns normally.
					String sessionEnd = "Session Complete";
					displayReceivedMessage(resHandler, appEvent, sessionEnd, false);
					SupportLog.log("Continuous connection done");
					return;
				}

				// Heartbeat
				if (messageType == VaultCode.Heartbeat) {
					// A heartbeat carries nothing to show, so it is dropped and the next message
					// is read.
					pendingMessage = null;
					continue;
				}

				// Message contents
				System.arraycopy(decoded, 1, noTypeByteDecoded, 0, noTypeByteDecoded.length);
				String stringValue = new String(noTypeByteDecoded, StandardCharsets.UTF_8);
				SupportLog.log("Message string: " + stringValue);

				// Flush existing message, create a new byte for this loop
				pendingMessage = null;
				switch (messageType) {
					case ShowMessage:
						displayReceivedMessage(resHandler, appEvent, stringValue, false);
						break;
					case ShowError:
						displayReceivedMessage(resHandler, appEvent, stringValue, true);
						break;
					case RequestPin:
						// Any open message dialog is closed on the UI thread before the PIN dialog
						// appears.
						resHandler.post(() -> {
							if (currentAlertDialog != null) {
								currentAlertDialog.dismiss();
							}
							currentAlertDialog = null;
						});
						// The prompt hands back a message that arrived meanwhile and still needs handling
						pendingMessage = promptForVaultPIN(resHandler, appEvent, stringValue, "", flashCommands, session);
						break;
					case ShowListOptions:
						resHandler.post(() -> {
							if (currentAlertDialog != null) {
								currentAlertDialog.dismiss();
							}
							currentAlertDialog = null;
						});
						// The list title and the options are read from the same JSON text.
						String listTitle = new JSONObject(stringValue).getString("title");
						List<VaultOptions> optionList = parseVaultOptions(stringValue);
						// Returns after a choice is sent, or when the reader sends a message or a
						// new list. Cancel, reader errors and end of session come back as
						// CancelException, which ends the loop below.
						promptForMission(listTitle, optionList, flashCommands, session, appEvent);
						break;
					default:
						break;

				}
				SupportLog.log("*** Communication Loop End ***");
			} catch (CancelException e) {
				// Cancellation and a failed command both end the loop, and a failed command also
				// tells the user the session dropped. Any other exception leaves this method.
				serverCommunicationEnabled = false;
				System.out.println(Arrays.toString(e.getStackTrace()));
				SupportLog.log("Vault communication canceled");
			} catch (DeviceCmdFailedEx e) {
				serverCommunicationEnabled = false;
				SupportLog.log("Device command failed (ln 959) " + e.getMessage());
				String status = "Session disconnected";
				displayReceivedMessage(resHandler, appEvent, status, true);
			}
		}
		if(!serverCommunicationEnabled) {
			SupportLog.log("Session ended unexpectedly");
			SupportLog.log("Continuous connection done");
		}
	}

	/**
	 * Process the received JSON for mission/loop options.
	 * @param jsonOptions JSON string received in the message
	 * @return A list of VaultOptions containing the option names and, when present, their types.
	 */
	private List<VaultOptions> parseVaultOptions(String jsonOptions) throws JSONException {
		List<VaultOptions> optionList = new ArrayList<>();
		JSONObject jsonItem = new JSONObject(jsonOptions);
		String optionString = jsonItem.getString("options");
		// Options and types are parallel comma-separated lists, and ids are 1-based positions. So
		// options A,B,C get ids 1, 2 and 3, with the type at the same index.
		String[] optionsArray = optionString.split(",");
		String[] typesArray = null;
		boolean displayTypeIcon = false;
		if (jsonItem.has("types")) {
			String optionTypeString = jsonItem.getString("types");
			typesArray = optionTypeString.split(",");
			displayTypeIcon = true;
		}
		for (int x = 0; x < optionsArray.length; x++) {
			VaultOptions vaultOption = new VaultOptions();
			vaultOption.id = x + 1;
			vaultOption.optionName = optionsArray[x];
			if (typesArray != null) {
				vaultOption.type = Integer.parseInt(typesArray[x]);
			}
			// Icons are shown for every option exactly when a types list was sent.
			vaultOption.showIcon = displayTypeIcon;
			optionList.add(vaultOption);
		}
		return optionList;
	}

	/**
	 * Attempt to correct the knob clock through the server
	 *
	 * @param knobBasicInfo is the most recent information gathered from the current device
	 * @param currentLockInfo is the most recent Lock Information gathered from a device
	 * @param lockCommunicator is the interface used to communicate with the CyberLock Blue device
	 * @param serverCommunicator is the interface used to communicate with the cellnode server
	 * @param serverData stores the most recently saved server in the app's persistent storage
	 */
	private void correctClockServer(KnobBasicInfo knobBasicInfo, LockInfo currentLockInfo, CyberLockBlueCommands lockCommunicator, CellnodeWebService serverCommunicator, ServerData serverData) {
		// A zero first id is treated as unprogrammed, and the correction is skipped.
		if(currentLockInfo.encodedConfig.ids[0] == 0L) {
			SupportLog.log("Lock is not programmed, clock cannot be adjusted");
			return;
		}

		// Without authentication the drift is left as it is, and the failure is only logged.
		try {
			serverCommunicator.checkAuth(serverData, context, appSettings);
		} catch(ServerHttpEx ex) {
			SupportLog.log("Failed to connect to server");
			SupportLog.log("cannot correct drift, cannot connect to server");
			return;
		}

		// The lock's fresh challenge goes to the server together with the knob and lock info. The
		// server's reply is passed straight to the lock.
		byte[] challenge = lockCommunicator.getChallenge();
		lockCommunicator.setKnobClock(serverCommunicator.setKnobClock(knobBasicInfo.ToBytes(), currentLockInfo.ToBytes(), challenge));
	}

	/**
	 * Opens a flash box. It connects over BLE, reads the box id, authenticates and stores the
	 * session cookie, then asks for a new or existing PIN when the server's settings require one,
	 * before requesting the open. The scan flag is cleared and the connection closed in finally.
	 */
	public void handle_ConnectedToFlashLock(AppEvent appEvent) {
		BLEKeyConnection bleKeyConnection = connectBLE(appEvent.connectToAddr, appEvent.packageContext);
		if (bleKeyConnection != null) {
			try {
				ServerData serverData = getServerData(appEvent);
				if (serverData != null) {
					CellnodeWebService serverCommunicator = new CellnodeWebService(serverData.accountName, serverData.address, appSettings.getCommunicatorSerial());
					FlashCommands flashLockCommandManager = new FlashCommands(bleKeyConnection);
					String readerName = flashLockCommandManager.getFlashBoxInfo().getKnobVid().ToShortId('e');
					resHandler.post(() -> {
						Toast.makeText(context, I18N._T(R.string.verifying, readerName), Toast.LENGTH_LONG).show();
					});
					SupportLog.log(readerName);
					try {
						serverCommunicator.checkAuth(serverData, appEvent.packageContext, appSettings);
						ServerProperties serverProperties = serverCommunicator.getServerProperties();
						// A missing cookie clears the stored session, so later requests do not
						// reuse an old one.
						if(serverProperties.cookie != null) {
							appSettings.setSession(serverProperties.cookie);
						} else {
							appSettings.setSession(null);
						}

						CyberAccessSettings cyberAccessSettings = serverCommunicator.getCyberAccessSettings();
						// A new PIN is checked before the ordinary PIN. Every branch ends in the
						// same open request.
						if(cyberAccessSettings.newPINRequired) {
							serverCommunicator.sendNewPIN(resHandler, appEvent, appSettings.getSession());
							openLock(serverCommunicator, readerName, flashLockCommandManager, appEvent);
						} else if(cyberAccessSettings.flashPINRequired) {
							serverCommunicator.sendPIN(resHandler, appEvent, appSettings.getSession());
							openLock(serverCommunicator, readerName, flashLockCommandManager, appEvent);
						} else {
							openLock(serverCommunicator, readerName, flashLockCommandManager, appEvent);
						}
					} catch (IOException e) {
						// An IO failure shows the exception message with no PaError text added.
						logError(e.getMessage(), -1);
					}
				} else {
					logError(I18N._T(R.string.could_not_find_server), -1);
				}
			} finally {
				ItemListScanHelper.running = false;
				bleKeyConnection.close();
			}
		}
	}

	/**
	 * Asks the server for an open token for this box. The token then goes to the box along with
	 * the phone serial, without its first character and parsed as hex, and the server clock. A
	 * null from either step shows the could-not-open message.
	 */
	public void openLock(CellnodeWebService serverCommunicator, String readerName, FlashCommands flashCommands, AppEvent appEvent) throws IOException {
		byte[] response = serverCommunicator.requestLockOpen(readerName, appSettings.getSession(), resHandler, appEvent);
		if (response != null) {
			if (flashCommands.openLock(Util.parseHex(appSettings.getCommunicatorSerial().substring(1)), response, serverCommunicator.getServerClock()) != null) {
				resHandler.post(() -> {
					Toast.makeText(context, I18N._T(R.string.flashbox_opened, readerName), Toast.LENGTH_LONG).show();
				});
			} else {
				resHandler.post(() -> {
					Toast.makeText(context, I18N._T(R.string.could_not_open_flashbox, readerName), Toast.LENGTH_LONG).show();
				});
			}
		} else {
			resHandler.post(() -> {
				Toast.makeText(context, I18N._T(R.string.could_not_open_flashbox, readerName), Toast.LENGTH_LONG).show();
			});
		}
	}


	/**
	 * Opens a lock. It reads the stored server row and, when that row asks for a new PIN or a PIN
	 * check, handles the PIN before the open routine. A new PIN is sent to the server, while an
	 * existing PIN is checked on the phone against the stored CRC. The scan flag is cleared and
	 * the connection closed in finally.
	 */
	public void handle_ConnectedToLock(AppEvent appEvent) {
		BLEKeyConnection bleKeyConnection = connectBLE(appEvent.connectToAddr, appEvent.packageContext);
		if (bleKeyConnection != null) {
			try {
				ServerData serverData = getServerData(appEvent);
				if (serverData != null) {
					try (SQLServer myDB = new SQLServer(appEvent.packageContext)) {
						CawData cawData = myDB.getServer(serverData.address, serverData.accountName, serverData.issuedName, context);
						if (cawData != null) {
							// new_pin_required is checked first, so when both flags are set only a
							// new PIN is asked for.
							if (cawData.new_pin_required || cawData.pin_required) {
								CellnodeWebService serverCommunicator = new CellnodeWebService(serverData.accountName, serverData.address, appSettings.getCommunicatorSerial());
								CyberLockBlueCommands lockCommunicator = new CyberLockBlueCommands(bleKeyConnection);
								// Knob and lock info are read before the PIN step, because the PIN
								// reports sent to the server include them.
								KnobBasicInfo knobBasicInfo = lockCommunicator.getKnobBasicInfo();
								LockInfo currentLockInfo = lockCommunicator.getLockBasicInfo();
								if (cawData.new_pin_required) {
									serverCommunicator.checkAuth(serverData, context, appSettings);
									SupportLog.log("New PIN required");
									getProcessNewPIN(resHandler, appEvent, serverCommunicator);
									processCyberLockBlue(appEvent, serverData, bleKeyConnection);
								} else if (cawData.pin_required) {
									SupportLog.log("PIN verification required");
									getProcessPIN(resHandler, appEvent, cawData.pin_crc, serverCommunicator, knobBasicInfo, currentLockInfo, serverData);
									sendReportToServer(serverCommunicator, 312, -1, knobBasicInfo, currentLockInfo, serverData); //pin verified
									processCyberLockBlue(appEvent, serverData, bleKeyConnection);
								}
							} else {
								processCyberLockBlue(appEvent, serverData, bleKeyConnection);
							}
						} else {
							logError(I18N._T(R.string.could_not_find_server), -1);
						}
					} catch (JSONException e) {
						// JSON errors from the open routine are shown with the json_error text.
						logError(I18N._T(R.string.json_error, e.getMessage()), -1);
					}
				} else {
					logError(I18N._T(R.string.could_not_find_server), -1);
				}
			} finally {
				ItemListScanHelper.running = false;
				bleKeyConnection.close();
			}
		}
	}

	/**
	 * Shows the mission options as a full-screen popup and waits up to about 60 s for a choice,
	 * keeping the session alive with heartbeats meanwhile. A chosen option is sent as byte 102
	 * followed by its id, so option 3 sends 102 then 3. Cancel sends the single byte -55 and
	 * throws CancelException. A timeout shows and throws timed_out.
	 */
	private void promptForMission(String title, List<VaultOptions> optionData, FlashCommands flashCommands, Session session, AppEvent appEvent) throws InterruptedException, JSONException {
		// Cleared first so a value left over from an earlier prompt cannot end the wait at once.
		chosenOption = null;

		LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		View popupView = layoutInflater.inflate(R.layout.vault_mission_list, MainActivity.mainActivity.findViewById(R.id.main_page_view), false);
		PopupWindow popupWindow  = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

		popupWindow.setTouchInterceptor((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Consume touches that start outside the popup
				return event.getX() < 0.0F || event.getX() > v.getWidth() || event.getY() < 0.0F || event.getY() > v.getHeight();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return false;
            });

		View myView = popupView.getRootView();

		// Generate list of available missions
		RecyclerView availableMissions = popupView.findViewById(R.id.available_mission_view);
		// The adapter is given this worker, whose public chosenOption field ends the wait below.
		RecyclerView.Adapter missionsAdapter = new MissionsAdapter(optionData, this);
		availableMissions.setAdapter(missionsAdapter);
		availableMissions.setLayoutManager(new LinearLayoutManager(context));

		TextView titleView = popupView.findViewById(R.id.top_header);
		titleView.setText(title);

		// Cancel Button
		Button cancelBTN = popupView.findViewById(R.id.btnCancel);
		cancelBTN.setOnClickListener(view -> {
			chosenOption = "CANCEL";
			popupWindow.dismiss();
		});

		// The popup is shown on the UI thread. If its window has gone, that is only logged, and
		// the wait below still runs until a choice or the timeout.
		this.resHandler.post(() -> {
            try {
                popupWindow.showAtLocation(myView, Gravity.CENTER, 0, 0);
			} catch(WindowManager.BadTokenException e) {
				SupportLog.log("Could not open popup: " + e.getMessage());
            }
        });

		// Attempt to receive a mission
		try {
			long start = System.currentTimeMillis();
			while (chosenOption == null) {
				int diff = (int) (System.currentTimeMillis() - start) / 1000;
				if (diff < 60) {
					// Each round sends a heartbeat and blocks until the next message arrives. A
					// reply identical to the heartbeat is treated as its echo and ignored.
					byte[] heartbeat = {VaultCode.Heartbeat.code};
					flashCommands.sendEncryptedMessageSimple(session, heartbeat);
					byte[] message = session.decrypt(flashCommands.receivePendingMessage().data);
					VaultCode messageType = VaultCode.fromByte(message[0]);
					boolean isHeartBeat = Arrays.equals(heartbeat, message);
					if (!isHeartBeat) {
						SupportLog.log("Got message type: " + messageType.code);
						byte[] noTypeByteDecoded = new byte[message.length - 1];
						System.arraycopy(message, 1, noTypeByteDecoded, 0, noTypeByteDecoded.length);
						String stringValue = new String(noTypeByteDecoded, StandardCharsets.UTF_8);
						SupportLog.log(stringValue);
						// ShowMessage ends the prompt without sending a choice. ShowListOptions
						// replaces the popup with the new list by calling this method again.
						switch (messageType) {
							case ShowError:{
								this.resHandler.post(popupWindow::dismiss);
								Thread.sleep(1000);
								displayReceivedMessage(resHandler, appEvent, stringValue, true);
								throw new CancelException();
							}
							case EndSession:
								this.resHandler.post(popupWindow::dismiss);
								throw new CancelException();
							case ShowMessage:
								this.resHandler.post(popupWindow::dismiss);
								Thread.sleep(1000);
								return;
							case ShowListOptions:
								this.resHandler.post(popupWindow::dismiss);
								String innerTitle = new JSONObject(stringValue).getString("title");
								List<VaultOptions> optionList = parseVaultOptions(stringValue);
								promptForMission(innerTitle, optionList, flashCommands, session, appEvent);
								return;
							default:
								break;
						}
					}
				} else {
					this.resHandler.post(popupWindow::dismiss);
					Thread.sleep(1000);
					String errorMessage = I18N._T(R.string.timed_out);
					displayReceivedMessage(resHandler, appEvent, errorMessage, true);
					throw new ShowErrorEx(I18N._T(R.string.timed_out));
				}
			}

			if (chosenOption.equals("CANCEL")) {
				chosenOption = null;
				byte[] messageByte = {-55};
				flashCommands.sendEncryptedMessageSimple(session, messageByte);
				throw new CancelException();
			} else {
				this.resHandler.post(popupWindow::dismiss);
			}

			// Option ids come from parseVaultOptions as small positive numbers, and the id is sent
			// as a single byte.
			byte byteArrayChoice = (byte) Integer.parseInt(chosenOption);
	        chosenOption = null;
			byte[] message = new byte[2];
			message[0] = 102;
			message[1] = byteArrayChoice;
			flashCommands.sendEncryptedMessageSimple(session, message);
			SupportLog.log("Mission choice sent");
		} catch (DeviceCmdFailedEx e) {
			// A failed device command closes the popup and is rethrown, so the session loop ends.
			SupportLog.log(e.getMessage());
			chosenOption = null;
			this.resHandler.post(popupWindow::dismiss);
			throw e;
		}
	}

	/**
	 * Allows up to three PIN attempts, checked on the phone against the stored CRC. After three
	 * wrong entries a report goes to the server and a wrong-PIN error is thrown. A cancel or
	 * timeout inside the prompt throws out at once.
	 */
	private void getProcessPIN(Handler handler, AppEvent appEvent, String pinCRC, CellnodeWebService serverWebService, KnobBasicInfo knobBasicInfo, LockInfo currentLockInfo, ServerData serverData) {
		String pin = null;
		for(int i = 0; i < 3; ++i) {
			// Passing the previous PIN makes the prompt show a wrong-PIN notice from the second
			// attempt on.
			pin = promptForPIN(handler, pin, appEvent, I18N._T(R.string.please_enter_your_pin));
			if(verifyPIN(pin, pinCRC)) {
				SupportLog.log("pin verified");
				return;
			}
		}

		sendReportToServer(serverWebService, 311, -1, knobBasicInfo, currentLockInfo, serverData); //pin not verified
		throw(new ShowErrorEx(I18N._T(R.string.wrong_pin)));
	}

	/**
	 * Asks up to three times for a new PIN and sends the first non-empty one to the server with
	 * the stored session. Three empty entries end in a wrong-PIN error.
	 */
	private void getProcessNewPIN(Handler handler, AppEvent appEvent, CellnodeWebService serverCommunicator) {

		String pin = null;
		for(int i = 0; i < 3; ++i) {
			pin = promptForPIN(handler, pin, appEvent, I18N._T(R.string.please_enter_new_pin));
			if(!pin.isEmpty()) {
				serverCommunicator.setPIN(pin, appSettings.getSession());
				return;
			}
		}

		throw(new ShowErrorEx(I18N._T(R.string.wrong_pin)));
	}

	/**
	 * Hashes the PIN's UTF-8 bytes with CRC-32 and compares the upper-case hex with the stored
	 * value. Long.toHexString drops leading zeros, so a CRC of 0x0ABC1234 matches only a stored
	 * ABC1234.
	 */
	public boolean verifyPIN(String pin, String pinCRC) {
		byte[] asciiPin = Util.stringToUTF8(pin);
		long pinCRC32 = Util.crc32(asciiPin);
		String pinCRCstring = Long.toHexString(pinCRC32);
		pinCRCstring = pinCRCstring.toUpperCase();
		return pinCRCstring.equals(pinCRC);
	}

	private String promptForPIN(Handler handler, String lastPin, AppEvent appEvent, String title) {
		return promptForPIN(handler, lastPin, appEvent, title, "");
	}

	/**
	 * Shows a numeric password dialog on the UI thread, then blocks this thread, checking once a
	 * second, until a button fills sentDigits or 120 s pass. The dialog shows error when one is
	 * given, otherwise wrong_pin once a previous PIN exists. A timeout dismisses the dialog and
	 * throws timed_out, and cancel throws CancelException. Otherwise the typed text is returned,
	 * which may be empty.
	 */
	private String promptForPIN(Handler handler, String lastPin, AppEvent appEvent, String title, String error) {
		String alert = error;
		if(lastPin != null && alert.isEmpty()) {
			alert = I18N._T(R.string.wrong_pin);
		}

		String finalAlert = alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(appEvent.packageContext, R.style.Theme_MaterialComponents_Light_Dialog_Alert);
		// A one-element array lets the UI-thread lambda hand back the dialog, so it can be
		// dismissed here on timeout.
		AlertDialog[] myAlert = new AlertDialog[]{null};
		handler.post(() -> {
			final EditText pinInput = new EditText(appEvent.packageContext);
			pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			builder.setTitle(title);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.okay, (dialog, id) -> {
				sentDigits = pinInput.getText().toString();
			});

			builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
				sentDigits = "CANCEL";
			});

			builder.setView(pinInput);
			if(!finalAlert.isEmpty()) {
				builder.setMessage(finalAlert);
			}

			myAlert[0] = builder.show();
			pinInput.requestFocus();

			pinInput.postDelayed(() -> {
				InputMethodManager mgr = (InputMethodManager)appEvent.packageContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(mgr != null) {
					mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}

			}, 100L);
		});
		long start = System.currentTimeMillis();
		while(sentDigits == null) {
			int diff = (int)(System.currentTimeMillis() - start) / 1000;
			if(diff < 120) {
				try {
					Thread.sleep(1000L);
					System.out.println("wait");
				} catch (Exception ex) {
					// Any exception from the sleep is only logged, and the wait goes on.
					SupportLog.log("Caught un labeled exception (program script PIN prompt)");
					SupportLog.log("Unable to keep key awake due to " + ex);
				}
			} else {
				AlertDialog currentAlert = myAlert[0];
				if(currentAlert != null) {
					currentAlert.dismiss();
				}

				throw(new ShowErrorEx(I18N._T(R.string.timed_out)));
			}
		}

		System.out.println("done");
		String ret = sentDigits;
		// Cleared so the next prompt starts empty.
		sentDigits = null;
		if(ret.equals("CANCEL")) {
			throw new CancelException();
		}

		return ret;
	}

	/**
	 * PIN dialog used inside a reader session. While the dialog is open, this thread keeps the
	 * session alive by sending a heartbeat and reading the next message each round, for up to 30
	 * s. A PIN is sent as byte 101 followed by its bytes, and cancel sends -55. ShowListOptions
	 * closes the dialog and returns that message for the caller to handle next, and ShowMessage
	 * closes it and returns null. Reader errors, end of session and the timeout throw.
	 */
	private byte[] promptForVaultPIN(Handler handler, AppEvent appEvent, String title, String error, FlashCommands flashCommands, Session session) throws InterruptedException, JSONException {
		sentDigits = null;
		// Fetched once here and used inside the UI callbacks to hide the keyboard.
		InputMethodManager mgr = (InputMethodManager)appEvent.packageContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(appEvent.packageContext, R.style.Theme_MaterialComponents_Light_Dialog_Alert);
		AlertDialog[] myAlert = new AlertDialog[]{null};
		final EditText pinInput = new EditText(appEvent.packageContext);

		handler.post(() -> {
			pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			builder.setTitle(title);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.okay, (dialog, id) -> {
				sentDigits = pinInput.getText().toString();
				mgr.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
			});
			builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
				sentDigits = "CANCEL";
				mgr.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
			});
			builder.setView(pinInput);
			if(!error.isEmpty()) {
				builder.setMessage(error);
			}

			myAlert[0] = builder.show();
			pinInput.requestFocus();
		});
		long start = System.currentTimeMillis();
		// There is no sleep in this loop. Each round waits in receivePendingMessage, so the loop
		// runs at the pace of the reader's replies.
		while(sentDigits == null) {
			int diff = (int)(System.currentTimeMillis() - start) / 1000;
			if(diff < 30) {
				byte[] heartbeat = {VaultCode.Heartbeat.code};
				flashCommands.sendEncryptedMessageSimple(session, heartbeat);
				byte[] message = session.decrypt(flashCommands.receivePendingMessage().data);
				VaultCode messageType = VaultCode.fromByte(message[0]);
				boolean isHeartBeat = Arrays.equals(heartbeat, message);
				if (!isHeartBeat) {
					byte[] noTypeByteDecoded = new byte[message.length - 1];
					System.arraycopy(message, 1, noTypeByteDecoded, 0, noTypeByteDecoded.length);
					String stringValue = new String(noTypeByteDecoded, StandardCharsets.UTF_8);
					SupportLog.log(stringValue);
					SupportLog.log("Message Type: " + messageType);
					switch (messageType) {
						case ShowError: {
							resHandler.post(() -> {
								AlertDialog currentAlert = myAlert[0];
								if (currentAlert != null) {
									currentAlert.dismiss();
								}

								mgr.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
							});
							Thread.sleep(1000);
							displayReceivedMessage(resHandler, appEvent, stringValue, true);
							throw new CancelException();
						}

						case EndSession: {
							resHandler.post(() -> {
								AlertDialog currentAlert = myAlert[0];
								if (currentAlert != null) {
									currentAlert.dismiss();
								}

								mgr.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
							});
							Thread.sleep(1000);
							throw new CancelException();
						}

						case ShowMessage: {
							resHandler.post(() -> {
								pinInput.clearFocus();
								AlertDialog currentAlert = myAlert[0];
								if (currentAlert != null) {
									currentAlert.dismiss();
								}

								mgr.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
							});
							return null;
						}

						case ShowListOptions:
							resHandler.post(() -> {
								pinInput.clearFocus();
								AlertDialog currentAlert = myAlert[0];
								if (currentAlert != null) {
									currentAlert.dismiss();
								}

								mgr.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
							});
							return message;

						default:
							break;
					}
				}
			} else {
				resHandler.post(() -> {
					AlertDialog currentAlert = myAlert[0];
					if (currentAlert != null) {
						currentAlert.dismiss();
					}

					mgr.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
				});
				Thread.sleep(1000);
				throw new ShowErrorEx(I18N._T(R.string.timed_out));
			}
		}

		System.out.println("done");
		String ret = sentDigits;
		sentDigits = null;
		if(ret.equals("CANCEL")) {
			byte[] messageByte = {-55};
			flashCommands.sendEncryptedMessageSimple(session, messageByte);
			throw new CancelException();
		}

		// getBytes uses the platform's default charset. For a PIN of digits, that gives one ASCII
		// byte per digit.
		byte[] input = ret.getBytes();
		byte[] message = new byte[input.length + 1];
		message[0] = 101;
		System.arraycopy(input, 0, message, 1, input.length);
		flashCommands.sendEncryptedMessageSimple(session, message);
		return null;
	}


	/**
	 * The single message dialog shared by displayReceivedMessage and the session loop. It is set
	 * and cleared only by code posted to the UI thread, and its OK button clears it.
	 */
	public AlertDialog currentAlertDialog;

	/**
	 * Posts to the UI thread. When no dialog is open it builds one: an error uses the text as its
	 * title and adds an icon, a plain message uses it as the message. When a dialog is already
	 * open, only its message text is replaced and the dialog keeps its kind.
	 */
	private void displayReceivedMessage(final Handler handler, final AppEvent appEvent, String messageReceived, final boolean isError) { handler.post(() -> {
		if (currentAlertDialog == null) {
			if (isError) {
				currentAlertDialog = new AlertDialog.Builder(appEvent.packageContext, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
						.setTitle(messageReceived)
						.setNeutralButton(R.string.okay, (dialog, id) -> {
								currentAlertDialog = null;
						})
						.setIcon(R.drawable.ic_baseline_error_outline_24)
						.create();
			} else {
				currentAlertDialog = new AlertDialog.Builder(appEvent.packageContext, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
						.setMessage(messageReceived)
						.setNeutralButton(R.string.okay, (dialog, id) -> {
							currentAlertDialog = null;
						}).create();
			}
			currentAlertDialog.show();
		} else {
			currentAlertDialog.setMessage(messageReceived);
		}
	});
	}

	/**
	 * Runs the lock open after any PIN step. It checks the schedule against the derived time,
	 * whether the lock is programmed, the stored key and its cache expiry, then corrects the knob
	 * clock, builds and encrypts the open request, and finally waits for the lock or box to close
	 * again. Each refusal sends its own report type to the server and shows a message. A
	 * ScriptPacketLCEx is reported with its key error code.
	 */
	private void processCyberLockBlue(AppEvent appEvent, ServerData serverData, BLEKeyConnection bleKeyConnection) throws JSONException {
		CellnodeWebService serverCommunicator = new CellnodeWebService(serverData.accountName, serverData.address, appSettings.getCommunicatorSerial());
		// appEvent.schedules is a JSON array of schedule ids, looked up among this server and
		// account's lock schedules.
		JSONArray unparsedid = new JSONArray(appEvent.schedules);
		SupportLog.log("Searching for schedule " + unparsedid);

		SQLSchedules myDB = new SQLSchedules(context);
		ArrayList<ScheduleData> schedule_list = myDB.getSchedule(unparsedid, "lock", serverData.address, serverData.accountName, context);
		myDB.close();
		// Only null counts as missing. An empty list passes here and then never matches in
		// isInSchedule.
		if(schedule_list == null) {
			logError(I18N._T(R.string.could_not_find_lock_schedule), -1);
			return;
		}
		SQLHolidays myDBholiday = new SQLHolidays(context);
		ArrayList<HolidayData> holidays_list = myDBholiday.getHolidays(context, serverData.address, serverData.accountName);
		myDBholiday.close();


		// With checkExpiry true, an expired cache or a reboot since the last sync refuses the
		// open.
		LocalDateTime currentTime = getDerivedTime(serverData.address, serverData.accountName, serverData.issuedName, true);
		if(currentTime == null) {
			logError(I18N._T(R.string.access_expired), -1);
			return;
		}
		boolean inSchedule = isInSchedule(schedule_list, holidays_list, currentTime);
		CyberLockBlueCommands lockCommunicator = new CyberLockBlueCommands(bleKeyConnection);
		KnobBasicInfo knobBasicInfo = lockCommunicator.getKnobBasicInfo();
		LockInfo currentLockInfo = lockCommunicator.getLockBasicInfo();
		DormerexLongId lockID = new DormerexLongId(currentLockInfo.fullSerial, 0);
		// The product id in the lock's serial selects the box path, which differs in its messages
		// and in how a close is detected.
		boolean isCyberBox = lockID.productId == DormerexLongId.CYBERBOX_PRODUCT_ID;
		try {
			// A zero first id is treated as unprogrammed. The user is told, and the open stops.
			if(currentLockInfo.encodedConfig.ids[0] == 0L) {
				sendReportToServer(serverCommunicator, 302, -1, knobBasicInfo, currentLockInfo, serverData);
				String err = I18N._T(R.string.lock_unprogrammed);
				resHandler.post(() -> new AlertDialog.Builder(appEvent.packageContext, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
						.setTitle(err)
						.setMessage(I18N._T(R.string.lock_unprogrammed_msg))
						.setCancelable(false)
						.setNeutralButton(R.string.okay, (dialog, id) -> {
							MainActivity.lastDoorOpened = "";
						})
						.setIcon(R.drawable.ic_baseline_warning_24)
						.show());
				return;
			}

			if(!inSchedule) {
				sendReportToServer(serverCommunicator, 303, -1, knobBasicInfo, currentLockInfo, serverData);
				logError(I18N._T(R.string.lock_out_of_schedule), -1);
				return;
			}

			// The same L-prefixed serial form that sendReportToServer sends as lockSerial.
			String lockSerial = "L" + Util.bytes2hex(currentLockInfo.fullSerial, false, 3, 4);
			LockData key = appSettings.getLockData(context, lockSerial);
			if(key == null) {
				logError(I18N._T(R.string.could_not_find_lock), -1);
				return;
			}

			// A missing or past cache expiration refuses the open. The expiration moment itself
			// still passes, as isValidCache shows.
			if(key.cacheExpiration == null || !isValidCache(key.cacheExpiration, currentTime)) {
				logError(I18N._T(R.string.access_expired), -1);
				return;
			}

			// tdiff is the derived time minus the knob time in seconds, both read as UTC, so a
			// positive value means the knob is behind. For example, derived 12:00:10 and knob
			// 12:00:00 give 10.
			long tdiff = currentTime.toEpochSecond(ZoneOffset.UTC);
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-M-d'T'H:m:s");
			// The knob stores years since 1996. The single-letter pattern accepts unpadded fields,
			// so month 3 and minute 5 parse as written.
			LocalDateTime knobTime = LocalDateTime.parse(knobBasicInfo.clock.yearsSince96 + 1996 + "-" + knobBasicInfo.clock.mon + "-" + knobBasicInfo.clock.day + "T" + knobBasicInfo.clock.hour + ":" + knobBasicInfo.clock.min + ":" + knobBasicInfo.clock.sec, formatter);
			long deviceTime = knobTime.toEpochSecond(ZoneOffset.UTC);
			tdiff -= deviceTime;
			DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("yyyy-M-d'T'H:m:s");
			// The ratchet date is taken at midnight. When it lies after today's date, the server
			// correction runs first.
			LocalDateTime ratchetTime = LocalDateTime.parse(1996 + currentLockInfo.ratchetYearsSince96 + "-" + currentLockInfo.ratchetMonth + "-" + currentLockInfo.ratchetDay + "T0:0:0", formatter2);
			if(ratchetTime.toLocalDate().isAfter(currentTime.toLocalDate())) {
				correctClockServer(knobBasicInfo, currentLockInfo, lockCommunicator, serverCommunicator, serverData);
			}

			// A stopped clock is set directly unless it runs ahead; a running clock is nudged locally
			// for small drift and corrected through the server otherwise
			if(knobBasicInfo.clock.stopped) {
				if(tdiff < 0L) {
					correctClockServer(knobBasicInfo, currentLockInfo, lockCommunicator, serverCommunicator, serverData);
				} else {
					KnobAdjustClock adjust = new KnobAdjustClock();
					// The event data is 14 bytes: five bytes from the account GUID, then the
					// server id as a little-endian 4-byte int, with the rest left zero. An id of
					// 258 puts 02 01 00 00 at bytes 5 to 8.
					byte[] eventData = new byte[14];
					byte[] guid = Tools.HexStringToBytes(key.guid);
					System.arraycopy(guid, 0, eventData, 0, 5);
					int idInt = Integer.parseInt(serverData.id);
					ByteBuffer bb = ByteBuffer.allocate(4);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					bb.putInt(idInt);
					byte[] idArray = bb.array();
					System.arraycopy(idArray, 0, eventData, 5, 4);
					adjust.eventData = eventData;
					LCDateTime newClock = new LCDateTime();
					newClock.stopped = knobBasicInfo.clock.stopped;
					newClock.pad = knobBasicInfo.clock.pad;
					newClock.mon = currentTime.getMonthValue();
					newClock.day = currentTime.getDayOfMonth();
					newClock.hour = currentTime.getHour();
					newClock.min = currentTime.getMinute();
					newClock.sec = currentTime.getSecond();
					// The new knob clock keeps the stopped flag and pad field and takes every
					// other field from the derived time.
					newClock.yearsSince96 = currentTime.getYear() - 1996;
					adjust.clock = newClock;
					lockCommunicator.adjustKnobClock(adjust);
				}
			} else if(Math.abs(tdiff) > 5L) {
				// Drift of 5 s or less is left alone. Drift up to 900 s is corrected on the knob
				// itself when canAdjustDrift allows it, so a knob 10 s behind gets
				// driftCorrectionSec 10. Drift of 901 s, or a knob that cannot adjust, goes
				// through the server.
				if(Math.abs(tdiff) <= 900L && knobBasicInfo.canAdjustDrift) {
					KnobAdjustClock adjust = new KnobAdjustClock();
					byte[] eventData = new byte[14];
					byte[] guid = Tools.HexStringToBytes(key.guid);
					System.arraycopy(guid, 0, eventData, 0, 5);
					int idInt = Integer.parseInt(serverData.id);
					ByteBuffer bb = ByteBuffer.allocate(4);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					bb.putInt(idInt);
					byte[] idArray = bb.array();
					System.arraycopy(idArray, 0, eventData, 5, 4);
					adjust.eventData = eventData;
					adjust.driftCorrectionSec = (int)tdiff;
					lockCommunicator.adjustKnobClock(adjust);
				} else {
					correctClockServer(knobBasicInfo, currentLockInfo, lockCommunicator, serverCommunicator, serverData);
				}
			}

			boolean authCodeFound = false;
			String authCode = "";
			long keyId = 0L;
			long[] ids = currentLockInfo.encodedConfig.ids;
			int idCount = ids.length;

			for(int i = 0; i < idCount; ++i) {
				long listedKeyId = ids[i];
				if(key.id.equals("I" + listedKeyId)) {
					authCode = key.key;
					keyId = listedKeyId;
					authCodeFound = true;
					break;
				}
			}

			if(authCodeFound) {
				try {
				boolean validAuth = false;

				try {
					// The key's own start and end hours must also contain the current time, as
					// tested by authInSchedule.
					validAuth = authInSchedule(key.start, key.end, currentTime);
				} catch (BleDisconnectedEx e) {
					logError(I18N._T(R.string.lock_disconnect), -1);
					return;
				}

				if(validAuth) {
					PhoneOpenReq open = new PhoneOpenReq();
					byte[] eventData = new byte[14];
					byte[] guid = Tools.HexStringToBytes(key.guid);
					System.arraycopy(guid, 0, eventData, 0, 5);
					int idInt = Integer.parseInt(serverData.id);
					ByteBuffer bb = ByteBuffer.allocate(4);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					bb.putInt(idInt);
					byte[] idArray = bb.array();
					System.arraycopy(idArray, 0, eventData, 5, 4);
					open.eventData = eventData;
					// key.start and key.end are arrays of year, month, day and hour. The request
					// carries them with years counted from 1996.
					JSONArray data = new JSONArray(key.start);
					open.range.startYearSince96 = data.getInt(0) - 1996;
					open.range.startMon = data.getInt(1);
					open.range.startDay = data.getInt(2);
					open.range.startHour = data.getInt(3);
					data = new JSONArray(key.end);
					open.range.endYearSince96 = data.getInt(0) - 1996;
					open.range.endMon = data.getInt(1);
					open.range.endDay = data.getInt(2);
					open.range.endHour = data.getInt(3);
					// The knob time is sent to the lock before the challenge is fetched.
					lockCommunicator.knobSendTimeToLock();

					byte[] challenge = lockCommunicator.getChallenge();
					Aes256 aesKey = new Aes256(Tools.HexStringToBytes(authCode));
					// The open request is encrypted with the AES key from the stored hex auth code
					// and bound to the lock's fresh challenge and the key id.
					byte[] openMsg = CryptoMsg.createMsg(aesKey, open.ToBytes(), 6, keyId, challenge);
					byte[] status = new byte[0];

					try {
						lockCommunicator.phoneOpen(openMsg);
						status = lockCommunicator.openLock();
						SupportLog.log("lock open request complete");
					} catch (Throwable t) {
						// On failure the event is still reported, with any battery reading already
						// received, and the original error is rethrown. If the report itself hits
						// a disconnect, the user sees a disconnect message instead.
						try {
							if(status.length != 0) {
								knobBasicInfo.batteryMillivolts = Util.uint16_from_LE(status);
							}

							sendReportToServer(serverCommunicator, 301, -1, knobBasicInfo, currentLockInfo, serverData);
						} catch (BleDisconnectedEx e2) {
							logError(I18N._T(R.string.lock_disconnect), -1);
							return;
						}
						throw t;
					}

					// When the open reply is present, it is the battery level in millivolts as a
					// little-endian 16-bit value.
					if(status.length != 0) {
						knobBasicInfo.batteryMillivolts = Util.uint16_from_LE(status);
					}

					sendReportToServer(serverCommunicator, 301, -1, knobBasicInfo, currentLockInfo, serverData);
					MainActivity.lastDoorOpened = "";
					if(!isCyberBox) {
						resHandler.post(() -> {
							Toast.makeText(context, I18N._T(R.string.lock_opened, appEvent.publicName), Toast.LENGTH_LONG).show();
						});
					} else {
						resHandler.post(() -> {
							Toast.makeText(context, I18N._T(R.string.cyberbox_opened, appEvent.publicName), Toast.LENGTH_LONG).show();
						});
					}
					// When isPadLock is set the method ends here, without the close check or the
					// battery warning.
					if(knobBasicInfo.isPadLock) {
						return;
					}

					LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					@SuppressLint("InflateParams") View popupView = layoutInflater.inflate(R.layout.progress_card, null);
					PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
					popupWindow.setTouchInterceptor((v, event) -> {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							// Consume touches that start outside the popup
							return event.getX() < 0.0F || event.getX() > v.getWidth() || event.getY() < 0.0F || event.getY() > v.getHeight();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.performClick();
						}
						return false;
					});
					boolean relocked = false;
					if(isCyberBox) {
						// Wait for the knob to leave home, or for the box to lock again
						boolean keepOn = true;

						// Polls every 500 ms with no time limit. A motor that has locked again
						// counts as relocked and skips the wait for a close.
						while(keepOn) {
							try {
								PhysicalState physState = lockCommunicator.getPhysicalState();
								if(!physState.knobHome) {
									keepOn = false;
								} else if(physState.motorLocked) {
									knobBasicInfo = lockCommunicator.getKnobBasicInfo();
									String lockedStr = I18N._T(R.string.cyberbox_re_locked);
									if(knobBasicInfo.keyPresent) {
										lockedStr = lockedStr + " " + I18N._T(R.string.cyberbox_key_present);
									} else {
										lockedStr = lockedStr + " " + I18N._T(R.string.cyberbox_no_key);
									}
									String finalErrStr = lockedStr;
									resHandler.post(() -> {
										Toast.makeText(context, finalErrStr, Toast.LENGTH_LONG).show();
									});
									relocked = true;
									keepOn = false;
								} else {
									Thread.sleep(500L);
								}
							} catch (InterruptedException e) {
								SupportLog.log("Sleep interrupted " + e.getMessage());
							} catch (BleDisconnectedEx e) {
								logError(I18N._T(R.string.lock_disconnect), -1);
								return;
							}
						}
					}

					if(isCyberBox) {
						// Once the knob has left home, a further check of up to 5 s, polling
						// without a pause, catches a box that locked or returned home right away.
						PhysicalState physState = lockCommunicator.getPhysicalState();
						if(!physState.knobHome) {
							long start = System.currentTimeMillis();

							while(true) {
								physState = lockCommunicator.getPhysicalState();
								if(physState.knobHome || physState.motorLocked) {
									knobBasicInfo = lockCommunicator.getKnobBasicInfo();
									String lockedStr = I18N._T(R.string.cyberbox_re_locked);
									if(knobBasicInfo.keyPresent) {
										lockedStr = lockedStr + " " + I18N._T(R.string.cyberbox_key_present);
									} else {
										lockedStr = lockedStr + " " + I18N._T(R.string.cyberbox_no_key);
									}
									String finalErrStr = lockedStr;
									resHandler.post(() -> {
										Toast.makeText(context, finalErrStr, Toast.LENGTH_LONG).show();
									});
									relocked = true;
									break;
								}
								if((int)(System.currentTimeMillis() - start) / 1000 >= 5) {
									break;
								}
							}
						}
					}

					// A relock found above skips the close popup, and the close is reported at
					// once.
					if(relocked) {
						sendReportToServer(serverCommunicator, 306, -1, knobBasicInfo, currentLockInfo, serverData);
						checkWarnBattery(isCyberBox, knobBasicInfo.batteryMillivolts);
						return;
					}

					// This try only guards posting the popup. Errors while showing it are caught
					// inside the UI lambda.
					try {
						resHandler.post(() -> {
							try {
								View myView = popupView.getRootView();
								popupWindow.showAtLocation(myView, Gravity.CENTER, 0, 0);
								TextView tv = popupView.findViewById(R.id.progress_header);
								tv.setText(I18N._T(R.string.lock_close_prompt, appEvent.publicName));
							} catch(WindowManager.BadTokenException ex) {
								SupportLog.log("Could not display popup: " + ex.getMessage());
							}
						});
					} catch (BleDisconnectedEx e) {
						logError(I18N._T(R.string.lock_disconnect), -1);
						return;
					}

					try {
						long start = System.currentTimeMillis();

						// Checks once a second for up to 285 s. A box counts as closed when its
						// motor locks or its knob returns home, and other locks when getLockState
						// returns 0. At the limit, state 1 is only logged, while any other state
						// throws into the catch below.
						while(true) {
							if(isCyberBox) {
								PhysicalState physState = lockCommunicator.getPhysicalState();
								if(physState.motorLocked) {
									knobBasicInfo = lockCommunicator.getKnobBasicInfo();
									String closedStr = I18N._T(R.string.cyberbox_closed);
									if(knobBasicInfo.keyPresent) {
										closedStr = closedStr + " " + I18N._T(R.string.cyberbox_key_present);
									} else {
										closedStr = closedStr + " " + I18N._T(R.string.cyberbox_no_key);
									}
									String finalErrStr = closedStr;
									resHandler.post(() -> {
										Toast.makeText(context, finalErrStr, Toast.LENGTH_LONG).show();
									});
									break;
								}
								if(physState.knobHome) {
									break;
								}
							} else if(lockCommunicator.getLockState() == 0) {
								break;
							}

							int diffx = (int)(System.currentTimeMillis() - start) / 1000;
							if(diffx < 285) {
								Thread.sleep(1000L);
							} else {
								if(lockCommunicator.getLockState() == 1) {
									SupportLog.log("Lock never opened");
								} else {
									throw(new ShowErrorEx(I18N._T(R.string.no_lock_close_detected)));
								}
								break;
							}
						}

						resHandler.post(popupWindow::dismiss);
						sendReportToServer(serverCommunicator, 306, -1, knobBasicInfo, currentLockInfo, serverData);
						checkWarnBattery(isCyberBox, knobBasicInfo.batteryMillivolts);
					} catch (Exception ex) {
						String errStr = ex.getMessage();
						if(errStr == null) {
							errStr = "Error Closing Lock";
						}

						// Only that exact text is kept. Any other failure, including a lost link,
						// is shown as Connection Lost.
						if(!errStr.equals("No Lock Close Detected in 5 minutes")) {
							errStr = "Connection Lost";
						}

						// The warning popup lets the user confirm the close or be warned once
						// more. Report 307 and a notification follow whatever the user chooses.
						showLockCloseWarning(errStr, popupWindow, popupView, appEvent.publicName, serverCommunicator, knobBasicInfo, currentLockInfo, serverData);

						sendReportToServer(serverCommunicator, 307, -1, knobBasicInfo, currentLockInfo, serverData);
						MainActivity.sendMortiseError("Lock " + lockSerial + " not closed", "Please check lock was closed", 7892, context);
					}
				} else {
					// The key's own time range does not include the current time.
					sendReportToServer(serverCommunicator, 304, -1, knobBasicInfo, currentLockInfo, serverData);
					logError(I18N._T(R.string.access_expired), -1);
				}
				} catch (BleDisconnectedEx e) {
					logError(I18N._T(R.string.lock_disconnect), -1);
				}
			} else {
				// The stored key's id is not among those programmed into this lock.
				sendReportToServer(serverCommunicator, 305, -1, knobBasicInfo, currentLockInfo, serverData);
				logError(I18N._T(R.string.auth_code_mismatch), -1);
			}
		} catch (ScriptPacketLCEx e) {
			sendReportToServer(serverCommunicator, 308, e.keyErrorCode, knobBasicInfo, currentLockInfo, serverData);
			logError(e.msg, -1);
		}

	}

	/**
	 * Converts millivolts to volts and warns below 4.5 V for a box or below 2.6 V for other locks.
	 * For example, 3000 mV is 3.0 V, which warns for a box but not for a lock.
	 */
	private void checkWarnBattery(boolean isCyberBox, int batteryMillivolts) {
		double volts = batteryMillivolts / 1000.0F;
		if(isCyberBox) {
			if(volts < 4.5D) {
				showLowBattery(resHandler, context);
			}

		} else if(volts < 2.6D) {
			showLowBattery(resHandler, context);
		}
	}

	public static void showLowBattery(Handler resHandler, Context context) {
		resHandler.post(() -> {
			Toast.makeText(context, I18N._T(R.string.battery_low), Toast.LENGTH_LONG).show();
		});
	}

	/**
	 * Turns the close popup into a warning on the UI thread. It shows the popup again if it is
	 * closed, swaps the progress wheel for an error icon, and shows the confirm and retry buttons.
	 * Confirm sends report 309 on a new thread, because that network call must not run on the UI
	 * thread, and then closes the popup. Retry shows the final warning once; pressed on the final
	 * warning, it only closes.
	 */
	private void showLockCloseWarning(String message, final PopupWindow popupWindow, final View popupView, String doorName, final CellnodeWebService serverCommunicator, final KnobBasicInfo knobBasicInfo, final LockInfo currentLockInfo, final ServerData serverData) {
		this.resHandler.post(() -> {
			try {
				if(!popupWindow.isShowing()) {
					popupWindow.dismiss();
					View myView = popupView.getRootView();
					popupWindow.showAtLocation(myView, Gravity.CENTER, 0, 0);
				}
			} catch(WindowManager.BadTokenException ex) {
				SupportLog.log("Could not display popup: " + ex.getMessage());
			}

			ProgressBar pw = popupView.findViewById(R.id.progress_wheel);
			pw.setVisibility(View.GONE);
			ImageView iv = popupView.findViewById(R.id.error_icon);
			iv.setVisibility(View.VISIBLE);
			TextView tv = popupView.findViewById(R.id.progress_header);
			tv.setText(message);
			tv.setTextColor(Color.RED);
			tv = popupView.findViewById(R.id.progress_status);
			tv.setVisibility(View.VISIBLE);
			tv.setText(I18N._T(R.string.close_confirm, doorName));
			LinearLayout ll = popupView.findViewById(R.id.button_layout);
			ll.setVisibility(View.VISIBLE);
			Button closeCloseLockButton = popupView.findViewById(R.id.close_button);
			closeCloseLockButton.setOnClickListener(view -> {
				(new Thread(() -> {
					try {
						sendReportToServer(serverCommunicator, 309, -1, knobBasicInfo, currentLockInfo, serverData);
					} catch (Exception ex) {
						SupportLog.log("Could not send report to server " + ex.getMessage());
					}

				})).start();
				popupWindow.dismiss();
			});
			Button retryCloseLockButton = popupView.findViewById(R.id.no_close_button);
			retryCloseLockButton.setOnClickListener(view -> {
				popupWindow.dismiss();
				if(!message.equals(I18N._T(R.string.close_final_warning))) {
					showLockCloseWarning(I18N._T(R.string.close_final_warning), popupWindow, popupView, doorName, serverCommunicator, knobBasicInfo, currentLockInfo, serverData);
				}

			});
		});
	}

	/**
	 * Returns true while now is at or before the expiration, read as yyyy-MM-dd'T'HH:mm:ss, the
	 * form handle_get_locks writes. Any parse failure counts as expired.
	 */
	public static boolean isValidCache(String cacheDate, LocalDateTime currentTime) {
		try {
			LocalDateTime expiration = LocalDateTime.parse(cacheDate, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
			return !currentTime.isAfter(expiration);
		} catch(IllegalArgumentException | DateTimeParseException e) {
			SupportLog.log("Could not parse cache date: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Derives "now" from the last server sync time plus monotonic elapsed time since that sync, so
	 * changing the phone clock does not move it. last_sync_mono must hold
	 * SystemClock.elapsedRealtimeNanos() taken at the sync. Returns null when the cache has
	 * expired or the phone rebooted since the sync (only if checkExpiry is true), when no server
	 * row is stored, or when last_sync fits neither pattern.
	 */
	private LocalDateTime getDerivedTime(String server, String account, String user, boolean checkExpiry) {
		try(SQLServer myDB = new SQLServer(context)) {
			CawData cawData = myDB.getServer(server, account, user, context);
			if(cawData == null) {
				return null;
			}
			int expiration = cawData.cacheExpiration;
			long lastServerSync = cawData.last_sync_mono;
			long timeSinceReboot = SystemClock.elapsedRealtimeNanos();
			long timeSinceServerSync = timeSinceReboot - lastServerSync;
			// Nanoseconds become whole minutes, then whole hours, so 90 minutes since the sync
			// gives 1 hour.
			int minutesSinceServerSync = (int) (timeSinceServerSync / 1000000000L / 60L);
			int hoursSinceServerSync = minutesSinceServerSync / 60;
			SupportLog.log("It has been " + minutesSinceServerSync + " minutes since a server sync");
			SupportLog.log("Server set to expire " + expiration + " hours after server sync");
			// Compared in whole hours, so with expiration 24 a sync 24 h 59 min ago still passes.
			// A negative time means the phone rebooted since the sync, so it counts as expired.
			// Passing checkExpiry false skips the expiry check entirely.
			if((hoursSinceServerSync <= expiration && timeSinceServerSync >= 0) || !checkExpiry) {
				try {
					DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
					// The result is last_sync plus the monotonic time since the sync. A gap of
					// more than 60 s from the phone clock is only logged.
					LocalDateTime storedTime = LocalDateTime.parse(cawData.last_sync, dateTimeFormatter).plusNanos(timeSinceServerSync);
					LocalDateTime phoneCurrentTime = OffsetDateTime.now(ZoneOffset.UTC).toLocalDateTime();
					Duration timedifference = Duration.between(storedTime, phoneCurrentTime);
					long totalSeconds = timedifference.getSeconds();
					if(totalSeconds > 60L || totalSeconds < -60L) {
						SupportLog.log("WARNING: time between the stored time and the device time differs by " + totalSeconds + " seconds. Out of schedule errors might occur");
					}

					return storedTime;
				} catch(DateTimeParseException e) {
					SupportLog.log("Could not parse stored date: " + e.getMessage());
					try {
						// Stored times without seconds are read with this second pattern.
						DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
						LocalDateTime storedTime = LocalDateTime.parse(cawData.last_sync, dateTimeFormatter).plusNanos(timeSinceServerSync);
						LocalDateTime phoneCurrentTime = OffsetDateTime.now(ZoneOffset.UTC).toLocalDateTime();
						Duration timedifference = Duration.between(storedTime, phoneCurrentTime);
						long totalSeconds = timedifference.getSeconds();
						if(totalSeconds > 60L || totalSeconds < -60L) {
							SupportLog.log("WARNING: time between the stored time and the device time differs by " + totalSeconds + " seconds. Out of schedule errors might occur");
						}

						return storedTime;
					} catch(DateTimeParseException e2) {
						SupportLog.log("Could not parse stored date with alternate format: " + e.getMessage());
					}
				}
			} else {
				SupportLog.log("It has been " + hoursSinceServerSync + " hours since a server sync");
			}
		}

		return null;
	}

	/**
	 * Sends one lock event to the server as a one-element JSON array, or queues it when
	 * authentication fails. The event time is the server clock when the server is reachable, else
	 * the derived time, else the phone's UTC time. Type 306 adds keyPresent and 308 adds the lock
	 * error code. Queued reports are appended to the server row's events text, each ending in a
	 * semicolon.
	 */
	private void sendReportToServer(CellnodeWebService serverCommunicator, int type, int lockErrorType, KnobBasicInfo knobBasicInfo, LockInfo currentLockInfo, ServerData serverData) {

		boolean serverReachable = true;
		try {
			serverCommunicator.checkAuth(serverData, this.context, this.appSettings);
		} catch(ServerHttpEx ex) {
			SupportLog.log("Failed to connect to server");
			serverReachable = false;
		}

		JSONObject json = new JSONObject();

		try {
			json.put("type", type);
			JSONArray eventTime = new JSONArray();
			LocalDateTime storedTime = LocalDateTime.now(ZoneId.of("UTC"));
			LocalDateTime serverTimeCorrected;
			if(serverReachable) {
				serverTimeCorrected = serverCommunicator.getServerClock();
			} else {
				serverTimeCorrected = this.getDerivedTime(serverData.address, serverData.accountName, serverData.issuedName, true);
			}

			if(serverTimeCorrected != null) {
				storedTime = serverTimeCorrected;
			}

			eventTime.put(storedTime.getYear());
			eventTime.put(storedTime.getMonthValue());
			eventTime.put(storedTime.getDayOfMonth());
			eventTime.put(storedTime.getHour());
			eventTime.put(storedTime.getMinute());
			eventTime.put(storedTime.getSecond());
			json.put("time", eventTime);
			String lockSerial = Util.bytes2hex(currentLockInfo.fullSerial, false, 3, 4);
			json.put("lockSerial", "L" + lockSerial);
			json.put("lockBattery", knobBasicInfo.batteryMillivolts);
			if(type == 306) {
				json.put("keyPresent", knobBasicInfo.keyPresent);
			}

			if(type == 308) {
				json.put("LCError", lockErrorType);
			}

			SupportLog.log("Sending event to server");
			String report = "[" + json + "]";
			if(serverReachable) {
				try {
					serverCommunicator.sendLockServerReport(report);
				} catch(Exception e) {
					// A failed send is shown to the user, and the report is not queued.
					logError(I18N._T(R.string.send_events_server_failure, e.getMessage()), -1);
				}
			} else {
				SupportLog.log("Could not connect to server to send events");

				try(SQLServer myDB = new SQLServer(this.context)) {
					CawData cawData = myDB.getServer(serverData.address, serverData.accountName, serverData.issuedName, this.context);
					cawData.events = cawData.events + report + ';';
					myDB.updateServer(cawData, this.context);
				}
			}
		} catch(JSONException e1) {
			SupportLog.log("Could not send event to server: " + e1.getMessage());
		}

	}

	/**
	 * Checks a key's time range to the whole hour. The current time is cut to its hour and
	 * compared with the start and end hours, both inclusive, so with end hour 17, 17:45 still
	 * passes and 18:00 does not. Any parse error returns false.
	 */
	public static boolean authInSchedule(String start, String end, LocalDateTime currentDateTime) {
		boolean output = true;
		// Numeric fields parse without padding, so 3 and 03 both work for the month.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH", Locale.getDefault());

		try {
			Date currentDate = sdf.parse(currentDateTime.getYear() + "-" + currentDateTime.getMonthValue() + "-" + currentDateTime.getDayOfMonth() + " " + currentDateTime.getHour());
			if(currentDate == null) {
				SupportLog.log("local date is null");
				output = false;
				return output;
			}

			JSONArray dateArray = new JSONArray(start);
			Date startDate = sdf.parse(dateArray.getInt(0) + "-" + dateArray.getInt(1) + "-" + dateArray.getInt(2) + " " + dateArray.getInt(3));
			if(startDate == null) {
				SupportLog.log("start date is null");
				output = false;
				return output;
			}

			if(currentDate.before(startDate)) {
				SupportLog.log("It is before the scheduled start date");
				output = false;
				return output;
			}

			dateArray = new JSONArray(end);
			Date stopDate = sdf.parse(dateArray.getInt(0) + "-" + dateArray.getInt(1) + "-" + dateArray.getInt(2) + " " + dateArray.getInt(3));
			if(stopDate == null) {
				SupportLog.log("stop date is null");
				output = false;
				return output;
			}

			if(currentDate.after(stopDate)) {
				SupportLog.log("It is after the scheduled stop date");
				output = false;
				return output;
			}
		} catch (ParseException e) {
			SupportLog.log("Could not parse date");
			output = false;
		} catch (JSONException e) {
			SupportLog.log("Could not parse JSON " + e.getMessage());
			output = false;
		}

		return output;
	}

	/**
	 * currentDateTime is read as UTC and converted to the device zone for
	 * weekday, hour and minute. Schedule start and stop strings are parsed in the device zone as
	 * well.
	 */
	public static boolean isInSchedule(ArrayList<ScheduleData> schedule_list, ArrayList<HolidayData> holiday_list, LocalDateTime currentDateTime) {
		SupportLog.log(schedule_list.size() + " schedules to search");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH mm", Locale.getDefault());

		// Returns true as soon as any slot of any schedule matches. A schedule outside its start
		// and stop dates, or with unparsable data, is skipped and the next one is tried.
		for(ScheduleData item : schedule_list) {
			try {
				Instant instant = currentDateTime.toInstant(ZoneOffset.UTC);
				ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
				Date startDate = sdf.parse(item.start);
				Date stopDate = sdf.parse(item.stop);
				Date currentDate = Date.from(zonedDateTime.toInstant());
				if(currentDate.before(startDate)) {
					SupportLog.log("It is before the scheduled start date");
					continue;
				}

				if(currentDate.after(stopDate)) {
					SupportLog.log("It is after the scheduled stop date");
					continue;
				}

				DayOfWeek dayOfWeek = zonedDateTime.getDayOfWeek();
				// The bit for today: Monday gives 2 and Sunday 128, so a slot mask of 62 covers
				// Monday to Friday.
				int dayOfWeekNumber = 1 << dayOfWeek.getValue();
				boolean isHoliday = isHoliday(zonedDateTime, holiday_list);

				try {
					JSONArray timeslots = new JSONArray(item.timeslots);

					for(int index = 0; index < timeslots.length(); ++index) {
						JSONArray timeslot = timeslots.getJSONArray(index);
						int startHour = timeslot.getInt(0);
						int startMinute = timeslot.getInt(1);
						int stopHour = timeslot.getInt(2);
						int stopMinute = timeslot.getInt(3);
						int bitMask = timeslot.getInt(4);
						if((bitMask & dayOfWeekNumber) != 0) {
							// On a holiday, a slot applies only when bit 128 is also set in its
							// mask.
							if(isHoliday && (bitMask & 128) == 0) {
								SupportLog.log("Today is a holiday and holidays are not allowed");
							} else {
								int currentHour = zonedDateTime.getHour();
								int currentMinute = zonedDateTime.getMinute();
								// The hour range is inclusive, and minutes are checked only in the
								// first and last hour, with a failure moving on to the next slot.
								// A slot from 8:30 to 17:00 accepts 8:30 and 17:00 but not 8:15 or
								// 17:01.
								if(currentHour < startHour || currentHour > stopHour) {
									SupportLog.log("hour " + currentHour + " is before " + startHour + " or after " + stopHour);
								} else {
									if(currentHour == startHour) {
										SupportLog.log("We are in the starting hour of the schedule");
										if(currentMinute < startMinute) {
											SupportLog.log("Current minute " + currentMinute + " is before " + startMinute);
											continue;
										}
									}

									if(currentHour == stopHour) {
										SupportLog.log("We are in the stopping hour of the schedule");
										if(currentMinute > stopMinute) {
											SupportLog.log("Current minute " + currentMinute + " is after " + stopMinute);
											continue;
										}
									}

									SupportLog.log("schedules matched");
									return true;
								}
							}
						} else {
							SupportLog.log("Schedule bitmask is 0");
						}
					}
				} catch (StringIndexOutOfBoundsException | JSONException e) {
					SupportLog.log("Could not get schedule data, time slot data incorrect");
				}
			} catch (ParseException e2) {
				SupportLog.log("Could not parse date");
			}
		}

		return false;
	}

	/**
	 * A holiday with year 0 matches its month and day in every year.
	 */
	public static boolean isHoliday(ZonedDateTime currentDateTime, ArrayList<HolidayData> holiday_list) {
		boolean isHoliday = false;

		for(HolidayData holidayData : holiday_list) {
			int h_year = Integer.parseInt(holidayData.year);
			int h_month = Integer.parseInt(holidayData.month);
			int h_day = Integer.parseInt(holidayData.day);
			if((h_year == 0 || h_year == currentDateTime.getYear()) && h_month == currentDateTime.getMonthValue() && h_day == currentDateTime.getDayOfMonth()) {
				SupportLog.log("Today is a holiday");
				isHoliday = true;
				break;
			}
		}

		return isHoliday;
	}

	/**
	 * First step of the flash-access flow. When hasSessionPin is false, it asks for a new or
	 * existing PIN as the stored server row requires, checking offline against the stored CRC; a
	 * PIN that passes re-posts the event as the next step. Otherwise it loads settings online or
	 * offline. Flash errors, HTTP errors and other exceptions are all shown here, so none of them
	 * reach run().
	 */
	public void handle_FlashAccessGetSettings(AppEvent appEvent) {
		try {
			ServerData serverData = getServerData(appEvent);
			if (serverData == null) {
				resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.could_not_find_server), Toast.LENGTH_LONG).show());
				return;
			}

			try (SQLServer myDB = new SQLServer(context)) {
				CawData cawData = myDB.getServer(serverData.address, serverData.accountName, serverData.issuedName, context);
				if (cawData == null) {
					resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.could_not_find_server), Toast.LENGTH_LONG).show());
					return;
				}

				FlashAccessWebService flashAccessWebService = new FlashAccessWebService(serverData, appSettings, context);
				if (!flashAccessWebService.hasSessionPin()) {
					if (cawData.new_pin_required) {
						// After a new PIN is set, the event is queued again as
						// FLASH_ACCESS_GET_SETTINGS, so the settings load on the next pass.
						handleFlashAccessNewPin(appEvent, flashAccessWebService, AppEventType.FLASH_ACCESS_GET_SETTINGS);
						return;
					}

					if (cawData.pin_required) {
						if (appEvent.type.isOnline()) {
							handleFlashAccessPinRequiredOnline(appEvent, flashAccessWebService, AppEventType.FLASH_ACCESS_GET_SETTINGS);
						} else {
							handleFlashAccessPinRequiredOffline(appEvent, cawData, AppEventType.FLASH_ACCESS_GET_SETTINGS_OFFLINE);
						}
						return;
					}
				}

				if (appEvent.type.isOnline()) {
					processGetFlashSettingsOnline(appEvent, cawData, serverData, flashAccessWebService);
				} else {
					processGetFlashSettingsOffline(appEvent, cawData, serverData, flashAccessWebService);
				}
			}

		} catch (FlashLockEx e) {
			logFlashlockError(e.getFlashLockError());
		} catch (ServerHttpEx e) {
			handleServerHttpError(e);
		} catch (Exception e) {
			logError(e.getMessage(), -1);
		}
		cleanupRefresh();
	}

	//Get settings and value-checks
	private void processGetFlashSettingsOnline(AppEvent appEvent, CawData cawData, ServerData serverData, FlashAccessWebService flashAccessWebService) {
		FlashAccessSettings flashAccessSettings = flashAccessWebService.getSettings();
		flashAccessWebService.tryToUpdateCacheIfNecessary(serverData, flashAccessSettings);
		flashAccessWebService.updateFlashSettingsDatabase(serverData, flashAccessSettings);
		flashAccessWebService.transferOfflineEventsToServer();

		throwIfHasError(flashAccessSettings);

		// Stops here until the user answers the accept/deny popup. The flow continues only when an
		// accept or deny cookie event arrives.
		if (shouldShowAcceptDenyPopup(flashAccessSettings)) {
			handleFlashAccessAcceptDeny(flashAccessSettings, appEvent);
			return;
		}

		handleFlashAccessOnlinePinAndAccess(appEvent, cawData, flashAccessSettings, flashAccessWebService);
	}

	/**
	 * Checks the settings for a new PIN first, then for an existing PIN, and otherwise queues the
	 * lock access step. It is used after online settings and after the cookie answer.
	 */
	private void handleFlashAccessOnlinePinAndAccess(AppEvent appEvent, CawData cawData, FlashAccessSettings flashAccessSettings, FlashAccessWebService flashAccessWebService) {
		if (!flashAccessWebService.hasSessionPin() && flashAccessSettings.needsNewPin()) {
			handleFlashAccessNewPin(appEvent, flashAccessWebService, AppEventType.FLASH_ACCESS_ACCESS_LOCK);
			return;
		}
		if (!flashAccessWebService.hasSessionPin() && flashAccessSettings.isPinRequired()) {
			handleFlashAccessPinRequiredOnline(appEvent, flashAccessWebService, AppEventType.FLASH_ACCESS_ACCESS_LOCK);
			return;
		}
		handleFlashAccessContinueToAccessLock(appEvent);
	}

	/**
	 * Offline settings come from local storage. Only an existing PIN can be asked for here, and it
	 * is checked against the stored CRC.
	 */
	private void processGetFlashSettingsOffline(AppEvent appEvent, CawData cawData, ServerData serverData, FlashAccessWebService flashAccessWebService) {
		FlashAccessSettings flashAccessSettings = flashAccessWebService.getOfflineFlashSettings(serverData);

		throwIfHasError(flashAccessSettings);
		if (!flashAccessWebService.hasSessionPin() && flashAccessSettings.isPinRequired()) {
			handleFlashAccessPinRequiredOffline(appEvent, cawData, AppEventType.FLASH_ACCESS_ACCESS_LOCK_OFFLINE);
			return;
		}

		handleFlashAccessContinueToAccessLock(appEvent);
	}

	/**
	 * Turns missing settings or a settings error into a FlashLockEx with a title and a message. A
	 * wrong device gets the already-registered text, a null or unknown_format error gets the
	 * unknown-format text, and any other error keeps its own text.
	 */
	private void throwIfHasError(FlashAccessSettings flashAccessSettings) throws FlashLockEx {
		if (flashAccessSettings == null) {
			throw new FlashLockEx(new FlashLockError(
				context.getString(R.string.load_settings_error_title),
				context.getString(R.string.settings_not_found)
			));
		}

		if (!flashAccessSettings.hasError()) {
			return;
		}

		if (!flashAccessSettings.isWrongDevice()) {
			String error = flashAccessSettings.getError();
			if (error == null || error.equals("unknown_format")) {
				error = context.getString(R.string.server_response_unknown_format);
			}
			throw new FlashLockEx(new FlashLockError(
				context.getString(R.string.load_settings_error_title),
				error
			));
		}

		throw new FlashLockEx(new FlashLockError(
			context.getString(R.string.registration_failed),
			context.getString(R.string.already_registered_with_another_device)
		));
	}

	// Get access code step
	private boolean shouldShowAcceptDenyPopup(FlashAccessSettings flashAccessSettings) {
		// True only while no accept or deny answer has been handled on this worker and the
		// settings have no device cookie.
		return !hasProcessedAcceptDenyPrompt && !flashAccessSettings.hasDeviceCookie();
	}

	private void handleFlashAccessAcceptDeny(FlashAccessSettings flashAccessSettings, AppEvent appEvent) {
		resHandler.post(() -> ItemListUIHelper.showAcceptDenyPopup(appEvent.id, flashAccessSettings));
	}

	/**
	 * Runs up to three rounds. A new PIN of at least 4 characters, typed twice the same and
	 * accepted by the server, is saved, and the event is re-posted under type. A failed round
	 * shows invalid_new_pin. After three failures the method returns with nothing queued.
	 */
	private void handleFlashAccessNewPin(AppEvent appEvent, FlashAccessWebService flashAccessWebService, AppEventType type) {
		SupportLog.log("New PIN required");
		for(int i = 0; i < 3; ++i) {
			String pin = promptForPIN(resHandler, null, appEvent, I18N._T(R.string.please_enter_new_pin));
			if (pin.length() >= 4) {
				String retypedPin = promptForPIN(resHandler, null, appEvent, I18N._T(R.string.please_reenter_new_pin));
				if (pin.equals(retypedPin) && flashAccessWebService.setNewPin(pin)) {
					appSettings.setFlashAccessPin(pin);
					appEvent.type = type;
					postAppEvent(appEvent);
					return;
				}
			}

			resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.invalid_new_pin), Toast.LENGTH_SHORT).show());
		}
	}

	/**
	 * Repeats until a PIN of at least 4 characters is accepted by the server, and each failure
	 * becomes the dialog's notice. The only other ways out are the timeout and cancel exceptions
	 * from promptForPIN.
	 */
	private void handleFlashAccessPinRequiredOnline(AppEvent appEvent, FlashAccessWebService flashAccessWebService, AppEventType type) {
		SupportLog.log("PIN verification required");
		String pin = null;
		String error = "";
		while (true) {
			try {
				pin = promptForPIN(resHandler, pin, appEvent, I18N._T(R.string.please_enter_your_pin), error);
				if (!isValidPin(pin) || !flashAccessWebService.verifyPin(pin)) {
					throw new FlashLockEx(new FlashLockError("invalid_pin", context.getString(R.string.wrong_pin)));
				}

				handleFlashAccessPinSuccess(pin, appEvent, type);
				return;
			} catch (FlashLockEx e) {
				error = e.getFlashLockError().getMessage();
			}
		}
	}

	/**
	 * The same loop as the online version, but checked against the stored CRC instead of the
	 * server, and a valid PIN is also logged as an offline event.
	 */
	private void handleFlashAccessPinRequiredOffline(AppEvent appEvent, CawData cawData, AppEventType type) {
		SupportLog.log("PIN verification required");
		String pin = null;
		String error = "";
		while (true) {
			try {
				pin = promptForPIN(resHandler, pin, appEvent, I18N._T(R.string.please_enter_your_pin), error);
				if (!isValidPin(pin) || !verifyPIN(pin, cawData.pin_crc)) {
					throw new FlashLockEx(new FlashLockError("invalid_pin", context.getString(R.string.wrong_pin)));
				}

				handleFlashAccessPinSuccess(pin, appEvent, type);
				OfflineEventUtil.logValidPIN("", context);
				return;
			} catch (FlashLockEx e) {
				error = e.getFlashLockError().getMessage();
			}
		}
	}

	/**
	 * Stores the PIN so later steps can see it, then queues the event under the next type. That
	 * step runs after the current event has returned.
	 */
	private void handleFlashAccessPinSuccess(String pin, AppEvent appEvent, AppEventType type) {
		appSettings.setFlashAccessPin(pin);
		appEvent.type = type;
		postAppEvent(appEvent);
	}

	/**
	 * Requires at least 4 characters, and null and empty fail.
	 */
	public boolean isValidPin(String pin) {
		return pin != null && !pin.isEmpty() && pin.length() >= 4;
	}

	/**
	 * Keeps the current event's online or offline mode for the access step.
	 */
	private void handleFlashAccessContinueToAccessLock(AppEvent appEvent) {
		appEvent.type = appEvent.type.isOnline() ? AppEventType.FLASH_ACCESS_ACCESS_LOCK : AppEventType.FLASH_ACCESS_ACCESS_LOCK_OFFLINE;
		postAppEvent(appEvent);
	}

	/**
	 * Second step of the flash-access flow: asks for access, online by itemId or offline by id,
	 * and shows the code popups on GRANTED. DENIED throws FlashLockEx, which the generic catch
	 * here shows through logError. Any other access value does nothing.
	 */
	public void handle_FlashAccessAccessLock(AppEvent appEvent) {
		try {
			ServerData serverData = getServerData(appEvent);
			if (serverData == null) {
				resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.could_not_find_server), Toast.LENGTH_LONG).show());
				return;
			}

			if (appEvent.type.isOnline()) {
				processAccessLockOnline(appEvent, serverData);
			} else {
				processAccessLockOffline(appEvent, serverData);
			}
		} catch (ServerHttpEx e) {
			handleServerHttpError(e);
		} catch (Exception e) {
			logError(e.getMessage(), -1);
		}

		cleanupRefresh();
	}

	public void processAccessLockOnline(AppEvent appEvent, ServerData serverData) {
		FlashAccessWebService flashAccessWebService = new FlashAccessWebService(serverData, appSettings, context);
		LockAccess lockAccess = flashAccessWebService.accessLock(appEvent.itemId);
		switch (lockAccess.getAccess()) {
			case "GRANTED":
				handleLockAccessGranted(appEvent, lockAccess);
				break;
			case "DENIED":
				handleLockAccessDenied(lockAccess);
				break;
		}
	}

	public void processAccessLockOffline(AppEvent appEvent, ServerData serverData) {
		FlashAccessWebService flashAccessWebService = new FlashAccessWebService(serverData, appSettings, context);
		LockAccess lockAccess = flashAccessWebService.accessLockOffline(appEvent.id);
		switch (lockAccess.getAccess()) {
			case "GRANTED":
				handleLockAccessGranted(appEvent, lockAccess);
				break;
			case "DENIED":
				handleLockAccessDenied(lockAccess);
				break;
		}
	}

	/**
	 * On the UI thread, the warning popup comes first, then the instructions, and otherwise the
	 * code itself.
	 */
	public void handleLockAccessGranted(AppEvent appEvent, LockAccess lockAccess) {
		resHandler.post(() -> {
			if (appSettings.shouldDisplayFlashAccessWarning()) {
				ItemListUIHelper.showWarningPopup(appEvent.id, lockAccess, appSettings);
				return;
			}

			if (appSettings.shouldDisplayFlashAccessInstructions()) {
				ItemListUIHelper.showInstructionsPopup(appEvent.id, lockAccess, appSettings);
			} else {
				ItemListUIHelper.showFlashCodePopup(appEvent.id, lockAccess, appSettings);
			}
		});
	}

	public void handleLockAccessDenied(LockAccess lockAccess) {
		throw new FlashLockEx(new FlashLockError(lockAccess.getAccess(), lockAccess.getReason()));
	}

	/**
	 * Tells the owner whether the flash access worked: online through the web service, offline as
	 * a stored offline event for the item. The success flag comes from the event type.
	 */
	public void handle_FlashAccessNotifyOwner(AppEvent appEvent) {
		try {
			ServerData serverData = getServerData(appEvent);
			if (serverData == null) {
				resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.could_not_find_server), Toast.LENGTH_LONG).show());
				return;
			}

			FlashAccessWebService flashAccessWebService = new FlashAccessWebService(serverData, appSettings, context);
			if (NetworkUtil.isOnline(context)) {
				processFlashAccessNotifyOwnerOnline(appEvent, flashAccessWebService);
			} else {
				processFlashAccessNotifyOwnerOffline(appEvent, serverData);
			}
		} catch (ServerHttpEx e) {
			handleServerHttpError(e);
		} catch (Exception e) {
			logError(e.getMessage(), -1);
		}
		cleanupRefresh();
	}

	private void processFlashAccessNotifyOwnerOnline(AppEvent appEvent, FlashAccessWebService flashAccessWebService) {
		boolean isSuccess = appEvent.type == AppEventType.FLASH_ACCESS_NOTIFY_OWNER_SUCCESS;
		flashAccessWebService.notifyOwner(appEvent.itemId, isSuccess);
	}

	/**
	 * The server row is read only to confirm the server is known. The event itself is built from
	 * the stored item for appEvent.id.
	 */
	private void processFlashAccessNotifyOwnerOffline(AppEvent appEvent, ServerData serverData) {
		boolean isSuccess = appEvent.type == AppEventType.FLASH_ACCESS_NOTIFY_OWNER_SUCCESS;
		try (SQLServer myDB = new SQLServer(context)) {
			CawData cawData = myDB.getServer(serverData.address, serverData.accountName, serverData.issuedName, context);
			if (cawData == null) {
				resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.could_not_find_server), Toast.LENGTH_LONG).show());
				return;
			}

			try (SQLItems sqlItems = new SQLItems(context)) {
				ItemData itemData = sqlItems.getItem(appEvent.id, context);
				Lock lock = Lock.convert(itemData);
				OfflineEventUtil.logNotifyOwner(isSuccess, lock, context);
			}
		}
	}

	/**
	 * Records the user's accept or deny answer with the server and marks the prompt as handled for
	 * this worker. It then continues with the stored settings through the PIN and access checks.
	 */
	public void handle_FlashAccessAcceptDenyCookie(AppEvent appEvent) {
		try {
			ServerData serverData = getServerData(appEvent);
			if (serverData == null) {
				resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.could_not_find_server), Toast.LENGTH_LONG).show());
				return;
			}

			try (SQLServer myDB = new SQLServer(context)) {
				CawData cawData = myDB.getServer(serverData.address, serverData.accountName, serverData.issuedName, context);
				if (cawData == null) {
					resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.could_not_find_server), Toast.LENGTH_LONG).show());
					return;
				}
				FlashAccessWebService flashAccessWebService = new FlashAccessWebService(serverData, appSettings, context);
				flashAccessWebService.setCookie(appEvent.type == AppEventType.FLASH_ACCESS_ACCEPT_COOKIE);
				// Set before the checks below, so a later settings fetch does not show the popup
				// again.
				hasProcessedAcceptDenyPrompt = true;
				try (SQLFlashSettings sqlFlashSettings = new SQLFlashSettings(context)) {
					FlashAccessSettings flashAccessSettings = sqlFlashSettings.getSettings(serverData, context);
					if (flashAccessSettings == null) {
						resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.load_settings_error_title), Toast.LENGTH_LONG).show());
						return;
					}
					handleFlashAccessOnlinePinAndAccess(appEvent, cawData, flashAccessSettings, flashAccessWebService);
				}
			}
		} catch (ServerHttpEx e) {
			handleServerHttpError(e);
		} catch (Exception e) {
			logError(e.getMessage(), -1);
		}
		cleanupRefresh();
	}

	/**
	 * Same rule as the sync methods: a status of -1 is shown only while a pull-to-refresh is
	 * running.
	 */
	private void handleServerHttpError(ServerHttpEx e) {
		SupportLog.log(e.getMessage());
		if (e.status != -1) {
			resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.http_error, e.status,
					e.getMessage()), Toast.LENGTH_LONG).show());
		} else if (MainActivity.mainActivity != null && MainActivity.mainActivity.refresh != null && MainActivity.mainActivity.refresh.isRefreshing()) {
			resHandler.post(() -> Toast.makeText(context, I18N._T(R.string.http_error, e.status,
					e.getMessage()), Toast.LENGTH_LONG).show());
		}
	}

	private void cleanupRefresh() {
		if (MainActivity.mainActivity != null && MainActivity.mainActivity.refresh != null) {
			MainActivity.mainActivity.refresh.setRefreshing(false);
		}
	}

	/**
	 * Ignores a null message. A paError other than -1 appends its PaError text, so 13 adds Out of
	 * schedule.
	 */
	private void logError(String error, int paError) {
		if (error == null) {
			return;
		}
		if (paError != -1) {
			error += ": " + PaError.getErrorString(paError);
		}
		SupportLog.log(error);
		String finalErr = error;
		resHandler.post(() -> Toast.makeText(context, finalErr, Toast.LENGTH_LONG).show());
	}

	/**
	 * Ignores a null error, logs the code and message, and shows the message alone.
	 */
	private void logFlashlockError(FlashLockError flashLockError) {
		if (flashLockError == null) {
			return;
		}
		SupportLog.log(flashLockError.getCode() + ": " + flashLockError.getMessage());
		resHandler.post(() -> Toast.makeText(context, flashLockError.getMessage(), Toast.LENGTH_LONG).show());
	}

	/**
	 * A negative timeout blocks until an event arrives. Otherwise it waits up to timeoutMs,
	 * returning at once for 0, and gives null when nothing came. An interrupt restarts the wait
	 * with the full timeout.
	 */
	public AppEvent CheckAppEvent(int timeoutMs) {
		while(true) {
			try {
				if(timeoutMs < 0) {
					return msgQ.take();
				}
				return msgQ.poll(timeoutMs, TimeUnit.MILLISECONDS);
			} catch(InterruptedException ignore) {
			}
		}
	}

	/**
	 * Dispatches by event type, and online and offline variants share a handler that reads the
	 * type again. An unhandled type throws CancelException, which run() logs quietly; raised
	 * through CheckCancel, it also ends the operation in progress.
	 */
	public void HandleAppEvent(AppEvent appEvent) {
		switch(appEvent.type) {
			case ISSUE_DEVICE:
				handle_issueDevice(appEvent);
				return;
			case GET_DOORS:
				handle_get_all_doors();
				return;
			case CONNECT_TO_DOOR:
				handle_ConnectedToReader(appEvent);
				return;
			case CONNECT_TO_LOCK:
				handle_ConnectedToLock(appEvent);
				return;
			case CONNECT_TO_FLASH_LOCK:
				handle_ConnectedToFlashLock(appEvent);
				return;
			case FLASH_ACCESS_GET_SETTINGS:
			case FLASH_ACCESS_GET_SETTINGS_OFFLINE:
				handle_FlashAccessGetSettings(appEvent);
				return;
			case FLASH_ACCESS_ACCESS_LOCK:
			case FLASH_ACCESS_ACCESS_LOCK_OFFLINE:
				handle_FlashAccessAccessLock(appEvent);
				return;
			case FLASH_ACCESS_NOTIFY_OWNER_SUCCESS:
			case FLASH_ACCESS_NOTIFY_OWNER_FAILURE:
				handle_FlashAccessNotifyOwner(appEvent);
				return;
			case FLASH_ACCESS_ACCEPT_COOKIE:
			case FLASH_ACCESS_DENY_COOKIE:
				handle_FlashAccessAcceptDenyCookie(appEvent);
				return;
			default:
				SupportLog.log("HandleAppEvent canceling due to unhandled " + appEvent.type.name());
				throw new CancelException();
		}
	}

	/**
	 * Handles at most one queued event inline on the calling thread. Any exception from that
	 * handler, such as CancelException or StopException, comes out of the caller's wait.
	 */
	@Override
	public void CheckCancel(int timeoutMs) {
		AppEvent appEvent = CheckAppEvent(timeoutMs);
		if(appEvent != null) {
			HandleAppEvent(appEvent);
		}
	}

	/**
	 * The non-waiting form: a timeout of 0 only handles an event that is already queued.
	 */
	@Override
	public void CheckCancel() {
		CheckCancel(0);
	}

	/**
	 * Names for reader status codes. getErrorString turns a numeric code into the text that
	 * logError appends.
	 */
	public enum PaError {
		PaErrNone,
		PaErrNotReady,
		PaErrBusy,
		PaErrWrongSize,
		PaErrWrongState,
		PaErrWrongRequestID,
		PaErrWrongAdvertID,
		PaErrMalformed,
		PaErrAssertFail,
		PaErrReaderTimeout,
		PaErrLinuxResultTimeout,
		PaErrNoDoorPermission,
		PaErrDeniedWrongAccessCode,
		PaErrDeniedOutOfSchedule,
		PaErrDeniedNoPermission,
		PaErrUnsupportedAlgorithm,
		PaErrUnexpected,
		PaErrDoorNotSetup,
		PaErrUnreliableClock,
		PaErrLockdown,
		PaErrCacheExp,
		PaErrPinNeeded,
		PaErrCredentialTypeNotAllowed;

		/**
		 * Codes 0 to 24 have fixed text, and any other code gives Unknown error response followed
		 * by the number.
		 */
		public static String getErrorString(int paError) {
			switch (paError) {
				case 0:
					return "No error, success";
				case 1:
					return "Reader not ready";
				case 2:
					return "Busy processing previous command";
				case 3:
					return "Wong key size";
				case 4:
					return "Wrong state";
				case 5:
					return "Wrong request ID";
				case 6:
					return "Wrong advert ID";
				case 7:
					return "Malformed";
				case 8:
					return "Assert fail";
				case 9:
					return "Reader timeout";
				case 10:
					return "Linux timeout";
				case 11:
					return "No permission for door";
				case 12:
					return "This user belongs to a different device";
				case 13:
					return "Out of schedule";
				case 14:
					return "No permission for door";
				case 15:
					return "Unsupported Algorithm";
				case 16:
					return "Unexpected";
				case 17:
					return "Door is not set up";
				case 18:
					return "Door clock unreliable";
				case 19:
					return "Door under Lockdown";
				case 20:
					return "Door cache expired";
				case 21:
					return "PIN required";
				case 22:
					return "NFC is not enabled for this reader";
				case 23:
					return "PIN Delay is in effect";
				case 24:
					return "PIN is required but no PIN input device is available";
				default:
					return "Unknown error response " + paError;
			}
		}
	}
}
