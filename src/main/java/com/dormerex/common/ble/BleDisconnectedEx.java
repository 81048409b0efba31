/*
 * Unchecked exception for a lost BLE link; its message is the localized ble_disconnected string
 * resource.
 */
package com.dormerex.common.ble;

import com.dormerex.common.R;
import com.dormerex.common.should_not_need_edit.I18N;

public class BleDisconnectedEx extends RuntimeException
{
    public BleDisconnectedEx()
    {
        super(I18N._T(R.string.ble_disconnected));
    }
}
