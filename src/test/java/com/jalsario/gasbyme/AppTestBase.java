package com.jalsario.gasbyme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.jalsario.gasbyme.bitsandbobs.Utils;
import com.jalsario.gasus.R;

import org.robolectric.RuntimeEnvironment;

import fuelserver.FuelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the fuel server stand-in with the stations below, points the app at it through the proxy
 * setting, grants the manifest's permissions and gives the device a location.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static final double LAT = 40.7146, LNG = -74.0666;
	static final String STATIONS = "1\t2\t40.7150\t-74.0660\t1 Main St\t5551234567\tShell Main\n"
			+ "2\t7\t40.7300\t-74.0700\t2 Elm St\t5559876543\tChevron Elm\n"
			+ "3\t3\t40.7000\t-74.1000\t3 Oak Ave\t\tBP Oak\n"
			+ "4\t2\t43.0000\t-74.0000\t4 Far Rd\t5550000000\tShell Far\n";

	protected FuelServer server;
	/** The house ad the server hands out, empty until a test writes it. */
	protected File adFile;

	@Before
	public void startServer() throws IOException {
		File dir = Files.createTempDirectory("fuel").toFile();
		File stations = new File(dir, "stations.tsv");
		adFile = new File(dir, "ad.txt");
		Files.write(stations.toPath(), STATIONS.getBytes(StandardCharsets.UTF_8));
		Files.write(adFile.toPath(), new byte[0]);
		server = new FuelServer(0, stations.toPath(), adFile.toPath());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Context c = RuntimeEnvironment.getApplication();
		shadowOf((android.app.Application) c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(LAT);
		loc.setLongitude(LNG);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Starts the app and waits until the station update has reached the map. */
	static ActivityController<ProperActivity> startApp() throws Exception {
		ActivityController<ProperActivity> app = Robolectric.buildActivity(ProperActivity.class).setup();
		ProperActivity a = app.get();
		waitFor(() -> Utils.getLastUpdateTime(a) != Utils.getDBTime() && !markerTitles(a).isEmpty());
		return app;
	}

	static MapView mapView(Activity a) {
		return (MapView) a.findViewById(R.id.map);
	}

	/** The titles of the marker views on the map, in the order they were added. */
	static List<String> markerTitles(Activity a) {
		List<String> titles = new ArrayList<String>();
		MapView map = mapView(a);
		for (int i = 0; map != null && i < map.getChildCount(); i++) {
			if (map.getChildAt(i) instanceof ImageView) {
				titles.add(map.getChildAt(i).getContentDescription().toString());
			}
		}
		return titles;
	}

	static View markerView(Activity a, String title) {
		ArrayList<View> found = new ArrayList<View>();
		mapView(a).findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
