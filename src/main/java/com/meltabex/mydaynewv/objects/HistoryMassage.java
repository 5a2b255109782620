/*
 * Serializable history entry holding content, a sent flag, and a date and time stamp. The content
 * constructor stamps the current local time through initMessageTime, with the date as dd/MM/yy and
 * the time as HH:mm. The no-argument constructor leaves both stamps null, and since no setter or
 * public initializer exists for them, only deserialization can fill them in afterwards.
 */
package com.meltabex.mydaynewv.objects;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HistoryMassage implements Serializable {
	private static final long serialVersionUID = 1L;
	private String messageDate;
	private String messageTime;
	private boolean isMessageSent;
	private String messageContent;

	public HistoryMassage() {
		super();
	}

	public HistoryMassage(String messageContent) {
		super();
		this.messageContent = messageContent;
		initMessageTime();
	}

	private void initMessageTime()
	{
		Calendar c = Calendar.getInstance();
		
		SimpleDateFormat df2 = new SimpleDateFormat(
				"dd/MM/yy");
		this.messageDate =df2.format(c.getTime());
		
		String strHour = "";
		String strMinute = "";
		// Two-digit padding by hand: 7:03 becomes "07:03", while 18:45 is kept as is.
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
	
	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public String getMessageDate() {
		return messageDate;
	}

	public String getMessageTime() {
		return messageTime;
	}

	public boolean isMessageSent() {
		return isMessageSent;
	}

	public void setMessageSent(boolean isMessageSent) {
		this.isMessageSent = isMessageSent;
	}

}
