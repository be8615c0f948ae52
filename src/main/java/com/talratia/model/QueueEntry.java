package com.talratia.model;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Mutable state of one queue check-in. A position of -2 means no position yet; both the
 * constructor and reset() set it.
 */
public class QueueEntry {
    private long storeId;
    private int position;
    private long waitTime;
    private Date date;
    private String key;
    private long estimate;
    private boolean enabled;
    private Map<String, Object> attributes;
    private int status;
    private boolean flagged;
    private String employeeName;

    /**
     * Status is stored as a QueueStatus ordinal, so reordering that enum changes what stored
     * values mean.
     */
    public static int initialStatus = QueueStatus.WAITING.ordinal();

    public QueueEntry() {
        this.position = -2;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public void setPosition(int position) {
        if (position != -2) {
            int oldPosition = this.position;
        }
        this.position = position;
    }

    public void update(long storeId, long waitTime, int position, Date date, String key) {
        setStoreId(storeId);
        setWaitTime(waitTime);
        setPosition(position);
        setDate(date);
        onKeyChanged(key);
    }

    /**
     * Restores the defaults of a fresh entry. enabled and attributes are not touched.
     */
    public void reset() {
        setStoreId(0);
        setPosition(-2);
        setWaitTime(0);
        setStatus(QueueStatus.WAITING.ordinal());
        setFlagged(false);
        setDate(null);
        onKeyChanged(null);
        setKey(null);
        setEstimate(0);
    }

    public Date getDate() {
        return date;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public long getEstimate() {
        return estimate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<String, Object> getAttributes() {
        // Never null. The empty map is immutable, so callers must not write to it.
        return attributes == null ? Collections.<String, Object>emptyMap() : attributes;
    }

    /**
     * "store" is put after the attributes, so it replaces any attribute with that name. The +1 in
     * the size allows for it.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>(getAttributes().size() + 1);
        result.putAll(getAttributes());
        result.put("store", getStoreId());
        return result;
    }

    public boolean isInvited() {
        return getStatus() == QueueStatus.INVITED.ordinal();
    }

    public long getWaitTime() {
        return waitTime;
    }

    public String getKey() {
        return key;
    }

    public boolean isNearby() {
        return getStatus() == QueueStatus.NEARBY.ordinal();
    }

    public int getStatus() {
        return status;
    }

    public long getStoreId() {
        return storeId;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Requires both a store and a non-zero wait time, so an entry after reset() is never active.
     */
    public boolean isActive() {
        return storeId != 0 && waitTime != 0;
    }

    public boolean matchesStore(long storeId) {
        return this.storeId == storeId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setEstimate(long estimate) {
        this.estimate = estimate;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Receives the requested employee's name: update's 5th argument, null from reset().
     */
    public void onKeyChanged(String oldKey) {
        employeeName = oldKey;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Ordinals are the stored status values. New constants belong at the end.
     */
    public static enum QueueStatus {
        WAITING, NEARBY, CONFIRMED, INVITED, SERVING, FINISHED, CANCELLED, VOIDED
    }
}
