/*
 * Static text helpers. They cover splitting and joining, fixed-decimal numbers, distances, byte
 * sizes, dates and durations, hex, BASE64 and percent encoding, a small %s/%d formatter and
 * single-character edits. The date and duration formatters share the DATE_* bit flags, where each
 * set bit adds one field. The private helpers appendWithPrefix and appendWithPrefixSuffix write a
 * separator only after earlier text, so output never starts with one. The three toString variants
 * and their callers print a scaled integer as a whole part and a zero-padded fraction.
 */
package se.obvonia.util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class StringUtils {

	public static final String	CHARSET				= "UTF8";

	/**
	 * Bit flags for dateToText and durationToText; each single bit selects one field and the
	 * composite constants below OR them together, e.g. DATE_CLOCK sets the minute and hour bits to
	 * give HH:MM.
	 */
	public static final int	DATE_MILLISECOND		= 1;
	public static final int	DATE_SECOND				= 1 << 1;
	public static final int	DATE_MINUTE				= 1 << 2;
	public static final int	DATE_HOUR_OF_DAY		= 1 << 3;
	public static final int	DATE_CLOCK				= 1 << 2 | 1 << 3;
	public static final int	DATE_CLOCK_SECONDS		= 1 << 2 | 1 << 3 | 1 << 1;
	public static final int	DATE_MINUTES			= 1 << 7 | 1 << 8 | 1 << 10 | 1 << 3 | 1 << 2;
	public static final int	DATE_DAY_OF_MONTH		= 1 << 7;
	public static final int	DATE_MONTH				= 1 << 8;
	public static final int	DATE_YYYY				= 1 << 10;

	/**
	 * Read only by durationToText, where it splits whole days off the hours; dateToText ignores
	 * this bit.
	 */
	public static final int	DATE_DAY				= 1 << 11;

	public static final int	DATE_DATE				= DATE_DAY_OF_MONTH | DATE_MONTH | DATE_YYYY;
	public static final int	DATE_HIRES				= DATE_MILLISECOND | DATE_DATE | DATE_CLOCK_SECONDS;
	public static final int	DATE_DEFAULT			= DATE_DATE | DATE_CLOCK_SECONDS;

	/**
	 * Days followed by HH:MM:SS, e.g. durationToText gives "1d 02:03:04" for 26 h 3 min 4 s.
	 */
	public static final int	DATE_COUNTDOWN			= DATE_DAY | DATE_CLOCK_SECONDS;

	public static final char	NON_BREAKING_SPACE	= '\u00A0';

	/**
	 * Sentinels accepted by bytesToText, printed as "-" and "?" instead of a size.
	 */
	public static final long	NOSIZE				= -1;
	public static final long	UNKNOWNSIZE			= -2;

	public static String[] split(String s, char delim) {
		return split(s, delim, -1);
	}
	
	/**
	 * Cuts one piece per delimiter found from index k; when parts is not -1 it stops cutting once
	 * parts - 1 pieces exist, so the last piece keeps the rest with its delimiters, e.g. "a,b,c"
	 * with 2 gives "a" and "b,c". The remainder is always added, so an empty string yields one
	 * empty piece and a trailing delimiter yields a trailing empty piece.
	 */
	public static String[] split(String s, char delim, int parts) {
		Vector v = new Vector();
		int k = 0;
		int kk;
		while (((kk = s.indexOf(delim, k)) != -1) && (parts == -1 || v.size() + 1 < parts)) {
			v.addElement(s.substring(k, kk));
			k = kk + 1;
		}
		v.addElement(s.substring(k));
		String[] x = new String[v.size()];
		v.copyInto(x);
		return x;
	}

	public static String join(Object[] x, String delim) {
		return join(x, 0, x.length, delim);
	}

	/**
	 * Joins elements a to b - 1 with delim before each but the first; null elements append as
	 * "null". An index past the array end stops the loop through the caught exception, so the
	 * result then ends at the last element.
	 */
	public static String join(Object[] x, int a, int b, String delim) {
		StringBuffer buf = new StringBuffer();
		try {
			for(int i = a ; i < b ; ++i) {
				Object o = x[i];
				if (i != a) {
					buf.append(delim);
				}
				buf.append(o);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return buf.toString();
	}

	/**
	 * No size check: elementAt throws ArrayIndexOutOfBoundsException once i passes the last
	 * element and catching it ends the loop, so an empty Vector gives an empty string.
	 */
	public static String join(Vector x, String delim) {
		StringBuffer buf = new StringBuffer();
		int i = 0;
		try {
			for(;;++i) {
				Object o = x.elementAt(i);
				if (i != 0) {
					buf.append(delim);
				}
				buf.append(o);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return buf.toString();
	}

	public static String join(int[] x, char delim) {
		StringBuilder buf = new StringBuilder();
		for(int i = 0 ; i < x.length ; ++i) {
			if (i != 0) {
				buf.append(delim);
			}
			buf.append(x[i]);
		}
		return buf.toString();
	}

	public static String join(int[] x, String delim) {
		StringBuilder buf = new StringBuilder();
		for(int i = 0 ; i < x.length ; ++i) {
			if (i != 0) {
				buf.append(delim);
			}
			buf.append(x[i]);
		}
		return buf.toString();
	}

	/**
	 * Prints value as fixed-point with decimals implied digits: the sign goes first and value is
	 * made positive, the quotient by 10^decimals is the whole part and the remainder, left-padded
	 * with zeros to decimals digits, is the fraction. Example: -1234 with 2 gives "-12.34", 5 with
	 * 2 gives "0.05"; decimals of 0 or less prints the integer as is.
	 */
	public static String toString(int value, int decimals) {
		StringBuffer buff = new StringBuffer();
		if (decimals > 0) {
			if (value < 0) {
				buff.append('-');
				value = -value;
			}
			int d = 1;
			for(int i = 0 ; i < decimals ; ++i) {
				d *= 10;
			}
			buff.append(value / d);
			buff.append('.');

			String snum = String.valueOf(value % d);
			for(int i = decimals - snum.length() ; i > 0 ; --i) {
				buff.append('0');
			}
			buff.append(snum);
		} else {
			buff.append(value);
		}
		return buff.toString();
	}

	/**
	 * Same whole/fraction layout as the int version, for long values.
	 */
	public static String toString(long value, int decimals) {
		if (decimals > 0) {
			StringBuffer buff = new StringBuffer();
			if (value < 0) {
				buff.append('-');
				value = -value;
			}
			int d = 1;
			for(int i = 0 ; i < decimals ; ++i) {
				d *= 10;
			}
			buff.append(value / d);
			buff.append('.');

			String snum = String.valueOf(value % d);
			for(int i = decimals - snum.length() ; i > 0 ; --i) {
				buff.append('0');
			}
			buff.append(snum);
			return buff.toString();
		} else {
			return String.valueOf(value);
		}
	}

	/**
	 * Scales by 10^decimals and rounds with Math.round before the same whole/fraction split, e.g.
	 * 3.14159 with 2 becomes 314 and then "3.14"; with 0 decimals the rounded value is printed.
	 */
	public static String toString(double dvalue, int decimals) {
		int d = 1;
		for(int i = 0 ; i < decimals ; ++i) {
			d *= 10;
		}
		long value = Math.round(dvalue * d);
		StringBuffer buff = new StringBuffer();
		if (decimals > 0) {
			if (value < 0) {
				buff.append('-');
				value = -value;
			}
			buff.append(value / d);
			buff.append('.');

			String snum = String.valueOf(value % d);
			for(int i = decimals - snum.length() ; i > 0 ; --i) {
				buff.append('0');
			}
			buff.append(snum);
		} else {
			buff.append(value);
		}
		return buff.toString();
	}

	/**
	 * Below 1000 prints whole metres; otherwise distance / 100 is printed with one implied
	 * decimal, which truncates to the 100 m below, and a trailing ".0" is stripped. Example: 1250
	 * and 1299 both give "1.2 km", 2000 gives "2 km".
	 */
	public static String distanceToText(int distance) {
		if (distance < 1000) {
			return String.valueOf(distance) + " m";
		}
		String s = StringUtils.toString(distance / 100, 1);
		if (s.endsWith(".0")) {
			s = s.substring(0, s.length() - 2);
		}
		return s + " km";
	}

	/**
	 * Uses 1024-based units: from 1048576 bytes MB with two decimals, from 102400 bytes whole KB,
	 * otherwise KB with one decimal, e.g. 1536 gives "1.5 KB" and 2621440 gives "2.50 MB".
	 */
	public static String bytesToText(long bytes) {
		if (bytes == NOSIZE) {
			return "-";
		}
		if (bytes == UNKNOWNSIZE) {
			return "?";
		}
		if (bytes >= 1048576l) {
			return StringUtils.toString(bytes / 1048576.0, 2) + " MB";
		}
		if (bytes >= 100 * 1024) {
			return StringUtils.toString(bytes / 1024.0, 0) + " KB";
		}
		return StringUtils.toString(bytes / 1024.0, 1) + " KB";
	}

	public static String dateToText(long time, int format) {
		return dateToText(time, format, null);
	}

	/**
	 * The instant is set before the zone changes, so setTimeZone keeps the instant and only the
	 * fields read later follow tz; with null the default zone from Calendar.getInstance stays.
	 */
	public static String dateToText(long time, int format, TimeZone tz) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		if (tz != null) {
			cal.setTimeZone(tz);
		}
		return dateToText(cal, format);
	}

	/**
	 * Appends the selected fields in the fixed order year, month, day, hour, minute, second,
	 * millisecond, giving shapes like "YYYY-MM-DD HH:MM:SS.mmm". Separators are written only after
	 * earlier text, so DATE_CLOCK alone gives "HH:MM". The year is not padded; the other fields
	 * are padded to two digits.
	 */
	public static String dateToText(Calendar cal, int format) {
		StringBuffer buff = new StringBuffer();
		if ((format & DATE_YYYY) != 0)
			buff.append(cal.get(Calendar.YEAR));
		if ((format & DATE_MONTH) != 0)
			appendWithPrefix(buff, '-', cal.get(Calendar.MONTH) + 1);
		if ((format & DATE_DAY_OF_MONTH) != 0)
			appendWithPrefix(buff, '-', cal.get(Calendar.DAY_OF_MONTH));
		if ((format & DATE_HOUR_OF_DAY) != 0)
			appendWithPrefix(buff, ' ', cal.get(Calendar.HOUR_OF_DAY));
		if ((format & DATE_MINUTE) != 0)
			appendWithPrefix(buff, ':', cal.get(Calendar.MINUTE));
		if ((format & DATE_SECOND) != 0) {
			appendWithPrefix(buff, ':', cal.get(Calendar.SECOND));
			// Milliseconds appear only together with seconds and are padded to three digits, e.g.
			// 7 becomes ".007".
			if ((format & DATE_MILLISECOND) != 0) {
				buff.append('.');
				long ms = cal.get(Calendar.MILLISECOND);
				if (ms < 100) {
					buff.append('0');
				}
				if (ms < 10) {
					buff.append('0');
				}
				buff.append(ms);
			}
		}
		return buff.toString();
	}

	/**
	 * Whole days elapsed, truncated through whole hours; 36 hours gives 1.
	 */
	public static int toDays(long time) {
		int hours = (int)(time / (60 * 60 * 1000));
		int days = hours / 24;
		return days;
	}
	
	/**
	 * Returns null for zero so callers can drop that unit; otherwise the count, a space, and the
	 * singular form only when the count is 1.
	 */
	private static String format_integer(String sing, String plural, long i) {
		if (i == 0) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		b.append(i).append(' ').append(i != 1 ? plural : sing);
		return b.toString();
	}
	
	/**
	 * Days are split off only when the duration exceeds three days (259200 s); shorter ones keep
	 * every hour in the hour count, e.g. 50 h stays 50 hours. Seconds are dropped. Each non-zero
	 * unit adds a bit to the switch value (days 4, hours 2, minutes 1). A single unit is returned
	 * alone, two units go through the two-argument pattern format2[0], and all three go through
	 * format2[1]. For example, 4 days and 5 minutes give 5.
	 */
	public static String validDurationToTextWithAnd(long time, String[] format2, String[] days, String[] hours, String[] minutes) {
		long seconds = time / 1000;
		boolean d = seconds > (24 * 60 * 60 * 3);
		long e = seconds / 60;
		long h = e / 60;
		long m = e % 60;
		long dd = d ? h / 24 : 0;
		if (d) h = h % 24;
		String sDays = format_integer(days[0], days[1], dd);
		String sHours = format_integer(hours[0], hours[1], h);
		String sMinutes = format_integer(minutes[0], minutes[1], m);
		switch(0 |
				(sDays == null ? 0 : 4)
				| (sHours == null ? 0 : 2)
				| (sMinutes == null ? 0 : 1)
		) {
		case 0:
			return "";
		case 4:
			// days only
			return sDays;
		case 2:
			// hours only
			return sHours;
		case 1:
			// minutes only
			return sMinutes;
		case 6:
			// days and hours
			return String.format(format2[0], sDays, sHours);
		case 5:
			// days and minutes
			return String.format(format2[0], sDays, sMinutes);
		case 3:
			// hours and minutes
			return String.format(format2[0], sHours, sMinutes);
		case 7:
			return String.format(format2[1], sDays, sHours, sMinutes);
		}
		return "";
	}
	
	/**
	 * Unlike validDurationToTextWithAnd, always splits days from hours. It joins the non-zero
	 * units with spaces, each as count, space and unit name, using index 0 of a name array for a
	 * count of 1 and index 1 otherwise. Seconds are dropped, so under a minute gives an empty
	 * string. Example: 90060000 ms is 25 h 1 min, giving one day, one hour and one minute.
	 */
	public static String validDurationToText(long time, String[] days, String[] hours, String[] minutes) {
		StringBuffer buff = new StringBuffer();
		long millis = time;

		int hours24 = (int)(millis / (60 * 60 * 1000));
		millis -= 60 * 60 * 1000L * hours24;

		int days2 = hours24 / 24;
		int hours2 = hours24 - days2 * 24;

		if (days2 > 0) {
			appendWithPrefixSuffix(buff, ' ', " " + (days2 == 1 ? days[0] : days[1]), days2);
		}
		if (hours2 > 0) {
			appendWithPrefixSuffix(buff, ' ', " " + (hours2 == 1 ? hours[0] : hours[1]), hours2);
		}

		int min = (int)(millis / (60 * 1000));
		if (min > 0) {
			appendWithPrefixSuffix(buff, ' ', " " + (min == 1 ? minutes[0] : minutes[1]), min);
		}

		return buff.toString();
	}

	/**
	 * Peels off hours, minutes and seconds in turn, subtracting each from time, so a field left
	 * out of format is not carried into the smaller ones. With DATE_DAY, whole days are split from
	 * the hours and written with a "d" suffix only when non-zero; without it hours may exceed 23.
	 */
	public static String durationToText(long time, int format) {
		StringBuffer buff = new StringBuffer();
		long hours = time / (60 * 60 * 1000);
		time -= 60 * 60 * 1000 * hours;

		if ((format & DATE_DAY) != 0) {
			long days = hours / 24;
			hours -= days * 24;
			if (days > 0) {
				appendWithPrefixSuffix(buff, ' ', "d", (int)days);
			}
		}

		if ((format & DATE_HOUR_OF_DAY) != 0) {
			appendWithPrefix(buff, ' ', (int)hours);
		}

		long mins = time / (60 * 1000);
		time -= 60 * 1000 * mins;

		if ((format & DATE_MINUTE) != 0) {
			appendWithPrefix(buff, ':', (int)mins);
		}

		long secs = time / 1000;

		if ((format & DATE_SECOND) != 0) {
			appendWithPrefix(buff, ':', (int)secs);
		}

		return buff.toString();
	}

	/**
	 * Writes prefix only after earlier text, then the number without padding and the suffix.
	 */
	private static void appendWithPrefixSuffix(StringBuffer buff, char prefix, String suffix, int i) {
		if (buff.length() > 0) {
			buff.append(prefix);
		}
		buff.append(i);
		buff.append(suffix);
	}

	/**
	 * Pads single digits to two, e.g. 7 gives "07", while 123 stays "123".
	 */
	private static void appendWithPrefix(StringBuffer buff, char prefix, int i) {
		if (buff.length() > 0) {
			buff.append(prefix);
		}
		if (i < 10) {
			buff.append('0');
		}
		buff.append(i);
	}

	public static String hexEncode(byte[] ds) {
		return hexEncode(ds, 0, ds.length);
	}

	public static String hexEncode(byte[] ds, int maxLength) {
		return hexEncode(ds, 0, maxLength);
	}

	/**
	 * maxLength counts bytes, not output chars, and is clipped to the bytes left after start. Each
	 * byte gives two lowercase hex digits, high nibble first, e.g. bytes 0x0A and 0xFF give
	 * "0aff".
	 */
	public static String hexEncode(byte[] ds, int start, int maxLength) {
		int max = Math.min(ds.length - start, maxLength);
		char[] s = new char[max * 2];
		int k = 0;
		for(int i = start ; i < start + max ; ++i) {
			s[k++] = Character.forDigit((ds[i] & 0xf0) >> 4, 16);
			s[k++] = Character.forDigit(ds[i] & 0x0f, 16);
		}
		return new String(s);
	}

	/**
	 * Parses each pair of characters with Integer.parseInt in radix 16, so non-hex input throws
	 * NumberFormatException; the byte cast wraps values above 127, e.g. "ff" becomes -1.
	 */
	public static byte[] hexDecode(String s) {
		int len = s.length();
		if ((len & 1) != 0) {
			throw new IllegalArgumentException("hexDecode requires an even number of hex characters");
		}
		byte[] buf = new byte[len / 2];
		for(int i = 0, j = 0 ; i < len ; j++) {
			String sub = s.substring(i, i+2);
			buf[j] = (byte)Integer.parseInt(sub, 16);
			i += 2;
		}
		return buf;
	}

	/**
	 * Encoding alphabet. We use the BASE64 alphabet which is 7-bit ascii, 3 bytes
	 * take 4 chars to encode.
	 */
	private static final char[] alphabet =
	{ 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
			'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
			'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y',
			'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/' };

	private static final char PAD = '=';

	/**
	 * Encode bytes as BASE64, padded with '=' to a multiple of 4 chars.
	 *
	 * @param input bytes to encode
	 * @return a BASE64 encoded string.
	 */
	public static String base64Encode(byte[] input) {
		int inputLen = input.length;
		// number of chars carrying data, the rest of the output is padding
		int dataLen = (inputLen * 4 + 2) / 3;
		// Output rounds up to whole 4-char groups; with 1 input byte dataLen is 2, giving two data
		// chars and "==", and with 2 bytes it is 3, giving one '='.
		char[] out = new char[(inputLen + 2) / 3 * 4];
		int i = 0;
		int k = 0;
		// Each pass packs up to three bytes into four 6-bit alphabet indexes, taking missing
		// trailing bytes as 0.
		while (i < inputLen) {
			int c0 = input[i++] & 0xff;
			int c1;
			int c2;
			if (i < inputLen)
				c1 = input[i++] & 0xff;
			else
				c1 = 0;
			if (i < inputLen)
				c2 = input[i++] & 0xff;
			else
				c2 = 0;
			int index1 = c0 >>> 2;
			int index2 = ((c0 & 3) << 4) | (c1 >>> 4);
			int index3 = ((c1 & 0xf) << 2) | (c2 >>> 6);
			int index4 = c2 & 0x3f;
			out[k++] = alphabet[index1];
			out[k++] = alphabet[index2];
			// Only the last group can reach dataLen, so only it receives PAD.
			out[k] = k < dataLen ? alphabet[index3] : PAD;
			k++;
			out[k] = k < dataLen ? alphabet[index4] : PAD;
			k++;
		}
		return new String(out);
	}

	///////////////////////////////////////////////////////////////////////////

	public static String urlEncode(String s) {
		// Percent-encodes the bytes that ByteArrayInput.getBytes returns for s.
		return urlEncode(ByteArrayInput.getBytes(s));
	}

	/**
	 * Encode bytes to %hexnumber format, keeping ascii letters and digits.
	 *
	 * @param bytes bytes to encode to %hexnumber format.
	 * @return The encoded String or <code>null</code> if bytes is <code>null</code>.
	 */
	public static String urlEncode(byte[] bytes) {
		if (bytes != null) {
			int byteLength = bytes.length;
			StringBuffer buff = new StringBuffer();

			for (int i=0; i<byteLength; i++) {
				// Masking with 0xFF gives the unsigned 0-255 value for the range tests and hex
				// output; escapes use lowercase hex, e.g. a space gives "%20".
				short c = (short)(bytes[i] & 0xFF);
				if ((c >= 0x30 && c <= 0x39) || (c >= 0x41 && c <= 0x5A) || (c >= 0x61 && c <= 0x7A)) {
					buff.append((char)c);
				} else {
					// All non alpha-numeric chars will be url-encoded
					buff.append("%");
					if (c <= 0x0F) {
						// If the number is less than 0x0F, put a
						// preceding zero
						buff.append("0");
					}
					buff.append(Integer.toHexString(c));
				}
			}
			return buff.toString();
		}
		return null;
	}

	/**
	 * Turns '+' into a space and decodes percent escapes; when nothing changed, the same String
	 * instance is returned.
	 */
	public static String urlDecode(String s) {
		int len = s.length();
		boolean change = false;
		StringBuffer buf = new StringBuffer();
		for (int i=0;i<len;i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '+':
				buf.append(' ');
				change = true;
				break;
			case '%':
				try {
					// Collects a whole run of consecutive escapes into one byte array so
					// ByteArrayInput.getString sees multi-byte sequences together; (len - i) / 3
					// bounds how many three-char escapes can remain.
					byte[] utf8_bytes = new byte[(len-i)/3];
					int k =0;
					// Stops when fewer than three chars remain or the next char is not '%'; a '%'
					// left at i then lacks two hex digits and triggers the exception below.
					while (((i+2) < len) && (ch == '%')) {
						int j = Integer.parseInt(s.substring(i + 1, i + 3), 16);
						utf8_bytes[k++] = (byte) j;
						i += 3;
						if (i < len) {
							ch = s.charAt(i);
						}
					}
					if ((i < len) && (ch == '%')) {
						throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
					}
					String s2 = ByteArrayInput.getString(utf8_bytes, 0, k);
					buf.append(s2);
					change = true;
					// i already points past the escapes, compensate for the loop increment
					i--;
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
				}
				break;
			default:
				buf.append(ch);
				break;
			}
		}
		return (change ? buf.toString() : s);
	}

	///////////////////////////////////////////////////////////////////////////

	public static String urlEncodeISO(String s) {
		if (s != null) {
			StringBuffer buff = new StringBuffer();

			for (int i=0; true; i++) {
				try {
					char c = s.charAt(i);
					if ((c >= 0x30 && c <= 0x39) || (c >= 0x41 && c <= 0x5A) || (c >= 0x61 && c <= 0x7A)) {
						buff.append(c);
					} else {
						// All non alpha-numeric chars will be url-encoded
						buff.append("%");
						if (c <= 0x0F) {
							// If the number is less than 0x0F, put a
							// preceding zero
							buff.append("0");
						}
						buff.append(Integer.toHexString(c));
					}
				} catch (Exception e) {
					break;
				}
			}
			return buff.toString();
		}
		return null;
	}

	///////////////////////////////////////////////////////////////////////////

	public static String format(String pattern, Object[] values) {
		StringBuilder buff = new StringBuilder();
		int pos = 0;
		int valueIndex = 0;
		int len = pattern.length();
		while(pos < len) {
			char c = pattern.charAt(pos++);
			if (c == '%' && pos < len) {
				c = pattern.charAt(pos++);
				if (c == 's' && valueIndex < values.length) {
					buff.append(values[valueIndex++]);
					continue;
				} else if (c == 'd' && valueIndex < values.length) {
					buff.append(values[valueIndex++]);
					continue;
				} 
			}
			buff.append(c);
		}
		
		return buff.toString();
	}
	
	/**
	 * Pads with zeros to n chars, the sign counting toward n and staying in front, e.g. "-5" with
	 * 4 gives "-005"; a string already n long or longer gets no zeros.
	 */
	public static String zeroFill(String s, int n) {
		n -= s.length();

		StringBuffer buf = new StringBuffer();
		for(int i = 0 ; i < n ; ++i) {
			buf.append('0');
		}
		if (s.startsWith("-")) {
			return "-" + buf + s.substring(1);
		}
		return buf + s;
	}

	/**
	 * Left-pads a non-negative number to n1 digits, e.g. 42 with 5 gives "00042"; negative numbers
	 * throw.
	 */
	public static String zeroFill(int number, int n1) {
		if (number < 0) {
			throw new IllegalArgumentException();
		}
		String s = String.valueOf(number);
		n1 -= s.length();
		StringBuffer buf = new StringBuffer();
		for(int i = 0 ; i < n1 ; ++i) {
			buf.append('0');
		}
		return buf.append(s).toString();
	}

	/**
	 * Drops every occurrence of r; the loop ends when charAt throws past the end.
	 */
	public static String remove(String s, char r) {
		StringBuilder b = new StringBuilder();
		for(int i = 0 ; ; ++i) {
			try {
				char c = s.charAt(i);
				if (c == r) {
					continue;
				}
				b.append(c);
			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}
		return b.toString();
	}

	/**
	 * Replaces only the first occurrence; if search equals replace or does not occur, s itself is
	 * returned.
	 */
	public static String replaceFirst(String s, char search, char replace) {
		if (search != replace) {
			char[] x = s.toCharArray();
			for(int i = 0, n = x.length; i < n ; ++i) {
				if (x[i] == search) {
					x[i] = replace;
					return new String(x);
				}
			}
		}
		return s;
	}

	/**
	 * Returns char 0 for a digit outside 0..radix-1 or a radix outside 2..36; otherwise '0'-'9'
	 * and then lowercase letters, e.g. 11 in radix 16 gives 'b'.
	 */
	public static char charForDigit(int digit, int radix) {
		if (digit >= radix || digit < 0) {
			return 0;
		}
		if (radix < 2 || radix > 36) {
			return 0;
		}
		return (char) ((digit < 10) ? digit + '0' : digit + 'a' - 10);
	}

}
