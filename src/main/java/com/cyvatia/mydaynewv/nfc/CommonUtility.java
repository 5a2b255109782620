package com.cyvatia.mydaynewv.nfc;

import com.jalnefen.si.smcnfclib.CommonUtil;

public class CommonUtility {

	/**
	 * Upper-case hex, two digits a byte, as CommonUtil gives it; null for null.
	 */
	public static String BytesToHexString(byte[] data) {
		return CommonUtil.BytesToHexString(data);
	}
}
