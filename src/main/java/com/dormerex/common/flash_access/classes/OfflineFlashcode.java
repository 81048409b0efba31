package com.dormerex.common.flash_access.classes;

/**
 * The offline decision for one lock: the flash code to show and the windows it came from. A null
 * accessDenied means access is granted.
 */
public class OfflineFlashcode {
    private final int lockId;
    private final String flashcode;
    private final long cacheStart;
    private final long cacheEnd;
    private final long scheduleStart;
    private final long scheduleEnd;
    private final String accessDenied;

    public OfflineFlashcode(int lockId, String flashcode, long cacheStart, long cacheEnd,
                            long scheduleStart, long scheduleEnd, String accessDenied) {
        this.lockId = lockId;
        this.flashcode = flashcode;
        this.cacheStart = cacheStart;
        this.cacheEnd = cacheEnd;
        this.scheduleStart = scheduleStart;
        this.scheduleEnd = scheduleEnd;
        this.accessDenied = accessDenied;
    }

    public String getFlashcode() {
        return flashcode;
    }

    public String getAccessDenied() {
        return accessDenied;
    }
}
