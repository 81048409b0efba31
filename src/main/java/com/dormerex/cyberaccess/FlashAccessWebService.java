/*
 * Wraps the Flash Access server endpoint and the local databases behind it for one server account.
 * Each online call builds a form-parameter map with the action name, the token, the cell node id
 * and usually the session PIN read at construction, sends it through doPostReq and doReq over
 * HTTPS, and throws for any status other than 200 or 404. The settings, cache and event methods
 * connect server replies to the SQL stores: a changed cache id makes updateCache replace the whole
 * offline lock cache. accessLockOffline then reads that cache to grant or deny a lock with no
 * network and logs an offline event for most outcomes. Those queued events are later sent by
 * transferOfflineEventsToServer and cleared once the server reports any of them processed.
 */
package com.dormerex.cyberaccess;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.dormerex.common.CNResponse;
import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.flash_access.classes.BinaryCache;
import com.dormerex.common.flash_access.classes.FlashAccessSettings;
import com.dormerex.common.flash_access.classes.Lock;
import com.dormerex.common.flash_access.classes.LockAccess;
import com.dormerex.common.flash_access.classes.OfflineCache;
import com.dormerex.common.flash_access.classes.OfflineDoorCache;
import com.dormerex.common.flash_access.classes.OfflineEvent;
import com.dormerex.common.flash_access.classes.OfflineFlashcode;
import com.dormerex.common.flash_access.data_classes.SQLFlashCache;
import com.dormerex.common.flash_access.data_classes.SQLFlashSettings;
import com.dormerex.common.flash_access.data_classes.SQLOfflineEvents;
import com.dormerex.common.flash_access.enums.LockType;
import com.dormerex.common.flash_access.interfaces.ILock;
import com.dormerex.common.flash_access.utils.JsonUtil;
import com.dormerex.common.flash_access.utils.OfflineEventUtil;
import com.dormerex.common.should_not_need_edit.HttpUtil;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.standalone.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

public class FlashAccessWebService {

    /**
     * One endpoint path serves every action; the operation itself travels in the "action" form
     * parameter.
     */
    public static final String FLASH_ACCESS_PATH = "/endpoint/services/flashlock/access";
    /**
     * The same boundary goes into the multipart body built by HttpUtil and into the Content-Type
     * header, so both must use this one constant; it only matters when some parameter value is a
     * byte array.
     */
    private static final String BOUNDARY = "3vRpsD6Ax8OfXyhXMllt2";

    /**
     * Read once at construction, so later requests keep sending the PIN taken from preferences
     * then, even after setNewPin sends a different one.
     */
    private final String serverURL, accountName, cyberAccessToken, flashAccessSessionPin, cellNodeID;
    private final Context context;

    public FlashAccessWebService(ServerData server, KeyValuePrefs prefs, Context context)
    {
        cellNodeID = prefs.getCommunicatorSerial();
        accountName = server.accountName;
        // Only the host comes from the server record; the scheme is fixed to https, which the
        // HttpsURLConnection cast in doReq depends on.
        serverURL = "https://" + server.address;
        cyberAccessToken = server.token;
        flashAccessSessionPin = prefs.getFlashAccessPin();

        this.context = context;
    }

    /**
     * Fetches the Flash Access settings from the server without the lock cache.
     * */
    public FlashAccessSettings getSettings()
    {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "GET_SETTINGS");
        params.put("param[cyberAccessToken]", cyberAccessToken);
        params.put("param[cellNodeId]", cellNodeID);
        params.put("param[pin]", flashAccessSessionPin);

        // cache_send false is what sets this request apart from updateCache, which sends the same
        // GET_SETTINGS action with true to receive the lock cache.
        params.put("param[cache_send]", "false");
        params.put("param[cache_bin]", "true");

        CNResponse response = doPostReq(FLASH_ACCESS_PATH, params);
        // Any status other than 200 or 404 throws through ThrowIfNot200; a 404 falls through and
        // its body is deserialized as if it had succeeded.
        if (response.status != 200 && response.status != 404) response.ThrowIfNot200();  // 404 is OK.

