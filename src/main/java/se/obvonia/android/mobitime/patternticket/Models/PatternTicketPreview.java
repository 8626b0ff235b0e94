/*
 * Holds one ticket preview record and moves it between three forms: a protocol-buffer message read
 * by the stream constructor and written by getProtocolBufferOutput, a row in the ticketpreviews
 * SQLite table written by Create/Update and read by the cursor constructor, and display strings
 * for the UI. Several state queries are not pure. isExpired can restore fields from the stored
 * inactive snapshot or set flag bit 1, and isValid sets CLIENT_FLAG_ACTIVATED, so calling them
 * changes the object. Restorations raise a private shouldSave mark that only saveIfNeeded clears,
 * by passing the preview to TicketActivity. Both loading constructors end with
 * resetTicketIfNeeded, so a loaded preview is already reconciled with the current time.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.helpers.DB.Models.DBSelection;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.changeregion.Models.RegionTimeZone;
import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.patternticket.Activities.TicketActivity;
import se.obvonia.android.util.FileCache;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

/**
 * Equality and hashing are keyed on session; id is inherited from DBItem and is the row key used
 * by Update, Delete and Find.
 */
public class PatternTicketPreview extends DBItem implements Serializable, Comparable<PatternTicketPreview> {
	public static final String TABLE_NAME = "ticketpreviews";
	public static final String COLUMN_VALID_START = "validstart";
	public static final String COLUMN_VALID_END = "validend";
	public static final String COLUMN_REAL_LAST_ACTIVATION = "real_last_activation";
	public static final String COLUMN_IS_SHARED = "is_shared";
	public static final String COLUMN_VALID_COUNT = "validcount";
	public static final String COLUMN_VALID_USED = "validused";
	public static final String COLUMN_FLAGS = "flags";
	public static final String COLUMN_REGION_ID = "regionid";
	public static final String COLUMN_SESSION = "session";
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_ORDERNUMBER = "ordernumber";
	public static final String COLUMN_VALID_TEXT = "validtext";
	public static final String COLUMN_DESC = "desc";
	public static final String COLUMN_PRICE_ID = "priceid";
	public static final String COLUMN_CTIME = "ctime";
	public static final String COLUMN_CLIENT_FLAGS = "clientflags";
	public static final String COLUMN_INACTIVE_TICKET_PREVIEW = "inactiveticketpreview";
	
	public static final int CLIENT_FLAG_ACTIVATED_AWAITING_TICKET = 0x1;
	/**
	 * Stored only in the clientflags column and never written to the protocol-buffer output; once
	 * isValid sets this bit, the private isCreditable reports false for this object.
	 */
	public static final int CLIENT_FLAG_ACTIVATED = 0x8;
	
	public static final String ON_DELETE_TRIGGER_NAME = "delete_patterntitcket_price";
	/**
	 * After a preview row is deleted, the journeyprices row named by its priceid is deleted too,
	 * so a price row lives only as long as the preview that references it.
	 */
	public static final String TRIGGER_ON_DELETE_CREATE = "CREATE TRIGGER if not exists delete_patterntitcket_price  AFTER DELETE  ON[ticketpreviews]  for each row  BEGIN    delete from journeyprices   WHERE _id = old.priceid;  END;";
	
	/**
	 * Projection used by getPreviews and Find; the cursor constructor looks columns up by name, so
	 * order is free but every column it reads must be listed here.
	 */
	public static final String[] COLUMS = new String[] { "_id", COLUMN_VALID_START, COLUMN_VALID_END, COLUMN_REAL_LAST_ACTIVATION, COLUMN_IS_SHARED, COLUMN_VALID_COUNT, COLUMN_VALID_USED, COLUMN_FLAGS, COLUMN_REGION_ID,
		COLUMN_SESSION, COLUMN_UUID, COLUMN_ORDERNUMBER, COLUMN_VALID_TEXT, COLUMN_DESC, COLUMN_PRICE_ID, COLUMN_CTIME, COLUMN_CLIENT_FLAGS, COLUMN_INACTIVE_TICKET_PREVIEW };
	
