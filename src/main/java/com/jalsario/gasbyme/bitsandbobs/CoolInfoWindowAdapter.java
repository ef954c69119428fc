/*
 * Shows a Google Maps marker's title and snippet in a custom balloon layout instead of the default
 * info window. The layout is inflated only once, on first use, and the same view is refilled for
 * every marker. Because getInfoWindow always returns a view, the map uses it as the whole window
 * and never needs getInfoContents.
 */
package com.jalsario.gasbyme.bitsandbobs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.jalsario.gasus.R;

/*
 * Info window with a single lazily inflated view that is reused for every marker.
 */
public class CoolInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	
	private Context mContext; 
	/**
	 * Stays null until the first getInfoWindow call, so nothing is inflated for a map whose
	 * markers are never tapped.
	 */
	private ViewGroup the_inflated_view = null;
	private TextView tv_title = null;
	private TextView tv_snippet = null;
	
	public CoolInfoWindowAdapter(Context c) {
		mContext = c;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Inflation needs mContext from the constructor; later calls only overwrite the two texts,
		// so only one marker's data is ever shown at a time.
		if (the_inflated_view == null) {
			generateTheView();
		}
		// set values
		tv_title.setText(marker.getTitle());
		tv_snippet.setText(marker.getSnippet());
		
		return the_inflated_view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}



	private void generateTheView() {
		 // Inflated with a null parent because the map, not a view hierarchy, hosts the window.
		 the_inflated_view = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.balloon_overlay, null);
		tv_title = (TextView) the_inflated_view.findViewById(R.id.tv_title);
		tv_snippet = (TextView) the_inflated_view.findViewById(R.id.tv_snippet);
		
	}
	

}