        // response.text holds the decoded body only when doReq saw a JSON, plain text or HTML
        // content type; otherwise it still holds the HTTP status message.
        return FlashAccessSettings.deserialize(response.text);
    }

    /**
     * Fetches the settings with the binary lock cache included and replaces the local offline
     * cache with it; tryToUpdateCacheIfNecessary calls this when the cache id has changed.
     */
    public void updateCache()
    {
        SupportLog.log("Flash Access cache update necessary");

        Map<String, Object> params = new HashMap<>();
        params.put("action", "GET_SETTINGS");
        params.put("param[cyberAccessToken]", cyberAccessToken);
        params.put("param[cellNodeId]", cellNodeID);
        params.put("param[pin]", flashAccessSessionPin);

        params.put("param[cache_send]", "true");
        params.put("param[cache_bin]", "true");

        CNResponse response = doPostReq(FLASH_ACCESS_PATH, params);
        if (response.status != 200 && response.status != 404) response.ThrowIfNot200();  // 404 is OK.

        // The reply is parsed as a BinaryCache and passed to saveLocksForOfflineAccess, which
        // deletes the previous cache before storing this one.
        BinaryCache bCache = BinaryCache.deserialize(response.text);
        saveLocksForOfflineAccess(bCache);
    }

    /**
     * Asks the server to open lockId with the stored session PIN; Gson maps the reply's JSON keys
     * onto LockAccess fields by name.
     */
    public LockAccess accessLock(int lockId)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "ACCESS_LOCK");
        params.put("param[cyberAccessToken]", cyberAccessToken);
        params.put("param[cellNodeId]", cellNodeID);
        params.put("param[pin]", flashAccessSessionPin);
        params.put("param[lock_id]", Integer.toString(lockId));

        CNResponse response = doPostReq(FLASH_ACCESS_PATH, params);
        if (response.status != 200 && response.status != 404) response.ThrowIfNot200();  // 404 is OK.

        Gson gson = new Gson();
        return gson.fromJson(response.text, LockAccess.class);
    }

    /**
     * Only a PIN that is neither null nor empty counts; this checks the value captured at
     * construction, so a PIN sent later through setNewPin is not seen by this instance.
     */
    public boolean hasSessionPin()
    {
        return flashAccessSessionPin != null && !flashAccessSessionPin.isEmpty();
    }

    /**
     * Sends the given PIN in place of the stored one and leaves the stored field unchanged; a
     * rejected request shows up as an exception from doReq or ThrowIfNot200, not as a false
     * result.
     */
    public boolean setNewPin(String pin)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "NEW_PIN");
        params.put("param[cyberAccessToken]", cyberAccessToken);
        params.put("param[cellNodeId]", cellNodeID);
        params.put("param[pin]", pin);

        params.put("param[cache_bin]", "true");
        params.put("param[cache_send]", "false");

        CNResponse response = doPostReq(FLASH_ACCESS_PATH, params);
        if (response.status != 200 && response.status != 404) response.ThrowIfNot200();  // 404 is OK.

        return true;
    }

    /**
     * Same request shape as setNewPin but with action VERIFY_PIN; the reply body is never read, so
     * the outcome is only whether an exception is thrown.
     */
    public boolean verifyPin(String pin)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "VERIFY_PIN");
        params.put("param[cyberAccessToken]", cyberAccessToken);
        params.put("param[cellNodeId]", cellNodeID);
        params.put("param[pin]", pin);

        params.put("param[cache_bin]", "true");
        params.put("param[cache_send]", "false");

        CNResponse response = doPostReq(FLASH_ACCESS_PATH, params);
        if (response.status != 200 && response.status != 404) response.ThrowIfNot200();  // 404 is OK.

        return true;
    }

    /**
     * Reports to the server whether an access attempt on lockId worked, with the flag sent as the
     * string "true" or "false".
     */
    public void notifyOwner(int lockId, boolean actionSuccessful)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "NOTIFY_OWNER");
        params.put("param[cyberAccessToken]", cyberAccessToken);
        params.put("param[cellNodeId]", cellNodeID);
        params.put("param[pin]", flashAccessSessionPin);
        params.put("param[lock_id]", Integer.toString(lockId));
        params.put("param[success]", Boolean.toString(actionSuccessful));

        CNResponse response = doPostReq(FLASH_ACCESS_PATH, params);
        if (response.status != 200 && response.status != 404) response.ThrowIfNot200();  // 404 is OK.

        // nothing specifically required on success.
    }

    /**
     * Sends the flag as "true" or "false" under set_cookie; no session PIN check happens locally
     * and the reply body is ignored.
     */
    public void setCookie(boolean set)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "SET_COOKIE");
        params.put("param[cyberAccessToken]", cyberAccessToken);
        params.put("param[cellNodeId]", cellNodeID);
        params.put("param[pin]", flashAccessSessionPin);
        params.put("param[set_cookie]", Boolean.toString(set));

        CNResponse response = doPostReq(FLASH_ACCESS_PATH, params);
        if (response.status != 200 && response.status != 404) response.ThrowIfNot200();  // 404 is OK.
    }

    /**
     * Flattens the event list into indexed form keys such as param[events][0][time] so the server
     * can rebuild an array, then returns the processed count from the JSON reply.
     */
    public int uploadEvents(List<OfflineEvent> offlineEvents)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("action", "UPLOAD_EVENTS");
        params.put("param[cyberAccessToken]", cyberAccessToken);
        params.put("param[cellNodeId]", cellNodeID);

        // The index ties one event's fields together: with two events the keys run
        // param[events][0][...] and then param[events][1][...].
        for (int i = 0; i < offlineEvents.size(); i++) {
            OfflineEvent event = offlineEvents.get(i);
            params.put("param[events][" + i + "][time]", Long.toString(event.getTimestamp()));
            params.put("param[events][" + i + "][type]", Integer.toString(event.getEventType().code()));
            params.put("param[events][" + i + "][tz_index]", Integer.toString(event.getTzIndex()));

            // Only door events carry door and group ids, and for them the serial goes under
            // comm_serial instead of lock_serial.
            boolean isDoorEvent = event.getEventType().isDoorEvent();
            if (isDoorEvent) {
                params.put("param[events][" + i + "][door_id]", Integer.toString(event.getLockId()));
                params.put("param[events][" + i + "][group_id]", Integer.toString(event.getGroupId()));
            }

            // A null serial leaves the key out entirely rather than sending an empty value.
            String event_serial = event.getLockSerial();
            if (event_serial != null)
                params.put("param[events][" + i + "][" + (isDoorEvent ? "comm_serial" : "lock_serial") +"]", event_serial);
        }

        CNResponse response = doPostReq(FLASH_ACCESS_PATH, params);
        if (response.status != 200 && response.status != 404) response.ThrowIfNot200();  // 404 is OK.

        Gson gson = new Gson();

        // Stays 0 when the body is not valid JSON; transferOfflineEventsToServer reads 0 as
        // failure and keeps the events queued.
        int eventsProcessed = 0;

        try
        {
            JsonObject jsonObject = gson.fromJson(response.text, JsonObject.class);
            eventsProcessed = JsonUtil.getIntNoExc(jsonObject, "events_processed");
        }
        catch(JsonSyntaxException syntaxEx) { SupportLog.log("Server responded with unknown uploaded events format: " + syntaxEx.getMessage()); }  // an unrecognised response counts as nothing processed

        return eventsProcessed;
    }

    /**
     * if no settings are saved yet -> do nothing
     * else if the saved and new cache ids are both set and differ, update cache
     * else, do nothing
     * */
    public void tryToUpdateCacheIfNecessary(ServerData flashAccessServer, FlashAccessSettings settings) {
        // Compares against the settings already stored for this server, so
        // updateFlashSettingsDatabase has to run after this call; storing the new settings first
        // would make both cache ids equal. The database is closed by try-with-resources on every
        // path, including the early return.
        try (SQLFlashSettings sqlFlashSettings = new SQLFlashSettings(context)) {
            FlashAccessSettings currentDatabaseSettings = sqlFlashSettings.getSettings(flashAccessServer, context);
            // With nothing stored yet there is no saved cache id to compare, so no cache is
            // fetched here.
            if (currentDatabaseSettings == null) return;

            String savedCacheId = currentDatabaseSettings.getLockListSettings().getCacheId();
            String newSettingsCacheId = settings.getLockListSettings().getCacheId();
            // update cache only if both cache ids are known and they differ.
            if (savedCacheId != null && newSettingsCacheId != null && !savedCacheId.equals(newSettingsCacheId)) {
                // For a saved id A and a new id B the cache is fetched; A against A, or a null on
                // either side, takes the log branch instead.
                updateCache();
            } else {
                SupportLog.log("Flash Access cache update not necessary");
            }
        }
    }

    /**
     * Inserts or replaces the stored settings row for this server through addOrUpdate.
     */
    public void updateFlashSettingsDatabase(ServerData flashAccessServer, FlashAccessSettings flashAccessSettings) {
        try (SQLFlashSettings sqlFlashSettings = new SQLFlashSettings(context)) {
            sqlFlashSettings.addOrUpdate(flashAccessServer, flashAccessSettings, context);
        }
    }

    /**
     * Returns the stored settings for the server; the result can be null when nothing is saved
     * yet, as tryToUpdateCacheIfNecessary checks.
     */
    public FlashAccessSettings getOfflineFlashSettings(ServerData serverData)
    {
        try (SQLFlashSettings sqlFlashSettings = new SQLFlashSettings(context)) {
            return sqlFlashSettings.getSettings(serverData, context);
        }
    }

    /**
     * Decides access from the local cache alone: the lock row is loaded by its database id, its
     * cache entry is asked for a flashcode valid at the current time in seconds, and the result
     * picks one of the handle methods that build the LockAccess.
     */
    public LockAccess accessLockOffline(String lock_db_id) {
        try (SQLItems sqlItems = new SQLItems(context)) {
            // Lock.convert turns the generic stored item into a lock so its id and type are
            // available for the cache lookup and event logging.
            Lock lock = Lock.convert(sqlItems.getItem(lock_db_id, context));

            try (SQLFlashCache sqlFlashCache = new SQLFlashCache(context)) {
                OfflineFlashcode flashcode = sqlFlashCache.getOfflineCacheData(lock.getLockId(), context)
                        .getFlashcode(lock, Util.currentTimeSeconds());

                // No flashcode for the current time is handled the same as being out of schedule,
                // including its logged event.
                if (flashcode == null) {
                    return handleOfflineDeniedOutOfSchedule(lock);
                } else if (flashcode.getAccessDenied() != null) {
                    // The denial reason is a string stored in the cache; any reason not listed
                    // falls to default and is also reported as out of schedule.
                    switch (flashcode.getAccessDenied()) {
                        case "expired_schedule" -> {
                            return handleOfflineDeniedScheduleExpired(lock);
                        }
                        case "expired_cache" -> {
                            // An expired cache is denied without logging an offline event, unlike
                            // the other outcomes.
                            return handleOfflineCacheExpired();
                        }
                        case "out_of_schedule" -> {
                            return handleOfflineDeniedOutOfSchedule(lock);
                        }
                        default -> {
                            return handleOfflineDeniedOutOfSchedule(lock);
                        }

                    }

                } else {
                    return handleOfflineAccessGranted(lock, flashcode);
                }
            }
        }
    }

    /**
     * Door locks show the out_of_schedule text even here, and log the door out-of-schedule event,
     * since door events have no expired-schedule code.
     */
    private LockAccess handleOfflineDeniedScheduleExpired(ILock lock) {
        String scheduleExpiredMsg;

        // The denial event is logged before the message is chosen, for door and non-door locks
        // alike.
        OfflineEventUtil.logLockAccessDeniedScheduleExpired(lock, context);

        scheduleExpiredMsg = context.getString(lock.getLockType() == LockType.Door ? R.string.out_of_schedule : R.string.schedule_expired);
        return new LockAccess("DENIED", scheduleExpiredMsg, null);
    }

    private LockAccess handleOfflineCacheExpired() {
        return new LockAccess("DENIED", context.getString(R.string.cache_expired), null);
    }

    private LockAccess handleOfflineDeniedOutOfSchedule(ILock lock) {
        OfflineEventUtil.logLockAccessDeniedOutOfSchedule(lock, context);
        return new LockAccess("DENIED", context.getString(R.string.out_of_schedule), "");
    }

    private LockAccess handleOfflineAccessGranted(ILock lock, OfflineFlashcode flashcode) {
        OfflineEventUtil.logLockAccessGranted(lock, context);
        // A grant returns the flashcode from the cache as its third value, with an empty message,
        // after logging the granted event.
        return new LockAccess("GRANTED", "", flashcode.getFlashcode());
    }

    /**
     * Saves locks for offline access to database
     */
    public void saveLocksForOfflineAccess(BinaryCache binaryCache)
    {
        List<ILock> locks = binaryCache.getLocks();
        List<String> allCacheData = binaryCache.getCacheIndexes();
        List<String> allDoorCacheData = binaryCache.getDoorCacheIndexes();

        // Each cache string is wrapped with its list position, so its index in the binary cache
        // becomes its stored cache number; a list of two strings becomes entries 0 and 1.
        List<OfflineCache> offlineCacheList = new ArrayList<>(allCacheData.size());
        for (int i = 0; i < allCacheData.size(); i++)
            offlineCacheList.add(new OfflineCache(i, allCacheData.get(i)));

        List<OfflineDoorCache> offlineDoorCacheList = new ArrayList<>(allDoorCacheData.size());
        for (int i = 0; i < allDoorCacheData.size(); i++)
            offlineDoorCacheList.add(new OfflineDoorCache(i, allDoorCacheData.get(i)));

        try (SQLFlashCache sqlFlashCache = new SQLFlashCache(context)) {
            // The old cache is removed before the new one is added, so locks dropped on the server
            // also disappear locally; nothing is merged with the previous contents.
            sqlFlashCache.removeAll(context);
            sqlFlashCache.addFlashCache(locks, offlineCacheList, offlineDoorCacheList, context);
        }
        SupportLog.log("Flash Access cache updated: " + locks.size() + " locks, " + offlineCacheList.size() + " caches, " + offlineDoorCacheList.size() + " door caches");
    }

    /**
     * Sends every queued offline event in one request; an exception from uploadEvents propagates
     * before removeAll, so the queue is kept for the next attempt.
     */
    public void transferOfflineEventsToServer() {
        try (SQLOfflineEvents sqlOfflineEvents = new SQLOfflineEvents(context)) {
            List<OfflineEvent> offlineEvents = sqlOfflineEvents.getOfflineEvents(context);
            // An empty queue sends no request.
            if (offlineEvents.isEmpty()) return;

            int eventsProcessed = uploadEvents(offlineEvents);
            if (eventsProcessed == 0) // then something went wrong on sending, not coming up in the list
                SupportLog.log("Failed to process offline events");
            else {
                SupportLog.log("Flash Access " + eventsProcessed + " offline events sent to server");
                // Any nonzero count clears the whole queue, even if it is smaller than the number
                // of events sent.
                sqlOfflineEvents.removeAll(context);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // HTTP utility
    ///////////////////////////////////////////////////////////////////////////

    private CNResponse doGetReq(String path)
    {
        // A GET carries no body, so the empty map only fills doReq's parameter.
        Map<String, Object> params = new HashMap<>();
        return doReq(path, params, "GET");
    }

    private CNResponse doPostReq(String path, Map<String, Object> params)
    {
        return doReq(path, params, "POST");
    }

    private CNResponse doReq(String path, Map<String, Object> params, String method)
    {
        // Builds the body from params, opens an HTTPS connection, and gathers status, body bytes,
        // text and headers into a CNResponse; network and certificate failures are turned into
        // ServerHttpEx with status 400 instead of IOException.
        CNResponse result = new CNResponse();
        result.requestURL = serverURL + path;
        SupportLog.log(result.requestURL + " " + accountName);

        byte[] postdata = null;
        String contentType = null;
        // Only POST gets a body; a byte-array value anywhere switches the encoding to multipart,
        // otherwise the map is sent as URL-encoded form data.
        if (method.equals("POST"))
        {
            if (hasByteArrays(params))
            {
                postdata = HttpUtil.buildMultipartBody(params, BOUNDARY);
                contentType = "multipart/form-data; boundary=" + BOUNDARY;
            }
            else
            {
                postdata = HttpUtil.buildFormDataBody(params);
                contentType = "application/x-www-form-urlencoded";
            }
        }

        // The message is switched after connect so a timeout reports whether it happened while
        // connecting or while exchanging data.
        String timeoutMsg = "Timed out connecting to server";
        HttpsURLConnection conn;


        // Start the connection
        try {
            // The cast holds because serverURL always begins with https.
            conn = (HttpsURLConnection) new URL(serverURL + path).openConnection();
            // Both limits are 2000 ms, so an unresponsive server fails within about two seconds
            // per phase.
            conn.setReadTimeout(2000);      //milliseconds
            conn.setConnectTimeout(2000);   //milliseconds
            conn.setRequestMethod(method);
            conn.setDoOutput(postdata != null);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx reaches the service methods as its own status,
            // which they do not accept since only 200 and 404 pass.
            conn.setInstanceFollowRedirects(false);
            if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
            conn.connect();


            timeoutMsg = "Timed out communicating with server";
            if (postdata != null)
            {
                // Send post data
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(postdata);
                    os.flush();
                }
            }

            // Get the reponse
            result.status = conn.getResponseCode();
            // The status message is a fallback text, replaced below by the decoded body when the
            // content type is text-like.
            result.text = conn.getResponseMessage();
            SupportLog.log("HTTP " + result.status + " " + conn.getResponseMessage());

            // getContentLength returns -1 when the server sends no length, so only an explicit 0
            // skips reading the body.
            int contentSize = conn.getContentLength();
            if (contentSize == 0)
                result.bytes = new byte[0];
            else
            {
                InputStream responseStream;
                // Replies of 400 and above must be read from the error stream, since
                // getInputStream throws an IOException for them.
                if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
                    responseStream = conn.getErrorStream();
                else
                    responseStream = conn.getInputStream();

                try {
                    // A known length presizes the buffer exactly; an unknown length of -1 starts
                    // at 4096 bytes and grows as needed.
                    ByteArrayOutputStream bo = new ByteArrayOutputStream(contentSize <= 0 ? 1024 * 4 : contentSize);
                    Util.copyStream(responseStream, bo);

                    result.bytes = bo.toByteArray();

                } finally {
                    responseStream.close();
                }
            }

            String responseContentType = conn.getContentType();
            // A missing content type is treated as empty so the contains checks below work on a
            // non-null string.
            if (responseContentType == null) responseContentType = "";

            result.isJSON = responseContentType.contains("application/json");

            // For example "application/json; charset=utf-8" matches here and sets text to the
            // UTF-8 body; an image type leaves the status message in text.
            if (result.isJSON ||
                responseContentType.contains("text/plain") ||
                responseContentType.contains("text/html"))
                result.text = new String(result.bytes, StandardCharsets.UTF_8);


            result.headers = new HashMap<>(16);
            Map<String, List<String>> rawHeaders = conn.getHeaderFields();

            // Only the first value of a repeated header is kept.
            for (Map.Entry<String, List<String>> h : rawHeaders.entrySet()) {
                String name = h.getKey();
                // Note: the key for the status line is null, just skip it.
                if (name != null) {
                    String val = h.getValue().get(0);
                    result.headers.put(name, val);
                }
            }

            return result;
        }
        catch (ConnectException e)
        {
            // The connection failure's own message is shortened by getFriendlyExceptionMessage
            // before being shown.
            throw new ServerHttpEx("Unable to connect to server: " + getFriendlyExceptionMessage(e), 400);
        }
        catch (SocketTimeoutException e)
        {
            throw new ServerHttpEx(timeoutMsg, 400);
        }
        catch (SSLPeerUnverifiedException e)
        {
            throw new ServerHttpEx("Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.", 400);
        }
        catch (IOException e)
        {
            SupportLog.log(e.toString());

            String message = e.getMessage();
            // A hostname mismatch reported as a plain IOException with this message gets the same
            // user text as SSLPeerUnverifiedException.
            if (message != null && message.startsWith("Hostname ") && message.contains("was not verified"))
                throw new ServerHttpEx("Certificate server name discrepancy.  Please access this server using the same domain name or IP address which it's HTTPS certificate was issued to.", 400);
            throw new ServerHttpEx(e.getLocalizedMessage(), 400);
        }
    }

    /**
     * Keeps only the text after the last colon when at least four characters follow it: "failed to
     * connect: Connection refused" becomes "Connection refused". A colon at index 0 or too near
     * the end leaves the message whole, and a null message stays null.
     */
    private String getFriendlyExceptionMessage(IOException ex)
    {
        String message = ex.getLocalizedMessage();
        if (message != null)
        {
            int sep = message.lastIndexOf(':');
            if (sep > 0 && ((sep + 4) < message.length()))
                message = message.substring(sep + 1).trim();
        }

        return message;
    }

    /**
     * Returns true at the first byte-array value; string values alone keep the request on the
     * form-urlencoded path.
     */
    private boolean hasByteArrays(Map<String, Object> params)
    {
        for(String key : params.keySet())
            if (params.get(key) instanceof byte[])
                return true;

        return false;
    }
}
