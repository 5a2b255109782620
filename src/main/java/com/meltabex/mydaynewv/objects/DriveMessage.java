/*
 * Driver message record, with static helpers that save a whole list of messages to an app-private
 * file and read it back, each on a thread of its own. initMessageTime stamps the current local
 * date as yyyy-MM-dd and the time as HH:mm. The date and time have no setters, so that call and
 * deserialization are their only sources. Both helpers use the file name held in
 * KEY_DRIVER_MESSAGES and return at once. The reader passes the list to a StorageListener, and
 * nothing orders a save against a later read.
 */
package com.meltabex.mydaynewv.objects;

import android.content.Context;
import android.util.Log;

import com.meltabex.mydaynewv.storage.StorageListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DriveMessage implements Serializable {
	/**
	 * Used as the file name by both the save and the read helper, so renaming it hides files
	 * written under the old name.
	 */
	private static final String KEY_DRIVER_MESSAGES = "DriverMessages";
	private static final long serialVersionUID = 1L;
	private String messageCode;
	private String messageDescription;
	private String messageDate;
	private String messageTime;
	private boolean isMustVerifyDriver;

	public DriveMessage() {
		super();
	}
	
	public DriveMessage(String messageCode, String messageDescription,
			boolean isMustVerifyDriver) {
		super();
		this.messageCode = messageCode;
		this.messageDescription = messageDescription;
		this.isMustVerifyDriver = isMustVerifyDriver;
	}

	/**
	 * The constructors leave messageDate and messageTime null, so this must be called before
	 * either getter returns a value.
	 */
	public void initMessageTime()
	{
		Calendar c = Calendar.getInstance();
		
		SimpleDateFormat df2 = new SimpleDateFormat(
				"yyyy-MM-dd");
		this.messageDate =df2.format(c.getTime());
		
		String strHour = "";
		String strMinute = "";
		// Pads by hand to two digits: 9:05 becomes "09:05", while 14:30 stays "14:30".
		if (c.get(Calendar.HOUR_OF_DAY) <= 9)
		{
		    strHour = "0"+c.get(Calendar.HOUR_OF_DAY);
		}else
		{
			strHour = ""+c.get(Calendar.HOUR_OF_DAY);
		}
		
		if (c.get(Calendar.MINUTE) <= 9)
		{
		    strMinute = "0"+c.get(Calendar.MINUTE);
		}else
		{
			strMinute = ""+c.get(Calendar.MINUTE);
		}
		
		
		this.messageTime = strHour+":"+strMinute;
	}
	
	public String getMessageCode() {
		return messageCode;
	}

	public void setMessageCode(String messageCode) {
		this.messageCode = messageCode;
	}

	public String getMessageDescription() {
		return messageDescription;
	}

	public void setMessageDescription(String messageDescription) {
		this.messageDescription = messageDescription;
	}

	public boolean isMustVerifyDriver() {
		return isMustVerifyDriver;
	}

	public void setMustVerifyDriver(boolean isMustVerifyDriver) {
		this.isMustVerifyDriver = isMustVerifyDriver;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getMessageDate() {
		return messageDate;
	}

	public String getMessageTime() {
		return messageTime;
	}

	public static void saveDriverMessagesToStorage(final Context context,
			final ArrayList<DriveMessage> toSave) {
		Thread writeThread = new Thread(new Runnable() {
			private FileOutputStream fos;
			private ObjectOutputStream oos;

			@Override
			public void run() {

				try {
					// Opened without append, so each save replaces the whole stored list with
					// toSave rather than adding to it.
					fos = context.openFileOutput(KEY_DRIVER_MESSAGES, Context.MODE_PRIVATE);
					oos = new ObjectOutputStream(fos);
					// The list goes out as one object graph, so every element and its fields must
					// be serializable, or the write throws and is only logged.
					oos.writeObject(toSave);
					oos.flush();

				} catch (Exception exc) {
					Log.d("mydaylog", "ex = " + exc.getMessage());
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (oos != null) {
							oos.close();
						}
					} catch (IOException e) {

					}
				}
			}
		});
		// Returns before the write ends, so a read started right after may still see the previous
		// file.
		writeThread.start();
	}
	
	public static void readDriverMessagesFromStorage(final Context context, final StorageListener listener)
	{
		Thread readMessagesThread = new Thread(new Runnable() {
			
			private FileInputStream fis;
			private ObjectInputStream ois;

			@Override
			public void run() {
				
				try {
					fis = context.openFileInput(KEY_DRIVER_MESSAGES);
					ois = new ObjectInputStream(fis);				
					// The unchecked cast only checks that the stored object is an ArrayList;
					// element types are not checked at this point.
					ArrayList<DriveMessage> driveMessages = (ArrayList<DriveMessage>)ois.readObject();		
					// The listener runs on this background thread. On any exception, including a
					// missing file, it is never called and only a log line is written.
					listener.onDataStorageRcived(null, driveMessages);
				} catch (Exception exc) {
					Log.d("mydaylog", "ex = " + exc.getMessage());
				} finally {
					try {
						if (fis != null) {
							fis.close();
						}
						if (ois != null) {
							ois.close();
						}
					} catch (IOException e) {

					}
				}
			}
		});
		readMessagesThread.start();
	}
	
}
