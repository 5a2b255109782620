/*
 * Same construction as ApiFc, but with the base URL read from the "myway.location_url" system
 * property and its own static mInterface. Each new instance rebuilds the OkHttp client and
 * overwrites that field, so callers of ApiLocation.mInterface always reach the last built client.
 * The two classes never share a client.
 */
package com.meltabex.mydaynewv.location.network;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiLocation {

    public static RetrofitLocationInterface mInterface;
    /**
     * The base URL must end in "/" for Retrofit to accept it and resolve relative paths such as
     * the token endpoint.
     */
    private final String URL = System.getProperty("myway.location_url", "http://location-api.example/");
    private OkHttpClient mClient;

    public ApiLocation() {
        setLogger();
        setRetrofit();

    }

    public static ApiLocation retrofitSet() {
        return new ApiLocation();
    }

    private void setLogger() {
        //Log all the traffic
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Logs full request and response bodies, including the form fields of every location
        // upload.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        mClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();
    }


    public void setRetrofit() {
        // Runs only after setLogger has set mClient, which the constructor guarantees by calling
        // the two in that order.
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
