/*
 * Stores per-timetable preferences (a checksum, a scroll byte array and a used value) as rows of
 * an SQLite table, and can also read and write them in a compact byte form. Find loads a row by
 * id. Create inserts a row and records the new id, while Update and Delete act on the row with the
 * current id, so a new object needs Create before either of them. The byte form carries checksum
 * and scroll, and used is read only when bytes remain after them.
 */
package se.obvonia.android.mobitime.timetable.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.Serializable;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;

public class TimeTablePreferences extends DBItem implements Serializable {
    public static final String TABLE_NAME = "timetablepreferences";
    private static final String COLUMN_CHECKSUM = "checksum";
    private static final String COLUMN_SCROLL = "scroll";
    private static final String COLUMN_USED = "used";

    /**
     * The column names here must match COLUMS and the ContentValues keys written below.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ( " +
                    _ID + " INTEGER PRIMARY KEY autoincrement, " +
                    COLUMN_CHECKSUM + " BLOB, " +
                    COLUMN_SCROLL + " BLOB, " +
                    COLUMN_USED + " INTEGER " +
                    ");";

    public byte[] checksum;
    public byte[] scroll;
    public long   used;

    private static final String[] COLUMS = { _ID, COLUMN_CHECKSUM, COLUMN_SCROLL, COLUMN_USED };

    /**
     * Never returns null: when no row matches, the result is a fresh object with null arrays and
     * used 0.
     */
    public static TimeTablePreferences Find( SQLiteDatabase db, long id ) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables( TABLE_NAME );

        TimeTablePreferences result = new TimeTablePreferences();

        // Limit "1" returns at most one row; the finally block closes the cursor even if building
        // the object throws.
        Cursor cursor = builder.query(db, COLUMS, _ID + " = ?", new String[]{Long.toString(id) }, null, null, null, "1" );
        try {
            if( cursor.moveToNext() ) {
                result = new TimeTablePreferences( db, cursor );
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Same lookup through the helper's shared Find, with a factory that supplies the columns and
     * builds the object from the cursor.
     */
    public static TimeTablePreferences Find( MobiTimeDBOpenHelper helper, long id ) {
        return (TimeTablePreferences)helper.Find( TABLE_NAME, id, new MobiTimeDBOpenHelper.IDBFactory() {
            @Override
            public String[] getColums() {
                return COLUMS;
            }

            @Override
            public DBItem Construct(SQLiteDatabase db, Cursor cursor) {
                return new TimeTablePreferences(db, cursor );
            }
        } );
    }

    @Override
    public long Create(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHECKSUM, checksum);
        values.put(COLUMN_SCROLL, scroll);
        values.put(COLUMN_USED, used);
        // insert returns the new row id, or -1 on failure, and that value becomes this object's
        // id.
        id = db.insert(TABLE_NAME, null, values);
        return id;
    }

    @Override
    public int Update(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHECKSUM, checksum);
        values.put(COLUMN_SCROLL, scroll);
        values.put(COLUMN_USED, used);
        // Returns the number of rows changed, which is 0 when no row has this id.
        return db.update(TABLE_NAME, values, _ID + " = ?", new String[]{Long.toString(id)});
    }

    @Override
    public int Delete(SQLiteDatabase db) {
        // Removes only the row with this object's id and returns how many rows were removed.
        return db.delete(TABLE_NAME, _ID + " = ?", new String[]{Long.toString(id)});
    }

    public TimeTablePreferences( SQLiteDatabase db, Cursor cursor ) {
        super( cursor );
        checksum = cursor.getBlob( cursor.getColumnIndex(COLUMN_CHECKSUM) );
        scroll = cursor.getBlob( cursor.getColumnIndex(COLUMN_SCROLL) );
        used = cursor.getLong(cursor.getColumnIndex(COLUMN_USED));
    }

    public TimeTablePreferences(){

    }

    /**
     * Reads the length-prefixed checksum and scroll, then used only if bytes are left, so input
     * without it loads with used 0.
     */
    public TimeTablePreferences( ByteArrayInput input ) {
        checksum = input.readPCountedByteArray();
        scroll = input.readPCountedByteArray();
        if( input.remaining() > 0 ) {
            used = input.readS64();
        }
    }

    /**
     * A null scroll, a negative index or an index past the end all yield 0 instead of throwing.
     */
    public byte getScroll( int index ) {
        if( scroll == null || index >= scroll.length || index < 0 ) {
            return 0;
        }
        return scroll[index];
    }

    /**
     * Writes checksum and then scroll, each length-prefixed, in the order the byte constructor
     * reads them.
     */
    public ByteArrayOutput getByteArrayOutput() {
        ByteArrayOutput bao = new ByteArrayOutput();
        bao.writePCountedByteArray( checksum );
        bao.writePCountedByteArray( scroll );
        return bao;
    }
}
