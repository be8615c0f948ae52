/*
 * Holds one store's address, flags, wait times, weekly hours, brand texts and form-field
 * definitions, as filled in by StoreParser. Wait-time display, addresses, localized texts and
 * today's hours are derived from these fields on demand. copyFrom notifies the store-changed
 * listeners only for a new wait time or, on appointment-based stores, a new appointment time. Form
 * fields are built lazily and cached until copyFrom clears the cache. Hours are looked up by a
 * Monday-first day index, and a helper converts Calendar days to that index.
 */
package com.talratia.model;

import android.os.SystemClock;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.base.lib.app.data.ChangeListener;
import common.base.lib.app.data.Updatable;
import common.base.lib.app.data.UpdatableList;

/**
 * Store details from the server. copyFrom takes in a freshly polled copy. Locations, employees and
 * their wait estimates each keep their own listeners and last-set time.
 */
public class Store implements Updatable<Store> {
    private String brandName;
    private String name;
    private String number;
    private String street;
    private String street2;
    private String city;
    private String state;
    private String zipCode;
    private String phone;
    private String proximity;
    private boolean chooseEmployee;
    /**
     * A negative value is shown as N/A by getWaitTimeDisplay.
     */
    private int currentEstimatedWaitTime;

    /**
     * The cap used by getWaitTimeDisplay; StoreParser sets it to 999 when the value is absent.
     */
    private int maxWaitTimeForDisplay;

    public int minutesUnavailableAfterOpening, minutesUnavailableBeforeClosing;

    private int stateFlag;
    private int minutesUntilClose;
    private int minutesAfterOpen;
    private boolean checkInAllowedNow;
    private boolean appointmentBased;
    private boolean collectBirthDate, collectMultipleNames;
    private boolean beforeOpenSameDay;
    private boolean checkInBeforeOpenAllowed;
    private boolean checkInDisabled;
    private boolean shouldEncryptCustomers;

    private boolean useCustomFields;
    /**
     * Raw custom field definitions; StoreParser sets them only when useCustomFields is true, so
     * this can stay null otherwise.
     */
    private JSONArray storeFormFields;


    private long storeId;

    private Date nextAppointmentTime;

    /**
     * Set from SystemClock.uptimeMillis on each setter call, so these values can be compared only
     * with other uptimeMillis readings, not with wall-clock time.
     */
    private long locationsUpdatedAt, waitEstimatesUpdatedAt;
    private int mapIconOffsetDirection;
    private boolean inviteEnabled, requireArrivalConfirmationBeforeInvite, requireMessagingForInvite;
    private LatLng location;

    /**
     * Keyed by day index, from 1 for Monday to 7 for Sunday, as StoreParser fills it from each
     * OpenHours dayOfWeek.
     */
    private SparseArray<OpenHours> hoursByDay;
    /**
     * The source of the localized message, emergency and hours-footer texts.
     */
    public JSONObject brandInfo;

    public long getLocationsUpdatedAt() {
        return locationsUpdatedAt;
    }
    public void setCollectBirthDate(boolean collectBirthDate) {
        this.collectBirthDate = collectBirthDate;
    }
    public LatLng getLocation() {
        return location;
    }
    public void setCollectMultipleNames(boolean collectMultipleNames) {
        this.collectMultipleNames = collectMultipleNames;
    }
    public int getMapIconOffsetDirection() {
        return mapIconOffsetDirection;
    }
    public void setWaitEstimates(LongSparseArray<Integer> waitEstimates) {
        // The time is stamped even when nothing changed, so it records the last call rather than
        // the last change.
        waitEstimatesUpdatedAt = SystemClock.uptimeMillis();
        // A first call or a change in size counts as a change without comparing values; otherwise
        // the loop checks each new key against the old map and stops at the first difference.
        // Example: old {5: 10} and new {5: 10} keep the old map and notify nobody, while new {5:
        // 12} replaces it and notifies.
        boolean changed = this.waitEstimates == null || this.waitEstimates.size() != waitEstimates.size();
        for (int i = waitEstimates.size() - 1; i >= 0 && !changed; i--) {
            Integer old = this.waitEstimates.get(waitEstimates.keyAt(i));
            if (old == null || !old.equals(waitEstimates.valueAt(i))) {
                changed = true;
            }
        }
        if (changed) {
            // The incoming array is stored by reference, so later changes the caller makes to it
            // show up here.
            this.waitEstimates = waitEstimates;
            for (ChangeListener listener : waitEstimatesListeners) {
                listener.onChanged();
            }
        }
    }

    public int getMaxWaitTimeForDisplay() {
        return maxWaitTimeForDisplay;
    }

