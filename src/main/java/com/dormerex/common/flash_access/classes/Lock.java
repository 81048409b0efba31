/*
 * Holds one lock's id, group, serial, time-zone index, name, type and cached codes behind ILock.
 * convert turns a Lock into an ItemData, and the static convert builds a Lock back from one.
 * writeToParcel and Lock(Parcel) carry the same fields through a Parcel in the same order.
 */
package com.dormerex.common.flash_access.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.flash_access.enums.LockType;
import com.dormerex.common.flash_access.interfaces.ILock;

public class Lock implements ILock {
    private int lockId;
    private int groupId;
    private String lockSerial;
    private int tzIndex;
    private String lockName;
    private LockType lockType;
    /**
     * May be null; writeToParcel then writes a 0 flag and no cache fields.
     */
    private CacheCodes cacheCodes;

    /**
     * The type arrives as text and is turned into a LockType by LockType.parse.
     */
    public Lock(int lockId, int grpId, String lockSerial, int tz, String lockName, String type, CacheCodes cacheCodes) {
        this.lockId = lockId;
        this.groupId = grpId;
        this.lockSerial = lockSerial;
        this.tzIndex = tz;
        this.lockName = lockName;
        this.lockType = LockType.parse(type);
        this.cacheCodes = cacheCodes;
    }

    @Override
    public int getLockId() {
        return lockId;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    @Override
    public String getLockSerial() {
        return lockSerial;
    }

    @Override
    public int getLockTzIndex() {
        return tzIndex;
    }

    @Override
    public String getLockName() {
        return lockName;
    }

    @Override
    public LockType getLockType() {
        return lockType;
    }

    @Override
    public CacheCodes getLockCache() {
        return cacheCodes;
    }

    public void setLockCache(CacheCodes lockCache) {
        this.cacheCodes = lockCache;
    }

    @Override
    public ItemData convert() {
        // Every result is flagged as flash access. type is "door" only for LockType.Door and
        // "lock" for every other type, while lockType keeps the type's identifier.
        ItemData res = new ItemData();
        res.flashAccess = true;
        res.groupId = getGroupId();
        res.id = getLockSerial();
        res.tzIndex = getLockTzIndex();
        res.itemId = getLockId();
        res.publicName = getLockName();
        res.lockType = getLockType().identifier;
        res.type = getLockType() == LockType.Door ? "door" : "lock";
        res.cache = getLockCache();

        return res;
    }

    /**
     * Maps the ItemData fields back one to one, passing item.lockType through LockType.parse. An
     * item the door sync stored as type "door" is a Door.
     */
    public static Lock convert(ItemData item) {
        // For any item whose type is not "door", the stored lockType identifier is parsed instead.
        return new Lock(item.itemId, item.groupId, item.id, item.tzIndex, item.publicName, "door".equals(item.type) ? item.type : item.lockType, item.cache);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isExpired(long currentTimestamp) {
        return false;
    }

    public static final Parcelable.Creator<Lock> CREATOR = new Parcelable.Creator<Lock>() {
        @Override
        public Lock createFromParcel(Parcel in) {
            return new Lock(in);
        }

        @Override
        public Lock[] newArray(int size) {
            return new Lock[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match Lock(Parcel): id, group, name, the type ordinal, or -1
        // when the type is null, serial, time-zone index, then the cache codes after a 1, or a 0
        // when there are none.
        dest.writeInt(this.lockId);
        dest.writeInt(this.groupId);
        dest.writeString(this.lockName);
        dest.writeInt(this.lockType == null ? -1 : this.lockType.ordinal());
        dest.writeString(this.lockSerial);
        dest.writeInt(this.tzIndex);
        dest.writeInt(this.cacheCodes == null ? 0 : 1);
        if (this.cacheCodes != null) {
            dest.writeLong(this.cacheCodes.getCacheStart());
            dest.writeLong(this.cacheCodes.getCacheEnd());
            dest.writeInt(this.cacheCodes.getIndex());
            dest.writeString(this.cacheCodes.getCodes());
        }
    }

    /**
     * Reads in the order writeToParcel writes, passing the int type code, including -1 for a null
     * type, to LockType.parse.
     */
    protected Lock(Parcel in) {
        this.lockId = in.readInt();
        this.groupId = in.readInt();
        this.lockName = in.readString();
        int tmpLockType = in.readInt();
        this.lockType = LockType.parse(tmpLockType);
        this.lockSerial = in.readString();
        this.tzIndex = in.readInt();
        // Cache fields follow only after a 1 flag and are read as start, end, index and codes;
        // after a 0, cacheCodes stays null.
        if (in.readInt() == 1)
            this.cacheCodes = new CacheCodes(in.readLong(), in.readLong(), in.readInt(), in.readString());
    }
}
