/*
 * Keeps the on-device SQLite database that stores notifications in one table, whose columns are
 * created here and named by the Notifications constants. Any version upgrade throws the old table
 * away and builds an empty one, so stored notifications do not survive it. A downgrade throws a
 * private exception, which both database getters catch: they delete the database file and open it
 * again, so a fresh file is made at the current version. getReadableDatabase also hands back a
 * writable database.
 */
package se.obvonia.android.mobitime.notification.Helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.io.File;

public class NotificationsDatabase extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "notifications.db";
    public static final String NOTIFICATIONS_TABLE_NAME = "notifications";
    /**
     * Any change here sends existing installs through onUpgrade, which drops every stored row. A
     * value lower than the one on disk goes through onDowngrade instead.
     */
    public static final int DATABASE_VERSION = 7;

    /**
     * Resolved once in the constructor so the getters can delete the exact file the helper opens.
     */
    private final File mDatabaseFile;

    public NotificationsDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mDatabaseFile = context.getDatabasePath(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Note: Always remember to rewrite DATABASE_VERSION if the table is changed... So we don't use a wrong table if upgrading...
        db.execSQL("CREATE TABLE " + NOTIFICATIONS_TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "body TEXT,"
                + "time TEXT," //TODO consider using the timestamp/long value instead of this string.
                + "ctime BIGINT,"
                + "region INTEGER,"
                + "endtime BIGINT,"
                + "atime BIGINT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // No migration is done for any pair of versions; the table is rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATIONS_TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        throw new SQLiteDowngradeFailedException(); // Throwing this exception will make us run case 2 (when we have no database and create a new one) in getWritableDatabase()/Readable
    }

    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        try {
            return super.getWritableDatabase();
        } catch (SQLiteDowngradeFailedException e) {
            // With the file gone, the retry finds no database, runs onCreate and records the
            // current version. All earlier rows are lost.
            mDatabaseFile.delete();
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        try {
            // Opens in writable mode too, so a downgrade is handled the same way whichever getter
            // is called first.
            return super.getWritableDatabase();
        } catch (SQLiteDowngradeFailedException e) {
            mDatabaseFile.delete();
            return super.getWritableDatabase();
        }
    }

    static class SQLiteDowngradeFailedException extends SQLiteException{

        public SQLiteDowngradeFailedException() {

        }
        public SQLiteDowngradeFailedException(String error) {
            super(error);
        }
    }

    public static class Notifications implements BaseColumns
    {
        public static final String TITLE = "title";
        public static final String BODY = "body";
        public static final String TIME = "time";
        public static final String CTIME = "ctime";
        public static final String REGION = "region";
        public static final String ENDTIME = "endtime";
        public static final String ATIME = "atime";
        public static final String ID = "id";
        /**
         * Newest creation time first, since ctime is stored as a number.
         */
        public static final String DEFAULT_SORT_ORDER = "ctime desc";
    }
}
