/*
 * Shows one fuel station's details in a fragment inside the main container, looking the station up
 * by the "station_id" intent extra through the database the application object holds. It keeps two
 * lists of GasService entries, one for services and one for fuel types, each built from parallel
 * resource arrays. Their flags, the editing state and the mode survive recreation through the
 * saved-state bundle under id-based keys. Fragments read the lists through the public getters, and
 * leaving the screen returns the source value to the caller.
 */
package com.jalsario.gasbyme;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.jalsario.gasbyme.dbs.DBA_Stations;
import com.jalsario.gasbyme.fragments.DetailedFragment;
import com.jalsario.gasbyme.fragments.ServicesFragment;
import com.jalsario.gasbyme.model.GasService;
import com.jalsario.gasbyme.model.StationPlus;
import com.jalsario.gasus.R;

import java.util.ArrayList;

public class DetailedStation extends SherlockFragmentActivity {
	
	/**
	 * Values for whichMode: EDIT_SERV makes getActiveCheckedServices return the services, and any
	 * other value returns the fuel types.
	 */
	public static final int EDIT_SERV = 0;
	public static final int EDIT_TYPE = 1;
	
	private ArrayList<GasService> gas_services,gas_types;
	private StationPlus active_station;
	private DBA_Stations dba;
	
	/**
	 * For id 7, a service's server flag is saved as "serv_7" and its user flag as "serv_u7", and a
	 * fuel type's flag as "gerv_7".
	 */
	private static final String SERV_KEY = "serv_";
	private static final String GAS_KEY = "gerv_";
	
	/**
	 * Stays -1 until saved state or the "source" extra sets it; the extra is read only while it is
	 * still -1, so a saved value takes priority.
	 */
	public int source = -1;
	private int station_id = -1;
	private String station_dist = "";
	private double my_lat = 0,my_lng = 0;
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	private ServicesFragment newFragment;
	
	private boolean isEditingServices = false;
	
	private int whichMode = EDIT_SERV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		getWindow().setBackgroundDrawable(null);
		
		mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");

		dba = ((MyApplication)getApplication()).getDB();
		
		setContentView(R.layout.detailed_station);

		if(savedInstanceState == null)
			setSupportProgressBarIndeterminateVisibility(true);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		gas_services = new ArrayList<GasService>();
		gas_types = new ArrayList<GasService>();
		
		String[] fuel_types = getResources().getStringArray(R.array.fuel_types);
		String[] fuel_descs = getResources().getStringArray(R.array.fuel_descs);
		int[] fuel_ids = getResources().getIntArray(R.array.fuel_ids);

		// The three fuel arrays are read by the same index, so fuel_descs and fuel_ids need at
		// least as many entries as fuel_types.
		for (int i = 0; i < fuel_types.length; i++) {
			GasService serv = new GasService(fuel_ids[i], fuel_types[i], null, fuel_descs[i]);
			gas_types.add(serv);
		}
		
		if(savedInstanceState != null){
			// Services are rebuilt from resources and the saved flags are laid over them; an id
			// with no saved key keeps its constructed default.
			gas_services = getServicesFromResources();
			
			for(GasService serv:gas_services){
				if(savedInstanceState.containsKey(SERV_KEY+serv.getId())){
					serv.setExistsOnServer(savedInstanceState.getBoolean(SERV_KEY+serv.getId()));
				}
				
				// This key exists only if the user flag was non-null at save time, so a missing
				// key leaves the flag unset.
				if(savedInstanceState.containsKey(SERV_KEY+"u"+serv.getId())){
					boolean val = savedInstanceState.getBoolean(SERV_KEY+"u"+serv.getId());
					serv.setUserThinksExists(val);
				}
			}
			
			for(GasService serv:gas_types){
				if(savedInstanceState.containsKey(GAS_KEY+serv.getId())){
					serv.setExistsOnServer(savedInstanceState.getBoolean(GAS_KEY+serv.getId()));
				}
			}
			
			 // Gets back the fragment saved under "newFragment" so the back-key and save paths
			 // keep working on the displayed fragment.
			 newFragment = (ServicesFragment) getSupportFragmentManager().getFragment(savedInstanceState, "newFragment");
			
		    whichMode = savedInstanceState.getInt("whichMode", EDIT_SERV);
		    
		    if(savedInstanceState.containsKey("source"))
		    	source = savedInstanceState.getInt("source");
		}
		
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			if(extras.containsKey("station_id")){
				station_id = extras.getInt("station_id");
				station_dist = extras.getString("station_dist");
			}
			