    /**
     * Per-employee estimates keyed by employee id; null until setWaitEstimates is first called.
     */
    private LongSparseArray<Integer> waitEstimates;
    private long employeesUpdatedAt;
    /**
     * The boolean returned by update decides whether the employee listeners run.
     */
    private final UpdatableList<Customer> employees = new UpdatableList<>(0);
    /**
     * There is one listener list per kind of change. Each list is notified in registration order,
     * and a listener added twice runs twice.
     */
    private final List<ChangeListener> locationsListeners = new ArrayList<ChangeListener>(1), employeesListeners = new ArrayList<ChangeListener>(1), waitEstimatesListeners = new ArrayList<ChangeListener>(1), storeChangedListeners = new ArrayList<ChangeListener>(1);

    public void addEmployeesListener(ChangeListener listener) {
        employeesListeners.add(listener);
    }

    public void setEmployees(List<Customer> employees) {
        // Stamped before the comparison, so the time moves even when no listener is told.
        employeesUpdatedAt = SystemClock.uptimeMillis();
        if (this.employees.update(employees)) {
            for (ChangeListener listener : employeesListeners) {
                listener.onChanged();
            }
        }
    }

    public int getMinutesAfterOpen() {
        return minutesAfterOpen;
    }

    public void setHours(SparseArray<OpenHours> hours) {
        this.hoursByDay = hours;
    }

    public int getMinutesUnavailableAfterOpening() {
        return minutesUnavailableAfterOpening;
    }

    public void setInviteEnabled(boolean inviteEnabled) {
        this.inviteEnabled = inviteEnabled;
    }

    public int getMinutesUnavailableBeforeClosing() {
        return minutesUnavailableBeforeClosing;
    }

    public void setLocation(LatLng latLng) {
        this.location = latLng;
    }

    public int getMinutesUntilClose() {
        return minutesUntilClose;
    }

    public void setMapIconOffsetDirection(int mapIconOffsetDirection) {
        this.mapIconOffsetDirection = mapIconOffsetDirection;
    }

    public String getName() {
        return name;
    }

    public void setMaxWaitTimeForDisplay(int maxWaitTimeForDisplay) {
        this.maxWaitTimeForDisplay = maxWaitTimeForDisplay;
    }


    public Date getNextAppointmentTime() {
        return AppUtils.copyDate(this.nextAppointmentTime);
    }

    public void setMinutesAfterOpen(int minutesAfterOpen) {
        this.minutesAfterOpen = minutesAfterOpen;
    }

    public String getPhone() {
        return phone;
    }

    public void setMinutesUnavailableAfterOpening(int minutesUnavailableAfterOpening) {
        this.minutesUnavailableAfterOpening = minutesUnavailableAfterOpening;
    }


    private final UpdatableList<LocationOption> locations = new UpdatableList<>(0);

    public List<LocationOption> getLocations() {
        // Callers get a read-only view; changes go through setLocations.
        return Collections.unmodifiableList(locations);
    }

    public void setMinutesUnavailableBeforeClosing(int minutesUnavailableBeforeClosing) {
        this.minutesUnavailableBeforeClosing = minutesUnavailableBeforeClosing;
    }

    public String getProximity() {
        return proximity;
    }

    public void setMinutesUntilClose(int minutesUntilClose) {
        this.minutesUntilClose = minutesUntilClose;
    }

