package com.dormerex.common.flash_access.classes;

/**
 * One entry of the server's door_cache_index list, used for locks of type Door: its position in
 * the list and the Base64 index series.
 */
public class OfflineDoorCache {
    private final int index;
    private final String cache;

    public OfflineDoorCache(int index, String cache) {
        this.index = index;
        this.cache = cache;
    }

    public int getIndex() {
        return index;
    }

    public String getCache() {
        return cache;
    }
}
