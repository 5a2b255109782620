/*
 * Serializable record that pairs a trip code with the long value captured when the trip was
 * activated. The only constructor sets both fields, and setters can change either one later.
 */
package com.meltabex.mydaynewv.objects;

import java.io.Serializable;

public class ActiveTrip implements Serializable{
	private static final long serialVersionUID = 1L;
	private long activatedAt;
	private String tripCode;
	
	public ActiveTrip(long activatedAt, String tripCode) {
		super();
		this.activatedAt = activatedAt;
		this.tripCode = tripCode;
	}
	public long getActivatedAt() {
		return activatedAt;
	}
	public void setActivatedAt(long activatedAt) {
		this.activatedAt = activatedAt;
	}
	public String getTripCode() {
		return tripCode;
	}
	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}
	
}
