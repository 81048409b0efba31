/*
 * Emulates a card for an NFC reader through Android host card emulation. A SELECT with P1P2 0x0400
 * and the matching application ID is answered with a fixed 4-byte device UID. UPDATE BINARY data
 * is parsed as a ReaderMessage: with no session running it starts a DormerexHCEThread, otherwise
 * it is handed to that thread as a response. A READ BINARY of other than one byte is a poll that
 * processCommandApdu leaves pending by returning null, and the thread later answers it through
 * sendMessageToReader. SELECT and deactivation close the session, and unsupported or failing
 * commands get status 6A82.
 */
package com.dormerex.cyberaccess.nfc.hce_service;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import com.dormerex.cyberaccess.data_classes.KeyValuePrefs;
import com.dormerex.cyberaccess.nfc.ProcessNfcCommunication;
import com.dormerex.standalone.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DormerexHCEService extends HostApduService {
    private static final byte[] DormerexApplicationId = {(byte)0xac, 0x53, (byte)0x95, 0x6b, 0x37, (byte)0xc0, (byte)0xc2};
    private static final byte[] DormerexDeviceUID = {122, 123, 124, 125};

    private DormerexHCEThread sessionThread;
    private long lastSessionStartMillis;

    static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();
        closeThread();
    }

    private void debugPrint(String s) {
        String str = "DormerexHCEService " + getDebugTimestamp() + ": " + s;
        System.out.println(str);
    }

    /**
     * Only seconds and milliseconds within the minute, e.g. 07.042.
     */
    private String getDebugTimestamp() {
        GregorianCalendar greg = new GregorianCalendar();
        int sec = greg.get(Calendar.SECOND);
        int ms = greg.get(Calendar.MILLISECOND);
        return String.format(Locale.US, "%02d.%03d", sec, ms);
    }

    @Override
    public byte[] processCommandApdu(byte[] cmd, Bundle extras) {
        // Any exception, including a malformed APDU header or a ReaderMessage CRC failure, is
        // printed and answered with 6A82 instead of reaching the framework.
        try {
            return doProcessCommandApdu(cmd, extras);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return respondAPDUError();
        }
    }

    private void closeThread() {
        if (sessionThread != null) {
            debugPrint("close sessionThread");
            sessionThread.close();
            sessionThread = null;
        }
    }

    private byte[] doProcessCommandApdu(byte[] cmd, Bundle extras) throws IOException {
        APDU apdu = new APDU(cmd);
        if (apdu.Class == 0) {
            if (apdu.Instruction == APDU.InstrSelect) {
                // Any SELECT, matching or not, ends the current session first.
                closeThread();
                if (apdu.p1p2 == 0x0400) {
                    if (Arrays.equals(apdu.payload, DormerexApplicationId)) {
                        debugPrint("DormerexAppSelected");
                        return respondAPDUSuccess(DormerexDeviceUID);
                    } else
                        System.out.println("wrong application ID");
                } else
                    System.out.println("unsupported APDU select");
            } else if (apdu.Instruction == APDU.InstrReadBinary) {
                // A one-byte read is answered at once with a zero byte. Any other length is a
                // poll, and the session thread answers it later; with no session it is an error.
                if (apdu.readCount == 1) {
                    return respondAPDUSuccess(new byte[apdu.readCount]);
                } else {
                    debugPrint("readyForNextCommand");
                    if (sessionThread == null)
                        return respondAPDUError();
                    sessionThread.readyForNextCommand();
                    return null; // response is sent later through sendResponseApdu
                }
            } else if (apdu.Instruction == APDU.InstrUpdateBinary) {
                debugPrint("instrupadebinary");
                // The frame is parsed before the session check, so a frame failing its CRC gets
                // 6A82 even when no session runs.
                ReaderMessage m = ReaderMessage.fromBytes(apdu.payload);
                if (sessionThread == null) {
                    final long millis = System.currentTimeMillis();
                    // sessionThread is cleared only by closeThread, so after a SELECT or
                    // deactivation a new session starts only if the previous start is more than
                    // 3000 ms away. For example, start at 10000, SELECT at 11000 and UPDATE at
                    // 12500 give 2500, so nothing starts, though the reader still gets 90 00. Zero
                    // means no session has started yet.
                    if (lastSessionStartMillis == 0L || Math.abs(millis - lastSessionStartMillis) > 3000L) {
                        debugPrint("start sessionThread");
                        lastSessionStartMillis = millis;
                        KeyValuePrefs pref = new KeyValuePrefs(this);
                        ProcessNfcCommunication pnc = new ProcessNfcCommunication(this, HandlerCompat.createAsync(Looper.getMainLooper()), pref);
                        sessionThread = new DormerexHCEThread(m, this, pnc);
                        sessionThread.start();
                    }
                } else {
                    debugPrint("handleResponseAsync");
                    sessionThread.handleResponseAsync(m);
                }
                // Each UPDATE BINARY is acknowledged with only 90 00; the session's reply arrives
                // later as the answer to a READ BINARY poll.
                return respondAPDUSuccess(new byte[]{});
            }
        }
        System.out.println(" *** APDU not supported");
        return respondAPDUError();
    }

    private byte[] respondAPDUSuccess(byte[] data) {
        // Appends status 90 00, so the 4-byte UID answer is 6 bytes long.
        return Util.cat(data, new byte[]{(byte) 0x90, 0});
    }

    private byte[] respondAPDUError() {
        return new byte[]{(byte) 0x6a, (byte) 0x82};
    }

    @Override
    public void onDeactivated(int reason) {
        debugPrint("onDeactivated");
        closeThread();
    }

    /**
     * Called from the session thread; sendResponseApdu delivers the frame as the answer to the
     * READ BINARY for which processCommandApdu returned null.
     */
    public void sendMessageToReader(ReaderMessage m) {
        debugPrint("sendMessageToReader");
        sendResponseApdu(respondAPDUSuccess(m.toBytes()));
    }
}
