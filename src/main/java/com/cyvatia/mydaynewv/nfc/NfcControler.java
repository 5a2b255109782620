/*
 * Holds static NFC state for the phone's built-in reader, together with the calls an activity
 * makes around it. init records the activity and adapter and must run before
 * openNFCSettingsIfNeeded, which uses both. An activity turns tag delivery to itself on with
 * setupForegroundDispatch and off with stopForegroundDispatch. It passes each new intent to
 * handleIntent, which starts an NfcReadTask for a supported tag; the task reports back through the
 * callback. clean resets the static state.
 */
package com.cyvatia.mydaynewv.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcB;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MyDayApplication;

public class NfcControler {
	
	// =========================================== PARAMS ===================================
	
	public static NfcAdapter mNfcAdapter;
	public static boolean isDeviceSupportNFC;
	/**
	 * Set to true by NFCPlugService before it routes a plug-in tag to the reader screen.
	 */
	public static boolean isOnNFCMode;
	/**
	 * Static reference kept by init for the dialog in openNFCSettingsIfNeeded; clean releases it.
	 */
	public static Activity activity;
	
	public interface OnNFCDataReceived{
		public void onNFCDataReceived(int length, String data);
	}
	
	// =========================================== Constructor ===================================
	
	@SuppressLint("NewApi")
	public static boolean init(Activity activity){
		NfcControler.activity = activity;
		boolean result = false;
		// getDefaultAdapter(Context) needs API level 10 (GINGERBREAD_MR1), so older devices are
		// reported as unsupported.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
			isDeviceSupportNFC = false;
		}
		else {
			mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
			// A null adapter means the device has no NFC hardware.
			if (mNfcAdapter == null){
				isDeviceSupportNFC = false;
			}
			else{
				 // Both the flag and the returned value become true.
				 result = isDeviceSupportNFC = true;
			}
        }
		return result;
	}
	
	// =========================================== ACTIONS ===================================

	@SuppressLint("NewApi")
	public static void openNFCSettingsIfNeeded(){
		// The dialog appears only when NFC hardware exists but is switched off and the user has
		// not opted out; an adapter nulled by clean also blocks it.
		if(isDeviceSupportNFC && mNfcAdapter != null && !mNfcAdapter.isEnabled() && MyDayApplication.appPreferences.askForNFC()){
			
			LayoutInflater inflater = activity.getLayoutInflater();
			View checkBoxLayout = inflater.inflate(R.layout.nfc_check_box, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.nfc_dialog_title));
			builder.setMessage(activity.getString(R.string.nfc_dialog_message));
			builder.setView(checkBoxLayout);
			builder.setPositiveButton(activity.getString(R.string.nfc_dialog_positive_btn), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					 try {
	                     // On a device without an NFC settings screen this throws, and the catch
	                     // swallows it.
	                     Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
	                     activity.startActivity(intent);
	                 } catch (Exception e) {
	                     
	                 }
				}
			});
			
			// An empty listener still gives a cancel button, which closes the dialog.
			builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    }
			});
			CheckBox checkBox = (CheckBox) checkBoxLayout.findViewById(R.id.nfc_check_box);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.e("nfclog", "askForNfc - " + isChecked);
					// The stored value is the inverse of the box: ticking it sets askForNFC to
					// false, so later calls skip the dialog, and unticking restores it.
					MyDayApplication.appPreferences.setAskForNFC(!isChecked);
				}
			});
			AlertDialog alert;
			// Any failure while creating or showing the dialog is only printed, and no dialog
			// appears.
			try {
				alert = builder.create();
				alert.show();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	@SuppressLint("NewApi")
	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		// SINGLE_TOP makes the system hand the tag intent to the running activity instance instead
		// of starting a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

		IntentFilter[] filters = new IntentFilter[1];
		// Each inner array is one alternative, so a tag matches if it supports any one of
		// MifareUltralight, NfcB or IsoDep.
		String[][] techList = new String[][] { new String[] { MifareUltralight.class.getName() }, new String[] { NfcB.class.getName() }, new String[] { IsoDep.class.getName() } };

		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

		// Android allows this only while the activity is in the foreground, typically from
		// onResume, paired with stopForegroundDispatch in onPause.
		adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }
	
	@SuppressLint("NewApi")
	public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		adapter.disableForegroundDispatch(activity);
    }
	
	@SuppressLint("NewApi")
	public static void handleIntent(Intent intent, boolean handel, final OnNFCDataReceived callback) {
		
		String action;
		String tech;
		
		// When handel is false, the intent is ignored.
		if(handel){
	        action = intent.getAction();

	        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
	            
	            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	            String[] techList = tag.getTechList();
	            tech = MifareUltralight.class.getName();
	            String tech2 = NfcB.class.getName();
	            String tech3 = IsoDep.class.getName();
	            
	            for (String string : techList) {
					Log.e("nfclog", "tech = " + string);
				}
	            
	            for (String string : techList) {
					if(tech.equals(string) || tech2.equals(string) || tech3.equals(string)){
						// break ensures one task per tag even when the tag lists several matching
						// techs. The task receives the whole intent because its reported value
						// comes from the intent's tag ID.
						NfcReadTask nfcReadTask = new NfcReadTask(intent, callback);
						nfcReadTask.execute(tag);
						break;
					}
				}
	            
	        }
		}
    }
	
	/**
	 * Does not disable foreground dispatch; an activity must still call stopForegroundDispatch
	 * itself.
	 */
	public static void clean(){
		activity = null;
		mNfcAdapter = null;
		isDeviceSupportNFC = false;
	}
	
}
