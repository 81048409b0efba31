/*
 * Gives the NFC classes one place to reach stored data, build signed reply packets and report to
 * the user. Lookups go to KeyValuePrefs or to SQLite helper classes that are opened and closed on
 * each call. Database failures are logged, shown as a toast and returned as null.
 * getAccurateDateTime estimates the current time from the last server sync. The two respond
 * methods lay out a 68-byte body and sign it with HMAC-SHA256, and makePacket advances lastSeqNum,
 * which verifySequenceNumber later compares against a reply.
 */
package com.dormerex.cyberaccess.nfc;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.HolidayData;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.LockData;
import com.dormerex.common.data_classes.SQLHolidays;
import com.dormerex.common.data_classes.SQLItems;
import com.dormerex.common.data_classes.SQLSchedules;
import com.dormerex.common.data_classes.ScheduleData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.data_classes.SQLServer;
import com.dormerex.standalone.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ProcessNfcCommunication{
    public final KeyValuePrefs appSettings;
    public final Context context;

    /**
     * Toasts are posted here, so the message methods can be called from a thread other than the
     * one the handler runs on.
     */
    public final Handler handler;

    /**
     * Seeded from the low eight bits of the clock, so runs start at varying values. makePacket
     * increments it, wrapping from 127 to -128, and verifySequenceNumber compares replies with it.
     */
    private byte lastSeqNum = (byte)System.currentTimeMillis();

    public ProcessNfcCommunication(Context context,Handler h, KeyValuePrefs settings) {
        appSettings = settings;
        lastSeqNum = (byte)System.currentTimeMillis();
        this.context = context;
        handler = h;
    }

    public String getCommID(){
        return appSettings.getCommunicatorSerial();
    }

    public ItemData getItemData(String id){
        // try-with-resources closes the database helper on every return, including when getItem
        // throws.
        try (SQLItems nfcItems = new SQLItems(context)) {
            return nfcItems.getItem(id, context);
        }
    }

    public LockData getLockData(String mac){
        return appSettings.getLockData(context, mac);
    }

    public ServerData getServerData(String address, String account, String issuedName){
        return appSettings.getCurrentServer(address, account, issuedName, context);

    }

    public ServerData getSpecificServer(ItemData door) {
        return appSettings.getSpecificServer(door, context);
    }

    public ArrayList<ScheduleData> getSchedule(ServerData server, ItemData door) throws JSONException{
        // Doors can have multiple schedules
        JSONArray ScheduleIDs = new JSONArray(door.schedule);
        ArrayList<ScheduleData> schedule;
        try (SQLSchedules schedules = new SQLSchedules(context)) {
            schedule = schedules.getSchedule(ScheduleIDs,
                    door.type,
                    server.address,
                    server.accountName,
                    context);
        } catch (SQLiteException e) {
            SupportLog.log("Could not get schedules: " + e.getMessage());
            showNfcMessage(I18N._T(R.string.schedule_not_found));
            return null;
        }
        return schedule;
    }

    public ArrayList<HolidayData> getHolidays(ServerData server){
        ArrayList<HolidayData> holidays;
        try (SQLHolidays sqlHolidays = new SQLHolidays(context)) {
            holidays = sqlHolidays.getHolidays(context, server.address, server.accountName);
        } catch (SQLiteException e) {
            SupportLog.log("Could not get holidays: " + e.getMessage());
            showNfcMessage(I18N._T(R.string.holidays_not_found));
            return null;
        }
        return holidays;
    }

    /**
     * Estimates current UTC as the stored sync wall time plus the monotonic time elapsed since
     * that sync. For example, a stored 10:00:00 plus 90 minutes elapsed gives 11:30:00. Returns
     * null if the phone rebooted since the sync, the stored time fails both formats or the
     * database fails.
     */
    public LocalDateTime getAccurateDateTime(String address, String accountName, String issuedName) {
        try (SQLServer server_database = new SQLServer(context)) {
            CawData current_server = server_database.getServer(address, accountName, issuedName, context);
            // Used only for the log line below; it does not limit the returned time.
            int cache_expiration = current_server.cacheExpiration;
            long last_sync = current_server.last_sync_mono;
            long current_time = SystemClock.elapsedRealtimeNanos();
            // Tm is in nanoseconds on the monotonic clock, so changes to the wall clock do not
            // affect it.
            long Tm = current_time-last_sync;
            if (Tm < 0) {
                return null;
            }

            // Example: a Tm of 5,400,000,000,000 ns is 5400 seconds, which logs as 90 minutes.
            SupportLog.log("It has been " + (int)(Tm/1000000000/60) + " minutes since a server sync");
            SupportLog.log("Server set to expire " + cache_expiration + " hours after server sync");

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            try {
                LocalDateTime last_sync_date = LocalDateTime.parse(current_server.last_sync, formatter).plusNanos(Tm);
                LocalDateTime utc_device_time = OffsetDateTime.now(ZoneOffset.UTC).toLocalDateTime();
                Duration duration = Duration.between(last_sync_date, utc_device_time);
                long diff_seconds = duration.getSeconds();
                // Drift of more than one minute either way is only logged; the estimate is still
                // returned, not the device clock.
                if (diff_seconds > 60 || diff_seconds < -60) {
                    SupportLog.log("WARNING: time between the stored time and the device time differs by " + diff_seconds + " seconds. Out of schedule errors might occur");
                }
                return last_sync_date;
            } catch (DateTimeParseException e) {
                SupportLog.log("Could not parse stored date: " + e.getMessage());
                // Falls back to a stored value with minutes but no seconds; the remaining steps
                // repeat those above.
                formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
                try {
                    LocalDateTime last_sync_date = LocalDateTime.parse(current_server.last_sync, formatter).plusNanos(Tm);
                    LocalDateTime utc_device_time = OffsetDateTime.now(ZoneOffset.UTC).toLocalDateTime();
                    Duration duration = Duration.between(last_sync_date, utc_device_time);
                    long diff_seconds = duration.getSeconds();
                    if (diff_seconds > 60 || diff_seconds < -60) {
                        SupportLog.log("WARNING: time between the stored time and the device time differs by " + diff_seconds + " seconds. Out of schedule errors might occur");
                    }
                    return last_sync_date;
                } catch (DateTimeParseException e2) {
                    SupportLog.log("Could not parse stored date with alternate format: " + e2.getMessage());
                    return null;
                }
            }
        } catch (SQLiteException e) {
            SupportLog.log("Could not get CAW Server: " + e.getMessage());
            showNfcMessage(I18N._T(R.string.sql_error_database));
            return null;
        }
    }

    /**
     * Every call advances lastSeqNum, including the HCE form, which does not write it. The framed
     * form is size plus 2 bytes, with the command code at 0, the sequence at 1 and the payload
     * from 2. The HCE form is size bytes with the payload from 0. A payload longer than size
     * throws IndexOutOfBoundsException; a shorter one leaves the rest zero.
     */
    public byte[] makePacket(NfcCmdCode cmd, byte[] payload, int size, boolean hce) {
        lastSeqNum++;
        if(hce){
            byte[] buf = new byte[size];
            System.arraycopy(payload, 0, buf, 0, payload.length);
            return buf;
        }
        else {
            byte[] buf = new byte[size + 2];
            buf[0] = cmd.code;
            buf[1] = lastSeqNum;
            System.arraycopy(payload, 0, buf, 2, payload.length);
            return buf;
        }
    }

    /**
     * Builds a 70-byte framed packet: code at 0, sequence at 1, MAC at 2..17, device ID at 18..21
     * and bytes 1, 78, 0, 0 at 22..25. Next come the server ID at 26..29 and the door number at
     * 30..33, both little-endian, then the serial from 34 on. The MAC overwrites the challenge
     * that makePacket copied to 2..17.
     */
    public byte[] makeRespondToPacket(byte[] commid, byte[] challenge, ServerData server, String id, String door_id)
    {
        int _size = 68;
        int _mac_len = 16;
        int _mac_offset = 2;
        int _payload_uint16_LE_1_offset = _mac_offset + _mac_len;
        int _payload_offset = _payload_uint16_LE_1_offset;
        int _payload_size_offset = _payload_uint16_LE_1_offset + 4;
        int _command_id_offset = _payload_size_offset + 1;
        int _level_offset = _payload_size_offset + 2;
        int _inters_bytes_offset = _payload_size_offset + 3;
        int _door_uint32_0_offset = _payload_size_offset + 4;
        int _door_uint32_1_offset = _payload_size_offset + 8;
        int _door_uint32_1_size = 4;
        int _comm_uint8_array_offset = _payload_size_offset + 12;
        int _payload_len = _size - _mac_len;

        byte[] buf = makePacket(NfcCmdCode.PaRespondChallenge, challenge, _size, false);

        System.arraycopy(commid, 0, buf, _payload_offset, commid.length);
        byte[] fieldBytes = new byte[] {1};
        System.arraycopy(fieldBytes, 0, buf, _payload_size_offset, fieldBytes.length);
        fieldBytes = new byte[] {78};
        System.arraycopy(fieldBytes, 0, buf, _command_id_offset, fieldBytes.length);
        fieldBytes = new byte[] {0};
        System.arraycopy(fieldBytes, 0, buf, _level_offset, fieldBytes.length);
        fieldBytes = new byte[] {0};
        System.arraycopy(fieldBytes, 0, buf, _inters_bytes_offset, fieldBytes.length);
        // server.id must be decimal and door_id hexadecimal, or a NumberFormatException ends the
        // call. A door number above 32 bits loses its high bits in the int cast.
        int serverId = Integer.parseInt(server.id);
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(serverId);
        fieldBytes = bb.array();
        System.arraycopy(fieldBytes, 0, buf, _door_uint32_0_offset, fieldBytes.length);
        long doorNumber = Long.parseLong(door_id, 16);
        fieldBytes = new byte[_door_uint32_1_size];
        Util.uint32_to_LE((int)doorNumber, fieldBytes, 0);
        System.arraycopy(fieldBytes, 0, buf, _door_uint32_1_offset, fieldBytes.length);

        byte[] StrB = id.getBytes(StandardCharsets.UTF_8);
        // Leaves 36 bytes for the serial; a longer UTF-8 encoding throws, and a shorter one leaves
        // the rest zero.
        System.arraycopy(StrB, 0, buf, _comm_uint8_array_offset, StrB.length);

        byte[] Payload = new byte[_payload_len];
        // The signed body is bytes 18..69, 52 bytes, since buf.length minus 18 equals
        // _payload_len.
        System.arraycopy(buf, _payload_offset , Payload, 0, buf.length-_payload_offset);

        byte[] challenge_payload_buf = new byte[challenge.length + Payload.length];
        System.arraycopy(challenge, 0, challenge_payload_buf, 0, challenge.length);
        System.arraycopy(Payload, 0, challenge_payload_buf, challenge.length, Payload.length);
        // HMAC-SHA256 is keyed with server.ch over the 16-byte challenge followed by the 52-byte
        // body, 68 bytes in all. The first 16 bytes of the digest become the MAC.
        byte[] digest = Util.hmac_sha256(server.ch, challenge_payload_buf);

        byte[] Mac = new byte[_mac_len];
        System.arraycopy(digest, 0, Mac, 0, _mac_len);
        System.arraycopy(Mac, 0, buf, _mac_offset, Mac.length);

        return buf;
    }

    /**
     * Lays out the same fields without the two header bytes, so each sits two bytes lower in a
     * 68-byte buffer. That puts the MAC at 0..15, the device ID at 16..19, bytes 1, 0x48, 0, 0 at
     * 20..23, the server ID at 24..27, the door number at 28..31 and the serial from 32. The
     * serial comes from settings, and the byte at 21 differs from the framed form's 78.
     */
    public byte[] makeRespondToPacketHCE(byte[] commid, byte[] challenge, ServerData server, String door_id)
    {
        String id = appSettings.getCommunicatorSerial();
        int _size = 68;
        int _mac_len = 16;
        int _mac_offset = 0;
        int _payload_uint16_LE_1_offset = _mac_offset + _mac_len;
        int _payload_offset = _payload_uint16_LE_1_offset ;
        int _payload_size_offset = _payload_uint16_LE_1_offset + 4;
        int _command_id_offset = _payload_size_offset + 1;
        int _level_offset = _payload_size_offset + 2;
        int _inters_bytes_offset = _payload_size_offset + 3;
        int _door_uint32_0_offset = _payload_size_offset + 4;
        int _door_uint32_1_offset = _payload_size_offset + 8;
        int _door_uint32_1_size = 4;
        int _comm_uint8_array_offset = _payload_size_offset + 12;

        byte[] buf = makePacket(NfcCmdCode.PaRespondChallenge, challenge, _size, true);

        System.arraycopy(commid, 0, buf, _payload_offset, commid.length);
        byte[] fieldBytes = new byte[] {1};
        System.arraycopy(fieldBytes, 0, buf, _payload_size_offset, fieldBytes.length);
        fieldBytes = new byte[] {0x48};
        System.arraycopy(fieldBytes, 0, buf, _command_id_offset, fieldBytes.length);
        fieldBytes = new byte[] {0};
        System.arraycopy(fieldBytes, 0, buf, _level_offset, fieldBytes.length);
        fieldBytes = new byte[] {0};
        System.arraycopy(fieldBytes, 0, buf, _inters_bytes_offset, fieldBytes.length);
        int serverId = Integer.parseInt(server.id);
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(serverId);
        fieldBytes = bb.array();
        System.arraycopy(fieldBytes, 0, buf, _door_uint32_0_offset, fieldBytes.length);
        long doorNumber = Long.parseLong(door_id, 16);
        fieldBytes = new byte[_door_uint32_1_size];
        Util.uint32_to_LE((int)doorNumber, fieldBytes, 0);
        System.arraycopy(fieldBytes, 0, buf, _door_uint32_1_offset, fieldBytes.length);

        byte[] StrB = id.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(StrB, 0, buf, _comm_uint8_array_offset, StrB.length);

        // Signs bytes 16..67, the same 52-byte span that starts at the device ID in the framed
        // form.
        byte[] Payload = new byte[52];
        System.arraycopy(buf, _payload_offset , Payload, 0, 52);

        byte[] challenge_payload_buf = new byte[challenge.length + Payload.length];
        System.arraycopy(challenge, 0, challenge_payload_buf, 0, challenge.length);
        System.arraycopy(Payload, 0, challenge_payload_buf, challenge.length, Payload.length);
        byte[] digest = Util.hmac_sha256(server.ch, challenge_payload_buf);

        byte[] Mac = new byte[_mac_len];
        System.arraycopy(digest, 0, Mac, 0, _mac_len);
        System.arraycopy(Mac, 0, buf, _mac_offset, Mac.length);

        return buf;
    }

    /**
     * Compares against the value from the most recent makePacket call, so building another packet
     * before the reply is checked makes this fail. Example: a lastSeqNum of -56 is reported as
     * sent 200.
     */
    public void verifySequenceNumber(byte seqNum, String cmdName) throws IOException {
        if(seqNum != lastSeqNum)
            throw new IOException(cmdName + ": response seqNum mismatch " +
                    "(sent " + (lastSeqNum & 0xff) + ", received " + (seqNum & 0xff) + ")");
    }

    public void completionVibration()
    {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // One 500 ms pulse at the device's default strength.
        v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    public void showNfcMessage(String message)
    {
        // Logged at once on the calling thread; the toast appears when the handler runs the posted
        // task.
        SupportLog.log(message);
        handler.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    public void showNfcMessageShort(String message)
    {
        SupportLog.log(message);
        handler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public void showLowBatteryWarning()
    {
        SupportLog.log("Low battery for NFC lock");
        handler.post(() -> Toast.makeText(context,
                I18N._T(R.string.battery_low),
                Toast.LENGTH_LONG).show());
    }
}
