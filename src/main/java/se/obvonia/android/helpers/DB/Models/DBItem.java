/*
 * Base for rows kept in SQLite. Subclasses supply Create, Update and Delete against a database,
 * and the base holds the row id, which stays -1 until a cursor or a subclass sets it.
 */
package se.obvonia.android.helpers.DB.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.io.Serializable;

public abstract class DBItem implements Serializable, BaseColumns
{
	public static final String COLUMN_ROW_ID = "_id";

	public long id;

	public abstract long Create(SQLiteDatabase database);
	public abstract int Update(SQLiteDatabase database);
	public abstract int Delete(SQLiteDatabase database);

	public void Create(ContentValues value)
	{
	}

	public long CreateSingleTable(SQLiteDatabase database)
	{
		return -1;
	}

	public int DeleteSingleTable(SQLiteDatabase database)
	{
		return 0;
	}

	public DBItem(Cursor cursor)
	{
		id = -1;
		
		// getColumnIndex gives -1 when the cursor has no "_id" column, so in that case id keeps
		// -1.
		int idx = cursor.getColumnIndex(COLUMN_ROW_ID);
		if( idx != -1) {
			id = cursor.getLong(idx);
		}
	}

	public long getTime() {
		return System.currentTimeMillis();
	}

	public DBItem()
	{
		id = -1;
	}

}
