/*
 * Keeps a cache's start and end times together with its list of CacheBlock entries.
 * OfflineCacheData builds one from decoded cache data and searches its blocks. The class is also a
 * Parcelable: LockCache(Parcel) reads start, end and the typed block list back in the order
 * writeToParcel writes them.
 */
package com.dormerex.common.flash_access.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class LockCache implements Parcelable {
    private long cacheStart;
    private long cacheEnd;
    private List<CacheBlock> blocks;

    public long getCacheStart() {
        return cacheStart;
    }

    public void setCacheStart(long cacheStart) {
        this.cacheStart = cacheStart;
    }

    public long getCacheEnd() {
        return cacheEnd;
    }

    public void setCacheEnd(long cacheEnd) {
        this.cacheEnd = cacheEnd;
    }

    public List<CacheBlock> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<CacheBlock> blocks) {
        this.blocks = blocks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.cacheStart);
        dest.writeLong(this.cacheEnd);
        // Written as a typed list, so it is read back through CacheBlock.CREATOR.
        dest.writeTypedList(this.blocks);
    }

    public LockCache() {
    }

    protected LockCache(Parcel in) {
        this.cacheStart = in.readLong();
        this.cacheEnd = in.readLong();
        this.blocks = in.createTypedArrayList(CacheBlock.CREATOR);
    }

    public static final Parcelable.Creator<LockCache> CREATOR = new Parcelable.Creator<LockCache>() {
        @Override
        public LockCache createFromParcel(Parcel source) {
            return new LockCache(source);
        }

        @Override
        public LockCache[] newArray(int size) {
            return new LockCache[size];
        }
    };
}