			if(source == -1 && extras.containsKey("source"))
				source = extras.getInt("source");
			
			if(extras.containsKey("my_lat")){
				my_lat = extras.getDouble("my_lat");
				my_lng = extras.getDouble("my_lng");
			}
		}
		
		if(station_id == -1) 
			finish();

		active_station = dba.queryById(station_id);

		// On a fresh start the detail fragment is added; on recreation the fragment manager
		// restores the previous one and only the editing flag is read back.
		if(savedInstanceState == null)
			showDetailedInfo();
		else 
			isEditingServices = savedInstanceState.getBoolean("isEditingServices", false);

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("isEditingServices", isEditingServices);
		outState.putInt("whichMode", whichMode);
		outState.putInt("source", source);
		
		// The server flag is saved for every entry, but the user flag only when non-null, which
		// matches the containsKey checks in onCreate.
		for(GasService serv:gas_services){
			outState.putBoolean(SERV_KEY+serv.getId(), serv.isExistOnServer());
			
			if(serv.isUserThinksExists() != null)
				outState.putBoolean(SERV_KEY+"u"+serv.getId(), serv.isUserThinksExists());
		}
		
		for(GasService serv:gas_types){
			outState.putBoolean(GAS_KEY+serv.getId(), serv.isExistOnServer());
		}
		
		if(newFragment != null)
			getSupportFragmentManager().putFragment(outState, "newFragment", newFragment);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open info window first, then leaves editing by showing the details again,
		// and only after that exits with the source result.
		if(newFragment.isInfoWindowOpen())
			newFragment.hideInfoWindow();
		else if(isEditingServices)
			showDetailedInfo();
		else
			finishAct();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == android.R.id.home)
			finishAct();
		
		return super.onOptionsItemSelected(item);
	}
	
	private void finishAct(){
		// The caller gets the source value back under "sw_src".
		Intent finish_int = new Intent();
		finish_int.putExtra("sw_src", source);
		setResult(RESULT_OK,finish_int);
		finish();
	}
	
	public void switchToEditMode(int mode){
	}
	
	public void showDetailedInfo(){
		// The new fragment replaces whatever the container holds and becomes newFragment, so later
		// back and save handling act on it.
		newFragment = new DetailedFragment(active_station, 
				station_dist, my_lat, my_lng, source);
		
		getSupportFragmentManager().beginTransaction()
        	.replace(R.id.ll_Main_Container, newFragment)
        	.commit();
		
		isEditingServices = false;
	}
	
	public int getStationId(){
		return station_id;
	}
	
	private ArrayList<GasService> getServicesFromResources(){
		ArrayList<GasService> servs = new ArrayList<GasService>();
		
		int[] service_ids = getResources().getIntArray(R.array.service_ids);
		String[] service_names = getResources().getStringArray(R.array.service_names);
		String[] service_descs = getResources().getStringArray(R.array.service_descs);
		
		// The typed array gives each icon's drawable resource id, or -1 when an entry has none,
		// and it is recycled once the loop is done.
		TypedArray service_icons = getResources().obtainTypedArray(R.array.service_icons);
		
		for (int i = 0; i < service_ids.length; i++) {
			GasService serv = new GasService(service_ids[i], service_names[i], service_icons.getResourceId(i, -1), service_descs[i]);
			servs.add(serv);
		}
		
		service_icons.recycle();
		
		return servs;
	}
	
	public ArrayList<GasService> getServices(){
		// Fills the services from resources on first use when onCreate did not restore them.
		if(gas_services.size() ==0)
			gas_services = getServicesFromResources();
		return gas_services;
	}
	
	public ArrayList<GasService> getGasTypes(){
		return gas_types;
	}
	
	public ArrayList<GasService> getActiveCheckedServices(){
		if(whichMode == EDIT_SERV) return gas_services;
		return gas_types;
	}
	
	public void sendEvent(String category,String action, String label, Long value){
		mGaTracker.sendEvent(category, action, label, value);
    }

}
