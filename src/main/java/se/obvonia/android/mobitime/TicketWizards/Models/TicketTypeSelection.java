/*
 * Persists one ticket wizard choice as a SQLite row: for a region and a position index, it stores
 * the selection at one level plus a count index. The table is UNIQUE on region, level and
 * position, and both Create and Update use CONFLICT_REPLACE. Writing an existing triple therefore
 * replaces the old row instead of adding a second one. findSelectionsForRegion reads one region
 * and index ordered by level, and DeleteAll clears them. As a Parcelable, the class writes its
 * five ints in a fixed order.
 */
package se.obvonia.android.mobitime.TicketWizards.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.helpers.LogUtils;

public class TicketTypeSelection extends DBItem  implements Serializable,Parcelable {
    /**
     * region and index together scope a set of rows, level orders the rows within the set, and a
     * negative selection counts as invalid.
     */
    public int region;
    public int level;
    public int index;
    public int selection;
    public int countIndex;


    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_REGION = "region";
    /**
     * The index field is stored in a column named position, so queries must use this constant
     * rather than the field name.
     */
    public static final String COLUMN_INDEX = "position";
    public static final String COLUMN_COUNT_INDEX = "count_position";
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_SELECTION = "selection";

    public static final String TABLE_NAME = "ticketypeselection";
    /**
     * On a UNIQUE conflict, SQLite's REPLACE deletes the old row and inserts a new one, so a
     * replaced selection gets a new _id.
     */
    public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " +  COLUMN_ID + " INTEGER PRIMARY KEY autoincrement, " +
            COLUMN_REGION + " INTEGER, " +
            COLUMN_INDEX + " INTEGER, " +
            COLUMN_LEVEL + " INTEGER, "+
            COLUMN_SELECTION + " INTEGER, "+
            COLUMN_COUNT_INDEX + " INTEGER, " +
            "UNIQUE (" + COLUMN_REGION +" , "+ COLUMN_LEVEL + " , "+ COLUMN_INDEX +"));";





    public static final String[] COLUMS = {COLUMN_ID,COLUMN_REGION,COLUMN_LEVEL,COLUMN_SELECTION,COLUMN_INDEX,COLUMN_COUNT_INDEX};


    /**
     * The parameter order is region, index, level, selection, countIndex, which differs from the
     * field declaration order.
     */
    public TicketTypeSelection(int region, int index,int level,int selection,int countIndex) {
        super();
        this.region = region;
        this.level = level;
        this.index = index;
        this.selection = selection;
        this.countIndex = countIndex;
    }

    public TicketTypeSelection(SQLiteDatabase db,Cursor cursor) {
        super(cursor);
        this.region = cursor.getInt(cursor.getColumnIndex(COLUMN_REGION));
        this.level = cursor.getInt(cursor.getColumnIndex(COLUMN_LEVEL));
        this.selection = cursor.getInt(cursor.getColumnIndex(COLUMN_SELECTION));
        this.index = cursor.getInt(cursor.getColumnIndex(COLUMN_INDEX));
        this.countIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT_INDEX));
    }

    /**
     * Reads in exactly the order writeToParcel writes: region, level, selection, index,
     * countIndex. Changing one side alone swaps values, and the DBItem id is neither written nor
     * read.
     */
    public TicketTypeSelection(Parcel in) {
        this.region = in.readInt();
        this.level = in.readInt();
        this.selection = in.readInt();
        this.index = in.readInt();
        this.countIndex = in.readInt();
    }

    /**
     * Returns the rows matching region and position, sorted by ascending level, so list order
     * follows level. Items that are not TicketTypeSelection instances are dropped by the
     * instanceof filter.
     */
    public static List<TicketTypeSelection> findSelectionsForRegion(MobiTimeDBOpenHelper dbHelper,int region,int index)
    {
        List<DBItem> baseItems = dbHelper.FindAll(TABLE_NAME,
                COLUMN_REGION+" = ? AND "+ COLUMN_INDEX +" = ?",
                new String[]{
                    Integer.toString(region),
                        Integer.toString(index)
                },
                null,
                COLUMN_LEVEL+" ASC",new MobiTimeDBOpenHelper.IDBFactory() {
                    @Override
                    public String[] getColums() {
                        return COLUMS;
                    }

                    @Override
                    public DBItem Construct(SQLiteDatabase db, Cursor cursor) {
                        return new TicketTypeSelection(db,cursor);
                    }
                }
        );

        List<TicketTypeSelection> typeSelections = new ArrayList<TicketTypeSelection>();

        for(DBItem item : baseItems)
        {
            if(item instanceof  TicketTypeSelection)
            {
                typeSelections.add((TicketTypeSelection)item);
            }
        }
        return typeSelections;
    }

    @Override
    public int Update(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        addToContentValues(values);
        return  db.updateWithOnConflict(TABLE_NAME, values,
                COLUMN_ID + " = ?",
                new String[]{ Long.toString(id)},
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void print()
    {
        LogUtils.d("TicketTypeSelection",toString());
    }

    public String toString()
    {
        return "Level: " +Integer.toString(level) +" Selection: " + Integer.toString(selection) +" Index: " + Integer.toString(index) + " CountIndex: " + Integer.toString(countIndex);
    }


    private void addToContentValues(ContentValues values)
    {
        values.put(COLUMN_LEVEL,level);
        values.put(COLUMN_REGION,region);
        values.put(COLUMN_SELECTION,selection);
        values.put(COLUMN_INDEX,index);
        values.put(COLUMN_COUNT_INDEX,countIndex);
    }

    /**
     * Stores the returned row id in id. insertWithOnConflict returns -1 on failure, and that value
     * then ends up in id as well.
     */
    public long Create(SQLiteDatabase db){
        ContentValues values = new ContentValues();
        addToContentValues(values);

        this.id = db.insertWithOnConflict(TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);

        return id;
    }

    /**
     * Deletes by _id only and returns the number of rows removed, which is 0 if that id no longer
     * exists.
     */
    public int Delete(SQLiteDatabase db){
        return db.delete(TABLE_NAME, COLUMN_ID+" = ?",new String[]{ Long.toString(id) } );
    }


    /**
     * Removes every level for one region and position in a single statement while holding
     * MobiTimeDBOpenHelper.LOCK, and returns the deleted row count.
     */
    public static int DeleteAll(MobiTimeDBOpenHelper dbHelper,int region,int index)
    {
        synchronized (MobiTimeDBOpenHelper.LOCK) {
            return dbHelper.getWritableDatabase().delete(TABLE_NAME,
                    COLUMN_REGION+" = ? AND "+ COLUMN_INDEX +" = ?",
                    new String[]{ Integer.toString(region),Integer.toString(index)}
            );
        }
    }



    /**
     * Zero is a valid selection; only negative values mean no choice.
     */
    public boolean isValidSelection()
    {
        return selection>=0;
    }


    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public TicketTypeSelection createFromParcel(Parcel in) {
            return new TicketTypeSelection(in);
        }

        public TicketTypeSelection[] newArray(int size) {
            return new TicketTypeSelection[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.region);
        dest.writeInt(this.level);
        dest.writeInt(this.selection);
        dest.writeInt(this.index);
        dest.writeInt(this.countIndex);
    }

    private final static int PB_KEY_MULTISELECTIONS = 1;


}
