/*
 * A web link holds an address, label, icon path, external flag and region id, and can be read from
 * and written to protocol-buffer messages or stored as a row in the weblinks SQLite table. The
 * protocol-buffer form carries no region, so constructors that read it either leave region at -1
 * or take it as an argument. FindAll loads each row of one region through the cursor constructor.
 * Create inserts the row and keeps the new row id, and Update and Delete find the row by that id.
 */
package se.obvonia.android.mobitime.internalweblink.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class WebLink extends DBItem implements Serializable {
	public static final int KEY_URL = 1;
	public static final int KEY_LABEL = 2;
	public static final int KEY_ICON_PATH = 3;
	public static final int KEY_EXTERNAL = 4;

	public String url;
	public String label;
	public String iconPath;
	public boolean external;
	/**
	 * -1 marks a link that is not tied to a region.
	 */
	public int region = -1;

	public WebLink(ProtocolBufferInput pbi) {
		url = pbi.getString(KEY_URL);
		label = pbi.getString(KEY_LABEL);
		iconPath = pbi.getString(KEY_ICON_PATH);
		external = pbi.getBoolean(KEY_EXTERNAL, false);
	}

	public WebLink(int region, ProtocolBufferInput pbi) {
		url = pbi.getString(KEY_URL);
		label = pbi.getString(KEY_LABEL);
		iconPath = pbi.getString(KEY_ICON_PATH);
		external = pbi.getBoolean(KEY_EXTERNAL, false);

		this.region = region;
	}

	/**
	 * Null strings are skipped while the external flag is always written; region is not part of
	 * the message.
	 */
	public ProtocolBufferOutput getProtocolBufferOutput() {
		ProtocolBufferOutput pbo = new ProtocolBufferOutput();
		pbo.writeIfNotNull(KEY_URL, url);
		pbo.writeIfNotNull(KEY_LABEL, label);
		pbo.writeIfNotNull(KEY_ICON_PATH, iconPath);
		pbo.write(KEY_EXTERNAL, external);
		return pbo;
	}

	// java.lang.Object members
	// ----------------------------------------------------------------------------------

	@Override
	public int hashCode() {
		return (this.region + this.url + this.label + this.iconPath + this.external).hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == this) return true;

		if (obj instanceof WebLink) {
			WebLink Current = (WebLink) obj;
			if (!XUtils.equals(this.url, Current.url)) return false;
			if (!XUtils.equals(this.label, Current.label)) return false;
			if (!XUtils.equals(this.iconPath, Current.iconPath)) return false;
			if (this.external != Current.external) return false;
		} else return false;
		return true;
	}

	// ** **************************************************
	// DBItem
	// **************************************************

	public static final String TABLE_NAME = "weblinks";

	public static final String COLUMN_REGION_ID = "regionid";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_LABEL = "features";
	public static final String COLUMN_ICON_PATH = "featuresVehicleMap";
	public static final String COLUMN_EXTERNAL = "flags";

	/**
	 * Projection used by FindAll; the cursor constructor looks up each column by name, so any
	 * column it reads must be listed here.
	 */
	public static final String[] COLUMS = new String[]{
			_ID,
			COLUMN_URL,
			COLUMN_REGION_ID,
			COLUMN_LABEL,
			COLUMN_ICON_PATH,
			COLUMN_EXTERNAL
	};
	/**
	 * Label, icon path and external flag live in the columns features, featuresVehicleMap and
	 * flags, and the flag is stored as an INTEGER.
	 */
	public static final String TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " ( " +
					_ID + " INTEGER PRIMARY KEY autoincrement," +
					COLUMN_REGION_ID + " INTEGER, " +
					COLUMN_URL + " TEXT, " +
					COLUMN_LABEL + " TEXT, " +
					COLUMN_ICON_PATH + " TEXT, " +
					COLUMN_EXTERNAL + " INTEGER );";

	public WebLink(String label, String url, boolean ext) {
		this.external = ext;
		this.url = url;
		this.label = label;
	}

	public WebLink(int regionID, String lurl, String llabel, String liconPath, boolean lexternal) {
		region = regionID;
		url = lurl;
		label = llabel;
		iconPath = liconPath;
		external = lexternal;
	}

	public static List<WebLink> FindAll(SQLiteDatabase db, int regionID) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(TABLE_NAME);

		List<WebLink> Current = new ArrayList<>();

		// The region id is bound as a string argument, so region 7 gives the selection "regionid =
		// ?" with the argument "7".
		Cursor builder = queryBuilder.query(db, COLUMS, COLUMN_REGION_ID + " = ?", new String[]{Integer.toString(regionID)}, null, null, null, null);
		try {
			while (builder.moveToNext()) {
				Current.add(new WebLink(db, builder));
			}
		} finally {
			// Closing in finally releases the cursor even when building a row throws.
			builder.close();
		}
		return Current;
	}

	public WebLink(SQLiteDatabase db, Cursor cursor) {
		super(cursor);
		this.region = cursor.getInt(cursor.getColumnIndex(COLUMN_REGION_ID));
		this.url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
		this.label = cursor.getString(cursor.getColumnIndex(COLUMN_LABEL));
		this.iconPath = cursor.getString(cursor.getColumnIndex(COLUMN_ICON_PATH));
		// Any non-zero stored value reads back as true.
		this.external = cursor.getInt(cursor.getColumnIndex(COLUMN_EXTERNAL)) != 0;
	}

	public long Create(SQLiteDatabase db) {

		ContentValues values = new ContentValues();

		// DBItem adds its own values to the same ContentValues before the row columns are put.
		super.Create(values);

		values.put(COLUMN_REGION_ID, region);
		values.put(COLUMN_URL, url);
		values.put(COLUMN_LABEL, label);
		values.put(COLUMN_ICON_PATH, iconPath);
		values.put(COLUMN_EXTERNAL, external);

		// db.insert returns -1 on failure, so id becomes -1 and a later Update writes nothing.
		this.id = db.insert(TABLE_NAME, null, values);
		return this.id;
	}

	public int Update(SQLiteDatabase db) {
		int nUpdated = 0;
		// A link whose id is -1, such as one that was never inserted, is not written and 0 is
		// returned.
		if (id != -1) {
			ContentValues values = new ContentValues();

			values.put(COLUMN_REGION_ID, region);
			values.put(COLUMN_URL, url);
			values.put(COLUMN_LABEL, label);
			values.put(COLUMN_ICON_PATH, iconPath);
			values.put(COLUMN_EXTERNAL, external);

			nUpdated = db.update(TABLE_NAME, values, _ID + " = ?", new String[]{Long.toString(id)});
		}
		return nUpdated;
	}

	public int Delete(SQLiteDatabase db) {
		// The id is not checked first; when no row has that id, 0 is returned.
		return db.delete(TABLE_NAME, _ID + " = ?", new String[]{Long.toString(id)});
	}
}
