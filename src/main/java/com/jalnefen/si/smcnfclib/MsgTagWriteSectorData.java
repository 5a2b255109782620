package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_TAG_WRITE_SECTOR_DATA).
 */
public class MsgTagWriteSectorData {
	public int msgId;
	public byte status;
	public int version;
	public byte batteryValue;
}
