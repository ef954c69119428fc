/*
 * Stand-in for Google Analytics v2, which no registry serves and which is an outside service: it
 * only logs what the app reports.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public final class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("Analytics", trackingId + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}
