package com.dormerex.common.flash_access.classes;

/**
 * One entry of the server's door_cache_index list, used for locks of type Door: its position in
 * the list and the Base64 index series.
 */
public class OfflineDoorCache extends OfflineCache {
    public OfflineDoorCache(int index, String cache) {
        super(index, cache);
    }
}
