/*
 * Stores, in an SQLite table, which ticket belongs to which booking order in which region, with at
 * most one row per region and order pair. The static finders build instances through IDBFactory
 * callbacks, which supply the column list and turn each cursor row into a model. Create, Update
 * and Delete write the instance back, the last two matching on its _id.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.DB.MobiTimeDBOpenHelper;
import se.obvonia.android.helpers.DB.Models.DBItem;

public class OrderTicketModel extends DBItem implements Serializable {

	private static final String COLUMN_REGION = "region";
	private static final String COLUMN_ORDER = "bookingorder";
	private static final String COLUMN_TICKET = "ticket";

	public static final String TABLE_NAME = "orderticketrelation";
	/**
	 * The UNIQUE constraint makes a second insert of the same region and order fail rather than
	 * add a row.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ( " + //
			"_id" + " INTEGER PRIMARY KEY autoincrement," + //
			COLUMN_REGION + " INTEGER, " + //
			COLUMN_ORDER + " TEXT, " + //
			COLUMN_TICKET + " TEXT, " + //
			"UNIQUE (" + COLUMN_REGION + " , " + COLUMN_ORDER + ")" + //
			");";
	/**
	 * Finders pass this list so the cursor constructor can find every column it reads.
	 */
	public static final String[] COLUMS = { "_id", COLUMN_REGION, COLUMN_ORDER, COLUMN_TICKET };

	public int region;
	public String order;
	public String ticket;

	/**
	 * Loads every row of the table and filters by region in memory, so the cost grows with the
	 * whole table, not with the region's rows.
	 */
	public static List<OrderTicketModel> FindAllForRegion(MobiTimeDBOpenHelper _dbOpenHelper, int _regionID) {

		List<DBItem> objecs = _dbOpenHelper.FindAll(TABLE_NAME, null, null, null, null, new MobiTimeDBOpenHelper.IDBFactory() {

			@Override
			public String[] getColums() {
				return COLUMS;
			}

			@Override
			public DBItem Construct(SQLiteDatabase _db, Cursor _cursor) {
				return new OrderTicketModel(_db, _cursor);
			}
		});

		List<OrderTicketModel> models = new ArrayList<OrderTicketModel>();
		for(DBItem p : objecs) {
			if(p instanceof OrderTicketModel && ((OrderTicketModel) p).region == _regionID) {
				models.add((OrderTicketModel) p);
			}
		}

		return models;

	}

	public static OrderTicketModel FindOrder(MobiTimeDBOpenHelper _dbOpenHelper, int _regionID, String _order) {

		// The region is bound as text, e.g. region 3 becomes "3", alongside the order string.
		return (OrderTicketModel) _dbOpenHelper.Find(TABLE_NAME, COLUMN_REGION + " = ? AND " + COLUMN_ORDER + " = ?", new String[] { Integer.toString(_regionID), _order }, new MobiTimeDBOpenHelper.IDBFactory() {
			@Override
			public String[] getColums() {
				return COLUMS;
			}

			@Override
			public DBItem Construct(SQLiteDatabase _db, Cursor _cursor) {
				return new OrderTicketModel(_db, _cursor);
			}
		});

	}

	public static OrderTicketModel FindTicket(MobiTimeDBOpenHelper _dbOpenHelper, String _ticket) {

		return (OrderTicketModel) _dbOpenHelper.Find(TABLE_NAME, COLUMN_TICKET + " = ?", new String[] { _ticket }, new MobiTimeDBOpenHelper.IDBFactory() {
			@Override
			public String[] getColums() {
				return COLUMS;
			}

			@Override
			public DBItem Construct(SQLiteDatabase _db, Cursor _cursor) {
				return new OrderTicketModel(_db, _cursor);
			}
		});

	}

	@Override
	public long Create(SQLiteDatabase _db) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_REGION, this.region);
		values.put(COLUMN_ORDER, this.order);
		values.put(COLUMN_TICKET, this.ticket);
		// SQLiteDatabase.insert returns -1 on failure, such as a duplicate region and order, and
		// that -1 is then stored as id.
		this.id = _db.insert(TABLE_NAME, null, values);
		return this.id;
	}

	@Override
	public int Update(SQLiteDatabase _db) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_REGION, this.region);
		values.put(COLUMN_ORDER, this.order);
		values.put(COLUMN_TICKET, this.ticket);
		// Returns the number of rows changed, 0 when no row has this id.
		return _db.update(TABLE_NAME, values, "_id" + " = ?", new String[] { Long.toString(this.id) });
	}

	@Override
	public int Delete(SQLiteDatabase _db) {
		return _db.delete(TABLE_NAME, "_id" + " = ?", new String[] { Long.toString(this.id) });
	}

	public OrderTicketModel(SQLiteDatabase _db, Cursor _cursor) {
		super(_cursor);
		this.region = _cursor.getInt(_cursor.getColumnIndex(COLUMN_REGION));
		this.order = _cursor.getString(_cursor.getColumnIndex(COLUMN_ORDER));
		this.ticket = _cursor.getString(_cursor.getColumnIndex(COLUMN_TICKET));
	}

	public OrderTicketModel(int _region, String _order, String _ticket) {
		this.region = _region;
		this.order = _order;
		this.ticket = _ticket;
	}

	/**
	 * An empty ticket still counts as valid; only the order must be non-empty.
	 */
	public boolean isValid() {
		return order != null && order.length() > 0 && ticket != null;
	}

}
