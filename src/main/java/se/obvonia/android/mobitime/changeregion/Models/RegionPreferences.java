/*
 * Keeps one region's user preferences (a transport-mode mask, map zoom, a coordinate pair, a stop
 * area and a ticket code) and moves them between a SQLite row, a byte stream and plain fields. The
 * table allows one row per region id, so Create replaces any older row for that region, while
 * Update matches on region id. The stop area is stored in its own table and linked by stopAreaId.
 * Create writes the stop area first to learn that id, and a trigger deletes the stop area row when
 * its preference row is deleted. The coordinate pair holds latitude and longitude in millionths of
 * a degree, with Integer.MIN_VALUE meaning no point.
 */
package se.obvonia.android.mobitime.changeregion.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import se.obvonia.android.helpers.DB.Models.DBItem;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.map.LayerPoint;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;

public class RegionPreferences extends DBItem implements Serializable {

    static public final String TABLE_NAME = "regionpreferences";

    static public final String COLUMN_REGION_ID = "regionid";
    static public final String COLUMN_JTM = "jtm";
    static public final String COLUMN_MAP_ZOOM = "mapzoom";
    static public final String COLUMN_STOP_AREA_ID = "stopareaid";
    static public final String COLUMN_TICKET_CODE = "ticketcode";
    static public final String COLUMN_C1 = "c1";
    static public final String COLUMN_C2 = "c2";
    static public final String COLUMN_ACTIVATE_MANUALY = "activatemanualy";

    /**
     * This is the projection Find uses. The cursor constructor looks each column up by name, so
     * the order does not matter, but every column it reads must be listed here.
     */
    static public final String[] COLUMS = {
            "_id",
            COLUMN_REGION_ID,
            COLUMN_JTM,
            COLUMN_MAP_ZOOM,
            COLUMN_STOP_AREA_ID,
            COLUMN_TICKET_CODE,
            COLUMN_C1,
            COLUMN_C2,
            COLUMN_ACTIVATE_MANUALY
    };

    static public final String ON_DELETE_TRIGGER_NAME = "delete_regionpreferences_data";

    /**
     * The UNIQUE constraint on regionid is what lets Create replace a region's row. The default of
     * -1 for the manual-activation column equals ACTIVATION_STATE_NOT_SELECTED.
     */
    static public final String TABLE_CREATE =
            "CREATE TABLE "+TABLE_NAME+" ( " +
                "_id INTEGER PRIMARY KEY autoincrement," +
                COLUMN_REGION_ID+" INTEGER," +
                " "+COLUMN_JTM+" INTEGER," +
                " "+COLUMN_MAP_ZOOM+" INTEGER," +
                " "+COLUMN_STOP_AREA_ID+" INTEGER," +
                " "+COLUMN_TICKET_CODE+" TEXT," +
                " "+COLUMN_C1+" INTEGER," +
                " "+COLUMN_C2+" INTEGER,"+
                " "+COLUMN_ACTIVATE_MANUALY+" INTEGER DEFAULT -1," +
                "UNIQUE (" +
                COLUMN_REGION_ID +
                ")" +
                ");";

    /**
     * After a row is deleted, this removes the layerpointsmultible row whose _id equals the
     * deleted row's stop area id, so the stop area does not outlive its preferences.
     */
    static public final String TRIGGER_ON_DELETE_CREATE =
            "CREATE TRIGGER if not exists "+ON_DELETE_TRIGGER_NAME+" " +
                    " AFTER DELETE " +
                    " ON[" +TABLE_NAME+ "] " +
                    " for each row " +
                    " BEGIN" +
                    "    delete from layerpointsmultible" +
                    "   WHERE _id = old."+COLUMN_STOP_AREA_ID+";" +
                    "  END;";

    /**
     * Latitude and longitude times 1E6, truncated to int, as written by setLocation;
     * Integer.MIN_VALUE in either one means no point is set.
     */
    public int c1;
    public int c2;
    public int regionid;

    public long journeyTransportModes;
    public LayerPoint stoparea;
    /**
     * -1 means no stop area is linked, and the cursor constructor then skips the lookup.
     */
    public long stopAreaId = -1;
    public String ticketCode;
    public int mapZoom;
    /**
     * Lazily built from c1 and c2 by getLocation; setLocation clears it so it is rebuilt.
     */
    public LatLng mapPoint;

