/*
 * Parses one timetable direction from a ByteArrayInput in fixed order. The order is a heading
 * string, a length-prefixed block of column strings, an optional block of notes, and then
 * length-prefixed day blocks until the input is exhausted, each parsed as a Day.
 */
package se.obvonia.android.mobitime.timetable.Models.Old;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;

public class Direction implements Serializable
{
	private static final long serialVersionUID = -5108159395303003758L;

	public String head;
	public String[] cols;
	public Day[] days;
	public Note[] notes;
	
	public Direction()
	{
		
	}
	
	public Direction(ByteArrayInput bis)
	{
		head = bis.readPCountedString();
		Vector colsBuild = new Vector();
		ByteArrayInput newMos = bis.readPCountedByteArrayInput();
		while (newMos.remaining() > 0)
		{
			colsBuild.addElement(newMos.readPCountedString());
		}
		cols = new String[colsBuild.size()];
		colsBuild.copyInto(cols);
		
		{
			ByteArrayInput noteInput = bis.readPCountedByteArrayInput();
			// A null note block leaves notes null, while an empty block gives a zero-length array.
			if (noteInput != null)
			{
				Vector notesBuild = new Vector();
				while (noteInput.remaining() > 0)
				{
					notesBuild.addElement(new Note(noteInput));
				}
				notes = new Note[notesBuild.size()];
				notesBuild.copyInto(notes);
			}
		}
		
		Vector daysBuild = new Vector();
		// Every remaining byte belongs to day blocks, so this must run last.
		while (bis.remaining() > 0)
		{
			ByteArrayInput bai = bis.readPCountedByteArrayInput();
			daysBuild.addElement(new Day(bai));
		}
		days = new Day[daysBuild.size()];
		daysBuild.copyInto(days);
	}
}
