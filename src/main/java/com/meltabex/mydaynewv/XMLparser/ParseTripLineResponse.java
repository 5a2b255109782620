/*
 * Builds a list of trips from a response through BaseXMLParser, which hands each tag name and text
 * to getTagContent. Each known tag sets one field of the current Trip, with status and passenger
 * count parsed as integers; an EndRow name appends that trip and starts a fresh one. The tag
 * constants are in mixed case but are compared ignoring case.
 */
package com.meltabex.mydaynewv.XMLparser;

import com.meltabex.mydaynewv.objects.Trip;

import java.util.ArrayList;

public class ParseTripLineResponse  implements GetTagContent {
	
	private final String Line_code = "Line_code";
	private final String Acc_name = "Acc_name";
	private final String Order_start_time = "Order_start_time";
	private final String Order_End_time = "Order_End_time";
	private final String Line_Description = "Line_Description";
	private final String Line_status = "Line_status";
	private final String Pass_Qty = "Pass_Qty";
	
	private final String LongRemarks = "long_remarks";
	private final String ShorteRemarks = "short_remarks";
	
	private final String Line_date = "Line_date";
	private final String Department_Name = "department_name";
	
	
	private ArrayList<Trip> trips = new ArrayList<Trip>();
	
	private String response = null;
	
	private Trip trip;
	
	/**
	 * The first Trip is made here so fields arriving before any EndRow have an object to fill.
	 */
	public ParseTripLineResponse(String response){
		this.response=response;
		trip=new Trip();
	}

	
	/**
	 * Null only for a null response; otherwise the trips closed by EndRow, a list that a repeated
	 * call adds to again because it is never cleared.
	 */
	public ArrayList<Trip> parse()
	{
		if(this.response!=null) {
			BaseXMLParser parser = new BaseXMLParser(response, this);
			parser.parse();
		}
		else {
			return null;
		}
	
		return trips;
	}


	@Override
	public void getTagContent(String name, String text) {
		if (name != null) {
			
				if(text==null) text="";
				if (name.equalsIgnoreCase(Line_code)) {
					trip.setTripCode(text);
				} else if (name.equalsIgnoreCase(Acc_name)) {
					trip.setAccName(text);
				} else if (name.equalsIgnoreCase(Order_start_time)) {
					trip.setStartTime(text);
				} else if (name.equalsIgnoreCase(Order_End_time)) {
					trip.setEndTime(text);
				} else if (name.equalsIgnoreCase(Line_Description)) {
					trip.setTripDescription(text);
				} else if (name.equalsIgnoreCase(Line_status)) {
					// Empty or non-numeric status or count text, including the empty string put in
					// place of null text, leaves 0 and the parse goes on.
					try {
						trip.setTripStatus(Integer.parseInt(text));
					} catch (Exception e) {}
				} else if (name.equalsIgnoreCase(Pass_Qty)) {
					try {
						trip.setPassengersCount(Integer.parseInt(text));
					} catch (Exception e) {}
				}
				else if (name.equalsIgnoreCase(LongRemarks)) {
					trip.setLongRemarks(text);
				}
				else if (name.equalsIgnoreCase(ShorteRemarks)) {
					trip.setShorteRemarks(text);
					
				}
				else if (name.equalsIgnoreCase(Line_date)) {
					trip.setTripDate(text);
				}
				else if (name.equalsIgnoreCase(Department_Name)) {
					trip.setDepratmentName(text);
				}
				else if (name.equals("EndRow")) {
					trips.add(trip);
					trip = new Trip();
				}
				
			}
		
	}

}
