/*
 * Represents a journey price that can be stored as a row in the journeyprices SQLite table, read
 * from and written to a protocol buffer message, and Java-serialized. Find and the cursor
 * constructor read rows, and Create, Update and Delete write them. Only the columns listed in
 * COLUMS persist, so buy_status, period, transfer_time and the valid end fields exist only on
 * objects built from a message. The amount is kept in hundredths of the currency unit; the static
 * helpers format it, and transfer_time in seconds drives the validity-duration texts.
 */
package se.obvonia.android.mobitime.journey.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.Serializable;

import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.BuyStatus;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.util.Interval;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;

/**
 * The id used by Create, Update and Delete is a field inherited from DBItem.
 */
public class JourneyPrice extends DBItem implements Serializable
{
	private static final long serialVersionUID = -3200697451291819294L;

	public static final String TABLE_NAME = "journeyprices";

	public final static String COLUMN_TYPENAME   = "typename";
	public final static String COLUMN_PRICE      = "price";
	public final static String COLUMN_TYPE       = "type";
	public final static String COLUMN_DESCRIPTION= "description";
	public final static String COLUMN_CODE       = "code";
	public final static String COLUMN_CODESTATUS = "codestatus";
	public final static String COLUMN_AMOUNT     = "amount";
	public final static String COLUMN_CURRENCY   = "currency";
	public final static String COLUMN_ABBR_NAME  = "abbrname";
	public final static String COLUMN_IMAGE_PATH = "imagepath";
	public final static String COLUMN_CONTAINS_COUNT = "containscount";

	/**
	 * contains_count defaults to 1 in the table, matching the default the protocol buffer
	 * constructor applies.
	 */
	public final static String TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " ( " +
					"_id"           + " INTEGER PRIMARY KEY autoincrement," +
					COLUMN_TYPENAME + " TEXT, " +
					COLUMN_PRICE    + " TEXT, " +
					COLUMN_TYPE     + " TEXT, " +
					COLUMN_DESCRIPTION+" TEXT, "+
					COLUMN_CODE        + " TEXT, "+
					COLUMN_CODESTATUS  + " INTEGER, "+
					COLUMN_AMOUNT      + " INTEGER, "+
					COLUMN_CURRENCY    + " TEXT, " +
					COLUMN_ABBR_NAME   + " TEXT, " + 
					COLUMN_IMAGE_PATH  + " TEXT, "+
					COLUMN_CONTAINS_COUNT + " INTEGER DEFAULT 1" +
					");";

	/**
	 * Find uses this projection, so the cursor constructor can resolve every column by name.
	 */
	public static final String [] COLUMS =
		{
		"_id", COLUMN_TYPENAME, COLUMN_PRICE, COLUMN_TYPE, COLUMN_DESCRIPTION, COLUMN_CODE, COLUMN_CODESTATUS, COLUMN_AMOUNT, COLUMN_CURRENCY, COLUMN_ABBR_NAME, COLUMN_IMAGE_PATH, COLUMN_CONTAINS_COUNT
		};

	/**
	 * codeStatus is stored and copied, but nothing in this class interprets these values.
	 */
	public final static int CODE_STATUS_TIME_AFTER = -1;
	public final static int CODE_STATUS_NONE       = 0;
	public final static int CODE_STATUS_COMPLEX    = 1;

	public final static byte KEY_CONTAINS_COUNT = 20;	

	/**
	 * Hundredths of the currency unit, as amountToSEK shows by dividing by 100; 2550 means 25.50.
	 */
	public  long amount;
	public String typename;
	public String price;
	public String currency;
	public String type;
	public String description;
	public String code;
	public int codeStatus;
	public String abbr_name;
	public String imagePath;
	public int contains_count;
	
	/**
	 * This field and the ones down to valid_end_datetime are filled only from a protocol buffer
	 * message. Create and Update do not store them, so objects loaded through Find leave them at
	 * their defaults.
	 */
	public  BuyStatus 		 buy_status;
	
