/*
 * Holds rows of strings with a timestamp and a caption, and converts them to and from a byte
 * stream. The stream constructor reads rows until the input is exhausted and fills only now,
 * nowtext and lines. write emits rows and columns until indexing runs past the end.
 */
package se.obvonia.android.util;

import java.util.Vector;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IntegerMap;

public class Table
{
	public long now;
	public String nowtext;
	public String[] header;
	/**
	 * Each element is a String[] row.
	 */
	public Vector lines;
	public IntegerMap map;
	
	public Table()
	{
		lines = new Vector();
	}
	
	public Table(Table t)
	{
		// Shares references with t, so changing the lines Vector through either table affects
		// both.
		now = t.now;
		nowtext = t.nowtext;
		header = t.header;
		lines = t.lines;
		map = t.map;
	}
	
	public Table(ByteArrayInput in)
	{
		// The stored value is in seconds; for example, 90 becomes 90,000 ms.
		now = in.readU32() * 1000L;
		
		nowtext = in.readPCountedString();
		
		Vector lines = new Vector();

		while ( in.remaining() > 0 )
		{
			// Each row is a counted block whose strings are read until the block is exhausted, so
			// rows can differ in length.
			ByteArrayInput bai = in.readPCountedByteArrayInput();
			
			Vector cv = new Vector();
			
			while ( bai.remaining() > 0 )
			{
				cv.addElement(bai.readPCountedString());
			}
			
			String[] cs = new String[cv.size()];
			
			cv.copyInto(cs);
			
			lines.addElement(cs);
		}
		
		this.lines = lines;
	}

	public void write(ByteArrayOutput out)
	{
		// stored in seconds, as read back by the constructor
		out.writeU32(now / 1000L);
		
		out.writeString(nowtext);
		
		int rCount = 0;
		int cCount;
		
		String[] row;
		
		Vector lines = this.lines;

		// rows and columns are iterated until the index runs out of bounds
		try
		{
			while ( true )
			{
				row = (String[])lines.elementAt(rCount++);
				
				// Null rows are skipped and produce no output.
				if ( row != null )
				{
					ByteArrayOutput plist = new ByteArrayOutput();
					
					cCount = 0;
					
					try
					{
						while ( true )
						{
							plist.writeString(row[cCount++]);
						}
					}
					catch ( ArrayIndexOutOfBoundsException e )
					{
						// The row's block is written once its column index passes the end of the
						// array.
						out.writePCountedByteArrayOutput(plist);
					}
				}
			}
		}
		catch ( ArrayIndexOutOfBoundsException e )
		{
		}
	}
}
