/*
 * Maps a ticket session to the time it was activated, as one row of the SQLite table tmd. The
 * session column is unique. Rows are looked up and deleted by session but updated by _id, so
 * Update needs an id that was set by Create or read from a cursor. The DBItem methods Create,
 * Update and Delete each run on the database they are given.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.util.XUtils;

public class TicketMiscData extends DBItem implements Serializable
{
    public String session;
    public long activated;
                                                                // 0           1           2
    public final static String[] COLUMS = {"_id", TicketMiscData.COLUMN_SESSION, TicketMiscData.COLUMN_ACTIVATED};

    /**
     * Queries by session through the helper and builds the result with the cursor constructor. The
     * cast assumes Find returns what the factory constructs.
     */
    public static TicketMiscData getTicketMiscData(MobiTimeDBOpenHelper dbHelper, String session)
    {
        return (TicketMiscData) dbHelper.Find(TABLE_NAME, COLUMN_SESSION + " = ?", new String[] { session }, new MobiTimeDBOpenHelper.IDBFactory() {

            @Override
            public String[] getColums()
            {
                return COLUMS;
            }

            @Override
            public DBItem Construct(SQLiteDatabase db, Cursor cursor)
            {
                return new TicketMiscData(db, cursor);
            }

        });
    }
    
    @Override public long Create(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SESSION, session);
        values.put(COLUMN_ACTIVATED, activated);
        // The insert result becomes this row's id, so later Update calls target the newly inserted
        // row.
        this.id = db.insert(TABLE_NAME, null, values);
        
        return this.id;
    }

    @Override public int Update(SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_SESSION, session);
        values.put(COLUMN_ACTIVATED, activated);
        return db.update(TABLE_NAME, values, "_id = ?", new String[] { Long.toString(this.id) });
    }

    @Override public int Delete(SQLiteDatabase db)
    {
        // Deletes by session rather than by _id. Because the session column is unique, at most one
        // row matches.
        return db.delete(TABLE_NAME, COLUMN_SESSION + " = ?", new String[] { session });
    }
    
    public TicketMiscData(SQLiteDatabase db, Cursor cursor)
    {
        super(cursor);
        session = cursor.getString(cursor.getColumnIndex(COLUMN_SESSION));
        activated = cursor.getLong(cursor.getColumnIndex(COLUMN_ACTIVATED));
    }
    public TicketMiscData(String session_, long activated_)
    {
        session = session_;
        activated = activated_;
    }
    
    /**
     * Compares by session only, and it also equals a plain String that holds the same session.
     */
    @Override public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;    
        }
        
        if (obj instanceof TicketMiscData)
        {
            TicketMiscData tmd = (TicketMiscData) obj;
            return XUtils.equals(session, tmd.session);
        }
        
        if (obj instanceof String)
        {
            return XUtils.equals(session, obj);
        }
        
        return false;
    }
    
    @Override public String toString()
    {
        return session + " was activated: " + Long.toString(activated);
    }

    public static final String COLUMN_SESSION       = "session";
    public static final String COLUMN_ACTIVATED     = "activated";
    public static final String TABLE_NAME           = "tmd";
    
    public static final String TABLE_CREATE =
            "CREATE TABLE tmd ( _id INTEGER PRIMARY KEY autoincrement,session TEXT, activated INTEGER, UNIQUE (session));";
}
