/*
 * Builds AlertDialog.Builder objects from one process-wide instance. Button and list-item clicks
 * go to the listener held at click time. getInstance uses its arguments only on the first call and
 * afterwards returns the same object with its old listener, so setDialogListener is the way to
 * change it. removeBuilder lets the next getInstance build afresh.
 */
package com.meltabex.mydaynewv.utilitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.meltabex.mydaynewv.activitys.MainActivity;

public class DialogBuilder {
	private static DialogBuilder instance;

	private Context context;
	private dialogListener listener;

	private DialogBuilder(Context context,dialogListener listener) {
		super();
		// The context argument is ignored, and MainActivity.mainActivity is used until setActivity
		// replaces it.
		this.context = MainActivity.mainActivity;
		this.listener = listener;

	}

	public static DialogBuilder getInstance(Context context, dialogListener listener) {
		if (instance == null)
			instance = new DialogBuilder(context, listener);
		return instance;
	}

	public void setActivity(Activity context) {
		this.context = context;
	}

	public static void removeBuilder() {
		instance = null;
	}

	public void setDialogListener(dialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Each null or false argument leaves that part out, and the returned builder is not yet shown;
	 * the caller creates and shows it.
	 */
	public DialogContent createDialog(String title, String messeage, boolean cancelable, boolean negtivButton, boolean positiveButton, View titleView, View view,
			CharSequence[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null)
			builder.setTitle(title);
		if (titleView != null)
			builder.setCustomTitle(titleView);
		if (messeage != null)
			builder.setMessage(messeage);
		if (view != null)
			builder.setView(view);
		if (negtivButton)
			builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The field is read at click time, so a later setDialogListener also redirects
					// clicks on dialogs already built.
					if (listener != null)
						listener.onNegativeButtonPressed(dialog, which);
				}
			});
		if (positiveButton)
			builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onPositiveButtonPressed(dialog, which);
				}
			});

		if (items != null)
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onItemPressed(dialog, which);
				}
			});
		builder.setCancelable(cancelable);
		return new DialogContent(builder, view);
	}

	public interface dialogListener {

		public void onNegativeButtonPressed(DialogInterface dialog, int which);

		public void onPositiveButtonPressed(DialogInterface dialog, int which);

		public void onItemPressed(DialogInterface dialog, int which);

	}

	/**
	 * An inner class, so each instance is tied to its DialogBuilder.
	 */
	public class DialogContent {

		public AlertDialog.Builder builder;
		public View view;

		public DialogContent(AlertDialog.Builder builder, View view) {
			this.builder = builder;
			this.view = view;
		}

	}
}
