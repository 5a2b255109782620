/*
 * Holds the app's card-reader, notification-ringing and hidden-device settings and stores them in
 * the private SharedPreferences file named by SETTINGS. Each setter updates its field and then
 * calls saveToPreference, which clears that file and rewrites all six values, so a save always
 * writes the whole object. Every stored key is the base key with the app's versionName appended by
 * getPreferanceValueKeyName, so values saved under one versionName are not found under another.
 */
package com.meltabex.mydaynewv.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Settings {

	/**
	 * The key constants below are base names; every use in this class passes them through
	 * getPreferanceValueKeyName first.
	 */
	public static final String SETTINGS = "settings";
	public static final String IS_CONNECT_TO_CARD_READER = "is_connecet_to_card_reder";
	public static final String IS_CARDS_READER_ON = "IsCardReaderOn";
	public static final String CARD_REDER_MAC_ADDRESS = "cardRederMacAddress";
	public static final String CARD_REDER_NAME = "cardRederName";
	public static final String IS_NOTIFICATIONS_RINGING_ON = "isNotificationsRingingOn";
	public static final String HIDDEN_DEVICES = "hiddenDevices";


	private boolean isConnectedToCardReder;

	private boolean isCardRederOn;

	private String cardRederMACAddress;

	private String cardRederName;
	
	/**
	 * Empty by default; the full constructor replaces it with the stored value, or with empty if
	 * none is stored.
	 */
	private String hiddenDevices="";
	
	private boolean isNotificationsRingingOn;

	
	private Context context;

	/**
	 * Loads nothing from storage: the booleans start false, the reader address and name null, and
	 * hiddenDevices empty. Since any setter saves every field, calling one on this object
	 * overwrites all stored values with these defaults.
	 */
	public Settings(Context context) {
		super();
		this.context = context;
	}

	public Settings(Context context, boolean isConnectedToCardReder,
			boolean isCardRederOn, String cardRederMACAddress, 
			String cardRederName, boolean isNotificationsRingingOn) {
		super();
		this.context = context;
		this.isConnectedToCardReder = isConnectedToCardReder;
		this.isCardRederOn = isCardRederOn;
		this.cardRederMACAddress = cardRederMACAddress;
		this.cardRederName = cardRederName;
		this.isNotificationsRingingOn = isNotificationsRingingOn;
		// The hidden devices are not among the arguments, so they are read back here.
		this.hiddenDevices = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
				.getString(getPreferanceValueKeyName(context, HIDDEN_DEVICES), "");
	}

	public boolean isConnectedToCardReder() {
		return isConnectedToCardReder;
	}

	public void setConnectedToCardReder(boolean isConnectedToCardReder) {
		this.isConnectedToCardReder = isConnectedToCardReder;
		saveToPreference();
	}

	public boolean isCardRederOn() {
		return isCardRederOn;
	}

	public void setCardRederOn(boolean isCardRederOn) {
		this.isCardRederOn = isCardRederOn;
		saveToPreference();
	}

	public String getCardRederMACAddress() {
		return cardRederMACAddress;
	}

	public void setCardRederMACAddress(String cardRederMACAddress) {
		this.cardRederMACAddress = cardRederMACAddress;
		saveToPreference();
	}

	public String getCardRederName() {
		return cardRederName;
	}

	public void setCardRederName(String cardRederName) {
		this.cardRederName = cardRederName;
		saveToPreference();
	}
	
	public void setHiddenDevices(String hiddenDevices) {
		this.hiddenDevices = hiddenDevices;
		saveToPreference();
	}

	public String getHiddenDevices(){
		return hiddenDevices;
	
	}

	public boolean isNotificationsRingingOn() {
		return isNotificationsRingingOn;
	}

	public void setNotificationsRingingOn(boolean isNotificationsRingingOn) {
		this.isNotificationsRingingOn = isNotificationsRingingOn;
		saveToPreference();
	}

	/**
	 * Returns the base key followed by the versionName, so base "hiddenDevices" with versionName X
	 * gives "hiddenDevicesX". If the package lookup throws, version stays empty and the bare base
	 * key is used.
	 */
	public static  String getPreferanceValueKeyName(Context context,
			String preferanceValueKeyName) {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (Exception e) {
		}
		return preferanceValueKeyName + version;
	}

	public void saveToPreference() {
		SharedPreferences settings = context.getSharedPreferences(SETTINGS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing first removes every entry in this file, including keys written under other
		// versionNames, so only the six keys written below remain.
		editor.clear();

		editor.putBoolean(
				getPreferanceValueKeyName(context, IS_CONNECT_TO_CARD_READER),
				isConnectedToCardReder);

		editor.putBoolean(
				getPreferanceValueKeyName(context, IS_CARDS_READER_ON),
				isCardRederOn);

		editor.putString(
				getPreferanceValueKeyName(context, CARD_REDER_MAC_ADDRESS),
				getCardRederMACAddress());

		editor.putString(
				getPreferanceValueKeyName(context, CARD_REDER_NAME),
				getCardRederName());
		
		editor.putBoolean(
				getPreferanceValueKeyName(context, IS_NOTIFICATIONS_RINGING_ON),
				isNotificationsRingingOn());

		editor.putString(
				getPreferanceValueKeyName(context, HIDDEN_DEVICES),
				getHiddenDevices());

		// commit writes synchronously on the calling thread, so the values are stored by the time
		// this method returns.
		editor.commit();
	}
	
}
