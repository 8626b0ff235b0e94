/*
 * Parses one timetable row. A packed header comes first, and its low two bits flag an optional day
 * mask and line number. Time entries then follow and are read with Time.readTime until the input
 * ends.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;

public class Row implements Serializable
{
	private static final long serialVersionUID = -5743007590186478967L;
	public static final int NOTE_DAYS = 1;
	public static final int NOTE_LINENO = 1 << 1;
	
	public int notes;
	public byte days;
	public byte lineno;
	public Object[] times; //String or Time
	
	public Row()
	{
		
	}
	
	public Row(ByteArrayInput bis)
	{
		notes = bis.readUPacked();
		if ((notes & NOTE_DAYS) != 0)
		{
			days = (byte)bis.readU8();
		}
		
		if ((notes & NOTE_LINENO) != 0)
		{
			lineno = (byte)bis.readUPacked();
		}
		else
		{
			// -1 marks a row without its own line number.
			lineno = -1;
		}
		
		// Drops the two flag bits; for example, header 7 has both flags set and leaves notes as 1.
		notes >>= 2;
		
		Vector build = new Vector();
		while (bis.remaining() > 0)
		{
			Object o = Time.readTime(bis);
			build.addElement(o);
			
		}
		times = new Object[build.size()];
		build.copyInto(times);
	}
}
