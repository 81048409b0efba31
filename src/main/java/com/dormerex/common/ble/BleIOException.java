/*
 * Unchecked exception carrying a BLE I/O error text; BLEKeyConnection retries on it or wraps it.
 */
package com.dormerex.common.ble;

public class BleIOException extends RuntimeException
{
    public BleIOException(String errString)
    {
        super(errString);
    }
}
