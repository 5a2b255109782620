/*
 * Serializable settings record for a driver, holding string codes that default to empty, an
 * integer reporting period, minute offsets around start and end, feature flags and a list of
 * Reason entries. The list starts empty, and setReasons(String) appends to it, so a second call
 * keeps the earlier entries. getReasonsAsStringArray turns the list into "code - desc" labels.
 * saveDriverProfileToStorage writes the whole profile to the app-private file named by
 * KEY_DRIVER_PROFILE on a new thread. readDriverProfileFromStorage reads it back on another thread
 * and reports to a StorageListener. Neither helper waits for the other.
 */
package com.meltabex.mydaynewv.objects;

import android.content.Context;
import android.util.Log;

import com.meltabex.mydaynewv.storage.StorageListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class DriverProfile implements Serializable {
	/**
	 * Serves both as the stored file name and as the key passed to dataNotFound when a read fails.
	 */
	public static final String KEY_DRIVER_PROFILE = "DriverProfile";
	private static final long serialVersionUID = 1L;
	
	private boolean isRegistered;
	/**
	 * Empty-string defaults mean a new profile returns "" rather than null from these getters
	 * until a setter passes null.
	 */
	private String internalCode="";
	private String companyCode="";
	private String externalCode="";
	private String vsString="";
	private String companyLogo="";
	private String company_name="";
	private String mobile_phone="";
	
	
	private int reportLocationPeriod;
	private boolean rejectMission;
	private boolean isCanWorkingOffline;
	
	private int minBeforStart;
	private int minAfterStart;
	private int minBeforEnd;
	private int minAfterEnd;
	private boolean canAddPassngerssMenualy;
	
	/**
	 * Must stay non-null: setReasons(String) logs its size unconditionally, and
	 * getReasonsAsStringArray iterates it, so a null passed to setReasons(ArrayList) makes both
	 * throw.
	 */
	private ArrayList<Reason> reasons;
	
	public DriverProfile()
	{
		reasons = new ArrayList<Reason>();
	}
	
	
	public String getCompany_name() {
		return company_name;
	}


	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}


	public String getMobile_phone() {
		return mobile_phone;
	}


	public void setMobile_phone(String mobile_phone) {
		this.mobile_phone = mobile_phone;
	}


	public String getCompanyLogo() {
		return companyLogo;
	}


	public void setCompanyLogo(String companyLogo) {
		this.companyLogo = companyLogo;
	}


	public String getCompanyCode() {
		return companyCode;
	}


	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}


	public String getInternalCode() {
		return internalCode;
	}


	public void setInternalCode(String internalCode) {
		this.internalCode = internalCode;
	}


	public String getExternalCode() {
		return externalCode;
	}


	public void setExternalCode(String externalCode) {
		this.externalCode = externalCode;
	}


	public String getVsString() {
		return vsString;
	}


	public void setVsString(String vsString) {
		this.vsString = vsString;
	}


	public int getReportLocationPeriod() {
		return reportLocationPeriod;
	}


	public void setReportLocationPeriod(int reportLocationPeriod) {
		this.reportLocationPeriod = reportLocationPeriod;
	}


	public boolean isRejectMission() {
		return rejectMission;
	}


	public void setRejectMission(boolean rejectMission) {
		this.rejectMission = rejectMission;
	}


	public static long getSerialversionuid() {
		return serialVersionUID;
	}


	public boolean isRegistered() {
		return isRegistered;
	}


	public void setRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}


	public int getMinBeforStart() {
		return minBeforStart;
	}


	public void setMinBeforStart(int minBeforStart) {
		this.minBeforStart = minBeforStart;
	}


	public int getMinAfterStart() {
		return minAfterStart;
	}


	public void setMinAfterStart(int minAfterStart) {
		this.minAfterStart = minAfterStart;
	}


	public int getMinBeforEnd() {
		return minBeforEnd;
	}


	public void setMinBeforEnd(int minBeforEnd) {
		this.minBeforEnd = minBeforEnd;
	}


	public int getMinAfterEnd() {
		return minAfterEnd;
	}


	public void setMinAfterEnd(int minAfterEnd) {
		this.minAfterEnd = minAfterEnd;
	}


	public boolean isCanAddPassngerssMenualy() {
		return canAddPassngerssMenualy;
	}


	public void setCanAddPassngerssMenualy(boolean canAddPassngerssMenualy) {
		this.canAddPassngerssMenualy = canAddPassngerssMenualy;
	}


	public boolean isCanWorkingOffline() {
		return isCanWorkingOffline;
	}


	public void setCanWorkingOffline(boolean isCanWorkingOffline) {
		this.isCanWorkingOffline = isCanWorkingOffline;
	}

	
	public ArrayList<Reason> getReasons() {
		return reasons;
	}


	public void setReasons(ArrayList<Reason> reasons) {
		this.reasons = reasons;
	}

	// Parses "code|desc|code|desc..." pairs and appends them to the reasons list
	public void setReasons(String asString)
	{
		Log.d("reasonsLog", "asString - "+asString);
		// Null or empty input adds nothing, but the current size is still logged below.
		if(asString!=null && asString.length()>0)
		{
			try
			{
			// split takes a regex, so the pipe is escaped, and split drops trailing empty fields,
			// so "A|Late|" yields two elements.
			String[] args = asString.split("\\|");
			Log.d("reasonsLog", "args size - "+args.length);
			// Steps by two, pairing args[i] as the code with args[i+1] as the description:
			// "A|Late|B|Sick" adds two reasons. An odd count such as "A|Late|B" throws on
			// args[i+1], and the catch ends parsing with only A added.
			for (int i = 0; i < args.length; i+=2) {
				Log.d("reasonsLog", "reason - code = "+args[i]+" desc = "+args[i+1]);
				Reason reason = new Reason(args[i], args[i+1]);
				reasons.add(reason);
			}
			}
			catch(Exception e)
			{
				
			}
		}
		Log.d("reasonsLog", "size - "+reasons.size());
		
	}
	
	/**
	 * One label per reason, in list order: code "A" with desc "Late" gives "A - Late". An empty
	 * list gives an empty array.
	 */
	public String[] getReasonsAsStringArray()
	{			
		String[] result = new String[reasons.size()];
		for (int i = 0; i < reasons.size(); i++) {
			result[i] = reasons.get(i).getReasonCode() +" - "+reasons.get(i).getReasonDesc();
		}
		return result;
	}
	
	public static void saveDriverProfileToStorage(final Context context, final DriverProfile toSave)
	{
		Thread writeThread = new Thread(new Runnable() {
			private FileOutputStream fos;
			private ObjectOutputStream oos;

			@Override
			public void run() {

				try {
					// Opened without append, so a save replaces any earlier profile. Exceptions
					// are swallowed without a log, so callers cannot tell whether the save
					// happened.
					fos = context.openFileOutput(KEY_DRIVER_PROFILE, Context.MODE_PRIVATE);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(toSave);
					oos.flush();

				} catch (Exception exc) {

				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (oos != null) {
							oos.close();
						}
					} catch (IOException e) {

					}
				}
			}
		});
		writeThread.start();
	}
	
	/**
	 * Delivers the profile on a background thread, with a null first argument. On a missing or
	 * unreadable file the listener gets dataNotFound instead.
	 */
	public static void readDriverProfileFromStorage(final Context context, final StorageListener listener)
	{
		Thread readProfileThread = new Thread(new Runnable() {
			
			private FileInputStream fis;
			private ObjectInputStream ois;

			@Override
			public void run() {
				
				try {
					fis = context.openFileInput(KEY_DRIVER_PROFILE);
					ois = new ObjectInputStream(fis);				
					// If the file holds some other type, the cast throws and the failure is
					// reported as dataNotFound.
					DriverProfile driverProfile = (DriverProfile)ois.readObject();		
					// Called on this worker thread. If the listener itself throws, the catch below
					// also calls dataNotFound, so one read can trigger both callbacks.
					listener.onDataStorageRcived(null, driverProfile);
				} catch (Exception exc) {
					listener.dataNotFound(KEY_DRIVER_PROFILE);
				} finally {
					try {
						if (fis != null) {
							fis.close();
						}
						if (ois != null) {
							ois.close();
						}
					} catch (IOException e) {

					}
				}
			}
		});
		readProfileThread.start();
	}

	@Override
	public String toString() {
		// companyCode, companyLogo, company_name and mobile_phone are left out of this text.
		return "DriverProfile{" + "isRegistered=" + isRegistered + ", internalCode='" + internalCode + '\''
				+ ", externalCode='" + externalCode + '\'' + ", vsString='" + vsString + '\''
				+ ", reportLocationPeriod=" + reportLocationPeriod + ", rejectMission=" + rejectMission
				+ ", isCanWorkingOffline=" + isCanWorkingOffline + ", minBeforStart=" + minBeforStart
				+ ", minAfterStart=" + minAfterStart + ", minBeforEnd=" + minBeforEnd + ", minAfterEnd="
				+ minAfterEnd + ", canAddPassngerssMenualy=" + canAddPassngerssMenualy +
				", reasons=" + reasons+"}";
	}
	
	
	
}
