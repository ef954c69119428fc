/*
 * Fills and describes the station table: insertStations writes JSON rows into it, and the base
 * class's open and query code use its table name, setup statement and column layout.
 */
package com.jalsario.gasbyme.dbs;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

public class DBA_Stations extends DBA_Base {
	
	public DBA_Stations(Context context) {
		super(context);
	}
	
public static final int COL_ID = 0;
public static final int COL_ADDRESS = 1;
public static final int COL_LAT = 2;
public static final int COL_LNG = 3;
public static final int COL_TYPE = 4;
public static final Integer COL_PHONE = 5;
public static final Integer COL_NAME = 6;
	
	/**
	 * Each element must be a JSON array ordered id, type, lat, lng, address, phone, name, e.g.
	 * [12,3,40.1,-3.7,"a","t","n"]. The reused ContentValues gets all seven keys per row, and an
	 * existing _id is replaced. Any JSON or SQL error skips setTransactionSuccessful, so
	 * endTransaction rolls back the whole batch.
	 */
	public void insertStations(JSONArray data) {
		ContentValues contentValues = new ContentValues();
		String[] colNames = getColNames();
		try {
			sqLiteDatabase.beginTransaction();
			for (int i = 0; i < data.length(); i++) {
				
				JSONArray row = data.getJSONArray(i);
				
				contentValues.put(colNames[COL_ID], row.getInt(0));
				contentValues.put(colNames[COL_ADDRESS], row.getString(4));
				
				contentValues.put(colNames[COL_LAT], row.getDouble(2));
				contentValues.put(colNames[COL_LNG], row.getDouble(3));
				contentValues.put(colNames[COL_TYPE], row.getInt(1));
				
				contentValues.put(colNames[COL_PHONE], row.getString(5));
				contentValues.put(colNames[COL_NAME], row.getString(6));
				
				
				sqLiteDatabase.insertWithOnConflict(getTableName(), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
			}
			sqLiteDatabase.setTransactionSuccessful();
			
		} catch (SQLException e) {
			e.printStackTrace();
			
		} catch (JSONException e){
			e.printStackTrace();
		} finally {
			sqLiteDatabase.endTransaction();
		}
	}
	
	
	@Override
	protected String getDBSetup() {
		String result;
		
		String[] colNames = getColNames();
		
		// Using "if not exists" lets runSetup repeat this statement on every open.
		result = "create table if not exists "+getTableName()+" ("+colNames[COL_ID]+" integer primary key, "+
				colNames[COL_ADDRESS]+" string, "+
				colNames[COL_LAT]+" double not null, "+
				colNames[COL_LNG]+" double not null, "+
				colNames[COL_TYPE]+" integer not null, "+
				colNames[COL_PHONE]+" string, "+
				colNames[COL_NAME]+" string )";
		result += ";";
		
		return result;
	}
	@Override
	public String getTableName() {
		return "gs_stations";
	}
	public static String[] getColNames() {
		return new String[] { "_id","address","lat","lng","type","phone","name"};
	}
	@Override
	public int[] getColTypes() {
		int[] types = new int[getColNames().length];
		// 1 marks the text columns and 2 the coordinates; _id and type keep the default 0.
		types[COL_ADDRESS] = 1;
		types[COL_LAT] = 2;
		types[COL_LNG] = 2;
		types[COL_PHONE] = 1;
		types[COL_NAME] = 1;
		
	    return types;
	}
}
