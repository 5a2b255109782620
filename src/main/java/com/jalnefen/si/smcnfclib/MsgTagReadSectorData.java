package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_TAG_READ_SECTOR_DATA).
 */
public class MsgTagReadSectorData {
	public int msgId;
	public byte status;
	public byte[] data;
	public byte sign;
}
