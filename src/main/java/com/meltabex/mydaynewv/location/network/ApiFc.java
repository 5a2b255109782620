/*
 * Builds a Retrofit client for RetrofitLocationInterface whose base URL comes from the
 * "myway.fc_url" system property, with a built-in fallback. Each construction, direct or via
 * retrofitSet, runs setLogger and then setRetrofit, and overwrites this class's static mInterface.
 * The most recently built instance therefore decides which client callers of ApiFc.mInterface use.
 */
package com.meltabex.mydaynewv.location.network;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFc {

    public static RetrofitLocationInterface mInterface;
    /**
     * Retrofit requires a base URL ending in "/", so a value set through the property must keep
     * that slash.
     */
    private final String URL = System.getProperty("myway.fc_url", "http://203.0.113.10:9124/");
    private OkHttpClient mClient;

    public ApiFc() {
        setLogger();
        setRetrofit();

    }

    public static ApiFc retrofitSet() {
        return new ApiFc();
    }

    private void setLogger() {
        //Log all the traffic
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs the headers and full bodies of every request and response.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        mClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();
    }


    public void setRetrofit() {
        // Depends on setLogger having built the client first; without it, nothing is built and
        // mInterface keeps its previous value.
        if (mClient != null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(mClient)
                    .build();

            mInterface = retrofit.create(RetrofitLocationInterface.class);
        }
    }
}
