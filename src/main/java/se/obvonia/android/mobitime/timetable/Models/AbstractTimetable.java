/*
 * Holds the header data of a compressed timetable, plus shared helpers for showing times, days and
 * notes. The constructor uncompresses the bytes and hands a ProtocolBufferInput to readInput,
 * which fills the public fields by key and keeps each field's initial value when its key is
 * absent. Subclasses can extend readInput, which runs from this constructor before their own field
 * initializers. The static helpers turn note and weekday bit masks into text, and the minute
 * helpers compare times of day relative to daylimit so that a service day can run past midnight.
 */
package se.obvonia.android.mobitime.timetable.Models;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Vector;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.Logger;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.WeekdayCharacters;
import se.obvonia.util.XUtils;

public abstract class AbstractTimetable implements Serializable{
	private static final long serialVersionUID = 184749078114300201L;
	
	public final static byte[] EMPTY_CHECKSUM = new byte[0];
	
	/**
	 * Default palette indexed by the COLOR_ constants; it is also the fallback passed to
	 * XUtils.readColors.
	 */
	public final static int[] COLORS_DEFAULT = {
		0xffffffff, 		// Background
		0xff000000,	  	// Text
		0xffd1d1d1,	  	// Header 1 (background)
		0xff939393,	  	// Header 2 (text)
		0xffeeeeee,	  	// textLineHeading
		0xffbbbbbb,	  	// linecolirDark
		0xffdddddd, // colorPassedArea
		0xff800000, 	// colorNotAnyDayText
		0xffeeeeee, 	// textDescription
		0xff000000,	 	// textHeader2
		0xff000000,	 	// timecolorNotAnyNoDayText
		0xffbbbbbb,		// linecolirLight
		0xffFF0000,  	// colorNotAnyNoDayText,
	};
	
	public final static int COLOR_BACKGROUND = 0;
	public final static int COLOR_TEXT = 1;
	public final static int COLOR_HEADER1 = 2;
	public final static int COLOR_HEADER2 = 3;
	public final static int COLOR_TABLEHEADER1 = 4;
	public final static int COLOR_TABLELINE = 5;
	public final static int COLOR_PASSED = 6;
	public final static int COLOR_TIMENOTE = 7;
	public final static int COLOR_TABLEHEADER2 = 8;
	public final static int COLOR_HEADERTEXT = 9;
	/**
	 * Passed text color in timetable
	 */
	public final static int COLOR_PASSEDTEXT = 10;
	public final static int COLOR_TEXT_LIKE_HEADER = 11;
	
	/**
	 * Bits of flags; the only one tested in this class is FLAG_BOLD_TIMING_POINTS, in
	 * getInformationText.
	 */
	public final static byte FLAG_ORIENTATION	= 1;
	
	public final static byte FLAG_SHOW_DAYS		= 2;
	
	public final static byte FLAG_BOLD_TIMING_POINTS = 4;

	
	/** Tables with this key will start from the left.*/
	public final static byte VIEW_REGULAR = 0;
	
	/** Tables with this key will start from the right.*/
	public final static byte VIEW_CONTINENTAL = 1;
	

	public final static byte KEY_VERSION		= 1;
	public final static byte KEY_NAME 			= 2;
	public final static byte KEY_VALID_FROM		= 3;
	public final static byte KEY_VALID_TO		= 4;
	public final static byte KEY_VALID_FROM_TEXT	= 5;
	public final static byte KEY_VALID_TO_TEXT	= 6;
	public final static byte KEY_VALID_TEXT	= 7;
	public final static byte KEY_REGION	= 8;
	public final static byte KEY_FLAGS		= 9;
	public final static byte KEY_DAYLIMIT		= 10;
	public final static byte KEY_COLORS		= 11;
	public final static byte KEY_DAYCOLORS		= 12;
	
	/** array of strings*/
	public final static byte KEY_LINENO 			= 13;
	public final static byte KEY_LINE_TYPE 		= 14;

	public final static byte KEY_LINE_TYPE_XTEXT 		= 15;
	
	public final static byte KEY_DIRECTION		= 16;
	
	public final static byte KEY_LINE_DESC		= 17;
	
	public final static byte KEY_TIMETABLE_LINE_NO		= 18;

	
	public final static byte KEY_VIEW = 19;
	
	
	/**
	 * 24 * 60, used to wrap negative minute offsets into one day.
	 */
	public final static int DAYMINUTES = 1440;
	/**
	 * Default for daylimit, the minute that getComparableMinutes treats as the start of the
	 * service day.
	 */
	public final static int DAYLIMIT = 210; //03:30
	
