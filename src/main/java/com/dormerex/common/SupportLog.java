/*
 * Keeps an in-memory log of the latest 512 timestamped messages in one static list that all
 * callers share under its own lock, and echoes each message to standard output.
 */
package com.dormerex.common;

import com.dormerex.standalone.Util;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

public class SupportLog {
    private static final int MAX_ENTRIES = 512;
    private static final LinkedList<String> lines = new LinkedList<>();
    /**
     * DateFormat is not thread-safe, so format is only called while holding the lines lock.
     */
    private static final java.text.DateFormat formatter = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.LONG);

    public static void log(String message) {
        Date currentTime = new Date();
        synchronized (lines) {
            lines.add(formatter.format(currentTime) + ":\n " + message + "\n");
            while (lines.size() > MAX_ENTRIES)
                lines.removeFirst();
        }
        System.out.println(message);
    }

    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
        // Afterwards the list holds a single entry, "Cleared".
        log("Cleared");
    }

    public static void getLines(StringBuilder listToAddLines) {
        synchronized (lines) {
            for (String l : lines) {
                listToAddLines.append(l).append('\n');
            }
        }
    }

    public static void log(Exception fail) {
        log(compactStackTrace(fail));
    }

    private static String compactStackTrace(Exception fail) {
        return Util.exceptionToString(fail);
    }
}
