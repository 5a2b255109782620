package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_READER_READ_ULTRALIGHT_1K).
 */
public class MsgReaderReadUltralight1K {
	public int msgId;
	public byte status;
	public byte[] data;
	public byte sign;
}
