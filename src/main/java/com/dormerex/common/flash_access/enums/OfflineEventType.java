/*
 * Gives each offline access event a fixed integer code that is used for storage, and maps codes
 * back to constants, with Unknown (-1) for any unmatched code.
 */
package com.dormerex.common.flash_access.enums;

public enum OfflineEventType {
    FlashAccessGranted(442),
    FlashAccessDeniedExpired(443),
    FlashAccessDeniedOutOfSchedule(444),
    FlashAccessValidPIN(445),
    FlashAccessInvalidPIN(446),
    FlashAccessNotifySuccess(436),
    FlashAccessNotifySuccessOffline(447),
    FlashAccessNotifyFailed(437),
    FlashAccessNotifyFailedOffline(448),
    
    DoorAccessGranted(615),
    DoorAccessDeniedOutOfSchedule(616),
    DoorAccessNotifyFailed(617),
    DoorAccessNotifySucceeded(618),
    
    Unknown(-1);

    private final int code;
    OfflineEventType(int code) {
        this.code = code;
    }

    public int code() {
        return this.code;
    }

    /**
     * Re-parses its own code. Because no two constants share a code, this yields the constant
     * itself, so only the four Door constants return true.
     */
    public boolean isDoorEvent() {
        switch (parse(code)) {
            case DoorAccessGranted: case DoorAccessDeniedOutOfSchedule: case DoorAccessNotifyFailed: case DoorAccessNotifySucceeded:
                return true;
            default:
                return false;
        }
    }

    /**
     * Linear search by code, not by ordinal: parse(999) returns Unknown.
     */
    public static OfflineEventType parse(int code) {
        for (OfflineEventType e : OfflineEventType.values()) {
            if (code ==  e.code) {
                return e;
            }
        }
        return Unknown;
    }
}