	public  Interval period;
	
	/**
	 * Seconds, read from KEY_TRANSFERE_TIME, and the source of every validity-time text below.
	 */
	public int transfer_time;
	public int valid_end_time;
	
	public long valid_end_datetime;
	
	
	/**
	 * Field numbers of the message; the ProtocolBufferInput constructor and
	 * getProtocolBufferOutput must use the same key for each field.
	 */
	public final static byte KEY_TYPE_NAME    = 0x01;
	public final static byte KEY_TYPE         = 0x02;
	public final static byte KEY_AMOUNT       = 0x03;
	public final static byte KEY_PRICE_TEXT   = 0x04;
	public final static byte KEY_CURRENCY     = 0x05;
	public final static byte KEY_CODE         = 0x06;
	public final static byte KEY_CODE_IS_AREA = 0x07;
	public final static byte KEY_CODE_AREA_COUNT = 0x08;
	public final static byte KEY_ANIMATION_CODE  = 0x09;
	public final static byte KEY_TYPE_IN_BARCODE = 0x0A;
	public final static byte KEY_SHORT_NAME      = 0x0B;
	public final static byte KEY_COUNTY          = 0x0C;
	public final static byte KEY_VAT_AMOUNT      = 0x0D;
	public final static byte KEY_BUY_STATUS      = 0x0E;
	public final static byte KEY_ABBR_NAME       = 0x0F;
	public final static byte KEY_STATS_NAME      = 0x10;
	
	public final static byte KEY_TRANSFERE_TIME  = 0x21;         // seconds
	public final static byte KEY_VALID_END_TIME  = 0x22;
	public final static byte KEY_VALID_END_DATETIME = 0x23;
	
	public final static byte KEY_PERIOD          = 0x24;
	
	public final static byte KEY_AREA_FULL_NAME  = 0x25;
	
	public final static byte KEY_ZONE_NAME   = 0x26;
	public final static byte KEY_ZONE_ID     = 0x27;
	
	public final static byte KEY_CLIENT_VERSION = 0x28;
	public final static byte KEY_PERIOD_IS_DATE = 0x29;
	
	public final static byte KEY_TYPE_DESCRIPTION = 0x15;
	public final static byte KEY_IMAGE_PATH       = (byte) 0x7E;
	
	public final static byte BYTE_MAX = 127;
	
	
	/**
	 * Converts transfer_time to milliseconds for PatternTicketPreview, so 5400 seconds becomes
	 * 5400000 ms. It returns null when the time is zero or negative.
	 */
	public String getValidTimeOnlyTextWithAnd(Context ctx)
	{
		long seconds = getValidTimeSeconds();
		
		long msTime = seconds * 1000;
		
		if ( msTime > 0 )
			return PatternTicketPreview.getValidTextDuration(ctx, msTime);
		
		return null;
	}
	
