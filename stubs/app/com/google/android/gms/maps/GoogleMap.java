/*
 * Stand-in for the Google Maps Android API v2, which no registry serves: a plain view that keeps a
 * camera and marker views, with only the members this app calls. It draws no map.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Applies camera updates at once and tells the camera listener; markers are child views of the
 * MapView, and a click on one shows its info window there.
 */
public final class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final MapView mapView;
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private View infoWindow;

	GoogleMap(MapView mapView) {
		this.mapView = mapView;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/**
	 * The view's size, or 320 by 480 pixels while it has none.
	 */
	public Projection getProjection() {
		int width = mapView.getWidth() > 0 ? mapView.getWidth() : 320;
		int height = mapView.getHeight() > 0 ? mapView.getHeight() : 480;
		return new Projection(camera, width, height);
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(mapView.getContext(), options);
		marker.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoWindow(marker);
			}
		});
		markers.add(marker);
		mapView.addView(marker.getView());
		return marker;
	}

	private void showInfoWindow(final Marker marker) {
		hideInfoWindow();
		if (infoWindowAdapter == null) {
			return;
		}
		infoWindow = infoWindowAdapter.getInfoWindow(marker);
		if (infoWindow == null) {
			infoWindow = infoWindowAdapter.getInfoContents(marker);
		}
		if (infoWindow != null) {
			if (infoWindow.getParent() != null) {
				((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
			}
			infoWindow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (infoWindowClickListener != null) {
						infoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
			mapView.addView(infoWindow);
		}
	}

	private void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow);
			infoWindow = null;
		}
	}

	public void clear() {
		hideInfoWindow();
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}
}
