/*
 * Stores one value under each unique string key in the "keyvalue" table. The value can sit in the
 * blob, the long or the text column. Find loads a row by key through the helper's factory
 * callback, and the cursor constructor fills the fields from that row. Create inserts with
 * replace-on-conflict, so writing a key again overwrites its row. The same fields can also be
 * packed into or read from a protocol-buffer message, and the long value doubles as a bit set for
 * the flag methods.
 */
package se.obvonia.android.helpers.DB.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Arrays;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.XUtils;

public class KeyValueItem extends DBItem implements Serializable {

    public static final String TABLE_NAME = "keyvalue";

    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_BLOB_VALUE = "blobvalue";
    public static final String COLUMN_CTIME = "ctime";
    public static final String COLUMN_LONG_VALUE = "longvalue";
    public static final String COLUMN_TEXT_VALUE = "textvalue";

    /**
     * The UNIQUE constraint on key is what lets Create's CONFLICT_REPLACE overwrite an existing
     * key rather than add a second row.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ( " +
                    COLUMN_ROW_ID + " INTEGER PRIMARY KEY autoincrement," +
                    COLUMN_KEY + " TEXT, " +
                    COLUMN_BLOB_VALUE + " BLOB, " +
                    COLUMN_CTIME + " INTEGER, " +
                    COLUMN_LONG_VALUE + " INTEGER, " +
                    COLUMN_TEXT_VALUE + " TEXT, " +
                    "UNIQUE ("+COLUMN_KEY+")" +
                    ");";


    public static final String[] COLUMS = new String[]{
            COLUMN_ROW_ID,
            COLUMN_KEY,
            COLUMN_BLOB_VALUE,
            COLUMN_CTIME,
            COLUMN_LONG_VALUE,
            COLUMN_TEXT_VALUE,
    };

    // Protocol buffer field keys
    private static final int KEY_KEY = 1;
    /**
     * These are wire field numbers, not column order; the blob is 2. Renumbering one would make a
     * message written with the old numbers map to different fields.
     */
    private static final int KEY_LONG_VALUE = 3;
    private static final int KEY_TEXT_VALUE = 4;
    private static final int KEY_BLOB_VALUE = 2;
    private static final int KEY_CTIME = 5;


    public String key;
    public byte[] value;
    public long ctime;
    public long longvalue;
    public String textvalue;

    /**
     * The key is bound as a query argument, not spliced into the SQL. The result of db.Find, built
     * by Construct from the matching row, is cast to KeyValueItem.
     */
    public static KeyValueItem Find(final MobiTimeDBOpenHelper db, final String key) {
        return (KeyValueItem) db.Find(
                TABLE_NAME,
                COLUMN_KEY + " = ?",
                new String[]{key},
                new MobiTimeDBOpenHelper.IDBFactory() {
                        @Override
                        public String[] getColums() {
                            return COLUMS;
                        }

                        @Override
                        public DBItem Construct(SQLiteDatabase database, Cursor cursor) {
                            return new KeyValueItem(database, cursor);
                        }
                });
    }

