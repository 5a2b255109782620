package com.meltabex.mydaynewv.objects;

import android.content.Context;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.network.NetworkCallback;
import com.meltabex.mydaynewv.network.RequestTask;
import com.meltabex.mydaynewv.network.RequestTypes;

import java.io.Serializable;

/**
 * Its only state is the URL and the type, so it can be serialized. The callback is passed in on
 * each call and never stored.
 */
public class Task  implements Serializable  {

	public interface TaskCallBack {
		public void onFinish(Task task, boolean isError);
	}

	private static final long serialVersionUID = 1L;
	private String taskUrl;
	private int taskType;

	public Task(String taskUrl, int taskType) {
		super();
		this.taskUrl = taskUrl;
		this.taskType = taskType;
	}

	/**
	 * Only SEND_DRIVER_MESSAGE and SEND_TRIP_STATUS_REQUEST send a request. Any other type returns
	 * at once, and the callback is never called.
	 */
	public void preformTask(final TaskCallBack taskCallBack) {

		switch (taskType) {

		case RequestTypes.SEND_DRIVER_MESSAGE:
			preformDriverMessageTask(taskCallBack);
			break;
		case RequestTypes.SEND_TRIP_STATUS_REQUEST:
			preformSentTripStatusTask(taskCallBack);
			break;

		default:
			break;
		}
	}

	/**
	 * A failed request reports isError true once (RequestTask follows its onRequestError with
	 * onResponseError). Any data received counts as success. A null callback is allowed.
	 */
	private void preformDriverMessageTask(final TaskCallBack taskCallBack) {

		new RequestTask(MyDayApplication.applicationContext, taskUrl,
				RequestTypes.SEND_DRIVER_MESSAGE, new NetworkCallback() {

					@Override
					public void onResponseError(Context context) {
						// Follows onRequestError for the same failure, already reported there.
					}

					@Override
					public void onRequestError(Context context, Exception error) {
						if (taskCallBack != null) {
							taskCallBack.onFinish(Task.this, true);
						}
					}

					@Override
					public void onDataRecived(Context context, String data) {
						if (taskCallBack != null) {
							taskCallBack.onFinish(Task.this, false);
						}
					}
				}).execute();

	}

	/**
	 * Handled the same way as the driver-message task, with SEND_TRIP_STATUS_REQUEST passed to the
	 * request.
	 */
	private void preformSentTripStatusTask(final TaskCallBack taskCallBack) {

		new RequestTask(MyDayApplication.applicationContext, taskUrl,
				RequestTypes.SEND_TRIP_STATUS_REQUEST, new NetworkCallback() {

					@Override
					public void onResponseError(Context context) {
						// Follows onRequestError for the same failure, already reported there.
					}

					@Override
					public void onRequestError(Context context, Exception error) {
						if (taskCallBack != null) {
							taskCallBack.onFinish(Task.this, true);
						}
					}

					@Override
					public void onDataRecived(Context context, String data) {
						if (taskCallBack != null) {
							taskCallBack.onFinish(Task.this, false);
						}
					}
				}).execute();

	}

}
