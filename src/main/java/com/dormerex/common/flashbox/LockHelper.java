/*
 * Integer constants for lock commands and options; some share values, such as cOpenLock_Acc and
 * cReadConfig_Sta, which are both 0.
 */
package com.dormerex.common.flashbox;

public class LockHelper {
   public static final int cOpenLock_Acc = 0;
   public static final int cReadConfig_Sta = 0;
   public static final int cGetUnitID_Sta = 2;
   public static final int cFLCReadLockStatus = 0x31;
   public static final int cFLCAccessLock = 0x32;
   public static final int cFLADeviceID = 1;

   public static final int cFLTIrDADrive = 1;
}
