package com.meltabex.mydaynewv.objects;

import com.meltabex.mydaynewv.activitys.MyDayApplication;

public class AdsObject {
	private String btnText;
	private int version;
	private String adsPhone;
	private String adsPicture;
	private String adsDesc;
	public String getBtnText() {
		return btnText;
	}
	public void setBtnText(String btnText) {
		this.btnText = btnText;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getAdsPhone() {
		return adsPhone;
	}
	public void setAdsPhone(String adsPhone) {
		this.adsPhone = adsPhone;
	}
	public String getAdsPicture() {
		return adsPicture;
	}
	public void setAdsPicture(String adsPicture) {
		this.adsPicture = adsPicture;
	}
	public String getAdsDesc() {
		return adsDesc;
	}
	public void setAdsDesc(String adsDesc) {
		this.adsDesc = adsDesc;
	}
	
	public boolean showBtnText()
	{
		
		// The button text shows when no last version is recorded (<= 0), when this ad has no
		// version (<= 0), or when this ad is newer than the recorded one (not seen yet). With 5
		// recorded, version 7 gives true and versions 3 or 5 give false.
		return (MyDayApplication.appPreferences.getAdsLastVersion()<=0)||(version<=0)||(version > MyDayApplication.appPreferences.getAdsLastVersion());
	}
	
	@Override
	public String toString() {
		return "AdsObject [btnText=" + btnText + ", version=" + version
				+ ", adsPhone=" + adsPhone + ", adsPicture=" + adsPicture
				+ ", adsDesc=" + adsDesc + "]";
	}
	
}
