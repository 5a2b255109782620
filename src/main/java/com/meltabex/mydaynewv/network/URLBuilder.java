/*
 * Builds the request URLs for the driver app's web services as plain strings, and returns null
 * instead of a URL when a required argument is null or empty. Login, SIM, ads and driver-verify
 * URLs start from BASE_URL. Every other public method starts from the current driver profile's
 * getVsString() value and returns null when that value is null or empty. Path segments are joined
 * with "/", and only city, street and house or number text passes through
 * replaceEmptyStringWithMinus.
 */
package com.meltabex.mydaynewv.network;

import android.net.Uri;
import android.util.Log;

import com.meltabex.mydaynewv.activitys.MyDayApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class URLBuilder {
	/**
	 * Read once, when the class loads, from the myway.base_url system property. The default ends
	 * with "/", so the BASE_URL paths below carry no leading slash.
	 */
	public static final String BASE_URL = System.getProperty("myway.base_url", "http://transit-server.example:8080/");
	private static final String SIM_ID_URL = "wapdb/ws_check_by_id/";
	private static final String LOGIN_URL = "wapdb/ws_check_smartphone_login/";
	private static final String UPDATE_SIM_ID_URL = "wapdb/ws_update_driver_unique_id/";
	private static final String ADS_URL = "wapdb/ws_myday_ads";
	private static final String DLIMITER = "/";
	/**
	 * Constants with a leading "/" are appended to the profile's getVsString() prefix.
	 * VERIFY_DRIVER_URL below has none because it goes on BASE_URL.
	 */
	private static final String GET_TRIP_LIST_URL = "/ws_smartphone_get_lines/";
	private static final String SEND_TRIP_STATUS_URL = "/ws_smartphone_update_driver_action/";
	private static final String GET_TRIP_STATIONS_URL = "/ws_smartphone_get_line_stations/";
	private static final String GET_STATION_PASSENGERS_URL = "/ws_smartphone_get_station_passengers/";
	private static final String VERIFY_PASSENGER_CARD_URL = "/ws_smartphone_magnetic_passenger/";
	/**
	 * All three driver-location methods use this path; they differ only in how many segments
	 * follow the trip code.
	 */
	private static final String UPDATE_DRIVER_LOCATION_WITH_MSG_URL = "/ws_smartphone_set_location/";
	private static final String GET_DRIVER_MESSAGES_URL = "/ws_smartphone_fixed_messages";
	private static final String VERIFY_DRIVER_URL = "fltctrl_11/ws_smartphone_magnetic_driver/";
	private static final String SEND_DRIVER_MESSAGE_URL = "/ws_smartphone_fixed_message/";
	private static final String INFORM_C2DM_REGISTERTION_STATE_URL = "/ws_smartphone_register/";
	private static final String INFORM_C2DM_CONFIRM_MESSAGE_URL = "/ws_clear_driver_sms_alert/";
	private static final String GET_TRIP_DETAILS_URL = "/ws_smartphone_get_line_details/";
	private static final String ARRIVED_TO_STATION = "/ws_smartphone_station_alert";

	/**
	 * A null SIM id yields null, but an empty one is still appended, which gives the bare endpoint
	 * path.
	 */
	public static String getSimIDUrl(String simId) {
		if (simId == null)
			return null;
		return BASE_URL + SIM_ID_URL + simId;
	}

	public static String getAsdObjectUrl() {
		return BASE_URL + ADS_URL;
	}

	/**
	 * Example: codes "12" and "34" with phone "0500" give BASE_URL +
	 * "wapdb/ws_check_smartphone_login/12/34/0500".
	 */
	public static String getLoginUrl(String clientCode, String driverCode, String phoneNumber) {
		if (clientCode == null || driverCode == null || phoneNumber == null || clientCode.isEmpty() || driverCode.isEmpty() || phoneNumber.isEmpty())
			return null;
		return BASE_URL + LOGIN_URL + clientCode + DLIMITER + driverCode + DLIMITER + phoneNumber;
	}

	public static String getUpdateSimIDUrl(String driverInternalCode, String simId) {
		if (driverInternalCode == null || simId == null || driverInternalCode.isEmpty() || simId.isEmpty())
			return null;
		return BASE_URL + UPDATE_SIM_ID_URL + driverInternalCode + DLIMITER + simId;
	}

	/**
	 * The date is inserted exactly as the caller passes it, giving prefix +
	 * "/ws_smartphone_get_lines/" + driver code + "/" + date.
	 */
	public static String getTripListUrl(String driverCode, String date) {
		if (driverCode == null || date == null || driverCode.isEmpty() || date.isEmpty())
			return null;
		if (MyDayApplication.getCurrentDriverProfile().getVsString() == null || MyDayApplication
				.getCurrentDriverProfile().getVsString().isEmpty())
			return null;

		return MyDayApplication.getCurrentDriverProfile().getVsString() + GET_TRIP_LIST_URL + driverCode + DLIMITER + date;
	}

	/**
	 * Returns null unless both the trip code and the profile prefix are non-empty. Otherwise it
	 * appends trip, status, latitude, longitude, city, street, number and the current time.
	 */
	public static String getSendTripStatusUrl(String tripCode, int statusNumber, double gpsLat, double gpsLong, String city, String street, String number) {
		String fullURL = null;
		if (tripCode != null && !tripCode.equals("") && MyDayApplication.getCurrentDriverProfile().getVsString() != null
				&& !MyDayApplication.getCurrentDriverProfile().getVsString().equals("")) {
			// The pattern contains "/", so the timestamp fills two path segments: an eight-digit
			// day and a 24-hour HH:mm time. Locale.ENGLISH keeps the digits ASCII.
			String dateFormat = "yyyyMMdd/HH:mm";
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
			String date = formatter.format(Calendar.getInstance().getTime());
			// Doubles concatenate through Double.toString, so 32.5 becomes "32.5" while 0.0005
			// becomes "5.0E-4".
			fullURL = MyDayApplication.getCurrentDriverProfile().getVsString()
					+ SEND_TRIP_STATUS_URL + tripCode + DLIMITER + statusNumber + DLIMITER + gpsLat + DLIMITER +
					gpsLong + DLIMITER + replaceEmptyStringWithMinus(city) + DLIMITER +
					replaceEmptyStringWithMinus(street) + DLIMITER + replaceEmptyStringWithMinus(number) +
					DLIMITER + date;
		}
		return fullURL;
	}

	/**
	 * Keeps a path segment non-empty: null or "" becomes "-". Any other text goes through
	 * Uri.encode, so "Main St" becomes "Main%20St" and a "/" inside the text cannot split the
	 * segment.
	 */
	private static String replaceEmptyStringWithMinus(String text) {
		if (text == null || text.isEmpty())
			return "-";
		return Uri.encode(text);
	}

	public static String getTripStationsUrl(String tripCode) {
		if (tripCode == null || tripCode.isEmpty())
			return null;
		if (MyDayApplication.getCurrentDriverProfile().getVsString() == null || MyDayApplication
				.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + GET_TRIP_STATIONS_URL + tripCode;
	}

	/**
	 * Here the station code and alert type go into a query string with "$"-prefixed keys. Code "7"
	 * with type 2 gives prefix + "/ws_smartphone_station_alert?$station_code=7&$alert_type=2".
	 * Every branch prints to standard output.
	 */
	public static String reportArrivedToStation(String stationCode, int alertType) {
		System.out.println("--????? arrivedToStation " + stationCode + " | " + alertType);
		if (stationCode == null || stationCode.isEmpty())
			System.out.println("arrivedToStation nic");
		else if (MyDayApplication.getCurrentDriverProfile().getVsString() == null || MyDayApplication
				.getCurrentDriverProfile().getVsString().isEmpty())
			System.out.println("arrivedToStation nac");
		else
			return MyDayApplication.getCurrentDriverProfile().getVsString() + ARRIVED_TO_STATION + "?$station_code=" + stationCode + "&$alert_type=" + alertType;
		// Reached only after one of the two printing failure branches.
		return null;
	}

	public static String getTripDetailseUrl(String tripCode) {
		if (tripCode == null || tripCode.isEmpty())
			return null;
		if (MyDayApplication.getCurrentDriverProfile().getVsString() == null || MyDayApplication
				.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + GET_TRIP_DETAILS_URL + tripCode;
	}

	public static String getStationPassengersUrl(String stationCode) {
		if (stationCode == null || stationCode.isEmpty() || MyDayApplication.getCurrentDriverProfile()
				.getVsString() == null || MyDayApplication.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + GET_STATION_PASSENGERS_URL +
				stationCode;
	}

	/**
	 * Same checks as getStationPassengersUrl, but keyed by trip code, with the path written
	 * inline.
	 */
	public static String getStationANDPassengersUrl(String tripCode) {
		if (tripCode == null || tripCode.isEmpty() || MyDayApplication.getCurrentDriverProfile()
				.getVsString() == null || MyDayApplication.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + "/ws_smartphone_get_all_passengers/" + tripCode;
	}

	/**
	 * confirmationMethod is always the third segment, and reasonCode adds a fourth only when it is
	 * non-null. So "T1", "C9", "M" and null give prefix +
	 * "/ws_smartphone_magnetic_passenger/T1/C9/M".
	 */
	public static String getVerifyPassengerCardUrl(String tripCode, String cardNo, String confirmationMethod, String reasonCode) {
		String s = "";
		if (tripCode == null || tripCode.isEmpty() || cardNo == null || cardNo.isEmpty())
			return null;
		if (MyDayApplication.getCurrentDriverProfile().getVsString() == null || MyDayApplication
				.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		s = MyDayApplication.getCurrentDriverProfile().getVsString() + VERIFY_PASSENGER_CARD_URL +
				tripCode + DLIMITER + cardNo + DLIMITER + confirmationMethod;
		if (reasonCode != null)
			s += DLIMITER + reasonCode;
		return s;
	}

	public static String getDriverMassagesUrl() {
		if (MyDayApplication.getCurrentDriverProfile().getVsString() == null || MyDayApplication
				.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + GET_DRIVER_MESSAGES_URL;
	}

	/**
	 * Both failure paths log under the "problemLog" tag before returning null, and the first also
	 * logs the profile's toString(). Date and hour are appended as given, as the last two
	 * segments.
	 */
	public static String getSendDriverMassagedUrl(String driverCode, String messageId, String currentDate, String currentHour) {
		if (driverCode == null || driverCode.isEmpty() || messageId == null || messageId.isEmpty()) {
			Log.e("problemLog", "prolem code = 1. driver code =  " + driverCode + " message code = " + messageId);
			Log.e("problemLog", "driver profil =  " + MyDayApplication.getCurrentDriverProfile().toString());
			return null;
		}
		if (MyDayApplication.getCurrentDriverProfile().getVsString() == null || MyDayApplication
				.getCurrentDriverProfile().getVsString().isEmpty()) {
			Log.e("problemLog", "prolem code = 2");
			return null;
		}
		return MyDayApplication.getCurrentDriverProfile().getVsString() + SEND_DRIVER_MESSAGE_URL +
				driverCode + DLIMITER + messageId + DLIMITER + currentDate + DLIMITER + currentHour;
	}

	/**
	 * Seven segments follow the endpoint: trip, numeric message code, latitude, longitude, then
	 * city, street and house, each encoded or replaced by "-".
	 */
	public static String updateDriverLocationWithDescriptionUrl(String tripCode, int msgCode, double gpsLat, double gpsLong, String city, String street, String house) {
		if (tripCode == null || tripCode.isEmpty() || MyDayApplication.getCurrentDriverProfile().getVsString() ==
				null || MyDayApplication.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + UPDATE_DRIVER_LOCATION_WITH_MSG_URL + tripCode + DLIMITER + msgCode + DLIMITER + gpsLat + DLIMITER + gpsLong + DLIMITER + replaceEmptyStringWithMinus(city) + DLIMITER + replaceEmptyStringWithMinus(street) + DLIMITER + replaceEmptyStringWithMinus(house);
	}

	/**
	 * Same endpoint, carrying only trip, latitude and longitude.
	 */
	public static String updateDriverLocationUrl(String tripCode, double gpsLat, double gpsLong) {
		if (tripCode == null || tripCode.isEmpty() || MyDayApplication.getCurrentDriverProfile().getVsString() ==
				null || MyDayApplication.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + UPDATE_DRIVER_LOCATION_WITH_MSG_URL + tripCode + DLIMITER + gpsLat + DLIMITER + gpsLong;
	}

	/**
	 * Takes the message code as a string and places it between the trip code and the coordinates.
	 */
	public static String updateDriverLocationWithMessageUrl(String tripCode, String msgCode, double gpsLat, double gpsLong) {
		if (tripCode == null || tripCode.isEmpty() || MyDayApplication.getCurrentDriverProfile().getVsString() ==
				null || MyDayApplication.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + UPDATE_DRIVER_LOCATION_WITH_MSG_URL + tripCode + DLIMITER + msgCode + DLIMITER + gpsLat + DLIMITER + gpsLong;
	}

	/**
	 * Built on BASE_URL, so it does not depend on the profile prefix.
	 */
	public static String getVerifyDriverUrl(String driver) {
		if (driver == null || driver.isEmpty())
			return null;
		return BASE_URL + VERIFY_DRIVER_URL + driver;
	}

	/**
	 * Also returns null when there is no current profile. The profile's getExternalCode() forms
	 * the first segment, followed by registerVal and deviceID.
	 */
	public static String getInformC2DMRegistertionStateUrl(String registerVal, String deviceID) {
		if (deviceID == null || deviceID.isEmpty() || MyDayApplication.getCurrentDriverProfile() == null
				|| MyDayApplication.getCurrentDriverProfile().getVsString() == null ||
				MyDayApplication.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + INFORM_C2DM_REGISTERTION_STATE_URL + MyDayApplication.getCurrentDriverProfile().getExternalCode() + DLIMITER + registerVal + DLIMITER + deviceID;
	}

	/**
	 * The path's only segment is the profile's external code.
	 */
	public static String getInformC2DMConfirmMessageUrl(String registerVal) {
		if (registerVal == null || registerVal.isEmpty() || MyDayApplication.getCurrentDriverProfile()
				.getVsString() == null || MyDayApplication.getCurrentDriverProfile().getVsString().isEmpty())
			return null;
		return MyDayApplication.getCurrentDriverProfile().getVsString() + INFORM_C2DM_CONFIRM_MESSAGE_URL +
				MyDayApplication.getCurrentDriverProfile().getExternalCode();
	}

}
