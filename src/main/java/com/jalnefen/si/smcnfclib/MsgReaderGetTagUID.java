package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_READER_GET_TAG_UID).
 */
public class MsgReaderGetTagUID {
	public int msgId;
	public byte status;
	public int version;
	public byte batteryValue;
	public byte[] uid;
}
