/*
 * A worker thread that takes NFC tags handed over from another thread, one at a time. It reads
 * each tag's cached NDEF message and starts either a door-opening exchange over the Ndef
 * connection or a lock-opening exchange over NfcV. On the lock path, depending on the server
 * record's flags, it may first ask the user through a dialog on the UI Handler to create a new PIN
 * or enter the current one. It then reports the PIN outcome to the server, or queues the report in
 * the database when the server cannot be reached. One pending-job slot, guarded by this object's
 * monitor, links processNfcTagAsync, waitForJob and waitFreshTag, and sentDigits carries dialog
 * input from the UI thread back to this thread.
 */
package com.dormerex.cyberaccess.nfc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;

import com.dormerex.common.SupportLog;
import com.dormerex.common.data_classes.CawData;
import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.data_classes.ServerData;
import com.dormerex.common.exceptions.CancelException;
import com.dormerex.common.exceptions.ServerHttpEx;
import com.dormerex.common.exceptions.ShowErrorEx;
import com.dormerex.common.should_not_need_edit.I18N;
import com.dormerex.cyberaccess.CellnodeWebService;
import com.dormerex.cyberaccess.R;
import com.dormerex.cyberaccess.data_classes.SQLServer;
import com.dormerex.cyberaccess.nfc.nfc_cyberlock.NfcCyberLockComm;
import com.dormerex.cyberaccess.nfc.nfc_cyberlock.NfcFreshTagWaiter;
import com.dormerex.cyberaccess.nfc.nfc_cyberlock.NfcLockCommands;
import com.dormerex.standalone.Util;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is also the NfcFreshTagWaiter handed to NfcCyberLockComm, so lock communication can
 * block on the same job slot to receive the next tag passed in.
 */
public class DormerexNfcThread extends Thread implements NfcFreshTagWaiter {

    private final ProcessNfcCommunication communication;
    /**
     * This is volatile because the dialog button callbacks write it on the UI thread while
     * promptForPIN polls it here. Null means no answer yet, and "CANCEL" marks the cancel button.
     */
    public volatile String sentDigits = null;
    /**
     * Set by each processReceived method from the hex form of part of the initial record's
     * payload.
     */
    private String itemName;

    public DormerexNfcThread(ProcessNfcCommunication communication)
    {
        this.communication = communication;
        // Seeded from the low 8 bits of the clock: a millisecond value ending in 0x1A3 gives 0xA3.
        lastSeqNum = (byte)(System.currentTimeMillis() & 0xFF);
    }

    /**
     * One handoff unit: stop ends run, tagFound is the tag to handle, and wasReady records whether
     * the worker was idle when it was handed over.
     */
    private static class Job {
        public boolean stop;
        public Ndef tagFound;
        public boolean wasReady;
    };
    /**
     * Single-slot mailbox: non-null means a job has been handed over but not yet taken. It is read
     * and written only while holding this object's monitor.
     */
    private Job nextJob;
    /**
     * True from when waitForJob returns a job until the run loop calls waitForJob again.
     */
    private boolean executingJob;
    private final byte lastSeqNum;

    /**
     * Blocks until the slot is filled, swallowing interrupts and waiting again. It empties the
     * slot before returning so another tag can be handed over while this job runs.
     */
    private synchronized Job waitForJob() {
        executingJob = false;
        while (nextJob == null) {
            try {
                wait();
            }
            catch (InterruptedException e) {
            }
        }

        Job job = nextJob;
        nextJob = null;
        executingJob = true;
        return job;
    }

    @Override
    public synchronized Ndef waitFreshTag(long timeout) {
        while (nextJob == null) {
            try {
                wait(timeout);
                if (nextJob == null) {
                    return null;    // timeout
                }
            }
            catch (InterruptedException e) {
                return null;
            }
        }

        Job job = nextJob;
        nextJob = null;
        return job.tagFound;
    }


    /* must be called asynchronously from another thread
    /  - returns false if already processing a tag and this is called again
     */
    public boolean processNfcTagAsync(Ndef ndefobj) {
        // The slot is emptied as soon as a job starts, so a tag arriving while another is being
        // processed is still accepted. It is refused only while an earlier handoff has not been
        // taken yet.
        synchronized (this) {
            if (nextJob != null) {
                return false;
            }
            nextJob = new Job();
            nextJob.tagFound = ndefobj;
            // False when the tag arrives mid-job, where it may be picked up by waitFreshTag rather
            // than by the run loop.
            nextJob.wasReady = !executingJob;
            // Wakes whichever of waitForJob or waitFreshTag is waiting on this monitor.
            notify();
        }
        return true;
    }

