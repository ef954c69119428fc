/*
 * Orders DistHolder entries by straight-line distance from the location given at construction,
 * nearest first; a null entry compares equal to anything.
 */
package com.jalsario.gasbyme.bitsandbobs;

import android.location.Location;

import com.jalsario.gasbyme.model.DistHolder;

import java.util.Comparator;

public class DistanceStationComparator implements Comparator<DistHolder> {
	
	private Location current_loc;
	
	public DistanceStationComparator(Location loc) {
		current_loc = loc;
	}

	@Override
	public int compare(DistHolder dist_1, DistHolder dist_2) {
		if (dist_1 == null || dist_2 == null) {
			return 0;
		}
		
		float distance_1 = current_loc.distanceTo(dist_1.loc);
		float distance_2 = current_loc.distanceTo(dist_2.loc);
		
		int retval = 0;
		// Comparing the floats gives -1, 0 or 1 directly, e.g. 120 m against 450 m gives -1.
		if (distance_1 < distance_2) {
			retval = -1;
		} else if (distance_1 > distance_2) {
			retval = 1;
		}		
	
		return retval;
	}

	
}