    @Override
    public long Create(SQLiteDatabase database) {
        // An existing row with the same key is replaced
        id = database.insertWithOnConflict(
                TABLE_NAME,
                null,
                getContentValues(),
                SQLiteDatabase.CONFLICT_REPLACE);

        // insertWithOnConflict returns the new row id, or -1 on failure, and that value is kept in
        // id as well as returned.
        return id;
    }

    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, key);
        values.put(COLUMN_BLOB_VALUE, value);
        // The stored ctime is the time of the write, not the ctime field. Update therefore
        // refreshes it too.
        values.put(COLUMN_CTIME, getTime());
        values.put(COLUMN_LONG_VALUE, longvalue);
        values.put(COLUMN_TEXT_VALUE, textvalue);
        return values;
    }

    @Override
    public int Update(SQLiteDatabase database) {
        // Update matches on row id, so it reaches a row only after id came from a cursor or from
        // Create. With the default -1 no row matches and 0 is returned.
        return database.update(
                TABLE_NAME,
                getContentValues(),
                COLUMN_ROW_ID + " = ?",
                new String[]{Long.toString(id)});
    }

    @Override
    public int Delete(SQLiteDatabase database) {
        // Delete matches on key, unlike Update, so it also works on an item whose id was never
        // loaded.
        return database.delete(
                TABLE_NAME,
                COLUMN_KEY + " = ?",
                new String[]{key});
    }

    public KeyValueItem(SQLiteDatabase db, Cursor cursor) {
        super(cursor);
        key = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
        value = cursor.getBlob(cursor.getColumnIndex(COLUMN_BLOB_VALUE));
        ctime = cursor.getLong(cursor.getColumnIndex(COLUMN_CTIME));
        longvalue = cursor.getLong(cursor.getColumnIndex(COLUMN_LONG_VALUE));
        textvalue = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT_VALUE));
    }

    public ProtocolBufferInput valueToProtocolBuffer() {
        try {
            // Throwing here sends a null blob to the same catch as a parse failure. In both cases
            // the caller gets an empty input instead of an exception.
            if (value == null) {
                throw new IllegalArgumentException("Value == null");
            }
            return new ProtocolBufferInput(value);
        } catch (Exception e) {
            return ProtocolBufferInput.createEmpty();
        }
    }

    /**
     * The row id is not part of the message, so id keeps the -1 set by DBItem's default
     * constructor.
     */
    public KeyValueItem(ProtocolBufferInput pbi) {
        this.key = pbi.getString(KEY_KEY);
        this.longvalue = pbi.getLong(KEY_LONG_VALUE);
        this.textvalue = pbi.getString(KEY_TEXT_VALUE);
        this.ctime = pbi.getLong(KEY_CTIME);

        this.value = pbi.getByteArray(KEY_BLOB_VALUE);

    }

    public ProtocolBufferOutput keyValueItemToProtocolBuffer() {
        ProtocolBufferOutput po = new ProtocolBufferOutput();

        // Null strings and a null blob are left out of the message. The long value and ctime are
        // always passed to write.
        po.writeIfNotNull(KEY_KEY,this.key);
        po.writeIfNotNull(KEY_TEXT_VALUE,this.textvalue);
        if(this.value != null) {
           po.write(KEY_BLOB_VALUE,this.value);
        }

        po.write(KEY_LONG_VALUE,this.longvalue);
        po.write(KEY_CTIME,this.ctime);

        return po;
    }


    public void setValue(ProtocolBufferOutput pbo) {
        value = pbo.toByteArray();
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public KeyValueItem(String key) {
        this.key = key;
    }

    public KeyValueItem(String key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    public KeyValueItem(String key, ProtocolBufferOutput value) {
        this.key = key;
        setValue(value);
    }

    public KeyValueItem(String key, long value) {
        this.key = key;
        this.longvalue = value;
    }

    public  KeyValueItem (String key, String value) {
        this.key = key;
        this.textvalue = value;
    }


    /**
     * Equality looks only at the key; realyEquals adds the value checks.
     */
    @Override
    public boolean equals(Object o) {

        if(this == o) {
            return true;
        }

        if( o instanceof KeyValueItem ) {
            KeyValueItem other = (KeyValueItem)o;
            return XUtils.equals(this.key, other.key);
        }

        return false;
    }

    public boolean realyEquals(Object o) {
        boolean sameKey = equals(o);
        if(sameKey) {
            KeyValueItem other = (KeyValueItem)o;
            // Beyond the key, this compares the blob, text and long values. ctime and id are
            // ignored, so a reloaded row with a newer ctime still matches.
            return XUtils.equals(this.value, other.value) &&
                    XUtils.equals(this.textvalue, other.textvalue) &&
                    this.longvalue == other.longvalue;
        }
        return false;
    }

    @Override
    public String toString() {
        return  key + " " + (this.value != null ? Arrays.toString(this.value) : " null") +
                    " created: " + this.ctime + " longvalue: " + this.longvalue + " textvalue: " + this.textvalue;
    }

    /**
     * Example with longvalue 0b0101: setBit(0b0010) gives 0b0111, unsetBit(0b0100) then gives
     * 0b0011, and toggleBit(0b0001) gives 0b0010. clearAndSetBit replaces every bit with the flag.
     */
    public void clearAndSetBit (long flag) { longvalue = flag; }
    public void setBit    (long flag) { longvalue |=  flag; }
    public void unsetBit  (long flag) { longvalue  &= ~flag; }
    public void toggleBit (long flag) { longvalue  ^=  flag; }

}
