/*
 * Drives the main activity end to end under Robolectric: starting it, switching between the map
 * and list tabs through the drawer, opening a station screen from a marker's info window or a grid
 * row, and coming back from that screen with a result. The helpers chain together: openTab clicks
 * a drawer row and waits for the matching fragment to resume, openStationFromMap clicks a marker
 * and then its info window and collects the intent that click started, and viaStation replays
 * leaving for that station screen and returning from it. Assertions read the map camera, marker
 * titles, grid rows, dialogs and default shared preferences.
 */
package com.jalsario.gasbyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.jalsario.gasbyme.bitsandbobs.StationCursorAdapter;
import com.jalsario.gasbyme.bitsandbobs.Utils;
import com.jalsario.gasbyme.dbs.DBA_Stations;
import com.jalsario.gasbyme.fragments.OurMapFragment;
import com.jalsario.gasbyme.fragments.StationList;
import com.jalsario.gasbyme.model.CurStation;
import com.jalsario.gasus.R;

import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class ProperActivityTest extends AppTestBase {

	/**
	 * Wraps the titles in a HashSet so marker titles compare without regard to the order the
	 * markers were added.
	 */
	private static HashSet<String> set(String... titles) {
		return new HashSet<String>(Arrays.asList(titles));
	}

	/**
	 * Returns whatever fragment currently fills the content frame, or null if there is none, so
	 * callers check its type before using it.
	 */
	private static Object tab(ProperActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static void openTab(ProperActivity a, int position) throws Exception {
		shadowOf((ListView) a.findViewById(R.id.lv_drawer_nav)).performItemClick(position);
		// Drawer position 0 means the map fragment and any other position the list fragment. The
		// wait covers both the fragment transaction finishing and the fragment reaching resumed,
		// so callers can use its views right after.
		Class<?> type = position == 0 ? OurMapFragment.class : StationList.class;
		waitFor(() -> type.isInstance(tab(a)) && ((Fragment) tab(a)).isResumed());
	}

	/** Clicks a marker, then its info window, and returns the station screen's intent. */
	private static Intent openStationFromMap(ProperActivity a, String title) {
		// The marker click puts up its info window. Clicking the snippet text's parent then stands
		// for a click on that window, and the shadow only records the intent it starts, so no
		// station screen runs yet.
		markerView(a, title).performClick();
		((View) a.findViewById(R.id.tv_snippet).getParent()).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The app goes behind the station screen of the started intent, which the user leaves by the
	 * given button (0 for back); its result then comes back as on a device.
	 */
	private static void viaStation(ActivityController<ProperActivity> app, Intent started, int button) throws Exception {
		// The app is paused and stopped before the station screen is built, as on a device when
		// another activity covers it, so the later restart and resume follow a real order.
		app.pause().stop();
		ActivityController<DetailedStation> station = Robolectric.buildActivity(DetailedStation.class, started).setup();
		DetailedStation ds = station.get();
		// Four children in the gas grid show the station screen has finished loading before any
		// button is pressed.
		waitFor(() -> ((GridView) ds.findViewById(R.id.gv_gas)).getChildCount() == 4);
		if (button == 0) {
			ds.onBackPressed();
		} else {
			ds.findViewById(button).performClick();
		}
		// The station is torn down first, and its result reaches the app between restart and
		// resume, the same order in which onActivityResult runs before onResume on a device.
		station.pause().stop().destroy();
		app.restart();
		shadowOf(app.get()).receiveResult(started, Activity.RESULT_OK, shadowOf(ds).getResultIntent());
		app.resume();
		// Idling the main looper runs any work the result or the resume posted, such as a tab
		// change, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void stationMapButtonShowsItCentredOnTheMapTab() throws Exception {
		ActivityController<ProperActivity> app = startApp();
		ProperActivity a = app.get();
		openTab(a, 1);
		GridView grid = (GridView) a.findViewById(R.id.lv_stations);
		// The list holds three stations, and the row at position 2 is opened. The map button on
		// its station screen must bring back the map tab centred on 40.70, -74.10 at zoom 15.
		waitFor(() -> grid.getChildCount() == 3);
		shadowOf(grid).performItemClick(2);
		viaStation(app, shadowOf(a).getNextStartedActivity(), R.id.bt_map);
		waitFor(() -> tab(a) instanceof OurMapFragment && ((Fragment) tab(a)).isResumed());
		CameraPosition camera = mapView(a).getMap().getCameraPosition();
		assertEquals(40.70, camera.target.latitude, 1e-9);
		assertEquals(-74.10, camera.target.longitude, 1e-9);
		assertEquals(15f, camera.zoom, 0f);

		// from the map tab, whose fragment is kept and already has a location
		Intent started = openStationFromMap(a, "BP Oak");
		// The camera is first moved away to LAT, LNG, so the later latitude check proves the map
		// button recentres it rather than leaving the camera where it already was.
		mapView(a).getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT, LNG)));
		viaStation(app, started, R.id.bt_map);
		assertEquals(40.70, mapView(a).getMap().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void houseAdTextShowsAndThenTheStationOpensAgain() throws Exception {
		// An ad file is written before start. Leaving the station by its ad_con button must bring
		// the app back showing the ad's full text in a dialog.
		Files.write(adFile.toPath(), "{\"title\":\"Wash week\",\"icon\":2,\"full_text\":\"Half price washes\"}"
				.getBytes(StandardCharsets.UTF_8));
		ActivityController<ProperActivity> app = startApp();
		ProperActivity a = app.get();
		viaStation(app, openStationFromMap(a, "Chevron Elm"), R.id.ad_con);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Half price washes", shadowOf(dialog).getMessage().toString());
		// The positive button must start the same station screen again with the map's extras: id
		// 2, distance 1.1 mi, source 0 and latitude LAT.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailedStation.class.getName(), again.getComponent().getClassName());
		assertEquals(2, again.getIntExtra("station_id", -1));
		assertEquals("1.1 mi", again.getStringExtra("station_dist"));
		assertEquals(0, again.getIntExtra("source", -1));
		assertEquals(LAT, again.getDoubleExtra("my_lat", 0), 1e-9);
	}

	@Test
	public void backFromAStationShowsTheTabItCameFrom() throws Exception {
		ActivityController<ProperActivity> app = startApp();
		ProperActivity a = app.get();
		// The intent is started by hand with source 1 while the app shows the map tab. Backing out
		// with button 0 must switch the app to the list tab, whose grid then refills with three
		// rows.
		Intent fromList = new Intent(a, DetailedStation.class).putExtra("station_id", 3).putExtra("station_dist", "2.0 mi")
				.putExtra("source", 1);
		a.startActivityForResult(fromList, 1);
		viaStation(app, fromList, 0);
		waitFor(() -> tab(a) instanceof StationList);
		GridView grid = (GridView) a.findViewById(R.id.lv_stations);
		waitFor(() -> grid.getChildCount() == 3);
	}

	@Test
	public void startCopiesTheDatabaseAndOpensTheMapTabWithTheDrawer() throws Exception {
		ProperActivity a = startApp().get();
		// The first start must have copied the bundled database to the app's database path.
		assertTrue(a.getDatabasePath("gs_stations.sqlite").isFile());
		assertTrue(tab(a) instanceof OurMapFragment);
		assertEquals("Map", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		// a second open finds the copied file and keeps its rows
		DBA_Stations again = new DBA_Stations(a);
		again.openToWrite();
		assertEquals("1 Main St", again.queryById(1).get_address());
	}

	@Test
	public void stationUpdateFillsTheDatabaseAndReloadsTheOpenTab() throws Exception {
		ProperActivity a = startApp().get();
		assertEquals("2 Elm St", a.getHelper().queryById(2).get_address());
		// A last update time later than the database's own time shows that the start ran an
		// update, and three markers show that the open tab reloaded.
		assertTrue(Utils.getLastUpdateTime(a) > Utils.getDBTime());
		assertEquals(3, markerTitles(a).size());
	}

	@Test
	public void userIdComesFromTheServerOnceAndIsSentAsUser() throws Exception {
		ProperActivity a = startApp().get();
		// The key is stored only once the start has fetched the id, hence the wait; the id read
		// back afterwards is 1.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(a).contains("uh"));
		assertEquals("1", Utils.getPseudoUniqueId(a));
	}

	@Test
	public void mapShowsAMarkerForEachStationOfTheCheckedBrandsAround() throws Exception {
		ProperActivity a = startApp().get();
		assertEquals(set("Shell Main", "Chevron Elm", "BP Oak"), new HashSet<String>(markerTitles(a)));
		// the loader hands the same cursor on again
		OurMapFragment map = (OurMapFragment) tab(a);
		// Passing back the cursor the fragment already holds must not close it, because the
		// fragment still uses it.
		CurStation cursor = ReflectionHelpers.getField(map, "c");
		map.onLoadFinished(null, cursor);
		assertFalse(cursor.isClosed());
	}

	@Test
	public void mapKeepsTheZoomFloorReloadsFarAwayAndClustersCrowds() throws Exception {
		ProperActivity a = startApp().get();
		GoogleMap map = mapView(a).getMap();
		// A zoom of 5 is below the map's floor and is lifted to 7.5.
		map.moveCamera(CameraUpdateFactory.zoomTo(5));
		assertEquals(7.5f, map.getCameraPosition().zoom, 0f);

		JSONArray crowd = new JSONArray();
		// This builds 650 stations on a grid 0.0008 degrees apart near 45, -74: i % 26 sets the
		// latitude step and i / 26 the longitude step. For example, i = 649 gives 25 and 24, so it
		// sits at 45.02, -73.9808.
		for (int i = 0; i < 650; i++) {
			crowd.put(new JSONArray(Arrays.asList(100 + i, 2, 45 + (i % 26) * 0.0008, -74 + (i / 26) * 0.0008,
					"Crowd St", "", "Crowd " + i)));
		}
		a.getHelper().insertStations(crowd);
		// more than 3 degrees away: the map loads again around the new place
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.01, -73.99), 11f));
		waitFor(() -> markerTitles(a).size() > 100);
		int shown = markerTitles(a).size();
		// At zoom 11 the crowd is merged into clusters, so more than 150 but fewer than 300
		// markers show.
		assertTrue("clustered to " + shown, shown > 150 && shown < 300);

		// At zoom 13 all 650 stations show singly.
		map.moveCamera(CameraUpdateFactory.zoomTo(13f));
		assertEquals(650, markerTitles(a).size());
	}

	@Test
	public void infoWindowClickOpensTheStationWithDistanceAndLocation() throws Exception {
		ProperActivity a = startApp().get();
		// A marker click on its own already shows the info window, with the station's address as
		// the snippet.
		markerView(a, "Chevron Elm").performClick();
		assertEquals("2 Elm St", ((TextView) a.findViewById(R.id.tv_snippet)).getText().toString());
		Intent i = openStationFromMap(a, "Chevron Elm");
		assertEquals(DetailedStation.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("station_id", -1));
		assertEquals("1.1 mi", i.getStringExtra("station_dist"));
		assertEquals(0, i.getIntExtra("source", -1));
		assertEquals(LAT, i.getDoubleExtra("my_lat", 0), 1e-9);
		assertEquals(LNG, i.getDoubleExtra("my_lng", 0), 1e-9);
	}

	/** The device's geocoder, which finds 41.5, -73.5 for any name but "Nowhere", which has no match. */
	@Implements(Geocoder.class)
	public static class ShadowOneAddressGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			// Returning null rather than an empty list makes the search handle a lookup that found
			// nothing.
			if (name.equals("Nowhere")) {
				return null;
			}
			Address address = new Address(Locale.US);
			address.setLatitude(41.5);
			address.setLongitude(-73.5);
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = ShadowOneAddressGeocoder.class)
	public void addressSearchMovesTheCameraThere() throws Exception {
		ProperActivity a = startApp().get();
		SearchView search = ReflectionHelpers.getField(tab(a), "searchView");
		// A name with no match must leave the camera where it started, at latitude LAT.
		search.setQuery("Nowhere", true);
		assertEquals(LAT, mapView(a).getMap().getCameraPosition().target.latitude, 1e-9);
		search.setQuery("1 Maple Rd", true);
		CameraPosition camera = mapView(a).getMap().getCameraPosition();
		assertEquals(41.5, camera.target.latitude, 1e-9);
		assertEquals(-73.5, camera.target.longitude, 1e-9);
	}

	@Test
	public void listTabShowsTheStationsByDistanceAndOpensOne() throws Exception {
		ProperActivity a = startApp().get();
		openTab(a, 1);
		GridView grid = (GridView) a.findViewById(R.id.lv_stations);
		waitFor(() -> grid.getChildCount() == 3);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_Name)).getText().toString());
		}
		// The rows come nearest first, and the middle row carries Chevron Elm's distance and
		// address.
		assertEquals(Arrays.asList("Shell Main", "Chevron Elm", "BP Oak"), names);
		assertEquals("1.1 mi", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_HowClose)).getText().toString());
		assertEquals("2 Elm St", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_Location)).getText().toString());
		// the loader hands the same cursor on again
		StationCursorAdapter adapter = (StationCursorAdapter) grid.getAdapter();
		((StationList) tab(a)).onLoadFinished(null, adapter.mCursor);
		assertFalse(adapter.mCursor.isClosed());

		// Clicking row 1 starts the station screen with source 1, which marks the list tab as the
		// origin.
		shadowOf(grid).performItemClick(1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(2, i.getIntExtra("station_id", -1));
		assertEquals("1.1 mi", i.getStringExtra("station_dist"));
		assertEquals(1, i.getIntExtra("source", -1));
	}

	@Test
	public void drawerSwitchesTabsAndMarksTheOpenOne() throws Exception {
		ProperActivity a = startApp().get();
		openTab(a, 1);
		ListView nav = (ListView) a.findViewById(R.id.lv_drawer_nav);
		// Each drawer row has an indicator: after the switch it is visible on row 1 and invisible
		// on row 0.
		waitFor(() -> nav.getChildAt(1).findViewById(R.id.indicator).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, nav.getChildAt(0).findViewById(R.id.indicator).getVisibility());

		openTab(a, 0);
		assertTrue(tab(a) instanceof OurMapFragment);
	}

	private static CheckBox brandBox(Activity a, String brand) {
		ViewGroup choices = (ViewGroup) a.findViewById(R.id.lv_choices);
		// The scan has no end condition and stops only on a match, so the brand must be among the
		// rows. Rows without a tv_name view are skipped.
		for (int i = 0;; i++) {
			TextView name = (TextView) choices.getChildAt(i).findViewById(R.id.tv_name);
			if (name != null && name.getText().toString().equals(brand)) {
				return (CheckBox) choices.getChildAt(i).findViewById(R.id.checkbox);
			}
		}
	}

	@Test
	public void brandFilterReloadsTheTabAndIsRestoredOnTheNextStart() throws Exception {
		// a pause saved no criteria
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("kcid", "")
				.putString("kcv", "").commit();
		// With empty saved criteria, the first start shows all three stations.
		ActivityController<ProperActivity> first = Robolectric.buildActivity(ProperActivity.class).setup();
		ProperActivity a = first.get();
		waitFor(() -> markerTitles(a).size() == 3);
		// Unchecking Shell removes Shell Main from the map.
		brandBox(a, "Shell").performClick();
		waitFor(() -> markerTitles(a).size() == 2);
		assertEquals(set("Chevron Elm", "BP Oak"), new HashSet<String>(markerTitles(a)));

		// Clicking the reset box's parent row toggles it. The first click unchecks every brand and
		// leaves no markers, and the second checks all of them again, Shell included.
		CheckBox all = (CheckBox) a.findViewById(R.id.cb_reset_filter);
		((View) all.getParent()).performClick();
		assertFalse(all.isChecked());
		waitFor(() -> markerTitles(a).isEmpty());
		((View) all.getParent()).performClick();
		waitFor(() -> markerTitles(a).size() == 3);
		assertTrue(brandBox(a, "Shell").isChecked());

		// Shell is unchecked again before the first activity is destroyed. The second start must
		// restore that choice from what the first one saved, with Shell off and Sinclair on.
		brandBox(a, "Shell").performClick();
		first.pause().stop().destroy();
		ProperActivity b = Robolectric.buildActivity(ProperActivity.class).setup().get();
		waitFor(() -> markerTitles(b).size() == 2);
		assertFalse(brandBox(b, "Shell").isChecked());
		assertTrue(brandBox(b, "Sinclair").isChecked());
		// the list tab reloads too
		openTab(b, 1);
		GridView grid = (GridView) b.findViewById(R.id.lv_stations);
		waitFor(() -> grid.getChildCount() == 2);
		// Checking Shell again while the list tab is open grows the grid from two rows back to
		// three.
		brandBox(b, "Shell").performClick();
		waitFor(() -> grid.getChildCount() == 3);
	}
}
