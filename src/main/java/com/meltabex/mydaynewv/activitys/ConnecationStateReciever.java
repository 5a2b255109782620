/*
 * Shows or hides the main screen's offline banner as connectivity broadcasts arrive, and keeps a
 * queue of Task objects stored under StorageManager.OFF_LINE_TASKS. The queue is loaded from
 * storage when the receiver is constructed and grown by addTask. preformTasks empties it by
 * running each task, saving the empty list, updating outgoing message state and asking a visible
 * trip list to reload. Methods that change the queue are synchronized on the receiver instance.
 */
package com.meltabex.mydaynewv.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;

import com.meltabex.mydaynewv.fragments.TripsListFragment;
import com.meltabex.mydaynewv.objects.Task;
import com.meltabex.mydaynewv.storage.StorageListener;
import com.meltabex.mydaynewv.storage.StorageManager;
import com.meltabex.mydaynewv.storage.StorageMassagesManager;

import java.util.ArrayList;

public class ConnecationStateReciever extends BroadcastReceiver{
	/**
	 * The storage callbacks replace this list rather than change it, so a reference taken earlier
	 * may go stale.
	 */
	private ArrayList<Task> TasksToPreform = new ArrayList<>();
	private Context context;

	public ConnecationStateReciever() {
		// The stored queue replaces the empty list once it is read.
		readAwatingTasksFromStorage();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("app", "Network connectivity change");
		// A broadcast without extras is ignored. If the network is neither connected nor flagged
		// as absent, for example while it is connecting, the banner is left as it is.
		if(intent.getExtras()!=null) {
			NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
				Log.i("app", "Network "+ni.getTypeName()+" connected");
				updateUI(View.GONE);
			}
			else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
				Log.d("app", "There's no network connectivity");
				updateUI(View.VISIBLE);
			}
		}
	}
	private synchronized void readAwatingTasksFromStorage(){
		MyDayApplication.storageManager.readFromStorage(StorageManager.OFF_LINE_TASKS, new StorageListener() {
			@Override
			public void onDataStorageRcived(String key, Object data) {
				// Any stored ArrayList is accepted; its elements are not checked to be Task until
				// they are used.
				if(data!=null && data instanceof ArrayList<?>){
					TasksToPreform = (ArrayList<Task>)data;
				}else{
					TasksToPreform = new ArrayList<>();
				}
			}
			@Override
			public void dataNotFound(String key) {
				TasksToPreform = new ArrayList<>();
			}
		});
	}
	private void updateUI(int visibility){
		if(MainActivity.mainActivity!=null){
			try {
				// Any Exception or Error from the view, such as a null offLineMode, is swallowed
				// so that handling a broadcast cannot crash.
				MainActivity.mainActivity.offLineMode.setVisibility(visibility);
			}catch (Exception e){}
			catch (Error e){}
		}
	}
	private synchronized void preformTasks(){
		for(int i=0; i<TasksToPreform.size(); i++){
			// Tasks run in queue order, each with a null argument.
			TasksToPreform.get(i).preformTask(null);
		}
		// Clearing the list and then writing it empty keeps the tasks that just ran from being
		// loaded and run again after a restart.
		TasksToPreform.clear();
		MyDayApplication.storageManager.writeToStorage(StorageManager.OFF_LINE_TASKS, TasksToPreform);
		StorageMassagesManager.getInstance(context).updateOutgoingMessagesState();
		updateTripList();
	}
	private void updateTripList(){
		if(MainActivity.currentFargment!=null && MainActivity.currentFargment instanceof TripsListFragment){
			try {
				if (MainActivity.mainActivity != null) {
					// Views may only be touched on the UI thread, so the reload and the banner
					// change are posted there.
					MainActivity.mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								((TripsListFragment)MainActivity.currentFargment).sendGetTripsListRequest(MyDayApplication.getApplicationCalandar());
								MainActivity.mainActivity.offLineMode.setVisibility(View.GONE);
							}catch (Exception | Error e){}
						}
					});
				}
			}catch (Exception | Error e){}
		}
	}

	/**
	 * TasksToPreform is loaded by readAwatingTasksFromStorage when the receiver is made. The whole
	 * list is written after every add, so a queued task survives a restart.
	 */
	public synchronized void addTask(Task task) {
		TasksToPreform.add(task);
		MyDayApplication.storageManager.writeToStorage(StorageManager.OFF_LINE_TASKS, TasksToPreform);
	}
}
