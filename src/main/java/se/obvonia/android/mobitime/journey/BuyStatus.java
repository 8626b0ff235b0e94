/*
 * Holds whether a journey may be bought and, if not, a reason code and two time limits. These are
 * read from and written back to a protocol-buffer message under keys 1 to 4.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class BuyStatus implements Serializable {
	public static final int REASON_UNKNOWN = 0;
	public static final int REASON_BEFORE = 1;
	public static final int REASON_AFTER = 2;
	public static final int REASON_COMPLEX = 3;
	public boolean ok;
	public int reason;
	public long before_real_dep_time;
	public long after_real_dep_time;

	public String getMessage(){
		return "";
	}

	/**
	 * A new status allows buying, keeps reason at 0 (REASON_UNKNOWN) and uses the default limits
	 * 1200 and 300.
	 */
	public BuyStatus() {
		this.ok = true;
		before_real_dep_time = DEFAULT_BEFORE;
		after_real_dep_time = DEFAULT_AFTER;
	}

	private static final int KEY_OK = 1;
	private static final int KEY_REASON = 2;
	private static final int KEY_BEFORE = 3;
	private static final int KEY_AFTER = 4;

	private static final int DEFAULT_BEFORE = 60 * 20;
	private static final int DEFAULT_AFTER = 60 * 5;

	public BuyStatus(ProtocolBufferInput pbi)  {
		ok = pbi.getBoolean(KEY_OK, true);
		// A message without a reason yields REASON_BEFORE, not the REASON_UNKNOWN that the
		// no-argument constructor leaves.
		reason = pbi.getInt32(KEY_REASON, REASON_BEFORE);
		before_real_dep_time = pbi.getInt64(KEY_BEFORE, DEFAULT_BEFORE);
		after_real_dep_time = pbi.getInt64(KEY_AFTER, DEFAULT_AFTER);
	}

	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		pbo.write(KEY_OK, ok);
		pbo.write(KEY_REASON, reason);
		pbo.write(KEY_BEFORE, before_real_dep_time);
		pbo.write(KEY_AFTER, after_real_dep_time);
		return pbo;
	}
}
