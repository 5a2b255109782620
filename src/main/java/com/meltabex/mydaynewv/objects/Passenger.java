/*
 * Plain passenger record holding a code, first and last names, and two phone strings, with helpers
 * that combine them. The second phone counts as absent when null or empty, so it is then left out
 * of both the list and the comma-joined string. The first phone is added to the list even when it
 * is null.
 */
package com.meltabex.mydaynewv.objects;

import java.util.ArrayList;

public class Passenger {
	private String passengerCode;
	private String passengerLastName;
	private String passengerFirsName;
	private String passengerPhones;
	private String passengerPhones2;

	public Passenger() {
		super();
	}

	public Passenger(String passengerCode, String passengerLastName,
			String passengerFirsName, String passengerPhones,
			String passengerPhones2) {
		super();
		this.passengerCode = passengerCode;
		this.passengerLastName = passengerLastName;
		this.passengerFirsName = passengerFirsName;
		this.passengerPhones = passengerPhones;
		this.passengerPhones2 = passengerPhones2;
	}

	public String getPassengerCode() {
		return passengerCode;
	}

	public void setPassengerCode(String passengerCode) {
		this.passengerCode = passengerCode;
	}

	public String getPassengerLastName() {
		return passengerLastName;
	}

	public void setPassengerLastName(String passengerLastName) {
		this.passengerLastName = passengerLastName;
	}

	public String getPassengerFirsName() {
		return passengerFirsName;
	}

	public void setPassengerFirsName(String passengerFirsName) {
		this.passengerFirsName = passengerFirsName;
	}

	public String getPassengerPhones() {
		return passengerPhones;
	}

	public void setPassengerPhones(String passengerPhones) {
		this.passengerPhones = passengerPhones;
	}

	public String getPassengerPhones2() {
		return passengerPhones2;
	}

	public void setPassengerPhones2(String passengerPhones2) {
		this.passengerPhones2 = passengerPhones2;
	}

	/**
	 * A null part concatenates as the text "null": first name "A" with a null last name gives "A
	 * null".
	 */
	public String getPassengerFullName() {
		return passengerFirsName + " " + passengerLastName;
	}

	public ArrayList<String> getPassengersPhoneAsArray() {
		ArrayList<String> phones = new ArrayList<String>();
		phones.add(passengerPhones);
		// Only an exact empty string is skipped here, so a blank " " is added, unlike
		// getAllPassengerPhones, which trims first.
		if (passengerPhones2 != null && !passengerPhones2.equals("")) {
			phones.add(passengerPhones2);
		}
		return phones;
	}
	
	public String getAllPassengerPhones() {
		// Trims before testing, so " " counts as absent. Phones "111" and " " give "111", while
		// "111" and "222" give "111,222".
		if(passengerPhones2!=null&& !passengerPhones2.trim().equalsIgnoreCase(""))
		{
			return passengerPhones+","+passengerPhones2;	
		}
		else
		{
			return passengerPhones;
		}
		
	}

	@Override
	public String toString() {
		return "Passenger [passengerCode=" + passengerCode
				+ ", passengerLastName=" + passengerLastName
				+ ", passengerFirsName=" + passengerFirsName
				+ ", passengerPhones=" + passengerPhones
				+ ", passengerPhones2=" + passengerPhones2 + "]";
	}
	
	
	
}
