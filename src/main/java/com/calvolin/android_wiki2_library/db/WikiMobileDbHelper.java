/*
 * Wraps one SQLite database, named wiki2, that holds two tables: history, keyed by title with a
 * lastmodified time in milliseconds, and ignore, keyed by userId. open() must run before any other
 * method, because it builds the helper and the writable database that every query uses; close()
 * releases it. Each table has create, fetch-one, fetch-all, update, delete-one and delete-all
 * methods, and all of them pass values through ? placeholders. Boolean results report whether at
 * least one row was affected.
 */
package com.calvolin.android_wiki2_library.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WikiMobileDbHelper 
{

    private static final String TAG = "WikiMobileDbHelper";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "wiki2";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops both tables.
     */
    private static final int DATABASE_VERSION = 1;    

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	// Runs only when the database file does not exist yet.
        	db.execSQL( TABLE_CREATE_HISTORY );
        	db.execSQL( TABLE_CREATE_IGNORE_LIST );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Both tables are dropped and then recreated, so every history and ignore entry is
            // lost.
            db.execSQL("DROP TABLE IF EXISTS history;");
            db.execSQL("DROP TABLE IF EXISTS ignore;");
            onCreate(db);
        }
    }    
    
	private static final String TABLE_CREATE_HISTORY = 
      	"CREATE TABLE history (title TEXT PRIMARY KEY, lastmodified BIGINT);";
	
	private static final String TABLE_CREATE_IGNORE_LIST = 
	      	"CREATE TABLE ignore (userId TEXT PRIMARY KEY);";

    public WikiMobileDbHelper( Context ctx ) 
    {
        this.mCtx = ctx;
    }
    
    public WikiMobileDbHelper open() throws SQLException 
    {
        // getWritableDatabase creates or upgrades the file as needed and throws SQLException if it
        // cannot be opened.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() 
    {
        // Closing the helper also closes mDb, so open() must be called again before any later
        // query.
        mDbHelper.close();
    }
    
    
	public long createHistoryItem(String title) 
	{
        ContentValues initialValues = new ContentValues();
        initialValues.put( "title", title );
        // Insert returns the new row id, or -1 on failure, for example a title that already exists
        // under the primary key.
        initialValues.put( "lastmodified", System.currentTimeMillis());
        return mDb.insert( "history", null, initialValues );
    }
    
    public Cursor fetchHistoryItem( String title ) throws SQLException 
    {
    	// The primary key limits the result to at most one row.
    	Cursor cursor =
    		mDb.query( true, 
    				"history", 
    				new String[] { "title" },
    				"title=?",
                    new String[] { title },
                    null, 
                    null, 
                    null, 
                    null);
    	
        // Leaves the cursor on its first row; callers here only read getCount.
        if (cursor != null) 
            cursor.moveToFirst();
        
        return cursor;
    }

    public boolean updateHistoryItem( String title)
    {
        ContentValues args = new ContentValues();
        args.put( "title", title );
        args.put( "lastmodified", System.currentTimeMillis());
        // The title is rewritten unchanged, so only lastmodified changes, which moves the title to
        // the front of fetchAllHistory.
        return mDb.update( "history", args, "title=?", new String[] { title }) > 0;
    }
     
    public boolean deleteHistoryItem( String title )
    {
        return mDb.delete( "history", "title=?", new String[] { title }) > 0;
    }

    public boolean deleteAllHistory()
    {
        // A null where clause deletes every row; the result is false if the table was already
        // empty.
        return mDb.delete( "history", null, null ) > 0;
    }
    
    public Cursor fetchAllHistory() 
    {
        // Newest first; GetAllHistory relies on this order to keep the most recent titles.
        return mDb.query(
        		"history", 
        		new String[] { "title" }, 
        		null, 
        		null, 
        		null, 
        		null, 
        		"lastmodified DESC");   
    }
    
    
	public long createIgnoreItem(String userId) 
	{
        ContentValues initialValues = new ContentValues();
        initialValues.put( "userId", userId );
        return mDb.insert( "ignore", null, initialValues );
    }

	public Cursor fetchIgnoreItem( String userId ) throws SQLException 
	{
		Cursor cursor =
				mDb.query( true,
						"ignore",
						new String[] { "userId" },
						"userId=?",
						new String[] { userId },
						null,
						null,
						null,
						null);

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

    public boolean updateIgnoreItem( String userId )
    {
        ContentValues args = new ContentValues();
        args.put( "userId", userId );
		return mDb.update( "ignore", args, "userId=?", new String[] { userId }) > 0;
    }

    public boolean deleteIgnoreItem( String userId )
    {
        return mDb.delete( "ignore", "userId=?", new String[] { userId }) > 0;
    }

    public boolean deleteAllIgnoreItems()
    {
        return mDb.delete( "ignore", null, null ) > 0;
    }

    public Cursor fetchAllIgnoreItems()
    {
        // Sorted by userId descending; this order decides which ids GetAllIgnoreItems keeps and
        // which it deletes.
        return mDb.query(
        		"ignore",
				new String[] { "userId" },
				null,
				null,
				null,
				null,
				"userId DESC");
    }

}
