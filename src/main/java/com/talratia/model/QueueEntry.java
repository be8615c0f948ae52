/*
 * Holds the client-side record of one queue check-in: the store and invoice it belongs to, the
 * estimated wait, appointment time, filter, employee, a messaging flag and a status stored as a
 * QueueStatus ordinal. update writes in the values of a new check-in, reset clears them, and
 * isActive, isInvited and isNearby derive state from those fields. toMap turns the entry's
 * attributes plus its store id into a plain map.
 */
package com.talratia.model;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Mutable state of one queue check-in. An estimated wait of -2 means no estimate yet; both the
 * constructor and reset() set it.
 */
public class QueueEntry {
    private long storeId;
    private int estimatedWait;
    private long invoiceId;
    private Date appointmentTime;
    private String filterType;
    private long checkInTime;
    private boolean locationEnabled;
    private Map<String, Object> attributes;
    private int status;
    private boolean canMessage;
    private String employeeName;

    /**
     * Equals WAITING's ordinal, 0. Neither the constructor nor reset reads it: a new entry's
     * status is the field default 0, and reset uses WAITING.ordinal() directly.
     */
    public static int initialStatus = QueueStatus.WAITING.ordinal();

    public QueueEntry() {
        this.estimatedWait = -2;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public void setEstimatedWait(int estimatedWait) {
        this.estimatedWait = estimatedWait;
    }

    /**
     * Replaces store, invoice, wait, appointment time and employee in one call; status,
     * canMessage, filterType, checkInTime, locationEnabled and attributes keep their values.
     */
    public void update(long storeId, long invoiceId, int estimatedWait, Date appointmentTime, String employeeName) {
        setStoreId(storeId);
        setInvoiceId(invoiceId);
        setEstimatedWait(estimatedWait);
        setAppointmentTime(appointmentTime);
        setEmployeeName(employeeName);
    }

    /**
     * Restores the defaults of a fresh entry. locationEnabled and attributes are not touched.
     */
    public void reset() {
        setStoreId(0);
        setEstimatedWait(-2);
        setInvoiceId(0);
        setStatus(QueueStatus.WAITING.ordinal());
        setCanMessage(false);
        setAppointmentTime(null);
        setEmployeeName(null);
        setFilterType(null);
        setCheckInTime(0);
    }

    public Date getAppointmentTime() {
        return appointmentTime;
    }

    public boolean canMessage() {
        return canMessage;
    }

    public long getCheckInTime() {
        return checkInTime;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Never returns null: without attributes the result is an immutable empty map, otherwise it is
     * the stored map itself, so changes made through it reach this entry.
     */
    public Map<String, Object> getAttributes() {
        return attributes == null ? Collections.<String, Object>emptyMap() : attributes;
    }

    public Map<String, Object> toMap() {
        // The capacity leaves room for the extra "store" key. Because "store" is put after the
        // attributes, it replaces any attribute of that name; e.g. attributes {store: x, a: 1}
        // with store id 7 give {store: 7, a: 1}.
        HashMap<String, Object> result = new HashMap<>(getAttributes().size() + 1);
        result.putAll(getAttributes());
        result.put("store", getStoreId());
        return result;
    }

    public boolean isInvited() {
        // Status is compared as an ordinal, not as an enum constant.
        return getStatus() == QueueStatus.INVITED.ordinal();
    }

    public long getInvoiceId() {
        return invoiceId;
    }

    public String getFilterType() {
        return filterType;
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

    public int getEstimatedWait() {
        return estimatedWait;
    }

    /**
     * Requires both a store and a non-zero invoice id, so an entry after reset() is never active.
     */
    public boolean isActive() {
        return storeId != 0 && invoiceId != 0;
    }

    /**
     * A reset entry has store id 0, so matchesStore(0) is true for it.
     */
    public boolean matchesStore(long storeId) {
        return this.storeId == storeId;
    }

    public void setAppointmentTime(Date appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    public void setCanMessage(boolean canMessage) {
        this.canMessage = canMessage;
    }

    public void setCheckInTime(long checkInTime) {
        this.checkInTime = checkInTime;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public void setInvoiceId(long invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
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
     * Statuses are kept by ordinal, so the order of these constants is part of the stored value;
     * WAITING must stay first for the default status 0 to mean WAITING.
     */
    public static enum QueueStatus {
        WAITING, NEARBY, CONFIRMED, INVITED, SERVING, FINISHED, CANCELLED, VOIDED
    }
}
