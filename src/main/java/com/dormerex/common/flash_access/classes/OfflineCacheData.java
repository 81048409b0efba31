/*
 * Finds the offline flash code for a lock at a given time. getFlashcode checks that the cached
 * codes cover that time, picks the door cache or the general cache by lock type, and
 * Base64-decodes it together with the codes key. binToCache parses the binary data into JSON,
 * getLockCache turns that JSON into a LockCache of blocks, and the first block whose schedule
 * surrounds the time gives the result. The fields are public and set one by one; while cacheCodes
 * is unset, getFlashcode reports an expired cache.
 */
package com.dormerex.common.flash_access.classes;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dormerex.common.flash_access.enums.LockType;
import com.dormerex.common.flash_access.interfaces.ILock;
import com.dormerex.standalone.Util;

import java.util.ArrayList;
import java.util.List;

public class OfflineCacheData {
    public CacheCodes cacheCodes;
    public OfflineCache offlineCache;
    public OfflineDoorCache offlineDoorCache;

    public CacheCodes getCacheCodes() {
        return cacheCodes;
    }

    public void setCacheCodes(CacheCodes cacheCodes) {
        this.cacheCodes = cacheCodes;
    }

    public OfflineCache getOfflineCache() {
        return offlineCache;
    }

    public void setOfflineCache(OfflineCache offlineCache) {
        this.offlineCache = offlineCache;
    }

    public OfflineDoorCache getOfflineDoorCache() {
        return offlineDoorCache;
    }

    public void setOfflineDoorCache(OfflineDoorCache offlineDoorCache) {
        this.offlineDoorCache = offlineDoorCache;
    }

    /**
     * Returns null when the cache data cannot be parsed or when no block matches the time.
     */
    public OfflineFlashcode getFlashcode(ILock lock, long userTimestamp) {
        // Cached codes missing or expired
        if (cacheCodes == null || cacheCodes.getCacheEnd() < userTimestamp) {
            // The result has an empty code, -1 for every time bound and "expired_cache" as its
            // reason.
            return new OfflineFlashcode(lock.getLockId(), "", -1, -1, -1, -1, "expired_cache");
        }

        // Try to find flashcode from offline cache
        String data = "", key = "";
        // Door locks read offlineDoorCache and every other type reads offlineCache; when the
        // chosen cache or its data is null, data keeps its initial value.
        if (lock.getLockType() == LockType.Door) {
            if (offlineDoorCache != null && offlineDoorCache.getCache() != null) {
                data = offlineDoorCache.getCache();
            }
        } else {
            if (offlineCache != null && offlineCache.getCache() != null) {
                data = offlineCache.getCache();
            }
        }

        // The codes string is the key: each type-0 block takes its code from the next three bytes
        // of the decoded key.
        key = this.cacheCodes.getCodes();

        JsonObject result = binToCache(
                Base64.decode(data, Base64.DEFAULT),
                Base64.decode(key, Base64.DEFAULT));

        // binToCache returns null for malformed or truncated input, and that null is passed on to
        // the caller.
        if (result == null)
            return null;
        LockCache cacheRes = getLockCache(result);

        List<CacheBlock> blocks = cacheRes.getBlocks();
        for (CacheBlock block : blocks) {
            // Both bounds are exclusive, so a time equal to a schedule start or end matches
            // nothing. Blocks are tried in order and the first match wins; a denied block returns
            // a null code along with its reason.
            if (block.getScheduleStart() < userTimestamp && block.getScheduleEnd() > userTimestamp) {
                return new OfflineFlashcode(
                        lock.getLockId(),
                        block.getCode(),
                        cacheRes.getCacheStart(),
                        cacheRes.getCacheEnd(),
                        block.getScheduleStart(),
                        block.getScheduleEnd(),
                        block.getAccessDenied());
            }
        }
        return null;
    }

