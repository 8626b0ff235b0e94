/*
 * Runs two background threads that write to one SQLite table at the same time through a shared
 * open helper, so their inserts interleave. Each thread inserts rows numbered 0 to COUNT-1, sleeps
 * a random few milliseconds between inserts and logs the row id it gets back. Because the table
 * keeps number unique, only the first insert of each number gets a row id and the other gets -1.
 * When its loop ends, the second thread reads every row back and logs it, even if the first thread
 * is still inserting.
 */
package se.obvonia.android.helpers.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Helper test class that inserts rows from two threads at once
 */
public class DBTest
{
    /**
     * Rows per thread; each thread uses the values 0 to COUNT-1 as numbers.
     */
    private static final int COUNT = 1000;
    public static void startTest(Context context)
    {
        // One Random serves both threads; java.util.Random can be shared across threads.
        final Random rand = new Random(); // use rand.nextInt(maxvalue) to sleep
        final DBTestOpener dbOpener = new DBTestOpener(context);
        startThreadWithRunnable(new Runnable(){
            @Override
            public void run()
            {
                SQLiteDatabase db = dbOpener.getWritableDatabase();
                for(int i = 0; i < COUNT; i++)
                {
                    DBTestModel m1 = new DBTestModel("thread1", i);
                    Log.d("TestDB", "Thread 1 got id " + Long.toString(m1.Create(db)));
                    try{
                        // A pause of 0 to 49 ms, against 0 to 39 ms in thread 2, varies the order
                        // in which the threads reach each number.
                        Thread.sleep(rand.nextInt(50));
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        });
        startThreadWithRunnable(new Runnable(){
            @Override
            public void run()
            {
                SQLiteDatabase db = dbOpener.getWritableDatabase();

                for(int i = 0; i < COUNT; i++)
                {
                    DBTestModel m1 = new DBTestModel("thread2", i);
                    Log.d("TestDB", "Thread 2 got id " + Long.toString(m1.Create(db)));
                    try{
                        Thread.sleep(rand.nextInt(40));
                    }catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }
                // A limit of -1 means no LIMIT clause, so every row written so far is returned.
                List<DBTestModel> result = DBTestModel.FindAll(dbOpener.getReadableDatabase(), -1);
                for(DBTestModel m : result)
                    Log.d("TestDBResult", m.toString());
            }
        });
    }

    private static void startThreadWithRunnable(Runnable runnable)
    {
        new Thread(runnable).start();
    }

    private static class DBTestOpener extends SQLiteOpenHelper
    {
        private static final String DB_NAME = "test_db";
        /**
         * Raising this value makes onUpgrade run on devices that already have the database.
         */
        private static final int DB_VERSION = 2;

        public DBTestOpener(Context context)
        {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DBTestModel.CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Drops the table and everything in it, then rebuilds it empty instead of migrating
            // rows.
            db.execSQL("DROP TABLE " + DBTestModel.TABLE_NAME);
            onCreate(db);
        }
    }

    private static class DBTestModel
    {
        public String thread; // thread ident
        public int number; // unique number in table

        public static final String TABLE_NAME = "TestTable";
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_THREAD = "thread";
        /**
         * The UNIQUE constraint makes a second insert of the same number fail. For example, if
         * thread 1 stores number 7 first, thread 2's insert of 7 returns -1.
         */
        public static String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "( " +
                COLUMN_NUMBER + " INTEGER," +
                COLUMN_THREAD + " TEXT," +
                "UNIQUE(" + COLUMN_NUMBER + "));";

        public DBTestModel(String thread, int number)
        {
            this.number = number;
            this.thread = thread;
        }

        /**
         * Reads the cursor's current row, so the cursor must already be on a row and its
         * projection must include both columns.
         */
        public DBTestModel(Cursor result)
        {
            this.number = result.getInt(result.getColumnIndex(COLUMN_NUMBER));
            this.thread = result.getString(result.getColumnIndex(COLUMN_THREAD));
        }

        @Override
        public String toString()
        {
            return thread + " -> " + Integer.toString(number);
        }

        public long Create(SQLiteDatabase db)
        {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NUMBER, number);
            cv.put(COLUMN_THREAD, thread);
            // Returns the new row id, or -1 when the insert fails, such as on a duplicate number.
            return db.insert(TABLE_NAME, null, cv);
        }

        public static List<DBTestModel> FindAll(SQLiteDatabase db, int limit)
        {
            List<DBTestModel> ret = new ArrayList<DBTestModel>();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_NAME);
            // A positive limit such as 5 becomes the string "5".
            Cursor result = qb.query(db, new String[]{ COLUMN_NUMBER, COLUMN_THREAD }, null, null, null, null, null,
                    limit != -1 ? Integer.toString(limit) : null);

            try{
                while(result.moveToNext())
                    ret.add(new DBTestModel(result));
            }finally{
                // Closes the cursor in finally, so it is released even if building a model throws.
                result.close();
            }
            return ret;
        }
    }
}
