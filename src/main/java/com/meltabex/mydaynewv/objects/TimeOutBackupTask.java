package com.meltabex.mydaynewv.objects;

import android.content.Context;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;

import java.io.Serializable;

/**
 * Works like Task, but it reports the outcome through separate success and error methods.
 */
public class TimeOutBackupTask implements Serializable {

	public interface BackupCallback {
		public void onSuccess(TimeOutBackupTask timeOutBackupTask);

		public void onError();
	}

	private static final long serialVersionUID = 1L;
	private String taskUrl;
	private int taskType;

	public TimeOutBackupTask(String taskUrl, int taskType) {
		super();
		this.taskUrl = taskUrl;
		this.taskType = taskType;
	}

	/**
	 * Only received data calls onSuccess; a failed request calls onError once.
	 * SEND_TRIP_STATUS_REQUEST and SEND_DRIVER_MESSAGE behave identically apart from the type
	 * passed to RequestTask. Any other type calls neither method. A null callback is allowed.
	 */
	public void preformTask(final BackupCallback callback) {
		switch (taskType) {

		case RequestTypes.SEND_TRIP_STATUS_REQUEST:
			new RequestTask(MyDayApplication.applicationContext, taskUrl, RequestTypes.SEND_TRIP_STATUS_REQUEST,
					new NetworkCallback() {

						@Override
						public void onResponseError(Context context) {
							// Follows onRequestError for the same failure, already reported there.
						}

						@Override
						public void onRequestError(Context context, Exception error) {
							if (callback != null) {
								callback.onError();
							}
						}

						@Override
						public void onDataRecived(Context context, String data) {

							if (callback != null) {
								callback.onSuccess(TimeOutBackupTask.this);
							}
						}
					}).execute();

			break;

		case RequestTypes.SEND_DRIVER_MESSAGE:
			new RequestTask(MyDayApplication.applicationContext, taskUrl, RequestTypes.SEND_DRIVER_MESSAGE,
					new NetworkCallback() {

						@Override
						public void onResponseError(Context context) {
							// Follows onRequestError for the same failure, already reported there.
						}

						@Override
						public void onRequestError(Context context, Exception error) {
							if (callback != null) {
								callback.onError();
							}
						}

						@Override
						public void onDataRecived(Context context, String data) {
							if (callback != null) {
								callback.onSuccess(TimeOutBackupTask.this);
							}
						}
					}).execute();

			break;

		default:
			break;
		}
	}
}
