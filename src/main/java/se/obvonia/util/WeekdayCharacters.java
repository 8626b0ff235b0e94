/*
 * Builds short labels for sets of weekdays given as a bit mask, bit 0 being the first char of
 * days. Each day has a one-char name in days and a full name in days2. The constructor records
 * groups of days sharing a char, and the labelling methods use full names where a single char
 * would be ambiguous. getWeekdayNames tries a first-last span and a per-day pattern and keeps the
 * shorter.
 */
package se.obvonia.util;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;

public class WeekdayCharacters {
	
	public static WeekdayCharacters instance;
	
	public static WeekdayCharacters getInstance() {
		if (instance == null) {
			// Built on first use from two app string resources: the one-char names and the
			// comma-separated full names.
			instance = new WeekdayCharacters(MobiTimeApplication.instance.getString(R.string.tr_16_289), MobiTimeApplication.instance.getString(R.string.tr_16_290));
		}
		return instance;
	}

	protected String days;
	protected String[] days2;
	private int[] clashes;
	
	public WeekdayCharacters(String days, String days2) {
		this(days, StringUtils.split(days2, ','));
	}
	
	/**
	 * Example with days "MTWTFSS": the Ts at indexes 1 and 3 give clash mask 2|8 = 10 and the Ss
	 * at 5 and 6 give 96; a mask is recorded while scanning its first member, whose inner loop
	 * finds the later ones.
	 */
	public WeekdayCharacters(String days, String[] daysx) {
		if (days.length() != daysx.length) {
			throw new IllegalArgumentException("days.length() != days2.length");
		}

		
		this.days = days;
		this.days2 = daysx;

		IntegerMap clashes = new IntegerMap();
		for(int i = 0, n = days.length(), b = 1 ; i < n ; ++i, b <<= 1) {
			char c = days.charAt(i);
			int clash = 0;
			for(int j = i, k = b ; j < n ; ++j, k <<= 1) {
				if (i != j && days.charAt(j) == c) {
					clash |= k;
				}
			}
			if (clash != 0) {
				clashes.put(b | clash, "");
			}
		}
		
		this.clashes = clashes.keys();
	}
	
	public String getWeekdayNames(byte bitfield) {
		String s = getWeekdaysNamesSpan(bitfield);
		String p = getWeekdaysNamesPattern(bitfield);
		// Ties go to the span; the pattern is used when the days are not one consecutive run.
		return s != null && s.length() <= p.length() ? s : p;
	}
	
	/**
	 * Returns null unless the set bits among the first seven form one unbroken run; one day gives
	 * its name and a run gives first-last, e.g. bits 0 to 4 give "M-F" with the example names.
	 */
	protected String getWeekdaysNamesSpan(byte bitfield) {
		// test if the bits are consecutive
		int left = -1;
		int right = -1;
		boolean interrupt = false;
		int mask = 1;
		for(int i = 0 ; i < 7 ; ++i) {
			boolean on = (bitfield & mask) != 0;
			if (left == -1) {
				if (on) {
					left = right = i;
				}
			} else if (on) {
				if (interrupt) {
					left = right = -1;
					break;
				}
				right = i;
			} else {
				if (right != -1) {
					interrupt = true;
				}
			}
			mask <<= 1;
		}
		if (left == -1 || right == -1) {
			return null;
		}
		if (left == right) {
			return getShortestDayName(left);
		}
		// at this point we know that we have a consecutive sequence
		// from left to right
		StringBuffer buf = new StringBuffer();
		buf.append(getShortestDayName(left));
		buf.append('-');
		buf.append(getShortestDayName(right));
		return buf.toString();
	}
	
	protected String getWeekdaysNamesPattern(byte bitfield) {
		StringBuffer buf = new StringBuffer();
		for(int i = 0, n = days.length(), mask = 1 ; i < n ; ++i, mask <<= 1) {
			char c = days.charAt(i);
			if ((mask & bitfield) != 0) {
				int clash = getDayClashByDayMask(mask);
				// The full name is used only when some clashing day is not also selected; if all
				// are, the repeated char is kept.
				if (clash != 0 && ((clash & bitfield) != clash)) {
					buf.append(days2[i]);
				} else {
					buf.append(c);
				}
			}
		}
		return buf.toString();
	}
	
	/**
	 * A day sharing its char with another is named by its full name.
	 */
	protected String getShortestDayName(int day) {
		int clash = getDayClashByIndex(day);
		if (clash != 0) {
			return days2[day];
		} else {
			return days.substring(day, day + 1);
		}
	}
	
	protected int getDayClashByIndex(int day) {
		return getDayClashByDayMask(1 << day);
	}
	
	protected int getDayClashByDayMask(int mask) {
		int[] clashes = this.clashes;
		for(int i = 0 ; i < clashes.length ; ++i) {
			int clash = clashes[i];
			if ((mask & clash) != 0) {
				return clash;
			}
		}
		return 0;
	}
	
}
