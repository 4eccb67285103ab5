/*
 * Keeps one SQLite table of folder records behind open, insert, read, update and delete calls.
 * Each record holds a title, hint, text body, create and update dates, and two "0"/"1" text flags.
 * A caller must call open first, which builds a DatabaseHelper and stores the handle in mDB for
 * every other method, and then call close to close the helper. DatabaseHelper creates the table
 * the first time the database file is opened. Inserts are refused once the table holds five rows,
 * and the read methods return cursors that the caller reads and manages.
 */
package com.welrivel.crypt2phile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*
 * Database routines for opening, creating, and closing database plus
 * CRUD (Create, Read, Update, Delete) record maintenance routines
 */

public class DBengine {
	
	 /**
	  * Column names are public so that callers such as Detail look up cursor columns with the same
	  * names used to build the table.
	  */
	 public static final String FOLDER_NUM="num";
	 public static final String FOLDER_TITLE="title";
	 public static final String KEY_HINT="hint";
	 public static final String TEXTBOX="textdata";
	 public static final String CREATE_DATE="createdate";
	 public static final String UPDATE_DATE="updatedate";
	 public static final String LOCK="locked";
	 public static final String STAR="starred";
           
	 private final Context mDBCtx;
	 /**
	  * Both are null until open; each open replaces them with a new helper and handle.
	  */
	 private DatabaseHelper mDBroutines;
	 private SQLiteDatabase mDB;
	 
	 private static final String DATABASE_NAME = "crypt2phile.db";
	 private static final String DATABASE_TABLE ="folders";
	 private static final int DATABASE_VERSION = 1;
	 
	 /**
	  * Every column except num is text and not null, so inserts and updates must pass non-null
	  * strings. SQLite assigns num, and it is the record number used by get, update and delete.
	  */
	 private static final String DATABASE_CREATE =
	     "create table folders (num integer primary key autoincrement, "+
	     "title text not null, hint text not null, textdata text not null, "+
	     "createdate text not null, updatedate text not null, locked text not null, "+
	     "starred text not null);";

	 
	 // Standard constructor
	 public DBengine(Context ctx) { 
	        this.mDBCtx = ctx;
	    }
	 
