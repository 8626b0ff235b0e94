package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.Serializable;

import se.obvonia.util.ByteArrayInput;

public class Time implements Serializable
{
	private static final long serialVersionUID = 107179306127084257L;

	public static final char DELIMETER = ':';
	
	public static final int NOTE_NONE = -1;
	public static final int NOTE_BOLD = -2;
	
	public static final int TIME_BIT_NOTES = 1;
	public static final int TIME_BIT_APPROXIMATE = 1 << 1;
	
	public static final int TIME_TYPE_MINUTES = 1;
	public static final int TIME_TYPE_STRING = 2;
	
	public byte note = NOTE_NONE;
	public String time;
	public boolean approximate;
	
	public Time()
	{
	}

	/**
	 * Returns a plain String when neither extra bit is set, otherwise a Time. For type bits 00 or
	 * 11 nothing is consumed for the value, which stays null.
	 */
	public static Object readTime(ByteArrayInput bis)
	{
		String value = null;
		byte b = (byte) bis.readU8();
		int timeType = (b & 0xC0) >> 6;	//The first two bits indicate the type of time:
												// 01 minutes of day (low 3 bits plus the next byte)
												// 10 String (length in the low 4 bits)
		int timeBits = (b & 0x30) >> 4; //The third and fourth bit indicates if there is some more data about the time:
													// 01 The time has notes attached to it i.e. a packed int should follow
													// 10 The time is approximately this value
		
		if (timeType == TIME_TYPE_MINUTES)
		{
			// Minutes are 11 bits. For example, a first byte of 0x42 and a next byte of 0x1C give
			// (2<<8)+28 = 540, which is "09:00". The value is not capped at a day, so 2047 gives
			// "34:07".
			int mins2 = (b & 0x07) << 8;
			int mins1 = bis.readU8();
			
			int minutes = mins1 + mins2;
			value = formatTime(minutes / 60, minutes % 60);
		}
		else if (timeType == TIME_TYPE_STRING)
		{
			// A string time holds at most 15 bytes.
			int count = (b & 0x0F);
			byte[] data = new byte[count];
			bis.readByteArray(data, 0, data.length);
			value = ByteArrayInput.getString(data);
		}
		if (timeBits != 0)
		{
			Time t = new Time();
			t.time = value;
			if ((timeBits & TIME_BIT_NOTES) != 0)
			{
				// The packed note value is cut to a byte.
				int note = (byte) bis.readUPacked();
				t.note = (byte)note;
			}
			if ((timeBits & TIME_BIT_APPROXIMATE) != 0)
			{
				t.approximate = true;
			}
			return t;
		}
		else
		{
			return value;
		}
	}
	
	/**
	 * Each field is zero-padded to at least two digits, so (9,5) gives "09:05". Larger hours are
	 * not cut.
	 */
	public static String formatTime(int hour, int minutes)
	{
		StringBuffer ret = new StringBuffer();
		if (hour < 10)
		{
			ret.append('0');
		}
		ret.append(hour);
		ret.append(DELIMETER);
		if (minutes < 10)
		{
			ret.append('0');
		}
		ret.append(minutes);
		return ret.toString();
	}
}
