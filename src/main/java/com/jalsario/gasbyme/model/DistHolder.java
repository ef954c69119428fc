/*
 * Pairs a cursor row position with that row's location for sorting.
 */
package com.jalsario.gasbyme.model;

import android.location.Location;

public class DistHolder {

	public int pos;
	public Location loc;
}
