/*
 * Result shown after a card read. Colors arrive as "r,g,b" strings and are turned into Android
 * color ints on every get. An integer beep code maps to a raw sound resource. Text and name start
 * empty, while the colors and the driver code start null.
 */
package com.meltabex.mydaynewv.objects;

import android.graphics.Color;

import com.tallato.MyWay.R;

public class MagnticCardResult {
	/**
	 * Beep codes read by getBeepType; any other stored value falls back to the short beep.
	 */
	private static final int NONE =0;
	private static final int LONG_BEEP =1;
	private static final int SHORT_BEEP =2;

	private String backColor;
	private String textColor;
	private String text = "";
	private String name = "";
	private int beepType;
	private String driverCode;
	private boolean isCanSendMessage;
	
	public MagnticCardResult() {
		super();
	}

	public MagnticCardResult(String backColor, String textColor, String text,
			int beepType, String driverCode, boolean isCanSendMessage) {
		super();
		this.backColor = backColor;
		this.textColor = textColor;
		this.text = text;
		this.beepType = beepType;
		this.driverCode = driverCode;
		this.isCanSendMessage = isCanSendMessage;
	}

	// Colors are stored as "r,g,b"
	public int getBackColor() {
		// A null string gives plain red, while the text-color getter falls back to blue instead.
		if (backColor == null)
			return Color.RED;
		else {
			String[] separated = backColor.split(",");
			int red=255;
			int green=0;
			int blue=255;
			try
			{
			// Blue is parsed first and red last, so a bad red keeps the green already parsed.
			// "x,20,30" gives rgb(255, 20, 255) because the catch resets blue to 255. "10,20" has
			// no blue and gives rgb(255, 0, 255).
			blue = Integer.parseInt(separated[2]);
			green = Integer.parseInt(separated[1]);
			red = Integer.parseInt(separated[0]);
			}
			catch(Exception e)
			{
				blue=255;
			}
			
			return Color.rgb(red, green, blue);
		}
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}
	
	public int getTextColor() {
		if (textColor == null)
			return Color.BLUE;
		else {
			String[] separated = textColor.split(",");
			int red=255;
			int green=0;
			int blue=255;
			try
			{
			// Same parse order and fallbacks as getBackColor, with blue as the default on the null
			// path.
			blue = Integer.parseInt(separated[2]);
			green = Integer.parseInt(separated[1]);
			red = Integer.parseInt(separated[0]);
			}
			catch(Exception e)
			{
				blue=255;
			}
			
			return Color.rgb(red, green, blue);
		}
	}

	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getBeepType() {
		// NONE and SHORT_BEEP both resolve to the short beep, so only LONG_BEEP changes the sound.
		int result=R.raw.short_beep;
		switch (beepType) {
		case NONE:
			result = R.raw.short_beep;
			break;

		case LONG_BEEP:
			result = R.raw.long_beep;
			break;
		case SHORT_BEEP:
			result = R.raw.short_beep;
			break;
		}
		return result;
	}

	public void setBeepType(int beepType) {
		this.beepType = beepType;
	}

	public String getDriverCode() {
		return driverCode;
	}

	public void setDriverCode(String driverCode) {
		this.driverCode = driverCode;
	}

	public boolean isCanSendMessage() {
		return isCanSendMessage;
	}

	public void setCanSendMessage(boolean isCanSendMessage) {
		this.isCanSendMessage = isCanSendMessage;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
