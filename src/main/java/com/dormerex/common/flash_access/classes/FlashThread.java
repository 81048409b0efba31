/*
 * Shows a lock's flash code as a sequence of full-screen colours on a FlashPanel, drawn from a
 * background thread. run reads the six-hex-digit code from LockAccess and packs it into a 24-bit
 * integer. encodeForTransmission turns that integer into a pattern of base-3 digits separated by
 * '-'. run then loops over the pattern, maps each character to a colour through nextColorInt and
 * draws it on the panel's surface for a fixed time. setRunning(true) must be called before start,
 * because the loop only runs while running is true; setRunning(false) ends it.
 */
package com.dormerex.common.flash_access.classes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.dormerex.common.SupportLog;

public class FlashThread extends Thread {
    private static final String TAG = "FlashThread";

    private final LockAccess lockAccess;
    private final FlashPanel panel;
    private String pattern;
    private int idx;
    /**
     * Checked once per frame, so after setRunning(false) the frame being drawn still finishes.
     */
    private boolean running;
    private boolean isCompatibilityModeEnabled;

    /**
     * Frame lengths in milliseconds: a '-' separator shows black for the rest time, and each digit
     * shows its colour for the pulse time.
     */
    private final int REST_TIME_COMPATIBILITY = 30;
    private final int REST_TIME_OPTIMIZED = 20;
    private final int PULSE_TIME_COMPATIBILITY = 50;
    private final int PULSE_TIME_OPTIMIZED = 33;
    Handler handler;

    public FlashThread(LockAccess lockAccess, FlashPanel panel, boolean isCompatibilityModeEnabled) {
        this.lockAccess = lockAccess;
        this.panel = panel;
        this.isCompatibilityModeEnabled = isCompatibilityModeEnabled;
        handler = new Handler(Looper.getMainLooper());
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean isRunning) {
        running = isRunning;
    }

    @Override
    public void run() {
        // The code must have at least six hex characters, and each pair becomes one byte of a
        // 24-bit value, so "0A1B2C" gives 0x0A1B2C; a shorter or non-hex code throws before
        // anything is drawn.
        String flashcode = this.lockAccess.getFlashCode();
        int flashcode_int = 0;
        flashcode_int |= Integer.parseInt(flashcode.substring(0, 2), 16) << 16;
        flashcode_int |= Integer.parseInt(flashcode.substring(2, 4), 16) << 8;
        flashcode_int |= Integer.parseInt(flashcode.substring(4, 6), 16);

        String code = encodeForTransmission(flashcode_int);
        // 22 at the beginning
        pattern = "22-" + code;
        // idx counts frames; nextColorInt takes it modulo the pattern length, so the pattern
        // repeats for as long as the thread runs.
        idx = 0;

        // Rest time between two pulses
        int restTime = isCompatibilityModeEnabled ? REST_TIME_COMPATIBILITY : REST_TIME_OPTIMIZED;

        // Pulse time with pulse color
        int pulseTime = isCompatibilityModeEnabled ? PULSE_TIME_COMPATIBILITY : PULSE_TIME_OPTIMIZED;
        while (isRunning()) {
            int c = nextColorInt();
            // Only black, the '-' separator, gets the shorter rest time.
            long sleepTime = (c == getColor("black")) ? restTime : pulseTime;
            // Drawing time is measured and taken off the sleep, so each frame lasts close to its
            // set length.
            long before = System.currentTimeMillis();

            Canvas canvas = null;
            try {
                // The canvas is unlocked and posted in finally, so the surface is released even if
                // drawing throws; a null canvas is not posted.
                canvas = panel.getHolder().lockCanvas();
                synchronized (panel.getHolder()) {
                    panel.setColor(c);
                    panel.draw(canvas);
                }
            } finally {
                if (canvas != null) {
                    panel.getHolder().unlockCanvasAndPost(canvas);
                }
            }
            long elapsed = (System.currentTimeMillis() - before);
            long sleepTimeLeft = sleepTime - elapsed;

            if (sleepTimeLeft > 0) {
                // An interrupt only cuts this sleep short and is logged; the loop goes on while
                // running is true.
                try {
                    sleep(sleepTimeLeft);
                } catch (InterruptedException e) {
                    SupportLog.log(e);
                }
            }
        }
    }