	/**
	 * The UNIQUE constraint on session means a second insert with the same session fails, and
	 * SQLiteDatabase.insert then returns -1 to Create; validused and inactiveticketpreview hold
	 * encoded blobs.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( _id" + " INTEGER PRIMARY KEY autoincrement," + COLUMN_VALID_START + " INTEGER, " + COLUMN_VALID_END + " INTEGER, " + COLUMN_REAL_LAST_ACTIVATION + " INTEGER, " + COLUMN_IS_SHARED + " BOOLEAN, "
		+ COLUMN_VALID_COUNT + " INTEGER, " + COLUMN_VALID_USED + " BLOB, " + COLUMN_FLAGS + " INTEGER, " + COLUMN_REGION_ID + " INTEGER, " + COLUMN_SESSION + " TEXT, " + COLUMN_UUID + " TEXT, " + COLUMN_ORDERNUMBER + " TEXT, "
		+ COLUMN_VALID_TEXT + " TEXT, " + COLUMN_DESC + " TEXT, " + COLUMN_PRICE_ID + " INTEGER," + COLUMN_CTIME + " INTEGER," + COLUMN_CLIENT_FLAGS + " INTEGER, " + COLUMN_INACTIVE_TICKET_PREVIEW + " BLOB,  UNIQUE (" + PatternTicketPreview.COLUMN_SESSION
		+ "));";
	
	/**
	 * Epoch milliseconds compared against XUtils.getTime(); a value of 0 counts as not activated
	 * (isActivated needs both above 0), and -1 is the value hasValidTime rejects.
	 */
	public long validstart;
	public long validend;
	/**
	 * Deadline for activation; when the stream lacks field 26 it is 0, and isExpired then treats
	 * any unactivated preview as expired.
	 */
	public long realLastActivation;
	public boolean isShared;
	/**
	 * Number of periods; above 1 the preview is handled as a periods ticket, and the stream
	 * constructor defaults it to 1.
	 */
	public int validCount;
	/**
	 * May be null, which hasPeriodsLeft treats differently from an empty list; the per-entry
	 * counts are summed for usage, and the last entry is taken as the one currently in use.
	 */
	public List<ValidInterval> validUsed;
	/**
	 * Bit 1 marks expired (set by isExpired and checked first there) and bit 2 marks credited,
	 * which blocks isValid, isValidInFuture and crediting.
	 */
	public int flags;
	public int region;
	public String session;
	public String ordernr;
	public String validtext;
	public String desc;
	public JourneyPrice price;
	public long ctime;
	public int clientFlags;
	/**
	 * Only carried by the protocol-buffer form, not stored in a column, so previews loaded from
	 * the database have 0 here and getMaxActivationLimit falls back to validCount.
	 */
	public int maxActivationLimit;
	/**
	 * Snapshot of the unactivated state that resetTicketPreview and resetPrice copy back when a
	 * period ends.
	 */
	public InactivePatternTicketPreview inactiveTicketPreview;
	/**
	 * Raised by the reset methods and cleared only by saveIfNeeded.
	 */
	private boolean shouldSave;
	
	public PatternTicketPreview() {
		
	}
	
	/**
	 * A null selection queries every row with no where, limit or order; any constructed item that
	 * is not a PatternTicketPreview is dropped from the result.
	 */
	public static List<PatternTicketPreview> getPreviews(MobiTimeDBOpenHelper helper, DBSelection selection) {
		String where = null;
		String[] whereArgs = null;
		String limit = null;
		String sortOrder = null;
		
		if (selection != null) {
			where = selection.where;
			whereArgs = selection.whereArgs;
			limit = selection.limit;
			sortOrder = selection.sortOrder;
		}
		
		List<DBItem> items = helper.FindAll(TABLE_NAME, where, whereArgs, limit, sortOrder, new MobiTimeDBOpenHelper.IDBFactory() {
			@Override
			public String[] getColums() {
				return PatternTicketPreview.COLUMS;
			}
			
			@Override
			public DBItem Construct(SQLiteDatabase db, Cursor cursor) {
				return new PatternTicketPreview(db, cursor);
			}
		});
		
		List<PatternTicketPreview> ret = new ArrayList<PatternTicketPreview>();
		for (DBItem item : items) {
			if (item instanceof PatternTicketPreview) {
				ret.add((PatternTicketPreview) item);
			}
		}
		
		return ret;
	}
	
	@Override
	public int hashCode() {
		if (session != null) {
			return session.hashCode();
		}
		else {
			return super.hashCode();
		}
	}
	