	/**
	 * Splits the seconds into whole days, hours and minutes, drops leftover seconds, omits zero
	 * parts and joins the rest with spaces. Example: 93780 s gives 1563 minutes, then 26 hours and
	 * 3 minutes, then 1 day and 2 hours, so the result is "1 <day> 2 <hours> 3 <minutes>".
	 * Anything under 60 seconds yields an empty string.
	 */
	public String getValidTimeOnlyText(Context ctx)
	{
		long seconds = getValidTimeSeconds();
		
		long minutes = seconds / 60;
		long hours   = minutes/ 60;
		minutes      -= (hours * 60);
		
		long days    = hours / 24;
		
		hours        -= (days * 24);
		
		StringBuilder buf = new StringBuilder();
		
		if ( days > 0 )
		{
			buf.append(days).append(" ");
			
			// Values above 1 take the plural resource and 1 takes the singular.
			if ( days > 1 ) // days
				buf.append(ctx.getString(R.string.tr_16_807).toLowerCase());
			else
		        buf.append(ctx.getString(R.string.tr_3_5).toLowerCase()); // dag
		}
		
		if ( hours > 0 )
		{
			if ( days > 0 )
				buf.append(" ");
			
			buf.append(hours).append(" ");
			
			if ( hours > 1 )
				buf.append(ctx.getString(R.string.tr_4_4).toLowerCase()); // timmar
			else
				buf.append(ctx.getString(R.string.tr_3_4).toLowerCase()); // timme
		}
		
		if ( minutes > 0 )
		{
			if (days > 0  || hours > 0 ) // Minutes
	    		buf.append(" ");
			
			buf.append(minutes).append(" ");
			
			if ( minutes > 1)
				buf.append(ctx.getString(R.string.tr_4_3).toLowerCase());
            else				
		        buf.append(ctx.getString(R.string.tr_3_3).toLowerCase());
		}
		
		return buf.toString();
	}
	
	  
	/**
	 * rest holds whole minutes and mins whole hours; the remainders then give the displayed
	 * minutes and hours. Example: 90060 s gives rest 1501 and mins 25, hence 1 day, 1 hour and 1
	 * minute. The method returns null when transfer_time is under 60 seconds.
	 */
	private String daysHoursMinutesText(Context ctx)
	{
		int rest     = (this.transfer_time / 60);
		  
		int mins     = rest / 60;
		int days     = mins/24;

		int minutes  = rest%60;
		int hours    = mins%24;
		
		boolean hasMinutes = minutes != 0;
		boolean hasHours   = hours   != 0;
		boolean hasDays    = days   != 0;
		
		// All three strings are built even for zero parts, and a count of 0 or 1 takes the
		// singular form. The has flags then decide which strings are used.
		String daysStr = days > 1 ? String.format("%d %s", days, ctx.getString(R.string.tr_4_5).toLowerCase()) :  String.format("%d %s", days, ctx.getString(R.string.tr_3_5).toLowerCase());
		String hoursStr= hours > 1 ? String.format("%d %s", hours, ctx.getString(R.string.tr_4_4).toLowerCase()) : String.format("%d %s", hours, ctx.getString(R.string.tr_3_4 ).toLowerCase()); 
		String minStr  = minutes > 1 ? String.format("%d %s", minutes, ctx.getString(R.string.tr_4_3).toLowerCase()) : String.format("%d %s", minutes, ctx.getString(R.string.tr_3_3 ).toLowerCase());

		String tmpStr = null;
		
		// Starts with the largest non-zero unit alone. The later ifs overwrite it when several
		// parts are present, and the last matching check wins.
		if ( hasDays )
		{
			tmpStr = daysStr;
		}
		else if ( hasHours )
		{
			tmpStr = hoursStr;
		}
		else if ( hasMinutes )
		{	
			tmpStr = minStr;
		}
  		
		
		if ( hasDays && hasHours )
			tmpStr = String.format("%s %s %s", daysStr, ctx.getString(R.string.tr_34_3).toLowerCase(), hoursStr);
		
		if ( hasDays && hasMinutes )
			tmpStr = String.format("%s %s %s", daysStr, ctx.getString(R.string.tr_34_3).toLowerCase(), minStr);
		
		if ( hasHours && hasMinutes )
			tmpStr = String.format("%s %s %s", hoursStr, ctx.getString(R.string.tr_34_3).toLowerCase(), minStr);
		
		// With all three parts present, this replaces any two-part text with the form "D, H <and>
		// M".
		if ( hasDays && hasHours && hasMinutes )
			tmpStr = String.format("%s%s %s %s %s", daysStr, ",", hoursStr, ctx.getString(R.string.tr_34_3).toLowerCase(), minStr);
		
		return tmpStr;
	}
	
	public String getValidTimeText(Context ctx)
	{
		String txt = "";
		
		// The duration text fills the single placeholder of the tr_34_17 format string.
		txt += String.format(ctx.getString(R.string.tr_34_17), daysHoursMinutesText(ctx));
		return txt;
	}
	