    @Override
    public void run() {
      // Any exception from one tag is only logged, so the thread keeps serving later tags until a
      // stop job arrives.
      for (;;) {
        Job job = waitForJob();
        if (job.stop) {
            return;
        }
        else if (job.tagFound != null) {
            try {
                processNfcTag(job.tagFound);
            }
            catch (IOException e) {
                SupportLog.log(e.toString());
            }
            catch (Throwable e) {
                SupportLog.log(e.toString());
            }
        }
        else {
            System.err.println("NfcThread: ignoring job");
        }
      }
    }

    private boolean isURLRecord(NdefRecord record) {
        byte[] tagUrl = new byte[] {(byte)'U'};
        // A URL record has the well-known TNF and a type of the single byte 'U'.
        return (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                && Arrays.equals(record.getType(), tagUrl));
    }

    /**
     * The first record must be a URL and the second holds the command response. Fewer than two
     * records, or a wrong first record, raises an IOException that run logs.
     */
    private NfcResponse parseInitialMessage(NdefMessage message) throws IOException {
        NdefRecord[] records = message.getRecords();
        if (records.length < 2) {
            throw new IOException("initial message has less than 2 records");
        }
        if (!isURLRecord(records[0])) {
            throw new IOException("first record is not URL");
        }
        return NfcDoorCommunication.parseResponseRecord(records[1], "initial");
    }


    private void processNfcTag(Ndef ndefobj) throws Exception
    {
        // The door path connects the Ndef here, while the lock path connects through NfcV inside
        // processReceivedLock. Whichever path runs, the finally block closes the Ndef, even when
        // an exception propagates to run.
        try {
            NfcResponse response = parseInitialMessage(ndefobj.getCachedNdefMessage());
            if (response.code == NfcCmdCode.InitialPersonAuthenticationChallenge) {
                ndefobj.connect();
                processReceivedDoor(ndefobj, response);
            }
            else if (response.code == NfcCmdCode.DormerexID) {
                processReceivedLock(ndefobj, response);
            }
            else {
                throw new IOException("initial record has wrong CmdCode: " + response.code);
            }
        } catch (SQLiteException ex) {
        SupportLog.log("Could not get database: " + ex.getMessage());
        communication.showNfcMessage(I18N._T(R.string.sql_error_database));
        } finally {
            ndefobj.close();
        }
    }

    private void processReceivedDoor(Ndef ndefobj, NfcResponse response)throws IOException, org.json.JSONException
    {
        // Door payloads shorter than 32 bytes are refused before any slicing.
        if (response.payload.length < 32) {
            throw new IOException("initial record too small");
        }
        byte[] payload = response.payload;

        byte[] hexValue = (Util.slice(payload, 11, 15));
        // The item name is the hex form of the payload slice between offsets 11 and 15, and it is
        // used as the lookup key.
        itemName = Util.bytes2hex(hexValue);

        SupportLog.log("Looking for item (197): " + itemName);
        ItemData item = communication.getItemData(itemName);
        if (item != null) {
            SupportLog.log("Opening: " + item.publicName);
            NfcDoorCommunication comm = new NfcDoorCommunication(communication, itemName, ndefobj);
            comm.openDoor(response.payload, item);
        }
        else {
            communication.showNfcMessage(I18N._T(R.string.not_found, "Door"));
        }
    }

