/*
 * Reads a registration reply that lists one or more company accounts for a driver, filling a
 * DriverProfile and rebuilding the account list in MyDayApplication.multipleLoginManager. Tags
 * arrive in order: company_code starts a new Account, later company and driver tags fill both it
 * and the profile, and mobile_phone closes it by adding it to the list and, while profile updates
 * are on, making it current. With a clientId, updates stop after the account whose code matches,
 * so the profile and current account reflect that account; without one, each account overwrites
 * the last. parse finally stores whether any profile tag was seen.
 */
package com.meltabex.mydaynewv.XMLparser;

import android.util.Log;

import com.meltabex.mydaynewv.activitys.MyDayApplication;
import com.meltabex.mydaynewv.multilogin.Account;
import com.meltabex.mydaynewv.objects.DriverProfile;

import java.util.ArrayList;

public class ParseSimIIDResponse implements GetTagContent {

    private String response;
    private DriverProfile driverProfile;
    /**
     * Set by any profile tag that is not ignored, and by every mobile_phone tag; parse copies it
     * into the profile.
     */
    private boolean isRegistered;
    private String clientId;
    private Account account;
    /**
     * Becomes true after the account matching clientId is closed; from then on, tags only fill the
     * account list.
     */
    private boolean ignore;
    private final String Internal_code = "Internal_code",
            External_code = "External_code",
            Ws_string = "Ws_string",
            Report_location_period = "Report_location_period",
            Reject_mission = "reject_mission",
            Myday_offline = "myday_offline",
            Min_befor_start = "min_before_start",
            Min_befor_end = "min_before_end",
            Min_after_start = "min_after_start",
            Min_after_end = "min_after_end",
            company_code = "company_code",
            Manual_id = "manual_id",
            Manual_reason = "manual_reason",
            Company_Logo = "company_logo",
            Company_name = "company_name",
            Mobile_phone = "mobile_phone";

    /**
     * Both constructors empty the shared account list right away, before parse is called, so
     * creating a parser discards accounts already listed.
     */
    public ParseSimIIDResponse(String response) {
        this.response = response;
        driverProfile = new DriverProfile();
        MyDayApplication.multipleLoginManager.setAccounts(new ArrayList<Account>());
    }


    /**
     * clientId selects the account whose data the profile keeps; the one-argument form leaves it
     * null, so no account is picked and the last one wins.
     */
    public ParseSimIIDResponse(String response, String clientId) {
        this.response = response;
        this.clientId = clientId;
        driverProfile = new DriverProfile();
        MyDayApplication.multipleLoginManager.setAccounts(new ArrayList<Account>());
    }

    public DriverProfile parse() {
        if (response == null)
            return null;
        new BaseXMLParser(response, this).parse();
        // Example: a reply with only unknown tags leaves isRegistered false, so the profile is
        // returned as not registered.
        driverProfile.setRegistered(isRegistered);
        return driverProfile;
    }

