package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_READER_READ_TAG_SECTOR_DATA).
 */
public class MsgReaderReadTagSectorData {
	public int msgId;
	public byte status;
	public byte[] data;
	public byte sign;
}
