/*
 * Opens and maintains the app's SQLite database and gives the rest of the app generic read and
 * write helpers for it. One shared instance is built lazily from the application context; both
 * database getters return a writable handle, and on first open SQLiteOpenHelper calls onCreate for
 * a new file, onUpgrade for an older stored version, or onDowngrade for a newer one. onDowngrade
 * throws a private exception that the getters catch; they then delete the database file and open
 * again, so onCreate builds a fresh schema. onCreate and the upgrade steps install AFTER DELETE
 * triggers that remove dependent rows in other tables. Queries take a table, a filter and an
 * IDBFactory, which supplies the column list and turns each cursor row into a DBItem; create,
 * update and delete hand the writable database to the DBItem itself.
 */
package se.obvonia.android.helpers.DB;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.patternticket.Models.PatternTicketPreview;
import se.obvonia.util.StringUtils;

/**
 * Kept as one process-wide instance, so every caller shares the same SQLiteOpenHelper and its
 * cached connection.
 */
public class MobiTimeDBOpenHelper extends SQLiteOpenHelper{

    public static final String TAG = "MobiTimeDBHelper";
    /**
     * SQLiteOpenHelper compares this value with the version stored in the file: a lower stored
     * version runs onUpgrade, a higher one runs onDowngrade.
     */
    private final static int DB_VERSION = 17;
    public final static String DB_NAME = "mobitimemap.db";
    /**
     * Appended to a column name by callers building an ORDER BY string, e.g. "lastused" +
     * SORTORDER_DESC gives "lastused DESC".
     */
    public final static String SORTORDER_DESC = " DESC";
    /**
     * Appended to a column name to form a where clause whose value is bound through whereArgs,
     * e.g. "regionid" + ARGUMENT_PLACEHOLDER gives "regionid = ?".
     */
    public final static String ARGUMENT_PLACEHOLDER = " = ?";
    /**
     * Same as ARGUMENT_PLACEHOLDER but for inequality, e.g. "type != ?".
     */
    public final static String ARGUMENT_NOT_EQUAL_PLACEHOLDER = " != ?";

    /**
     * Written once under LOCK by getInstance(Context) and returned on every later call.
     */
    private static MobiTimeDBOpenHelper instance;
    /**
     * Guards the creation of instance; it is public, so other code can synchronize on the same
     * monitor.
     */
    public static final Object LOCK = new Object();

    // Path of the database file, used to delete it when a downgrade is attempted.
    private final File mDatabaseFile;

