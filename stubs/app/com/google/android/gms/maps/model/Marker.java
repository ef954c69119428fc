/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: a plain view that keeps a
 * camera and marker views, with only the members this app calls. It draws no map.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A marker is an image view in the map view showing its icon; its content description is its
 * title.
 */
public final class Marker {

	private final MarkerOptions options;
	private final ImageView view;

	public Marker(Context context, MarkerOptions options) {
		this.options = options;
		view = new ImageView(context);
		if (options.icon != null) {
			view.setImageResource(options.icon.resourceId);
		}
		view.setContentDescription(options.title);
	}

	public View getView() {
		return view;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public void remove() {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
