package com.meltabex.mydaynewv.utilitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

/**
 * Opens the dialer with the digits of the clicked TextView's text.
 */
public class TextLinkfyListener implements OnClickListener {

	private Activity activity;

	public TextLinkfyListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The clicked view must be a TextView, otherwise the cast throws.
		TextView tv = ((TextView) v);
		String text = tv.getText().toString();
		// For example, "+972-54 123" becomes "97254123".
		openDeviceDeilerActivity(getDigits(text));
	}

	/**
	 * collects all the digit chars of the toCheck string, in order,<br>
	 * into the result string and returns it.
	 * 
	 * @param toCheck
	 * @return the result string
	 */
	private String getDigits(String toCheck) {
		String result = "";
		for (int i = 0; i < toCheck.length(); i++) {
			char temp = toCheck.charAt(i);
			if ((temp >= '0' && temp <= '9')) {
				result += temp;
			}
		}
		return result;
	}

	private void openDeviceDeilerActivity(String phone) {
		// With fewer than 5 digits nothing happens. ACTION_DIAL only fills in the dialer and does
		// not place the call.
		if (phone.length() >= 5) {
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phone));
			activity.startActivity(callIntent);
		}
	}

}
