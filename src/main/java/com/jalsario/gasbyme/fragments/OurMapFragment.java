package com.jalsario.gasbyme.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalsario.gasbyme.DetailedStation;
import com.jalsario.gasbyme.ProperActivity;
import com.jalsario.gasbyme.bitsandbobs.CoolInfoWindowAdapter;
import com.jalsario.gasbyme.bitsandbobs.ExpandableListAdapter;
import com.jalsario.gasbyme.bitsandbobs.SimpleCursorLoader;
import com.jalsario.gasbyme.bitsandbobs.Utils;
import com.jalsario.gasbyme.dbs.DBA_Stations;
import com.jalsario.gasbyme.model.CurStation;
import com.jalsario.gasbyme.model.MarkerOverlayItem;
import com.jalsario.gasus.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

public class OurMapFragment extends GasFrag implements
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener,
		SearchView.OnQueryTextListener {
	public static final String KEY_LAT = "k_lat";
	public static final String KEY_LNG = "k_lng";
	private CurStation c = null;
	private double lastZoomLevelChanged = 12;
	private Location lastPopulatedPoint = null;
	private SparseArray<Marker> visibleMarkers = new SparseArray<Marker>();
	// so theres no null pointer exeptions
	private boolean movedInitCamera = false;
	private boolean initdMapOnce = false;
	private static final double max_range = 3.0;

	private CameraUpdate initCamera;
	private MapView mapView;
	private MarkerOverlayItem[] overlayItems;
	private SearchView searchView;
	private MenuItem search_view_item;
	private static final float minDesiredZoom = 7.5f;
	private CameraPosition actionLastCameraPos;
	private Geocoder gc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.map, null);
		mapView = (MapView) vw.findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		// The instance is retained across recreation but the MapView is new, so the map is
		// initialised again for it. The initial camera is applied once; after that the last seen
		// camera position is restored. The new map holds no markers yet, so none is tracked.
		initdMapOnce = false;
		visibleMarkers.clear();
		// if we havent zoomed, and wanna zoom, zoom
		if ((!movedInitCamera && initCamera != null)) {
			initMapIfNeeded();
			mapView.getMap().moveCamera(initCamera);
			movedInitCamera = true;
		} else if (actionLastCameraPos != null) {
			initMapIfNeeded();
			mapView.getMap().moveCamera(
					CameraUpdateFactory.newCameraPosition(actionLastCameraPos));
		}
		setUpMapIfNeeded();
		return vw;
	}

	@Override
	public void onStart() {
		if (mOnLocationFragListener.hasReturnLoc()) {
			newLocWithZoom(mOnLocationFragListener.getReturnLoc(), 15.00f);
		}
		super.onStart();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		searchView = new SearchView(getSherlockActivity().getSupportActionBar()
				.getThemedContext());
		searchView.setQueryHint(getString(R.string.address_search));
		search_view_item = menu
				.add(0, R.id.search_view, 0, "Search")
				.setIcon(R.drawable.ic_search)
				.setActionView(searchView)
				.setShowAsActionFlags(
						(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW))
				.setOnActionExpandListener(
						new MenuItem.OnActionExpandListener() {
							@Override
							public boolean onMenuItemActionExpand(MenuItem item) {
								return true;
							}

							@Override
							public boolean onMenuItemActionCollapse(
									MenuItem item) {
								return true;
							}
						});
		searchView.setOnQueryTextListener(this);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void initMapIfNeeded() {
		// On failure the flag stays false, so the next call tries again.
		if (initdMapOnce == false)
			try {
				MapsInitializer.initialize(getActivity());
				initdMapOnce = true;
			} catch (Exception e) {// no maps on this device
				e.printStackTrace();
				Log.e("i", "no maps found on device");
			}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Runs the camera logic once after resuming, which enforces the zoom limit and populates
		// markers for the current view.
		onCameraChange(mapView.getMap().getCameraPosition());
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// The instance is retained, but each view has its own MapView, which ends with the view.
		super.onDestroyView();
		mapView.onDestroy();
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mapView == null) {
			// Try to obtain the map from the fragment's view.
			mapView = ((MapView) getView().findViewById(R.id.map));
		}
		setUpMap();
	}

	private void setUpMap() {
		mapView.getMap().setOnInfoWindowClickListener(this);
		mapView.getMap().setMyLocationEnabled(true);
		mapView.getMap().setOnCameraChangeListener(this);
		mapView.getMap().setInfoWindowAdapter(
				new CoolInfoWindowAdapter(getActivity()));
		fixMapControlLocations(mapView);
	}

	public void swapCursor(CurStation c) {
		// A null cursor, which is what onLoaderReset passes, is ignored, so the old cursor and
		// markers stay. A replaced cursor is closed before the new one is stored; the same cursor
		// delivered again is kept.
		if (c != null) {
			if (this.c != null && this.c != c)
				this.c.close();
			this.c = c;
			populateMarkers(true);
			addItemsToMap(mapView.getMap().getCameraPosition().zoom, null);

		}
	}

	public void populateMarkers(boolean forceAReadding) {
		if (c != null) {
			// Map and visibleMarkers are cleared together. A stale id left in visibleMarkers would
			// make addItemsToMap treat that station as already drawn and skip it.
			mapView.getMap().clear();
			if (visibleMarkers == null) {
				visibleMarkers = new SparseArray<Marker>();
			} else {
				visibleMarkers.clear();
			}
			boolean haveLoc = currentLoc != null;
			if (haveLoc && !c.isClosed()) {
				this.overlayItems = c.getModels();
				if (forceAReadding) {
					addItemsToMap(mapView.getMap().getCameraPosition().zoom,
							null);
				}
			}
		}
	}

	public MapView getMapView() {
		return mapView;
	}

	public void giveInitCamera(CameraUpdate cu) {
		this.initCamera = cu;
		initMapIfNeeded();
		if (mapView != null && mapView.getMap() != null)
			mapView.getMap().moveCamera(this.initCamera);
	}

	public void passFastLoc(Location loc) {
		initMapIfNeeded();
		if (mapView != null && mapView.getMap() != null && loc != null) {
			mapView.getMap()
					.moveCamera(
							CameraUpdateFactory.newLatLngZoom(new LatLng(loc
									.getLatitude(), loc.getLongitude()), 12.5f));
		}
	}

	@Override
	public void newLoc(Location loc) {
		boolean needToLaunch = false;
		if (loc!=null) {
			// The camera is moved only for the first fix, or while no cursor has arrived yet. A
			// null loc still requests a new cursor but never moves the camera.
			if (currentLoc == null || c == null)
				needToLaunch = true;
			currentLoc = loc;
		}
		requestNewCursor();
		if (needToLaunch) {
			initMapIfNeeded();
			giveInitCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc
					.getLatitude(), loc.getLongitude()), 12.5f));
		}
	}

	public void newLocWithZoom(Location loc, Float zoom) {
		boolean needToLaunch = false;
		if (loc!=null) {
			// Unlike newLoc, a location handed here always moves the camera, to the given zoom.
			needToLaunch = true;
			currentLoc = loc;
		}
		requestNewCursor();
		if (needToLaunch) {
			initMapIfNeeded();
			giveInitCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc
					.getLatitude(), loc.getLongitude()), zoom));
		}
	}

	public Location getLoc() {
		return currentLoc;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		MarkerOverlayItem item = null;
		// Reverse lookup from marker to station id, which is -1 when the marker is not tracked. In
		// that case no item matches and only an error is logged.
		int id_to_look_for = getKeyByValue(visibleMarkers, marker);
		for (MarkerOverlayItem temp_item : overlayItems)
			if (temp_item.get_id() == id_to_look_for) {
				item = temp_item;
				break;
			}
		if (item == null) {
			Log.e("i", "temp_item was null");
		} else {
			Location gp = item.getLocation();
			String distance_text = "";
			if (this.getLoc() != null) {
				float distance = Utils.metersToMiles(gp.distanceTo(this
						.getLoc()));
				if (distance > 100) {
					distance_text = " 100+ mi";
				} else {
					// One decimal, without a leading zero: 0.42 miles shows as ".4 mi". Anything
					// over 100 miles shows as "100+ mi".
					DecimalFormat df = new DecimalFormat("#.0");
					distance_text = df.format(distance) + " mi";
				}
			}
			Intent intent = new Intent();
			intent.setClass(getActivity(), DetailedStation.class);
			intent.putExtra("station_id", item.get_id());
			intent.putExtra("station_dist", distance_text);
			// Zero is used both as the "source" extra and as the request code.
			int src_code = 0;
			intent.putExtra("source", src_code);
			if (getLoc() != null) {
				intent.putExtra("my_lat", getLoc().getLatitude());
				intent.putExtra("my_lng", getLoc()
						.getLongitude());
			}
			((ProperActivity) getActivity()).startActivityForResult(intent,
					src_code);
		}

	}

	@Override
	public void onCameraChange(CameraPosition position) {
		actionLastCameraPos = position;
		double new_cam_zoom = position.zoom;
		// minDesiredZoom is the smallest zoom allowed. The animation raises another camera change
		// that lands back here at 7.5.
		if (new_cam_zoom < minDesiredZoom) {
			// keep the camera from zooming out past the limit
			mapView.getMap().animateCamera(CameraUpdateFactory.zoomTo(minDesiredZoom));
		} else {
			double new_cam_lat = position.target.latitude;
			double new_cam_lng = position.target.longitude;
			// Leaving the box of max_range degrees around the last populated point requests a new
			// cursor. Markers are then skipped for this change, because the loaded cursor
			// repopulates them through swapCursor.
			if (!didScrollFarEnoughAway(new_cam_lat, new_cam_lng, new_cam_zoom)) {
				// add only the objects within current frame area too
				// is it a zoom in, or zoom out, and we just went across a level?
				if (new_cam_zoom > lastZoomLevelChanged + .99) {
					forceReclustering(true);
					addItemsToMap(new_cam_zoom, true);
					lastZoomLevelChanged = new_cam_zoom;// save the zoom level
														// we had caught
					// hence it can only be clustered once per zoom level, so
					// lets lock onto that level
				} else if (new_cam_zoom < lastZoomLevelChanged - .99) {
					forceReclustering(false);
					addItemsToMap(new_cam_zoom, false);// do a recallibration
														// when going outward,
														// because flagged...
					lastZoomLevelChanged = new_cam_zoom;
				} else {
					addItemsToMap(new_cam_zoom, null);
				}
			}
		}
	}

	private boolean didScrollFarEnoughAway(double new_lat, double new_lng,
			double new_zoom) {
		boolean didMoveFar = false;
		if (lastPopulatedPoint != null) {
			double old_lat = lastPopulatedPoint.getLatitude();
			double old_lng = lastPopulatedPoint.getLongitude();
			// The same max_range is passed to the loader as its query range, so the reload trigger
			// matches the area that was fetched.
			if (new_lat > old_lat + OurMapFragment.max_range
					|| new_lat < old_lat - OurMapFragment.max_range
					|| new_lng > old_lng + OurMapFragment.max_range
					|| new_lng < old_lng - OurMapFragment.max_range) {
				lastPopulatedPoint.setLatitude(new_lat);
				lastPopulatedPoint.setLongitude(new_lng);
				// launchBigDBFetch
				if (this.getActivity() != null) {
					requestNewCursor();
				}
				didMoveFar = true;
			}
		}
		return didMoveFar;
	}

	private void addItemsToMap(double new_cam_zoom, Boolean zoomIn) {
		if (mapView.getMap() == null || this.overlayItems == null) {
			return;
		}
		LatLngBounds region = mapView.getMap().getProjection().getVisibleRegion().latLngBounds;
		// make bigger bounds for possible duplicates when differing the view
		// scope
		double width_in_lng = region.northeast.longitude - region.southwest.longitude;
		double height_in_lat = region.northeast.latitude - region.southwest.latitude;
		double north = region.northeast.latitude, east = region.northeast.longitude, south = region.southwest.latitude, west = region.southwest.longitude;
		north += width_in_lng / 4;
		east += height_in_lat / 4;
		south -= width_in_lng / 4;
		west -= height_in_lat / 4;
		LatLng southwest = new LatLng(south, west);
		LatLng northeast = new LatLng(north, east);
		LatLngBounds bigger_bounds = new LatLngBounds(southwest, northeast);
		// now add to map all the things
		int k = 0;
		boolean haveToCluster = false;
		int clusterThreshold = 0;
		int currentZoom;
		// Counts items inside the padded bounds. It is a short, so it wraps past 32767.
		short amountOnScreen = 0;

		for (MarkerOverlayItem item : overlayItems) {
			if (bigger_bounds.contains(item.getPosition())) {
				amountOnScreen++;
				item.setIsInBiggerBounds(true);
			} else {
				item.setIsInBiggerBounds(false);
			}
		}
		if (new_cam_zoom < 12.45 && amountOnScreen > 200) {
			haveToCluster = true;
			// Integer division sets how many new items share one marker. With 650 items the
			// threshold is 3: k runs 1 and 2 (both hidden), then 3 (shown, k reset to 0), so about
			// one in three gets a marker. From 201 to 399 items the threshold is 1 and none are
			// hidden.
			clusterThreshold = amountOnScreen / 200;
			Log.e("i", "duwang " + clusterThreshold + " | " + amountOnScreen);
		}

		currentZoom = (int) Math.floor(new_cam_zoom);
		for (MarkerOverlayItem item : overlayItems) {
			// Items get a three-state hide flag: null means undecided, true means hidden by
			// clustering and false means shown. A decision holds until forceReclustering resets it
			// to null, so the same items stay hidden while panning within one zoom level.
			if (haveToCluster
					&& item.isChoseToHide() != null
					&& item.isChoseToHide() == true) {
				// we dont want to have to look into this, was hidden and still
				// currently is
				// and some of these items our outside no matter what...
			} else if (item.isInBiggerBounds() == true) {
				if (visibleMarkers.indexOfKey(item.get_id()) <= -1) {
					if (haveToCluster == true && item.isChoseToHide() == null) {
						k++;
						if (k < clusterThreshold) {
							item.setChoseToHide(true);
							continue;
						} else {
							k = 0;
							item.setChoseToHide(false);
						}
					} else if (haveToCluster == true
							&& item.isChoseToHide() != null
							&& item.isChoseToHide() == false) {
						k++;
					}
					// While clustering, an item whose recorded zoom level is above the current
					// whole level is kept off the map. For example, an item added at 11.3 records
					// 11; at zoom 9.8 the current level is 9, and 11 > 9.99, so it is skipped.
					// Non-clustered additions record 11, so they drop out at zoom 10 and below.
					if (haveToCluster == true
							&& item.getZoomLevelAdded() != null
							&& item.getZoomLevelAdded().intValue() > (currentZoom + .99)
							&& item.getZoomLevelAdded().intValue() != 8) {
					} else {
						visibleMarkers.put(item.get_id(), mapView.getMap()
								.addMarker(
										getMarkerForItem(item, new_cam_zoom,
												haveToCluster)));
					}
				} else if ((haveToCluster == true
						&& item.getZoomLevelAdded() != null
						&& item.getZoomLevelAdded().intValue() > (currentZoom + .99) && item
						.getZoomLevelAdded().intValue() != 8)) {// was added by us, and
														// shouldnt be here, is
														// internal
					// added to list before...
					removeTheMarker(visibleMarkers, item);
				}
			} else {
				if (visibleMarkers.indexOfKey(item.get_id()) > -1) {
					removeTheMarker(visibleMarkers, item);
				}
			}
		}
		// Set only once, from the first populated camera target. Afterwards only
		// didScrollFarEnoughAway moves it, and onCreateLoader prefers it over currentLoc.
		if (lastPopulatedPoint == null) {
			lastPopulatedPoint = new Location("");
			lastPopulatedPoint.setLatitude(mapView.getMap().getCameraPosition().target.latitude);
			lastPopulatedPoint.setLongitude(mapView.getMap().getCameraPosition().target.longitude);
		} // on the first time tho...
		if (this.getActivity() != null) {
			((ProperActivity) this.getActivity()).turnBackOnRotation();
		}
	}

	public static int getKeyByValue(SparseArray<Marker> map,
			Marker marker_to_compare) {
		Marker marker;
		// Linear scan over all tracked markers; returns -1 when none is equal.
		for (int i = 0; i < map.size(); i++) {
			int key = map.keyAt(i);
			marker = map.get(key);
			if (marker != null)
				if (marker.equals(marker_to_compare)) {
					return key;
				}
		}
		return -1;
	}

	private static void removeTheMarker(SparseArray<Marker> markers,
			MarkerOverlayItem item) {
		// Removes the marker from the map before dropping its id. Nothing happens when the id is
		// not tracked.
		if (markers.indexOfKey(item.get_id()) > -1) {
			markers.get(item.get_id()).remove();
			markers.remove(item.get_id());
		}
	}

	private static MarkerOptions getMarkerForItem(
			MarkerOverlayItem the_item, double zoom_added,
			boolean had_to_cluster) {
		// The zoom level is recorded only the first time an item gets a marker. While clustering
		// it is the camera zoom; otherwise it is 11.
		if (the_item.getZoomLevelAdded() == null) {
			if (had_to_cluster == true) {
				the_item.setZoomLevelAdded(zoom_added);
			} else {
				the_item.setZoomLevelAdded(11d);
			}
		}
		return new MarkerOptions()
				.position(the_item.getPosition())
				.title(the_item.get_name())
				.snippet(the_item.get_address())
				.icon(BitmapDescriptorFactory.fromResource(the_item
						.getIconRes()));
	}

	/**
	 * Zooming out also forgets recorded zoom levels. Zooming in keeps them, so items added at a
	 * finer level stay hidden when the camera returns to it.
	 */
	private void forceReclustering(boolean zoomIn) {
		if (overlayItems != null)
			for (MarkerOverlayItem item : overlayItems) {
				// release the hide decision so it gets made again
				item.setChoseToHide(null);
				if (zoomIn == false) {// going outward zooming out
					// reset zoom added, couldve been messed up accoriding
					// to position
					item.setZoomLevelAdded(null);
				} else {
					// do nothing to keep a cache of time added to view, when we
					// stay zoomed in until we move out of this zoom level, but
					// then come back
				}
			}
	}

	@SuppressLint("NewApi")
	private Geocoder getGeocoder() {
		// Geocoder.isPresent exists only from API 9 on. Returns null when no geocoder backend is
		// present or the fragment is detached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (!Geocoder.isPresent())
				return null;
		}
		if (gc == null && this.getActivity() != null)
			gc = new Geocoder(this.getActivity());
		return gc;
	}

	public boolean searchForLocation(String search_query) {
		boolean didSearchForLocation = false;
		if (getGeocoder() == null)
			return didSearchForLocation;
		Log.e("i", "searchForLocation");
		List<Address> adds;
		try {
			// Asks for at most one address. The search counts as done even when nothing is found;
			// only an IOException returns false. No match may come back as null.
			adds = getGeocoder().getFromLocationName(search_query, 1);
			Log.e("i", "add size is " + (adds == null ? 0 : adds.size()));
			if (adds != null && adds.size() > 0) {
				mapView.getMap().animateCamera(
						CameraUpdateFactory.newLatLng(new LatLng(adds.get(0)
								.getLatitude(), adds.get(0).getLongitude())));
			}
			didSearchForLocation = true;
		} catch (IOException e1) {
			didSearchForLocation = false;
			e1.printStackTrace();
		}
		return didSearchForLocation;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (searchForLocation(query)) {
			search_view_item.collapseActionView();
		}
		// Returning false leaves the SearchView's default submit handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	// CURSOR LOADER STUFF
	@Override
	public Loader<CurStation> onCreateLoader(int id, Bundle args) {
		Location location = lastPopulatedPoint != null ? lastPopulatedPoint
				: currentLoc;
		return new DBCursorLoader(getActivity(),
				((ProperActivity) getActivity()).getHelper(), location,
				((ProperActivity) getActivity()).getExpandAdapter(this),
				OurMapFragment.max_range,
				((ProperActivity) getActivity()).getInUseNames(),
				((ProperActivity) getActivity()).getInUseIds());
	}

	@Override
	public void onLoadFinished(Loader<CurStation> loader, CurStation cur) {
		swapCursor(cur);
	}

	@Override
	public void onLoaderReset(Loader<CurStation> loader) {
		swapCursor(null);
	}

	@Override
	public int getLoaderId() {
		return 2;
	}

	public static final class DBCursorLoader extends
			SimpleCursorLoader {
		private DBA_Stations helper;
		private Location initialGP;
		private ExpandableListAdapter mExpandAdapter;
		private double rangeFromLoc;
		private String[] real_names;
		private int[] real_name_ids;

		public DBCursorLoader(Context mContext, DBA_Stations helper,
				Location new_gp, ExpandableListAdapter mExpandAdapter,
				double rangeFromLoc, String[] real_names, int[] real_name_ids) {
			super(mContext);
			this.helper = helper;
			this.initialGP = new_gp;
			this.mExpandAdapter = mExpandAdapter;
			this.rangeFromLoc = rangeFromLoc;
			this.real_names = real_names;
			this.real_name_ids = real_name_ids;
		}

		@Override
		public CurStation loadInBackground() {
			this.helper.openToRead();
			Cursor cursor = this.helper.queryAll(
					this.initialGP,
					mExpandAdapter.getAllCheckedCriteria(),
					this.rangeFromLoc);
			// A null cursor gives a null result, which swapCursor ignores.
			if (cursor == null) {
				return null;
			}
			CurStation station = new CurStation(cursor);
			station.fillCacheOverlays(cursor, real_names, real_name_ids);
			return station;
		}
	}

	@Override
	public boolean onBack() {
		return false;
	}

	/*
	 * all for fixing button locations anchors... stupid
	 * android hacks
	 */
	private void fixMapControlLocations(MapView mv) {
		// Get a reference to a child - a button
		View myLocationButton = mv.findViewById(2);

		int actionBarHeight;
		/* finds the actionbar's height */
		actionBarHeight = getActionBarHeight(this.getSherlockActivity());
		// get the margins of the existing layout
		ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
				myLocationButton.getLayoutParams());
		// set the margins onto the MarginLayout and construct params
		marginParams.setMargins(0, actionBarHeight + 20, 20, 0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				marginParams);
		// set the new constraint
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// set the new layout to the button
		myLocationButton.setLayoutParams(layoutParams);
	}

	public static int getActionBarHeight(SherlockFragmentActivity sa) {
		TypedValue tv = new TypedValue();
		int actionBarHeight;
		// The platform actionBarSize attribute exists from API 11. Older versions use the
		// library's own attribute, and 0 is returned when neither resolves.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (sa.getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, sa.getResources().getDisplayMetrics());
				return actionBarHeight;
			}
		} else {
			if (sa.getTheme().resolveAttribute(
					R.attr.actionBarSize, tv, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, sa.getResources().getDisplayMetrics());
				return actionBarHeight;
			}
		}
		return 0;
	}
}
