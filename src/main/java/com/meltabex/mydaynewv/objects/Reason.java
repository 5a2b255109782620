package com.meltabex.mydaynewv.objects;

import java.io.Serializable;

/**
 * One manual-boarding reason, a code with its description. Kept inside DriverProfile, so it is
 * written with it.
 */
public class Reason implements Serializable {
	private static final long serialVersionUID = 1L;
	private String reasonCode;
	private String reasonDesc;

	public Reason(String reasonCode, String reasonDesc) {
		this.reasonCode = reasonCode;
		this.reasonDesc = reasonDesc;
	}

	public String getReasonCode() {
		return reasonCode;
	}

	public String getReasonDesc() {
		return reasonDesc;
	}
}
