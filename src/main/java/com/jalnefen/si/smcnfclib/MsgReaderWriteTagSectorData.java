package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_READER_WRITE_TAG_SECTOR_DATA).
 */
public class MsgReaderWriteTagSectorData {
	public int msgId;
	public byte status;
	public int version;
	public byte batteryValue;
}
