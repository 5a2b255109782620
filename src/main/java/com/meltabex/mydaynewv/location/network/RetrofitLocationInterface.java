/*
 * Retrofit endpoint declarations used through the ApiFc and ApiLocation clients: fetching a driver
 * token, posting a location fix, sending a log entry and loading settings. Relative paths resolve
 * against the base URL of whichever client was built. saveDriverLocation instead posts to an
 * absolute URL.
 */
package com.meltabex.mydaynewv.location.network;

import com.meltabex.mydaynewv.BonTour.GetSettingResponse;
import com.meltabex.mydaynewv.BonTour.GetTokenResponse;
import com.meltabex.mydaynewv.location.models.LocationResponse;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RetrofitLocationInterface {


    @GET("papps-api/driver/getToken")
    Call<GetTokenResponse> getToken(@Query("driver_id") long accountId, @Query("company_code") String companyCode);


    @FormUrlEncoded
    @POST
    Call<LocationResponse> saveDriverLocation(@Url String url, @Field("lat") double lat,
                                              @Field("lng") double lng,
                                              @Field("gt") long gt,
                                              @Field("s") float s,
                                              @Field("h") float h,
                                              @Field("drivers") JSONArray drivers);

    /**
     * Supplies the GPS endpoint from the "myway.gps_url" system property, falling back to a
     * built-in default, so callers pass only the fix values.
     */
    default Call<LocationResponse> saveDriverLocation(double lat, double lng, long gt, float s, float h, JSONArray drivers) {
        return saveDriverLocation(System.getProperty("myway.gps_url", "http://gps.example:9876/api/driver/location"), lat, lng, gt, s, h, drivers);
    }

    @FormUrlEncoded
    @POST("api/v1/appuser/saveLog")
    Call<Void> sendLog(@Field("entry") String entry);


    /**
     * A POST with no body fields; the reply is mapped straight into GetSettingResponse.
     */
    @POST("api/v1/settings/getAll")
    Call<GetSettingResponse> getSetting();

}
