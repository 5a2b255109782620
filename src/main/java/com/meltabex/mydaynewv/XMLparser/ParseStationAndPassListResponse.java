/*
 * Turns an XML response into stations, each holding the passengers listed inside it, by walking
 * XmlPullParser events in parseXml. A start tag opens a fresh station or passenger through
 * onStartTag, the first text after it goes to onText under that tag's name, and an end tag closes
 * the record through onEndTag. These handlers share the current station, the current passenger and
 * a buffer of closed passengers. Tag names match ignoring case.
 */
package com.meltabex.mydaynewv.XMLparser;

import com.meltabex.mydaynewv.objects.ShortPassenger;
import com.meltabex.mydaynewv.objects.StationAndPassenger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParseStationAndPassListResponse {
	
	
	//For stations elements
	private final String Station = "station";
	private final String Station_code = "station_code";
	private final String Station_index = "station_index";
	private final String Station_time = "start_time";
	private final String Station_city = "station_city";
	private final String Station_Street = "station_street";
	private final String Station_House ="station_house";
	private final String Station_remark = "station_remark";
	private final String Pass_Qty = "pass_qty";

	
	//For passenger elements
	private final String Passenger = "passenger";
	private final String Pass_intenal_code = "pass_internal_code";
	private final String Pass_department_name = "pass_department_name";
	private final String Pass_status = "status";
	private final String Last_name = "last_name";
	private final String First_name = "first_name";
	private final String Pass_Phone = "pass_phone";
	private final String Pass_phone_2 = "pass_phone_2";

	
	/**
	 * Returned by parse itself and never cleared, so a second parse call appends the same stations
	 * again.
	 */
	private ArrayList<StationAndPassenger> stations = new ArrayList<StationAndPassenger>();
	/**
	 * Passengers closed since the last station end; one that ends outside any station stays here
	 * and joins the next station to close.
	 */
	private ArrayList<ShortPassenger> passengers = new ArrayList<ShortPassenger>();
	
	private String response = null;
	
	private StationAndPassenger stationAndPassenger;
	private ShortPassenger passenger;	
	
	public ParseStationAndPassListResponse(String response){
		this.response=response;
		stationAndPassenger=new StationAndPassenger();		
		passenger=new ShortPassenger();
	}
	
	/**
	 * Null only for a null response; parse errors are printed and swallowed, returning the
	 * stations closed before the error, possibly none.
	 */
	public ArrayList<StationAndPassenger> parse()
	{
		if(this.response!=null)
			try{
				parseXml(this.response);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		else {
			return null;
		}
	
		return stations;
	}
	
	
	private void onStartTag(final String name) {

		if (name.equalsIgnoreCase(Station)) {
			stationAndPassenger = new StationAndPassenger();			
		} else if (name.equalsIgnoreCase(Passenger)) {
			passenger = new ShortPassenger();			
		}
	}
	
	/**
	 * The buffer is copied before it is cleared so each station keeps its own passengers; e.g. two
	 * passenger ends then a station end give that station two passengers and leave the buffer
	 * empty.
	 */
	private void onEndTag(final String name) {

		if (name.equalsIgnoreCase(Station)) {
			ArrayList<ShortPassenger> tempPassengers=new ArrayList<ShortPassenger>();
			tempPassengers.addAll(passengers);
			stationAndPassenger.setPassengers(tempPassengers);
			stations.add(stationAndPassenger);
			passengers.clear();
		} else if (name.equalsIgnoreCase(Passenger)) {
			passengers.add(passenger);
		}

	}
	
	/**
	 * Every text is made non-null before the setters run; text under an unknown or empty name
	 * reaches no object.
	 */
	private void onText(String name, String text) {

		if (name != null) {

			if(text==null)
				text="";
			if (name.equalsIgnoreCase(Station_time)) {
				stationAndPassenger.setStation_time(text);
			} else if (name.equalsIgnoreCase(Station_city)) {
				stationAndPassenger.setStation_city(text);
			} else if (name.equalsIgnoreCase(Station_code)) {
				stationAndPassenger.setStation_code(text);
			} else if (name.equalsIgnoreCase(Station_index)) {
				// Empty or non-numeric text here and at the passenger count leaves 0, as status
				// below falls back to 0, and the parse goes on.
				try{
					stationAndPassenger.setStation_index(Integer.parseInt(text));
				}catch(Exception e){}
			} else if (name.equalsIgnoreCase(Pass_Qty)) {
				try{
					stationAndPassenger.setStation_pass_count(Integer.parseInt(text));
				}catch(Exception e){}
			}else if (name.equalsIgnoreCase(Station_Street)) {
				stationAndPassenger.setStation_Street(text);
			}else if (name.equalsIgnoreCase(Station_House)) {
				stationAndPassenger.setStation_House(text);
			}else if (name.equalsIgnoreCase(Station_remark)) {
				stationAndPassenger.setStation_remark(text);
			}
			
			else if (name.equalsIgnoreCase(Pass_intenal_code)) {
				passenger.setMagnetic_card(text);
			}else if (name.equalsIgnoreCase(Pass_department_name)) {
				passenger.setPass_department_name(text);
			}else if (name.equalsIgnoreCase(First_name)) {
				passenger.setFirst_name(text);
			} else if (name.equalsIgnoreCase(Last_name)) {
				passenger.setLast_name(text);
			} else if (name.equalsIgnoreCase(Pass_Phone)) {
				passenger.setPass_Phone(text);
			} else if (name.equalsIgnoreCase(Pass_phone_2)) {
				passenger.setPass_phone_2(text);
			} else if (name.equalsIgnoreCase(Pass_status)) {
				try{
					passenger.setStatus(Integer.parseInt(text));
				}
				catch(Exception e){
					passenger.setStatus(ShortPassenger.STATUS_NON);
				}
				
			}
			
						
		}

	}
	
	
	

	private void parseXml(final String response)
			throws XmlPullParserException, IOException {
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces on, getName gives the local name without a prefix, so prefixed tags
		// still match the constants.
		factory.setNamespaceAware(true);
		final XmlPullParser xpp = factory.newPullParser();
		String startTag = "";

		xpp.setInput(new StringReader(response));

		int eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
				startTag = xpp.getName();
				onStartTag(startTag);
			} else if (eventType == XmlPullParser.END_TAG) {
				onEndTag(xpp.getName());
			} else if (eventType == XmlPullParser.TEXT) {
				onText(startTag, xpp.getText());
				// Only the first text event after a start tag is routed to it; whitespace between
				// tags then comes with an empty name. An empty element such as <station_city/>
				// gives no text event and leaves its field unset.
				startTag = "";
			}

			eventType = xpp.next();
		}
	}

}
