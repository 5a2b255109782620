/*
 * Gson-mapped reply to a location upload; only the numeric "err" field is read, and it stays 0
 * when the reply lacks that key.
 */
package com.meltabex.mydaynewv.location.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LocationResponse implements Serializable {

    @Expose
    @SerializedName("err")
    private int err;

    public int getErr() {
        return err;
    }
}
