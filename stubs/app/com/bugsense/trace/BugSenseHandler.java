/*
 * Stand-in for BugSense crash reporting, which no registry serves and which is an outside
 * service: it logs that a session would start and sends nothing.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
		Log.i("BugSense", "session not started: crash reports stay on this device");
	}
}
