/*
 * Empty Retrofit service type that ApiLog turns into its shared client.
 */
package com.meltabex.mydaynewv.network.serverlog;

public interface RetrofitLocationInterface {
}
