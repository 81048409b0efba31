/*
 * Wraps a parsed lock configuration, giving access to the whole configuration and to its
 * identifier.
 */
package com.dormerex.common.flashbox;

import com.dormerex.standalone.DormerexLongId;

public class FlashBox {
    private final LockConfigureType mConfigure;

    public FlashBox(LockConfigureType configure) {
        mConfigure = configure;
    }

    public DormerexLongId getKnobVid() { return mConfigure.vid; }

    public LockConfigureType getConfigure() {
        return mConfigure;
    }
}
