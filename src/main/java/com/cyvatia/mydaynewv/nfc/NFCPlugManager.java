/*
 * Owns one shared handle to the plug-in NFC reader and passes each tag UID it reads to the
 * registered listeners. getInstance and the actions call init, which reacquires the device and
 * rehooks the handler after stopReadProcess has released and nulled it. A read started by
 * startReadProcess reports back through mHandler, which hex-encodes the UID, calls the listeners
 * and then starts the next read. Polling therefore continues while the connected preference stays
 * true. The class also registers the headset plug receiver that toggles that preference.
 */
package com.cyvatia.mydaynewv.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.jalnefen.si.smcnfclib.MsgReaderGetTagUID;
import com.jalnefen.si.smcnfclib.SmcNfcDevice305;

import java.util.HashMap;
import java.util.Set;

public class NFCPlugManager {
	
	
	// ===================================== INSTANCE ==============================================
	
	private static NFCPlugManager instance;
	
	// ===================================== PARAMS ==============================================

	private SmcNfcDevice305 mNfcDevice;
	/**
	 * Identifier returned when a read starts; stopReadProcess needs it to cancel that read.
	 */
	private int messageID;
	/**
	 * Keyed by a caller-chosen name, with one listener per key.
	 */
	private HashMap<String, NFCPlugListener>listeners;
	
	// ===================================== INTERFACE ==============================================

    public interface NFCPlugListener {
        void onTagDataReceived(int length, String data);
    }
    
	// ===================================== CONSTRUCTOR ==============================================
    
    private NFCPlugManager(){
    	// Field initializers run before this body, so mHandler already exists when init hands it
    	// to the device.
    	init();
    }

	
    public static NFCPlugManager getInstance() {
		if (instance == null) {
			instance = new NFCPlugManager();
		}
		// Called even on an existing instance, so a device released by stopReadProcess is picked
		// up again.
		instance.init();
		return instance;
	}

    public void init(){
    	
    	// Runs only when the device is null, so reacquiring after a stop also reattaches the
    	// handler, while repeated calls on a live device change nothing.
    	if(mNfcDevice == null){
	    	mNfcDevice = SmcNfcDevice305.getInstance();
	    	mNfcDevice.setHandler(mHandler);
    	}
    	
    	if(listeners == null){
    		listeners = new HashMap<String, NFCPlugListener>();
    	}
    }
    
    // ===================================== LISNERS REACT ==============================================

    public void addObservble(String key, NFCPlugListener callback){
    	init();
    	// A second registration under a key already in use is ignored; the first callback stays
    	// until its key is removed from the map.
    	if(!listeners.containsKey(key)){
    		listeners.put(key, callback);
    	}
    }

    // =========================================== ACTIONS ==========================================

    public void startReadProcess(){
    	
    	init();
		
    	try{
    	
			// A read starts only after the plug-in was accepted; otherwise the device is released.
			if(MyDayApplication.appPreferences.isNFCPlugConnected()){
				messageID = mNfcDevice.startReaderGetTagUID();
			}
			else{
				stopReadProcess();
			}
		}
		catch(Exception e){}
	}
    
    public void stopReadProcess(){
    	
    	try{
	    	mNfcDevice.stopMessage(messageID);
	    	mNfcDevice.relesetDevice();
	    	// Nulling makes the next init fetch the device again. A stop when the device is
	    	// already null throws inside the try and is ignored.
	    	mNfcDevice = null;
    	}
    	catch(Exception e){}
	}
    
	// =========================================== INITIAL ==========================================

    /**
     * Handle method for receive return status
     */
    private Handler mHandler = new Handler() {

		// A Handler made with no arguments binds to the looper of the thread that constructs the
		// manager, so listener callbacks run on that thread.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				// tag UID read result
				case SmcNfcDevice305.MESSAGE_READER_GET_TAG_UID:
					
					Log.e("PLUGLOG", "MESSAGE_READER_GET_TAG_UID");
					
					MsgReaderGetTagUID tagUID = (MsgReaderGetTagUID) msg.obj;
					
					// On STATUS_FAIL nothing is delivered and reading is not restarted.
					if (tagUID.status != SmcNfcDevice305.STATUS_FAIL){
						
						// The UID bytes become two hex characters each, so the length passed on is
						// twice the byte count; a 7-byte UID gives 14.
						String data = CommonUtility.BytesToHexString(tagUID.uid);
		                
		                Set<String> set = getObservbles().keySet();
		                
		                // One try surrounds the whole loop, so a listener that throws stops
		                // delivery to any listener after it.
		                try{
			                for (String key : set) {
		                        getObservbles().get(key).onTagDataReceived(data.length(), data);
		                    }
		                }
		                catch(Exception e){}
		                
		                // Re-arming after each delivery keeps polling for the next tag. The loop
		                // ends when the preference is cleared or STATUS_FAIL arrives.
		                startReadProcess();
					}
					
				// The tag UID case falls through here, which only breaks.
				default:
					break;
			}

		}

	};
	
	// =========================================== GETTERS ============================================
	
	public HashMap<String, NFCPlugListener> getObservbles(){
		return this.listeners;
	}
    
	/**
	 * Register headset plug receiver
	 * @param context
	 * @return the registered receiver
	 */
	public HeadsetPlugReceiver registerHeadsetPlugReceiver(Context context){
		
        // Each call makes a new receiver; the caller owns it and must unregister it, as
        // NFCPlugService does in onDestroy.
        final HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
         
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
         
        context.registerReceiver(headsetPlugReceiver,intentFilter);
        
        return headsetPlugReceiver;
         
	}
	
	/**
	 * Global method for check Nfc device
	 * @return NFC device return status
	 */
	public boolean checkNFCDevice() {
		// init runs first, so a device released by an unplug is fetched again before the check.
		init();
		if(mNfcDevice != null){
			return mNfcDevice.CheckNfcDevice();
		}
		else{
			return false;
		}
	}
}