	/**
	 * Threshold in getMinutesDiff: a difference below minus 12 hours is taken to cross midnight.
	 */
	public final static short HALF_DAY = 720; 
	
	// Time
	public long validfrom, validto;
	public String validFromText, validToText, validtext;
	
	// Date data
	public String name, lineType, lineDesc, lineNumber;	
	public int lineTypeXTextID;
	
	public int region = -1;
	public int flags;
	public short daylimit = DAYLIMIT;
	/**
	 * Refers to the shared default array until readInput finds KEY_COLORS.
	 */
	public int[] colors = COLORS_DEFAULT;
	public byte view;
	/**
	 * days[i] is the day byte read together with daycolors[i]; both stay null when KEY_DAYCOLORS
	 * is absent.
	 */
	public byte[] days;
	public int[][] daycolors;
	public String[] linenos;
	protected final static Logger logger = new Logger("AbstractTimetable");
	
	
	/**
	 * bytes must be data that IOUtils.uncompress accepts, and IOException propagates to the
	 * caller.
	 */
	public AbstractTimetable(byte[] bytes) throws IOException {		
		byte[] data = IOUtils.uncompress(bytes);		
		readInput(new ProtocolBufferInput(data));
	}
	
	protected void readInput(ProtocolBufferInput pi) {
		name = pi.getString(KEY_NAME);	
		
		lineType = pi.getString(KEY_LINE_TYPE);
		lineTypeXTextID = pi.getInt32(KEY_LINE_TYPE_XTEXT, -1);
		lineDesc = pi.getString(KEY_LINE_DESC);
		
		lineNumber = pi.getString(KEY_TIMETABLE_LINE_NO);
				
		// getInt32 without a default can throw IllegalArgumentException; the empty catches leave
		// region at -1, flags at 0 and daylimit at DAYLIMIT.
		try {
			region = pi.getInt32(KEY_REGION);
		}
		catch (IllegalArgumentException e) {
			
		}
		
		try {
			flags = pi.getInt32(KEY_FLAGS);
		}
		catch (IllegalArgumentException e) {
			
		}
		
		try {
			daylimit = (short) pi.getInt32(KEY_DAYLIMIT);
		}
		catch (IllegalArgumentException e) {
			
		}
		
		view = (byte) pi.getInt32(KEY_VIEW, VIEW_REGULAR);
		
		// The stored values are seconds. Casting to long before multiplying by 1000 keeps large
		// values from overflowing int: 3,000,000 s gives 3,000,000,000 ms, above the int maximum
		// of 2,147,483,647.
		validfrom = (long) pi.getInt32(KEY_VALID_FROM, 0) * 1000l;
		validto = (long) pi.getInt32(KEY_VALID_TO, 0) * 1000l;
		validFromText = pi.getString(KEY_VALID_FROM_TEXT);
		validToText = pi.getString(KEY_VALID_TO_TEXT);
		validtext = pi.getString(KEY_VALID_TEXT);
		
		ByteArrayInput bpi;
		if ((bpi = pi.getByteArrayInput(KEY_COLORS)) != null) {
			colors = XUtils.readColors(bpi, COLORS_DEFAULT);
		}

		if ((bpi = pi.getByteArrayInput(KEY_DAYCOLORS)) != null) {
			// Each entry is a day byte followed by a counted colour block. days1 has room for 7
			// entries; an 8th fails on days1[7] with an index exception, caught below, before its
			// colours are added.
			byte[] days1 = new byte[7];
			
			Vector v = new Vector();
			
			int i = 0;
			try {
				while (bpi.remaining() > 0) {
					days1[i] = (byte) bpi.readU8();
					int[] cc = XUtils.readColors(bpi.readPCountedByteArrayInput(), COLORS_DEFAULT);
					i++;
					v.addElement(cc);
				}
			}
			catch (IndexOutOfBoundsException e) {}
			
			// Copy the days
			days = new byte[v.size()];
			// Trims the results to the number of entries read: 3 entries give a days array of
			// length 3 and 3 colour arrays.
			System.arraycopy(days1, 0, days, 0, v.size());
			
			// Copy the colors
			daycolors = new int[v.size()][];
			v.copyInto(daycolors);
		}
		
		linenos = pi.getStringArray(KEY_LINENO);
	}
	
