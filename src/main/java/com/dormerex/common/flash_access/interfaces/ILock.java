package com.dormerex.common.flash_access.interfaces;

import android.os.Parcelable;

import com.dormerex.common.data_classes.ItemData;
import com.dormerex.common.flash_access.classes.CacheCodes;
import com.dormerex.common.flash_access.enums.LockType;

/**
 * Parcelable so locks can be passed between Android components in Intents or Bundles.
 */
public interface ILock extends Parcelable {
    int     getLockId();
    int     getGroupId();
    String  getLockSerial();
    /**
     * Time zone index stored with each offline event as tz_index.
     */
    int     getLockTzIndex();
    String  getLockName();
    LockType getLockType();
    CacheCodes getLockCache();

    /**
     * @param tzTime
     *          the time to check
     * @return
     *          true if the lock has expired at the given time
     */
    boolean isExpired(final long tzTime);

    /**
     * @return
     *          true if the lock is still usable.
     */
    boolean isAvailable();

    /**
     * @return
     *          A converted ItemData version of the class
     */
    ItemData convert();
}
