/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: a plain view that keeps a
 * camera and marker views, with only the members this app calls. It draws no map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Holds one GoogleMap, and a my-location button with id 2; the lifecycle calls do nothing.
 */
public class MapView extends RelativeLayout {

	private final GoogleMap map = new GoogleMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View myLocationButton = new View(context);
		myLocationButton.setId(2);
		addView(myLocationButton, new LayoutParams(48, 48));
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}
