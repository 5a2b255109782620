/*
 * Sets up a Retrofit service for the log server, whose base URL comes from the myway.log_url
 * system property. It runs over an OkHttp client that logs full request and response bodies.
 */
package com.meltabex.mydaynewv.network.serverlog;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiLog {
    private final String URL=System.getProperty("myway.log_url", "http://log-server.example/");
    private OkHttpClient mClient;

    /**
     * Static and shared by all instances; each new ApiLog overwrites it.
     */
    public static RetrofitLocationInterface mInterface;

    public ApiLog() {

        // Order matters: setRetrofit skips building while mClient is null.
        setLogger();
        setRetrofit();
    }

    private void setLogger(){
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        mClient = new OkHttpClient.Builder().addInterceptor(interceptor).build();
    }

    public void setRetrofit(){
        if(mClient!=null){
            Retrofit mRetrofit=new Retrofit.Builder().baseUrl(URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(mClient)
                    .build();

            mInterface = mRetrofit.create(RetrofitLocationInterface.class);
        }
    }
    public static ApiLog retrofitSet(){
        return new ApiLog();
    }

}
