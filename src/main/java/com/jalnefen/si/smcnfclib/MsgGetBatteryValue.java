package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_GET_BATTERY_VALUE).
 */
public class MsgGetBatteryValue {
	public int msgId;
	public byte status;
	public int version;
	public byte batteryValue;
}
