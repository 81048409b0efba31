/*
 * Mutable holder for a block's start and end, its schedule start and end, a code and access-denied
 * text, which Android components can pass as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the six fields in the same order, because Parcel reads are positional.
 */
package com.dormerex.common.flash_access.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class CacheBlock implements Parcelable {
    private long start;
    private long end;
    private long scheduleStart;
    private long scheduleEnd;
    private String code;

    private String accessDenied;

    public CacheBlock(long start, long end, long scheduleStart, long scheduleEnd, String code, String accessDenied) {
        this.start = start;
        this.end = end;
        this.scheduleStart = scheduleStart;
        this.scheduleEnd = scheduleEnd;
        this.code = code;
        this.accessDenied = accessDenied;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getScheduleStart() {
        return scheduleStart;
    }

    public void setScheduleStart(long scheduleStart) {
        this.scheduleStart = scheduleStart;
    }

    public long getScheduleEnd() {
        return scheduleEnd;
    }

    public void setScheduleEnd(long scheduleEnd) {
        this.scheduleEnd = scheduleEnd;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAccessDenied() {
        return accessDenied;
    }

    public void setAccessDenied(String accessDenied) {
        this.accessDenied = accessDenied;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes four longs and then two strings. A new field must go in the same position here and in
     * the Parcel constructor, or later fields are read from the wrong place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.start);
        dest.writeLong(this.end);
        dest.writeLong(this.scheduleStart);
        dest.writeLong(this.scheduleEnd);
        dest.writeString(this.code);
        dest.writeString(this.accessDenied);
    }

    /**
     * Called by CREATOR. It reads the fields in exactly the order writeToParcel wrote them.
     */
    protected CacheBlock(Parcel in) {
        this.start = in.readLong();
        this.end = in.readLong();
        this.scheduleStart = in.readLong();
        this.scheduleEnd = in.readLong();
        this.code = in.readString();
        this.accessDenied = in.readString();
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel, and newArray
     * supplies typed arrays.
     */
    public static final Creator<CacheBlock> CREATOR = new Creator<CacheBlock>() {
        @Override
        public CacheBlock createFromParcel(Parcel source) {
            return new CacheBlock(source);
        }

        @Override
        public CacheBlock[] newArray(int size) {
            return new CacheBlock[size];
        }
    };
}
