package com.jalsario.gasbyme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalsario.gasbyme.bitsandbobs.ExpandableListAdapter;
import com.jalsario.gasbyme.bitsandbobs.Utils;
import com.jalsario.gasbyme.dbs.DBA_Stations;
import com.jalsario.gasbyme.fragments.GasFrag;
import com.jalsario.gasbyme.fragments.OurMapFragment;
import com.jalsario.gasbyme.fragments.SlideMenuFragment;
import com.jalsario.gasbyme.fragments.StationList;
import com.jalsario.gasbyme.model.CurStation;
import com.jalsario.gasus.R;

import org.json.JSONArray;

/**
 * The launcher: hosts the drawer and the open tab (0 map, 1 list), hands the tabs their
 * locations, updates the stations from the fuel server and takes DetailedStation's results.
 */
public class ProperActivity extends SherlockFragmentActivity implements GasFrag.OnLocationFragListener {

	private static final String MENU_TAG = "menu";
	private static final String[] TAB_TAGS = { "tab_map", "tab_list" };

	private DrawerLayout mDrawerLayout;
	private View mDrawer;
	private SlideMenuFragment mMenu;
	private GasFrag mCurrentFrag;
	private LocationManager mLocationManager;
	private Location mLoc;
	private Location mReturnLoc;
	private String[] mInUseNames;
	private int[] mInUseIds;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLoc = location;
			if (mCurrentFrag != null) {
				mCurrentFrag.newLoc(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_proper);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawer = findViewById(R.id.left_drawer);

		FragmentManager fm = getSupportFragmentManager();
		mMenu = (SlideMenuFragment) fm.findFragmentByTag(MENU_TAG);
		if (mMenu == null) {
			mMenu = new SlideMenuFragment();
			fm.beginTransaction().add(R.id.left_drawer, mMenu, MENU_TAG).commit();
		}
		// A tab retained through a rotation needs this activity as its listener again.
		mCurrentFrag = (GasFrag) fm.findFragmentById(R.id.content_frame);
		if (mCurrentFrag != null) {
			mCurrentFrag.setOnLocationDealtWithListener(this);
		}

		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		for (String provider : mLocationManager.getProviders(true)) {
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null && (mLoc == null || last.getTime() > mLoc.getTime())) {
				mLoc = last;
			}
			mLocationManager.requestLocationUpdates(provider, 60000, 100, mLocationListener);
		}
		if (mLoc == null) {
			mLoc = Utils.getFallBackLocation();
		}

		Utils.getUserHashIfNone(this);
		if (Utils.isOnline(this)) {
			new AsyncStationUpdate().execute();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The tabs have started by now, so a returned location has been handed on.
		mReturnLoc = null;
	}

	@Override
	protected void onDestroy() {
		mLocationManager.removeUpdates(mLocationListener);
		super.onDestroy();
	}

	public void onMenuAttached(int position) {
		selectItem(position, true);
	}

	/**
	 * Opens tab position (0 map, 1 list) unless it is already open and force is false, then
	 * closes the drawer.
	 */
	public void selectItem(int position, boolean force) {
		if (force || position != mMenu.currentTabOpen) {
			FragmentManager fm = getSupportFragmentManager();
			GasFrag frag = (GasFrag) fm.findFragmentByTag(TAB_TAGS[position]);
			if (frag == null) {
				frag = position == 0 ? new OurMapFragment() : new StationList();
			}
			frag.setOnLocationDealtWithListener(this);
			mCurrentFrag = frag;
			fm.beginTransaction().replace(R.id.content_frame, frag, TAB_TAGS[position]).commit();
			mMenu.currentTabOpen = position;
			// The brand filter reloads the tab that is open now.
			mMenu.bindExpandAdapter(frag);
			mMenu.setItemChecked(position, true, frag);
			// A list whose checked item did not change lays nothing out again: redraw the marks.
			((ListView) findViewById(R.id.lv_drawer_nav)).invalidateViews();
		}
		mDrawerLayout.closeDrawer(mDrawer);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerLayout.isDrawerOpen(mDrawer)) {
				mDrawerLayout.closeDrawer(mDrawer);
			} else {
				mDrawerLayout.openDrawer(mDrawer);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (data.hasExtra("return_lat")) {
			Location loc = new Location("");
			loc.setLatitude(data.getDoubleExtra("return_lat", 0));
			loc.setLongitude(data.getDoubleExtra("return_lng", 0));
			if (mCurrentFrag instanceof OurMapFragment && mCurrentFrag.isAdded()) {
				((OurMapFragment) mCurrentFrag).newLocWithZoom(loc, 15f);
			} else {
				mReturnLoc = loc;
				selectItem(0, false);
			}
		} else if (data.hasExtra("ad_full_text")) {
			showAdText(data);
		} else if (data.hasExtra("sw_src")) {
			selectItem(data.getIntExtra("sw_src", 0), false);
		}
	}

	/**
	 * Shows the house ad's text; closing it opens the station screen it came from again.
	 */
	private void showAdText(final Intent data) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(data.getStringExtra("ad_full_text"))
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				Intent intent = new Intent(ProperActivity.this, DetailedStation.class).putExtras(data);
				intent.putExtra("station_id", data.getIntExtra("return_id", -1));
				startActivityForResult(intent, data.getIntExtra("source", 0));
			}
		});
		dialog.show();
	}

	// ---- OnLocationFragListener ----

	/**
	 * False while a location returned by the station screen waits, so the map stays on it.
	 */
	@Override
	public boolean hasInitLoc() {
		return mLoc != null && mReturnLoc == null;
	}

	@Override
	public Location getInitLoc() {
		return mLoc;
	}

	/**
	 * A loader keeps the location it was made with, so every request makes a new one.
	 */
	@Override
	public void nowInitLoader(LoaderManager.LoaderCallbacks<CurStation> loaderCallbacks, int loadType) {
		((GasFrag) loaderCallbacks).getLoaderManager().restartLoader(loadType, null, loaderCallbacks);
	}

	@Override
	public boolean hasReturnLoc() {
		return mReturnLoc != null;
	}

	@Override
	public Location getReturnLoc() {
		return mReturnLoc;
	}

	// ---- shared with the fragments ----

	public DBA_Stations getHelper() {
		return ((MyApplication) getApplication()).getDB();
	}

	public ExpandableListAdapter getExpandAdapter(GasFrag frag) {
		return mMenu.getExpandAdapter(frag);
	}

	public String[] getInUseNames() {
		if (mInUseNames == null) {
			mInUseNames = Utils.getInUseNames().split(",");
		}
		return mInUseNames;
	}

	public int[] getInUseIds() {
		if (mInUseIds == null) {
			String[] ids = Utils.getInUseIds().split(",");
			mInUseIds = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				mInUseIds[i] = Integer.parseInt(ids[i]);
			}
		}
		return mInUseIds;
	}

	public void turnBackOnRotation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Fetches the stations changed since the last update into the database, then reloads the
	 * open tab.
	 */
	private class AsyncStationUpdate extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String body = HttpRequest.get(Utils.GET_STATIONS_URL + Utils.getLastUpdateTime(ProperActivity.this)).body();
				getHelper().insertStations(new JSONArray(body));
				Utils.updateLastUpdateTime(ProperActivity.this);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			if (updated && mCurrentFrag != null) {
				mCurrentFrag.requestNewCursor();
			}
		}
	}
}