    /**
     * Turns the JSON from binToCache into a LockCache. A block with access_denied gets a null code,
     * and its own start and end as schedule bounds, so getFlashcode can match it.
     */
    private LockCache getLockCache(JsonObject jsonObject) {
        // These are the keys that binToCache writes.
        long cacheStart = jsonObject.get("cache_start").getAsLong();
        long cacheEnd = jsonObject.get("cache_end").getAsLong();
        JsonArray jsonArray = jsonObject.getAsJsonArray("blocks");

        LockCache lockCache = new LockCache();
        lockCache.setCacheStart(cacheStart);
        lockCache.setCacheEnd(cacheEnd);

        List<CacheBlock> blocks = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject blockObj = jsonArray.get(i).getAsJsonObject();
            CacheBlock block;
            String code;
            long start = blockObj.get("start").getAsLong();
            long end = blockObj.get("end").getAsLong();
            String accessDenied;
            if (blockObj.has("access_denied")) {
                code = null;
                accessDenied = blockObj.get("access_denied").getAsString();
                block = new CacheBlock(start, end, start, end, code, accessDenied);
            } else {
                long scheduleStart = blockObj.get("schedule_start").getAsLong();
                long scheduleEnd = blockObj.get("schedule_end").getAsLong();
                code = blockObj.get("code").getAsString();
                accessDenied = null;
                block = new CacheBlock(start, end, scheduleStart, scheduleEnd, code, accessDenied);
            }

            blocks.add(block);
        }

        lockCache.setBlocks(blocks);
        return lockCache;
    }

    /**
     * Layout: bytes 0-7 hold the cache start and bytes 8-15 the cache end, followed by records.
     * Each record has one type byte and two 8-byte fields for start and end. When the type byte's
     * 0x80 bit is set, two more 8-byte fields for schedule start and end follow, so a record is 17
     * or 33 bytes long. For example, a 33-byte buffer is the header plus one unscheduled record.
     */
    private static JsonObject binToCache(byte[] buff, byte[] pins) {
        JsonObject obj = new JsonObject();

        if (buff.length < 16) {
            return null;
        }

        obj.addProperty("cache_start", Util.uint64_from_BE(buff, 0));
        obj.addProperty("cache_end", Util.uint64_from_BE(buff, 8));

        int pos = 16;
        int pins_pos = 0;
        JsonArray arr = new JsonArray();
        while (pos < buff.length) {
            // The top bit marks a schedule; the low seven bits are the record type.
            int type = Util.uint8_from_BE(buff, pos++);
            boolean has_schedule = (type & 0x80) != 0;
            type &= 0x7F;

            // A record cut short makes the whole parse fail with null.
            if ((pos + 16) > buff.length)
                return null;

            long start = Util.uint64_from_BE(buff, pos);
            pos += 8;
            long end = Util.uint64_from_BE(buff, pos);
            pos += 8;

            long schedule_start = 0;
            long schedule_end = 0;

            if (has_schedule) {

                if ((pos + 16) > buff.length)
                    return null;

                schedule_start = Util.uint64_from_BE(buff, pos);
                pos += 8;
                schedule_end = Util.uint64_from_BE(buff, pos);
                pos += 8;
            }

            String access_denied = "";
            String code = "";

            switch (type) {
                // Type 0 grants access, and its code is the next three bytes of pins as six hex
                // characters. When schedule start is 0, start and end stand in as the schedule
                // bounds.
                case 0:
                    if ((pins_pos + 3) > pins.length)
                        return null;

                    code = Util.bytes2hex(pins, false, pins_pos, 3);
                    pins_pos += 3;

                    if (schedule_start == 0) {
                        schedule_start = start;
                        schedule_end = end;
                    }

                    break;
                // Types 1 and 2 deny access with a reason and take nothing from pins; any other
                // type fails the parse.
                case 1:
                    access_denied = "out_of_schedule";
                    break;
                case 2:
                    access_denied = "expired_schedule";
                    break;
                default:
                    return null;
            }

            JsonObject block = new JsonObject();
            block.addProperty("start", start);
            block.addProperty("end", end);

            // Denied blocks carry no schedule or code, so getLockCache tells the two kinds apart
            // by the "access_denied" key.
            if (!access_denied.isEmpty()) {
                block.addProperty("access_denied", access_denied);
            } else {
                block.addProperty("schedule_start", schedule_start);
                block.addProperty("schedule_end", schedule_end);
                block.addProperty("code", code);
            }

            arr.add(block);
        }

        obj.add("blocks", arr);
        return obj;
    }
}
