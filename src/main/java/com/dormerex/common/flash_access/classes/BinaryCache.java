/*
 * Turns a server JSON body into a cache ID, two lists of Base64 cache-index series (general and
 * door), and a list of locks that each carry a CacheCodes. deserialize reads "lock_list_settings"
 * and parses each lock with LockListSettingsDeserializer. It uses the lock's type to choose the
 * door or general series at the lock's cache_codes index, then reads that series' first 16 bytes
 * as its cache start and end. getCacheIndexBlocks later decodes one stored series into 17-byte
 * block records. Parse failures are logged through SupportLog and produce empty lists or zeroed
 * caches instead of exceptions.
 */
package com.dormerex.common.flash_access.classes;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dormerex.common.SupportLog;
import com.dormerex.common.flash_access.enums.LockType;
import com.dormerex.common.flash_access.interfaces.ILock;
import com.dormerex.common.flash_access.json.LockListSettingsDeserializer;
import com.dormerex.common.flash_access.utils.JsonUtil;
import com.dormerex.standalone.Util;

import java.util.ArrayList;
import java.util.List;

public class BinaryCache {
    private String mCacheId;
    private List<String> mCacheIndexes;
    private List<String> mDoorCacheIndexes;
    private List<ILock> mLocks;

    public BinaryCache(String cacheId, List<String> cacheIndexes, List<String> doorCacheIndexes,
                       List<ILock> lockList) {
        mCacheId = cacheId;
        mCacheIndexes = cacheIndexes;
        mDoorCacheIndexes = doorCacheIndexes;
        mLocks = lockList;
    }

    public List<ILock> getLocks() {
        return mLocks;
    }

    public void setLocks(List<ILock> locks) {
        mLocks = locks;
    }

    public List<String> getCacheIndexes() {
        return mCacheIndexes;
    }

    public void setCacheIndexes(List<String> CacheIndexes) {
        mCacheIndexes = CacheIndexes;
    }

    public List<String> getDoorCacheIndexes() {
        return mDoorCacheIndexes;
    }

    public void setDoorCacheIndexes(List<String> doorCacheIndexes) {
        mDoorCacheIndexes = doorCacheIndexes;
    }

    /**
     * One decoded 17-byte record; a nested type separate from the top-level Parcelable CacheBlock
     * class.
     */
    public static class CacheBlock {
        public long block_start;
        public long block_end;
        public int reason;

        public CacheBlock(long block_start, long block_end, int reason) {
            this.block_start = block_start;
            this.block_end = block_end;
            this.reason = reason;
        }

        /**
         * Built by string concatenation, which works because every field is numeric, e.g. (1, 2,
         * 3) gives {"block_start":1,"block_end":2,"reason":3}.
         */
        public String toJson() {
            return "{" +
                    "\"block_start\":" + this.block_start +
                    ",\"block_end\":" + this.block_end +
                    ",\"reason\":" + this.reason +
                    "}";
        }
    }

    /**
     * Returns null, not an empty list, when the chosen list is null, the index is out of range, or
     * decoding throws a RuntimeException such as Base64.decode's IllegalArgumentException.
     */
    public List<CacheBlock> getCacheIndexBlocks(int index, boolean door) {
        List<String> CacheIndex;
        if (door)
            CacheIndex = mDoorCacheIndexes;
        else
            CacheIndex = mCacheIndexes;

        if (CacheIndex == null || index < 0 || index > CacheIndex.size() - 1) {
            return null;
        }

        try {
            List<CacheBlock> blocks = new ArrayList<>();

            String series = CacheIndex.get(index);
            byte[] seq = Base64.decode(series, android.util.Base64.DEFAULT); // base64 decode serie
            int i = 0;
            // The condition admits record i only if its last byte (index 32+17i) exists; a 50-byte
            // series gives two records, and trailing partial bytes are ignored.
            while (i * 17 + 32 < seq.length) { // first 16 bytes hold start/end, then 17-byte blocks (reason, start, end)
                // Masking turns the signed byte into a value from 0 to 255.
                int reason = seq[16 + i * 17] & 0xFF;
                long start = Util.uint64_from_BE(seq, 16 + i * 17 + 1);
                long end = Util.uint64_from_BE(seq, 16 + i * 17 + 1 + 8);

                blocks.add(new CacheBlock(start, end, reason));
                i++;
            }
            return blocks;
        } catch (RuntimeException e) {
            SupportLog.log("Error getting cache index blocks: " + e.getMessage());
            return null;
        }
    }

    public String getCacheId() {
        return mCacheId;
    }

