package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_READER_CHECK_TAG_AB_KEY).
 */
public class MsgReaderCheckTagABKey {
	public int msgId;
	public byte status;
	public int version;
	public byte batteryValue;
}