    private void processReceivedLock(Ndef ndefobj, NfcResponse response) throws IOException, org.json.JSONException {
        NfcV nfcTech = NfcV.get(ndefobj.getTag());
        if (nfcTech == null) {
            communication.showNfcMessage(I18N._T(R.string.nfcv_failure));
            return;
        }
        byte[] initialRecordPayload = response.payload;

        byte[] hexValue = Util.slice(initialRecordPayload,3, 7);
        // Upper-cased so the key is uniform; for example, hex "0a1b2c3d" becomes "0A1B2C3D".
        itemName = Util.bytesToHex(hexValue).toUpperCase();

        SupportLog.log("Looking for item (212): " + itemName);
        ItemData item = communication.getItemData(itemName);
        if (item != null) {
            // First, get the corresponding server
            SQLServer sqlServerObject = new SQLServer(communication.context);
            CawData server = sqlServerObject.getServer(item.server, item.account,
                    item.user, communication.context);
            // The database helper is closed right after the lookup, before any network call or
            // dialog.
            sqlServerObject.close();

            // Without a server record, PIN handling is skipped and the lock is opened directly.
            if (server != null) {
                try {
                    // When both flags are set, new_pin_required takes precedence and no
                    // verification prompt is shown.
                    if(server.new_pin_required || server.pin_required) {
                        CellnodeWebService web = new CellnodeWebService(item.account, item.server, communication.getCommID());
                        ServerData serverData = communication.getServerData(item.server, item.account, item.user);

                        // This is only run when the PIN is first created
                        if(server.new_pin_required) {
                            // Only show PIN to reset if connected to the server
                            try {
                                // If checkAuth throws ServerHttpEx, the whole open is abandoned
                                // with the PIN-required message and the lock is never contacted.
                                web.checkAuth(serverData, communication.context, communication.appSettings);
                                SupportLog.log("New PIN required");
                                // Loop until PIN is created
                                getProcessNewPIN(communication.handler, web);
                            } catch (ServerHttpEx e) {
                                SupportLog.log("Failed to connect to server");
                                communication.showNfcMessage(I18N._T(R.string.pin_required));
                                return;
                            }

                            // Get the PIN for verification
                        } else {
                            SupportLog.log("PIN verification required");

                            final String crc = server.pin_crc;

                            // Loop until PIN is correct
                            getProcessPIN(communication.handler, crc, web, serverData, item);

                            // getProcessPIN returns normally only after a match, so event 312 is
                            // sent only for a verified PIN.
                            sendReportToServer(312, web, serverData, item);
                        }
                    }
                } catch(ShowErrorEx e) {
                    communication.showNfcMessage(e.getMessage());
                    return;
                } catch(CancelException e) {
                    communication.showNfcMessage(I18N._T(R.string.pin_canceled));
                    return;
                }
            }

            NfcCyberLockComm comm = new NfcCyberLockComm(nfcTech, item, this);

            // If openLock throws, the finally block still closes comm, and processNfcTag then
            // closes the Ndef.
            nfcTech.connect();
            try {
                SupportLog.log("Opening: " + item.publicName);
                NfcLockCommands lockComm = new NfcLockCommands(comm, communication);
                lockComm.openLock();
            }
            finally {
                comm.close();
            }
        }
        else {
            communication.showNfcMessage(I18N._T(R.string.not_found, "Lock"));
        }
    }

    /**
     * Prompts up to three times, passing the previous entry back so retries show the wrong-PIN
     * message. After the third mismatch it sends event 311 and throws ShowErrorEx. A cancel leaves
     * through CancelException from promptForPIN.
     */
    private void getProcessPIN(Handler handler, final String crc, CellnodeWebService web, ServerData serverData, ItemData item)
    {
        String pin = null;

        for (int i = 0; i < 3; i++)
        {
            pin = promptForPIN(handler, pin, I18N._T(R.string.please_enter_your_pin));

            if(verifyPIN(pin, crc)) {
                SupportLog.log("pin verified");
                break;
            }

            // After 3 tries, send report an "invalid pin" to Server
            if (i == (3 - 1))
            {
                sendReportToServer(311, web, serverData, item);
                throw new ShowErrorEx(I18N._T(R.string.wrong_pin));
            }
        }
    }

    /**
     * The first non-empty entry is sent to the server as the new PIN, and three empty entries
     * throw ShowErrorEx. Because an empty string is non-null, the second and third prompts also
     * show the wrong-PIN message.
     */
    private void getProcessNewPIN(Handler handler, CellnodeWebService  web)
    {
        String pin = null;

        for (int i = 0; i < 3; i++)
        {
            pin = promptForPIN(handler, pin, I18N._T(R.string.please_enter_new_pin));
            if(!pin.isEmpty()) {
                web.setPIN(pin, communication.appSettings.getSession());
                break;
            }

            if (i == (3 - 1)) {
                throw new ShowErrorEx(I18N._T(R.string.wrong_pin));
            }
        }
    }

    /**
     * Compares the upper-case hex CRC32 of the PIN's UTF-8 bytes with the stored value.
     * Long.toHexString adds no leading zeros, so a CRC of 0x0000ABCD gives "ABCD". A null pin_crc
     * never matches.
     */
    public boolean verifyPIN(String pin, String pin_crc)
    {
        final long crc = Util.crc32(Util.stringToUTF8(pin));
        final String crcHex = Long.toHexString(crc).toUpperCase();

        return crcHex.equals(pin_crc);
    }

