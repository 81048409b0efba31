/*
 * Holds an eight-byte clock record whose first three bytes are second, minute and hour. getHexRTC
 * builds one from a LocalDateTime, and setToSeconds can then rewrite its second and minute fields
 * as a halved seconds-of-day count split over two bytes.
 */
package com.dormerex.common.flashbox;

import java.time.LocalDateTime;

public class DormerexRTCType {
    public final byte[] data;
    public final byte hour;
    public byte second, minute;

    /**
     * Keeps the given array itself rather than a copy, and needs at least three bytes.
     */
    public DormerexRTCType(byte[] _data) {
        data = _data;
        second = data[0];
        minute = data[1];
        hour = data[2];
    }

    public static void setToSeconds(DormerexRTCType _this) {
        // Example: 12:30:10 gives 45010 seconds, halved to 22505 (0x57E9), so second becomes 0xE9
        // and minute 0x57; hour and the data array keep their values.
        int sec = ((_this.hour * 60 + _this.minute) * 60 + _this.second) >> 1;     // seconds of the day, divided by two
        _this.second = (byte) (sec & 0xff);
        _this.minute = (byte) ((sec & 0xffff) >> 8);
    }

    public static DormerexRTCType getHexRTC(LocalDateTime dt) {
        // Example: 2024 is stored as 28.
        int year = dt.getYear() - 1996;     // years since 1996
        byte month = (byte)dt.getMonthValue();
        byte day = (byte)dt.getDayOfMonth();
        byte hour = (byte)dt.getHour();
        byte minute = (byte)dt.getMinute();
        byte second = (byte)dt.getSecond();
        byte dotw = (byte)dt.getDayOfWeek().getValue();

        byte[] vtData = new byte[8];

        vtData[0] = second;
        vtData[1] = minute;
        vtData[2] = hour;
        vtData[3] = day;
        vtData[4] = month;
        vtData[5] = dotw;
        vtData[6] = (byte) year;
        vtData[7] = 0x40;           // the last:    0b01000000;

        DormerexRTCType vt = new DormerexRTCType(vtData);
        return vt;

    }
}
