/*
 * Keeps the list of viewed titles in the history table through the shared
 * wikiApplication.mDbHelper. Every method returns nothing, null or false when that helper is null,
 * and logs SQLException instead of throwing it. Titles are encoded on the way in and decoded on
 * the way out, so callers always work with plain titles. Reading the full history also trims
 * stored rows past the cap.
 */
package com.calvolin.android_wiki2_library.db;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.calvolin.android_wiki2_library.wikiApplication;

import java.util.Vector;

public class History 
{
	// Records a viewed article title, refreshing its timestamp if it is already in the history.
	static public void MarkViewed( String title )
	{
		if ( wikiApplication.mDbHelper == null )
			return;
		Cursor c = null;
		// Single quotes are stored as {quote}.
		title = title.replace("'","{quote}");
		try
		{
			// A title already present only gets its timestamp refreshed, so each title has at most
			// one row and its key is never duplicated.
			c = wikiApplication.mDbHelper.fetchHistoryItem( title );
			if ( c.getCount() > 0 )
				wikiApplication.mDbHelper.updateHistoryItem( title );
			else
				wikiApplication.mDbHelper.createHistoryItem( title );
		}
		catch(SQLException e)
		{
			Log.e( "android_wiki2_library", "History.MarkTitleViewed() e=" + e );
		}
    	// If the fetch threw, c is still null, so this guard keeps the close from failing.
    	if ( c != null )
    		c.close();
	}
	
	/**
	 * Cap on returned titles. For example, with 103 stored rows the newest 100 are returned and
	 * the 3 oldest are deleted.
	 */
	static final int MAX_HISTORY = 100;
	static public Vector<String> GetAllHistory()
	{
		if ( wikiApplication.mDbHelper == null )
			return null;
		Cursor c = null;
    	// Stays null, not an empty vector, when there are no rows or the query fails.
    	Vector<String> titles = null;
		try
		{
			c = wikiApplication.mDbHelper.fetchAllHistory();
			// Perform action on results
			int num = c.getCount();
			if ( num > 0 )
			{
				int x = 0;
				while( c.moveToNext() )
				{
					if ( titles == null )
						titles = new Vector<String>();
					// Titles come back most recent first; anything beyond MAX_HISTORY is removed.
					String title = c.getString( c.getColumnIndexOrThrow( "title" ) ).replaceAll("\\Q{quote}\\E", "'");
					// The decoded title passed to DeleteFromHistory is re-encoded there, so it
					// matches the stored row.
					if ( x < MAX_HISTORY )
						titles.add( title );
					else
						History.DeleteFromHistory( title );
					x++;
				}
				
			}
		}
		catch(SQLException e)
		{
			Log.e( "android_wiki2_library", "History.GetAllHistory() e=" + e );
		}
    	if ( c != null )
    		c.close();
		return titles;
	}
	
	static public boolean DeleteFromHistory( String title )
	{
		if ( wikiApplication.mDbHelper == null )
			return false;
		boolean delete_result = false;
		title = title.replace("'","{quote}");
		try
		{
			delete_result = wikiApplication.mDbHelper.deleteHistoryItem( title );
		}
		catch(SQLException e)
		{
			Log.e( "android_wiki2_library", "History.DeleteFromHistory() e=" + e );
		}
		// False when no row matched the title or the delete failed.
		return delete_result;
	}
	
	static public boolean DeleteAllHistory()
	{
		if ( wikiApplication.mDbHelper == null )
			return false;
		boolean delete_result = false;
		try
		{
			delete_result = wikiApplication.mDbHelper.deleteAllHistory();
			Log.d( "android_wiki2_library", "History.DeleteAllHistory(). delete_result=" + delete_result );
		}
		catch(SQLException e)
		{
			Log.e( "android_wiki2_library", "History.DeleteAllHistory() e=" + e );
		}
		return delete_result;
	}


}
