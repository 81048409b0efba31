/*
 * Kinds of app events, covering device issue, door listing, lock connections and the flash access
 * steps, two of which can run offline.
 */
package com.dormerex.common;

import java.util.Arrays;
import java.util.List;

public enum AppEventType {
    ISSUE_DEVICE,
    GET_DOORS,
    CONNECT_TO_DOOR,
    CONNECT_TO_LOCK,
    CONNECT_TO_FLASH_LOCK,
    FLASH_ACCESS_GET_SETTINGS,
    FLASH_ACCESS_ACCESS_LOCK,           // request access
    FLASH_ACCESS_NOTIFY_OWNER_SUCCESS,  // notify owner successful
    FLASH_ACCESS_NOTIFY_OWNER_FAILURE,  // notify owner failure
    FLASH_ACCESS_ACCEPT_COOKIE,
    FLASH_ACCESS_DENY_COOKIE,           // access is denied
    FLASH_ACCESS_GET_SETTINGS_OFFLINE,          // offline setting
    FLASH_ACCESS_ACCESS_LOCK_OFFLINE;           // offline access

    /**
     * Builds a new two-element list on each call, so callers can't alter a shared copy.
     */
    public static List<AppEventType> getOfflineEventTypes() {
        return Arrays.asList(FLASH_ACCESS_GET_SETTINGS_OFFLINE, FLASH_ACCESS_ACCESS_LOCK_OFFLINE);
    }

    /**
     * True for every constant except the two offline ones, e.g. FLASH_ACCESS_ACCESS_LOCK is online
     * and FLASH_ACCESS_ACCESS_LOCK_OFFLINE is not.
     */
    public boolean isOnline() {
        return !getOfflineEventTypes().contains(this);
    }
}