    /**
     * Private so that instances come only from getInstance; getDatabasePath resolves the full path
     * of DB_NAME inside the app's database directory.
     */
    private MobiTimeDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Stored so the getters can remove the file when onDowngrade signals a newer stored
        // version.
        mDatabaseFile = context.getDatabasePath(DB_NAME);
    }

    /**
     * Uses the application object's static instance, so it works only once
     * MobiTimeApplication.instance has been set.
     */
    public static MobiTimeDBOpenHelper getInstance() {
        return getInstance(MobiTimeApplication.instance.getApplicationContext());
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the helper exists, and the
     * inner test stops two threads that both passed the outer test from creating two helpers. The
     * context passed on later calls is ignored, and only the application context is kept, so no
     * Activity is held by the singleton.
     */
    public static MobiTimeDBOpenHelper getInstance(Context context) {
        if(instance == null) {
            synchronized (LOCK) {
                if(instance == null) {
                    instance = new MobiTimeDBOpenHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /*
    Deletes the database file and retries if a SQLiteDowngradeFailedException is thrown.
    */

    @Override
    public SQLiteDatabase getWritableDatabase(){
        // The first open may run onCreate, onUpgrade or onDowngrade inside
        // super.getWritableDatabase.
        try {
            return super.getWritableDatabase();
        } catch (SQLiteDowngradeFailedException ex) {
            // Removing the file makes the next open see no database, so SQLiteOpenHelper runs
            // onCreate and the stored version becomes DB_VERSION; all stored rows are lost.
            mDatabaseFile.delete();
            // A second failure is not caught and propagates to the caller.
            return super.getWritableDatabase();
        }
    }

    /*
    Always opens the database writable.
    */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (SQLiteDowngradeFailedException ex) {
            //Can happen if database version is set lower.
            mDatabaseFile.delete();
            return super.getWritableDatabase();
        }
    }

    /**
     * Runs on every open of a connection, after any create or upgrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if(!db.isReadOnly()) {
            // RECURSIVE_TRIGGERS defaults to OFF and it can only be changed outside transactions.
            db.execSQL("PRAGMA recursive_triggers = true");
        }
    }

    /**
     * Called only when the database file has no stored version, including right after the
     * downgrade reset. It creates every table at its current layout plus the delete triggers, so a
     * fresh install never goes through onUpgrade. The first trigger, on timetablereferences,
     * removes the row's timetablepreferences entry (by prefid) and its layerpointsmultible entry
     * (by said).
     */
    @Override
    public void onCreate(SQLiteDatabase database) {


        // Table regions
        database.execSQL("CREATE TABLE regions ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "name TEXT,"+
        " region INTEGER,"+
        " features INTEGER,"+
        " featuresVehicleMap INTEGER,"+
        " flags INTEGER,"+
        " smsnumber TEXT,"+
        " stopareaid INTEGER,"+
        " colorbytes BLOB,"+
        " validsbytes BLOB,"+
        " timezoneindex INTEGER,"+
        " UNIQUE (region)"+
        ");");

        // Table layerpointsmultible
        database.execSQL("CREATE TABLE layerpointsmultible ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "name TEXT,"+
        " regionid INTEGER,"+
        " c1 INTEGER,"+
        " c2 INTEGER,"+
        " type TEXT,"+
        " coordtype INTEGER,"+
        " distance INTEGER,"+
        " lastused INTEGER,"+
        " layerpointid TEXT"+
        " );");

        // Table layerpointssingle
        database.execSQL("CREATE TABLE layerpointssingle ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "name TEXT,"+
        " regionid INTEGER,"+
        " c1 INTEGER,"+
        " c2 INTEGER,"+
        " type TEXT,"+
        " coordtype INTEGER,"+
        " distance INTEGER,"+
        " lastused INTEGER,"+
        " layerpointid TEXT,"+
        " UNIQUE (regionid,layerpointid)"+
        ");");

        // Table regionpreferences
        database.execSQL("CREATE TABLE regionpreferences ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "regionid INTEGER,"+
        " jtm INTEGER,"+
        " mapzoom INTEGER,"+
        " stopareaid INTEGER,"+
        " ticketcode TEXT,"+
        " c1 INTEGER,"+
        " c2 INTEGER,"+
        " activatemanualy INTEGER DEFAULT -1,"+
        "UNIQUE (regionid)"+
        ");");

        // Table weblinks
        database.execSQL("CREATE TABLE weblinks ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "regionid INTEGER,"+
        " url TEXT,"+
        " features TEXT,"+
        " featuresVehicleMap TEXT,"+
        " flags INTEGER"+
        " );");

        // Table journeyqueries
        database.execSQL("CREATE TABLE journeyqueries ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "regionid INTEGER,"+
        " fromid INTEGER,"+
        " toid INTEGER,"+
        " lastused INTEGER,"+
        " key TEXT,"+
        " UNIQUE (regionid, key)"+
        ");");

        // Table journeyprices
        database.execSQL("CREATE TABLE journeyprices ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "typename TEXT,"+
        " price TEXT,"+
        " type TEXT,"+
        " description TEXT,"+
        " code TEXT,"+
        " codestatus INTEGER,"+
        " amount INTEGER,"+
        " currency TEXT,"+
        " abbrname TEXT,"+
        " imagepath TEXT,"+
        " containscount INTEGER DEFAULT 1"+
        ");");

        // Table ticketpreviews
        database.execSQL("CREATE TABLE ticketpreviews ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "validstart INTEGER,"+
        " validend INTEGER,"+
        " real_last_activation INTEGER,"+
        " is_shared BOOLEAN,"+
        " validcount INTEGER,"+
        " validused BLOB,"+
        " flags INTEGER,"+
        " regionid INTEGER,"+
        " session TEXT,"+
        " uuid TEXT,"+
        " ordernumber TEXT,"+
        " validtext TEXT,"+
        " desc TEXT,"+
        " priceid INTEGER,"+
        "ctime INTEGER,"+
        "clientflags INTEGER,"+
        " inactiveticketpreview BLOB,"+
        "  UNIQUE (session)"+
        ");");

        // Table regionjtc
        database.execSQL("CREATE TABLE regionjtc ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "regionid INTEGER,"+
        " quantity INTEGER,"+
        " ticketindex INTEGER,"+
        " tickettype INTEGER,"+
        " ticketcode TEXT"+
        ");");

        // Table cardsessions
        database.execSQL("CREATE TABLE cardsessions ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "cardsession TEXT,"+
        " lastused INTEGER,"+
        " pmid INTEGER DEFAULT -1,"+
        "UNIQUE (cardsession)"+
        ");");

        // Table orderticketrelation
        database.execSQL("CREATE TABLE orderticketrelation ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "region INTEGER,"+
        " bookingorder TEXT,"+
        " ticket TEXT,"+
        " UNIQUE (region , bookingorder)"+
        ");");

        // Table timetablepreferences
        database.execSQL("CREATE TABLE timetablepreferences ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        " checksum BLOB,"+
        " scroll BLOB,"+
        " used INTEGER"+
        " );");

        // Table timetablereferences
        database.execSQL("CREATE TABLE timetablereferences ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        " region INTEGER,"+
        " name TEXT,"+
        " said INTEGER,"+
        " prefid INTEGER,"+
        " dirname TEXT,"+
        " validfromtext TEXT,"+
        " validtotext TEXT,"+
        " ridba BLOB,"+
        " ridbahash INTEGER,"+
        " lastused INTEGER,"+
        " UNIQUE (ridbahash)"+
        ");");

        // Table ticketlogs
        database.execSQL("CREATE TABLE ticketlogs ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "region INTEGER,"+
        " area TEXT,"+
        " type TEXT,"+
        " number TEXT,"+
        " code TEXT,"+
        " price TEXT,"+
        " date INTEGER"+
        " );");

        // Table ticketypeselection
        database.execSQL("CREATE TABLE ticketypeselection ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        " region INTEGER,"+
        " position INTEGER,"+
        " level INTEGER,"+
        " selection INTEGER,"+
        " count_position INTEGER,"+
        " UNIQUE (region , level , position)"+
        ");");

        // Table keyvalue
        database.execSQL("CREATE TABLE keyvalue ("+
        " _id INTEGER PRIMARY KEY autoincrement,"+
        "key TEXT,"+
        " blobvalue BLOB,"+
        " ctime INTEGER,"+
        " longvalue INTEGER,"+
        " textvalue TEXT,"+
        " UNIQUE (key)"+
        ");");


        // Triggers
        database.execSQL("CREATE TRIGGER if not exists delete_timetable_reference "+
        " AFTER DELETE  ON[timetablereferences] "+
        " for each row "+
        " BEGIN"+
        "    delete from timetablepreferences "+
        "  WHERE _id = old.prefid; "+
        "   delete from layerpointsmultible "+
        "  WHERE _id = old.said; "+
        " END;");

        // Deleting a journey query removes both its end points from layerpointsmultible, e.g. a
        // row with fromid 5 and toid 9 deletes the layer points with _id 5 and 9.
        database.execSQL("CREATE TRIGGER if not exists delete_jq_layerpoints "+
        " AFTER DELETE  ON[journeyqueries] "+
        " for each row "+
        " BEGIN"+
        "    delete from layerpointsmultible "+
        "  WHERE _id IN (old.fromid,old.toid); "+
        " END;");

        // Deleting a ticket preview deletes the journeyprices row whose _id equals its priceid.
        database.execSQL("CREATE TRIGGER if not exists delete_patterntitcket_price "+
        " AFTER DELETE  ON[ticketpreviews] "+
        " for each row "+
        " BEGIN"+
        "    delete from journeyprices "+
        "  WHERE _id = old.priceid; "+
        " END;");

        // Matches regionpreferences and weblinks on the deleted row's region column, not its _id.
        // Deleting regionpreferences rows here in turn fires delete_regionpreferences_data below.
        database.execSQL("CREATE TRIGGER if not exists delete_region_data "+
        " AFTER DELETE  ON[regions] "+
        " for each row "+
        " BEGIN"+
        "    delete from layerpointsmultible "+
        "  WHERE _id = old.stopareaid; "+
        "\tdelete from regionpreferences"+
        "\tWHERE regionid = old.region; "+
        "\tdelete from weblinks"+
        "\tWHERE regionid = old.region; "+
        " END;");

        // Removes the stop-area point referenced by the deleted preferences row; this also runs
        // when delete_region_data removes preferences for a region.
        database.execSQL("CREATE TRIGGER if not exists delete_regionpreferences_data "+
        " AFTER DELETE  ON[regionpreferences] "+
        " for each row "+
        " BEGIN"+
        "    delete from layerpointsmultible "+
        "  WHERE _id = old.stopareaid; "+
        " END;");

    }

    /**
     * Runs one statement and reports failure as false instead of throwing, unless throwOnException
     * is set. The upgrade steps use the false result to detect that an ALTER could not run, e.g.
     * an ALTER on a table that does not exist throws "no such table", this returns false, and the
     * step then creates the table instead.
     */
    private boolean executeSQLQuery(SQLiteDatabase db, String sql, boolean throwOnException) {
        try {
            db.execSQL(sql);
            return true;
        } catch (SQLException ex) {
            if(throwOnException) {
                // Rethrown when the caller treats the statement as required; the exception then
                // leaves onUpgrade and the open fails.
                throw ex;
            } else {
                return false;
            }
        }
    }

    /**
     * Non-throwing form; any SQLException is swallowed and only the boolean reports it.
     */
    private boolean executeSQLQuery(SQLiteDatabase db, String sql){
        return executeSQLQuery(db, sql, false);
    }

    /**
     * The switch jumps to the step for the stored version and falls through every later case, so
     * the stored version decides where the migration starts. For example, oldVersion 9 runs the
     * steps of cases 9, 10, 11, 12, 13, 14 and 16, then stops at break. An oldVersion with no case
     * label goes straight to default and runs no step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Each case falls through so that all later upgrade steps are applied as well.
        switch (oldVersion) {
            // Adds tickettype with 0 for existing rows; if the ALTER fails, the table is created
            // at its full current layout, and a failure of that create is thrown.
            case 2: {
                if(!executeSQLQuery(database, "ALTER TABLE regionjtc ADD tickettype INTEGER DEFAULT " + Integer.toString(0))) {
                    executeSQLQuery(database, "CREATE TABLE regionjtc ("+
                                    " _id INTEGER PRIMARY KEY autoincrement,"+
                                    "regionid INTEGER,"+
                                    " quantity INTEGER,"+
                                    " ticketindex INTEGER,"+
                                    " tickettype INTEGER,"+
                                    " ticketcode TEXT"+
                                    ");",
                            true
                    );
                }
            }
            // Adds clientflags; a failed ALTER falls back to creating ticketpreviews at its
            // current layout, and a failure there is thrown.
            case 4: {
                if(!executeSQLQuery(database, "ALTER TABLE ticketpreviews ADD clientflags INTEGER")) {
                    //the table didn't exist so we can't drop the table here
                    executeSQLQuery(database, "CREATE TABLE ticketpreviews ("+
                                    " _id INTEGER PRIMARY KEY autoincrement,"+
                                    "validstart INTEGER,"+
                                    " validend INTEGER,"+
                                    " real_last_activation INTEGER,"+
                                    " is_shared BOOLEAN,"+
                                    " validcount INTEGER,"+
                                    " validused BLOB,"+
                                    " flags INTEGER,"+
                                    " regionid INTEGER,"+
                                    " session TEXT,"+
                                    " uuid TEXT,"+
                                    " ordernumber TEXT,"+
                                    " validtext TEXT,"+
                                    " desc TEXT,"+
                                    " priceid INTEGER,"+
                                    "ctime INTEGER,"+
                                    "clientflags INTEGER,"+
                                    " inactiveticketpreview BLOB,"+
                                    "  UNIQUE (session)"+
                                    ");",
                            true
                    );
                }
            }
            // Adds imagepath to journeyprices; a failed ALTER falls back to creating the table,
            // throwing if that also fails.
            case 6: {
                if(!executeSQLQuery(database, "ALTER TABLE journeyprices ADD imagepath TEXT")) {
                    executeSQLQuery(database, "CREATE TABLE journeyprices ("+
                                    " _id INTEGER PRIMARY KEY autoincrement,"+
                                    "typename TEXT,"+
                                    " price TEXT,"+
                                    " type TEXT,"+
                                    " description TEXT,"+
                                    " code TEXT,"+
                                    " codestatus INTEGER,"+
                                    " amount INTEGER,"+
                                    " currency TEXT,"+
                                    " abbrname TEXT,"+
                                    " imagepath TEXT,"+
                                    " containscount INTEGER DEFAULT 1"+
                                    ");",
                            true
                    );
                }
            }
            // Existing preference rows get -1 for activatemanualy, matching the column default
            // used by onCreate.
            case 7: {
                if(!executeSQLQuery(database, "ALTER TABLE regionpreferences ADD activatemanualy INTEGER DEFAULT -1")) {
                    executeSQLQuery(database, "CREATE TABLE regionpreferences ("+
                                    " _id INTEGER PRIMARY KEY autoincrement,"+
                                    "regionid INTEGER,"+
                                    " jtm INTEGER,"+
                                    " mapzoom INTEGER,"+
                                    " stopareaid INTEGER,"+
                                    " ticketcode TEXT,"+
                                    " c1 INTEGER,"+
                                    " c2 INTEGER,"+
                                    " activatemanualy INTEGER DEFAULT -1,"+
                                    "UNIQUE (regionid)"+
                                    ");",
                            true
                    );
                }
            }
            // Existing price rows get a containscount of 1; a failed ALTER falls back to creating
            // the table, throwing if that also fails.
            case 8: {
                if(!executeSQLQuery(database, "ALTER TABLE journeyprices ADD containscount INTEGER DEFAULT 1")) {
                    executeSQLQuery(database, "CREATE TABLE journeyprices ("+
                                    " _id INTEGER PRIMARY KEY autoincrement,"+
                                    "typename TEXT,"+
                                    " price TEXT,"+
                                    " type TEXT,"+
                                    " description TEXT,"+
                                    " code TEXT,"+
                                    " codestatus INTEGER,"+
                                    " amount INTEGER,"+
                                    " currency TEXT,"+
                                    " abbrname TEXT,"+
                                    " imagepath TEXT,"+
                                    " containscount INTEGER DEFAULT 1"+
                                    ");",
                            true
                    );
                }
            }
            // Creating keyvalue without throwing leaves an already existing table and its rows
            // untouched.
            case 9: {
                executeSQLQuery(database, "CREATE TABLE keyvalue ("+
                                " _id INTEGER PRIMARY KEY autoincrement,"+
                                "key TEXT,"+
                                " blobvalue BLOB,"+
                                " ctime INTEGER,"+
                                " longvalue INTEGER,"+
                                " textvalue TEXT,"+
                                " UNIQUE (key)"+
                                ");",
                        false
                );
                // ticketypeselection is dropped and rebuilt, so its stored selections are
                // discarded; the drop's failure on a missing table is ignored.
                executeSQLQuery(database, "DROP TABLE ticketypeselection");
                executeSQLQuery(database, "CREATE TABLE ticketypeselection ("+
                                " _id INTEGER PRIMARY KEY autoincrement,"+
                                " region INTEGER,"+
                                " position INTEGER,"+
                                " level INTEGER,"+
                                " selection INTEGER,"+
                                " count_position INTEGER,"+
                                " UNIQUE (region , level , position)"+
                                ");");
            }
            // Existing ticket previews get -2 in buytimestamp; from this step on, a failed
            // fallback create is ignored rather than thrown.
            case 10: {
                if(!executeSQLQuery(database, "ALTER TABLE ticketpreviews ADD buytimestamp INTEGER DEFAULT -2")) {
                    executeSQLQuery(database, "CREATE TABLE ticketpreviews ("+
                                    " _id INTEGER PRIMARY KEY autoincrement,"+
                                    "validstart INTEGER,"+
                                    " validend INTEGER,"+
                                    " real_last_activation INTEGER,"+
                                    " is_shared BOOLEAN,"+
                                    " validcount INTEGER,"+
                                    " validused BLOB,"+
                                    " flags INTEGER,"+
                                    " regionid INTEGER,"+
                                    " session TEXT,"+
                                    " uuid TEXT,"+
                                    " ordernumber TEXT,"+
                                    " validtext TEXT,"+
                                    " desc TEXT,"+
                                    " priceid INTEGER,"+
                                    "ctime INTEGER,"+
                                    "clientflags INTEGER,"+
                                    " inactiveticketpreview BLOB,"+
                                    "  UNIQUE (session)"+
                                    ");",
                            false
                    );
                }
            }
            // Existing card sessions get -1 in pmid, matching the column default used by onCreate.
            case 11: {
                if(!executeSQLQuery(database, "ALTER TABLE cardsessions ADD pmid INTEGER DEFAULT -1")) {
                    executeSQLQuery(database, "CREATE TABLE cardsessions ("+
                                    " _id INTEGER PRIMARY KEY autoincrement,"+
                                    "cardsession TEXT,"+
                                    " lastused INTEGER,"+
                                    " pmid INTEGER DEFAULT -1,"+
                                    "UNIQUE (cardsession)"+
                                    ");",
                            false
                    );
                }
            }
            // Existing regions get 0 in timezoneindex; a failed ALTER falls back to a non-throwing
            // create.
            case 12: {
                if(!executeSQLQuery(database, "ALTER TABLE regions ADD timezoneindex INTEGER DEFAULT 0")) {
                    executeSQLQuery(database, "CREATE TABLE regions ("+
                                    " _id INTEGER PRIMARY KEY autoincrement,"+
                                    "name TEXT,"+
                                    " region INTEGER,"+
                                    " features INTEGER,"+
                                    " featuresVehicleMap INTEGER,"+
                                    " flags INTEGER,"+
                                    " smsnumber TEXT,"+
                                    " stopareaid INTEGER,"+
                                    " colorbytes BLOB,"+
                                    " validsbytes BLOB,"+
                                    " timezoneindex INTEGER,"+
                                    " UNIQUE (region)"+
                                    ");",
                            false
                    );
                }
            }
            // Each ALTER's failure is ignored, e.g. when the column already exists, so every
            // statement in this step runs whatever the earlier ones did.
            case 13: {
                executeSQLQuery(database, "ALTER TABLE ticketypeselection ADD count_position INTEGER DEFAULT -2");
                executeSQLQuery(database, "ALTER TABLE ticketpreviews ADD real_last_activation INTEGER DEFAULT 0");
                executeSQLQuery(database, "ALTER TABLE ticketpreviews ADD is_shared BOOLEAN");
                executeSQLQuery(database, "ALTER TABLE ticketpreviews ADD validcount INTEGER DEFAULT 1");
                executeSQLQuery(database, "ALTER TABLE ticketpreviews ADD validused BLOB DEFAULT NULL");
                executeSQLQuery(database, "ALTER TABLE ticketpreviews ADD inactiveticketpreview BLOB DEFAULT NULL");

                //Rebuild ticketpreviews with the current schema while keeping its rows
                String clums = StringUtils.join(PatternTicketPreview.COLUMS, ",");

                // The backup, drop, create and copy-back run as raw SQL between this BEGIN and the
                // COMMIT below, with each statement's failure ignored.
                executeSQLQuery(database, "BEGIN TRANSACTION;");
                // The backup table holds only the listed column names, without types; the && skips
                // the copy when the temporary table cannot be created.
                boolean backedUp = executeSQLQuery(database, "CREATE TEMPORARY TABLE tp_backup(" + clums + ");")
                        && executeSQLQuery(database, "INSERT INTO tp_backup SELECT " + clums + " FROM ticketpreviews;");
                // ticketpreviews is dropped only when both backup statements succeeded, so its
                // rows are not discarded when they were not copied.
                if(backedUp) {
                    executeSQLQuery(database, "DROP TABLE ticketpreviews;");
                }
                // If the drop did not run, this create fails on the existing table, that failure
                // is ignored, and the old table keeps its rows.
                executeSQLQuery(database, "CREATE TABLE ticketpreviews ("+
                                " _id INTEGER PRIMARY KEY autoincrement,"+
                                "validstart INTEGER,"+
                                " validend INTEGER,"+
                                " real_last_activation INTEGER,"+
                                " is_shared BOOLEAN,"+
                                " validcount INTEGER,"+
                                " validused BLOB,"+
                                " flags INTEGER,"+
                                " regionid INTEGER,"+
                                " session TEXT,"+
                                " uuid TEXT,"+
                                " ordernumber TEXT,"+
                                " validtext TEXT,"+
                                " desc TEXT,"+
                                " priceid INTEGER,"+
                                "ctime INTEGER,"+
                                "clientflags INTEGER,"+
                                " inactiveticketpreview BLOB,"+
                                "  UNIQUE (session)"+
                                ");");

                //recreate the trigger that is deleted
                executeSQLQuery(database, "CREATE TRIGGER if not exists delete_patterntitcket_price "+
                        " AFTER DELETE  ON[ticketpreviews] "+
                        " for each row "+
                        " BEGIN"+
                        "    delete from journeyprices "+
                        "  WHERE _id = old.priceid; "+
                        " END;");


                // Copies rows back by column name, so every name in PatternTicketPreview.COLUMS
                // must be a column of the rebuilt table; columns not listed take their defaults.
                executeSQLQuery(database, "INSERT INTO ticketpreviews(" + clums + ") SELECT " + clums + " FROM tp_backup;");
                // The temporary table is dropped once its rows are copied back.
                executeSQLQuery(database, "DROP TABLE tp_backup;");
                executeSQLQuery(database, "COMMIT;");
            }
            // Adds description to journeyprices with NULL for existing rows; a failed ALTER falls
            // back to a non-throwing create.
            case 14: {
                if(!executeSQLQuery(database, "ALTER TABLE journeyprices ADD description TEXT DEFAULT NULL")) {
                    executeSQLQuery(database, "CREATE TABLE journeyprices ("+
                                    " _id INTEGER PRIMARY KEY autoincrement,"+
                                    "typename TEXT,"+
                                    " price TEXT,"+
                                    " type TEXT,"+
                                    " description TEXT,"+
                                    " code TEXT,"+
                                    " codestatus INTEGER,"+
                                    " amount INTEGER,"+
                                    " currency TEXT,"+
                                    " abbrname TEXT,"+
                                    " imagepath TEXT,"+
                                    " containscount INTEGER DEFAULT 1"+
                                    ");",
                            false
                    );
                }
            }
            // The trigger is dropped first because "if not exists" alone would keep an existing
            // delete_region_data with its earlier body; after this, deleting a region also clears
            // its regionpreferences and weblinks rows.
            case 16: {
                executeSQLQuery(database, "DROP TRIGGER if exists delete_region_data");
                executeSQLQuery(database, "CREATE TRIGGER if not exists delete_region_data "
                                + " AFTER DELETE  ON[regions] "
                                + " for each row "
                                + " BEGIN"
                                + "    delete from layerpointsmultible "
                                + "  WHERE _id = old.stopareaid; "
                                + "\tdelete from regionpreferences"
                                + "\tWHERE regionid = old.region; "
                                + "\tdelete from weblinks"
                                + "\tWHERE regionid = old.region; "
                                + " END;"
                );
                // Last step, so the upgrade ends here for every oldVersion that reaches it.
                break;
            }
            // Reached only for an oldVersion without a case label, e.g. 1, 3, 5 or 15; the method
            // returns without changing the schema, and SQLiteOpenHelper still records the new
            // version.
            default: return;
        }

    }

    /**
     * The exception is caught by the overridden getters, which delete mDatabaseFile and open
     * again.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        //WE should never end up here, but if we do then reset the database.
        throw new SQLiteDowngradeFailedException();
    }

    /**
     * Builds a SELECT of iDBFactory.getColums() from table with the given filter and order, and
     * passes each row to Construct together with the database, so a factory can run further
     * queries. Returns an empty list, never null, when nothing matches; an exception from
     * Construct propagates after the cursor is closed in finally.
     */
    public List<DBItem> FindAll(String table, String whereClause, String whereArgs[], String orderBy, IDBFactory iDBFactory){
        List<DBItem> items = new ArrayList<DBItem>();
        SQLiteDatabase database = getWritableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table);
        Cursor c = sqLiteQueryBuilder.query(database, iDBFactory.getColums(), whereClause, whereArgs, null, null, orderBy, null);
        try {
            while(c.moveToNext()){
                DBItem item = iDBFactory.Construct(database, c);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Note the argument order: limit comes before orderBy, unlike the ORDER BY-only overload.
     * limit is an SQL LIMIT string such as "10", or null for no limit. Any exception while reading
     * rows is printed and the items built so far are returned.
     */
    public List<DBItem> FindAll(String table, String whereClause, String whereArgs[], String limit, final String orderBy, IDBFactory iDBFactory){
        List<DBItem> items = new ArrayList<DBItem>();
        SQLiteDatabase database = getWritableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table);
        Cursor c = sqLiteQueryBuilder.query(database, iDBFactory.getColums(), whereClause, whereArgs, null, null, orderBy, limit);
        try {

            while(c.moveToNext()){
                DBItem item = iDBFactory.Construct(database, c);
                items.add(item);
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * Returns the first row matching the filter, built by the factory, or null when none matches.
     * With no ORDER BY, SQLite does not define which row comes first when several match.
     */
    public DBItem Find(String table, String whereClause, String whereArgs[], IDBFactory iDBFactory){
        SQLiteDatabase database = getWritableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table);
        Cursor c = sqLiteQueryBuilder.query(database, iDBFactory.getColums(), whereClause, whereArgs, null , null, null, "1");
        try {
            if(c.moveToNext()){
                DBItem item = iDBFactory.Construct(database, c);
                return item;
            }
        } finally {
            c.close();
        }

        return null;
    }

    /**
     * Looks up one row by primary key; the id is bound as text through the "_id = ?" placeholder,
     * and null is returned when no row has it.
     */
    public DBItem Find(String table, long id, IDBFactory iDBFactory){
        SQLiteDatabase database = getWritableDatabase();
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(table);
        Cursor c = sqLiteQueryBuilder.query(database, iDBFactory.getColums(), "_id = ?", new String[] {Long.toString(id)}, null , null, null, "1");
        try {
            if(c.moveToNext()){
                DBItem item = iDBFactory.Construct(database, c);
                return item;
            }
        } finally {
            c.close();
        }
        return null;
    }

    /**
     * The item writes itself through the writable database; the long comes straight from
     * DBItem.Create.
     */
    public long Create(final DBItem item){
        return item.Create(getWritableDatabase());
    }

    /**
     * Same as Create but calls the item's single-table variant.
     */
    public long CreateSingleTable(final DBItem item){
        return item.CreateSingleTable(getWritableDatabase());
    }

    //Debug
    public void GetCountOnTable(final Activity activity, final String table) {

        // Opens the writable database, so a first call here can also run create, upgrade or the
        // downgrade reset.
        SQLiteDatabase database = getWritableDatabase();
        try {
            // Only _id is selected because only the row count is shown.
            final Cursor c = database.query(table, new String[] {"_id"}, null, null, null, null, null);

            // A Toast has to be shown on the UI thread, so the count is read from the cursor
            // there, after this method has returned.
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Toast.makeText(activity,
                            table + " has " + Integer.toString(c.getCount()) + " rows",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        } catch (SQLiteException ex) {
            // A failed query, e.g. on a table that does not exist, is printed and no Toast is
            // shown.
            ex.printStackTrace();
        }
    }

    /**
     * Writes the item through DBItem.Update and returns its int result. A null item, or one whose
     * id is -1, is logged and gives 0 without touching the database.
     */
    public int Update(final DBItem item){
        if(item == null) {
            LogUtils.d(TAG, "Error: Cannot update null object");
        } else if(item.id != -1) {
            return item.Update(getWritableDatabase());
        } else {
            LogUtils.d(TAG, "Error: Cannot update item with id -1");
        }
        return 0;
    }

    /**
     * Any exception is printed and reported as 0; a null item also ends here, because calling
     * Delete on it throws.
     */
    public int Delete(final DBItem item){
        try {
            return item.Delete(getWritableDatabase());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;

    }

    /**
     * Same handling as Delete, through the item's single-table variant.
     */
    public int DeleteSingleTable(final DBItem item){
        try {
            return item.DeleteSingleTable(getWritableDatabase());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Lets the query helpers build typed items: getColums supplies the projection, and Construct
     * reads the cursor's current row, which has only those columns.
     */
    public static interface IDBFactory {
        public DBItem Construct(SQLiteDatabase db, Cursor c);
        public String[] getColums();
    }

    /**
     * Thrown by onDowngrade and caught only by this class's getters. It extends SQLiteException,
     * so a caller that does not catch it still sees an ordinary SQLiteException.
     */
    static class SQLiteDowngradeFailedException extends SQLiteException {
        public SQLiteDowngradeFailedException() {
        }
        public SQLiteDowngradeFailedException(String error)
        {
            super(error);
        }
    }
}
