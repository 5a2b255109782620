package com.meltabex.mydaynewv.utilitys;

import android.util.Log;

public class LinkingUtil {
	
	
	/**
	 * Wraps each run of 7 or more digits and dashes in "**". For example, "call 054-1234567"
	 * becomes "call **054-1234567**". A null text returns "".
	 */
	public static String addDillimitersToNumbersInText(String text){
		String result;
		if (text == null)
			result = "";
		else {
			result = text;
			// Each wrap lengthens result by 4, so a run at iter in text sits at iter + added there.
			int added = 0;
			for (int iter = 0; iter < text.length(); ) {
				char temp = text.charAt(iter);
				if (temp >= '0' && temp <= '9') { // check if temp is a digit
					String subString = getSubString(text.substring(iter, text.length()));
					if (subString.length() >= 7) {
						String re = "**" + subString + "**";
						result = result.substring(0, iter + added) + re + result.substring(iter + added + subString.length());
						added += 4;
						Log.e("dilimiterlog", " sub = "+re +" text lenhth - " + text.length());      
					}
					// Skips past the whole run so its digits are not scanned again.
					iter = iter + subString.length();

				} else {
					iter++;
				}
			}
			Log.e("dilimiterlog", " result = "+result);      
		}
		return result;
	}
	
	
	/**
	 * Returns the leading digits and dashes, stopping at the first other char.
	 */
	private static String getSubString(String subString){
		String result = "";
		for (int i = 0; i < subString.length(); i++) {
			if ((subString.charAt(i)>= '0' && subString.charAt(i) <= '9')) { // check if subString.charAt(i) is a digit
				result+=subString.charAt(i);
			} else if(subString.charAt(i)== '-'){
				result+=subString.charAt(i);
			} else{
				return result;
			}
		} 
		return result;
	}

}
