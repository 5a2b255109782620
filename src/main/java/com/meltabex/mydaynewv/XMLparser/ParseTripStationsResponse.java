/*
 * Builds a list of stations from a response through BaseXMLParser, which passes each tag name and
 * its text to getTagContent. Known tags fill the current Station, with index and passenger count
 * parsed as integers and coordinates kept as text, and an EndRow name appends it and starts a new
 * one. A null response gives null from parse.
 */
package com.meltabex.mydaynewv.XMLparser;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.objects.Station;

import java.util.ArrayList;

public class ParseTripStationsResponse  implements GetTagContent{
	
	
	
	private final String Station_code = "Station_code";
	private final String Station_index = "Station_index";
	private final String Station_time = "Start_time";
	private final String Station_city = "Station_city";
	private final String Station_Street = "Station_Street";
	private final String Station_House = "Station_House";
	private final String Station_remark = "Station_remark";
	private final String Station_Pass_Qty = "Pass_Qty";
	private final String Station_Lat = "Station_Lat";
	private final String Station_Lon = "Station_Lon";
	private final String Line_date = "Line_date";
	private final String is_pickup = "is_pickup";

	private ArrayList<Station> stations = new ArrayList<Station>();
	
	private Station station;
	
	private String response = null;
	
	public ParseTripStationsResponse(String response){
		this.response=response;
		station=new Station();
	}

	
	public ArrayList<Station> parse()
	{
		if(this.response!=null) {
			BaseXMLParser parser = new BaseXMLParser(response, this);
			parser.parse();
		}
		else {
			return null;
		}
	
		return stations;
	}



	


	@Override
	public void getTagContent(String name, String text) {
		if (name != null) {

			if(text==null)
				text="";
			if (name.equalsIgnoreCase(Station_code)) {
				station.setStationCode(text);
			} else if (name.equalsIgnoreCase(Station_index)) {
				// Empty or non-numeric text here and at the passenger count leaves 0 and the parse
				// goes on.
				try {
					station.setStationIndex(Integer.parseInt(text));
				} catch (Exception e) {}
			} else if (name.equalsIgnoreCase(Station_time)) {
				station.setStationTime(text);
			} else if (name.equalsIgnoreCase(Station_city)) {
				station.setStationCity(text);
			}else if (name.equalsIgnoreCase(Station_Street)) {
				station.setStationStreet(text);
			}else if (name.equalsIgnoreCase(Station_House)) {
				station.setStationHost(text);
			}else if (name.equalsIgnoreCase(Station_remark)) {
				station.setStationRemarks(text);
				// A remark tag marks the station as having remarks even when its text is empty,
				// including null text turned into the empty string.
				station.setHasRemarks(true);
			}
			else if (name.equalsIgnoreCase(Station_Pass_Qty)) {
				try {
					station.setPassengersCount(Integer.parseInt(text));
				} catch (Exception e) {}
			}
			else if (name.equalsIgnoreCase(Station_Lat)) {
				station.setStationLat(text);
			}
			else if (name.equalsIgnoreCase(Station_Lon)) {
				station.setStationLon(text);
			}
			else if (name.equalsIgnoreCase(Line_date)) {
				station.setTripDate(text);
			}
			else if (name.equalsIgnoreCase(is_pickup)) {
				// The pickup flag is stored only when the client code in the application
				// preferences is exactly 23, since matches needs the whole string to fit the
				// pattern; for any other client the tag is ignored.
				if(MyDayApplication.appPreferences.getClinteCode().matches("23"))
					station.setIsPickup(text);
			}
			else if (name.equals("EndRow")) {
				stations.add(station);
				station = new Station();
			}			

		}		
	}
		
	

	

}