    public boolean isRequireArrivalConfirmationBeforeInvite() {
        return requireArrivalConfirmationBeforeInvite;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRequireMessagingForInvite() {
        return requireMessagingForInvite;
    }

    public void setNextAppointmentTime(Date nextAppointmentTime) {
        this.nextAppointmentTime = AppUtils.copyDate(nextAppointmentTime);
    }

    public String getState() {
        return state;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getStateFlag() {
        return stateFlag;
    }

    /**
     * Same rule as setEmployees: the time is always updated, listeners only on a reported change.
     */
    public void setLocations(List<LocationOption> locations) {
        locationsUpdatedAt = SystemClock.uptimeMillis();
        if (this.locations.update(locations)) {
            for (ChangeListener listener : locationsListeners) {
                listener.onChanged();
            }
        }
    }

    public long getStoreId() {
        return storeId;
    }

    public void setProximity(String proximity) {
        this.proximity = proximity;
    }

    public String getNumber() {
        return number;
    }

    public void setStoreFormFields(JSONArray storeFormFields) {
        this.storeFormFields = storeFormFields;
    }

    public boolean isUseCustomFields() {
        return useCustomFields;
    }

    public void setRequireArrivalConfirmationBeforeInvite(boolean requireArrivalConfirmationBeforeInvite) {
        this.requireArrivalConfirmationBeforeInvite = requireArrivalConfirmationBeforeInvite;
    }

    public int getCurrentEstimatedWaitTime() {
        return currentEstimatedWaitTime;
    }

    public void setRequireMessagingForInvite(boolean requireMessagingForInvite) {
        this.requireMessagingForInvite = requireMessagingForInvite;
    }

    public String getWaitTimeDisplay() {
        int wait = this.currentEstimatedWaitTime;
        // Example with maxWaitTimeForDisplay at 999: a wait of 1200 shows as 999+, 15 shows as 15,
        // and a negative wait shows as N/A. The cap is checked before the sign.
        if (wait > getMaxWaitTimeForDisplay()) {
            return getMaxWaitTimeForDisplay() + "+";
        } else if (wait >= 0) {
            return "" + wait;
        } else {
            return "N/A";
        }
    }

    public void setShouldEncryptCustomers(boolean shouldEncryptCustomers) {
        this.shouldEncryptCustomers = shouldEncryptCustomers;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setState(String state) {
        this.state = state;
    }

    // Returns true if our wait estimates include values for all employees in the saved list
    public boolean hasCompleteWaitEstimates() {
        // With no saved employees, any non-null set of estimates counts as complete.
        return waitEstimates != null && waitEstimates.size() >= employees.size();
    }

    public void setStateFlag(int stateFlag) {
        this.stateFlag = stateFlag;
    }

    public boolean hasEmployees() {
        // Counts only what setEmployees has stored, since copyFrom leaves employees untouched.
        return employees.size() > 0;
    }

    public void setStoreId(long storeId) {
        this.storeId = storeId;
    }

    public boolean hasLocations() {
        return locations.size() > 0;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isAppointmentBased() {
        return appointmentBased;
    }

    public void setUseCustomFields(boolean useCustomFields) {
        this.useCustomFields = useCustomFields;
    }

    public void addWaitEstimatesListener(ChangeListener listener) {
        waitEstimatesListeners.add(listener);
    }

    public boolean isBeforeOpenSameDay() {
        return beforeOpenSameDay;
    }

    public void setCurrentEstimatedWaitTime(int currentEstimatedWaitTime) {
        this.currentEstimatedWaitTime = currentEstimatedWaitTime;
    }

    public void addLocationsListener(ChangeListener listener) {
        locationsListeners.add(listener);
    }

    public void addStoreChangedListener(ChangeListener listener) {
        storeChangedListeners.add(listener);
    }



    /**
     * Removes only the first matching entry when a listener was added more than once.
     */
    public void removeEmployeesListener(ChangeListener listener) {
        employeesListeners.remove(listener);
    }
    public void removeWaitEstimatesListener(ChangeListener listener) {
        waitEstimatesListeners.remove(listener);
    }
    public void removeLocationsListener(ChangeListener listener) {
        locationsListeners.remove(listener);
    }


    public void removeStoreChangedListener(ChangeListener listener) {
        storeChangedListeners.remove(listener);
    }




    public boolean isCheckInAllowedNow() {
        return checkInAllowedNow;
    }
    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }


    public boolean isCheckInBeforeOpenAllowed() {
        return checkInBeforeOpenAllowed;
    }
    public boolean isCheckInDisabled() {
        return checkInDisabled;
    }


    public Object getField(String backingField) {
        // Maps a field name to the getter of one of ten text fields; any other name returns null.
        // backingField must not be null because equals is called on it.
        return backingField.equals("brandName") ? getBrandName() : (backingField.equals("number") ? getNumber() : (backingField.equals("name") ? getName() : (backingField.equals("street") ? getStreet() :(backingField.equals("street2") ? getStreet2() : (backingField.equals("city") ? getCity() : (backingField.equals("state") ? getState() : (backingField.equals("zipCode") ? getZipCode() : (backingField.equals("phone") ? getPhone() : (backingField.equals("proximity") ? getProximity() : null)))))))));
    }

    public boolean isChooseEmployee() {
        return chooseEmployee;
    }

    public Date getTodayCloseTime() {
        // Takes today's weekday from the default calendar and needs hours for that day, because
        // the lookup returns null for a missing day.
        return getHoursForCalendarDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).getCloseTime();
    }


    public boolean isCollectBirthDate() {
        return collectBirthDate;
    }




    public String getStreet() {
        return street;
    }

    public boolean isCollectMultipleNames() {
        return collectMultipleNames;
    }

    public String getStreet2() {
        return street2;
    }

    public String getSingleLineAddress() {
        // This single-line form leaves out street2 and proximity, and a null part appears as the
        // text null.
        return getStreet() + ", " + getCity() + ", " +getState() + " " + getZipCode();
    }

    public String getEmergencyText() {
        // Null when brandInfo is absent or has no usable emergency text.
        return getLocalizedField("emergency");
    }




    public String formatAddress(boolean includeProximity) {
        StringBuilder builder = new StringBuilder();
        // Proximity is added in parentheses on its own first line, but only when it is requested
        // and not empty.
        if (includeProximity && proximity != null && proximity.length() > 0) {
            builder.append('(').append(proximity).append(")\n");
        }
        builder.append(street);
        // street2 gets its own line only when it is not empty; the last line is city, state and
        // zip code.
        if (street2 != null && street2.length() > 0) {
            builder.append('\n').append(street2);
        }
        builder.append('\n').append(city).append(", ").append(state).append(' ').append(zipCode);
        return builder.toString();
    }

    public String getHoursFooter() {
        // Null when brandInfo is absent or has no usable hoursFooter text.
        return getLocalizedField("hoursFooter");
    }

    @Override
    public boolean copyFrom(Store poller) {
        // Compared before the new value is copied in, because afterwards the two values would
        // always match.
        boolean dataUpdated = currentEstimatedWaitTime != poller.getCurrentEstimatedWaitTime();

        currentEstimatedWaitTime = poller.getCurrentEstimatedWaitTime();
        // The appointment time is taken only from appointment-based copies, so a store that stops
        // using appointments keeps its last time.
        if (poller.isAppointmentBased()) {
            Date pollerAppointmentTime = poller.getNextAppointmentTime();
            // The reference check treats two nulls as equal. When only the old time is null,
            // equals on the new time returns false and marks a change.
            dataUpdated = dataUpdated || pollerAppointmentTime != nextAppointmentTime && (pollerAppointmentTime == null || !pollerAppointmentTime.equals(nextAppointmentTime));
            nextAppointmentTime = pollerAppointmentTime;
        }

        // Listeners run before the fields below are copied, so during the callback only the wait
        // time and appointment time are new.
        if (dataUpdated) {
            for (ChangeListener listener : storeChangedListeners) {
                listener.onChanged();
            }
        }

        // storeId, proximity, locations, employees, wait estimates and their update times are not
        // copied and keep their current values.
        location = poller.getLocation();

        brandName = poller.getBrandName();
        name = poller.getName();
        number = poller.getNumber();
        street = poller.getStreet();
        street2 = poller.getStreet2();
        city = poller.getCity();
        state = poller.getState();
        zipCode = poller.getZipCode();
        phone = poller.getPhone();
        hoursByDay = poller.getHours();

        chooseEmployee = poller.isChooseEmployee();
        appointmentBased = poller.isAppointmentBased();
        collectBirthDate = poller.isCollectBirthDate();
        collectMultipleNames = poller.isCollectMultipleNames();

        beforeOpenSameDay = poller.beforeOpenSameDay;
        checkInBeforeOpenAllowed = poller.checkInBeforeOpenAllowed;
        checkInAllowedNow = poller.checkInAllowedNow;
        checkInDisabled = poller.checkInDisabled;
        shouldEncryptCustomers = poller.shouldEncryptCustomers;

        useCustomFields = poller.useCustomFields;
        storeFormFields = poller.storeFormFields;
        // Clears the cached form fields so getFormFields rebuilds them from the newly copied
        // definitions.
        formFieldList = null;

        brandInfo = poller.getBrandInfo();

        minutesUntilClose = poller.getMinutesUntilClose();
        minutesAfterOpen = poller.getMinutesAfterOpen();
        maxWaitTimeForDisplay = poller.getMaxWaitTimeForDisplay();
        minutesUnavailableAfterOpening = poller.getMinutesUnavailableAfterOpening();
        minutesUnavailableBeforeClosing = poller.getMinutesUnavailableBeforeClosing();
        stateFlag = poller.getStateFlag();
        mapIconOffsetDirection = poller.getMapIconOffsetDirection();
        inviteEnabled = poller.isInviteEnabled();
        requireArrivalConfirmationBeforeInvite = poller.isRequireArrivalConfirmationBeforeInvite();
        requireMessagingForInvite = poller.isRequireMessagingForInvite();

        // Reports only wait-time and appointment changes; changes in the other copied fields still
        // return false.
        return dataUpdated;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }
    public void setChooseEmployee(boolean chooseEmployee) {
        this.chooseEmployee = chooseEmployee;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setStreet(String street) {
        this.street = street;
    }
    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public long getEmployeesUpdatedAt() {
        return employeesUpdatedAt;
    }
    public List<Customer> getEmployees() {
        return Collections.unmodifiableList(employees);
    }
    public void setAppointmentBased(boolean appointmentBased) {
        this.appointmentBased = appointmentBased;
    }
    public void setBeforeOpenSameDay(boolean beforeOpenSameDay) {
        this.beforeOpenSameDay = beforeOpenSameDay;
    }
    public void setCheckInAllowedNow(boolean checkInAllowedNow) {
        this.checkInAllowedNow = checkInAllowedNow;
    }
    public void setCheckInBeforeOpenAllowed(boolean checkInBeforeOpenAllowed) {
        this.checkInBeforeOpenAllowed = checkInBeforeOpenAllowed;
    }
    public void setCheckInDisabled(boolean checkInDisabled) {
        this.checkInDisabled = checkInDisabled;
    }

    public long getWaitEstimatesUpdatedAt() {
        return waitEstimatesUpdatedAt;
    }
    public List<FormFieldDefinition> getFormFields(final String token) {
        // Built on the first call and then cached, so the token matters only on that build; later
        // calls return the cache until copyFrom clears it.
        if (formFieldList == null) {
            if (isUseCustomFields()) {
                try {
                    formFieldList = FormFieldDefinition.parseFields(storeFormFields);
                } catch (JSONException e) {
                    // A parse failure falls back to the default fields, which are then cached just
                    // like a parsed result.
                    Log.w("FormField", "error parsing custom fields", e);
                    formFieldList = defaultFormFields(token);
                }
            } else {
                formFieldList = defaultFormFields(token);
            }
        }
        return formFieldList;
    }

    private List<FormFieldDefinition> defaultFormFields(final String token) {
        // One fixed token selects the wait-list fields; otherwise collectBirthDate chooses between
        // the half and full field sets. token must not be null.
        if (token.equals("Acme-Labs")) {
            return FormFieldDefinition.loadWaitListFields();
        } else {
            return isCollectBirthDate() ? FormFieldDefinition.loadHalfFields() : FormFieldDefinition.loadFullFields();
        }
    }

    /**
     * Cache for getFormFields; null means not yet built.
     */
    private List<FormFieldDefinition> formFieldList;

    public void setBrandInfo(JSONObject brandInfo) {
        this.brandInfo = brandInfo;
    }

    /**
     * Returns the map itself, which copyFrom also takes from the polled copy by reference.
     */
    public SparseArray<OpenHours> getHours() {
        return hoursByDay;
    }

    /** @see Calendar#DAY_OF_WEEK*/
    public OpenHours getHoursForCalendarDay(int calendarDay) {
        // Calendar days start on Sunday, the day index starts on Monday
        int dayIndex = calendarDay - 1;
        // Example: Calendar.MONDAY (2) gives index 1, and Calendar.SUNDAY (1) gives 0, which wraps
        // to 7.
        return getHoursForDayIndex(dayIndex == 0 ? 7 : dayIndex);
    }

    public String getBrandName() {
        return brandName;
    }

    public OpenHours getHoursForDayIndex(int dayIndex) {
        // Returns null for a day index that has no entry.
        return hoursByDay.get(dayIndex);
    }


    public boolean isInviteEnabled() {
        return inviteEnabled;
    }







    public JSONObject getBrandInfo() {
        return brandInfo;
    }

    public String getCity() {
        return city;
    }

    public String formatAddress() {
        return formatAddress(true);
    }
    public int getWaitEstimate(long employeeId) {
        // A negative id returns the store's current wait time instead of an employee's estimate.
        if (employeeId < 0) {
            return getCurrentEstimatedWaitTime();
        }

        // -1 when no estimates have been set.
        if (waitEstimates != null) {
            // An employee id with no entry also returns the -1 default.
            return waitEstimates.get(employeeId, -1);
        }
        return -1;
    }

    public String getMessage() {
        return getLocalizedField("message");
    }

    public String getLocalizedField(String fieldName) {
        String loc = null;
        if (getBrandInfo() != null) {
            // The localized value for the default locale is turned into text and returned only
            // when AppUtils.isPresent accepts it; otherwise null is returned.
            loc = AppUtils.optLocalized(Locale.getDefault(), getBrandInfo(), fieldName).toString();
            if (AppUtils.isPresent(loc)) {
                return loc;
            }
        }
        return null;
    }

    public String getTodayCloseTimeText() {
        // Formats the close time for today's weekday, so hours must exist for that day, as
        // getTodayCloseTime requires.
        return AppUtils.formatTime(getTodayCloseTime());
    }
}