	public String getValidText() {
		// Prefers the formatted from/to pair, then the single validity text, and otherwise returns
		// null.
		if (validFromText != null && validToText != null){
			return String.format(MobiTimeApplication.instance.getString(R.string.tr_16_291), validFromText, validToText);
		}
		else if (validtext != null){
			return validtext;
		}
		return null;
	}
	
	public String getInformationText() {
		StringBuffer buf = new StringBuffer();
		
		buf.append(getValidText());
		buf.append("\n");
		buf.append(MobiTimeApplication.instance.getString(R.string.tr_16_441));
		buf.append("\n\n");
		
		// The FLAG_BOLD_TIMING_POINTS bit chooses which of two explanatory strings follows the
		// validity text. The line type text and the line description are appended only when
		// present, each after a blank line.
		if ((flags & FLAG_BOLD_TIMING_POINTS) != 0) {
			buf.append(MobiTimeApplication.instance.getString(R.string.tr_16_314));
		}
		else {
			buf.append(MobiTimeApplication.instance.getString(R.string.tr_16_313));
		}
		if (lineTypeXTextID != -1) {
			buf.append("\n\n");
			buf.append(MobiTimeApplication.instance.resolveString(16, lineTypeXTextID));
		}
		
		if (lineDesc != null) {
			buf.append("\n\n");
			buf.append(lineDesc);
		}
		
		return buf.toString();
	}

	/**
	 * Note id depending on the bit mask that indicate missing notes.
	 */
	@SuppressWarnings("unused")
	public static String getNoteIDsText(Note[] notes, int mask) {
		StringBuffer b = getNoteIDsStringBuffer(notes, mask, false, null);
		return b != null ? b.toString() : null;
	}
	
	/**
	 * Note id depending on the bit mask that indicate missing notes.
	 */
	public static StringBuffer getNoteIDsStringBuffer(Note[] notes, int mask, boolean remove32, StringBuffer b) {
		// Bit i of mask selects notes[i], and the loop ends when i passes the array end, which the
		// catch below absorbs. After 32 shifts m becomes 0, so notes from index 32 on are never
		// selected. Text already in b is kept, and new ids follow a comma. Example: mask 5 (binary
		// 101) appends the ids of notes 0 and 2, and with remove32 true a note of type 32 is
		// skipped. When notes is null or mask is 0, b is returned unchanged, possibly null.
		if (notes != null && mask != 0) {
			if (b == null) {
				b = new StringBuffer();
			}
			
			try {
				int m = 1;
				int i = 0;
				
				do {
					Note note = notes[i];
					
					if ((mask & m) != 0) {
						if (!remove32 || (note.type != 32)) {
							if (b.length() > 0) {
								b.append(',');
							}
							
							b.append(note.id);
						}
					}
					m <<= 1;
					i++;
				}
				while (true);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				
			}
		}
		return b;
	}

	/**
	 * Get notes description depending on the bit mask that indicate missing notes.
	 */
	public static String getNotesDesc(Note[] notes, int mask) {
		// Uses the same bit-to-index walk as getNoteIDsStringBuffer but joins each selected note's
		// description with newlines; returns null when notes is null or mask is 0.
		if (notes != null && mask != 0) {
			StringBuffer b = new StringBuffer();
			
			int i = 0;
			int m = 1;
			
			try {
				do {
					Note note = notes[i];
					
					if ((mask & m) != 0) {
						if (b.length() > 0) {
							b.append('\n');
						}
						
						b.append(note.getNoteDesc());
					}
					
					m <<= 1;
					i++;
				}
				while (true);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				
			}
			
			return b.toString();
		}
		
		return null;
	}

