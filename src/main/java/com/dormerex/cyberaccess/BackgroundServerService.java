/*
 * Runs a background loop that periodically refreshes the locally stored door and lock lists from
 * the configured servers, and keeps the service in the foreground with a notification. When the
 * main activity and its worker thread exist, a pass only posts a GET_DOORS event to that thread.
 * Otherwise checkServerBoot walks every stored server, calling handle_get_doors and then, for
 * servers at version 9.6.0 or later, handle_get_locks. Both handlers merge server results into
 * SQLItems rows keyed by item id. On a CLIENT_ID_NOT_EXIST error they drop the server from
 * KeyValuePrefs and select the first remaining one.
 */
package com.dormerex.cyberaccess;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.os.HandlerCompat;

import com.dormerex.common.AppEvent;
import com.dormerex.common.AppEventType;
import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.helper_classes.NotificationHelper;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.activities.MainActivity;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.standalone.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only started, never bound: onBind returns null, so clients reach it only through start intents.
 */
public class BackgroundServerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done before the thread starts, because the thread's toasts and the error toasts in the
        // handlers call I18N._T.
        I18N.init(getResources());
        // The loop runs on its own thread so network calls and the long sleep stay off the main
        // thread. It has no exit condition, and an interrupt only ends the current sleep early.
        new Thread(() -> {
            while (true) {
                SupportLog.log("Service is running...");
                try {
                    // Toasts must be shown from the UI thread, so they are posted to a main-looper
                    // handler. The same handler is passed into checkServerBoot so the handlers'
                    // error toasts are posted the same way.
                    Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
                    handler.post(() -> Toast.makeText(getApplicationContext(), I18N._T(R.string.running_service), Toast.LENGTH_LONG).show());
                    // MainActivity.mainActivity is a static reference; when it and its thread are
                    // present, that worker does the refresh and this pass fetches nothing itself.
                    if (MainActivity.mainActivity != null && MainActivity.mainActivity.thread != null) {
                        KeyValuePrefs prefs = new KeyValuePrefs(this);
                        // A null or empty selection means no server is chosen, so no event is
                        // posted.
                        if (prefs.getServerSelection() != null && !prefs.getServerSelection().isEmpty())
                            MainActivity.mainActivity.thread.postAppEvent(new AppEvent(AppEventType.GET_DOORS));
                    } else {
                        // With no running activity the service does the fetch itself, over every
                        // stored server rather than only the selected one.
                        checkServerBoot(getApplicationContext(), handler);
                    }
                } catch (Exception e) {
                    // Catching Exception here keeps a failure in one pass from ending the thread.
                    SupportLog.log("Issue running background service: " + e.getMessage());
                }
                // 1000 * 60 * 180 = 10,800,000 ms, which is 3 hours and well within int range.
                // A pass that threw waits too.
                try {
                    Thread.sleep(1000 * 60 * 180);
                } catch (InterruptedException e) {
                    SupportLog.log("Issue running background service: " + e.getMessage());
                }
            }
        }).start();
        // startForeground needs this notification to keep the service in the foreground.
        NotificationCompat.Builder notificationBuilder = NotificationHelper.setPeriodicServerCheckNotification(this);
        // On API 31 (S) and later the service type is given as DATA_SYNC, and the call is wrapped
        // because the platform can refuse it. If it is refused, the failure is only logged and the
        // service carries on without foreground status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // 4862 is the notification id; both branches use the same value.
                startForeground(4862, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } catch (Exception e) {
                SupportLog.log("Device has not been given permission for background services");
                SupportLog.log(e.getMessage());
            }
        } else {
            startForeground(4862, notificationBuilder.build());
        }

        // With a modern target SDK the base Service returns START_STICKY, so the system may
        // restart the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For each stored server, fetches doors first, then locks only if the version stored for its
     * address compares at or above 9.6.0 in Util.compareVersionStrings. Servers are handled one
     * after another on the caller's thread.
     */
    private void checkServerBoot(Context context, Handler handler) {
        KeyValuePrefs prefs = new KeyValuePrefs(context);
        // An empty list means the loop body never runs and nothing is fetched.
        ArrayList<ServerData> serverDataCollection = prefs.getServerData(context);
        for (ServerData data : serverDataCollection) {
            SupportLog.log("Checking server: " + data.accountName);
            SupportLog.log("Getting doors");
            handle_get_doors(data, context, prefs, handler);
            // The version is looked up by address alone, so accounts on the same server share it;
            // null means none is stored.
            String pbcVersion = prefs.getServerVersion(data.address);
            if (pbcVersion != null) {
                if (Util.compareVersionStrings(pbcVersion, "9.6.0") >= 0) {
                    SupportLog.log("Getting CyberLock Blues");
                    handle_get_locks(data, context, prefs, handler);
                } else {
                    SupportLog.log("Server must be >= 9.6 to get CyberLock Blues");
                }
            } else {
                SupportLog.log("Could not get server version");
            }
        }
    }

    /**
     * Fetches the server's doors and builds one ItemData per door. It then writes them to
     * SQLItems, first removing stored doors of this server, account and user that are no longer
     * listed. try-with-resources closes SQLItems on every exit, including after an HTTP error.
     */
    private void handle_get_doors(ServerData serverData, Context context, KeyValuePrefs prefs, Handler handler) {
        try (SQLItems sql = new SQLItems(context)) {
            if (serverData != null) {
                try {
                    // Snapshot taken before any write. It can hold rows of other servers and
                    // types, which is why the removal filter below checks user, server, account
                    // and type.
                    List<ItemData> currentDoorsInDB = sql.getDoors(context);
                    List<ItemData> doorsFromServer = new ArrayList<>();
                    CellnodeWebService cellnodeWebService = new CellnodeWebService(serverData.accountName, serverData.address, prefs.getCommunicatorSerial());
                    cellnodeWebService.checkAuth(serverData, context, prefs);
                    JSONObject response = cellnodeWebService.getDoors();
                    try {
                        // A missing "doors" object, or an entry lacking autoOpen, sch or name,
                        // throws JSONException and ends the whole parse. Nothing is written then,
                        // since all writes come after this loop.
                        JSONObject doors = response.getJSONObject("doors");
                        Iterator<String> keys = doors.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Each value is read as a string and reparsed, which works whether the
                            // entry arrives as a nested object or as a JSON string.
                            JSONObject d = new JSONObject(doors.getString(key));
                            boolean autoOpen = d.getBoolean("autoOpen");
                            String schedule = d.getString("sch");

                            // Reusing the stored row keeps fields this loop does not set; a new
                            // ItemData is made only for ids not yet stored.
                            ItemData doorData = sql.getItem(key, context);
                            if (doorData == null) doorData = new ItemData();
                            doorData.server = serverData.address;
                            doorData.account = serverData.accountName;
                            doorData.user = serverData.issuedName;
                            doorData.publicName = d.getString("name");
                            doorData.id = key;
                            doorData.auto_open = autoOpen;
                            doorData.schedule = schedule;
                            doorData.type = "door";

                            // credTypes is optional: when it is absent the error is logged and the
                            // door gets an empty string, while a missing autoOpen, sch or name
                            // still aborts the parse.
                            String credTypes = "";
                            try {
                                credTypes = d.getString("credTypes");
                            } catch (JSONException ex) {
                                SupportLog.log(ex.getMessage());
                            }
                            doorData.credTypes = credTypes;

                            doorsFromServer.add(doorData);
                        }

                        // Update local storage
                        if (currentDoorsInDB.isEmpty()) {
                            // With nothing stored there is nothing to remove, so every fetched
                            // door is simply written.
                            for (ItemData item : doorsFromServer) {
                                sql.addOrUpdate(item, context);
                            }
                        } else {
                            // Each stored row is checked against the fetched ids with a linear
                            // scan, so the cost grows as stored rows times fetched doors.
                            for (ItemData oldDoorData : currentDoorsInDB) {
                                boolean doorExists = doorsFromServer.stream()
                                        .anyMatch(doorData -> doorData.id.equals(oldDoorData.id));
                                if (!doorExists) {
                                    // Only door rows for this issuedName, address and account are removed.
                                    // Locks and rows from other servers, accounts or users are left alone.
                                    if (oldDoorData.user.equals(serverData.issuedName) && oldDoorData.server.equals(serverData.address) && oldDoorData.account.equals(serverData.accountName) && (oldDoorData.type == null || oldDoorData.type.equals("door"))) {
                                        sql.removeDoors(oldDoorData.id, context);
                                    }
                                }
                            }
                            // Removal only touches ids absent from the fetch, so writing
                            // afterwards never loses a freshly fetched door.
                            for (ItemData newDoorData : doorsFromServer) {
                                sql.addOrUpdate(newDoorData, context);
                            }
                        }
                        SupportLog.log(doorsFromServer.size() + " doors found");
                    } catch (JSONException e) {
                        System.out.println(e.getMessage());
                    }
                } catch (ServerHttpEx httpEx) {
                    SupportLog.log(httpEx.getMessage());
                    // Only this exact message clears the server; other HTTP errors leave stored
                    // items and prefs as they are.
                    if (httpEx.getMessage() != null && httpEx.getMessage().equals("CLIENT_ID_NOT_EXIST")) {
                        // Forget this server and its stored items
                        String clwsAddress = serverData.address;
                        String clwsAcctName = serverData.accountName;
                        String clwsPersonId = serverData.issuedName;
                        sql.removeAllDoors(clwsAddress, clwsAcctName, clwsPersonId, context);
                        sql.removeAllLocks(clwsAddress, clwsAcctName, clwsPersonId, context);
                        prefs.removeServer(clwsAddress, clwsAcctName, clwsPersonId, context);
                        // The selection is rebuilt as "address,accountName,issuedName" from the
                        // first remaining server; for example, address srv, account A and user U
                        // give "srv,A,U". With no server left it becomes empty, which the loop in
                        // onStartCommand treats as no selection.
                        ArrayList<ServerData> serverDataCollection = prefs.getServerData(context);
                        if (!serverDataCollection.isEmpty()) {
                            ServerData data = serverDataCollection.get(0);
                            String newSelection = data.address + "," + data.accountName + "," + data.issuedName;
                            prefs.setServerSelection(newSelection);
                        } else {
                            prefs.setServerSelection("");
                        }
                    }
                    // A status of -1 gets no toast; any other status is posted with the message to
                    // the main-thread handler.
                    if (httpEx.status != -1)
                        handler.post(() -> Toast.makeText(context, I18N._T(R.string.http_error, httpEx.status, httpEx.getMessage()), Toast.LENGTH_LONG).show());
                }
            } else SupportLog.log("Could not get doors");
        }
    }

    /**
     * Same merge as handle_get_doors over the server's locks ("battlocks"), stored with type
     * "lock". auto_open and credTypes are not set, so reused rows keep their stored values.
     */
    private void handle_get_locks(ServerData serverData, Context context, KeyValuePrefs prefs, Handler handler) {
        try (SQLItems sql = new SQLItems(context)) {
            if (serverData != null) {
                try {
                    // The snapshot also comes from getDoors here; the type check in the removal
                    // filter limits deletions to lock rows.
                    List<ItemData> currentDoorsInDB = sql.getDoors(context);
                    List<ItemData> doorsFromServer = new ArrayList<>();
                    CellnodeWebService cellnodeWebService = new CellnodeWebService(serverData.accountName, serverData.address, prefs.getCommunicatorSerial());
                    cellnodeWebService.checkAuth(serverData, context, prefs);
                    JSONObject response = cellnodeWebService.getLocks();
                    try {
                        // Entries need only sch and name; a missing one aborts the parse before
                        // any write.
                        JSONObject doors = response.getJSONObject("battlocks");
                        Iterator<String> keys = doors.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject d = new JSONObject(doors.getString(key));
                            String schedule = d.getString("sch");

                            ItemData doorData = sql.getItem(key, context);
                            if (doorData == null) doorData = new ItemData();
                            doorData.server = serverData.address;
                            doorData.account = serverData.accountName;
                            doorData.user = serverData.issuedName;
                            doorData.publicName = d.getString("name");
                            doorData.id = key;
                            doorData.schedule = schedule;
                            doorData.type = "lock";

                            doorsFromServer.add(doorData);
                        }

                        // Update local storage
                        if (currentDoorsInDB.isEmpty()) {
                            for (ItemData item : doorsFromServer) {
                                sql.addOrUpdate(item, context);
                            }
                        } else {
                            for (ItemData oldDoorData : currentDoorsInDB) {
                                boolean doorExists = doorsFromServer.stream()
                                        .anyMatch(doorData -> doorData.id.equals(oldDoorData.id));
                                if (!doorExists) {
                                    // Unlike the door merge, account is not compared, so an
                                    // unlisted lock row is removed whatever its account if user
                                    // and address match. Rows with a null type are kept.
                                    if (oldDoorData.user.equals(serverData.issuedName) && oldDoorData.server.equals(serverData.address) && "lock".equals(oldDoorData.type)) {
                                        sql.removeDoors(oldDoorData.id, context);
                                    }
                                }
                            }
                            for (ItemData newDoorData : doorsFromServer) {
                                sql.addOrUpdate(newDoorData, context);
                            }
                        }
                        SupportLog.log(doorsFromServer.size() + " doors found");
                    } catch (JSONException e) {
                        System.out.println(e.getMessage());
                    }
                } catch (ServerHttpEx httpEx) {
                    SupportLog.log(httpEx.getMessage());
                    // Same forget-and-reselect handling as for doors, followed by the same toast
                    // rule.
                    if (httpEx.getMessage() != null && httpEx.getMessage().equals("CLIENT_ID_NOT_EXIST")) {
                        // Forget this server and its stored items
                        String clwsAddress = serverData.address;
                        String clwsAcctName = serverData.accountName;
                        String clwsPersonId = serverData.issuedName;
                        sql.removeAllDoors(clwsAddress, clwsAcctName, clwsPersonId, context);
                        sql.removeAllLocks(clwsAddress, clwsAcctName, clwsPersonId, context);
                        prefs.removeServer(clwsAddress, clwsAcctName, clwsPersonId, context);
                        ArrayList<ServerData> serverDataCollection = prefs.getServerData(context);
                        if (!serverDataCollection.isEmpty()) {
                            ServerData data = serverDataCollection.get(0);
                            String newSelection = data.address + "," + data.accountName + "," + data.issuedName;
                            prefs.setServerSelection(newSelection);
                        } else {
                            prefs.setServerSelection("");
                        }
                    }
                    if (httpEx.status != -1)
                        handler.post(() -> Toast.makeText(context, I18N._T(R.string.http_error, httpEx.status, httpEx.getMessage()), Toast.LENGTH_LONG).show());
                }
            } else SupportLog.log("Could not get doors");
        }
    }
}