    @Override
    public void getTagContent(String tag, String str) {
        if (tag == null) return;
        if (str == null) str = "";
        // Internal_code touches only the profile, not the account.
        if (tag.equalsIgnoreCase(Internal_code)) {
            if (!ignore) {
                driverProfile.setInternalCode(str);
                isRegistered = true;
            }
        } else if (tag.equalsIgnoreCase(company_code)) {
            // Each company_code begins a new account; company_name, mobile_phone, company_logo and
            // external_code write to it, so they need a company_code before them.
            account = new Account();
            account.clientCode = str;
            if (!ignore) {
                driverProfile.setCompanyCode(str);
                isRegistered = true;
            }
        } else if (tag.equalsIgnoreCase(Company_name)) {
            account.companyName = str;
            if (!ignore) {
                driverProfile.setCompany_name(str);
                isRegistered = true;
            }
        } else if (tag.equalsIgnoreCase(Mobile_phone)) {
            // Sets isRegistered even while ignore is on, unlike the other tags.
            isRegistered = true;
            account.phoneNumber = str;
            if (!ignore)
                driverProfile.setMobile_phone(str);
            if (MyDayApplication.multipleLoginManager != null) {
                if (!ignore)
                    MyDayApplication.multipleLoginManager.currentAcount = account;
            }
            // The account is added whether or not ignore is set, so the list holds every account
            // in the reply.
            MyDayApplication.multipleLoginManager.getAccounts().add(account);
            Log.d("NANANA", "clientId: " + clientId + ":" + account.clientCode);
            // Accounts after the one matching clientId no longer update the profile
            if (clientId != null && account.clientCode.equals(clientId)) {
                // Example: with accounts A, B and C and clientId B, A fills the profile, then B
                // overwrites it and becomes current; ignore then turns on, and C is only listed.
                ignore = true;
            }
        } else if (tag.equalsIgnoreCase(Company_Logo)) {
            account.imageUrl = str;
            if (!ignore) {
                driverProfile.setCompanyLogo(str);
                isRegistered = true;
            }
        } else if (tag.equalsIgnoreCase(External_code)) {
            account.driverCode = str;
            if (!ignore) {
                driverProfile.setExternalCode(str);
                isRegistered = true;
            }
        } else if (tag.equalsIgnoreCase(Manual_id)) {
            if (!ignore) {
                Log.e("reasonsLog", "nenual_id = "+str);
                // Only the exact text "1" enables manual passenger entry; "01" or "true" disable
                // it.
                driverProfile.setCanAddPassngerssMenualy(str.equals("1"));
                isRegistered = true;
            }
        } else if (tag.equalsIgnoreCase(Manual_reason)) {
            if (!ignore) {
                driverProfile.setReasons(str);
                isRegistered = true;
            }
        } else if (tag.equalsIgnoreCase(Ws_string)) {
            if (!ignore) {
                driverProfile.setVsString(str);
                isRegistered = true;
            }
        } else if (tag.equalsIgnoreCase(Report_location_period)) {
            if (!ignore) {
                // Text that is no number keeps the profile's earlier period.
                try {
                    driverProfile.setReportLocationPeriod(Integer.parseInt(str));
                }catch (Exception e){}
                isRegistered = true;
            }
        } else if (tag.equalsIgnoreCase(Myday_offline)) {
            if (!ignore) {
                isRegistered = true;
                boolean temp = false;
                try {
                    int i = Integer.parseInt(str);
                    if(i > 0)
                        temp = true;
                }catch (Exception e){}
                // Defaults to false, so zero, a negative number or unparsable text turns offline
                // work off; e.g. "2" turns it on.
                driverProfile.setCanWorkingOffline(temp);
            }
        } else if (tag.equalsIgnoreCase(Min_befor_start)) {
            if (!ignore) {
                isRegistered = true;
                // Unparsable minutes leave the earlier value but still mark the profile
                // registered, as in the next three tags.
                try {
                    int temp = Integer.parseInt(str);
                    driverProfile.setMinBeforStart(temp);
                    Log.e("driverProfileLog","min_befor_start = "+temp);
                }catch (Exception e){}
            }
        } else if (tag.equalsIgnoreCase(Min_befor_end)) {
            if (!ignore) {
                isRegistered = true;
                try {
                    int temp = Integer.parseInt(str);
                    driverProfile.setMinBeforEnd(temp);
                    Log.e("driverProfileLog","min_befor_and = "+temp);
                }catch (Exception e){}
            }
        } else if (tag.equalsIgnoreCase(Min_after_start)) {
            if (!ignore) {
                isRegistered = true;
                try {
                    int temp = Integer.parseInt(str);
                    driverProfile.setMinAfterStart(temp);
                    Log.e("driverProfileLog","min_after_start = "+temp);
                }catch (Exception e){}
            }
        } else if (tag.equalsIgnoreCase(Min_after_end)) {
            if (!ignore) {
                isRegistered = true;
                try {
                    int temp = Integer.parseInt(str);
                    driverProfile.setMinAfterEnd(temp);
                    Log.e("driverProfileLog","min_after_end = "+temp);
                }catch (Exception e){}
            }
        } else if (tag.equalsIgnoreCase(Reject_mission)) {
            if (!ignore) {
                int temp = 0;
                try {
                    temp = Integer.parseInt(str);
                }catch (Exception e){}
                Log.i("mydaylog", " temp is = " + temp);
                isRegistered = true;
                // Any positive value allows rejecting missions; text that is no number does not.
                driverProfile.setRejectMission(temp > 0);
            }
        }
    }
}
