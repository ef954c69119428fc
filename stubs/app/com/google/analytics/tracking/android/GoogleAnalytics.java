/*
 * Stand-in for Google Analytics v2, which no registry serves and which is an outside service: it
 * only logs what the app reports.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