	@Override
	public int compareTo(PatternTicketPreview o) {
		int ret = 0;
		
		if (this.validstart != 0 && o.validstart != 0) {
			ret = Long.compare(this.validstart, o.validstart);
		}
		else {
			ret = Long.compare(o.validstart, this.validstart);
		}
		
		if (ret == 0) {
			if (this.realLastActivation != 0 && o.realLastActivation != 0) {
				ret = Long.compare(this.realLastActivation, o.realLastActivation);
			}
			else {
				ret = Long.compare(o.realLastActivation, this.realLastActivation);
			}
		}
		
		if (ret == 0) {
			ret = Long.compare(o.ctime, this.ctime);
		}
		
		return ret;
	}
	
	/**
	 * Strict parse: a preview missing any required field throws, and isShared defaults to false.
	 */
	public PatternTicketPreview(long id, ProtocolBufferInput pi) {
		this(id, pi, true, false);
	}
	
	public PatternTicketPreview(long id, ProtocolBufferInput pi, boolean isShared) {
		this(id, pi, true, isShared);
	}
	
	/**
	 * Fields 2, 11, 58, 49 and 50 are read before the try and are never caught. If a later read
	 * raises NullPointerException and throwOnError is false, fields already read keep their values
	 * and later ones stay default; desc is read near the end, so such a preview reports
	 * isIncomplete.
	 */
	public PatternTicketPreview(long id, ProtocolBufferInput pi, boolean throwOnError, boolean isShared) {
		this.id = id;
		
		this.isShared = isShared;
		session = pi.getString(2);
		ordernr = pi.getString(11);
		this.maxActivationLimit = pi.getInt32(58, 0);
		this.validCount = pi.getInt32(49, 1);
		// Each repeated field-50 message becomes one ValidInterval; when none exist validUsed
		// stays null rather than empty.
		ProtocolBufferInput[] uses = pi.getProtocolBufferInputArray(50);
		if (uses != null) {
			List<ValidInterval> list = new ArrayList<ValidInterval>();
			for (int i = 0; i < uses.length; i++) {
				list.add(new ValidInterval(uses[i]));
			}
			validUsed = list;
		}
		try {
			validstart = pi.getInt64(3);
			validend = pi.getInt64(4);
			this.realLastActivation = pi.getInt64(26, 0);
			validtext = pi.getString(5);
			flags = pi.getInt32(6, 0);
			region = pi.getInt32(7);
			ProtocolBufferInput pjp = pi.getProtocolBufferInput(8);
			price = new JourneyPrice(pjp);
			desc = pi.getString(9);
			ctime = pi.getInt64(55, 0);
			ProtocolBufferInput pi52 = pi.getProtocolBufferInput(52);
			if (pi52 != null) {
				this.inactiveTicketPreview = new InactivePatternTicketPreview(pi52);
			}
		}
		catch (NullPointerException ex) {
			// incomplete ticket preview
			if (throwOnError) {
				throw ex;
			}
		}
		
		// Runs the expiry check immediately so a periods ticket whose current period has ended is
		// restored from its snapshot before first use.
		resetTicketIfNeeded();
	}
	
	/**
	 * Keeps whichever list has more entries, comparing entry counts, not summed counts; with
	 * remote 1 entry and local 2, the local list object itself is adopted, and a tie keeps this
	 * one.
	 */
	public void syncWithLocalPreview(PatternTicketPreview local) {
		if (local.validUsed != null) {
			int localCount = 0;
			if (this.validUsed != null) {
				localCount = validUsed.size();
			}
			
			if (localCount < local.validUsed.size()) {
				this.validUsed = local.validUsed;
			}
		}
	}
	
	@Override
	public long Create(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		
		long priceId = -1;
		
		if (price != null) {
			if (price.id == -1) {
				priceId = price.Create(db);
			}
			else {
				price.Update(db);
				priceId = price.id;
			}
		}
		
		cv.put(COLUMN_VALID_START, validstart);
		cv.put(COLUMN_VALID_END, validend);
		cv.put(COLUMN_REAL_LAST_ACTIVATION, this.realLastActivation);
		cv.put(COLUMN_IS_SHARED, isShared);
		cv.put(COLUMN_VALID_COUNT, validCount);
		cv.put(COLUMN_VALID_USED, ValidInterval.getBlob(validUsed));
		cv.put(COLUMN_FLAGS, flags);
		cv.put(COLUMN_REGION_ID, region);
		cv.put(COLUMN_SESSION, session);
		cv.put(COLUMN_ORDERNUMBER, ordernr);
		cv.put(COLUMN_VALID_TEXT, validtext);
		cv.put(COLUMN_DESC, desc);
		cv.put(COLUMN_PRICE_ID, priceId);
		cv.put(COLUMN_CTIME, (ctime <= 0) ? getTime() : ctime);
		cv.put(COLUMN_CLIENT_FLAGS, clientFlags);
		
		if (inactiveTicketPreview != null) {
			byte[] data = inactiveTicketPreview.getProtocolBufferOutput().toByteArray();
			cv.put(COLUMN_INACTIVE_TICKET_PREVIEW, data);
		}
		
		id = db.insert(TABLE_NAME, null, cv);
		return id;
	}
	
