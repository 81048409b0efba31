package com.dormerex.common.flash_access.classes;

/**
 * One entry of the server's cache_index list: its position in the list and the Base64 index
 * series.
 */
public class OfflineCache {
    private final int index;
    private final String cache;

    public OfflineCache(int index, String cache) {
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