	public long getValidTimeSeconds()
	{
		return this.transfer_time;
	}
	
	/**
	 * Fetches at most one row by id and returns null when none matches. The finally closes the
	 * cursor even if the constructor throws.
	 */
	public static JourneyPrice Find(SQLiteDatabase db, long id)
	{
		SQLiteQueryBuilder bld = new SQLiteQueryBuilder();
		bld.setTables(JourneyPrice.TABLE_NAME);

		Cursor cursor = bld.query(db, JourneyPrice.COLUMS, "_id = ?", new String[]{ Long.toString(id)}, null, null, null, "1");

		try
		{
			if ( cursor.moveToNext() )
				return new JourneyPrice(db, cursor);
		}
		finally
		{
			cursor.close();
		}	

		return null;
	}

	/**
	 * Inserts only the COLUMS fields and stores the new row id in id. SQLiteDatabase.insert
	 * returns -1 on failure, and id then holds -1.
	 */
	@Override
	public long Create(SQLiteDatabase db)
	{
		ContentValues vals = new ContentValues();
		vals.put(JourneyPrice.COLUMN_TYPENAME, this.typename);
		vals.put(JourneyPrice.COLUMN_PRICE, this.price);
		vals.put(JourneyPrice.COLUMN_TYPE,  this.type);
		vals.put(JourneyPrice.COLUMN_DESCRIPTION, this.description);
		vals.put(JourneyPrice.COLUMN_CODE,        this.code);
		vals.put(JourneyPrice.COLUMN_CODESTATUS,  codeStatus);
		vals.put(JourneyPrice.COLUMN_AMOUNT, this.amount);
		vals.put(JourneyPrice.COLUMN_CURRENCY, this.currency);
		vals.put(JourneyPrice.COLUMN_ABBR_NAME, this.abbr_name);
		vals.put(JourneyPrice.COLUMN_IMAGE_PATH, this.imagePath);
		vals.put(JourneyPrice.COLUMN_CONTAINS_COUNT, this.contains_count);

		id = db.insert(JourneyPrice.TABLE_NAME, null, vals);
		return id;

	}

	/**
	 * Writes the same columns as Create to the row with this.id and returns the number of rows
	 * changed. Keep this list in step with Create and the cursor constructor.
	 */
	@Override
	public int Update(SQLiteDatabase db)
	{
		ContentValues vals = new ContentValues();
		vals.put(JourneyPrice.COLUMN_TYPENAME, this.typename);
		vals.put(JourneyPrice.COLUMN_PRICE, this.price);
		vals.put(JourneyPrice.COLUMN_TYPE,  this.type);
		vals.put(JourneyPrice.COLUMN_DESCRIPTION, this.description);
		vals.put(JourneyPrice.COLUMN_CODE,        this.code);
		vals.put(JourneyPrice.COLUMN_CODESTATUS,  codeStatus);
		vals.put(JourneyPrice.COLUMN_AMOUNT, this.amount);
		vals.put(JourneyPrice.COLUMN_CURRENCY, this.currency);
		vals.put(JourneyPrice.COLUMN_ABBR_NAME, this.abbr_name);
		vals.put(JourneyPrice.COLUMN_IMAGE_PATH, this.imagePath);
		vals.put(JourneyPrice.COLUMN_CONTAINS_COUNT, this.contains_count);
		
		return db.update(JourneyPrice.TABLE_NAME, vals, "_id = ?", new String[]{Long.toString(this.id)});
	}

	/**
	 * Returns the number of rows removed, which is 0 when no row has this id.
	 */
	@Override
	public int Delete(SQLiteDatabase db)
	{
		return db.delete(JourneyPrice.TABLE_NAME, "_id = ?", new String[]{Long.toString(this.id)});
	}


