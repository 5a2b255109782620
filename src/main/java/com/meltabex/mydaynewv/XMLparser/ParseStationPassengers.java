/*
 * Gathers passengers from a response through BaseXMLParser, which calls getTagContent with a tag
 * name and its text. Field tags fill the current Passenger, and an EndRow name stores it and
 * starts a new one; parse returns the list, or null for a null response.
 */
package com.meltabex.mydaynewv.XMLparser;

import com.meltabex.mydaynewv.objects.Passenger;

import java.util.ArrayList;

public class ParseStationPassengers  implements GetTagContent {
	
	private final String Pass_internal_code = "pass_internal_code";
	private final String Last_name = "last_name";
	private final String First_name = "first_name";
	private final String Pass_Phone = "pass_phone";
	private final String Pass_phone_2 = "pass_phone_2";
	
	private ArrayList<Passenger> passengers = new ArrayList<Passenger>();
	
	private String response = null;
	
	private Passenger passenger;
	
	public ParseStationPassengers(String response){
		this.response=response;
		passenger=new Passenger();
	}

	
	public ArrayList<Passenger> parse()
	{
		if(this.response!=null) {
			BaseXMLParser parser = new BaseXMLParser(response, this);
			parser.parse();
		}
		else {
			return null;
		}
	
		return passengers;
	}

	@Override
	public void getTagContent(String name, String text) {
		if (name != null) {

			if(text==null)
				text="";
			if (name.equalsIgnoreCase(Pass_internal_code)) {
				passenger.setPassengerCode(text);
			} else if (name.equalsIgnoreCase(Last_name)) {
				passenger.setPassengerLastName(text);
			} else if (name.equalsIgnoreCase(First_name)) {
				passenger.setPassengerFirsName(text);
			} 
			else if (name.equalsIgnoreCase(Pass_Phone)) {
				passenger.setPassengerPhones(text);
			}
			 else if (name.equalsIgnoreCase(Pass_phone_2)) {
					passenger.setPassengerPhones2(text);
			}			
			else if (name.equals("EndRow")) {
				passengers.add(passenger);
				passenger = new Passenger();
			}			

		}		
	}

}