	@Override
	public int Update(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		
		long id = -1;
		
		cv.put(COLUMN_VALID_START, validstart);
		cv.put(COLUMN_VALID_END, validend);
		cv.put(COLUMN_REAL_LAST_ACTIVATION, this.realLastActivation);
		if (isShared) {
			cv.put(COLUMN_IS_SHARED, true);
		}
		cv.put(COLUMN_VALID_COUNT, validCount);
		cv.put(COLUMN_VALID_USED, ValidInterval.getBlob(validUsed));
		cv.put(COLUMN_FLAGS, flags);
		cv.put(COLUMN_REGION_ID, region);
		cv.put(COLUMN_SESSION, session);
		cv.put(COLUMN_ORDERNUMBER, ordernr);
		cv.put(COLUMN_VALID_TEXT, validtext);
		cv.put(COLUMN_DESC, desc);
		cv.put(COLUMN_CLIENT_FLAGS, clientFlags);
		cv.put(COLUMN_CTIME, ctime);
		
		if (inactiveTicketPreview != null) {
			byte[] data = inactiveTicketPreview.getProtocolBufferOutput().toByteArray();
			cv.put(COLUMN_INACTIVE_TICKET_PREVIEW, data);
		}
		
		if (price != null) {
			if (price.id == -1) {
				id = price.Create(db);
				cv.put(COLUMN_PRICE_ID, id);
			}
			else {
				price.Update(db);
			}
		}
		
		return db.update(TABLE_NAME, cv, "_id = ?", new String[] { Long.toString(this.id) });
	}
	
