/*
 * Serializable record of one passenger: magnetic card, department, internal code, first and last
 * name, two phone numbers and an arrival/registration status, with getAllPassengerPhones joining
 * the two phones.
 */
package com.meltabex.mydaynewv.objects;

import java.io.Serializable;

public class ShortPassenger implements Serializable {

	/**
	 * Status codes kept in status; a new object has status 0, STATUS_NON, until setStatus is
	 * called.
	 */
	public static final int STATUS_NON = 0;
	public static final int STATUS_ARRIVED = 1;
	public static final int STATUS_REGISTER_BUT_NOT_ARRIVED = 2;
	public static final int STATUS_ARRIVED_BUT_NOT_REGISTER = 3;

	private static final long serialVersionUID = 1L;
	/**
	 * The string fields start empty rather than null.
	 */
	private String Magnetic_card = "";
	private String Pass_department_name = "";
	private String Pass_internal_code = "";
	private String Last_name = "";
	private String First_name = "";
	private String Pass_Phone = "";
	private String Pass_phone_2 = "";

	private int status;

	public String getMagnetic_card() {
		return Magnetic_card;
	}

	public void setMagnetic_card(String magnetic_card) {
		Magnetic_card = magnetic_card;
	}

	public String getPass_department_name() {
		return Pass_department_name;
	}

	public void setPass_department_name(String pass_department_name) {
		Pass_department_name = pass_department_name;
	}

	public String getPass_internal_code() {
		return Pass_internal_code;
	}

	public void setPass_internal_code(String pass_internal_code) {
		Pass_internal_code = pass_internal_code;
	}

	public String getLast_name() {
		return Last_name;
	}

	public void setLast_name(String last_name) {
		Last_name = last_name;
	}

	public String getFirst_name() {
		return First_name;
	}

	public void setFirst_name(String first_name) {
		First_name = first_name;
	}

	public String getPass_Phone() {
		return Pass_Phone;
	}

	public void setPass_Phone(String pass_Phone) {
		Pass_Phone = pass_Phone;
	}

	public String getPass_phone_2() {
		return Pass_phone_2;
	}

	public void setPass_phone_2(String pass_phone_2) {
		Pass_phone_2 = pass_phone_2;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	
	/**
	 * Appends the second phone after a comma only when it is non-null and not blank after trim:
	 * phones "A" and "B" give "A,B", while "A" and "  " give "A". The first phone is returned as
	 * stored, with no check.
	 */
	public String getAllPassengerPhones(){
		if (Pass_phone_2!=null && !Pass_phone_2.trim().equalsIgnoreCase("")) {
			return Pass_Phone+","+Pass_phone_2;
		}
		else return  Pass_Phone;
	}

}
