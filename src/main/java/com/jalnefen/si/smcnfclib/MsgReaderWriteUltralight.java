package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_READER_WRITE_ULTRALIGHT).
 */
public class MsgReaderWriteUltralight {
	public int msgId;
	public byte status;
}