    /**
     * Builds and shows the dialog on the Handler's thread, then polls sentDigits from this thread
     * once a second. It returns the typed digits, throws CancelException on cancel and throws
     * ShowErrorEx after about 120 seconds.
     */
    private String promptForPIN(Handler handler, String previousPin, final String title) {
        String wrongPinMessage = "";

        if(previousPin!=null) {
            wrongPinMessage = I18N._T(R.string.wrong_pin);
        }

        String finalWrongPinMessage = wrongPinMessage;
        AlertDialog.Builder builder = new AlertDialog.Builder(communication.context,
                R.style.Theme_MaterialComponents_Light_Dialog_Alert);
        // The dialog has to be shown on the main thread, put it inside a Runnable
        // Nested classes can only access Final variables.
        AlertDialog[] dialog = {null};

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                EditText et = new EditText(communication.context);
                // Numeric, masked input; because of this, typed digits cannot equal the "CANCEL"
                // marker.
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                builder.setTitle(title);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        sentDigits = et.getText().toString();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        sentDigits = "CANCEL";
                    }
                });
                builder.setView(et);
                if(!finalWrongPinMessage.isEmpty()) {
                    builder.setMessage(finalWrongPinMessage);
                }
                dialog[0] = builder.show();
            }
        };

        handler.post(runnable);

        int count = 0;    // limit time to about 2min
        long startTime = System.currentTimeMillis();
        while (sentDigits == null) {
            long currentTime = System.currentTimeMillis();
            // Elapsed whole seconds since posting: after 125400 ms this is 125, which reaches the
            // timeout branch.
            count = (int) (currentTime - startTime) / 1000;

            if (count < 120) {
                try {
                    Thread.sleep(1000);
                    System.out.println("wait");
                } catch (Exception ex) {
                    SupportLog.log("Caught un labeled exception (program script PIN prompt)");
                    SupportLog.log("Unable to keep key awake due to " + ex);
                }
            }else {

                if (dialog[0] != null) {
                    dialog[0].dismiss();
                }
                throw new ShowErrorEx(I18N._T(R.string.timed_out));
            }
        }
        System.out.println("done");
        String sent = sentDigits;
        // Cleared so the next prompt waits for a fresh answer instead of reusing this one.
        sentDigits = null;
        if (sent.equals("CANCEL")) {
            throw new CancelException();
        }
        return sent;
    }

    /**
     * Reachability is decided by checkAuth alone. The event is then either posted at once or
     * appended to the server record's events field for later sending.
     */
    private void sendReportToServer(int eventType, CellnodeWebService web, ServerData serverData, ItemData item)
    {
        boolean connectionFailed = false;
        try {
            web.checkAuth(serverData, communication.context, communication.appSettings);
        } catch (ServerHttpEx e) {
            connectionFailed = true;
            SupportLog.log("Failed to connect to server");
        }

        try {
            JSONObject event = new JSONObject();
            event.put("type", eventType);

            JSONArray timeArray = new JSONArray();

            LocalDateTime dateTime = LocalDateTime.now(ZoneId.of("UTC"));
            if(!connectionFailed) {
                // The timestamp comes from the server clock when the server is reachable,
                // otherwise from getAccurateDateTime.
                dateTime = web.getServerClock();
            } else {
                dateTime = communication.getAccurateDateTime(item.server, item.account, item.user);
            }

            // Either source may return null, in which case the current UTC time is used.
            if(dateTime==null) {
                dateTime = LocalDateTime.now(ZoneId.of("UTC"));
            }

            // Stored as [year, month 1 to 12, day, hour, minute, second]; for example, 09:05:30
            // gives hour 9, minute 5 and second 30.
            timeArray.put(dateTime.getYear());
            timeArray.put(dateTime.getMonthValue());
            timeArray.put(dateTime.getDayOfMonth());
            timeArray.put(dateTime.getHour());
            timeArray.put(dateTime.getMinute());
            timeArray.put(dateTime.getSecond());

            event.put("time", timeArray);
            event.put("lockSerial", item.id);
            event.put("lockBattery", 0);

            // LCError is added only for event type 308, with the value -1.
            if(eventType==308) {
                event.put("LCError", -1);
            }

            SupportLog.log("Sending event to server");

            // Wrapped as a one-element JSON array, which is the form passed to the server and the
            // form stored when queued.
            String newEvent = "[" + event + "]";
            if (!connectionFailed) {
                // Server is reachable, send immediately
                try {
                    web.sendLockServerReport(newEvent);
                } catch (Exception ex) {
                    // A failed immediate send is only shown to the user and is not queued.
                    communication.showNfcMessage(I18N._T(R.string.send_events_server_failure, ex.getMessage()));
                }
            } else {
                // Can't reach server, save for later
                SupportLog.log("Could not connect to server to send events");

                // Try-with-resources closes the helper. Each queued event is appended with a ';'
                // separator, so an empty field becomes "[{...}];".
                try (SQLServer sqlServerObject = new SQLServer(communication.context)){
                    CawData cawData = sqlServerObject.getServer(item.server, item.account, item.user, communication.context);

                    cawData.events = cawData.events + newEvent + ";";
                    sqlServerObject.updateServer(cawData, communication.context);
                } catch (SQLiteException ex) {
                    // We are getting the Server from the DB
                    SupportLog.log("Could not get CAW Server: " + ex.getMessage());
                }
            }
        } catch(org.json.JSONException ex) {
            // A JSON error only gets logged, and no event is sent or queued.
            SupportLog.log("Could not send event to server: " + ex.getMessage());
        }
    }
}
