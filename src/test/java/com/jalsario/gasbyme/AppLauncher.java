/*
 * Starts the app the way a device would and prints what the open tab shows: one line per station
 * with its name, address and distance. The main looper is idled until the station update has
 * stored its time, then for about two more seconds so the tab's loaders can deliver. Map markers
 * are read through their info windows; list rows are read from their text views.
 */
package com.jalsario.gasbyme;

import static com.jalsario.gasbyme.AppTestBase.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalsario.gasbyme.bitsandbobs.Utils;
import com.jalsario.gasus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its Android host here, and prints what the open tab shows.
 * It does the host's part only: permissions, the device's location, the proxy setting. Not a
 * test; the README's start command runs it:
 * mvn -B test -Dtest=AppLauncher -Dfuel.port=8080 [-Dlat=40.7146 -Dlng=-74.0666 -Dtab=0]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		// The app's HTTP requests go through this proxy, so the fuel server has to listen on
		// fuel.port, which defaults to 8080.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("fuel.port", "8080"));
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		// The fix is stamped with the current time, so onCreate picks it as the newest last-known
		// location.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(Double.parseDouble(System.getProperty("lat", "40.7146")));
		here.setLongitude(Double.parseDouble(System.getProperty("lng", "-74.0666")));
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		ProperActivity a = Robolectric.buildActivity(ProperActivity.class).setup().get();
		// the station update, then the loaders of the open tab
		for (long end = System.currentTimeMillis() + 15000; Utils.getLastUpdateTime(a) == Utils.getDBTime()
				&& System.currentTimeMillis() < end;) {
			// The loop ends once the last update time no longer equals Utils.getDBTime(), or after
			// 15 seconds; on timeout the output shows whatever has loaded so far.
			run(50);
		}
		if (Integer.getInteger("tab", 0) == 1) {
			// Clicking drawer row 1 opens the list tab; with tab 0 the map tab from onCreate stays
			// open.
			shadowOf((ListView) a.findViewById(R.id.lv_drawer_nav)).performItemClick(1);
		}
		for (int i = 0; i < 40; i++) {
			run(50);
		}

		// Only the map tab has a view with the id map, so its presence tells which tab is open.
		if (a.findViewById(R.id.map) != null) {
			ViewGroup map = (ViewGroup) a.findViewById(R.id.map);
			System.out.println("Map tab:");
			for (int i = 0; i < map.getChildCount(); i++) {
				if (map.getChildAt(i) instanceof ImageView) {
					// Clicking a marker shows its info window; the window's click starts
					// DetailedStation, and that intent's station_dist extra holds the distance.
					map.getChildAt(i).performClick();
					View window = (View) a.findViewById(R.id.tv_snippet).getParent();
					String name = text(window, R.id.tv_title), address = text(window, R.id.tv_snippet);
					window.performClick();
					String dist = shadowOf(a).getNextStartedActivity().getStringExtra("station_dist");
					System.out.println("  " + name + " | " + address + " | " + dist);
				}
			}
		} else {
			ViewGroup list = (ViewGroup) a.findViewById(R.id.lv_stations);
			System.out.println("List tab:");
			// Only rows that are laid out are children, so stations scrolled off the list are not
			// printed.
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				System.out.println("  " + text(row, R.id.tv_Name) + " | " + text(row, R.id.tv_Location) + " | "
						+ text(row, R.id.tv_HowClose));
			}
		}
	}

	/**
	 * idle() runs only the messages already queued; the sleep lets the update task and loader
	 * threads post theirs.
	 */
	private static void run(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
	}
}