	    // Database open routine
	    public DBengine open() throws SQLException {  
	    	// If no writable handle can be obtained, a read-only one is used instead, so later
	    	// writes through mDB can fail while reads still work.
	    	try {
		         mDBroutines = new DatabaseHelper(mDBCtx);
	             mDB = mDBroutines.getWritableDatabase();
	    	}
	    	catch (SQLiteException e) {
	    		Log.v("Open database exception caught", e.getMessage());
	            mDB = mDBroutines.getReadableDatabase();
	    	}
	    	return this;
	    }
	    
	    
	//---closes the database---    
	public void close() {
		mDBroutines.close();
	}
	 
	
	//---insert new database record into database---
	public long newFolder(String foldertitle, String hint, String textbox, 
			                      String createdt, String dateupdt, String deletelock, String star) {
		long rc;
 
		// The rows are counted before inserting. With 5 rows the count exceeds 4, so -2 is
		// returned and nothing is written. With 4 rows the insert goes ahead and makes the fifth.
		if (DatabaseUtils.queryNumEntries(mDB, DATABASE_TABLE) > 4) {
			rc = -2;
		}
		else {
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put(FOLDER_TITLE, foldertitle);
				initialValues.put(KEY_HINT, hint);
				initialValues.put(TEXTBOX, textbox);
				initialValues.put(CREATE_DATE, createdt);
				initialValues.put(UPDATE_DATE, dateupdt);
				initialValues.put(LOCK, deletelock);
				initialValues.put(STAR, star);

				// insert returns the new num, or -1 when SQLite rejects the row, so callers see -1
				// both for this and for the caught exception.
				rc = mDB.insert(DATABASE_TABLE, null, initialValues);
			}
			catch (SQLiteException e) {
	    		Log.v("Insert into database exception caught", e.getMessage());
	    		rc = -1;
			}
		}
		
		
		return rc;
	} 
	
	
	//---deletes a particular folder
    public boolean deleteFolder(long mDBRecNum) {
	   		
    	// Returns true when at least one row had that num; an unknown number deletes nothing and
    	// gives false.
    	return	mDB.delete(DATABASE_TABLE, FOLDER_NUM + 
                "=" + mDBRecNum, null) > 0;	
	}
    
    
    //---retrieves all the folders, sorted by user selection
    public Cursor getAllFolders(int mSortTypeI) {
    	Cursor mCursor;
    	
    	switch (mSortTypeI) {
    	   // default sits with case 0, so any sort value other than 1, 2 or 3 orders by title.
    	   // Only the list columns are fetched; the hint and text body are left out.
    	   default:
    	   case 0: mCursor = mDB.query(DATABASE_TABLE,
                  new String[] {FOLDER_NUM, FOLDER_TITLE, CREATE_DATE, UPDATE_DATE, LOCK, STAR}, 
                  null, null, null, null, "title ASC", null);
                  break;
    	   // starred holds "1" or "0" as text, so descending order lists starred folders first.
    	   case 1: mCursor = mDB.query(DATABASE_TABLE,
                  new String[] {FOLDER_NUM, FOLDER_TITLE, CREATE_DATE, UPDATE_DATE, LOCK, STAR}, 
                  null, null, null, null, "starred DESC", null);
                  break;
    	   // Detail stores dates as zero-padded yyyy-MM-dd text, so descending text order puts the
    	   // newest first.
    	   case 2: mCursor = mDB.query(DATABASE_TABLE,
                  new String[] {FOLDER_NUM, FOLDER_TITLE, CREATE_DATE, UPDATE_DATE, LOCK, STAR}, 
                  null, null, null, null, "updatedate DESC", null);
                  break;
    	   case 3: mCursor = mDB.query(DATABASE_TABLE,
                  new String[] {FOLDER_NUM, FOLDER_TITLE, CREATE_DATE, UPDATE_DATE, LOCK, STAR}, 
                  null, null, null, null, "createdate DESC", null);
                  break;
    	}
    	
    	return mCursor;
    }
    
    
    //---retrieves a list of titles and number for section/search routine    
    public Cursor getAllFoldersTitleSearch(String mTitleChars) { 		
    	  // The search text is bound as an argument and wrapped in %, so it matches anywhere in
    	  // the title. SQLite LIKE ignores ASCII case, and any % or _ in the text still acts as a
    	  // wildcard.
    	  Cursor mCursor = mDB.query(DATABASE_TABLE,
    	                    new String[] {FOLDER_NUM, FOLDER_TITLE, CREATE_DATE, UPDATE_DATE, LOCK, STAR}, 
    	                    FOLDER_TITLE + " LIKE ? ",   // where
    					    new String[] {"%"+mTitleChars+"%"}, // where selectionargs
    	                    null, null, null, null);
    	  
    	return mCursor;
    }   
    	
	
	//---retrieves a particular folder
	public Cursor getFolder(long mDBRecNum) throws SQLException {
		 // Fetches every column, including the hint and text, and moves to the first row so the
		 // caller can read it at once. When no row has that num, the cursor is empty.
		 Cursor mCursor =
			         mDB.query(true, DATABASE_TABLE, 
			        	new String[] {FOLDER_NUM, FOLDER_TITLE, KEY_HINT, TEXTBOX, 
			        			      CREATE_DATE, UPDATE_DATE, LOCK, STAR}, 
					     FOLDER_NUM + "=" + mDBRecNum, null, null, 
					     null, null, null);
		        if (mCursor != null) {
		            mCursor.moveToFirst();
		        }
	     return mCursor;
 
	}
	
	
	//---updates a record in the database---
	public boolean updateFolder(long mDBRecNum, 
		String title, String hint, String textbox, String createdt, String dateupdt, String deletelock, String star) {
		
		boolean rc;
		
		try {	
		
			ContentValues args = new ContentValues();
			args.put(FOLDER_TITLE, title);
			args.put(KEY_HINT, hint);
			args.put(TEXTBOX, textbox);
			args.put(CREATE_DATE, createdt);
			args.put(UPDATE_DATE, dateupdt);
			args.put(LOCK, deletelock);
			args.put(STAR, star);
			
			
			// Every column is rewritten, including createdate, so callers pass back the stored
			// create date to keep it. The result is true only when a row with that num changed.
			rc = mDB.update(DATABASE_TABLE, args, 
					          FOLDER_NUM + "=" + mDBRecNum, null) > 0;
		}
		catch (SQLiteException e) {
    		Log.v("Update into database exception caught", e.getMessage());
    		rc = false;
		}
		
		return rc;
	}
	
	
	
	
	// Inner private class to handle the database creation and upgrade
	private static class DatabaseHelper extends SQLiteOpenHelper {
	      /**
	       * Opens the named database at version 1; onCreate runs only when the file has no version
	       * yet.
	       */
	      DatabaseHelper(Context context) {
	          super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        }
	 
	        @Override
	        public void onCreate(SQLiteDatabase db) {
		        try {
		        	db.execSQL(DATABASE_CREATE);
	           }
	           catch (SQLiteException e) {
	        	   Log.v("Create table exception", e.getMessage());
	        	   // Thrown on, so the helper records no version and the next open creates the table.
	        	   throw e;
        	}

	        }
	 
	        
	      @Override
		  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    // no schema upgrade steps
	      }
	        
	    }
}
