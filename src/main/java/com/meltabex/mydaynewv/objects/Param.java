/*
 * Serializable pair of an arrival time and a station code, both longs with package access and no
 * accessors.
 */
package com.meltabex.mydaynewv.objects;

import java.io.Serializable;

public class Param implements Serializable {
	long arrivalTime;
	long stationCode;

	public Param(long arrivalTime, long stationCode) {
		super();
		this.arrivalTime = arrivalTime;
		this.stationCode = stationCode;
	}
	
}
