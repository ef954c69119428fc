/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: a plain view that keeps a
 * camera and marker views, with only the members this app calls. It draws no map.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	public static void initialize(Context context) {
	}
}
