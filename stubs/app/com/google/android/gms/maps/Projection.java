/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: a plain view that keeps a
 * camera and marker views, with only the members this app calls. It draws no map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Works out what a view of the given size shows around the camera, with 256-pixel Mercator tiles.
 */
public final class Projection {

	private final VisibleRegion region;

	Projection(CameraPosition camera, int width, int height) {
		double worldSize = 256 * Math.pow(2, camera.zoom);
		double x = (camera.target.longitude + 180) / 360 * worldSize;
		double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
		double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
		LatLng southwest = new LatLng(latitudeAt(y + height / 2.0, worldSize), longitudeAt(x - width / 2.0, worldSize));
		LatLng northeast = new LatLng(latitudeAt(y - height / 2.0, worldSize), longitudeAt(x + width / 2.0, worldSize));
		region = new VisibleRegion(new LatLngBounds(southwest, northeast));
	}

	private static double longitudeAt(double x, double worldSize) {
		return x / worldSize * 360 - 180;
	}

	private static double latitudeAt(double y, double worldSize) {
		double n = Math.PI - 2 * Math.PI * y / worldSize;
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	public VisibleRegion getVisibleRegion() {
		return region;
	}
}
