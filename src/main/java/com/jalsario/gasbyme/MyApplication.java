/*
 * When the process starts, it begins crash reporting and opens one stations database for writing,
 * then hands that shared instance to activities through getDB.
 */
package com.jalsario.gasbyme;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;
import com.jalsario.gasbyme.dbs.DBA_Stations;

public class MyApplication extends Application {
	
	private DBA_Stations dba;
	
	@Override
	public void onCreate() {
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		dba = new DBA_Stations(this);
		dba.openToWrite();
		super.onCreate();
	}
	
	public DBA_Stations getDB(){
		return dba;
	}

}
