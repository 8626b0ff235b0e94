/*
 * Stores a saved timetable lookup, keyed by a serialized ResourceIdentifier (ridba), in an SQLite
 * table and converts it to protocol buffer form. Instances come from a ProtocolBufferInput, a
 * database cursor, or readOld's string format. Create and Update also write the linked stop-area
 * and TimeTablePreferences rows and keep their ids here. Rows are unique by a hash of the
 * identifier, each write stamps last-used so getReferences lists the newest first, and a delete
 * trigger removes the linked rows.
 */
package se.obvonia.android.mobitime.timetable.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class TimetableReference extends DBItem implements Serializable
{
	private static final long serialVersionUID = 7541512487512254L;

	public static final String ON_DELETE_TRIGGER_NAME = "delete_timetable_reference";
	public static final String TABLE_NAME = "timetablereferences";

	public static final String COLUMN_REGION = "region";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_STOPAREA_ID = "said";
	private static final String COLUMN_TIMETABLE_PREFERENSES_ID = "prefid";
	private static final String COLUMN_DIRNAME = "dirname";
	private static final String COLUMN_VALID_FROM_TEXT = "validfromtext";
	private static final String COLUMN_VALID_TO_TEXT = "validtotext";
	private static final String COLUMN_RIDBA = "ridba";
	private static final String COLUMN_RIDBA_HASH = "ridbahash";
	private static final String COLUMN_LAST_USED = "lastused";
	/**
	 * The UNIQUE hash column combined with CONFLICT_REPLACE makes saving an already stored
	 * identifier replace its row rather than fail.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( _id INTEGER PRIMARY KEY autoincrement, " + COLUMN_REGION + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_STOPAREA_ID + " INTEGER, " + COLUMN_TIMETABLE_PREFERENSES_ID + " INTEGER, " + COLUMN_DIRNAME
			+ " TEXT, " + COLUMN_VALID_FROM_TEXT + " TEXT, " + COLUMN_VALID_TO_TEXT + " TEXT, " + COLUMN_RIDBA + " BLOB, " + COLUMN_RIDBA_HASH + " INTEGER, " + COLUMN_LAST_USED + " INTEGER, UNIQUE (" + COLUMN_RIDBA_HASH + "));";
	/**
	 * Columns read back by the cursor constructor; the hash column is only used in queries.
	 */
	public static final String[] COLUMS = { "_id", COLUMN_REGION, COLUMN_NAME, COLUMN_STOPAREA_ID, COLUMN_TIMETABLE_PREFERENSES_ID, COLUMN_DIRNAME, COLUMN_VALID_FROM_TEXT, COLUMN_VALID_TO_TEXT, COLUMN_RIDBA, COLUMN_LAST_USED };
	/**
	 * After a row is deleted, this removes the preferences row and the layerpointsmultible row
	 * whose ids that row stored.
	 */
	public static final String TRIGGER_ON_DELETE_CREATE = "CREATE TRIGGER if not exists " + ON_DELETE_TRIGGER_NAME + "  AFTER DELETE  ON[" + TABLE_NAME + "]  for each row  BEGIN    delete from timetablepreferences   WHERE _id = old." + COLUMN_TIMETABLE_PREFERENSES_ID + ";    delete from layerpointsmultible   WHERE _id = old." + COLUMN_STOPAREA_ID + ";  END;";

	/**
	 * Field numbers for the protocol buffer form; getProtocolBufferOutput writes only name, rid,
	 * search stop area and region.
	 */
	public static final byte KEY_NAME = 1;
	public static final byte KEY_RID = 2;
	public static final byte KEY_DIRNAME = 3;
	public static final byte KEY_VALID_FROM = 4;
	public static final byte KEY_VALID_TO = 5;
	public static final byte KEY_VALID_FROM_TEXT = 6;
	public static final byte KEY_VALID_TO_TEXT = 7;
	public static final byte KEY_REGION = 8;
	public static final byte KEY_SEARCH_STOPAREA = 9;

	public int region;
	public String name;
	public byte[] ridba;
	public String dirname;
	public String validFromText;
	public String validToText;
	public LayerPoint searchStopArea;
	public TimeTablePreferences timeTablePreferences;

	/**
	 * Row id of the linked stop-area row, or -1 when none is stored.
	 */
	private long stopAreaId = -1;

	/**
	 * Decoded form of ridba, built lazily by getResourceIdentifier and not serialized, so a
	 * deserialized instance rebuilds it from ridba.
	 */
	private transient ResourceIdentifier rid;

	public TimetableReference()
	{
		timeTablePreferences = new TimeTablePreferences();
	}

	public TimetableReference(ProtocolBufferInput pbi)
	{
		name = pbi.getString(KEY_NAME);
		ridba = pbi.getByteArray(KEY_RID);
		ProtocolBufferInput regionPBI = pbi.getProtocolBufferInput(KEY_SEARCH_STOPAREA);
		if (regionPBI != null)
		{
			searchStopArea = new LayerPoint(regionPBI);
		}
		region = pbi.getInt32(KEY_REGION, -1);
		dirname = pbi.getString(KEY_DIRNAME);
		validFromText = pbi.getString(KEY_VALID_FROM_TEXT);
		validToText = pbi.getString(KEY_VALID_TO_TEXT);
		// Remote references start with default preferences, which get their own row on Create.
		timeTablePreferences = new TimeTablePreferences();
	}

	public TimetableReference(SQLiteDatabase db, Cursor cursor)
	{
		super(cursor);
		region = cursor.getInt(cursor.getColumnIndex(COLUMN_REGION));
		name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
		stopAreaId = cursor.getLong(cursor.getColumnIndex(COLUMN_STOPAREA_ID));
		dirname = cursor.getString(cursor.getColumnIndex(COLUMN_DIRNAME));
		validFromText = cursor.getString(cursor.getColumnIndex(COLUMN_VALID_FROM_TEXT));
		validToText = cursor.getString(cursor.getColumnIndex(COLUMN_VALID_TO_TEXT));
		ridba = cursor.getBlob(cursor.getColumnIndex(COLUMN_RIDBA));
		long timetablePrefrencesId = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMETABLE_PREFERENSES_ID));
		// An id of -1 means no linked row; otherwise the stop area and the preferences are loaded
		// through the same database handle.
		if (stopAreaId != -1)
		{
			searchStopArea = LayerPoint.FindFromMulti(db, stopAreaId);
		}
		if (timetablePrefrencesId != -1)
		{
			timeTablePreferences = TimeTablePreferences.Find(db, timetablePrefrencesId);
		}
		else
		{
			timeTablePreferences = new TimeTablePreferences();
		}
	}

	public static List<TimetableReference> getReferences(MobiTimeDBOpenHelper dbOperner)
	{
		// Loads every stored reference, most recently used first; entries that are not
		// TimetableReference instances are dropped by the loop below.
		List<DBItem> trs = dbOperner.FindAll(TABLE_NAME, null, null, null, COLUMN_LAST_USED + " DESC", new MobiTimeDBOpenHelper.IDBFactory()
		{
			@Override
			public DBItem Construct(SQLiteDatabase db, Cursor cursor)
			{
				return new TimetableReference(db, cursor);
			}

			@Override
			public String[] getColums()
			{
				return COLUMS;
			}
		});
		List<TimetableReference> timetableReferences = new ArrayList<TimetableReference>();
		for (DBItem trf : trs)
		{
			if (trf instanceof TimetableReference)
			{
				timetableReferences.add((TimetableReference) trf);
			}
		}
		return timetableReferences;
	}

	public static TimetableReference Find(MobiTimeDBOpenHelper dbOpener, ResourceIdentifier rid)
	{
		// Matches on the hash column rather than the blob, using the same hashCode that Create
		// stores; a null rid searches for hash 0.
		return (TimetableReference) dbOpener.Find(TABLE_NAME, COLUMN_RIDBA_HASH + " = ?", new String[] { Integer.toString(getRidbaHashCode(rid)) }, new MobiTimeDBOpenHelper.IDBFactory()
		{
			@Override
			public DBItem Construct(SQLiteDatabase db, Cursor cursor)
			{
				return new TimetableReference(db, cursor);
			}

			@Override
			public String[] getColums()
			{
				return COLUMS;
			}
		});
	}

	@Override
	public long Create(SQLiteDatabase db)
	{
		ContentValues val = new ContentValues();

		// The stop-area and preferences rows are inserted first so their new ids can be stored in
		// this row.
		if (searchStopArea != null)
		{
			stopAreaId = searchStopArea.Create(db);
		}
		long timeTablePreferencesId = timeTablePreferences.Create(db);
		val.put(COLUMN_REGION, region);
		val.put(COLUMN_NAME, name);
		val.put(COLUMN_STOPAREA_ID, stopAreaId);
		val.put(COLUMN_TIMETABLE_PREFERENSES_ID, timeTablePreferencesId);
		val.put(COLUMN_DIRNAME, dirname);
		val.put(COLUMN_VALID_FROM_TEXT, validFromText);
		val.put(COLUMN_VALID_TO_TEXT, validToText);
		val.put(COLUMN_RIDBA, ridba);
		val.put(COLUMN_RIDBA_HASH, getRidbaHashCode());
		val.put(COLUMN_LAST_USED, getTime());
		// With REPLACE, a row having the same identifier hash is removed and this one is inserted;
		// id holds the new row id, or -1 if the insert fails.
		id = db.insertWithOnConflict(TABLE_NAME, null, val, SQLiteDatabase.CONFLICT_REPLACE);
		return id;
	}

	@Override
	public int Update(SQLiteDatabase db)
	{
		// A stop-area row that was linked before is deleted and the link cleared, so the current
		// searchStopArea is then written as a new row.
		if (stopAreaId != -1)
		{
			LayerPoint previouseLayerPoint = LayerPoint.FindFromMulti(db, stopAreaId);
			if (previouseLayerPoint != null)
			{
				previouseLayerPoint.Delete(db);
				stopAreaId = -1;
			}
		}
		if (searchStopArea != null)
		{
			// Creates the row when the stop area was never stored or its old link was just
			// removed; otherwise updates it in place.
			if (searchStopArea.id == -1 || stopAreaId == -1)
			{
				stopAreaId = searchStopArea.Create(db);
			}
			else
			{
				searchStopArea.Update(db);
			}
		}
		timeTablePreferences.Update(db);
		ContentValues val = new ContentValues();
		val.put(COLUMN_REGION, region);
		val.put(COLUMN_NAME, name);
		val.put(COLUMN_STOPAREA_ID, stopAreaId);
		val.put(COLUMN_DIRNAME, dirname);
		val.put(COLUMN_VALID_FROM_TEXT, validFromText);
		val.put(COLUMN_VALID_TO_TEXT, validToText);
		val.put(COLUMN_RIDBA, ridba);
		val.put(COLUMN_RIDBA_HASH, getRidbaHashCode());
		val.put(COLUMN_LAST_USED, getTime());
		// Matches by _id; REPLACE lets this row take a hash already held by another row, and that
		// other row is removed.
		return db.updateWithOnConflict(TABLE_NAME, val, "_id = ?", new String[] { Long.toString(id) }, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public int Delete(SQLiteDatabase db)
	{
		return db.delete(TABLE_NAME, "_id = ?", new String[] { Long.toString(id) });
	}

	public synchronized void setResourceIdentifier(ResourceIdentifier identifier)
	{
		rid = identifier;
		// Keeps ridba in step with rid so the stored blob and hash reflect the new identifier.
		ridba = rid.getByteArrayOutput().toByteArray();
	}

	public int getRidbaHashCode()
	{
		return getRidbaHashCode(ridba);
	}

	public static int getRidbaHashCode(byte[] ridba)
	{
		int hash = 0;
		if (ridba != null)
		{
			// Decodes the blob and hashes the identifier, so the blob and object overloads agree;
			// null gives 0.
			hash = getRidbaHashCode(ResourceIdentifier.getIdentifier(new ByteArrayInput(ridba)));
		}
		return hash;
	}

	public static int getRidbaHashCode(ResourceIdentifier rid)
	{
		int hash = 0;
		if (rid != null)
		{
			hash = rid.hashCode();
		}
		return hash;
	}

	/**
	 * Reads seven strings in order. The first is skipped, and the next two are joined with a space
	 * into name, so "A" and "B" give "A B". This sets rid while leaving ridba as it was, and a
	 * non-numeric region makes Integer.parseInt throw NumberFormatException.
	 */
	public void readOld(ByteArrayInput bai)
	{
		String ridType = bai.readString();
		String stopArea = bai.readString();
		String siteName = bai.readString();
		name = stopArea + " " + siteName;
		validFromText = bai.readString();
		validToText = bai.readString();
		rid = ResourceIdentifier.getIdentifier(-1, 1, bai.readString());
		String regionStr = bai.readString();
		region = Integer.parseInt(regionStr);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj instanceof TimetableReference)
		{
			TimetableReference reference = (TimetableReference) obj;
			// When rid is decoded, the identifiers are compared; otherwise the raw bytes are
			// compared, and if both are null the result is false.
			if (rid != null)
			{
				return reference.getResourceIdentifier().equals(rid);
			}
			if (ridba != null)
			{
				return XUtils.equals(reference.ridba, ridba);
			}
		}
		return false;
	}

	public synchronized ResourceIdentifier getResourceIdentifier()
	{
		// Decodes ridba on first use and caches the result; it shares the object lock with
		// setResourceIdentifier.
		if (rid == null)
		{
			rid = ResourceIdentifier.getIdentifier(new ByteArrayInput(ridba));
		}
		return rid;
	}

	public String getValidText()
	{
		return validFromText + " - " + validToText;
	}

	@Override
	public String toString()
	{
		return "name=" + name + " dirname=" + dirname + " region=" + region + " rid=" + rid + " " + getValidText();
	}

	public ProtocolBufferOutput getProtocolBufferOutput()
	{
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		if (name != null)
		{
			pbo.write(KEY_NAME, name);
		}
		pbo.write(KEY_RID, getResourceIdentifier().getByteArrayOutput());
		if (searchStopArea != null)
		{
			pbo.write(KEY_SEARCH_STOPAREA, searchStopArea.getProtocolBufferOutput());
		}
		pbo.write(KEY_REGION, region);
		return pbo;
	}
}
