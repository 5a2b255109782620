package com.jalnefen.si.smcnfclib;

/**
 * Result that SmcNfcDevice305 posts to its handler as Message.obj (MESSAGE_RUN_IR_DEVICE).
 */
public class MsgRunIrDevice {
	public int msgId;
	public byte status;
	public int version;
}
