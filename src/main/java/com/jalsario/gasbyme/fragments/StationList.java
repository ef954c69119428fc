/*
 * Shows stations in a grid backed by a StationCursorAdapter and reloads them through a loader
 * whenever a new location arrives. newLoc passes the location to the adapter, stores it in
 * currentLoc and asks for a new cursor. onCreateLoader then builds a DBCursorLoader from
 * currentLoc, the filter adapter that ProperActivity supplies and the range. Finished loads are
 * swapped into the adapter. Tapping a station opens DetailedStation with its id, type and the
 * distance text shown in the row.
 */
package com.jalsario.gasbyme.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalsario.gasbyme.DetailedStation;
import com.jalsario.gasbyme.ProperActivity;
import com.jalsario.gasbyme.bitsandbobs.ExpandableListAdapter;
import com.jalsario.gasbyme.bitsandbobs.SimpleCursorLoader;
import com.jalsario.gasbyme.bitsandbobs.StationCursorAdapter;
import com.jalsario.gasbyme.dbs.DBA_Stations;
import com.jalsario.gasbyme.model.CurStation;
import com.jalsario.gasbyme.model.Station;
import com.jalsario.gasus.R;

public class StationList extends GasFrag {

	private StationCursorAdapter mAdapter = null;
	/**
	 * Passed as the range argument of queryAll for every load.
	 */
	private static final double max_range = .4;
	private GridView lv_stations;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retained so mAdapter survives recreation; the null check below then creates it only
		// once.
		setRetainInstance(true);

		if (mAdapter == null) {
			// Starts with no cursor; rows appear after onLoadFinished swaps in a result.
			mAdapter = new StationCursorAdapter(getActivity(), null, false);
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.station_list, container,
				false);

		lv_stations = (GridView) v.findViewById(R.id.lv_stations);

		final View empty_view = v.findViewById(R.id.empty_view);

		// The empty view shows whenever the adapter has no rows, including before the first load
		// finishes.
		lv_stations.setEmptyView(empty_view);
		lv_stations.setAdapter(mAdapter);
		final Context c = getActivity();
		
		lv_stations.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View v, int position,
					long arg3) {
				
				final TextView tv_HowClose = (TextView) v.findViewById(R.id.tv_HowClose);
				// The distance is passed on as the text already displayed in the row, not
				// recomputed.
				final String dist = tv_HowClose.getText().toString();
				
				if (c != null) { 
					final Station station = ((StationCursorAdapter) av.getAdapter()).getStation(position);

					// The same value serves as the request code and as the "source" extra.
					int src_code = 1;
					
					Intent intent = new Intent();
					
				    intent.setClass(c,DetailedStation.class);
				    intent.putExtra("station_id", station.get_id());
				    intent.putExtra("station_type", station.get_type());
				    intent.putExtra("station_dist", dist);
				    intent.putExtra("source", src_code);

				    startActivityForResult(intent, src_code);
				    
				}
			}
		});

		return v;
	}
	

	@Override
	public void newLoc(Location loc) {
		Log.e("i", "sl mAdapter : " + (mAdapter == null));
		
		if (mAdapter != null) {
			mAdapter.passNewLoc(loc); 
		}

		// currentLoc is updated before the cursor request so that onCreateLoader, which reads it,
		// uses the new location.
		currentLoc = loc;

		Log.e("i", "requestNewCursor() LIST zzzzzzzzzz");
		requestNewCursor();
	}
	
	public Location getLoc(){
		return currentLoc;
	}

	public void swapCursor(Cursor cur) {
		// mAdapter is always set by onCreate, so this can run before any cursor exists.
		mAdapter.swapCursor(cur);
		Log.e("swapo", "swapCursor = " + (cur == null));
	}

	@Override
	public Loader<CurStation> onCreateLoader(int arg0, Bundle arg1) {
		return new DBCursorLoader(getActivity(), ((ProperActivity) getActivity()).getHelper(),
				currentLoc, ((ProperActivity) getActivity())
						.getExpandAdapter(this), max_range);
	}

	@Override
	public void onLoadFinished(Loader<CurStation> arg0, CurStation cur) {
		swapCursor(cur);
	}

	@Override
	public void onLoaderReset(Loader<CurStation> arg0) {
		// Swapping in null on reset lets the adapter release the old cursor.
		swapCursor(null);
	}

	/**
	 * Holds the location, filter adapter and range from construction; each load then reads the
	 * checked criteria at the moment it runs.
	 */
	public static final class DBCursorLoader extends SimpleCursorLoader {
		private DBA_Stations helper;
		private Location initialGP;
		private ExpandableListAdapter mExpandAdapter;
		private double rangeFromLoc;

		public DBCursorLoader(Context mContext, DBA_Stations helper,
				Location new_gp, ExpandableListAdapter mExpandAdapter,
				double rangeFromLoc) {
			super(mContext);
			this.helper = helper;
			this.initialGP = new_gp;
			this.mExpandAdapter = mExpandAdapter;
			this.rangeFromLoc = rangeFromLoc;
		}

		@Override
		public CurStation loadInBackground() {
			// Opens the helper for reading before each query. The cursor is wrapped with the
			// location and its stations are cached before delivery.
			helper.openToRead();
			Cursor cursor = helper.queryAll(initialGP,
					mExpandAdapter.getAllCheckedCriteria(), rangeFromLoc);
			CurStation stations = new CurStation(cursor, initialGP);
			
			stations.fillCacheStations(cursor);
			
			return stations;
		}
	}

	@Override
	public int getLoaderId() {
		// Identifies this fragment's loader, so it must differ from the ids of other loaders in
		// the same manager.
		return 3;
	}

	@Override
	public boolean onBack() {
		return false;
	}
}