    public static int ACTIVATION_STATE_NOT_SELECTED = -1;
    public static int ACTIVATION_STATE_DIRECTLY = 0;
    public static int ACTIVATION_STATE_MANUALLY = 1;
    /**
     * Saved only in the database column; the byte format does not carry it.
     */
    public int manually_activate_ticket_state = ACTIVATION_STATE_NOT_SELECTED;  // 0 = directly, 1 = manual, -1 : not selected






    /**
     * Both coordinates start at Integer.MIN_VALUE, so validMapPoint is false until setLocation
     * runs.
     */
    public RegionPreferences(int regionid) {

        super();
        this.c1 = Integer.MIN_VALUE;
        this.c2 = Integer.MIN_VALUE;
        this.regionid = regionid;
    }

    /**
     * Reads the layout written by getByteArrayOutput. The leading 64-bit value is read and
     * discarded, and the mode mask is set to 0. If nothing follows it, c1 and c2 keep the int
     * default 0, not Integer.MIN_VALUE.
     */
    public RegionPreferences(int regionid, ByteArrayInput input) {

        super();
        this.regionid = regionid;
        input.readS64();
        this.journeyTransportModes = 0;

        if( input.remaining() > 0 ) {
            c1 = input.readS32();
            c2 = input.readS32();

            mapZoom = input.readS32();

            // Stop area
            {
                // The stop area is a count-prefixed block; null here matches the null block
                // written when no stop area exists.
                ByteArrayInput stopAreaInput = input.readPCountedByteArrayInput();
                if (stopAreaInput != null)
                    stoparea = LayerPoint.readLayerPoint(stopAreaInput, (byte) 1);
            }

            ticketCode = input.readString();
        }
    }