	/**
	 * Get mask for specific note type.
	 */
	public static int getNoteMaskForNoteType(Note[] notes, byte type) {
		// Returns the single-bit mask of the first note whose type matches, for example 4 for
		// notes[2]; returns 0 when notes is null or no note matches.
		if (notes != null) {
			int m = 1;

			int i = 0;
			try {
				while (true) {
					Note note = notes[i];

					if (note.type == type)
						return m;

					m <<= 1;
					i++;
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {

			}
		}

		return 0;
	}

	public static Note[] readNotes(ProtocolBufferInput[] notes) {
		// notes must not be null; each entry becomes one Note in the same order.
		Note[] n = new Note[notes.length];
		for (int i = 0; i < notes.length; i++) {
			n[i] = new Note(notes[i]);
		}
		return n;
	}

	public int getComparableMinutes(int minutes) {
		// Shifts the clock so that daylimit maps to 0. With daylimit 210, 04:00 (240) gives 30,
		// while 01:00 (60) gives 60 - 210 + 1440 = 1290, so times after midnight but before the
		// limit sort after late evening.
		int l = minutes - daylimit;
		if (l < 0) {
			l += DAYMINUTES;
		}
		return l;
	}

	public int getComparableNowMinutes() {
		return getComparableMinutes(getNowMinutes());
	}

    /**
     * Gets the server's current minute of the day.
     */
    public int getNowMinutes() {
        // Uses the time zone of region through RegionTimeZone, unlike getNowMinutesNoServer, which
        // uses the device's default calendar.
        Calendar cal = XUtils.getCalendar();
        cal.setTimeZone(RegionTimeZone.getTimeZoneForRegionId(region));

        int time = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        return time;
    }

    /**
     * Gets the user's current minute of the day.
     */
    public int getNowMinutesNoServer() {
        Calendar cal = Calendar.getInstance();
        int time = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        return time;
    }

	/**
	 * Day name strings; index i matches bit i of a day mask, so index 0 is bit value 1.
	 */
	public final static int[] DAY_IDS = 	{
		R.string.tr_16_161, 
		R.string.tr_16_162, 
		R.string.tr_16_163, 
		R.string.tr_16_164, 
		R.string.tr_16_165, 
		R.string.tr_16_166, 
		R.string.tr_16_167, 
	};
	
	public static String getDayName(int mask) {
		// Looks for a single run of set bits among the 7 low bits; a set bit after a gap resets
		// firstDay, which falls through to the list form. Example: mask 31 gives the names of days
		// 0 and 4 joined by a hyphen, mask 5 gives days 0 and 2 separated by a comma, and mask 0
		// gives an empty string. All results are lowercase.
		int firstDay = -1;
		int lastDay = -1;
		int m = 1;
		boolean hole = false;
		for (int i = 0; i < 7; i++) {
			boolean match = (mask & m) != 0;
			if (firstDay == -1 && match) {
				firstDay = i;
				lastDay = firstDay;
			}
			else {
				if (match) {
					if (hole) {
						firstDay = -1;
						break;
					}
					lastDay = i;
				}
				else if (lastDay != -1) {
					hole = true;
				}
			}
			
			m <<= 1;
		}
		
		if (firstDay != -1 && lastDay != -1) {
			if (firstDay == lastDay) {
				return MobiTimeApplication.instance.getString(DAY_IDS[firstDay]).toLowerCase();
			}
			else {
				return MobiTimeApplication.instance.getString(DAY_IDS[firstDay]).toLowerCase() + "-" + MobiTimeApplication.instance.getString(DAY_IDS[lastDay]).toLowerCase();
			}
		}
		else {
			int i = 0;
			m = 1;
			StringBuffer b = new StringBuffer();
			for (;i < DAY_IDS.length; i++) {
				if ((mask & m) != 0) {
					if (b.length() > 0) {
						b.append(", ");
					}
					
					b.append(MobiTimeApplication.instance.getString(DAY_IDS[i]));
				}
				
				m <<= 1;
			}
			
			return b.toString().toLowerCase();			
		}
	}

	public static int getMinutesDiff(int from, int to) {
		// Signed minute difference that wraps forward over midnight: from 1430 to 10 gives -1420,
		// raised to 20, while from 10 to 1430 stays 1420.
		int l = to - from;
		
		if (l < -HALF_DAY) {
			l += DAYMINUTES;
		}
		
		return l;
	}

	public static String getWeekdayDescription(byte dayMask) {
		// Each of the 7 low bits set in dayMask adds one line: that bit's weekday characters in
		// parentheses, then the full day name.
		WeekdayCharacters c = WeekdayCharacters.getInstance();
		int i = 0;
		byte m = 1;
		StringBuffer b = new StringBuffer();
		
		while (i < 7) {
			if ((dayMask & m) != 0) {
				if (b.length() > 0) {
					b.append('\n');
				}
				
				b.append('(').append(c.getWeekdayNames(m)).append(") ");
				b.append(MobiTimeApplication.instance.getString(DAY_IDS[i]));
			}
			i++;
			m <<= 1;
		}
		
		return b.toString();
	}
}
