/*
 * Stores per-region ticket choices, each with a quantity and either a ticket code or an index,
 * split by ticket type (journey or wizard). Rows live in the regionjtc table through the DBItem
 * Create, Update and Delete methods. getTicketCodes loads the rows for one region and type, and
 * DeleteAll clears them. The same data can also be read from and written to protocol buffers, and
 * passed as a Parcel.
 */
package se.obvonia.android.mobitime.journey.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class RegionJourneyTicketCode
    extends DBItem
    implements Serializable, Parcelable
{
  public static final int TICKET_TYPE_JOURNEY = 0;
  public static final int TICKET_TYPE_WIZARD = 1;

  public static final String TABLE_NAME = "regionjtc";

  public static final String COLUMN_REGION_ID = "regionid";
  public static final String COLUMN_QUANTITY = "quantity";
  public static final String COLUMN_INDEX = "ticketindex";
  public static final String COLUMN_TICKETCODE = "ticketcode";
  public static final String COLUMN_TICKET_TYPE = "tickettype";

  public static final String[] COLUMS =
    {
      BaseColumns._ID,
      COLUMN_REGION_ID,
      COLUMN_QUANTITY,
      COLUMN_INDEX,
      COLUMN_TICKETCODE,
      COLUMN_TICKET_TYPE
    };

  /**
   * SQL to create the tabel
   */
  //@formatter:off
  public static final String TABLE_CREATE = 
      "CREATE TABLE " + TABLE_NAME + " ( " + 
      BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement," +
      COLUMN_REGION_ID + " INTEGER, " + 
      COLUMN_QUANTITY + " INTEGER, " + 
      COLUMN_INDEX + " INTEGER, " + 
      COLUMN_TICKET_TYPE + " INTEGER, " + 
      COLUMN_TICKETCODE + " TEXT);";

  /**
   * Spelled quanity throughout this class; it is stored in the quantity column and under
   * KEY_QUANTITY.
   */
  public int region;
  public int quanity;
  public int index;
  public int ticketType;
  public String ticketcode;

  private static final int KEY_REGION = 1;
  private static final int KEY_QUANTITY = 2;
  private static final int KEY_TICKET_CODE = 3;
  private static final int KEY_INDEX = 4;
  private static final int KEY_TICKET_TYPE = 5;

  public RegionJourneyTicketCode()
  {
  }

  public static List<RegionJourneyTicketCode> getTicketCodes(
      MobiTimeDBOpenHelper dbHelper, int region, int ticketType)
  {
    // Selects only the rows whose region and ticket type both match; the result has no set order.
    List<DBItem> dbupdates = dbHelper.FindAll(TABLE_NAME, COLUMN_REGION_ID
        + " = ? AND " + COLUMN_TICKET_TYPE + " = ?", new String[]
          { Integer.toString(region), Integer.toString(ticketType) }, null,
        null, new MobiTimeDBOpenHelper.IDBFactory()
        {

          @Override
          public String[] getColums()
          {
            return COLUMS;
          }

          @Override
          public DBItem Construct(SQLiteDatabase db, Cursor c)
          {
            return new RegionJourneyTicketCode(db, c);
          }
        });

    List<RegionJourneyTicketCode> rjts = new ArrayList<RegionJourneyTicketCode>();
    for(DBItem item : dbupdates)
    {
      if(item instanceof RegionJourneyTicketCode)
        rjts.add((RegionJourneyTicketCode) item);
    }
    // Add a default ticket code
    if(rjts.size() == 0)
    {
      rjts.add(new RegionJourneyTicketCode(region, 1, 0, null, ticketType));
    }
    return rjts;
  }

  public static int DeleteAll(MobiTimeDBOpenHelper dbHelper, int region,
      int ticketType)
  {
    // Takes the shared helper lock so that the delete does not overlap other database work that
    // locks on the same object.
    synchronized(MobiTimeDBOpenHelper.LOCK)
    {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      int retVal = db.delete(TABLE_NAME, COLUMN_REGION_ID + " = ? AND "
          + COLUMN_TICKET_TYPE + " = ?", new String[]
            { Integer.toString(region), Integer.toString(ticketType) });
      return retVal;
    }
  }

  public RegionJourneyTicketCode(SQLiteDatabase db, Cursor curser)
  {
    super(curser);
    region = curser.getInt(curser.getColumnIndex(COLUMN_REGION_ID));
    quanity = curser.getInt(curser.getColumnIndex(COLUMN_QUANTITY));
    index = curser.getInt(curser.getColumnIndex(COLUMN_INDEX));
    ticketcode = curser.getString(curser.getColumnIndex(COLUMN_TICKETCODE));
    ticketType = curser.getInt(curser.getColumnIndex(COLUMN_TICKET_TYPE));
  }

  @Override
  public long Create(SQLiteDatabase db)
  {
    ContentValues values = new ContentValues();

    values.put(COLUMN_REGION_ID, region);
    values.put(COLUMN_QUANTITY, quanity);
    values.put(COLUMN_INDEX, index);
    values.put(COLUMN_TICKETCODE, ticketcode);
    values.put(COLUMN_TICKET_TYPE, ticketType);

    // Uses a plain insert, so saving the same choice twice gives two rows; callers can run
    // DeleteAll first to replace a region's set.
    id = (long) db.insert(TABLE_NAME, null, values);
    return id;
  }

  @Override
  public int Update(SQLiteDatabase db)
  {
    ContentValues values = new ContentValues();

    values.put(COLUMN_REGION_ID, region);
    values.put(COLUMN_QUANTITY, quanity);
    values.put(COLUMN_INDEX, index);
    values.put(COLUMN_TICKETCODE, ticketcode);
    values.put(COLUMN_TICKET_TYPE, ticketType);

    // Matches on the row id, so the object must have come from the database or from Create.
    return db.update(TABLE_NAME, values, "_id = ?", new String[]
      { Long.toString(id) });
  }

  @Override
  public int Delete(SQLiteDatabase db)
  {
    return db.delete(TABLE_NAME, BaseColumns._ID + " = ?", new String[]
      { Long.toString(id) });
  }

  public RegionJourneyTicketCode(int region, int quanity, int index,
      String ticketcode, int ticketType)
  {
    super();
    this.region = region;
    this.quanity = quanity;
    this.index = index;
    this.ticketcode = ticketcode;
    this.ticketType = ticketType;
  }

  public RegionJourneyTicketCode(ProtocolBufferInput pbi)
  {
    // The index and ticket type fall back to 0 when absent. The ticket type is read as a fixed
    // 32-bit field, unlike the other integers.
    region = pbi.getInt32(KEY_REGION);
    quanity = pbi.getInt32(KEY_QUANTITY);
    ticketcode = pbi.getString(KEY_TICKET_CODE);
    index = pbi.getInt32(KEY_INDEX, 0);
    ticketType = pbi.getFixedInt32(KEY_TICKET_TYPE, 0);
  }

  public RegionJourneyTicketCode(Parcel in)
  {
    region = in.readInt();
    quanity = in.readInt();
    ticketcode = in.readString();
    index = in.readInt();
    ticketType = in.readInt();
  }

  /**
   * Writes either the ticket code or, when there is no code, the index, never both. The ticket
   * type is not written, so a round trip through the ProtocolBufferInput constructor gives type 0.
   */
  public ProtocolBufferOutput getProtocolBufferOutput()
  {
    ProtocolBufferOutput pbo = new ProtocolBufferOutput();
    pbo.write(KEY_REGION, region);
    pbo.write(KEY_QUANTITY, quanity);
    if(ticketcode != null)
      pbo.write(KEY_TICKET_CODE, ticketcode);
    else
      pbo.write(KEY_INDEX, index);
    return pbo;
  }

  @Override
  public boolean equals(Object o)
  {
    if(this == o)
      return true;
    if(o instanceof RegionJourneyTicketCode)
    {
      RegionJourneyTicketCode rjtc = (RegionJourneyTicketCode) o;
      // Quantity and ticket code are ignored, so two entries with the same region, index and type
      // are equal even if their quantities differ.
      return region == rjtc.region && index == rjtc.index
          && ticketType == rjtc.ticketType;
    }
    return false;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The order must match the Parcel constructor: region, quantity, code, index, type.
    dest.writeInt(region);
    dest.writeInt(quanity);
    dest.writeString(ticketcode);
    dest.writeInt(index);
    dest.writeInt(ticketType);
  }

  public static final Parcelable.Creator<RegionJourneyTicketCode> CREATOR = new Parcelable.Creator<RegionJourneyTicketCode>()
  {
    public RegionJourneyTicketCode createFromParcel(Parcel in)
    {
      return new RegionJourneyTicketCode(in);
    }

    public RegionJourneyTicketCode[] newArray(int size)
    {
      return new RegionJourneyTicketCode[size];
    }
  };
}
