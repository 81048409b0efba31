/*
 * Records lock and PIN outcomes as OfflineEvent rows through SQLOfflineEvents. Each public log
 * method opens its own SQLOfflineEvents in try-with-resources, so the store is closed after a
 * single addOfflineEvent call, then builds the event through one of two createOfflineEvent
 * overloads stamped with Util.currentTimeSeconds. Lock events choose a door or flash event type
 * from the lock's LockType, copy the lock's identifiers and leave the person id empty; PIN events
 * store the PIN as the person id and set no lock fields. Nothing is kept between calls.
 */
package com.dormerex.common.flash_access.utils;

import android.content.Context;

import com.dormerex.common.flash_access.classes.OfflineEvent;
import com.dormerex.common.flash_access.data_classes.SQLOfflineEvents;
import com.dormerex.common.flash_access.enums.LockType;
import com.dormerex.common.flash_access.enums.OfflineEventType;
import com.dormerex.common.flash_access.interfaces.ILock;
import com.dormerex.standalone.Util;

public class OfflineEventUtil {

    public static void logLockAccessGranted(ILock lock, Context context){
        // A fresh store is opened for each event and closed on leaving the block, even when
        // building or adding the event throws.
        try ( SQLOfflineEvents offlineEvents = new SQLOfflineEvents(context)) {
            OfflineEvent event = createOfflineEvent(getGrantedEventType(lock), lock);
            offlineEvents.addOfflineEvent(event, context);
        }
    }

    private static OfflineEventType getGrantedEventType(ILock lock){

        // Only LockType.Door yields a door event; every other lock type falls through to the flash
        // variant.
        return lock.getLockType() == LockType.Door ? OfflineEventType.DoorAccessGranted : OfflineEventType.FlashAccessGranted;
    }

    public static void logNotifyOwner(boolean succeeded, ILock lock, Context context) {
        try (SQLOfflineEvents offlineEvents = new SQLOfflineEvents(context)) {
            OfflineEvent event = createOfflineEvent(getNotifyOwnerEventType(succeeded, lock), lock);
            offlineEvents.addOfflineEvent(event,context);
        }
    }

    private static OfflineEventType getNotifyOwnerEventType(boolean succeeded, ILock lock){

        // Four outcomes from the lock type crossed with the succeeded flag, for example a non-door
        // lock with succeeded false logs FlashAccessNotifyFailed.
        if (lock.getLockType() == LockType.Door)
            return succeeded ? OfflineEventType.DoorAccessNotifySucceeded : OfflineEventType.DoorAccessNotifyFailed;

        return succeeded ? OfflineEventType.FlashAccessNotifySuccess : OfflineEventType.FlashAccessNotifyFailed;
    }

    public static void logLockAccessDeniedOutOfSchedule(ILock lock, Context context){
        try (SQLOfflineEvents offlineEvents = new SQLOfflineEvents(context)) {
            OfflineEvent event = createOfflineEvent(getDeniedOutOfScheduleEventType(lock), lock);
            offlineEvents.addOfflineEvent(event, context);
        }
    }

    private static OfflineEventType getDeniedOutOfScheduleEventType(ILock lock){

        return lock.getLockType() == LockType.Door ? OfflineEventType.DoorAccessDeniedOutOfSchedule : OfflineEventType.FlashAccessDeniedOutOfSchedule;
    }

    public static void logLockAccessDeniedScheduleExpired(ILock lock, Context context){
        try (SQLOfflineEvents offlineEvents = new SQLOfflineEvents(context)) {
            OfflineEvent event = createOfflineEvent(getDeniedScheduleExpiredEventType(lock), lock);
            offlineEvents.addOfflineEvent(event, context);
        }
    }

    private static OfflineEventType getDeniedScheduleExpiredEventType(ILock lock){

        return lock.getLockType() == LockType.Door ? OfflineEventType.DoorAccessDeniedOutOfSchedule : OfflineEventType.FlashAccessDeniedExpired;
    }

    public static void logInvalidPIN(String pin, Context context){
        try (SQLOfflineEvents offlineEvents = new SQLOfflineEvents(context)) {
            // The PIN itself is passed as the person id, through the string overload of
            // createOfflineEvent, so the event carries no lock fields.
            OfflineEvent event = createOfflineEvent(OfflineEventType.FlashAccessInvalidPIN, pin);
            offlineEvents.addOfflineEvent(event, context);
        }
    }

    public static void logValidPIN(String pin, Context context){
        try (SQLOfflineEvents offlineEvents = new SQLOfflineEvents(context)) {
            OfflineEvent event = createOfflineEvent(OfflineEventType.FlashAccessValidPIN, pin);
            offlineEvents.addOfflineEvent(event, context);
        }
    }

    private static OfflineEvent createOfflineEvent(OfflineEventType eventType, ILock lock){

        // Person id is set to an empty string so a lock event carries lock id, group, serial and
        // time-zone index but no person.
        return new OfflineEvent.Builder().setLockId(lock.getLockId())
                                         .setGroupId(lock.getGroupId())
                                         .setLockSerial(lock.getLockSerial())
                                         .setLockTzIndex(lock.getLockTzIndex())
                                         .setPersonId("")
                                         .setTimestamp(Util.currentTimeSeconds())
                                         .setEventType(eventType)
                                         .build();
    }

    private static OfflineEvent createOfflineEvent(OfflineEventType eventType, String personId){

        // Only person id, timestamp and event type are set; lock id, group, serial and time-zone
        // index keep whatever the builder holds by default.
        return new OfflineEvent.Builder().setPersonId(personId)
                                         .setTimestamp(Util.currentTimeSeconds())
        .                                setEventType(eventType)
                                         .build();
    }
}