	/**
	 * Constructor for JourneyPrice
	 * 
	 * @param db
	 * @param cursor
	 */
	public JourneyPrice (SQLiteDatabase db, Cursor cursor)
	{
		super(cursor);
		// getColumnIndex returns -1 for a column missing from the projection, so the cursor must
		// carry every name in COLUMS, as Find's query does.
		this.typename  = cursor.getString(cursor.getColumnIndex(JourneyPrice.COLUMN_TYPENAME));
		this.price     = cursor.getString(cursor.getColumnIndex(JourneyPrice.COLUMN_PRICE));
		this.type      = cursor.getString(cursor.getColumnIndex(JourneyPrice.COLUMN_TYPE));
		this.description=cursor.getString(cursor.getColumnIndex(JourneyPrice.COLUMN_DESCRIPTION));
		this.code      = cursor.getString(cursor.getColumnIndex(JourneyPrice.COLUMN_CODE));
		this.codeStatus= cursor.getInt(cursor.getColumnIndex(JourneyPrice.COLUMN_CODESTATUS));
		this.amount    = cursor.getLong(cursor.getColumnIndex(JourneyPrice.COLUMN_AMOUNT));
		this.currency  = cursor.getString(cursor.getColumnIndex(JourneyPrice.COLUMN_CURRENCY));
		this.abbr_name = cursor.getString(cursor.getColumnIndex(JourneyPrice.COLUMN_ABBR_NAME));
		this.imagePath = cursor.getString(cursor.getColumnIndex(JourneyPrice.COLUMN_IMAGE_PATH));
		this.contains_count = cursor.getInt(cursor.getColumnIndex(JourneyPrice.COLUMN_CONTAINS_COUNT));
	}

	/**
	 * imagePath stays null and contains_count stays 0 here, unlike the default of 1 used by the
	 * table and the message reader.
	 */
	public JourneyPrice(String typename, String price, String type, String description, String code, int codeStatus, long amount, String currency, String abbr_name)
	{
		this.typename    = typename;
		this.price       = price;
		this.type        = type;
		this.description = description;
		this.code        = code;
		this.codeStatus  = codeStatus;
		this.amount      = amount;
		this.currency    = currency;
		this.abbr_name   = abbr_name;
	}

	public JourneyPrice() 
	{
	}

	public JourneyPrice (ProtocolBufferInput pbi)
	{
		this.typename   = pbi.getString(KEY_TYPE_NAME);
		this.type       = pbi.getString(KEY_TYPE);
		this.price      = pbi.getString(KEY_PRICE_TEXT);
		// Missing fields fall back to currency SEK, amount 0 and contains_count 1.
		this.currency   = pbi.getString(KEY_CURRENCY, "SEK");
		this.amount     = pbi.getInt64(KEY_AMOUNT, 0L);
		this.contains_count = pbi.getInt32(KEY_CONTAINS_COUNT, 1);
		
		// The fallback price text depends on amount and currency, so both must be read before this
		// point.
		if ( this.price == null )
			this.price = amountToText(amount) + " " + currency; 

		this.code       = pbi.getString(KEY_CODE);
		this.abbr_name  = pbi.getString(KEY_ABBR_NAME);

		ProtocolBufferInput bsInput = pbi.getProtocolBufferInput(KEY_BUY_STATUS);

		if ( bsInput != null )
			this.buy_status = new BuyStatus(bsInput);

		bsInput = pbi.getProtocolBufferInput(KEY_PERIOD);

		if ( bsInput != null )
			period = new Interval(bsInput);

		// Missing time fields become 0, which makes the validity texts empty or null.
		this.transfer_time   = pbi.getInt32(KEY_TRANSFERE_TIME, 0);
		this.valid_end_time  = pbi.getInt32(KEY_VALID_END_TIME, 0);
		this.valid_end_datetime = pbi.getInt64(KEY_VALID_END_DATETIME, 0L);

		this.imagePath = pbi.getString(KEY_IMAGE_PATH);
		
		this.description = pbi.getString(KEY_TYPE_DESCRIPTION, null);
	}

