/*
 * Each test builds its own fixture: a MatrixCursor wrapped in CurStation, a station table opened
 * for writing on the Robolectric application, or a GasService made directly. The JSON rows the
 * table takes and the MatrixCursor rows use different column orders, so the two kinds of row are
 * not interchangeable.
 */
package com.jalsario.gasbyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;

import com.jalsario.gasbyme.dbs.DBA_Stations;
import com.jalsario.gasbyme.model.CheckableCriteria;
import com.jalsario.gasbyme.model.CurStation;
import com.jalsario.gasbyme.model.GasService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the jobs rest on: cursor order and moves, the station table, prices and opinions. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Builds a Location whose provider name is empty; it is used only for its coordinates.
	 */
	private static Location at(double lat, double lng) {
		Location loc = new Location("");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		return loc;
	}

	private static JSONArray row(int id, int type, double lat, String address) {
		// Longitude is fixed at -74.0, so only latitude decides whether a row falls inside the
		// query box.
		return new JSONArray(Arrays.asList(id, type, lat, -74.0, address, "", "Station " + id));
	}

	/**
	 * Called with no ids, this gives an empty list, and queryAll must then return no rows.
	 */
	private static ArrayList<CheckableCriteria> brands(int... ids) {
		ArrayList<CheckableCriteria> crits = new ArrayList<CheckableCriteria>();
		for (int id : ids) {
			crits.add(new CheckableCriteria(id));
		}
		return crits;
	}

	private static DBA_Stations table() {
		// Each call opens a new helper on the shared application context and opens it for writing.
		DBA_Stations db = new DBA_Stations(RuntimeEnvironment.getApplication());
		db.openToWrite();
		return db;
	}

	@Test
	public void curStationServesTheNearestFirstAndMovesByPosition() {
		MatrixCursor rows = new MatrixCursor(DBA_Stations.getColNames());
		rows.addRow(new Object[] { 1, "far", 40.045, -74.0, 2, "", "Far" });
		rows.addRow(new Object[] { 2, "near", 40.001, -74.0, 2, "", "Near" });
		rows.addRow(new Object[] { 3, "middle", 40.02, -74.0, 2, "", "Middle" });
		// Measured from 40.0, -74.0, the rows lie about 0.045, 0.001 and 0.02 degrees away, so the
		// sorted order is id 2, then 3, then 1.
		CurStation sorted = new CurStation(rows, at(40.0, -74.0));
		sorted.fillCacheStations(rows);

		assertTrue(sorted.isBeforeFirst());
		assertTrue(sorted.moveToFirst());
		assertEquals(2, sorted.getInt(0));
		assertTrue(sorted.moveToNext());
		assertEquals(3, sorted.getInt(0));
		assertTrue(sorted.moveToLast());
		assertTrue(sorted.isLast());
		assertEquals(1, sorted.getInt(0));
		// Moving past the end leaves the cursor after last at position 3. moveToPrevious then
		// returns to 2, and move(-2) reaches 0.
		assertFalse(sorted.moveToNext());
		assertTrue(sorted.isAfterLast());
		assertTrue(sorted.moveToPrevious());
		assertEquals(2, sorted.getPosition());
		assertTrue(sorted.move(-2));
		assertTrue(sorted.isFirst());
		assertEquals("Near", sorted.getModel(0).get_name());
		assertEquals("Far", sorted.getModel(2).get_name());
		// A position below -1 fails and leaves the cursor before first.
		assertFalse(sorted.moveToPosition(-5));
		assertTrue(sorted.isBeforeFirst());

		// Without a location the rows keep their given order, so position 1 is still id 2.
		CurStation unsorted = new CurStation(rows);
		assertTrue(unsorted.moveToPosition(1));
		assertEquals(2, unsorted.getInt(0));
	}

	@Test
	public void queryAllKeepsAStrictBoxAndOnlyTheCheckedBrands() throws Exception {
		DBA_Stations db = table();
		JSONArray rows = new JSONArray();
		rows.put(row(1, 3, 40.05, "in, brand 3"));
		rows.put(row(2, 7, 40.09, "in, brand 7"));
		rows.put(row(3, 2, 40.05, "in, brand 2"));
		rows.put(row(4, 3, 40.1, "on the edge"));
		rows.put(row(5, 3, 39.5, "out"));
		db.insertStations(rows);

		// The box reaches 0.1 degrees around 40.0. Rows at 40.05 and 40.09 fall inside, 40.1 is
		// excluded because the edge is strict, and 39.5 is outside. Row 3 has the unchecked brand
		// 2, which leaves ids 1 and 2.
		Cursor c = db.queryAll(at(40.0, -74.0), brands(7, 3), 0.1);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(DBA_Stations.COL_ID));
		c.moveToNext();
		assertEquals(2, c.getInt(DBA_Stations.COL_ID));
		assertEquals(0, db.queryAll(at(40.0, -74.0), brands(), 0.1).getCount());
		// A null location yields null rather than an empty cursor.
		assertNull(db.queryAll(null, brands(3), 0.1));
	}

	@Test
	public void insertStationsReplacesByIdAndKeepsNoRowOfABadBatch() throws Exception {
		DBA_Stations db = table();
		db.insertStations(new JSONArray().put(row(1, 3, 40.0, "old")));
		// A second insert with the same id replaces the row, and reopening the table read-only
		// shows the change was stored.
		db.insertStations(new JSONArray().put(row(1, 3, 40.0, "new")));
		assertEquals("new", db.queryById(1).get_address());
		db.close();
		db.openToRead();
		assertEquals("new", db.queryById(1).get_address());
		assertEquals(1, db.getColTypes()[DBA_Stations.COL_NAME]);

		// The second entry holds only an id, so the whole batch fails and row 2, though valid, is
		// not kept.
		db.insertStations(new JSONArray().put(row(2, 3, 40.0, "good")).put(new JSONArray().put(3)));
		assertNull(db.queryById(2));
	}

	@Test
	public void gasServicePrefersTheUsersPriceAndOpinion() {
		GasService fuel = new GasService(1, "Regular", null, "87");
		// A fuel with no price starts unchecked. A server price, here marked as common in the
		// area, checks it without counting as a user change.
		assertFalse(fuel.hasPrice());
		assertFalse(fuel.isChecked());
		fuel.setServerPrice(3.0, GasService.PRICE_COMMON_IN_AREA);
		assertTrue(fuel.isChecked());
		assertEquals(3.0, fuel.getPrice(), 0);
		assertFalse(fuel.hasUserChanged());

		fuel.setUserPrice(2.5);
		assertEquals(2.5, fuel.getPrice(), 0);
		assertTrue(fuel.hasUserChanged());
		// Clearing the user price also clears the user's opinion to null, and the server price of
		// 3.0 shows again.
		fuel.setUserPrice(null);
		assertNull(fuel.isUserThinksExists());
		assertEquals(3.0, fuel.getPrice(), 0);

		// The user's opinion that the fuel is missing overrides the server price in the check
		// state and counts as a user change.
		fuel.setUserThinksExists(false);
		assertFalse(fuel.isChecked());
		assertTrue(fuel.hasUserChanged());
	}
}
