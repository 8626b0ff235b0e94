/*
 * Represents one ticket log entry stored as a row in the ticketlogs SQLite table, along with text
 * helpers for showing it. A record can be built from field values, from a database cursor, or from
 * a string array in a fixed order. Create, Update and Delete write to the table; Update and Delete
 * match on the id inherited from DBItem. getTicketLogs loads every row, newest date first, through
 * the helper's FindAll. It passes a factory that builds a TicketLog from each cursor row and then
 * keeps only TicketLog results.
 */
package se.obvonia.android.mobitime.tools.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.StringUtils;

public class TicketLog extends DBItem implements Serializable  {

    public static final String TABLE_NAME = "ticketlogs";
    public static final String COLUMN_REGION_ID = "region";
    public static final String COLUMN_AREA = "area";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_PRICE = "price";


    /**
     * The schema stores date as INTEGER, to hold the long field, and price as TEXT, so prices are
     * kept as strings.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " +
            TABLE_NAME +
            " ( " +
            "_id" +
            " INTEGER PRIMARY KEY autoincrement," +
            COLUMN_REGION_ID +
            " INTEGER, " +
            COLUMN_AREA +
            " TEXT, " +
            COLUMN_TYPE +
            " TEXT, " +
            COLUMN_NUMBER +
            " TEXT, " +
            COLUMN_CODE +
            " TEXT, " +
            COLUMN_PRICE +
            " TEXT, " +
            COLUMN_DATE +
            " INTEGER " +
            ");";

    /**
     * Handed to FindAll through the factory's getColums. The cursor constructor looks each column
     * up by name, so it does not depend on this order.
     */
    public static final String[] COLUMS = new String[]{"_id", COLUMN_REGION_ID, COLUMN_AREA, COLUMN_TYPE, COLUMN_NUMBER, COLUMN_CODE, COLUMN_PRICE, COLUMN_DATE};

    public int region;
    public String area;
    public String type;
    public String number;
    public String code;
    public String price;
    public long date;

    /**
     * Indexes into the array read by TicketLog(String[]). This order differs from COLUMS: args[0]
     * is parsed as the date and args[1] as the region.
     */
    private final static int COL_DATE = 0;
    private final static int COL_REGION = 1;
    private final static int COL_AREA = 2;
    private final static int COL_TYPE = 3;
    private final static int COL_NUMBER = 4;
    private final static int COL_CODE = 5;
    private final static int COL_PRICE = 6;

    @Override
    public long Create(final SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_REGION_ID, region);
        values.put(COLUMN_AREA, area);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_NUMBER, number);
        values.put(COLUMN_CODE, code);
        values.put(COLUMN_PRICE, price);
        values.put(COLUMN_DATE, date);
        // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is stored
        // as this record's id.
        id = db.insert(TABLE_NAME, null, values);
        return id;
    }

    @Override
    public int Update(final SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_REGION_ID, region);
        values.put(COLUMN_AREA, area);
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_NUMBER, number);
        values.put(COLUMN_CODE, code);
        values.put(COLUMN_PRICE, price);
        values.put(COLUMN_DATE, date);
        // Returns the number of rows changed, which is 0 when no row has this id, for example one
        // that was never created.
        return db.update(TABLE_NAME, values, "_id = ?", new String[]{Long.toString(this.id)});
    }

    @Override
    public int Delete(final SQLiteDatabase db)
    {
        return db.delete(TABLE_NAME, "_id = ?", new String[]{Long.toString(this.id)});
    }

    public TicketLog(SQLiteDatabase db, Cursor c)
    {
        super(c);
        // getColumnIndex looks each column up by name, so the cursor must include every column
        // read here.
        code = c.getString(c.getColumnIndex(COLUMN_CODE));
        number = c.getString(c.getColumnIndex(COLUMN_NUMBER));
        price = c.getString(c.getColumnIndex(COLUMN_PRICE));
        area = c.getString(c.getColumnIndex(COLUMN_AREA));
        type = c.getString(c.getColumnIndex(COLUMN_TYPE));
        date = c.getLong(c.getColumnIndex(COLUMN_DATE));
        region = c.getInt(c.getColumnIndex(COLUMN_REGION_ID));
    }

    public TicketLog(final int region, final String area, final String type, final String number, final String code, final String price, final long date)
    {
        this.region = region;
        this.date = date;
        this.area = area;
        this.type = type;
        this.number = number;
        this.code = code;
        this.price = price;
    }

    /**
     * A too-short array is caught after the fields before the bad index are already set. With
     * three elements, date, region and area are filled and type, number, code and price stay null.
     * A non-numeric date or region throws NumberFormatException, which is not caught here.
     */
    public TicketLog(final String[] args)
    {
        try
        {
            this.date = Long.parseLong(args[COL_DATE]);
            this.region = Integer.parseInt(args[COL_REGION]);
            this.area = args[COL_AREA];
            this.type = args[COL_TYPE];
            this.number = args[COL_NUMBER];
            this.code = args[COL_CODE];
            this.price = args[COL_PRICE];
        }
        catch (ArrayIndexOutOfBoundsException exception)
        {
            exception.printStackTrace();
        }
    }


    public String getDate()
    {
        return StringUtils.dateToText(date, 1422);
    }

    public String getTitle()
    {
        String title = MobiTimeApplication.instance.getString(R.string.tr_16_154);

        // The code and number are added only when both are non-null. For code "A1" and number "5"
        // the result is the base string + " A1 " + the second string in lower case + " 5".
        if(code != null && number != null)
            title +=  " " + code + " " + MobiTimeApplication.instance.getString(R.string.tr_16_109).toLowerCase() + " " + number;

        return title;
    }

    public String getAreaText()
    {
        // String concatenation turns a null field into the text "null", so area null and type "X"
        // give "null X".
        return area + " " + type;
    }

    public static List<TicketLog> getTicketLogs(MobiTimeDBOpenHelper helper)
    {
        // Null selection arguments select every row, and ordering by date descending puts the
        // newest entries first.
        List<DBItem> tmpList = helper.FindAll(TABLE_NAME, null, null, null, COLUMN_DATE  + " DESC", new MobiTimeDBOpenHelper.IDBFactory()
        {
            @Override
            public String[] getColums()
            {
                return COLUMS;
            }

            @Override
            public DBItem Construct(final SQLiteDatabase db, final Cursor c)
            {
                return new TicketLog(db, c);
            }
        });

        List<TicketLog> retList = new ArrayList<>();
        // Only TicketLog instances are copied over, which narrows the list from DBItem to
        // TicketLog.
        for (DBItem item : tmpList)
            if (item instanceof TicketLog)
                retList.add((TicketLog) item);

        return retList;
    }
}
