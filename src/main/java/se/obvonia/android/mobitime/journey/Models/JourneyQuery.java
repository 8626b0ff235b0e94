/*
 * Models a saved or submitted journey search between two LayerPoint endpoints in one region, with
 * optional date, time and time type. The same query can be written to a ByteArrayOutput and read
 * back with the ByteArrayInput constructor, or read from an older string-only format with readOld.
 * It can be turned into URL query parameters with getQuery and rebuilt from those parameters with
 * createFromQueryStrings. It is also stored in the journeyqueries table. Create first stores both
 * endpoints and records their row ids in fromid and toid. The cursor constructor and getQueries
 * then load the endpoints back by those ids, most recently used first.
 */
package se.obvonia.android.mobitime.journey.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class JourneyQuery
    extends DBItem
    implements Serializable
{
  /**
   * Fixed so that serialized instances stay readable as long as the class layout is compatible.
   */
  private static final long serialVersionUID = 957247146378905317L;

  public LayerPoint from;
  public LayerPoint to;
  public int regionId;
  public String date;
  public String time;
  /**
   * Holds TIME_TYPE_ARR, TIME_TYPE_DEP or null; getQuery only sends it when it is not null.
   */
  public String timeType;

  public static final String TIME_TYPE_ARR = "ARR";
  public static final String TIME_TYPE_DEP = "DEP";

  public static final String TABLE_NAME = "journeyqueries";

  public static final String COLUMN_REGION_ID = "regionid";
  public static final String COLUMN_FROM_ID = "fromid";
  public static final String COLUMN_TO_ID = "toid";
  public static final String COLUMN_LASTUSED = "lastused";
  /**
   * Not listed in COLUMS, so the key is written by Create but never read back into an instance.
   */
  public static final String COLUMN_KEY = "key";

  public long lastUsed;

  /**
   * Projection used by getQueries; the cursor constructor reads every column here except _id,
   * which the DBItem constructor handles.
   */
  public static final String[] COLUMS = new String[]
  {
      BaseColumns._ID,
      COLUMN_REGION_ID,
      COLUMN_FROM_ID,
      COLUMN_TO_ID,
      COLUMN_LASTUSED
  };

  /**
   * SQL to create the tabel
   */
  //@formatter:off
  public static final String TABLE_CREATE = 
      "CREATE TABLE " + TABLE_NAME + " ( " + 
      BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement," +
      COLUMN_REGION_ID + " INTEGER, " + 
      COLUMN_FROM_ID + " INTEGER, " + 
      COLUMN_TO_ID + " INTEGER, " + 
      COLUMN_LASTUSED + " INTEGER, " + 
      COLUMN_KEY + " TEXT, " + 
      "UNIQUE (" + COLUMN_REGION_ID + ", " + COLUMN_KEY + "));";
  //@formatter:on
  public static final String ON_DELETE_TRIGGER_NAME = "delete_jq_layerpoints";
  //@formatter:off
  public static final String TRIGGER_ON_DELETE_CREATE =
      "CREATE TRIGGER if not exists " + ON_DELETE_TRIGGER_NAME + " " +
      " AFTER DELETE " +
      " ON[" + TABLE_NAME + "] " + 
      " for each row " +
      " BEGIN " +
      "   delete from layerpointsmultible" +
      "   WHERE _id IN (old." + COLUMN_FROM_ID + "," + "old." + COLUMN_TO_ID +
      ");" +
      "  END;";
  //@formatter:on

  /**
   * Create a JourneyQuery from a database link
   * 
   * @param db the database to read from
   * @param curser the curser to read
   */
  public JourneyQuery(SQLiteDatabase db, Cursor curser)
  {
    // A stored id of -1 means Create had no endpoint to save, so that endpoint is left null here.
    super(curser);
    regionId = curser.getInt(curser.getColumnIndex(COLUMN_REGION_ID));
    long fromId = curser.getLong(curser.getColumnIndex(COLUMN_FROM_ID));
    long toId = curser.getLong(curser.getColumnIndex(COLUMN_TO_ID));
    lastUsed = curser.getLong(curser.getColumnIndex(COLUMN_LASTUSED));
    if(fromId != -1)
      from = LayerPoint.FindFromMulti(db, fromId);
    if(toId != -1)
      to = LayerPoint.FindFromMulti(db, toId);
  }

  /**
   * Creat an empty JourneyQuery
   */
  public JourneyQuery()
  {
    // -1 marks that no region has been chosen yet; every other field keeps its Java default.
    regionId = -1;
  }

  /**
   * Copies the id, so the copy refers to the same database row. The from and to LayerPoint objects
   * are shared rather than duplicated, and lastUsed is not copied.
   */
  public JourneyQuery(JourneyQuery jq)
  {
    this.from = jq.from;
    this.to = jq.to;
    this.regionId = jq.regionId;
    this.date = jq.date;
    this.time = jq.time;
    this.timeType = jq.timeType;
    this.id = jq.id;
  }

  /**
   * The field order must match getByteArrayOutput: from, an unused middle block, to, region, date,
   * time and time type. Both endpoints have their region overwritten with the query's region.
   */
  public JourneyQuery(ByteArrayInput bai)
  {
    this.from = LayerPoint.readLayerPoint(bai.readPCountedByteArrayInput());
    // Reads and discards the middle block that getByteArrayOutput writes as null, which keeps the
    // stream aligned for the to endpoint.
    bai.readPCountedByteArrayInput();
    this.to = LayerPoint.readLayerPoint(bai.readPCountedByteArrayInput());
    regionId = bai.readUPacked();
    this.from.region = regionId;
    this.to.region = regionId;
    date = bai.readString();
    time = bai.readString();
    timeType = bai.readString();
  }

  /**
   * Reads a JourneyQuery stored in the old format
   * 
   * @param bai the input to read from
   */
  @SuppressWarnings("deprecation")
  public void readOld(ByteArrayInput bai)
  {
    from = new LayerPoint();
    from.layerpointId = bai.readString();
    from.name = bai.readString();
    to = new LayerPoint();
    to.layerpointId = bai.readString();
    to.name = bai.readString();
    // The old format stores the region as a decimal string, so a non-numeric value throws
    // NumberFormatException here.
    regionId = Integer.parseInt(bai.readString());
    from.region = regionId;
    to.region = regionId;

    // Older records may end after the region, or after the time fields; each optional group is
    // read only if bytes remain, and the missing fields stay null.
    if(bai.remaining() > 0)
    {
      date = bai.readString();
      time = bai.readString();
      timeType = bai.readString();
      if(bai.remaining() > 0)
      {
        from.type = bai.readString();
        to.type = bai.readString();
      }
    }
    // The partly filled endpoints are replaced by whatever LayerPoint.getLayerPoint returns for
    // them.
    from = LayerPoint.getLayerPoint(from);
    to = LayerPoint.getLayerPoint(to);
  }

  /**
   * This is the inverse of the ByteArrayInput constructor, so any change to the field order here
   * must be made there as well.
   */
  public ByteArrayOutput getByteArrayOutput()
  {
    ByteArrayOutput bao = new ByteArrayOutput();
    bao.writePCountedByteArrayOutput(from.getByteArrayOutput());
    bao.writePCountedByteArrayOutput((ByteArrayOutput) null);
    bao.writePCountedByteArrayOutput(to.getByteArrayOutput());
    bao.writeUPacked(regionId);
    bao.writeString(date);
    bao.writeString(time);
    bao.writeString(timeType);
    return bao;
  }

  /**
   * Create a new JourneyQuery with the same from to may data but not the date
   * and time
   * 
   * @return the new journeyQuery
   */
  public JourneyQuery getQueryWithoutTime()
  {
    // The new query has the default id and a null date, time and time type. Calling Create on it
    // inserts a fresh row rather than updating this one.
    JourneyQuery retVal = new JourneyQuery();
    retVal.regionId = regionId;
    retVal.from = from;
    retVal.to = to;
    return retVal;
  }

  /**
   * Swaps the endpoints and keeps the region, date, time and time type, which gives the return
   * trip for the same moment; the id is not copied.
   */
  public JourneyQuery getReverseQuery()
  {
    JourneyQuery retVal = new JourneyQuery();
    retVal.regionId = regionId;
    retVal.from = to;
    retVal.to = from;
    retVal.date = date;
    retVal.time = time;
    retVal.timeType = timeType;
    return retVal;
  }

  @Override
  public boolean equals(Object o)
  {
    // Two queries match when their endpoints and region match, even if their date, time or time
    // type differ.
    if(!(o instanceof JourneyQuery))
      return false;

    JourneyQuery jq = (JourneyQuery) o;
    return XUtils.equals(from, jq.from) && XUtils.equals(to, jq.to)
        && regionId == jq.regionId;
  }

  @Override
  /**
   * Delete the JourneyQuery
   * 
   * @param db The database to delete in
   * @return the number of deleted rows
   */
  public int Delete(SQLiteDatabase db)
  {
    // Removing the row also fires the ON_DELETE trigger, which deletes the endpoint rows that this
    // query references.
    return db.delete(TABLE_NAME, BaseColumns._ID + " = ?",
        new String[]
            { Long.toString(id) });
  }

  @Override
  /**
   * UnImplemented
   */
  public int Update(SQLiteDatabase db)
  {
    return 0;
  }

  @Override
  /**
   * Create the JourneyQuery in an database
   * 
   * @param db The database to create in
   * @return the id of the newly created JourneyQuery
   */
  public long Create(SQLiteDatabase db)
  {
    // Stores the endpoints first, because their new row ids are what fromid and toid refer to; a
    // missing endpoint is recorded as -1.
    ContentValues values = new ContentValues();
    long fromId = -1;
    if(from != null)
      fromId = from.Create(db);
    long toId = -1;
    if(to != null)
      toId = to.Create(db);

    values.put(COLUMN_REGION_ID, regionId);
    values.put(COLUMN_FROM_ID, fromId);
    values.put(COLUMN_TO_ID, toId);

    // The lastused value is what getQueries sorts on, so re-saving a query moves it to the front
    // of the list.
    values.put(COLUMN_LASTUSED, getTime());
    values.put(COLUMN_KEY, getKey());
    // CONFLICT_REPLACE makes a query with the same region and key overwrite the earlier row, and
    // the new row id is kept in id.
    id = db.insertWithOnConflict(TABLE_NAME, null, values,
        SQLiteDatabase.CONFLICT_REPLACE);
    return id;
  }

  /**
   * Builds the key by joining the two layerpointId strings, for example "A12" and "B7" give
   * "A12B7". It returns null when either endpoint is missing.
   */
  private String getKey()
  {
    String key = null;
    if((from != null) && (to != null))
    {
	    key = from.layerpointId + to.layerpointId;
    }
    return key;
  }
  
  @Override
  public String toString()
  {
    String retVal = "";
    retVal += "region=" + regionId;
    retVal += " from=" + from;
    retVal += " to=" + to;
    retVal += " date=" + date;
    retVal += " time=" + time;
    retVal += " timeType=" + timeType;
    return retVal;
  }

  /**
   * Convert the journey query into a query
   * 
   * @param region the current region
   * @param timestamp the timestamp to send, or 0 for none
   * @return the query string
   */
  public String getQuery(Region region, long timestamp)
  {
    // Builds one parameter for each LayerPoint field of both endpoints, using the names that
    // createFromQueryStrings reads back. Both endpoints must be set. For example, region 5 with
    // timestamp 1234 ends with "&tm=1234&b=1&a=9", or with "&lt=1234&b=1&a=9" when the region flag
    // is set.
    StringBuilder sb = new StringBuilder();
    sb.append("?region=");
    sb.append(this.regionId);
    sb.append("&from-id=").append(StringUtils.urlEncode(Long.toString(from.id)));
    sb.append("&from-r=").append(
        StringUtils.urlEncode(Integer.toString(from.region)));
    sb.append("&from-c1=").append(
        StringUtils.urlEncode(Integer.toString(from.c1)));
    sb.append("&from-c2=").append(
        StringUtils.urlEncode(Integer.toString(from.c2)));
    sb.append("&from-distance=").append(
        StringUtils.urlEncode(Integer.toString(from.distance)));
    sb.append("&from-coordtype=").append(
        StringUtils.urlEncode(Integer.toString(from.coordType)));
    sb.append("&from-lpid=").append(StringUtils.urlEncode(from.layerpointId));
    sb.append("&from-name=").append(StringUtils.urlEncode(from.name));
    sb.append("&from-type=").append(StringUtils.urlEncode(from.type));
    sb.append("&from-lastused=").append(
        StringUtils.urlEncode(Long.toString(from.lastUsed)));
    sb.append("&to-id=").append(StringUtils.urlEncode(Long.toString(to.id)));
    sb.append("&to-r=").append(StringUtils.urlEncode(Integer.toString(to.region)));
    sb.append("&to-c1=").append(StringUtils.urlEncode(Integer.toString(to.c1)));
    sb.append("&to-c2=").append(StringUtils.urlEncode(Integer.toString(to.c2)));
    sb.append("&to-distance=").append(
        StringUtils.urlEncode(Integer.toString(to.distance)));
    sb.append("&to-coordtype=").append(
        StringUtils.urlEncode(Integer.toString(to.coordType)));
    sb.append("&to-lpid=").append(StringUtils.urlEncode(to.layerpointId));
    sb.append("&to-name=").append(StringUtils.urlEncode(to.name));
    sb.append("&to-type=").append(StringUtils.urlEncode(to.type));
    sb.append("&to-lastused=").append(
        StringUtils.urlEncode(Long.toString(to.lastUsed)));
    // Date, time and time type are optional, and each is left out when it is null;
    // createFromQueryStrings treats an absent parameter as null.
    if(date != null)
      sb.append("&date=").append(StringUtils.urlEncode(date));
    if(time != null)
      sb.append("&time=").append(StringUtils.urlEncode(time));
    if(timeType != null)
      sb.append("&timetype=").append(StringUtils.urlEncode(timeType));
    // The region argument is only read inside this branch, so it is not used when timestamp is 0.
    if(timestamp != 0)
    {
      // Region flag 0x400 selects the "lt" parameter instead of "tm"
      if((region.flags & 0x400) != 0)
        sb.append("&lt=");
      else
        sb.append("&tm=");
      sb.append(timestamp);
    }
    sb.append("&b=1&a=9");
    return sb.toString();
  }

  /**
   * Create a new journey query from the query strings from a query
   * 
   * @param query a map of query strings and data
   * @return a new JourneyQuery with the data
   */
  public static JourneyQuery createFromQueryStrings(
      Map<String, List<String>> query)
  {
    // Region and every endpoint parameter are required: a missing key fails when get(0) is called
    // on a null list, and a non-numeric value throws NumberFormatException. The timestamp and the
    // b and a parameters are not read.
    int region = Integer.parseInt(query.get("region").get(0));
    String date = null;
    // A missing parameter makes query.get return null, and the call to get(0) then throws; the
    // catch keeps the field null in that case.
    try
    {
      date = query.get("date").get(0);
    }
    catch(Exception e)
    {
      // The query does not have date
    }

    String time = null;
    try
    {
      time = query.get("time").get(0);
    }
    catch(Exception e)
    {
      // The query does not have time
    }

    String timeType = null;
    try
    {
      timeType = query.get("timetype").get(0);
    }
    catch(Exception e)
    {
      // The query does not have timetype
    }

    LayerPoint from = new LayerPoint(
        Long.parseLong(query.get("from-id").get(0)), // long id,
        Integer.parseInt(query.get("from-r").get(0)), // int region,
        Integer.parseInt(query.get("from-c1").get(0)), // int c1,
        Integer.parseInt(query.get("from-c2").get(0)), // int c2,
        Integer.parseInt(query.get("from-distance").get(0)), // int distance
        Integer.parseInt(query.get("from-coordtype").get(0)), // int coordType
        query.get("from-lpid").get(0), // String layerpointId,
        query.get("from-name").get(0), // String name,
        query.get("from-type").get(0), // String type,
        Long.parseLong(query.get("from-lastused").get(0)) // long lastUsed
        );
    LayerPoint to = new LayerPoint(
        Long.parseLong(query.get("to-id").get(0)), // long id,
        Integer.parseInt(query.get("to-r").get(0)), // int region,
        Integer.parseInt(query.get("to-c1").get(0)), // int c1,
        Integer.parseInt(query.get("to-c2").get(0)), // int c2,
        Integer.parseInt(query.get("to-distance").get(0)), // int distance
        Integer.parseInt(query.get("to-coordtype").get(0)), // int coordType
        query.get("to-lpid").get(0), // String layerpointId,
        query.get("to-name").get(0), // String name,
        query.get("to-type").get(0), // String type,
        Long.parseLong(query.get("to-lastused").get(0)) // long lastUsed
        );

    JourneyQuery jq = new JourneyQuery();
    jq.regionId = region;
    jq.date = date;
    jq.time = time;
    jq.timeType = timeType;
    jq.from = from;
    jq.to = to;
    return jq;
  }

  public static List<JourneyQuery> getQueries(MobiTimeDBOpenHelper dbHelper)
  {
    // Loads every stored query, newest lastused first. Each row is built through the cursor
    // constructor, which also loads both endpoints from their stored ids.
    List<DBItem> dbLayers = dbHelper.FindAll(TABLE_NAME, null, null, null,
        JourneyQuery.COLUMN_LASTUSED + " DESC",
        new MobiTimeDBOpenHelper.IDBFactory()
        {

          @Override
          public String[] getColums()
          {
            return COLUMS;
          }

          @Override
          public DBItem Construct(SQLiteDatabase db, Cursor c)
          {
            return new JourneyQuery(db, c);
          }
        });

    List<JourneyQuery> layers = new ArrayList<JourneyQuery>();
    for(DBItem item : dbLayers)
    {
      // The filter keeps only JourneyQuery items, so anything else the factory list holds is
      // dropped.
      if(item instanceof JourneyQuery)
        layers.add((JourneyQuery) item);
    }
    return layers;
  }

}
