package com.meltabex.mydaynewv.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper around {@link SharedPreferences} for the application's settings.
 */
public class Preferences {

	/**
	 * Singleton. The context from the first getInstans call supplies the preferences file for the
	 * rest of the process.
	 */
	private static Preferences mInstance = null;
	private SharedPreferences mPrefs = null;


	/**
	 * Stored values for CARD_TYPE. Changing a number changes the meaning of settings already
	 * saved.
	 */
	public static final int CARD_TYPE_BLUETOOTH = 0;
	public static final int CARD_TYPE_USB = 1;
	public static final int CARD_TYPE_NFC = 2;

	public static final String CARD_TYPE = "CardType";

	public static final String ASK_FOR_NFC = "askForNFC";
	public static final String ADS_LAST_VERSION = "adsLastVersion";
	public static final String NFC_PLUG_STATE = "nfcPlugState";
	public static final String NFC_SERCICE = "nfcService";
	public static final String GCM_KEY = "GCM_KEY";




	/**
	 * Instantiates a new {@link Preferences} interface with its
	 * {@link SharedPreferences} file set in "Preferences".
	 *
	 * @param context
	 *            - The {@link Context} of this application.
	 */
	private Preferences(Context context) {
		mPrefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	}

	/**
	 * This method allows different activities to refer to the same instance of
	 * the {@link Preferences} interface. If the
	 * {@link Preferences#mInstance singleton} is set to null (or first
	 * initially), then it is instantiated. Otherwise, the
	 * {@link Preferences#mInstance singleton} is returned immediately.
	 *
	 * @param context
	 *            - The context of this application.
	 */
	public static Preferences getInstans(Context context) {
		if (mInstance == null) {
			mInstance = new Preferences(context);
		}

		return mInstance;
	}

	public int getCardType() {
		// Defaults to Bluetooth when no card type has been saved.
		return mPrefs.getInt(CARD_TYPE, CARD_TYPE_BLUETOOTH);
	}

	public void setCardType(int type) {
		// commit() writes synchronously on the calling thread. Its success result is ignored here
		// and in the other setters.
		mPrefs.edit().putInt(CARD_TYPE, type).commit();
	}

	public boolean askForNFC() {
		return mPrefs.getBoolean(ASK_FOR_NFC, true);
	}
	public void setAskForNFC(boolean set) {
		mPrefs.edit().putBoolean(ASK_FOR_NFC, set).commit();
	}

	public int getAdsLastVersion() {
		return mPrefs.getInt(ADS_LAST_VERSION, 0);
	}
	public void setAdsLastVersion(int set) {
		mPrefs.edit().putInt(ADS_LAST_VERSION, set).commit();
	}




	public void setNFCPlagState(boolean set){
		mPrefs.edit().putBoolean(NFC_PLUG_STATE, set).commit();
	}

	public boolean isNFCPlugConnected(){
		return mPrefs.getBoolean(NFC_PLUG_STATE, false);
	}

	public void setNFCServiceState(boolean set){
		mPrefs.edit().putBoolean(NFC_SERCICE, set).commit();
	}

	public boolean isNFCServiceIsRun(){
		return mPrefs.getBoolean(NFC_SERCICE, false);

	}
	public void setGCMKey(String set){
		mPrefs.edit().putString(GCM_KEY, set).commit();
	}

	public String getGCMKey(){
		return mPrefs.getString(GCM_KEY, "");

	}
	public void setClinteCode(String clinteCode){
		mPrefs.edit().putString("ClinteCode",clinteCode).commit();
	}

	public String getClinteCode(){
		// Returns "0" when no client code has been saved. The key is a literal here, not one of
		// the constants above.
		return mPrefs.getString("ClinteCode","0");

	}

}