	/**
	 * The price row is looked up only when priceid is not -1; as in the stream constructor,
	 * resetTicketIfNeeded runs last because it depends on every field being loaded.
	 */
	public PatternTicketPreview(SQLiteDatabase db, Cursor cursor) {
		super(cursor);
		
		validstart = cursor.getLong(cursor.getColumnIndex(COLUMN_VALID_START));
		validend = cursor.getLong(cursor.getColumnIndex(COLUMN_VALID_END));
		this.realLastActivation = cursor.getLong(cursor.getColumnIndex(COLUMN_REAL_LAST_ACTIVATION));
		isShared = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_SHARED)) != 0;
		validCount = cursor.getInt(cursor.getColumnIndex(COLUMN_VALID_COUNT));
		validUsed = ValidInterval.getList(cursor.getBlob(cursor.getColumnIndex(COLUMN_VALID_USED)));
		region = cursor.getInt(cursor.getColumnIndex(COLUMN_REGION_ID));
		session = cursor.getString(cursor.getColumnIndex(COLUMN_SESSION));
		flags = cursor.getInt(cursor.getColumnIndex(COLUMN_FLAGS));
		ordernr = cursor.getString(cursor.getColumnIndex(COLUMN_ORDERNUMBER));
		validtext = cursor.getString(cursor.getColumnIndex(COLUMN_VALID_TEXT));
		desc = cursor.getString(cursor.getColumnIndex(COLUMN_DESC));
		clientFlags = cursor.getInt(cursor.getColumnIndex(COLUMN_CLIENT_FLAGS));
		
		byte[] data = cursor.getBlob(cursor.getColumnIndex(COLUMN_INACTIVE_TICKET_PREVIEW));
		if (data != null) {
			ProtocolBufferInput pi = new ProtocolBufferInput(data);
			inactiveTicketPreview = new InactivePatternTicketPreview(pi);
		}
		
		long priceid = cursor.getLong(cursor.getColumnIndex(COLUMN_PRICE_ID));
		this.ctime = cursor.getLong(cursor.getColumnIndex(COLUMN_CTIME));
		if (priceid != -1) {
			this.price = JourneyPrice.Find(db, priceid);
		}
		
		resetTicketIfNeeded();
	}
	
	@Override
	public int Delete(SQLiteDatabase db) {
		// The delete trigger also removes the referenced price row.
		return db.delete(TABLE_NAME, "_id = ?", new String[] { Long.toString(this.id) });
	}
	
	/**
	 * Returns null when no row has that id; the query is limited to one row and the cursor is
	 * closed even if construction throws.
	 */
	public static PatternTicketPreview Find(SQLiteDatabase db, long ticketid) {
		PatternTicketPreview ret = null;
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		Cursor cursor = qb.query(db, COLUMS, "_id = ?", new String[] { Long.toString(ticketid) }, null, null, null, "1");
		try {
			if (cursor.moveToNext()) {
				ret = new PatternTicketPreview(db, cursor);
			}
		}
		finally {
			cursor.close();
		}
		
		return ret;
	}
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder("Session: ");
		ret.append(session).append("\n").append("OrderNr: ");
		ret.append(ordernr).append("\n").append("ValidStart: ");
		ret.append(validstart).append("\n").append("ValidEnd: ");
		ret.append(validend).append("\n").append("ValidText: ");
		ret.append(validtext).append("\n").append("RealLastActivation: ");
		ret.append(this.realLastActivation).append("\n").append("Flags: ");
		ret.append(flags).append("\n").append("Desc: ");
		ret.append(desc).append("\n");
		
		return ret.toString();
	}
	
	/**
	 * Uses the same field numbers the stream constructor reads, so the output can be parsed back.
	 * session is always written, null strings are skipped, and field 58 is omitted when 0.
	 * isShared and clientFlags are not part of the message and must be supplied again on parse.
	 */
	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput po = new ProtocolBufferOutput();
		
		po.write(2, session);
		
		if (ordernr != null) {
			po.write(11, ordernr);
		}
		
		po.write(3, validstart);
		po.write(4, validend);
		po.write(26, realLastActivation);
		
		po.writeIfNotDefault(58, maxActivationLimit, 0L);
		po.write(49, validCount);
		if (validUsed != null) {
			for (ValidInterval vi : validUsed) {
				po.write(50, vi.getProtocolbufferOutput());
			}
		}
		
		if (validtext != null) {
			po.write(5, validtext);
		}
		po.write(6, flags);
		po.write(7, region);
		if (price != null) {
			po.write(8, price.getProtocolBufferOutput());
		}
		
		po.write(55, ctime);
		
		if (desc != null) {
			po.write(9, desc);
		}
		
		if (inactiveTicketPreview != null) {
			po.write(52, inactiveTicketPreview.getProtocolBufferOutput());
		}
		
		return po;
	}
	
	public String getIDText() {
		return "ID " + this.ordernr;
	}
	
	public String getIDTextSimplex() {
		return this.ordernr;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean ret = false;
		
		if (obj == this) {
			ret = true;
		}
		else if (obj instanceof PatternTicketPreview) {
			ret = ((PatternTicketPreview) obj).session.equals(session);
		}
		
		return ret;
	}
	
	public boolean isActiveTicket() {
		// Includes previews that become valid later; shouldBeCountedAsActiveTicket below leaves
		// those out.
		return isValid() || isIncomplete() || isValidInFuture();
	}
	
	public boolean shouldBeCountedAsActiveTicket() {
		return isValid() || isIncomplete();
	}
	
	private static final long DAY_IN_MILLIS = 86400000L;
	
	/**
	 * Valid means not expired, not credited and now within validstart..validend inclusive. A true
	 * result also sets CLIENT_FLAG_ACTIVATED, and the isExpired call may first restore fields from
	 * the snapshot.
	 */
	public boolean isValid() {
		boolean ret = false;
		
		if (!isExpired() && (flags & 2) == 0) {
			long curtime = XUtils.getTime();
			ret = (curtime >= validstart) && curtime <= validend;
			
			if (ret) {
				clientFlags |= CLIENT_FLAG_ACTIVATED;
			}
		}
		
		return ret;
	}
	
	public boolean isCredited() {
		return (flags & 2) != 0;
	}
	
	public boolean isActivated() {
		// Both bounds must be set above 0; a restored periods ticket usually falls back to
		// unactivated here.
		return this.validstart > 0 && this.validend > 0;
	}
	
	public boolean hasValidTime() {
		return this.validstart != -1 && this.validend != -1;
	}
	
	public boolean isExpired() {
		// Branch order matters. A periods ticket that still has periods left and is past validend
		// is restored from the snapshot and reported as not expired, for example with validCount 3
		// and one used. Otherwise bit 1 short-circuits to expired, an activated ticket past
		// validend gets bit 1 set, and an unactivated one past realLastActivation is expired.
		long curtime = XUtils.getTime();
		
		if (hasPeriodsLeft() && this.validstart > 0 && curtime > this.validend) {
			// the current period has ended but periods remain, restore the inactive state
			resetTicketPreview(inactiveTicketPreview);
			return false;
		}
		else if ((flags & 1) != 0) {
			if (isPeriodsTicket()) {
				resetPrice(inactiveTicketPreview);
			}
			return true;
		}
		else if (isActivated() && curtime > this.validend) {
			if (isPeriodsTicket()) {
				resetPrice(inactiveTicketPreview);
			}
			flags |= 1;
			return true;
		}
		else if (!isActivated() && curtime > this.realLastActivation) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * False for a null or empty list; otherwise compares the current time with the end of the last
	 * interval only.
	 */
	public boolean isLastPeriodExpired() {
		if (this.validUsed != null && this.validUsed.size() != 0) {
			return XUtils.getTime() > this.validUsed.get(this.validUsed.size() - 1).end;
		}
		
		return false;
	}
	
	/**
	 * Returns true only for a periods ticket that, after isExpired has had the chance to restore
	 * it, is unactivated with periods left, meaning it is ready for another activation;
	 * constructors ignore the result.
	 */
	public boolean resetTicketIfNeeded() {
		boolean ret = false;
		
		if (!isPeriodsTicket()) {
			ret = false;
		}
		else {
			isExpired();
			
			if (!isActivated() && hasPeriodsLeft()) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Checked in order: remaining intervals win first, then an activated ticket whose start is
	 * still ahead, then a ticket with validstart 0 that was never activated.
	 */
	public boolean isValidInFuture() {
		boolean ret = false;
		
		if (!isExpired() && ((this.flags & 2) == 0)) {
			if (hasValidIntervalsLeft()) {
				ret = true;
			}
			else if (this.isActivated()) {
				long curtime = XUtils.getTime();
				ret = curtime < validstart && curtime < this.validend;
			}
			else if (this.validstart == 0) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	public boolean hasValidIntervalsLeft() {
		return getValidIntervalsLeft() > 0;
	}
	
	/**
	 * Zero for single-period previews and once realLastActivation has passed (including when it is
	 * 0); otherwise validCount minus summed counts, e.g. 5 - 2 = 3. A negative difference still
	 * makes hasValidIntervalsLeft false.
	 */
	public int getValidIntervalsLeft() {
		int ret = 0;
		
		if (validCount == 1) {
			ret = 0;
		}
		else if (System.currentTimeMillis() > this.realLastActivation) {
			ret = 0;
		}
		else {
			ret = this.validCount - this.getValidIntervalsUsed();
		}
		
		return ret;
	}
	
	public int getValidIntervalsUsed() {
		int ret = 0;
		
		if (this.validUsed != null) {
			for (ValidInterval vi : this.validUsed) {
				ret += vi.count;
			}
		}
		
		return ret;
	}
	
	public boolean isCreditable(long datetime) {
		// A datetime of 0 is rejected outright, and a datetime earlier than now is not creditable.
		boolean ret = false;
		
		if (datetime != 0) {
			ret = datetime >= XUtils.getTime() && isCreditable();
		}
		
		return ret;
	}
	
	private boolean isCreditable() {
		// Creditable only when not expired, not credited, not marked activated on this client, and
		// either never activated or still valid in the future.
		return !isExpired() && ((this.flags & 2) == 0) && (this.clientFlags & CLIENT_FLAG_ACTIVATED) == 0 && (!isActivated() || isValidInFuture());
	}
	
	public boolean isIncomplete() {
		// desc is read near the end of the stream constructor, so a null desc marks a preview
		// whose parse stopped early.
		return desc == null;
	}
	
	public boolean isPeriodsTicket() {
		return this.validCount > 1;
	}
	
	public boolean hasPeriodsLeft() {
		// A null list means periods remain only for a periods ticket; otherwise summed counts must
		// stay below validCount, e.g. counts 1 + 1 against validCount 3 leave periods.
		boolean ret = true;
		
		if (validUsed == null && isPeriodsTicket()) {
			ret = true;
		}
		else if (validUsed == null) {
			ret = false;
		}
		else {
			ret = getValidUsedCount() < validCount;
		}
		
		return ret;
	}
	
	public int getNumberOfTicketsRemaining() {
		// validCount minus summed interval counts, e.g. 10 - 3 = 7.
		return this.validCount - this.getValidUsedCount();
	}
	
	public int getMaxActivationLimit() {
		// A limit below 1 falls back to validCount, e.g. limit 0 with validCount 5 gives 5.
		int activationLimit = this.maxActivationLimit;
		
		if (activationLimit < 1) {
			activationLimit = this.validCount;
		}
		
		return activationLimit;
	}
	
	public int getValidUsedExpiredCount() {
		// Counts only intervals whose end has already passed, summing their counts.
		int ret = 0;
		long currentTime = System.currentTimeMillis();
		
		if (validUsed != null) {
			for (ValidInterval vi : this.validUsed) {
				if (currentTime > vi.end) {
					ret += vi.count;
				}
			}
		}
		
		return ret;
	}
	
	public int getValidUsedCount() {
		int ret = 0;
		
		if (validUsed != null) {
			for (ValidInterval vi : this.validUsed) {
				ret += vi.count;
			}
		}
		
		return ret;
	}
	
	public int getValidInUseCount() {
		// Count of the last interval, the one treated as current; 0 when the list is null or
		// empty.
		int ret = 0;
		
		if (validUsed != null && validUsed.size() > 0) {
			ret = validUsed.get(validUsed.size() - 1).count;
		}
		
		return ret;
	}
	
	public static final String TICKETS_STORE = "pt";
	
	public void deleteFileCache() throws IOException {
		// Writes null under this preview's session key in the pt file cache.
		FileCache fileCache = new FileCache(TICKETS_STORE);
		fileCache.set(session, null);
	}
	
	public String getValidText() {
		return getValidText(validstart, validend, false, TimeZone.getDefault());
	}
	
	public static String getValidStartText(long time) {
		return getValidText(0, time, true, TimeZone.getDefault());
	}
	
	public static String getValidEndText(long time) {
		return getValidText(0L, time, true, TimeZone.getDefault());
	}
	
	public String getValidEndText() {
		return getValidText(validstart, validend, true, TimeZone.getDefault());
	}
	
	public String getValidTextRegionTimeZone(Region region) {
		return getValidText(this.validstart, this.validend, false, RegionTimeZone.getTimeZoneForRegion(region));
	}
	
	public String getValidEndText(Region region) {
		return getValidText(this.validstart, this.validend, true, RegionTimeZone.getTimeZoneForRegion(region));
	}
	
	public static String getValidText(long validstart, long validend, boolean validEndOnly, TimeZone tz) {
		// Start and end calendar fields are computed in tz and only used to pick the end format.
		// With the start shown, the end uses format 12 when both fall on the same date or the span
		// is under 20 hours; e.g. 22:00 to 06:00 the next day is 8 hours, so format 12. Otherwise,
		// including end-only, format 1420.
		StringBuilder text = new StringBuilder();
		int endy, endm, endd;
		int starty, startm, startd;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(tz);
		
		// from
		cal.setTimeInMillis(validstart);
		starty = cal.get(Calendar.YEAR);
		startm = cal.get(Calendar.MONTH) + 1;
		startd = cal.get(Calendar.DATE);
		
		// to
		cal.setTimeInMillis(validend);
		endy = cal.get(Calendar.YEAR);
		endm = cal.get(Calendar.MONTH) + 1;
		endd = cal.get(Calendar.DATE);
		
		// start date and time, unless only the end is wanted
		if (!validEndOnly) {
			text.append(StringUtils.dateToText(validstart, 1420, tz));
			text.append(" - ");
		}
		
		if (!validEndOnly && (starty == endy && startm == endm && startd == endd || (validend - validstart) < (20 * 60 * 60 * 1000))) {
			text.append(StringUtils.dateToText(validend, 12, tz));
		}
		else {
			// end only, or another day and at least 20 h => use date and time
			text.append(StringUtils.dateToText(validend, 1420, tz));
		}
		
		return text.toString();
	}
	
	public static String getValidTextDuration(Context ctx, long duration) {
		// Builds two-element label arrays for days, hours, minutes and joining words, then lets
		// StringUtils.validDurationToTextWithAnd choose among them for the given duration.
		String[] days = new String[] { ctx.getString(R.string.tr_16_807).toLowerCase(), ctx.getString(R.string.tr_16_807).toLowerCase() };
		String[] hours = new String[] { ctx.getString(R.string.tr_3_4).toLowerCase(), ctx.getString(R.string.tr_4_4).toLowerCase() };
		String[] minutes = new String[] { ctx.getString(R.string.tr_3_3).toLowerCase(), ctx.getString(R.string.tr_4_3).toLowerCase() };
		String[] both = new String[] { ctx.getString(R.string.tr_16_755), ctx.getString(R.string.tr_16_756) };
		
		return StringUtils.validDurationToTextWithAnd(duration, both, days, hours, minutes);
	}
	
	public String getValidTextDuration(Context ctx) {
		return getValidTextDuration(ctx, validend - validstart);
	}
	
	public String getValidPeriodsLeftText(Context ctx) {
		// Remaining periods are validCount minus summed counts; exactly 1 selects the tr_16_906
		// label and any other number selects tr_16_905.
		int periodsleft = validCount - getValidUsedCount();
		String text = String.format(ctx.getString(R.string.tr_16_904), periodsleft, (periodsleft == 1) ? ctx.getString(R.string.tr_16_906).toLowerCase() : ctx.getString(R.string.tr_16_905).toLowerCase());
		return text;
	}
	
	public static String getBeforeActivationValidText(Context ctx, long duration) {
		// Appends a full stop to the format string before filling in the duration text.
		return String.format(ctx.getString(R.string.tr_16_917) + ".", getValidTextDuration(ctx, duration));
	}
	
	public String getBeforeActivationValidText(Context ctx) {
		return getBeforeActivationValidText(ctx, validend - validstart);
	}
	
	public String getBeforeActivationValidTextWithValidPrefix(Context ctx) {
		return String.format(ctx.getString(R.string.tr_16_917), getValidTextDuration(ctx, validend));
	}
	
	public String getTicketMustBeActivatedBeforeText(Context ctx, TimeZone tz) {
		// Formats the activation deadline in the caller's time zone rather than the default one.
		return String.format(ctx.getString(R.string.tr_16_750), StringUtils.dateToText(this.realLastActivation, 1420, tz));
	}
	
	public String getPriceText() {
		// Returns "-" when there is no price.
		String ret = "-";
		
		if (price != null) {
			ret = price.price + " - " + price.typename;
		}
		
		return ret;
	}
	
	public String getExpiresSoonText(Context ctx) {
		// Two cases. An activated preview with realLastActivation 0 and a span over three days
		// reports days left, rounded up, only when 1 to 3; e.g. 50 hours left gives ceil(2.08) =
		// 3. An unactivated preview whose deadline is ahead and that is valid in the future
		// reports that deadline. Otherwise returns null.
		long currentTime = System.currentTimeMillis();
		
		if (isActivated() && this.realLastActivation == 0 && (this.validend - this.validstart) > (3 * DAY_IN_MILLIS) && this.validend > 0) {
			int activationDaysLeft = (int) Math.ceil((double) (this.validend - currentTime) / DAY_IN_MILLIS);
			if (activationDaysLeft <= 3 && activationDaysLeft > 0) {
				return String.format(ctx.getString(R.string.tr_16_924), activationDaysLeft, (activationDaysLeft == 1) ? ctx.getString(R.string.tr_3_5).toLowerCase() : ctx.getString(R.string.tr_4_5));
			}
		}
		else if (this.realLastActivation > currentTime && !isActivated() && isValidInFuture()) {
			String validTextDate = getValidText(0, this.realLastActivation, true, TimeZone.getDefault());
			return String.format(ctx.getString(R.string.tr_16_925), validTextDate);
		}
		
		return null;
	}
	
	public void resetTicketPreview(InactivePatternTicketPreview preview) {
		// Restores the period-specific fields from the snapshot but leaves validUsed and
		// validCount alone, so usage history survives; a null snapshot changes nothing.
		if (preview != null) {
			validstart = preview.validstart;
			validend = preview.validend;
			flags = preview.flags;
			validtext = preview.validtext;
			desc = preview.desc;
			price = preview.price;
			shouldSave = true;
		}
	}
	
	/**
	 * Restores only the text, description and price, keeping validstart, validend and flags as
	 * they are.
	 */
	private void resetPrice(InactivePatternTicketPreview preview) {
		if (preview != null) {
			validtext = preview.validtext;
			desc = preview.desc;
			price = preview.price;
			shouldSave = true;
		}
	}
	
	/**
	 * Does nothing unless a reset raised shouldSave; the mark is cleared after the sync call
	 * returns, so a throwing sync leaves it raised.
	 */
	public void saveIfNeeded(boolean publishOnlyIfUsedTicket) {
		if (shouldSave) {
			TicketActivity.syncAddOrUpdateTicket(this, publishOnlyIfUsedTicket);
			shouldSave = false;
		}
	}
}
