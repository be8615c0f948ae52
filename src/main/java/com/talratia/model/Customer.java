/*
 * Models a customer as a fixed identity (id, first and last name) plus mutable status: active,
 * checked-in and deleted flags, the next appointment time and product ids. fromJson builds one
 * from a server object. copyFrom later merges a fresher copy's mutable fields into an existing
 * instance and, if any field differed, calls every registered ChangeListener once. Sorting puts
 * negative ids first by id, then orders the rest by last name.
 */
package com.talratia.model;

import common.base.lib.app.data.ChangeListener;
import common.base.lib.app.data.Updatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer implements Comparable<Customer>, Updatable<Customer>{
	// Immutable
	private final long customerId;
	private final String firstName;
	private final String lastName;

	private List<ChangeListener> listeners = new ArrayList<>(1);

	// Mutable
	private boolean active;
	private boolean checkedIn;
	private boolean deleted;
	private Date nextAppointmentTime;
	private List<Long> productIds;

	/**
	 * Sentinel with id -1; compareTo orders it by id, so it sorts ahead of every customer with a
	 * non-negative id.
	 */
	public static final Customer NEXT_AVAILABLE = new Customer(-1, "Next", "Available");

	public Customer(long customerId, String firstName, String lastName) {
		this.customerId = customerId;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	private static StringBuilder appendIfPresent(StringBuilder sb, String s) {
		if(s != null)
			sb.append(s);

		return sb;
	}

	/**
	 * The three flags and the productIds array are required, so a missing key throws
	 * JSONException, while missing names become empty strings through optString.
	 */
	public static Customer fromJson(JSONObject json) throws JSONException {
		JSONObject idObj = AppUtils.getNestedObject(json, "objectId.idSnapshot");
		Customer customer = new Customer(idObj.getLong("id"), json.optString("firstName"), json.optString("lastName"));
		customer.setActive(json.getBoolean("active"));
		customer.setDeleted(json.getBoolean("deleted"));
		customer.setCheckedIn(json.getBoolean("checkedIn"));
		customer.setProductIds(parseProductIds(json.getJSONArray("productIds")));
		customer.setNextAppointmentTime(AppUtils.parseDateTime(json.optString("nextAppointmentTime")));
		return customer;
	}

	/**
	 * Returns a fixed-size list backed by the array, so add or remove on the result throws
	 * UnsupportedOperationException.
	 */
	private static List<Long> parseProductIds(JSONArray array) throws JSONException {
		Long[] productIds = new Long[array.length()];
		for (int i = 0; i < productIds.length; i++)
			productIds[i] = array.getLong(i);

		return Arrays.asList(productIds);
	}

	public void addListener(ChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public int compareTo(Customer another) {
		// If either side has a negative id, only the ids decide: NEXT_AVAILABLE (-1) against id 42
		// gives a negative result and sorts first.
		if(getCustomerId() < 0 || another.getCustomerId() < 0)
			return Long.valueOf(getCustomerId()).compareTo(another.getCustomerId());

		// A null last name falls back to the full name, so a customer with only the first name Ann
		// compares as "Ann"; ordering is case-sensitive.
		String a = getLastName() != null ? getLastName() : getFullName();
		String b = another.getLastName() != null ? another.getLastName() : another.getFullName();
		return a.compareTo(b);
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object obj) {
		// Mutable state is left out of equals and hashCode, so a customer keeps its hash while
		// copyFrom changes it.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (Customer.class != obj.getClass())
			return false;
		Customer other = (Customer) obj;
		if (firstName == null) {
			if (other.firstName != null)
				return false;
		} else if (!firstName.equals(other.firstName))
			return false;
		if (customerId != other.customerId)
			return false;

		if (lastName == null) {
			if (other.lastName != null)
				return false;
		} else if (!lastName.equals(other.lastName))
			return false;

		return true;
	}

	/**
	 * Joins the names with a space and trims, so a missing part leaves no stray space: Ann with a
	 * null last name gives "Ann", and both null give an empty string.
	 */
	public String getFullName() {
		StringBuilder sb = new StringBuilder(50);
		appendIfPresent(sb, getFirstName()).append(' ');
		appendIfPresent(sb, getLastName());
		return sb.toString().trim();
	}

	public String getFirstName() {
		return firstName;
	}

	public long getCustomerId() {
		return customerId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		result = prime * result + (int) (customerId ^ (customerId >>> 32));
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
		return result;
	}

	public String getLastName() {
		return lastName;
	}

	public Date getNextAppointmentTime() {
		return AppUtils.copyDate(nextAppointmentTime);
	}

	public List<Long> getProductIds() {
		return productIds;
	}

	public void removeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setCheckedIn(boolean checkedIn) {
		this.checkedIn = checkedIn;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setNextAppointmentTime(Date nextAppointmentTime) {
		this.nextAppointmentTime = AppUtils.copyDate(nextAppointmentTime);
	}

	public void setProductIds(List<Long> productIds) {
		this.productIds = productIds;
	}

	@Override
	public boolean copyFrom(Customer detailed) {
		boolean changed = false;

		if(detailed.active != active) {
			active = detailed.active;
			changed = true;
		}

		if(detailed.checkedIn != checkedIn) {
			checkedIn = detailed.checkedIn;
			changed = true;
		}

		if(detailed.deleted != deleted) {
			deleted = detailed.deleted;
			changed = true;
		}

		if(!AppUtils.equalsNullSafe(nextAppointmentTime, detailed.nextAppointmentTime)) {
			nextAppointmentTime = detailed.nextAppointmentTime;
			changed = true;
		}

		if(!detailed.productIds.equals(productIds)) {
			productIds = detailed.productIds;
			changed = true;
		}

		// Listeners run once, after every field is updated, so each one sees the complete new
		// state; none run when nothing differed.
		if(changed)
			for (ChangeListener l : listeners)
				l.onChanged();

		return changed;
	}

	@Override
	public String toString() {
		return getFullName();
	}
}