    private String color(String color_name) {
        switch (color_name) {
            case "black":
                return "#000000";
            case "white":
                return "#ffffff";
            case "weakGray":
                return "#888888";
            case "strongGray":
                return "#cccccc";
            default:
                return "";
        }
    }

    /**
     * Maps a colour name to an Android colour int; any other name gives red.
     */
    private int getColor(String colorName) {
        switch (colorName) {
            case "black":
                return Color.BLACK;
            case "white":
                return Color.WHITE;
            case "weakGray":
                return Color.GRAY;
            case "strongGray":
                return Color.LTGRAY;
            default:
                return Color.RED;
        }
    }

    // Encodes the code as base-3 digits preceded by a parity digit
    private String encodeForTransmission(int code) {
        int checksum_bit = 0;
        int ones_count = 0;
        // All sixteen digits start at "0", so any place the loop below does not reach stays zero.
        String[] digits = new String[16];
        digits[0] = "0";
        digits[1] = "0";
        digits[2] = "0";
        digits[3] = "0";
        digits[4] = "0";
        digits[5] = "0";
        digits[6] = "0";
        digits[7] = "0";
        digits[8] = "0";
        digits[9] = "0";
        digits[10] = "0";
        digits[11] = "0";
        digits[12] = "0";
        digits[13] = "0";
        digits[14] = "0";
        digits[15] = "0";

        int digit_idx = 0;

        // Fifteen base-3 digits reach at most 14348906. A larger code gets a "2" in digits[0], has
        // 14348906 taken off, and is written into the remaining fourteen digits; the parity digit
        // then moves to digits[1].
        if (code > 14348906) {
            digits[0] = "2";
            digit_idx = 1;
            code -= 14348906;
        }

        // Fills from index 15 leftward, least significant digit first. For example, code 5 gives
        // digits[15]="2" and digits[14]="1", and every other digit is "0".
        for (int i = 15; i > digit_idx; i--) {
            digits[i] = code % 3 + "";
            if (digits[i].equals("1"))
                ones_count++;
            code = (int) Math.floor(code / 3);
        }

        // Parity is 1 when the count of '1' digits is even and 0 when it is odd, so code 5, with
        // one '1', gets 0.
        checksum_bit = (ones_count & 1) == 0 ? 1 : 0;
        digits[digit_idx] = checksum_bit + "";

        // join puts '-' after every digit, including the last, and one more '-' is added, so the
        // pattern ends with two black frames before it wraps back to "22-".
        return join(digits, "-") + '-';
    }

    private String nextColor() {
        switch (pattern.charAt((idx++) % pattern.length())) {
            case '0':
                return color("weakGray");
            case '1':
                return color("strongGray");
            case '2':
                return color("white");
            case '-':
                return color("black");
            default:
                throw new Error("Illegal character");
        }
    }

    /**
     * Reads the character at idx and advances idx. Patterns built by run contain only '0', '1',
     * '2' and '-'.
     */
    private int nextColorInt() {
        switch (pattern.charAt((idx++) % pattern.length())) {
            case '0':
                return getColor("weakGray");
            case '1':
                return getColor("strongGray");
            case '2':
                return getColor("white");
            case '-':
                return getColor("black");
            default:
                throw new Error("Illegal character");
        }
    }

    /**
     * Appends the token after each element, the last one included, because i < myArray.length
     * holds on every pass.
     */
    public String join(Object[] myArray, String token) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < myArray.length; i++) {
            buffer.append(myArray[i]);
            if (i < myArray.length) {
                buffer.append(token);
            }
        }
        return buffer.toString();
    }
}
