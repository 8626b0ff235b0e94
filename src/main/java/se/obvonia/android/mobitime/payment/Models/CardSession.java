/*
 * Keeps card session strings as rows of a local SQLite table and reads them back as CardSession
 * objects. The static readers give MobiTimeDBOpenHelper an anonymous IDBFactory that supplies the
 * column list and builds each object from a cursor row. The instance Create, Update and Delete
 * methods write through the SQLiteDatabase they are handed. Create and Update stamp the last-used
 * column with getTime(), so getCardSessions returns the most recently written sessions first.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.util.XUtils;

public class CardSession extends DBItem implements Serializable {

    public static final String TABLE_NAME = "cardsessions";

    public static final String COLUMN_CARD_SESSION = "cardsession";

    public static final String COLUMN_LAST_USED = "lastused";
    public static final String COLUMN_PAYMENT_METHOD_ID = "pmid";


    /**
     * The UNIQUE constraint allows one row per card session string, although under SQLite rules
     * several NULL card sessions would not clash. A row inserted without a payment method id gets
     * -1, the same value the one-argument constructor uses.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ( "
                    + BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
                    + COLUMN_CARD_SESSION + " TEXT, "
                    + COLUMN_LAST_USED + " INTEGER, "
                    + COLUMN_PAYMENT_METHOD_ID + " INTEGER DEFAULT -1,"
                    + "UNIQUE (" + COLUMN_CARD_SESSION + ")"
                    + ");";


    /**
     * This column list is handed to both factories below. The cursor constructor looks up the card
     * session and payment method columns by name, so both must stay in it.
     */
    public static final String[] COLUMS = {
            BaseColumns._ID,
            COLUMN_CARD_SESSION,
            COLUMN_LAST_USED,
            COLUMN_PAYMENT_METHOD_ID
    };

    public String cardSession;
    public int paymentMethodId;

    public static List<CardSession> getCardSessions(final MobiTimeDBOpenHelper dbh) {
        List<DBItem> items = dbh.FindAll(TABLE_NAME, null, null, null, COLUMN_LAST_USED + " DESC", new MobiTimeDBOpenHelper.IDBFactory() {
            @Override
            public String[] getColums() {
                return COLUMS;
            }

            @Override
            public DBItem Construct(SQLiteDatabase db, Cursor c) {
                return new CardSession(db, c);
            }
        });

        List<CardSession> result = new ArrayList<CardSession>();

        // The factory only builds CardSession objects, so this loop just narrows the list's type.
        // A null entry would fail instanceof and be dropped.
        for (DBItem item : items) {
            if (item instanceof CardSession) {
                result.add((CardSession) item);
            }
        }
        return result;
    }

    public static CardSession Find(final MobiTimeDBOpenHelper dbh, String cardSession) {
        MobiTimeDBOpenHelper.IDBFactory fact = new MobiTimeDBOpenHelper.IDBFactory() {
            @Override
            public String[] getColums() {
                return COLUMS;
            }

            @Override
            public DBItem Construct(SQLiteDatabase db, Cursor c) {
                return new CardSession(db, c);
            }
        };
        return (CardSession) dbh.Find(TABLE_NAME, COLUMN_CARD_SESSION + " = ?", new String[]{cardSession}, fact);
    }

    @Override
    public long Create(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CARD_SESSION, cardSession);
        cv.put(COLUMN_LAST_USED, getTime());
        cv.put(COLUMN_PAYMENT_METHOD_ID, paymentMethodId);

        // With CONFLICT_REPLACE, saving a card session string that already exists deletes the old
        // row and inserts a new one. The new row gets a fresh autoincrement _ID, which is stored
        // in id.
        id = db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    @Override
    public int Update(SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CARD_SESSION, cardSession);
        cv.put(COLUMN_LAST_USED, getTime());
        cv.put(COLUMN_PAYMENT_METHOD_ID, paymentMethodId);

        // The row is matched by id, turned into text for the bind argument. Changing cardSession
        // to a string held by another row would break the UNIQUE constraint.
        return db.update(TABLE_NAME, cv, BaseColumns._ID + " = ?", new String[]{id + ""});
    }

    @Override
    public int Delete(SQLiteDatabase db) {
        // This matches by card session text rather than by id, so it also removes rows for objects
        // built from a string alone.
        return db.delete(TABLE_NAME, COLUMN_CARD_SESSION + " = ?", new String[]{cardSession});
    }

    public static int DeleteAllOfType(SQLiteDatabase db, int paymentMethodId) {
        // Removes every row saved with this payment method id. Passing -1 hits rows saved through
        // the one-argument constructor.
        return db.delete(TABLE_NAME, COLUMN_PAYMENT_METHOD_ID + " = ?", new String[]{paymentMethodId + ""});
    }

    public CardSession(SQLiteDatabase db, Cursor c) {
        super(c);
        cardSession = c.getString(c.getColumnIndex(COLUMN_CARD_SESSION));
        paymentMethodId = c.getInt(c.getColumnIndex(COLUMN_PAYMENT_METHOD_ID));
    }

    public CardSession(String cardSession) {
        this(cardSession, -1);
    }

    public CardSession(String cardSession, int paymentMethodId) {
        this.cardSession = cardSession;
        this.paymentMethodId = paymentMethodId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof CardSession) {
            CardSession other = (CardSession) o;
            return XUtils.equals(cardSession, other.cardSession);
        } else if (o instanceof String) {
            return XUtils.equals(cardSession, o);
        }
        return false;
    }

    @Override
    public String toString() {
        return cardSession;
    }
}