    public void setCacheId(String cacheId) {
        mCacheId = cacheId;
    }

    public static BinaryCache deserialize(String body) {
        // Declared before the try so the catch can still pass on whatever cache_id was read before
        // the failure.
        String cache_id = "";

        JsonArray lockArray;
        JsonArray cacheIndex;
        JsonArray doorCacheIndex;

        try {
            Gson gson = new GsonBuilder().create();
            JsonObject json = gson.fromJson(body, JsonObject.class);
            JsonObject settingsJson = JsonUtil.getObject(json, "lock_list_settings");

            cache_id = JsonUtil.getStringNoExc(settingsJson, "cache_id", false);
            lockArray = JsonUtil.getArray(settingsJson, "lock_list");
            cacheIndex = JsonUtil.getArray(settingsJson, "cache_index");
            // Read with the NoExc variant, so it can be missing; the code after the lock loop
            // checks it for null.
            doorCacheIndex = JsonUtil.getArrayNoExc(settingsJson, "door_cache_index", false);
        } catch (JsonParseException e) {
            SupportLog.log("Failed to parse cache JSON: " + e.getMessage());
            return new BinaryCache(cache_id, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }

        // A lock whose own object fails to parse is logged and dropped, so newLocks can be shorter
        // than lock_list.
        List<ILock> newLocks = new ArrayList<>(lockArray.size());
        for (int i = 0; i < lockArray.size(); ++i) {
            try {
                JsonObject lockJson = JsonUtil.getAsObject(lockArray.get(i));
                Lock lock = LockListSettingsDeserializer.parseLockObject(lockJson);

                try {
                    JsonObject cache_codes = JsonUtil.getObject(lockJson, "cache_codes");
                    int index = JsonUtil.getInt(cache_codes, "index");
                    String codes = JsonUtil.getString(cache_codes, "codes");

                    // Door locks look up door_cache_index and all other locks cache_index, so the
                    // same numeric index points to different series in the two lists.
                    String cacheIndexSeries = lock.getLockType() == LockType.Door ?
                            JsonUtil.getArrayString(doorCacheIndex, index) : JsonUtil.getArrayString(cacheIndex, index);

                    byte[] blocks = Base64.decode(cacheIndexSeries, Base64.DEFAULT);
                    // A series shorter than 16 bytes cannot hold both the start and end values, so
                    // it is treated as a parse failure.
                    if (blocks.length < 16)
                        throw new JsonParseException("truncated code blocks");

                    lock.setLockCache(new CacheCodes(getCacheStart(blocks), getCacheEnd(blocks), index, codes));
                } catch (JsonParseException e) {
                    // The lock keeps its place in newLocks with a zeroed cache.
                    lock.setLockCache(new CacheCodes(0, 0, 0, ""));
                    SupportLog.log("Failed to parse lock cache in cache JSON: " + e.getMessage());
                }

                newLocks.add(lock);
            } catch (JsonParseException e) {
                SupportLog.log("Failed to parse lock in cache JSON: " + e.getMessage());
            }
        }
        List<String> mCacheIndexList;
        List<String> mDoorCacheIndexList;

        // Strings are copied in order, so list positions match the index values stored in each
        // lock's CacheCodes.
        try {
            mCacheIndexList = new ArrayList<>(cacheIndex.size());

            for (int i = 0; i < cacheIndex.size(); i++)
                mCacheIndexList.add(JsonUtil.getArrayString(cacheIndex, i));
            mDoorCacheIndexList = new ArrayList<>(doorCacheIndex == null ? 0 : doorCacheIndex.size());

            if (doorCacheIndex != null) {
                for (int i = 0; i < doorCacheIndex.size(); i++) {
                    mDoorCacheIndexList.add(JsonUtil.getArrayString(doorCacheIndex, i));
                }
            }
        } catch (JsonParseException e) {
            SupportLog.log("Failed to parse cache JSON: " + e.getMessage());

            // Already parsed locks are kept, but both index lists are empty, so
            // getCacheIndexBlocks then returns null for every index.
            return new BinaryCache(cache_id, new ArrayList<>(), new ArrayList<>(), newLocks);
        }

        return new BinaryCache(cache_id, mCacheIndexList, mDoorCacheIndexList, newLocks);
    }

    /**
     * Bytes 0–7 of a series hold the cache start and bytes 8–15 the end, both read with
     * Util.uint64_from_BE.
     */
    private static long getCacheStart(byte[] blocks) {
        return Util.uint64_from_BE(blocks, 0);
    }

    private static long getCacheEnd(byte[] blocks) {
        return Util.uint64_from_BE(blocks, 8);
    }

}
