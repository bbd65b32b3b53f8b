/*
 * Keeps a list of local program files in an SQLite table named Country, through an
 * SQLiteOpenHelper that creates the table and, on a version change, drops and recreates it. open()
 * must run before any other database method, because it is the only place that assigns mDb.
 * insertSomeCountries fills the table from a folder on external storage through addFile. The fetch
 * methods return cursors already moved to their first row.
 */
package de.altavo.headersave.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class ImageDbAdapter {
	
    public static final String KEY_CODE = "code";
    public static final String KEY_NAME = "name";
    public static final String KEY_LOCALFILE = "path";
    public static final String KEY_LOCALFILESHORT = "fname";
    public static final String KEY_IMG_NAME = "image";
    public static final String KEY_REGION = "region";
    public static final String KEY_ROWID = "_id";

    private static final String TAG = "CountriesDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * The UNIQUE constraint on code makes an insert with a repeated code fail, and
     * SQLiteDatabase.insert then returns -1 instead of throwing.
     */
    private static final String DATABASE_CREATE =
        "CREATE TABLE Country (_id integer PRIMARY KEY autoincrement,code,name,path,fname,image,region, UNIQUE (code));";

    private static final String DATABASE_NAME = "World";
    private static final String SQLITE_TABLE = "Country";
    /**
     * Raising this value runs onUpgrade, which drops the table and all its rows.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mCtx;


    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	Log.w(TAG, DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + SQLITE_TABLE);
            onCreate(db);
        }
    }    

    public ImageDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public ImageDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    
    public long addFile(String localFile, String localFileShort,
    						String name, String code, String region)
    {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_LOCALFILE, localFile);
    	initialValues.put(KEY_LOCALFILESHORT, localFileShort);
    	initialValues.put(KEY_CODE, code);
    	initialValues.put(KEY_NAME, name);
    	initialValues.put(KEY_REGION, region);

    	// Returns the new row id, or -1 on failure; the image column is not set and stays null.
    	return mDb.insert(SQLITE_TABLE, null, initialValues);
    }

    public boolean deleteAllCountries() {

        int doneDelete = 0;
        doneDelete = mDb.delete(SQLITE_TABLE, null , null);
        Log.w(TAG, Integer.toString(doneDelete));
        // True only if at least one row was removed, so an already empty table gives false.
        return doneDelete > 0;

    }
    
    public Cursor fetchCountriesByName(String inputText) throws SQLException {
        Log.w(TAG, String.valueOf(inputText));
        Cursor mCursor = null;
        // Null or empty text returns every row. Otherwise a DISTINCT query keeps rows whose name
        // contains the text anywhere, so "abc" matches "xabcx". Unlike fetchAllCountries, this
        // projection has no fname column.
        if (inputText == null  ||  inputText.length () == 0)  {
            mCursor = mDb.query(SQLITE_TABLE, new String[] {KEY_ROWID, KEY_CODE,
                    KEY_NAME, KEY_LOCALFILE, KEY_REGION},
                    null, null, null, null, null);
        }
        else {
        	mCursor = mDb.query(true, SQLITE_TABLE, new String[] {KEY_ROWID,
            		KEY_CODE, KEY_NAME, KEY_LOCALFILE, KEY_REGION},
            		KEY_NAME + " like ?", new String[] {"%" + inputText + "%"},
            		null, null, null, null);
        }
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchAllCountries() {

        Cursor mCursor = mDb.query(SQLITE_TABLE, new String[] {KEY_ROWID,
                KEY_CODE, KEY_NAME, KEY_LOCALFILE, KEY_LOCALFILESHORT,
                KEY_REGION}, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Adds one row per entry of the HeaderSave folder, with code set to the running index "0", "1"
     * and so on. Calling it again without deleteAllCountries repeats those codes, so each insert
     * fails on the UNIQUE constraint. listFiles returns null for a missing folder, and then
     * nothing is added.
     */
    public void insertSomeCountries() {
    	File dir = new File(Environment.getExternalStorageDirectory(), "HeaderSave");
    	int counter=0;
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File file : list) {
			String filePath = file.getAbsolutePath();
			String fileName = file.getName();
			addFile(filePath, fileName,
					fileName, "" + counter, "Southern and Central Asia2");
			counter++;
		}
	}
}
