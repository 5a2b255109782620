package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_TAG_READ_DATA).
 */
public class MsgTagReadData {
	public int msgId;
	public byte status;
	public int version;
	public byte batteryValue;
	public byte[] data;
	public byte sign;
}
