/*
 * Reacts to headset jack plug broadcasts to switch reading from a plug-in NFC reader on and off.
 * An unplug (state 0) stores a disconnected flag and stops the reader through the static manager
 * that NFCPlugService sets. A plug-in (state 1) asks the user, but only while the main activity is
 * up; a yes stores the connected flag and starts reading if the reader passes the device check.
 * NFCPlugManager.startReadProcess checks the flag written here before every new read.
 */
package com.cyvatia.mydaynewv.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.utilitys.DialogBuilder;

import java.util.Set;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	public static boolean isOn;
	private boolean connectState = false;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		try{
			
			// The plug broadcast carries state 0 for unplugged and 1 for plugged. The default
			// passed to getIntExtra never applies because the extra is checked first, and any
			// other state value is ignored.
			if (intent.hasExtra("state")){ 
			    if (intent.getIntExtra("state", 0) == 0){
			    	connectState = false;
			    	MyDayApplication.appPreferences.setNFCPlagState(connectState);
			    	// If the service has not yet set nfcPlugManager, this throws and the catch
			    	// below swallows it; the disconnected preference is already written by then.
			    	NFCPlugService.nfcPlugManager.stopReadProcess();
			    	
			    }
			    else if (intent.getIntExtra("state", 0) == 1){
			    	
			    	Log.e("NFCPlugLog", "applicationIsOn? " + MyDayApplication.MainActivityIsOn);
			    	if(MyDayApplication.MainActivityIsOn){
			    		
			    		String strTitle = MyDayApplication.applicationContext.getResources().getString(R.string.headset_plugin);
						String strMessage = MyDayApplication.applicationContext.getResources().getString(R.string.headset_question);
			    	
			    		DialogBuilder dialogBuilder = DialogBuilder.getInstance(context, null);
						dialogBuilder.setDialogListener(new DialogBuilder.dialogListener() {
							@Override
							public void onPositiveButtonPressed(DialogInterface dialog, int id) {
								
								Log.e("NFCPlugLog", "onPositiveButtonPressed:");
								
								connectState = true;
								MyDayApplication.appPreferences.setNFCPlagState(connectState);
								
					            Log.e("NFCPlugLog", "checkNFCDevice: " + NFCPlugService.nfcPlugManager.checkNFCDevice());
					            
					            // checkNFCDevice calls init first, so it also reacquires a device
					            // that an earlier unplug released.
					            if(NFCPlugService.nfcPlugManager.checkNFCDevice()){
					            	NFCPlugService.nfcPlugManager.startReadProcess();
					            }
							}
							@Override
							public void onNegativeButtonPressed(DialogInterface dialog, int id) {
								Log.e("NFCPlugLog", "onNegativeButtonPressed:");
								dialog.dismiss();
							}
							@Override
							public void onItemPressed(DialogInterface dialog, int which) {
								Log.e("NFCPlugLog", "onItemPressed:");
							}
						});
						
						dialogBuilder.createDialog(strTitle, 
						strMessage, true, true, true, null,null,null).builder.create().show();
					
					
			    	} // if - MainActivityIsOn
			    	
			    }
			}
			
		}
		catch(Exception e){}
		catch(Error e){}
		
		// For a plug-in this logs the value before the user answers, because the dialog returns
		// immediately and the answer arrives later.
		Log.e("NFCPlugLog", "-----------------------------" + connectState + "-----------------------------------");

	}
	
	// =========================================== Log =========================================

	
	private void printContent(Intent intent){
		Log.e("NFCPlugLog", "action: " + intent.getAction());
		Log.e("NFCPlugLog", "action: " + intent.getData());
		Log.e("NFCPlugLog", "action: " + intent.getDataString());
		Log.e("NFCPlugLog", "action: " + intent.getType());
		Log.e("NFCPlugLog", "action: " + intent.getScheme());
		Log.e("NFCPlugLog", "action: " + intent.getPackage());
		Log.e("NFCPlugLog", "action: " + intent.getFlags());
		Log.e("NFCPlugLog", "action: " + intent.getCategories());
		
		// getExtras is null when the intent has no extras, so the guard keeps keySet from being
		// called on null.
		if(intent.getExtras() != null){
			
			Set<String> keys = intent.getExtras().keySet();

			 for (String key : keys) {
				 Log.e("NFCPlugLog", "key: " + key + " value: " + intent.getExtras().get(key));
			 }
		}
	}
    
	// =========================================== Getters =========================================

    /**
     * Return value by state
     * @return connect state
     */
	public boolean getConnectState(){
		// The value belongs to this instance: each receiver made by registerHeadsetPlugReceiver
		// starts at false and tracks its own value.
		return this.connectState;
	}
}
