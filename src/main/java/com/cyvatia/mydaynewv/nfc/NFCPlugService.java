/*
 * Keeps the plug-in reader running in the background. Creating or binding the service registers
 * the headset plug receiver and this service as a tag listener on the shared manager. It also
 * publishes the manager through a static field that the receiver relies on. Each tag UID is then
 * routed to the card reader screen, the main activity or a toast, depending on what is showing and
 * whether a trip is active. Destroying the service clears its running flag, unregisters the
 * receiver and drops the listener.
 */
package com.cyvatia.mydaynewv.nfc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tallato.MyWay.R;
import com.meltabex.mydaynewv.activitys.MainActivity;
import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.fragments.CardRederFragment;
import com.meltabex.mydaynewv.utilitys.ToastUtil;

public class NFCPlugService extends Service implements NFCPlugManager.NFCPlugListener{
	
	// =========================================== PARAMS ===================================

	public static NFCPlugManager nfcPlugManager;
	private HeadsetPlugReceiver headsetPlugReceiver;
	
	public static void start(Context context){
		// The action matches the service's intent filter; the package keeps the intent to this app.
		Intent service = new Intent("android.net.conn.NFC_SERVICE").setPackage(context.getPackageName());
		context.startService(service); 
	}
	
	public static void stop(Context context){
		Intent service = new Intent("android.net.conn.NFC_SERVICE").setPackage(context.getPackageName());
		context.stopService(service); 
	}
	
	@Override
	public void onCreate() {
		Log.e("nfclog", "on create service");
		init();
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.e("nfclog", "onBind");
		init();
		// Binding yields no interface and only serves to run init.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("nfclog", "on start command");
		// Asks the system to recreate the service after it is killed, which runs onCreate and init
		// again.
		return START_STICKY;
	}

	// =========================================== ACTIONS ==================================
	
	private void init(){
		
		Log.e("nfclog", "nfcPlugManager " + nfcPlugManager);
		
		// Each instance registers the receiver and listener once, for onCreate and onBind alike;
		// one started again after a stop registers its own.
		if (headsetPlugReceiver == null){
			Log.e("nfclog", "init");
			nfcPlugManager = NFCPlugManager.getInstance();
	    	headsetPlugReceiver = nfcPlugManager.registerHeadsetPlugReceiver(this);
	    	// The key is fixed, so only one service listener can be registered at a time.
	    	nfcPlugManager.addObservble(MyDayApplication.class.getSimpleName(), this);
	    	MyDayApplication.appPreferences.setNFCServiceState(true);
	    	
		}
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.e("nfclog", "on destroy service");
    	MyDayApplication.appPreferences.setNFCServiceState(false);
		try {
			unregisterReceiver(headsetPlugReceiver);
			// The listener goes with this instance, so a later one is heard in its place.
			nfcPlugManager.getObservbles().remove(MyDayApplication.class.getSimpleName());
		} catch(Exception e){}
	}

	@Override
	public void onTagDataReceived(int length, String data) {

		// A card reader screen that is already showing gets the data directly.
		if (MainActivity.currentFargment != null && MainActivity.currentFargment instanceof CardRederFragment) {
			Log.e("nfclog", "current fragment is correct");
			CardRederFragment reader = (CardRederFragment) MainActivity.currentFargment;
			reader.onNFCDataReceived(length, data);
		}
		else {
			if(MyDayApplication.getActiveTripsManager().isHasActiveTrip()){
				// Sets NFC mode before either route opens the reader.
				NfcControler.isOnNFCMode = true;
				if(MainActivity.mainActivity != null && MainActivity.mainActivity.isOn){
					CardRederFragment reader = CardRederFragment.newInstance(MyDayApplication.getActiveTripsManager().getCurrentActiveTripCode(), data);
					reader.finishOnDone(CardRederFragment.FINISH_TYPE_FRAGMENT);
					MainActivity.mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container,reader).addToBackStack(null).commit();
				}
				else{
					Intent intent = new Intent(MyDayApplication.applicationContext, MainActivity.class);
					// A service has no task of its own, so starting an activity from it needs
					// FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The UID travels under ExtraUID for the activity to pick up.
					intent.putExtra("ExtraUID", data);
					startActivity(intent);
				}
			}
			else{
				// Without an active trip the tag is dropped after a toast.
				ToastUtil.toster(getString(R.string.no_active_drive), true);
			}
		}
	}

}
