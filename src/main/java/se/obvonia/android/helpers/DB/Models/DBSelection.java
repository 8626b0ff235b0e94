/*
 * Bundles a where clause, its bound arguments, a sort order and a limit for one query. Each
 * shorter constructor passes null for whatever it omits and forwards to the four-argument one.
 */
package se.obvonia.android.helpers.DB.Models;

public class DBSelection 
{
	public String where;
	public String[] whereArgs;
	public String sortOrder;
	public String limit;

	public DBSelection()
	{
		this(null, null, null, null );
	}

	public DBSelection(String where, String orderPrder)
	{
		this(where, null, orderPrder, null );
	}
	
	public DBSelection(String where, String[] whereArgs)
	{
		this(where, whereArgs, null );
	}
	
	public DBSelection(String where, String[] whereArgs, String sortOrder)
	{
		this(where, whereArgs, sortOrder, null );
	}
	
	public DBSelection(String where, String[] whereArgs, int limit)
	{
		// limit is held as text, so an int limit of 20 is stored as "20".
		this(where, whereArgs, null, Integer.toString(limit) );
	}
	
	public DBSelection(String where, String[] whereArgs,  String sortOrder, String limit)
	{
		this.where 		= where;
		this.whereArgs 	= whereArgs;
		this.sortOrder	= sortOrder;
		this.limit		= limit;
	}
}