    /**
     * Builds the object from the current cursor row. The stop area itself is loaded from its own
     * table, and only when a real id is stored.
     */
    public RegionPreferences(SQLiteDatabase database, Cursor cursor) {
        super(cursor);

        journeyTransportModes = cursor.getLong(cursor.getColumnIndex(COLUMN_JTM));
        mapZoom = cursor.getInt(cursor.getColumnIndex(COLUMN_MAP_ZOOM));
        stopAreaId = cursor.getLong(cursor.getColumnIndex(COLUMN_STOP_AREA_ID));
        ticketCode = cursor.getString(cursor.getColumnIndex(COLUMN_TICKET_CODE));

        c1 = cursor.getInt(cursor.getColumnIndex(COLUMN_C1));
        c2 = cursor.getInt(cursor.getColumnIndex(COLUMN_C2));
        regionid = cursor.getInt(cursor.getColumnIndex(COLUMN_REGION_ID));
        if( stopAreaId != -1 )
            stoparea = LayerPoint.FindFromMulti(database, stopAreaId);

        manually_activate_ticket_state = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVATE_MANUALY));
    }

    // <-------- DATABASE --------->
    public static RegionPreferences Find(SQLiteDatabase database, int regionId) {

        // The limit "1" and the UNIQUE region id both mean at most one row is found. The method
        // returns null when there is none, and the cursor is closed in either case.
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(TABLE_NAME);
        Cursor cursor = query.query(database, COLUMS, COLUMN_REGION_ID + " = ?", new String[]{Integer.toString(regionId)}, null, null, null, "1");

        try {
            return cursor.moveToNext() ? new RegionPreferences(database, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The stop area is inserted first so its new id goes into this row. CONFLICT_REPLACE swaps out
     * any row with the same regionid, and the new _id, or -1 if the insert fails, is kept in id
     * and returned.
     */
    @Override
    public long Create(SQLiteDatabase database) {

        ContentValues values = new ContentValues();

        if( stoparea != null )
            stopAreaId = stoparea.Create(database);

        values.put(COLUMN_JTM, journeyTransportModes);
        values.put(COLUMN_MAP_ZOOM, mapZoom);
        values.put(COLUMN_STOP_AREA_ID, stopAreaId);
        values.put(COLUMN_TICKET_CODE, ticketCode);

        values.put(COLUMN_C1, c1);
        values.put(COLUMN_C2, c2);
        values.put(COLUMN_REGION_ID, regionid);
        values.put(COLUMN_ACTIVATE_MANUALY, manually_activate_ticket_state);

        id = database.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return id;
    }

    /**
     * The stop area is updated in place, so stopAreaId keeps its value. Rows are matched by
     * regionid, not _id, and the method returns the number of rows changed, which is 0 when the
     * region has no row yet.
     */
    @Override
    public int Update(SQLiteDatabase database) {

        if (stoparea != null)
            stoparea.Update(database);

        ContentValues values = new ContentValues();

        values.put(COLUMN_JTM, journeyTransportModes);
        values.put(COLUMN_MAP_ZOOM, mapZoom);
        values.put(COLUMN_STOP_AREA_ID, stopAreaId);
        values.put(COLUMN_TICKET_CODE, ticketCode);

        values.put(COLUMN_C1, c1);
        values.put(COLUMN_C2, c2);
        values.put(COLUMN_REGION_ID, regionid);
        values.put(COLUMN_ACTIVATE_MANUALY, manually_activate_ticket_state);


        return database.update(TABLE_NAME, values, COLUMN_REGION_ID + " = ?", new String[]{Integer.toString(regionid)});
    }

    /**
     * Matches on id, so id must hold this row's _id, for example as set by Create; the trigger
     * then removes the linked stop area.
     */
    @Override
    public int Delete(SQLiteDatabase database) {
        int count = database.delete(TABLE_NAME, "_id = ?", new String[] { Long.toString(id) });
        return count;
    }
    // <-------- DATABASE --------->

    public boolean validMapPoint() {

        return this.c1 != Integer.MIN_VALUE && this.c2 != Integer.MIN_VALUE;
    }

    public synchronized void setLocation(LatLng location) {

        // The values are scaled and truncated toward zero; for example, latitude 57.5 and
        // longitude 11.25 become 57500000 and 11250000. Clearing mapPoint makes getLocation
        // rebuild it from the new values.
        this.c1 = (int) (location.latitude*1E6);
        this.c2 = (int) (location.longitude*1E6);
        this.mapPoint = null;
    }

    public synchronized LatLng getLocation() {

        // Returns null when no point is set. Otherwise it builds the LatLng once and reuses it,
        // and because it is synchronized with setLocation the cached value cannot be left stale.
        if( this.c1 != Integer.MIN_VALUE && this.c2 != Integer.MIN_VALUE) {

            if (mapPoint == null)
                mapPoint = new LatLng((double)c1/1E6,(double)c2/1E6);

            return mapPoint;
        }

        return null;
    }

    /**
     * The layout is a 64-bit mode mask, c1, c2 and zoom as 32-bit values, a counted stop-area
     * block (null when there is none), then the ticket code. The constructor that takes a
     * ByteArrayInput reads it in the same order.
     */
    public ByteArrayOutput getByteArrayOutput() {
        ByteArrayOutput output = new ByteArrayOutput();

        output.writeS64(this.journeyTransportModes);
        output.writeS32(this.c1);
        output.writeS32(this.c2);
        output.writeS32(this.mapZoom);

        if (this.stoparea != null) {
            output.writePCountedByteArrayOutput(this.stoparea.getByteArrayOutput());
        } else {
            output.writePCountedByteArray(null);
        }

        output.writeString(this.ticketCode);

        return output;
    }

    /**
     * When no choice was stored, the caller's default is returned. Otherwise the result is true
     * only for ACTIVATION_STATE_MANUALLY, so ACTIVATION_STATE_DIRECTLY gives false.
     */
    public boolean shouldActivateTicketManually(boolean autoActivate){
        if (this.manually_activate_ticket_state == ACTIVATION_STATE_NOT_SELECTED) {
            LogUtils.d("RegPref", "Using default: " + Boolean.toString(autoActivate));
            return autoActivate;
        } else{
            LogUtils.d("RegPref", "Current state is: " + Integer.toString(
                    this.manually_activate_ticket_state));
            return this.manually_activate_ticket_state == ACTIVATION_STATE_MANUALLY;
        }
    }
}
