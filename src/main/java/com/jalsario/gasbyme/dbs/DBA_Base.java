/*
 * Gives station-table access shared by subclasses. The first open copies a bundled SQLite file
 * from the app assets into the app's database directory, then opens it read-write, applies the
 * version upgrade and runs the subclass's setup statement. Subclasses supply the table name, the
 * setup SQL and the column type codes, while queries read columns through the DBA_Stations name
 * array and index constants. Callers must call openToRead or openToWrite before any query and
 * close afterwards. A preference written after a copy lets the upgrade step tell a copied file
 * from one built another way.
 */
package com.jalsario.gasbyme.dbs;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jalsario.gasbyme.model.CheckableCriteria;
import com.jalsario.gasbyme.model.StationPlus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class DBA_Base {

	protected static final String MYDATABASE_NAME = "gs_stations.sqlite";
	private static final int MYDATABASE_VERSION = 2;
		
	protected Context context;
	protected SQLiteDatabase sqLiteDatabase;
	protected SQLiteHelper sqLiteHelper;
	
	public DBA_Base(Context context) {
		this.context = context;			
	}
	/**
	 * Returns this so a query can be chained. A new helper is built on each call, and
	 * createDataBase copies the asset only if no readable database sits at the target path.
	 * Upgrade runs before setup, so the version-0 branch alters an existing table before the
	 * create-if-not-exists statement runs.
	 */
	public DBA_Base openToRead() {
		sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME ,null, MYDATABASE_VERSION);
		 try {
	        	sqLiteHelper.createDataBase();
	 	} catch (IOException e) {
	 		throw new Error("Unable to create database");
	 	}
		 // The handle is opened only once per instance and reused on later opens until close().
		 if (sqLiteDatabase == null)
			 try{
				sqLiteDatabase = sqLiteHelper.openWriteDataBase();
			 } catch (SQLException sqle){
				 sqle.printStackTrace();
			 }
		// getVersion reads SQLite's user_version; any value below 2, for example 0, is passed to
		// upgrade, which then stamps the file with 2.
		if (MYDATABASE_VERSION > sqLiteDatabase.getVersion()){
			sqLiteHelper.upgrade(sqLiteDatabase, sqLiteDatabase.getVersion(), MYDATABASE_VERSION);
		}
		// Runs on every open, not only on creation, so the subclass statement must be safe to
		// repeat.
		sqLiteHelper.runSetup(sqLiteDatabase);
		return this;
	}
	public DBA_Base openToWrite() {
		sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME ,null, MYDATABASE_VERSION);
		try {
	        	 sqLiteHelper.createDataBase();
	 	} catch (IOException e) {
	 		throw new Error("Unable to create database");
	 	}
		
		if (sqLiteDatabase == null)
			 try{
				sqLiteDatabase = sqLiteHelper.openWriteDataBase();
			 } catch (SQLException sqle){
				 sqle.printStackTrace();
			 }
		if (MYDATABASE_VERSION > sqLiteDatabase.getVersion()){
			sqLiteHelper.upgrade(sqLiteDatabase, sqLiteDatabase.getVersion(), MYDATABASE_VERSION);
		}
		sqLiteHelper.runSetup(sqLiteDatabase);
		return this;
	}
	/**
	 * The helper's close also closes the current handle; clearing the field makes the next open
	 * obtain a new one.
	 */
	public void close() {
		sqLiteHelper.close();
		sqLiteDatabase = null;
	}
	
	public void deleteAll() {
		sqLiteDatabase.delete(getTableName(), null, null);
	}
	
	/**
	 * Builds a square box around the location, in the same units as the stored lat and lng, and
	 * keeps only rows whose type is among the criteria ids. Example: lat 40.0, lng -3.7, range 0.1
	 * and ids 1 and 3 give lat > 39.9 AND lat < 40.1 AND lng > -3.8 AND lng < -3.6 AND type IN
	 * (1,3). The bounds are strict, so a row exactly on an edge is excluded. When the location is
	 * null, it returns null without querying.
	 */
	public Cursor queryAll(Location user_loc, ArrayList<CheckableCriteria> crits, double rangeFromLoc) {
		if (user_loc == null)
			return null;
		double user_lat = user_loc.getLatitude();
		double user_lng = user_loc.getLongitude();
		String where_range = "lat > "+(user_lat-rangeFromLoc)+" AND lat < "+(user_lat+rangeFromLoc);
		where_range+=" AND lng > "+(user_lng-rangeFromLoc)+" AND lng < "+(user_lng+rangeFromLoc);
		
		
		if (crits.size() > 0) {
			where_range+=" AND type IN (";
			for (int i = 0; i < crits.size(); i++)
				where_range+=(i==0 ? "" : ",")+crits.get(i).getId();
			where_range += ")";
		} else {
			// No criteria selected: match a type that never occurs
			where_range += " AND type = 59999";
		}
		
		String sortBy = DBA_Stations.getColNames()[DBA_Stations.COL_ID]+" ASC";
		return sqLiteDatabase.query(getTableName(), DBA_Stations.getColNames(), where_range, null, null, null, sortBy);
	}

	
	/**
	 * Returns null when no row has the id; otherwise it returns a StationPlus with id, type,
	 * coordinates and address, leaving phone and name unread. The cursor is closed on every path.
	 */
	public StationPlus queryById(int id) {
		StationPlus station = null;
		
		String firstCol = DBA_Stations.getColNames()[DBA_Stations.COL_ID];
		Cursor cursor = sqLiteDatabase.query(getTableName(), DBA_Stations.getColNames(), firstCol+" = "+id , null, null, null, null);
		
		if ((cursor != null) && (cursor.getCount()!=0)) {
			
			if (!cursor.moveToFirst()) {
				cursor.close();
				return station;
			}
			
			station = new StationPlus();
			station.set_id(id);
			// Index constants match cursor positions because the projection is the full
			// getColNames array in order.
			int type = cursor.getInt(DBA_Stations.COL_TYPE);
			station.set_type(type);
			station.set_loc(cursor.getDouble(DBA_Stations.COL_LAT),cursor.getDouble(DBA_Stations.COL_LNG));
			String address = cursor.getString(DBA_Stations.COL_ADDRESS);
			station.set_address(address);
		}
		if (cursor != null)
			cursor.close();
		return station;
		
	}
	
	// =======  BASE DATABASE PULL TOOLS
	
	protected abstract String getTableName();
	
	protected abstract String getDBSetup();
	public abstract int[] getColTypes();
	
	
	/**
	 * Closes its database when the cursor is closed, so a database opened for one query is
	 * released along with it.
	 */
	public static class LeaklessCursor extends SQLiteCursor {
		static final String TAG = "LeaklessCursor";

		public LeaklessCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
				String editTable, SQLiteQuery query) {
			super(db, driver, editTable, query);
		}

		@Override
		public void close() {
			SQLiteDatabase db = getDatabase();
			super.close();
			if (db != null) {
				db.close();
			}
		}
	}

	public static class LeaklessCursorFactory implements
			SQLiteDatabase.CursorFactory {

		@Override
		public Cursor newCursor(SQLiteDatabase db,
				SQLiteCursorDriver masterQuery, String editTable,
				SQLiteQuery query) {
			return new LeaklessCursor(db, masterQuery, editTable, query);
		}
	}
	
	private class SQLiteHelper extends SQLiteOpenHelper {
		
	        private String DB_PATH = context.getDatabasePath(MYDATABASE_NAME).getParent() + "/";
	 
	        
	        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
	                        int version) {
	                // Always installs LeaklessCursorFactory, whatever factory is passed. This
	                // covers databases the helper opens itself, as in getReadableDatabase. It does
	                // not cover the handle from openWriteDataBase, which is opened with a null
	                // factory.
	                super(context, name, new LeaklessCursorFactory(), version);
	        }

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				upgrade(db, oldVersion, newVersion);
			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				runSetup(db);
			}
			public void runSetup(SQLiteDatabase db) {
				db.execSQL(getDBSetup());
			}
			
			
			/**
			 * Only a start version of 0 changes data. If no copy version was ever stored (default
			 * -1), the table is emptied and gains a g_id column, while a copied file keeps its
			 * rows. Every upgrading case then writes the new version, so the check in the open
			 * methods does not fire again.
			 */
			public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				Log.e("i", "upgrade + "+oldVersion +" -> "+ newVersion);
				if (newVersion > oldVersion){
					switch (oldVersion){
						case 0:
							int copied_ver = PreferenceManager.getDefaultSharedPreferences(context).getInt(COPIED_VER_KEY, -1);
							if (copied_ver == -1){
								db.delete(getTableName(), null, null);
								db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN g_id STRING DEFAULT NULL");
							}
							break;
						default:
							break;
					}
					db.setVersion(newVersion);
				}
			}
	        
	        /**
	         * Creates a empty database on the system and rewrites it with your own database.
	         * */
	        public void createDataBase() throws IOException
	        {
	                boolean dbExist = checkDataBase();

	                if(!dbExist)
	                {
	                        // Lets the helper create the database file and its directory, so the
	                        // copy below has a place to write; the asset bytes then replace that
	                        // file.
	                        this.getReadableDatabase();

	                        try
	                        {
	                                copyDataBase();
	                        } catch (IOException e)
	                        {
	                        		
	                                throw new Error("Error copying database");
	                        }
	                }
	        }

	        /**
	         * Check if the database already exist to avoid re-copying the file each time you open the application.
	         * @return true if it exists, false if it doesn't
	         */
	        private boolean checkDataBase()
	        {

	                SQLiteDatabase checkDB = null;

	                try{
	                        String myPath = DB_PATH + MYDATABASE_NAME;
	                        // Opening read-only at the exact path serves as the existence test;
	                        // any failure counts as no database.
	                        checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

	                }catch(SQLiteException e){
	                        //database does't exist yet.
	                }

	                if(checkDB != null){
	                        checkDB.close();
	                }

	                return checkDB != null;
	        }

	        /**
	         * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
	         * This is done by transfering bytestream.
	         * */
	        private void copyDataBase() throws IOException{

	                //Open your local db as the input stream
	                InputStream myInput = context.getAssets().open(MYDATABASE_NAME);

	                // Path to the just created empty db
	                String outFileName = DB_PATH + MYDATABASE_NAME;

	                //Open the empty db as the output stream
	                OutputStream myOutput = new FileOutputStream(outFileName);

	                //transfer bytes from the inputfile to the outputfile
	                byte[] buffer = new byte[1024];
	                int length;
	                while ((length = myInput.read(buffer))>0){
	                        myOutput.write(buffer, 0, length);
	                }
	                
	                //Close the streams
	                myOutput.flush();
	                myOutput.close();
	                myInput.close();
	                
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	                // commit writes synchronously; upgrade reads this value to skip clearing the
	                // table of a freshly copied file.
	                prefs.edit().putInt(COPIED_VER_KEY, MYDATABASE_VERSION).commit();
	        }
	 
	        public SQLiteDatabase openWriteDataBase() throws SQLException{
	                //Open the database
	                String myPath = DB_PATH + MYDATABASE_NAME;
	                    return SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
	        }
	 
	        @Override
	        public synchronized void close() {
	                    // Closes the enclosing class's handle as well as whatever the helper
	                    // itself holds.
	                    if(sqLiteDatabase != null)
	                            sqLiteDatabase.close();
	                    super.close();
	        }
	    
	}
	
	private static final String COPIED_VER_KEY = "v_ke";
}
