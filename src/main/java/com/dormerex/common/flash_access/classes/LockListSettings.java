/*
 * Pairs a list of ILock entries with a cache id. getLocksAsItemData builds a new list by calling
 * convert on each lock in list order and leaves the original list unchanged.
 */
package com.dormerex.common.flash_access.classes;

import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.flash_access.interfaces.ILock;

import java.util.ArrayList;
import java.util.List;

public class LockListSettings {
    private List<ILock> lockList;
    private String cacheId;

    public LockListSettings(List<ILock> lockList, String cacheId) {
        this.lockList = lockList;
        this.cacheId = cacheId;
    }

    public List<ILock> getLocks() {
        return lockList;
    }

    public String getCacheId() {
        return cacheId;
    }

    public List<ItemData> getLocksAsItemData() {
        List<ItemData> result = new ArrayList<>();

        for (ILock lock : this.lockList) {
            result.add(lock.convert());
        }

        return result;
    }
}