	// ----------------------------------------------------
	// Protocol buffer handling.
	// ----------------------------------------------------
	public ProtocolBufferOutput getProtocolBufferOutput()
	{
		// Numeric fields are always written, even when zero, while strings and nested messages are
		// written only when non-null, so the reader's defaults fill in what is left out.
		// codeStatus is not part of the message.
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		pbo.writeIfNotNull(KEY_TYPE_NAME, this.typename);
		pbo.writeIfNotNull(KEY_TYPE, this.type);
		pbo.writeIfNotNull(KEY_PRICE_TEXT, this.price);
		pbo.writeIfNotNull(KEY_CODE, this.code);
		pbo.write(KEY_AMOUNT, this.amount);
		pbo.writeIfNotNull(KEY_CURRENCY, this.currency);
		pbo.write(KEY_CONTAINS_COUNT, this.contains_count);
		
		pbo.writeIfNotNull(KEY_ABBR_NAME, this.abbr_name);

		if ( this.buy_status != null)
			pbo.write(KEY_BUY_STATUS, this.buy_status.getProtocolBufferOutput());

		if ( this.period != null )
			pbo.write(KEY_PERIOD, this.period.getProtocolBufferOutput());

		pbo.write(KEY_TRANSFERE_TIME, this.transfer_time);
		pbo.write(KEY_VALID_END_TIME, this.valid_end_time);
		pbo.write(KEY_VALID_END_DATETIME, this.valid_end_datetime);
		
		pbo.writeIfNotNull(KEY_IMAGE_PATH, this.imagePath);
		pbo.writeIfNotNull(KEY_TYPE_DESCRIPTION, this.description);
		
		return pbo;
	}   

	/**
	 * Uses a precision of 2, matching amounts kept in hundredths; StringUtils does the formatting.
	 */
	public static String amountToText(long amount)
	{
		return amountToText(amount, 2);
	}

	public static String amountToText(long amount, int precision)
	{
		return StringUtils.toString(amount, precision);
	}

	/**
	 * With decimals, it splits the amount into whole units and hundredths and drops a zero
	 * fraction: 2550 gives "25.50", 2500 gives "25" and 5 gives "0.05". Without decimals it falls
	 * back to amountToText.
	 */
	public static String amountToSEK(long amount, boolean useDecimals)
	{
		if ( useDecimals )
		{
			long kr = amount / 100;
			long re = amount % 100;

			if ( re > 0 )
				return String.format("%s.%02d", Long.toString(kr), re);
			else
				return Long.toString(kr);
		}
		else
		{
			return amountToText(amount);
		}
	}

	@Override
	public String toString()
	{
		// Uses the stored price text, not the amount.
		return typename + " " + price;
	}

	/**
	 * Formats the amount multiplied by maxCount.
	 */
	public String toString(int maxCount)
	{
		return typename + " " + this.toPriceAmount(maxCount);
	}

	public String toStringInverse()
	{
		return this.toStringInverse(1, false);
	}

	public String toStringInverse(int count)
	{
		return this.toStringInverse(count, false);
	}

	/**
	 * Puts the amount first, then currency and typename. Example: amount 2500, count 2 and
	 * decimals give "50 SEK <typename>" when currency is SEK.
	 */
	public String toStringInverse(int count, boolean useDecimals)
	{
		return amountToSEK(this.amount * count, useDecimals) + " " + this.currency + " " + this.typename;
	}

	public String toPriceAmount()
	{
		return this.toPriceAmount(1);
	}

	public String toPriceAmount(int count)
	{
		return this.toPriceAmount(count, false);
	}

	/**
	 * Falls back to SEK when currency is null. Example: amount 1250, count 3 and decimals give
	 * 3750, formatted as "37.50 SEK".
	 */
	public String toPriceAmount(int count, boolean useDecimals)
	{
		String currency = this.currency;

		if ( currency == null ) currency = "SEK";

		return amountToSEK(this.amount * count, useDecimals) + " " + currency;
	}
}
