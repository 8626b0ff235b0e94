/*
 * Models a day group of a timetable: a weekday bit mask, a display name and raw row bytes, read
 * from a ByteArrayInput as name, mask, then byte array. getDayName turns the mask into a lowercase
 * label built from the localized DAY_IDS strings.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.Serializable;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ByteArrayInput;

public class Day implements Serializable
{
	private static final long serialVersionUID = -788628674011815972L;

	/**
	 * Bit i of a day mask selects entry i here, so only the low seven bits of a mask are used.
	 */
	protected static final int[] DAY_IDS = {
			R.string.tr_16_161,
			R.string.tr_16_162,
			R.string.tr_16_163,
			R.string.tr_16_164,
			R.string.tr_16_165,
			R.string.tr_16_166,
			R.string.tr_16_167
	};
	
	public String name;
	public byte days;
	public Row[] rows;
	public byte[] rowsin;

	
	public Day()
	{
		
	}
	
	public Day(ByteArrayInput bis)
	{
		name = bis.readString();
		
		days = (byte)bis.readU8();
		try
		{
			// The name derived from the mask replaces the one just read; if the lookup throws, the
			// read name stays.
			name = getDayName(days);
		}catch (Exception e) 
		{
			//Keep the name that was read
		}
										
		// Row data stays as raw bytes; this constructor leaves rows null.
		rowsin = bis.readByteArray();
	}

	public static String getDayName(int dayFilterState)
	{
		{
			int i = 0;
			int start = -1;
			int end = -1;
			boolean pause = false;
			int bit = 1;
			// Tries to find one contiguous run of set bits. For mask 5 (bits 0 and 2), bit 1 sets
			// pause and bit 2 then resets start to -1, so the comma list below is used. Mask 7
			// yields entry 0, a dash, then entry 2.
			for (i = 0; i < 7; i++)
			{
				boolean b = (dayFilterState & bit) != 0;
			
				if (start == -1 && b)
				{
					end = start = i;
				}
				else if (b)
				{
					if (pause)
					{
						start = -1;
						break;
					}
					end = i;
				}
				else if (end != -1)
				{
					pause = true;
				}
				bit <<= 1;
			}
			if (start != -1 && end != -1)
			{
				if (start == end)
				{
					return MobiTimeApplication.instance.getString(DAY_IDS[start]).toLowerCase();
				}
				return MobiTimeApplication.instance.getString(DAY_IDS[start]).toLowerCase() + "-" + MobiTimeApplication.instance.getString(DAY_IDS[end]).toLowerCase();
			}
			
			// Also reached for mask 0, which yields an empty string.
			StringBuffer sb = new StringBuffer();
			bit = 1;
			for (i = 0; i < DAY_IDS.length; i++)
			{
				boolean b = (dayFilterState & bit) != 0;
				if (b)
				{
					if (sb.length() > 0)
					{
						sb.append(", ");
					}
					sb.append(MobiTimeApplication.instance.getString(DAY_IDS[i]));
				}
				bit <<= 1;
			}
			return sb.toString().toLowerCase();
		}
	}
}
