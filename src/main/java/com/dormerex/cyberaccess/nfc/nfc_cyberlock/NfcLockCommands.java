/*
 * Runs the phone-side unlock sequence for an NFC lock. It loads the server, schedule, holidays and
 * current time through ProcessNfcCommunication, then reads the lock's compact info. It refuses
 * locks that are unprogrammed, out of schedule, unknown, expired or key-mismatched, and corrects
 * the lock clock when needed. It then builds an open request with CryptoMsg, using the lock's
 * AES-256 key and a lock challenge, and sends it. Every exchange with the lock is a smart packet
 * sent through NfcSmartPacketSender over the shared NfcCyberLockComm. openLock stores compactInfo,
 * server and webService in fields, and the private helpers read those fields, so the helpers only
 * work after openLock has set them. Outcomes are reported to the server, or queued in the local
 * database when the server cannot be reached.
 */
package com.dormerex.cyberaccess.nfc.nfc_cyberlock;

import android.database.sqlite.SQLiteException;

import com.dormerex.common.SupportLog;
import com.dormerex.common.ble.BleDisconnectedEx;
import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.HolidayData;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.LockData;
import com.dormerex.common.data_classes.ScheduleData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.exceptions.ScriptPacketLCEx;
import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.CellnodeWebService;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.WorkerThread;
import com.dormerex.cyberaccess.activities.MainActivity;
import com.dormerex.cyberaccess.data_classes.SQLServer;
import com.dormerex.cyberaccess.nfc.ProcessNfcCommunication;
import com.dormerex.standalone.Tools;
import com.dormerex.standalone.Util;
import com.dormerex.standalone.crypto.Aes256;
import com.dormerex.standalone.crypto.CryptoMsg;
import com.dormerex.standalone.generated.KnobAdjustClock;
import com.dormerex.standalone.generated.KnobBasicInfo;
import com.dormerex.standalone.generated.LCDateTime;
import com.dormerex.standalone.generated.LockInfo;
import com.dormerex.standalone.generated.PhoneOpenReq;
import com.dormerex.standalone.struct_code_gen.LittleEndian;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcLockCommands {
    private final NfcCyberLockComm lockCommunication;
    private final NfcSmartPacketSender smartSender;
    private final ProcessNfcCommunication nfcCommunication;
    String accountName;
    String serverURL;
    String issuedTo;
    /**
     * Starts from the compact info flags. Any clock adjustment clears it, which makes openLock
     * send the time again before it fetches a challenge.
     */
    private boolean sentTimeToLock;
    ServerData server;
    private CellnodeWebService webService;
    /**
     * Latest compact info read from the lock. canAdjustClockDrift, correctClockServer and
     * sendReportToServer all read it, so it must be set before any of them runs.
     */
    private CompactInfo compactInfo;

    public NfcLockCommands(NfcCyberLockComm lockCommunication, ProcessNfcCommunication nfcCommunication) {
        this.lockCommunication = lockCommunication;
        this.nfcCommunication = nfcCommunication;
        // The sender and these commands share one NfcCyberLockComm, so every packet goes over the
        // same tag connection.
        smartSender = new NfcSmartPacketSender(lockCommunication);
    }

    /**
     * Checks run in a fixed order, and each failure shows a message and returns. Failures before
     * the compact info is read send no server report, because sendReportToServer needs both
     * compactInfo and webService.
     */
    public void openLock() throws IOException, JSONException {
        accountName = lockCommunication.lockData.account;
        serverURL = lockCommunication.lockData.server;
        issuedTo = lockCommunication.lockData.user;
        String CAWID = nfcCommunication.getCommID();
        server = nfcCommunication.getServerData(serverURL, accountName, issuedTo);
        if (server == null) {
            nfcCommunication.showNfcMessage(I18N._T(R.string.could_not_find_server));
            return;
        }
        // Must exist before any report or clock correction, since both use it.
        webService = new CellnodeWebService(accountName, serverURL, CAWID);
        ArrayList<ScheduleData> scheduleData = nfcCommunication.getSchedule(server, lockCommunication.lockData);
        if (scheduleData == null) {
            nfcCommunication.showNfcMessage(I18N._T(R.string.could_not_find_lock_schedule));
            return;
        }

        ArrayList<HolidayData> holidayList = nfcCommunication.getHolidays(server);
        // A null time ends the attempt as expired, without a report.
        LocalDateTime now = nfcCommunication.getAccurateDateTime(serverURL, accountName, issuedTo);
        if (now == null) {
            nfcCommunication.showNfcMessage(I18N._T(R.string.access_expired));
            return;
        }

        // Computed before talking to the lock but acted on only after the unprogrammed check. An
        // unprogrammed lock therefore reports 302 even when the time is outside the schedule.
        boolean isInSchedule = WorkerThread.isInSchedule(scheduleData, holidayList, now);
        compactInfo = this.getCompactInfo();
        // flag 0x10: time already sent to the lock, flag 0x08: challenge already active
        sentTimeToLock = (compactInfo.flags & CompactInfoFlags.cpiFlagAlreadySentTimeToLock) != 0;
        boolean hasChallenge = (compactInfo.flags & CompactInfoFlags.cpiFlagChallengeIncluded) != 0;
        try {
            // A primary key ID of 0 is treated as an unprogrammed lock.
            if (compactInfo.encKeyIDPrimary == 0) {
                sendReportToServer(302, -1);
                nfcCommunication.showNfcMessage(I18N._T(R.string.lock_unprogrammed));
                return;
            }

            if (!isInSchedule) {
                sendReportToServer(303, -1);
                nfcCommunication.showNfcMessage(I18N._T(R.string.lock_out_of_schedule));
                return;
            }

            // sendReportToServer builds lockSerial the same way, so the local lookup and the
            // reports use the same serial string.
            String serialStr = "L" + Util.bytes2hex(compactInfo.knobSerial, false, 3, 4);
            LockData lockData = nfcCommunication.getLockData(serialStr);
            if (lockData == null) {
                nfcCommunication.showNfcMessage(I18N._T(R.string.could_not_find_lock));
                return;
            }

            // A missing or past cache expiration refuses access as expired, with no report.
            if (lockData.cacheExpiration == null) {
                nfcCommunication.showNfcMessage(I18N._T(R.string.access_expired));
                return;
            }
            if (!WorkerThread.isValidCache(lockData.cacheExpiration, now)) {
                nfcCommunication.showNfcMessage(I18N._T(R.string.access_expired));
                return;
            }

            long timeNow;
            long timeLock;
            // correct clock if they are off
            long utcTime = now.toEpochSecond(ZoneOffset.UTC);
            // The phone time is read as UTC, and the lock fields below are read as UTC too, so the
            // drift is a plain difference of epoch seconds.
            timeNow = utcTime;
            DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("yyyy-M-d'T'H:m:s");
            // The year is added as a number before the string is joined, because + is evaluated
            // left to right; yearsSince96 28 gives 2024. The single-letter pattern accepts
            // unpadded fields. A lock date that cannot exist makes parse throw
            // DateTimeParseException, and none of the catches here handle it.
            LocalDateTime date = LocalDateTime.parse(compactInfo.clock.yearsSince96 + 1996 + "-" + compactInfo.clock.mon + "-" + compactInfo.clock.day + "T" + compactInfo.clock.hour + ":" + compactInfo.clock.min + ":" + compactInfo.clock.sec, formatter2);
            timeLock = date.toEpochSecond(ZoneOffset.UTC);
            // Positive drift means the lock clock is behind. A phone time of 12:00:10 against a
            // lock time of 12:00:00 gives 10.
            long driftSeconds = timeNow - timeLock;
            DateTimeFormatter formatter1 = DateTimeFormatter.ofPattern("yyyy-M-d'T'H:m:s");
            // The ratchet date is built at midnight, and only its date part is compared.
            LocalDateTime nextTime = LocalDateTime.parse((compactInfo.ratchetYearsSince96 + 1996) + "-" + compactInfo.ratchetMonth + "-" + compactInfo.ratchetDay + "T" + "0:0:0", formatter1);
            // If the lock's ratchet date is later than today, the clock is corrected through the
            // server rather than on the lock.
            if (nextTime.toLocalDate().isAfter(now.toLocalDate())) {
                correctClockServer();
            } else {
                // With a stopped clock, a lock ahead of the phone (negative drift) goes through
                // the server. Otherwise the clock is set directly to the phone's time.
                if (compactInfo.clock.stopped) {
                    if (driftSeconds < 0) {
                        correctClockServer();
                    } else {
                        KnobAdjustClock knobAdjustClock = new KnobAdjustClock();
                        // The event data is 14 bytes. The first 5 come from the lock GUID,
                        // server.id follows as a 4-byte little-endian int at offset 5, and the
                        // last 5 stay zero; server.id 258 gives 02 01 00 00. The GUID hex must
                        // decode to at least 5 bytes and server.id must parse as an int, or
                        // arraycopy and parseInt throw. The blocks below build the same layout.
                        byte[] eventData = new byte[14];
                        System.arraycopy(Tools.HexStringToBytes(lockData.guid), 0, eventData, 0, 5);
                        int caw = Integer.parseInt(server.id);
                        ByteBuffer ba = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
                        ba.order(ByteOrder.LITTLE_ENDIAN);
                        ba.putInt(caw);
                        byte[] bytes = ba.array();
                        System.arraycopy(bytes, 0, eventData, 5, 4);
                        knobAdjustClock.eventData = eventData;
                        LCDateTime lcDateTime = new LCDateTime();
                        // The stopped flag and pad byte are copied from the lock's own reading;
                        // only the date and time fields take the phone's values.
                        lcDateTime.stopped = compactInfo.clock.stopped;
                        lcDateTime.pad = compactInfo.clock.pad;
                        lcDateTime.mon = now.getMonthValue();
                        lcDateTime.day = now.getDayOfMonth();
                        lcDateTime.hour = now.getHour();
                        lcDateTime.min = now.getMinute();
                        lcDateTime.sec = now.getSecond();
                        lcDateTime.yearsSince96 = now.getYear() - 1996;
                        knobAdjustClock.clock = lcDateTime;
                        adjustKnobClock(knobAdjustClock);
                    }
                } else if (Math.abs(driftSeconds) > 5) {
                    // A drift of up to 900 seconds is corrected on the lock itself when its flags
                    // allow it. A larger drift, or a lock without that flag, goes through the
                    // server. For example, a drift of -600 sends driftCorrectionSec -600, and a
                    // drift of 1200 calls correctClockServer.
                    if ((Math.abs(driftSeconds) <= 900) && canAdjustClockDrift()) {
                        KnobAdjustClock knobAdjustClock = new KnobAdjustClock();
                        byte[] eventData = new byte[14];
                        System.arraycopy(Tools.HexStringToBytes(lockData.guid), 0, eventData, 0, 5);
                        int caw = Integer.parseInt(server.id);
                        ByteBuffer ba = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
                        ba.order(ByteOrder.LITTLE_ENDIAN);
                        ba.putInt(caw);
                        byte[] bytes = ba.array();
                        System.arraycopy(bytes, 0, eventData, 5, 4);
                        knobAdjustClock.eventData = eventData;
                        // The cast keeps the value because its magnitude is at most 900 here.
                        knobAdjustClock.driftCorrectionSec = (int) driftSeconds;
                        adjustKnobClock(knobAdjustClock);
                    } else {
                        correctClockServer();
                    }
                }
            }

            boolean foundKey = false;
            long hashedID = 0;
            String aesKey = "";
            // Only the primary key ID is checked: lockData.id must be "I" followed by that ID, so
            // 42 must match "I42". On a mismatch it reports 305.
            if (lockData.id.equals("I" + compactInfo.encKeyIDPrimary)) {
                aesKey = lockData.key;
                hashedID = compactInfo.encKeyIDPrimary;
                foundKey = true;
            }
            if (!foundKey) {
                sendReportToServer(305, -1);
                nfcCommunication.showNfcMessage(I18N._T(R.string.auth_code_mismatch));
                return;
            }

            try {
                // This check runs after the clock work, so the lock clock may already have been
                // changed when access is refused here.
                if (!WorkerThread.authInSchedule(lockData.start, lockData.end, now)) {
                    sendReportToServer(304, -1);
                    nfcCommunication.showNfcMessage(I18N._T(R.string.access_expired));
                    return;
                }

                PhoneOpenReq phoneOpenReq = new PhoneOpenReq();

                byte[] eventData = new byte[14];
                System.arraycopy(Tools.HexStringToBytes(lockData.guid), 0, eventData, 0, 5);
                int caw = Integer.parseInt(server.id);
                ByteBuffer ba = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
                ba.order(ByteOrder.LITTLE_ENDIAN);
                ba.putInt(caw);
                byte[] bytes = ba.array();
                System.arraycopy(bytes, 0, eventData, 5, 4);
                phoneOpenReq.eventData = eventData;
                // start and end are JSON arrays of year, month, day and hour. [2024,5,1,8] becomes
                // startYearSince96 28, month 5, day 1, hour 8. A missing element makes getInt
                // throw JSONException, which openLock passes on to its caller.
                JSONArray startArr = new JSONArray(lockData.start);
                phoneOpenReq.range.startYearSince96 = startArr.getInt(0) - 1996;
                phoneOpenReq.range.startMon = startArr.getInt(1);
                phoneOpenReq.range.startDay = startArr.getInt(2);
                phoneOpenReq.range.startHour = startArr.getInt(3);
                JSONArray endArr = new JSONArray(lockData.end);
                phoneOpenReq.range.endYearSince96 = endArr.getInt(0) - 1996;
                phoneOpenReq.range.endMon = endArr.getInt(1);
                phoneOpenReq.range.endDay = endArr.getInt(2);
                phoneOpenReq.range.endHour = endArr.getInt(3);
                // The time must be sent before the challenge is fetched. Any earlier clock
                // adjustment cleared sentTimeToLock, so after a correction the time is sent and a
                // new challenge is fetched.
                if (!sentTimeToLock) {
                    knobSendTimeToLock();
                    // sending the time invalidates the active challenge
                    hasChallenge = false;
                }

                // With no active challenge, a new one replaces compactInfo.challenge; otherwise
                // the challenge read with the compact info is reused.
                if (!hasChallenge) {
                    compactInfo.challenge = getChallenge();
                }
                phoneOpenReq.flags = LCOpenFlags.LCOF_AsyncUnlock;
                // hashedID is the primary key ID from the compact info, and aesKey is the lock's
                // key as hex.
                byte[] cyberlockRequest = CryptoMsg.createMsg(new Aes256(Tools.HexStringToBytes(aesKey)), phoneOpenReq.ToBytes(), 6, hashedID, compactInfo.challenge);

                try {
                    // The 301 report and the opened message happen only if phoneOpen returns
                    // normally.
                    phoneOpen(cyberlockRequest);
                    sendReportToServer(301, -1);
                    SupportLog.log("NFC lock open request complete");
                    nfcCommunication.completionVibration();
                    nfcCommunication.showNfcMessage(I18N._T(R.string.lock_opened, lockCommunication.lockData.publicName));
                }
                finally {
                    // Runs whether or not the open succeeded. The pad byte and battMvHigh8bits
                    // fill bytes 0 and 1 of a 16-bit value read by uint16_from_LE, which is
                    // divided by 1000 and compared with 2.6. A value of 2599 gives 2.599 and shows
                    // the warning; 2600 does not.
                    byte[] battLevel = new byte[2];
                    LittleEndian.writeUInt8(compactInfo.clock.pad, battLevel, 0);
                    LittleEndian.writeUInt8(compactInfo.battMvHigh8bits, battLevel, 1);
                    float battery = Util.uint16_from_LE(battLevel) / 1000.0f;
                    if (battery < 2.6) {
                        nfcCommunication.showLowBatteryWarning();
                    }
                }
                // Cleared only after a successful open, since an exception skips past this line.
                MainActivity.lastDoorOpened = "";
            } catch (BleDisconnectedEx e) {
                nfcCommunication.showNfcMessage(I18N._T(R.string.lock_disconnect));
            }
        } catch (ScriptPacketLCEx p) {
            sendReportToServer(308, p.keyErrorCode);
            nfcCommunication.showNfcMessage(p.msg);
        }
    }

    /**
     * Reads the stored compactInfo, so the result of getCompactInfo must be stored in that field
     * first.
     */
    public boolean canAdjustClockDrift() {
        return (compactInfo.flags & CompactInfoFlags.cpiFlagCanAdjustDrift) != 0;
    }

    /**
     * Sends an empty-payload packet and decodes the response payload from offset 0; the other
     * query helpers below follow the same pattern.
     */
    public CompactInfo getCompactInfo() throws IOException {
        NfcSmartPacket request = new NfcSmartPacket(NfcSmartPacketType.SPT_GetCompactInfo, new byte[0]);
        NfcSmartPacket response = smartSender.sendSmartPacket(request);
        return CompactInfo.FromBytes(response.payload, 0);
    }

    public KnobBasicInfo getKnobBasicInfo() throws IOException {
        NfcSmartPacket request = new NfcSmartPacket(NfcSmartPacketType.SPT_GetBasicInfo, new byte[0]);
        NfcSmartPacket response = smartSender.sendSmartPacket(request);
        return KnobBasicInfo.FromBytes(response.payload, 0);
    }

    public LockInfo getLockBasicInfo() throws IOException {
        NfcSmartPacket request = new NfcSmartPacket(57857, new byte[0]);
        NfcSmartPacket response = smartSender.sendSmartPacket(request);
        return LockInfo.FromBytes(response.payload, 0);
    }

    private void adjustKnobClock(KnobAdjustClock adjustClock) throws IOException {
        NfcSmartPacket request = new NfcSmartPacket(NfcSmartPacketType.SPT_AdjustKnobClock, adjustClock.ToBytes());
        smartSender.sendSmartPacket(request);
        // Clearing the flag makes openLock send the time again and fetch a new challenge before it
        // opens the lock.
        sentTimeToLock = false;
    }

    private void setKnobClock(byte[] adjustPayload) throws IOException {
        NfcSmartPacket request = new NfcSmartPacket(NfcSmartPacketType.SPT_SetKnobClock, adjustPayload);
        smartSender.sendSmartPacket(request);
     }

    public void knobSendTimeToLock() throws IOException {
        NfcSmartPacket request = new NfcSmartPacket(NfcSmartPacketType.SPT_SendTimeToLock, new byte[0]);
        smartSender.sendSmartPacket(request);
    }

    public byte[] getChallenge() throws IOException {
        NfcSmartPacket request = new NfcSmartPacket(57858, new byte[0]);
        NfcSmartPacket response = smartSender.sendSmartPacket(request);
        return response.payload;
    }

    public void phoneOpen(byte[] payload) throws IOException {
        NfcSmartPacket request = new NfcSmartPacket(57862, payload);
        smartSender.sendSmartPacket(request);
    }

    /**
     * After authenticating, it reads a fresh challenge and both info blocks from the lock, has the
     * server build the clock payload from them, and writes that payload to the knob. An
     * unprogrammed lock or a failed authentication only logs, and the clock is left as it is.
     */
    private void correctClockServer() throws IOException {
        if (compactInfo.encKeyIDPrimary == 0) {
            SupportLog.log("Lock is not programmed, clock cannot be adjusted");
        } else {
            // the server connection is needed below to get the clock setting for the lock

            try {
                webService.checkAuth(server, nfcCommunication.context, nfcCommunication.appSettings);
            } catch (ServerHttpEx e) {
                SupportLog.log("Failed to connect to server");
                SupportLog.log("cannot correct drift, cannot connect to server");
                return;
            }

            // This nonce goes only to the server. hasChallenge in openLock is not changed here,
            // but clearing sentTimeToLock below still leads openLock to fetch a new challenge.
            byte[] nonce = getChallenge();
            KnobBasicInfo basicInfo = getKnobBasicInfo();
            LockInfo lockBasicInfo = getLockBasicInfo();
            byte[] clockAdjust = webService.setKnobClock(basicInfo.ToBytes(), lockBasicInfo.ToBytes(), nonce);
            setKnobClock(clockAdjust);
            sentTimeToLock = false;
        }
    }

    /**
     * Builds one event as JSON and sends it, or queues it locally when the server cannot be
     * authenticated. Authentication, send, database and JSON errors are logged or shown rather
     * than thrown.
     */
    private void sendReportToServer(int type, int lcError) {
        boolean isConnected = true;
        try {
            webService.checkAuth(this.server, this.nfcCommunication.context, this.nfcCommunication.appSettings);
        } catch (ServerHttpEx e) {
            SupportLog.log("Failed to connect to server");
            isConnected = false;
        }

        JSONObject eventData = new JSONObject();
        try {
            eventData.put("type", type);
            JSONArray timeArr = new JSONArray();
            // The device's UTC clock is the fallback, used when the server clock (when connected)
            // or getAccurateDateTime (when not) returns null.
            LocalDateTime now = LocalDateTime.now(ZoneId.of("UTC"));
            LocalDateTime serverNow = null;
            if (isConnected) {
                serverNow = webService.getServerClock();
            } else {
                serverNow = nfcCommunication.getAccurateDateTime(serverURL, accountName, issuedTo);
            }

            if (serverNow != null) {
                now = serverNow;
            }
            timeArr.put(now.getYear());
            timeArr.put(now.getMonthValue());
            timeArr.put(now.getDayOfMonth());
            timeArr.put(now.getHour());
            timeArr.put(now.getMinute());
            timeArr.put(now.getSecond());
            eventData.put("time", timeArr);
            eventData.put("lockSerial", "L" + Util.bytes2hex(compactInfo.knobSerial, false,3,4));
            byte[] battLevel = new byte[2];
            LittleEndian.writeUInt8(compactInfo.clock.pad, battLevel, 0);
            LittleEndian.writeUInt8(compactInfo.battMvHigh8bits, battLevel, 1);
            // lockBattery is the raw 16-bit value, not the volts openLock computes; it sends 2600
            // rather than 2.6.
            eventData.put("lockBattery", Util.uint16_from_LE(battLevel));
            // Only 308 events carry LCError; every other caller passes -1, which is ignored.
            if (type == 308) {
                eventData.put("LCError", lcError);
            }

            SupportLog.log("Sending event to server");
            // The event is wrapped as a one-element JSON array.
            final String eventDataArr = "[" + eventData + "]";
            if (isConnected) {
                try {
                    // A failed send is shown to the user, but the event is not queued.
                    webService.sendLockServerReport(eventDataArr);
                } catch (Exception e) {
                    nfcCommunication.showNfcMessage(I18N._T(R.string.send_events_server_failure, e.getMessage()));
                }
            } else {
                SupportLog.log("Could not connect to server to send events");
                // Offline events are appended to the server record's events string, each array
                // followed by a semicolon, so two queued events give "[{...}];[{...}];". The
                // database is closed by try-with-resources.
                try (SQLServer db = new SQLServer(this.nfcCommunication.context)) {
                    CawData cawData = db.getServer(serverURL, accountName, issuedTo, this.nfcCommunication.context);
                    cawData.events = cawData.events + eventDataArr + ";";
                    db.updateServer(cawData, this.nfcCommunication.context);
                } catch (SQLiteException sqlEx) {
                    SupportLog.log("Could not get CAW Server: " + sqlEx.getMessage());
                }
            }
        } catch (JSONException e) {
            SupportLog.log("Could not send event to server: " + e.getMessage());
        }
    }
}
