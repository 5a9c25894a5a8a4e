/*
 * Maintains a set of ignored user ids in the ignore table through wikiApplication.mDbHelper.
 * MarkIgnored adds an id, or rewrites the row if it is already there. GetAllIgnoreItems returns up
 * to IGNORE_LIST_MAX ids and deletes the rest. GetIgnoreItem looks up one id, and the two delete
 * methods remove one row or all rows. Ids are stored exactly as given, with no quote encoding, and
 * SQLException is logged and turned into a null or false result.
 */
package com.calvolin.android_wiki2_library.db;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.Vector;

public class IgnoreItem
{
	/**
	 * Rows come sorted by userId descending, so with 105 rows the first 100 in that order are kept
	 * and the five that sort lowest are deleted. The table stores no timestamp, so this does not
	 * remove the oldest entries.
	 */
	static final int IGNORE_LIST_MAX = 100;

	public static void MarkIgnored(String userId )
	{
		Cursor c = null;
		try 
		{
			c = wikiApplication.mDbHelper.fetchIgnoreItem( userId );
			if ( c.getCount() > 0 )
			{
				// The same userId is written back, so the row is left unchanged and only the
				// result is logged.
				boolean update_result = wikiApplication.mDbHelper.updateIgnoreItem( userId );
				Log.d( "android_wiki2_library", "IgnoreList.MarkIgnore() userId=" + userId + ". update_result=" + update_result );
			}
			else
			{
				long insert_result = wikiApplication.mDbHelper.createIgnoreItem( userId );
				Log.d( "android_wiki2_library", "IgnoreList.MarkIgnore() userId=" + userId + ". insert_result=" + insert_result );
			}
		}
		catch(SQLException e)
		{
			Log.e( "android_wiki2_library", "IgnoreList.MarkIgnore() e=" + e );
		}
    	if ( c != null )
			c.close();
	}

	public static Vector<String> GetAllIgnoreItems()
	{
		Cursor c = null;
    	Vector<String> userIdVec = null;
		// Counts every row visited, whether it was kept or deleted.
		int x = 0;
		try
		{
			c = wikiApplication.mDbHelper.fetchAllIgnoreItems();
			// Perform action on results
			int num = c.getCount();
			if ( num > 0 )
			{
				while( c.moveToNext() )
				{
					if ( userIdVec == null )
						userIdVec = new Vector<String>();
					String userId = c.getString( c.getColumnIndexOrThrow( "userId" ));
					if ( x < IGNORE_LIST_MAX )
						userIdVec.add( userId );
					else
					{
						Log.d( "android_wiki2_library", "IgnoreItem.GetAllIgnoreItems() is deleting " + userId + " because x=" + x );
						IgnoreItem.DeleteFromIgnoreItem( userId );
					}
					x++;
				}
			}
		}
		catch(SQLException e)
		{
			Log.e( "android_wiki2_library", "IgnoreItem.GetAllIgnoreItems() e=" + e );
		}
    	if ( c != null )
    		c.close();
		return userIdVec;
	}

	/**
	 * Returns the stored id equal to id, or null when there is no such row or the query fails. A
	 * non-null result therefore means the id is ignored.
	 */
	public static String GetIgnoreItem( String id )
	{
		Cursor c = null;
		String userId = null;
		try
		{
			c = wikiApplication.mDbHelper.fetchIgnoreItem( id );
			// Perform action on results
			int num = c.getCount();
			if ( num > 0 )
			{
				// fetchIgnoreItem has already moved to the first row, so this only confirms that a
				// row is readable.
				if ( c.moveToFirst() )
				{
					userId = c.getString( c.getColumnIndexOrThrow( "userId" ));
				}
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
			Log.e( "android_wiki2_library", "IgnoreItem.GetIgnoreItem() e=" + e );
		}
    	if ( c != null )
			c.close();
		return userId;
	}

	/**
	 * True only if a row with this id was removed.
	 */
	public static boolean DeleteFromIgnoreItem( String userId )
	{
		boolean delete_result = false;
		try
		{
			delete_result = wikiApplication.mDbHelper.deleteIgnoreItem( userId );
			Log.d( "android_wiki2_library", "IgnoreItem.DeleteFromIgnoreItem() nickId=" + userId + ". delete_result=" + delete_result );
		}
		catch(SQLException e)
		{
			Log.e( "android_wiki2_library", "IgnoreItem.DeleteFromIgnoreItem() e=" + e );
		}
		return delete_result;
	}

	public static boolean DeleteAllIgnoreItems()
	{
		boolean delete_result = false;
		try
		{
			delete_result = wikiApplication.mDbHelper.deleteAllIgnoreItems();
			Log.d( "android_wiki2_library", "IgnoreItem.DeleteAllIgnoreItems(). delete_result=" + delete_result );
		}
		catch(SQLException e)
		{
			Log.e( "android_wiki2_library", "IgnoreItem.DeleteAllIgnoreItems() e=" + e );
		}
		return delete_result;
	}


}
