package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_TAG_CHECK_AB_KEY).
 */
public class MsgTagCheckABKey {
	public int msgId;
	public byte status;
	public int version;
	public byte batteryValue;
}
