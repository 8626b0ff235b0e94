/*
 * Holds a time span as two millisecond longs, where a start of Long.MAX_VALUE or an end of
 * Long.MIN_VALUE marks a missing bound. It offers containment tests, union, in-place intersection
 * and a two-field protocol-buffer form. Static helpers linearly rescale a value from one range
 * into another and clamp the result.
 */
package se.obvonia.util;

import java.io.Serializable;
import java.util.Date;

public class Interval implements Serializable {
	public final static long NO_START = Long.MAX_VALUE;

	public final static long NO_END = Long.MIN_VALUE;

	private final static int KEY_END = 2;

	private final static int KEY_START = 1;

	protected long end = Long.MIN_VALUE;

	/**
	 * With these defaults a new Interval is empty: no time is both at least MAX_VALUE and at most
	 * MIN_VALUE, so contains returns false, and a union with it just returns the other bounds.
	 */
	protected long start = Long.MAX_VALUE;

	public Interval() {
	}

	public Interval(Date start, Date end) {
		this.start = start.getTime();
		this.end = end.getTime();
	}

	public Interval(Interval i) {
		start = i.start;
		end = i.end;
	}

	/**
	 * Reads fields 1 and 2 and falls back to the missing-bound markers, matching what
	 * getProtocolBufferOutput writes.
	 */
	public Interval(ProtocolBufferInput pbi) {
		start = pbi.getInt64(KEY_START, NO_START);
		end = pbi.getInt64(KEY_END, NO_END);
	}

	public Interval(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		pbo.write(KEY_START, start);
		pbo.write(KEY_END, end);
		return pbo;
	}

	public String toIntervalText() {
		return StringUtils.dateToText(start, 1422)
				+ " - "
				+ StringUtils.dateToText(end, 1422);
	}

	public long getStart() {
		return start;
	}

	public Date getStartDate() {
		return new Date(start);
	}

	public long getEnd() {
		return end;
	}

	public Date getEndDate() {
		return new Date(end);
	}

	public long getCenter() {
		return start + (end - start) / 2;
	}

	public long getLength() {
		if (hasStart() && hasEnd()) {
			// Both ends count, so 1000..1999 has length 1000.
			return end - start + 1;
		}

		return -1;
	}

	public boolean hasStart() {
		return start != NO_START;
	}

	public boolean hasEnd() {
		return end != NO_END;
	}

	public boolean contains(Date date) {
		if (date == null) {
			return false;
		}

		return contains(date.getTime());
	}

	public boolean contains(long time) {
		// Inclusive at both ends. Because a missing start is stored as Long.MAX_VALUE, an interval
		// without a start contains no earlier time, so open bounds are not treated as unbounded.
		if (time >= start && time <= end) {
			return true;
		} else {
			return false;
		}
	}

	public boolean contains(Interval i) {
		if (i == null) {
			return false;
		}

		if (contains(i.start) && contains(i.end)) {
			return true;
		} else {
			return false;
		}
	}

	public Interval union(Interval i) {
		return union(i.start, i.end);
	}

	public Interval union(int start, int end) {
		// Both ints are scaled by 1000 in long arithmetic, so large inputs cannot overflow int
		// before the call.
		return union(start * 1000L, end * 1000L);
	}

	public Interval union(long start, long end) {
		final Interval union = new Interval();
		union.start = Math.min(this.start, start);
		union.end = Math.max(this.end, end);

		return union;
	}

	/**
	 * Changes this object in place. Where both intervals have a bound, the tighter one wins; where
	 * only the argument has one, it is copied; where only this has one, it is kept.
	 */
	public void intersect(Interval i) {
		if (hasStart() && i.hasStart()) {
			start = Math.max(start, i.start);
		} else if (i.hasStart()) {
			start = i.start;
		}

		if (hasEnd() && i.hasEnd()) {
			end = Math.min(end, i.end);
		} else if (i.hasEnd()) {
			end = i.end;
		}
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof Interval) {
			Interval i = (Interval) obj;
			return i.start == start && i.end == end;
		}

		return false;
	}

	public int hashCode() {
		return (int) (start ^ end);
	}

	public static long convert(long src, Interval srcInterval,
			Interval destInterval) {
		return convert(src, srcInterval.start, srcInterval.end,
				destInterval.start, destInterval.end);
	}

	public static void main(String[] args) {
		convert(21396L, 10000L, 50000L, 255L, 0L);
		System.out.println();
	}

	public static int convert(int src, int srcMin, int srcMax, int destMin,
			int destMax) {
		// len is the number of source steps per destination step. A reversed destination range
		// makes len negative and swaps the clamp bounds below. For src 5 in 0..9 mapped to 0..99,
		// len is 10 / 100 = 0.1 and the value is 5 / 0.1 + 0 = 50.
		float len = (float) (srcMax - srcMin + 1.0f)
				/ (float) (destMax - destMin + 1.0f);
		int value = (int) (((src - srcMin) / len) + destMin);

		if (len < 0) {
			if (value > destMin) {
				value = destMin;
			}
			if (value < destMax) {
				value = destMax;
			}
		} else {
			if (value < destMin) {
				value = destMin;
			}
			if (value > destMax) {
				value = destMax;
			}
		}

		return value;
	}

	public static long convert(long src, long srcMin, long srcMax,
			long destMin, long destMax) {
		// Same mapping in double precision; the cast to long truncates toward zero before
		// clamping.
		double len = (double) (srcMax - srcMin + 1.0)
				/ (double) (destMax - destMin + 1.0);
		long value = (long) (((src - srcMin) / len) + destMin);

		if (len < 0) {
			if (value > destMin) {
				value = destMin;
			}
			if (value < destMax) {
				value = destMax;
			}
		} else {
			if (value < destMin) {
				value = destMin;
			}
			if (value > destMax) {
				value = destMax;
			}
		}

		return value;
	}

}
