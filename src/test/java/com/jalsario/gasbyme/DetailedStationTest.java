/*
 * Drives DetailedStation against the fuel server that AppTestBase starts. Each test seeds the
 * server by posting the calls another user would make, opens a station with open(), then checks
 * the screen's views, dialogs, toasts and started intents, and reads the server's record back
 * through serverStation. A test destroys the current controller before it opens a station again.
 */
package com.jalsario.gasbyme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.jalsario.gasbyme.bitsandbobs.Utils;
import com.jalsario.gasus.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DetailedStationTest extends AppTestBase {

	/**
	 * The controller of the screen the last open() call made; open() overwrites it.
	 */
	private ActivityController<DetailedStation> controller;

	/** Sends one request to the fuel server, as another user of the app would. */
	private static String send(String call, String form) {
		// The proxy properties set in AppTestBase route this host to the local server; the form is
		// sent as the POST body.
		return HttpRequest.post("http://www.fuelserver.example/gasusa/api/v1/" + call).send(form).body();
	}

	private static JSONObject serverStation(int id) throws Exception {
		// The user is this device's pseudo-unique id, so the returned user array holds this
		// device's own scores.
		return new JSONObject(send("getStation?id=" + id + "&user=" + Utils.getPseudoUniqueId(RuntimeEnvironment.getApplication()), ""));
	}

	/** Opens a station's screen as the map tab does, and waits for its download. */
	private DetailedStation open(int id, boolean withLocation) throws Exception {
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// Passes 0 where ProperActivity passes its last update time, so the database is filled
		// before the screen reads the station from it.
		app.getDB().insertStations(new JSONArray(HttpRequest.get(Utils.GET_STATIONS_URL + 0).body()));
		Intent i = new Intent(app, DetailedStation.class).putExtra("station_id", id).putExtra("station_dist", "1.1 mi")
				.putExtra("source", 1);
		if (withLocation) {
			// Without my_lat and my_lng the route has no start point.
			i.putExtra("my_lat", LAT).putExtra("my_lng", LNG);
		}
		controller = Robolectric.buildActivity(DetailedStation.class, i).setup();
		DetailedStation ds = controller.get();
		// The screen has its data once the service grid shows 5 cells and the fuel grid 4.
		waitFor(() -> grid(ds, R.id.gv_serv).getChildCount() == 5 && grid(ds, R.id.gv_gas).getChildCount() == 4);
		return ds;
	}

	private static GridView grid(Activity a, int id) {
		return (GridView) a.findViewById(id);
	}

	private static int star(Activity a, int row, int i) {
		ImageView star = (ImageView) ((ViewGroup) a.findViewById(row)).getChildAt(i);
		// Compares resource ids, since the drawable the star was made from is what marks it full,
		// half or empty.
		return shadowOf(star.getDrawable()).getCreatedFromResId();
	}

	private static int background(GridView grid, int i) {
		return ((android.graphics.drawable.ColorDrawable) grid.getChildAt(i).getBackground()).getColor();
	}

	private static void tap(GridView grid, int i) {
		// Position and id are both i.
		grid.performItemClick(grid.getChildAt(i), i, i);
	}

	@Test
	public void screenShowsDetailsStarsPhonePricesServicesAndTheHintOnce() throws Exception {
		// Users a and b rate brand 2 with 3 and 4 for the station and 2 for the brand, so the
		// means are 3.5 and 2.0; station 2, 0.015 degrees away, gets the only Midgrade price.
		send("setRating", "brand=2&user=a&score_gas=3&score_brand=2");
		send("setRating", "brand=2&user=b&score_gas=4&score_brand=2");
		send("changePrice", "station=1&user=a&gas=1&price=3.49");
		send("confirmPrice", "station=1&user=a&gas=1");
		send("changePrice", "station=2&user=a&gas=2&price=3.8");
		send("setService", "station=1&user=a&service=3&status=1");
		DetailedStation ds = open(1, true);

		// The title is the brand's name, not the station's own name.
		assertEquals("Shell", ds.getTitle().toString());
		View root = ds.findViewById(R.id.ll_con);
		assertEquals("1 Main St", text(root, R.id.tv_Address));
		assertEquals("1.1 mi", text(root, R.id.tv_distance));
		// station 3.5: three full stars and a half; brand 2.0: two full stars
		int[] station = { star(ds, R.id.ll_stars_1, 1), star(ds, R.id.ll_stars_1, 3), star(ds, R.id.ll_stars_1, 4),
				star(ds, R.id.ll_stars_1, 5) };
		assertEquals(R.drawable.ic_star_2, station[0]);
		assertEquals(R.drawable.ic_star_2, station[1]);
		assertEquals(R.drawable.ic_star_1, station[2]);
		assertEquals(R.drawable.ic_star_0, station[3]);
		assertEquals(R.drawable.ic_star_2, star(ds, R.id.ll_stars_2, 2));
		assertEquals(R.drawable.ic_star_0, star(ds, R.id.ll_stars_2, 3));
		assertEquals(View.VISIBLE, ds.findViewById(R.id.rl_PhoneButton).getVisibility());
		// Non-digits are stripped, because the shown number is formatted.
		assertTrue(text(root, R.id.tv_Telephone).replaceAll("\\D", "").equals("5551234567"));

		GridView gas = grid(ds, R.id.gv_gas);
		assertEquals("3.49", text(gas.getChildAt(0), R.id.tv_price));
		assertEquals(ds.getResources().getColor(R.color.legend_color_1),
				((TextView) gas.getChildAt(0).findViewById(R.id.tv_price)).getCurrentTextColor());
		// no price here, but one within 0.1 degrees: the area's price
		assertEquals("3.80", text(gas.getChildAt(1), R.id.tv_price));
		assertEquals(ds.getResources().getColor(R.color.legend_color_3),
				((TextView) gas.getChildAt(1).findViewById(R.id.tv_price)).getCurrentTextColor());
		assertEquals("Premium", text(gas.getChildAt(2), R.id.tv_type));
		GridView services = grid(ds, R.id.gv_serv);
		// Cell 2 is service 3, which user a set; cell 0 is service 1, not set.
		assertEquals(0xFF1E5E94, background(services, 2));
		assertEquals(0xFFD6D5D5, background(services, 0));

		ViewGroup con = (ViewGroup) ds.findViewById(R.id.ll_con);
		int withHint = con.getChildCount();
		controller.recreate();
		waitFor(() -> grid(controller.get(), R.id.gv_gas).getChildCount() == 4);
		// The hint is shown on the first open only, so after recreate ll_con holds one child
		// fewer.
		assertEquals(withHint - 1, ((ViewGroup) controller.get().findViewById(R.id.ll_con)).getChildCount());
	}

	@Test
	public void phoneButtonOpensTheDialer() throws Exception {
		DetailedStation ds = open(1, true);
		ds.findViewById(R.id.rl_PhoneButton).performClick();
		Intent dial = shadowOf(ds).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234567", dial.getDataString());
	}

	@Test
	public void routeStartsFromTheKnownLocationOnly() throws Exception {
		DetailedStation ds = open(2, true);
		ds.findViewById(R.id.bt_route).performClick();
		// The destination is station 2's coordinates written as doubles, so 40.7300 prints as
		// 40.73.
		assertEquals("http://maps.google.com/maps?saddr=40.7146,-74.0666&daddr=40.73,-74.07",
				shadowOf(ds).getNextStartedActivity().getDataString());
		// The first screen is destroyed before open() replaces the controller.
		controller.pause().stop().destroy();

		DetailedStation unknown = open(2, false);
		unknown.findViewById(R.id.bt_route).performClick();
		assertEquals("http://maps.google.com/maps?daddr=40.73,-74.07", shadowOf(unknown).getNextStartedActivity().getDataString());
	}

	/** Opens the rating dialog of a station's screen. */
	private static AlertDialog openRatingDialog(DetailedStation ds) {
		ds.findViewById(R.id.bt_open_rating).performClick();
		// The click only queues the dialog; idling shows it.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void ratingDialogEnablesItsButtonByTheRulesAndTheRatingComesBackOnItsBars() throws Exception {
		send("setRating", "brand=2&user=a&score_gas=3.5&score_brand=2");
		DetailedStation ds = open(1, true);
		AlertDialog dialog = openRatingDialog(ds);
		View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		RatingBar gas = (RatingBar) dialog.findViewById(R.id.rb_rating);
		RatingBar service = (RatingBar) dialog.findViewById(R.id.rb_rating_services);
		// The button stays disabled until the bars differ from the scores already shown: gas 3.5
		// matches the station's 3.5 stars.
		assertFalse(ok.isEnabled());
		gas.setRating(3.5f);
		service.setRating(4f);
		// the first bar is the same as the station's stars so far
		assertFalse(ok.isEnabled());
		gas.setRating(5f);
		service.setRating(1f);
		assertTrue(ok.isEnabled());

		ok.performClick();
		waitFor(() -> ds.getString(R.string.thanksForRating).equals(ShadowToast.getTextOfLatestToast()));
		JSONObject after = serverStation(1);
		// The user array is [station score, brand score] as this device sent them.
		assertEquals(5.0, after.getJSONArray("user").getDouble(0), 0);
		assertEquals(1.0, after.getJSONArray("user").getDouble(1), 0);

		controller.pause().stop().destroy();
		DetailedStation again = open(1, true);
		// the brand's mean went from 2 to 1.5 stars
		assertEquals(R.drawable.ic_star_1, star(again, R.id.ll_stars_2, 2));
		dialog = openRatingDialog(again);
		ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		gas = (RatingBar) dialog.findViewById(R.id.rb_rating);
		service = (RatingBar) dialog.findViewById(R.id.rb_rating_services);
		// The dialog opens with this device's last scores, and with them unchanged the button is
		// disabled again.
		assertEquals(5f, gas.getRating(), 0);
		assertEquals(1f, service.getRating(), 0);
		assertFalse(ok.isEnabled());
		service.setRating(2f);
		assertTrue(ok.isEnabled());
	}

	/** Opens the first fuel's price editor, types the whole part and submits by button or Done key. */
	private static void submitPrice(DetailedStation ds, String whole, boolean doneKey) {
		// Tapping a fuel opens its window and deny switches it to the editor; et_price_1 takes the
		// whole part, et_price_2 the cents.
		tap(grid(ds, R.id.gv_gas), 0);
		ds.findViewById(R.id.bt_deny).performClick();
		((EditText) ds.findViewById(R.id.et_price_1)).setText(whole);
		if (doneKey) {
			((EditText) ds.findViewById(R.id.et_price_2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		} else {
			ds.findViewById(R.id.bt_submit_changed_gas).performClick();
		}
	}

	@Test
	public void priceWindowConfirmsDeletesAndChangesPricesAndChecksTheInput() throws Exception {
		send("changePrice", "station=1&user=a&gas=1&price=3.49");
		send("changePrice", "station=1&user=a&gas=3&price=4.1");
		DetailedStation ds = open(1, true);
		GridView gas = grid(ds, R.id.gv_gas);
		View window = ds.findViewById(R.id.info_window);

		tap(gas, 0);
		assertEquals(View.VISIBLE, window.getVisibility());
		// The cents hint is the cents of the current price, 49 from 3.49.
		assertEquals("Regular 3.49 USD", text(window, R.id.tv_title));
		assertEquals(ds.getString(R.string.info_gas_2), text(window, R.id.tv_desc));
		assertEquals("49", ((EditText) ds.findViewById(R.id.et_price_2)).getHint().toString());
		ds.findViewById(R.id.bt_confirm).performClick();
		// Confirming hides the window as INVISIBLE, not GONE; on the server, index 1 of fuel 1's
		// entry becomes 1.
		assertEquals(View.INVISIBLE, window.getVisibility());
		waitFor(() -> serverStation(1).getJSONObject("gas").getJSONArray("1").getInt(1) == 1);

		tap(gas, 2);
		// Cell 2 is fuel 3; no gas removes key 3 from the server's gas object, so the reopened
		// screen shows 0.00 there.
		ds.findViewById(R.id.bt_no_gas).performClick();
		waitFor(() -> !serverStation(1).getJSONObject("gas").has("3"));

		tap(gas, 0);
		ds.findViewById(R.id.bt_deny).performClick();
		assertEquals(View.VISIBLE, ds.findViewById(R.id.lower_section).getVisibility());
		assertEquals(View.GONE, ds.findViewById(R.id.confirm_buttons).getVisibility());
		((EditText) ds.findViewById(R.id.et_price_2)).setText("59");
		// The empty whole part goes through the Done key and "x" through the button; both paths
		// reject it without sending.
		for (String bad : new String[] { "", "x" }) {
			ShadowToast.reset();
			submitPrice(ds, bad, bad.isEmpty());
			assertTrue(ShadowToast.showedToast(ds.getString(R.string.genericError)));
			assertFalse(ShadowToast.showedToast(ds.getString(R.string.sending)));
		}
		ShadowToast.reset();
		// 3 plus the cents 59 typed earlier gives 3.59, sent with exactly one toast.
		submitPrice(ds, "3", false);
		assertFalse(ShadowToast.showedToast(ds.getString(R.string.genericError)));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(ds.getString(R.string.sending), ShadowToast.getTextOfLatestToast());
		waitFor(() -> serverStation(1).getJSONObject("gas").getJSONArray("1").getDouble(0) == 3.59);
		// The change is the second report on fuel 1, after the confirm, so the count is 2.
		assertEquals(2, serverStation(1).getJSONObject("gas").getJSONArray("1").getInt(1));

		controller.pause().stop().destroy();
		DetailedStation again = open(1, true);
		gas = grid(again, R.id.gv_gas);
		assertEquals("3.59", text(gas.getChildAt(0), R.id.tv_price));
		assertEquals(again.getResources().getColor(R.color.legend_color_2),
				((TextView) gas.getChildAt(0).findViewById(R.id.tv_price)).getCurrentTextColor());
		assertEquals("0.00", text(gas.getChildAt(2), R.id.tv_price));

		// With no active network, confirming shows notOnline instead of sending.
		shadowOf((ConnectivityManager) again.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(gas, 0);
		again.findViewById(R.id.bt_confirm).performClick();
		assertEquals(again.getString(R.string.notOnline), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serviceWindowConfirmsOrDeniesAndUpdatesTheGrid() throws Exception {
		send("setService", "station=1&user=a&service=3&status=1");
		DetailedStation ds = open(1, true);
		GridView services = grid(ds, R.id.gv_serv);
		tap(services, 0);
		// The question names service 1, which is cell 0.
		assertEquals("Does this station have Car wash?", text(ds.findViewById(R.id.info_window), R.id.tv_question));
		ds.findViewById(R.id.bt_confirm).performClick();
		tap(services, 2);
		ds.findViewById(R.id.bt_deny).performClick();
		// Confirming service 1 and denying service 3 leave [1] on the server, and the two cells'
		// colors swap.
		waitFor(() -> serverStation(1).getJSONArray("services").toString().equals("[1]"));
		waitFor(() -> background(services, 0) == 0xFF1E5E94 && background(services, 2) == 0xFFD6D5D5);
	}

	@Test
	public void houseAdShowsAndReturnsItsTextOrTheGoogleAdLoads() throws Exception {
		Files.write(adFile.toPath(), "{\"title\":\"Wash week\",\"icon\":2,\"full_text\":\"Half price washes\"}"
				.getBytes(StandardCharsets.UTF_8));
		// The ad file holds a house ad with title, icon and full_text, so its banner shows the
		// title.
		DetailedStation ds = open(1, true);
		assertEquals(View.VISIBLE, ds.findViewById(R.id.ad_con).getVisibility());
		assertEquals("Wash week", text(ds.findViewById(R.id.ad_con), R.id.ad_tv_text));
		ds.findViewById(R.id.ad_con).performClick();
		assertTrue(ds.isFinishing());
		// The result holds what ProperActivity.showAdText needs to reopen this screen: the text,
		// return_id as station_id, source as request code and the original extras.
		Intent result = shadowOf(ds).getResultIntent();
		assertEquals("Half price washes", result.getStringExtra("ad_full_text"));
		assertEquals(1, result.getIntExtra("return_id", -1));
		assertEquals("1.1 mi", result.getStringExtra("station_dist"));
		assertEquals(1, result.getIntExtra("source", -1));
		assertEquals(LAT, result.getDoubleExtra("my_lat", 0), 1e-9);
		controller.pause().stop().destroy();

		// With the ad file holding 1, the adView banner shows and the house banner stays hidden.
		Files.write(adFile.toPath(), "1".getBytes(StandardCharsets.UTF_8));
		DetailedStation google = open(1, true);
		assertEquals(View.VISIBLE, google.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, google.findViewById(R.id.ad_con).getVisibility());
		controller.pause().stop().destroy();

		// A house ad with a url shows its image in ad_web_view and hides the icon.
		Files.write(adFile.toPath(), "{\"url\":\"http://www.gasapi.example/ad.png\",\"full_text\":\"Open late\"}"
				.getBytes(StandardCharsets.UTF_8));
		DetailedStation image = open(1, true);
		assertEquals(View.VISIBLE, image.findViewById(R.id.ad_web_view).getVisibility());
		assertEquals(View.GONE, image.findViewById(R.id.ad_Logo).getVisibility());
	}

	@Test
	public void backClosesTheWindowFirstAndRotationKeepsTheState() throws Exception {
		DetailedStation ds = open(1, true);
		tap(grid(ds, R.id.gv_serv), 0);
		ds.findViewById(R.id.bt_confirm).performClick();
		controller.recreate();
		DetailedStation turned = controller.get();
		waitFor(() -> grid(turned, R.id.gv_serv).getChildCount() == 5);
		// Cell 0's confirmed state and the address survive the rotation.
		assertEquals(0xFF1E5E94, background(grid(turned, R.id.gv_serv), 0));
		assertEquals("1 Main St", text(turned.findViewById(R.id.ll_con), R.id.tv_Address));

		tap(grid(turned, R.id.gv_gas), 0);
		// The first back only closes the open window.
		turned.onBackPressed();
		assertEquals(View.INVISIBLE, turned.findViewById(R.id.info_window).getVisibility());
		assertFalse(turned.isFinishing());
		turned.onBackPressed();
		assertTrue(turned.isFinishing());
		// sw_src carries source 1, which ProperActivity.onActivityResult passes to selectItem to
		// reopen the list tab.
		assertEquals(1, shadowOf(turned).getResultIntent().getIntExtra("sw_src", -1));
	}
}
