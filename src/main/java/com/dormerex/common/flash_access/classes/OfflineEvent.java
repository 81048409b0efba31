/*
 * Holds the data of one offline event: lock serial, lock id, time-zone index, person id,
 * timestamp, group id, uid and event type. Every field has a getter and a setter. Builder offers
 * chained setters for every field except uid.
 */
package com.dormerex.common.flash_access.classes;

import com.dormerex.common.flash_access.enums.OfflineEventType;

public class OfflineEvent {
    private String lockSerial;
    private int lockId;
    private int tzIndex;
    private String personId;
    private long timestamp;
    private int groupId;
    private int uid;
    /**
     * Exposed through getEventType and setEventType rather than a getter and setter named after
     * the field.
     */
    private OfflineEventType type;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getLockId() {
        return lockId;
    }

    public void setLockId(int lockId) {
        this.lockId = lockId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getLockSerial() {
        return lockSerial;
    }

    public void setLockSerial(String lockSerial) {
        this.lockSerial = lockSerial;
    }

    public int getTzIndex() {
        return tzIndex;
    }

    public void setTzIndex(int tzIndex) {
        this.tzIndex = tzIndex;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public OfflineEventType getEventType() {
        return type;
    }

    public void setEventType(OfflineEventType type) {
        this.type = type;
    }

    /**
     * Creates one OfflineEvent up front, and each chained setter writes straight into it.
     */
    public static class Builder {
        private OfflineEvent offlineEvent;

        public Builder() {
            offlineEvent = new OfflineEvent();
        }

        public Builder setLockId(int id) {
            offlineEvent.setLockId(id);
            return this;
        }

        public Builder setGroupId(int groupId) {
            offlineEvent.setGroupId(groupId);
            return this;
        }

        public Builder setLockSerial(String serial) {
            offlineEvent.setLockSerial(serial);
            return this;
        }

        public Builder setLockTzIndex(int tzIndex) {
            offlineEvent.setTzIndex(tzIndex);
            return this;
        }

        public Builder setPersonId(String id) {
            offlineEvent.setPersonId(id);
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            offlineEvent.setTimestamp(timestamp);
            return this;
        }

        public Builder setEventType(OfflineEventType type) {
            offlineEvent.setEventType(type);
            return this;
        }

        /**
         * Returns that same instance, not a copy, so Builder calls made after build still change
         * the event already returned; uid stays 0 unless setUid is called on the event.
         */
        public OfflineEvent build() {
            return offlineEvent;
        }
    }
}
