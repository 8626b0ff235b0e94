/*
 * Holds one named map point with integer coordinates c1/c2, a region, a type string, a coordinate
 * type, a distance and a last-used time. It can be built from a positional byte stream, a tagged
 * protocol-buffer stream or a database cursor, and written back to either stream form or to one of
 * two tables. In the single table, (region, layerpointId) is unique and inserts replace on
 * conflict, and rows are updated by that pair; in the multi table, rows are inserted plainly and
 * updated by _ID. The byte-stream reader converts RT90 input to WGS84 microdegrees, and
 * readLayerPoint swaps points matching GPS for that shared instance. getLocation lazily caches a
 * LatLng from c1/c2, which serves clustering and GeoPoint drawing.
 */
package se.obvonia.android.mobitime.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.gps.CoordinateSystem;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class LayerPoint extends DBItem implements Serializable, ClusterItem
{
	/**
	 * Shared sentinel; getLayerPoint returns this exact instance for any point whose layerpointId
	 * and type match it, so callers can test for it by identity.
	 */
	public static final LayerPoint GPS = new GPSLayerPoint();
	
	private static final long serialVersionUID = 787106154981149069L;
	public static final String TABLE_NAME_MULTI = "layerpointsmultible";
	public static final String TABLE_NAME_SINGLE = "layerpointssingle";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_REGION_ID = "regionid";
	public static final String COLUMN_C1 = "c1";
	public static final String COLUMN_C2 = "c2";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_COORD_TYPE = "coordtype";
	public static final String COLUMN_DISTANCE = "distance";
	public static final String COLUMN_LASTUSED = "lastused";
	public static final String COLUMN_LAYERPOINT_ID = "layerpointid";
	
	/**
	 * Projection for every query here; the cursor constructor looks columns up by name, so a new
	 * column must be added here, in both CREATE statements, Create and Update.
	 */
	public static final String[] COLUMS = {BaseColumns._ID, COLUMN_NAME, COLUMN_REGION_ID, COLUMN_C1, COLUMN_C2, COLUMN_TYPE, COLUMN_COORD_TYPE, COLUMN_DISTANCE, COLUMN_LASTUSED, COLUMN_LAYERPOINT_ID};
	
	/**
	 * The UNIQUE pair together with CONFLICT_REPLACE in Create means saving the same
	 * region/layerpointId again deletes the old row and inserts a new one with a new _ID.
	 */
	public static final String TABLE_CREATE_SINGLE = 
			"CREATE TABLE " + TABLE_NAME_SINGLE + " ( "
				+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
				+ COLUMN_NAME + " TEXT, "
				+ COLUMN_REGION_ID + " INTEGER, "
				+ COLUMN_C1 + " INTEGER, "
				+ COLUMN_C2 + " INTEGER, "
				+ COLUMN_TYPE + " TEXT, "
				+ COLUMN_COORD_TYPE + " INTEGER, "
				+ COLUMN_DISTANCE + " INTEGER, "
				+ COLUMN_LASTUSED + " INTEGER, "
				+ COLUMN_LAYERPOINT_ID + " TEXT, "		
				+ "UNIQUE ("+COLUMN_REGION_ID+","+COLUMN_LAYERPOINT_ID+")"
			+ ");";
	
	/**
	 * No unique constraint, so the same point can be stored any number of times and rows are told
	 * apart only by _ID.
	 */
	public static final String TABLE_CREATE_MULTI = 
			"CREATE TABLE " + TABLE_NAME_MULTI + " ( "
				+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
				+ COLUMN_NAME + " TEXT, "
				+ COLUMN_REGION_ID + " INTEGER, "
				+ COLUMN_C1 + " INTEGER, "
				+ COLUMN_C2 + " INTEGER, "
				+ COLUMN_TYPE + " TEXT, "
				+ COLUMN_COORD_TYPE + " INTEGER, "
				+ COLUMN_DISTANCE + " INTEGER, "
				+ COLUMN_LASTUSED + " INTEGER, "
				+ COLUMN_LAYERPOINT_ID + " TEXT );";

	/**
	 * Field tags shared by the ProtocolBufferInput constructor and getProtocolBufferOutput; a tag
	 * changed on one side stops the other from finding the field.
	 */
	public static final byte KEY_C1 = (byte)1;
	public static final byte KEY_C2 = (byte)2;
	public static final byte KEY_ID = (byte)3;
	public static final byte KEY_NAME = (byte)4;
	public static final byte KEY_REGION = (byte)5;
	public static final byte KEY_TYPE = (byte)6;
	public static final byte KEY_COORDINATE_TYPE = (byte)7;
	
	public static final int LPTYPE_STOPSIGN = 0;
	public static final int LPTYPE_JOURNEY = 1;
	public static final int LPTYPE_TIMETABLE = 2;

	/**
	 * The code below uses the literal -1 for the same "no region" meaning, both as a query filter
	 * and as a missing-field default.
	 */
	public static final int REGION_ALL = -1;

	public static final String POINT_TYPE_PN = "PN";
	public static final String TYPE_RT90_MAP = "RT90.MAP";
	public static final String TYPE_WGS84_MAP = "WGS84.MAP";
	public static final String TYPE_AID = "AID";
	public static final String TYPE_SAID = "SAID";
	public static final String TYPE_WGS84_ADDRESS = "WGS84.ADDRESS";
	public static final String TYPE_WGS84_POI = "WGS84.POI";
	public static final String TYPE_POIID = "POIID";
	public static final String TYPE_WGS84 = "WGS84";
	public static final String TYPE_AUTO = "AUTO";

	public static final byte COORDINATE_TYPE_RT90 = 0;
	public static final byte COORDINATE_TYPE_WGS84 = 1;

	public long lastUsed;
	public String name;
	public String layerpointId;
	public String type;
	/**
	 * After the byte-stream constructor these are always WGS84 microdegrees; getLocation divides
	 * both by 1e6 whatever coordType says.
	 */
	public int c1, c2;
	public int coordType;
	public int distance;
	public int region;
	/**
	 * Transient cache built on first getLocation call and never refreshed, so c1 or c2 changed
	 * after that call are not reflected; after deserialization it is null and gets rebuilt.
	 */
	private transient LatLng location;
	
	/**
	 * Region -1 returns rows of every region; rows come from the single table, most recently used
	 * first, and anything the factory returns that is not a LayerPoint is dropped.
	 */
	public static List<LayerPoint> getLayerPoints(MobiTimeDBOpenHelper helper, final int region)
	{
		final String where;
		String[] argumets;
		if (region != -1)
		{
			where = COLUMN_REGION_ID +" = ?";
			argumets = new String[]{Integer.toString(region)};
		}
		else
		{
			where = null;
			argumets = null;
		}
		
		List<DBItem> items = helper.FindAll(TABLE_NAME_SINGLE, where, argumets, null, COLUMN_LASTUSED + " DESC" , new MobiTimeDBOpenHelper.IDBFactory() {
			
			@Override
			public String[] getColums() {
				return COLUMS;
			}
			
			@Override
			public DBItem Construct(SQLiteDatabase db, Cursor c) {
				return new LayerPoint(db, c);
			}
		});
		List<LayerPoint> layerPoints = new ArrayList<LayerPoint>();
		for(DBItem item: items)
			if (item instanceof LayerPoint)
				layerPoints.add((LayerPoint) item);

		return layerPoints;
	}
	
	public LayerPoint()
	{
		this.region = -1;
		this.type = TYPE_AUTO;
	}
	
	public LayerPoint(long id, int region, int c1, int c2, int distance, int coordType, String layerpointId, String name, String type, long lastUsed)
	{
		this.type = TYPE_AUTO;
		this.region = region;
		this.id = id;
		this.c1 = c1;
		this.c2 = c2;
		this.distance = distance;
		this.coordType = coordType;
		this.layerpointId = layerpointId;
		this.name = name;
		this.type = type;
		this.lastUsed = lastUsed;
	}
	
	/**
	 * The cached LatLng reference is shared with the source rather than rebuilt; LatLng is
	 * immutable, so this is harmless.
	 */
	public LayerPoint(LayerPoint other)
	{
		this.region = -1;
		this.type = TYPE_AUTO;
		this.c1 = other.c1;
		this.c2 = other.c2;
		this.location = other.location;
		this.layerpointId = other.layerpointId;
		this.name = other.name;
		this.region = other.region;
		this.type = other.type;
		this.distance = other.distance;
		this.coordType = other.coordType;
		this.lastUsed = other.lastUsed;
		this.id = other.id;
	}
	
	/**
	 * Fields after name are optional and read only while bytes remain: a record ending after name
	 * keeps region -1, type AUTO and the coordType argument.
	 */
	protected LayerPoint(ByteArrayInput is, byte coordType)
	{
		this.region = -1;
		this.type = TYPE_AUTO;
		c1 = is.readS32();
		c2 = is.readS32();
		layerpointId = is.readString();
		name = is.readString();
		if (is.remaining() > 0)
		{
			region = is.readUPacked();
			if (is.remaining() > 0)
			{
				type = is.readString();
				if (is.remaining() > 0)
					coordType = (byte) is.readS8();
			}
		}
		
		// RT90 input is converted so that every point built here ends up WGS84; c1 takes index 1
		// and c2 index 0 of the converted pair, rounded to microdegrees.
		if (coordType == COORDINATE_TYPE_RT90)
		{
			double[] latlon = CoordinateSystem.toLatLongFromRT90(new double[] {c1, c2, 30});
			c1 = (int) Math.round(latlon[1]*1e6);
			c2 = (int) Math.round(latlon[0]*1e6);
			coordType = COORDINATE_TYPE_WGS84;
		}
		
		this.coordType = coordType;
	}

	/**
	 * Missing region defaults to -1 and missing coordinate type to WGS84, and no RT90 conversion
	 * is done here; neither stream format carries distance or lastUsed.
	 */
	public LayerPoint(ProtocolBufferInput is)
	{
		this.region = -1;
		this.type = TYPE_AUTO;
		c1 = is.getFixedInt32(KEY_C1);
		c2 = is.getFixedInt32(KEY_C2);
		layerpointId = is.getString(KEY_ID);
		name = is.getString(KEY_NAME);
		region = is.getInt32(KEY_REGION, -1);
		type = is.getString(KEY_TYPE);	
		coordType = (byte) is.getInt32(KEY_COORDINATE_TYPE, (int) COORDINATE_TYPE_WGS84);		
	}
	
	/**
	 * The cursor must include every column read here, as it does when queried with COLUMS; id
	 * comes from the superclass constructor.
	 */
	public LayerPoint(SQLiteDatabase db, Cursor c)
	{
		super(c);
		this.region = -1;
		this.type = TYPE_AUTO;
		name = c.getString(c.getColumnIndex(COLUMN_NAME));
		c1 = c.getInt(c.getColumnIndex(COLUMN_C1));
		c2 = c.getInt(c.getColumnIndex(COLUMN_C2));
		layerpointId = c.getString(c.getColumnIndex(COLUMN_LAYERPOINT_ID));
		region = c.getInt(c.getColumnIndex(COLUMN_REGION_ID));
		type = c.getString(c.getColumnIndex(COLUMN_TYPE));
		coordType = c.getInt(c.getColumnIndex(COLUMN_COORD_TYPE));
		distance = c.getInt(c.getColumnIndex(COLUMN_DISTANCE));
		lastUsed = c.getLong(c.getColumnIndex(COLUMN_LASTUSED));
		name = toString();
	}

	
	/**
	 * Reads at most one row by _ID and returns null when none exists; the cursor is closed even if
	 * construction throws.
	 */
	private static LayerPoint Find(SQLiteDatabase db, long id, String table)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);

		String[] selectionArgs = new String[] { Long.toString(id) };

		Cursor cursor = queryBuilder.query(db, COLUMS, BaseColumns._ID + " = ?", selectionArgs, null, null, null, "1");
		try {
			if (cursor.moveToNext()) {
				return new LayerPoint(db, cursor);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Always reads the single table, newest lastUsed first; limit is passed straight into the SQL
	 * LIMIT clause, and null means no limit.
	 */
	public static List<LayerPoint> FindAll(SQLiteDatabase db, int region, String limit) {
		final String table = TABLE_NAME_SINGLE;
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(table);
		
		List<LayerPoint> layerPoints = new ArrayList<LayerPoint>();
		
		final String where;
		String[] argumets;
		if (region != -1)
		{
			where = COLUMN_REGION_ID +" = ?";
			argumets = new String[]{Integer.toString(region)};
		}
		else
		{
			where = null;
			argumets = null;
		}

		Cursor cursor = queryBuilder.query(db, COLUMS, where, argumets, null, null, COLUMN_LASTUSED + " DESC", limit);
		try {
			while(cursor.moveToNext()) {
				layerPoints.add(new LayerPoint(db, cursor));
			}
		} finally {
			cursor.close();
		}
		
		return layerPoints;
	}
	
	public static LayerPoint FindFromMulti(SQLiteDatabase db, long id)
	{
	  return Find(db, id, TABLE_NAME_MULTI);
	}

	public static LayerPoint FindFromSingle(SQLiteDatabase db, long id)
	{
	  return Find(db, id, TABLE_NAME_SINGLE);
	}
	
	@Override
	public long CreateSingleTable(SQLiteDatabase db)
	{
		return Create(db, true);
	}
	
	@Override
	public long Create(SQLiteDatabase db)
	{
		return Create(db, false);
	}
	
	/**
	 * lastUsed is stamped before the insert, and id takes the insert result, which is -1 when
	 * insertWithOnConflict fails.
	 */
	private long Create(SQLiteDatabase db, boolean single)
	{
		ContentValues values = new ContentValues();
		final String table = single ? TABLE_NAME_SINGLE : TABLE_NAME_MULTI;
		final int insertMode = single ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_NONE;
		
		lastUsed = getTime();
		
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_REGION_ID, region);
		values.put(COLUMN_C1, c1);
		values.put(COLUMN_C2, c2);
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_COORD_TYPE, coordType);
		values.put(COLUMN_DISTANCE, distance);
		values.put(COLUMN_LASTUSED, lastUsed);
		values.put(COLUMN_LAYERPOINT_ID, layerpointId);
		id = db.insertWithOnConflict(table, null, values, insertMode);
		return id;
	}
	
	/**
	 * Matches by region and layerpointId rather than _ID, which fits the single table's unique
	 * pair; returns the number of rows changed.
	 */
	public int UpdateSingleTable(SQLiteDatabase db)
	{
		return Update(db,TABLE_NAME_SINGLE, COLUMN_REGION_ID +" = ? AND "+COLUMN_LAYERPOINT_ID+" = ?", new String[]{Integer.toString(region), layerpointId});
	}

	
	/**
	 * Every save also refreshes lastUsed, so an updated point moves to the front of the lastUsed
	 * DESC listings.
	 */
	private int Update(SQLiteDatabase db, String table, String where, String[] whereArgs)
	{
		ContentValues values = new ContentValues();
		lastUsed = getTime();
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_REGION_ID, region);
		values.put(COLUMN_C1, c1);
		values.put(COLUMN_C2, c2);
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_COORD_TYPE, coordType);
		values.put(COLUMN_DISTANCE, distance);
		values.put(COLUMN_LASTUSED, lastUsed);
		values.put(COLUMN_LAYERPOINT_ID, layerpointId);
		return db.update(table, values, where, whereArgs);
	}
	
	@Override public int Update(SQLiteDatabase db) 
	{
		// The multi table has no natural key, so its rows can only be matched by _ID.
		return Update(db,TABLE_NAME_MULTI, BaseColumns._ID + " = ?", new String[]{Long.toString(id)});
	}
	
	@Override public int DeleteSingleTable(SQLiteDatabase db)
	{
		return Delete(db,TABLE_NAME_SINGLE);
	}
	
	@Override public int Delete(SQLiteDatabase db)
	{
		return Delete(db,TABLE_NAME_MULTI);
	}
	
	/**
	 * Deletes by the in-memory id, so after a replacing insert into the single table the id from
	 * that insert must be the one held here.
	 */
	private int Delete(SQLiteDatabase db, String table)
	{
		return db.delete(table, BaseColumns._ID + " = ?", new String[]{Long.toString(id)});
	}
	
	public static LayerPoint readLayerPoint(ByteArrayInput is)
	{
		// Default coordinate type 0 is RT90, so unless the stream carries a coordinate type the
		// values are converted from RT90.
		return readLayerPoint(is, (byte)0);
	}

	public static LayerPoint readLayerPoint(ByteArrayInput is, byte coordType)
	{
		return getLayerPoint(new LayerPoint(is, coordType));
	}

	/**
	 * Returns lp unchanged unless both its layerpointId and type equal those of GPS.
	 */
	public static LayerPoint getLayerPoint(LayerPoint lp)
	{
		if (GPS.layerpointId.equals(lp.layerpointId) && GPS.type.equals(lp.type))
			return GPS;

		return lp;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public Long getId() {
		return this.id;
	}
	
	/**
	 * Two points are equal when region, layerpointId and name match and their types pass
	 * isTypeEquals; distance, coordinates and lastUsed are ignored.
	 */
	@Override
	public boolean equals(Object o) 
	{
		if (this == o)
			return true;
		
		if (o instanceof LayerPoint)
		{
			LayerPoint that = (LayerPoint)o;
			return this.region == that.region &&
					isTypeEquals(this.type, that.type) &&
					XUtils.equals(this.layerpointId, that.layerpointId) &&
					XUtils.equals(this.name, that.name);
		}
		
		return false;
	}
	
	/**
	 * Uses only layerpointId, which every equal pair shares, so it stays consistent with equals.
	 */
	@Override
	public int hashCode() {
		return layerpointId != null?layerpointId.hashCode():0;
	}
	
	/**
	 * AUTO matches SAID in either order, for example AUTO with SAID gives true, while AUTO with
	 * AID gives false.
	 */
	public static boolean isTypeEquals(String lhs, String rhs) 
	{
		if (XUtils.equals(lhs, rhs))
			return true;
		else if (TYPE_AUTO.equals(lhs))
			return TYPE_SAID.equals(rhs);
		else if (TYPE_AUTO.equals(rhs))
			return TYPE_SAID.equals(lhs);

		return false;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Synchronized like getLocation so the lazy cache is built by one thread at a time.
	 */
	public synchronized GeoPoint getLocationGeoPoint()
	{
		LatLng latLng = getLocation();
		return new GeoPoint(latLng.latitude, latLng.longitude);
	}
	
	public synchronized LatLng getLocation()
	{
		if (location == null)
		{
			// c1 becomes latitude and c2 longitude, for example c1 59329300 gives 59.3293.
			location = new LatLng(c1/1e6, c2/1e6);
		}
		return location;
	}
	
	/**
	 * Writes every field in the order the byte-stream constructor reads them, optional ones
	 * included; distance, lastUsed and id are not written.
	 */
	public ByteArrayOutput getByteArrayOutput()
	{
		ByteArrayOutput os = new ByteArrayOutput();
		os.writeS32(c1);
		os.writeS32(c2);
		os.writeString(layerpointId);
		os.writeString(name);
		os.writeUPacked(region);
		os.writeString(type);
		os.writeS8((byte) coordType);
		return os;
	}
	
	/**
	 * Null strings and region -1 are left out; the reader restores a missing region as -1.
	 */
	public ProtocolBufferOutput getProtocolBufferOutput()
	{
		ProtocolBufferOutput os = new ProtocolBufferOutput();
		os.writeFixed(KEY_C1, c1);
		os.writeFixed(KEY_C2, c2);
		if (layerpointId != null)
			os.write(KEY_ID, layerpointId);
		if (name != null)
			os.write(KEY_NAME, name);
		if (region != -1)
			os.write(KEY_REGION, region);
		if (type != null)
			os.write(KEY_TYPE, type);
		os.write(KEY_COORDINATE_TYPE, coordType);
		return os;
	}

	/**
	 * ClusterItem position for the map clustering library, taken from the same cache.
	 */
	@Override
	public LatLng getPosition() {
		return getLocation();
	}
}
