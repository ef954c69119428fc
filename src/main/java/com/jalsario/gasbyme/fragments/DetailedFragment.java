/*
 * Shows one gas station's details inside a DetailedStation activity: address, distance, phone,
 * star ratings, a grid of fuel prices, a grid of services and either an in-house ad or a Google
 * Mobile Ads banner. When the fragment is created, AsyncGasAndRatings downloads the station record
 * and the ad settings in the background and writes them into this fragment's fields. Its
 * onPostExecute, and every onResume, then redraws the screen through showDetailedInfo. Tapping a
 * grid cell opens an info window whose buttons post confirmations, denials or new prices through
 * small AsyncTasks. The rating dialog posts user scores the same way, while the map and ad-click
 * actions hand a result back to the calling activity and finish it. openInfoWindow sets
 * active_serv and hideInfoWindow clears it, so every button handler sends its request before it
 * hides the window.
 */
package com.jalsario.gasbyme.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalsario.gasbyme.DetailedStation;
import com.jalsario.gasbyme.bitsandbobs.CustGridView;
import com.github.kevinsawicki.http.HttpRequest;
import com.jalsario.gasbyme.bitsandbobs.Utils;
import com.jalsario.gasbyme.model.GasService;
import com.jalsario.gasbyme.model.StationPlus;
import com.jalsario.gasus.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for one station; the host activity must be a DetailedStation, because the code casts
 * getActivity() to it for analytics events, the gas and service lists and edit-mode switching.
 */
public class DetailedFragment extends ServicesFragment {
    public final static boolean ENABLE_AD = true;
    //----------------------------------------------------------------------------------------
    // Views
    //----------------------------------------------------------------------------------------
    // Main Views
    private TextView tv_address, tv_Telephone,tv_distance;
    /**
     * Stays hidden unless the download found a phone number; showDetailedInfo decides its
     * visibility.
     */
    private View rl_PhoneButton;
    private TextView tv_question;
    private ViewGroup confirm_buttons;
    private ViewGroup lower_section;
    /**
     * Both progress bars show while gas_types is still null and hide once the download has filled
     * it.
     */
    private ProgressBar pb_gas, pb_services;
    private ImageView iv_icon;
    private TextView tv_title, tv_desc;
    /**
     * Overlay panel describing the tapped gas type or service; bound in bindInfoWindow and toggled
     * by openInfoWindow and hideInfoWindow.
     */
    private ViewGroup info_window;
    private CustGridView gv_gas, gv_serv;
    /**
     * Buttons inside the info window; what deny and confirm do depends on whether active_serv is a
     * gas type or a service.
     */
    private Button bt_deny, bt_confirm, bt_no_gas, bt_submit_changed_gas;
    // -- Ads --
    private ViewGroup ad_con;
    /**
     * Used only when the downloaded ad has an image url; otherwise the logo and text views show
     * the ad.
     */
    private WebView ad_web_view;
    private TextView ad_tv_text;
    private ImageView ad_Logo;
    // -- Google Ads --
    private AdView adView;
    

   //----------------------------------------------------------------------------------------
    // Station data
    //----------------------------------------------------------------------------------------
    private int station_id = 0;
    /**
     * Brand/type id of the station, used to pick the logo image in determineLogo.
     */
    private int station_type_id = 0;
    /**
     * Display name resolved in the constructor from the in-use names list; shown as the activity
     * title and inside the "common in area" price description.
     */
    private String station_name = "";
    private String station_address = "";
    /**
     * Preformatted distance text, shown as-is and also returned to the caller when the ad is
     * clicked.
     */
    private String station_dist = "";
    /**
     * Empty until the download finds a first phone entry; an empty or null value keeps the phone
     * row hidden.
     */
    private String station_phone = "";
    /**
     * Together with my_lng, the value 0 means "no location known": routes, ad requests and result
     * intents only use the pair when both are non-zero.
     */
    private double my_lat = 0D;
    private double my_lng = 0D;
    /**
     * Guards fireAsynchGasAndRatings so that a second call does not start another download while
     * this flag is true.
     */
    private Boolean isAsyncFiring = false;
    /**
     * Null until the background download copies the host's gas list in; showDetailedInfo uses null
     * as the "still loading" state.
     */
    private ArrayList<GasService> gas_types;
    /**
     * Station and brand averages come from the "rating" array of the station record; 0 means no
     * rating yet, and the star rows are skipped in onCreateView while the value is 0.
     */
    private Double brand_rating = 0D;
    private Double station_rating = 0D;
    /**
     * The current user's own earlier scores from the "user" array, used to prefill the rating
     * dialog and to detect whether a new rating differs.
     */
    private Double user_gas_rating = 0D;
    private Double user_service_rating = 0D;
    /**
     * Becomes true only when the station record contains a "user" entry; it switches which
     * comparison showOrHidePosButton uses.
     */
    private boolean alreadyRated = false;
    // --- Services input entity
    private StationPlus station;
    // --- Services input Source
    private int src = 0;
    // --- Active Gas Type or Service ---
    private GasService active_serv = null;
    //----------------------------------------------------------------------------------------
    // --- Ad Stuff ----
    //----------------------------------------------------------------------------------------
    private boolean showAd = false;
    /**
     * Set when the ad settings response is exactly "1"; makes showDetailedInfo request a Google
     * ad.
     */
    private boolean showGoogleAd = false;
    /**
     * Text passed back to the calling activity when the in-house ad is clicked; clicks do nothing
     * while it is null.
     */
    private String ad_full_text;
    /**
     * Drawable taken from Utils.logo_images using the ad's "icon" index; stays null when that
     * index is 0.
     */
    private Integer ad_logo_res;
    private String ad_text;
    /**
     * Image address for the in-house ad; when present, the ad is drawn in the web view instead of
     * the logo and title.
     */
    private String ad_url;
    //----------------------------------------------------------------------------------------
    // --- Rating Form ---
    //----------------------------------------------------------------------------------------
    private RatingBar rb_rating, rb_rating_services;
    /**
     * Positive button of the currently shown rating dialog, captured in onShow and cleared by
     * cleanUpAlertTempStuff.
     */
    private Button alert_bt_leave_rating;
    //----------------------------------------------------------------------------------------
    // --- Stars ---
    //----------------------------------------------------------------------------------------
    private LinearLayout ll_stars_1, ll_stars_2;
    
    /**
     * Mirrors the stored "firstTimeshowing" preference read in onCreateView.
     */
    private boolean firstTimeshowing = false;
   
    
    
    
    /**
     * Set when a rating post starts; while true, fireAsyncRating starts no further rating request.
     */
    private boolean asyncGoing =false;
    //----------------------------------------------------------------------------------------
    public DetailedFragment(StationPlus station , String station_dist,double my_lat,double my_lng, int src ){
        station_id = station.get_id();
        this.src = src;
        this.station = station;
        // The in-use ids are a comma-separated string of integers, parsed here so they line up by
        // index with the comma-separated names; a non-numeric entry makes Integer.parseInt throw a
        // NumberFormatException.
        String[] name_ids = Utils.getInUseIds().split(",");
        int[] ids = new int[name_ids.length];
        for (int i = 0; i < name_ids.length; i++) {
            ids[i] = Integer.parseInt(name_ids[i]);
        }

        // Resolves the display name from the parallel names and ids arrays using the station type;
        // for example, ids "3,7" with names "A,B" and type 7 hand getRealName the arrays {"A","B"}
        // and {3,7}.
        this.station_name =  Utils.getRealName(Utils.getInUseNames().split(","), ids , station.get_type());
        
         
        station_address = station.get_address();
        this.station_dist = station_dist;
        this.my_lat = my_lat;
        this.my_lng = my_lng;
        station_type_id = station.get_type();
    }

    /**
     * The framework needs a public no-argument constructor to re-create fragments; this one leaves
     * every station field at its default.
     */
    public DetailedFragment(){
    }
    
    // --------------------------------------------------------------------------------------------
    // Fragment Life Cycle 
    // --------------------------------------------------------------------------------------------

    
  
    
   
    
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields and the running download across configuration
        // changes, and onCreate is not called again for it, so the download below starts only once
        // per fragment instance.
        setRetainInstance(true);
    	alreadyRated = false;
        // Starts the download before any view exists; the results reach the screen either through
        // the task's onPostExecute or through the next onResume.
        fireAsynchGasAndRatings();
    }

   
    
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.detailed_station_fragment, container, false);
       
        // The info window views must be bound first, because openInfoWindow and hideInfoWindow use
        // them once the grids are clickable.
        bindInfoWindow(v);
        
        // Runs before et_price_2 gets its listener below, because that listener is attached to the
        // field right after this call.
        createAndBindTwoEditTexts(info_window);
       
        et_price_2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Done action on the cents field sends the price just like
                // bt_submit_changed_gas does; the request is sent before hideInfoWindow clears
                // active_serv.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    fireAsyncGasChangePrice(active_serv);
                    hideInfoWindow();
                    handled = true;
                }
                return handled;
            }
        });

        ImageView iv_Logo = (ImageView) v.findViewById(R.id.iv_Logo);
        determineLogo(iv_Logo);
        // The title goes through the Sherlock compat activity, so the host must be one of its
        // activities.
        getSherlockActivity().setTitle(station_name);
        
        tv_address = (TextView) v.findViewById(R.id.tv_Address);
        tv_Telephone = (TextView) v.findViewById(R.id.tv_Telephone);
        tv_distance = (TextView) v.findViewById(R.id.tv_distance);
        
        rl_PhoneButton =  v.findViewById(R.id.rl_PhoneButton);
        gv_gas = (CustGridView) v.findViewById(R.id.gv_gas);
        gv_serv = (CustGridView) v.findViewById(R.id.gv_serv);
        // Expanded grids size themselves to all their rows instead of scrolling inside the page.
        gv_gas.setExpanded(true);
        gv_serv.setExpanded(true);
        pb_gas = (ProgressBar) v.findViewById(R.id.pb_gas);
        pb_services = (ProgressBar) v.findViewById(R.id.pb_services);

        // --- Stars ---
        ll_stars_1 = (LinearLayout) v.findViewById(R.id.ll_stars_1);
        ll_stars_2 = (LinearLayout) v.findViewById(R.id.ll_stars_2);
        // On a retained instance whose view is rebuilt, the ratings may already be downloaded, so
        // the stars are redrawn here; 0 means nothing has arrived yet and the task's onPostExecute
        // will draw them later.
        if (station_rating != 0) {
            setFakeRatingStars(ll_stars_1, station_rating);
        }
        if (brand_rating != 0) {
            setFakeRatingStars(ll_stars_2, brand_rating);
        }

        Button bt_map = (Button) v.findViewById(R.id.bt_map);
        Button bt_route = (Button) v.findViewById(R.id.bt_route);
        Button bt_open_rating = (Button) v.findViewById(R.id.bt_open_rating);
        View stars_con =  v.findViewById(R.id.stars_con);

        // Captured once so that every click listener below can send analytics events through the
        // host.
        final DetailedStation ds = (DetailedStation) getActivity();

        bt_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
                ds.sendEvent("ui_action", "button_press", "map", null);
            }
        });
        bt_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRoute();
                ds.sendEvent("ui_action", "button_press", "route", null);
            }
        });
        bt_open_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRating();
                ds.sendEvent("ui_action", "button_press", "open_rating", null);
            }
        });
        // Tapping the star area opens the same rating dialog as the rating button and logs the
        // same event name.
        stars_con.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRating();
                ds.sendEvent("ui_action", "button_press", "open_rating", null);
            }
        });

        tv_address.setText(station_address);
        tv_distance.setText(station_dist);

        // --- My Ad ---
        ad_con = (ViewGroup) v.findViewById(R.id.ad_con);
        ad_Logo = (ImageView) v.findViewById(R.id.ad_Logo);
        ad_tv_text = (TextView) v.findViewById(R.id.ad_tv_text);
        ad_web_view = (WebView) v.findViewById(R.id.ad_web_view);
        adView = (AdView) v.findViewById(R.id.adView);
        // A click on the in-house ad returns to the calling activity with the ad text, station id,
        // distance and source in the result, then finishes this activity.
        ad_con.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
          	  Log.e("i", "ad_full_text "+ad_full_text);
                if (ad_full_text != null) {
                    ds.sendEvent("ui_action", "button_press", "debug_ad_click", null);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ad_full_text",ad_full_text);
                    returnIntent.putExtra("return_id", station_id);
                    returnIntent.putExtra("station_dist", station_dist);
                    returnIntent.putExtra("source", src);
                    // Location extras are added only when both coordinates are non-zero, so the
                    // receiver must treat them as optional.
                    if (my_lat != 0 && my_lng != 0) {
                        returnIntent.putExtra("my_lat", my_lat);
                        returnIntent.putExtra("my_lng", my_lng);
                    }
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                }
            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read on every new view, so the hint shows only while the stored preference is true.
        firstTimeshowing = prefs.getBoolean("firstTimeshowing", true);
        if (firstTimeshowing ) {
            // The preference is written back at once, so the first-time hint appears for only one
            // view creation; commit writes synchronously.
            prefs.edit().putBoolean("firstTimeshowing", false).commit();
            ViewGroup ll_con = (ViewGroup) v.findViewById(R.id.ll_con);
            View first_time_thing = inflater.inflate(R.layout.first_time_detailed_service, ll_con, false);
            // Index 1 places the hint right after the first child of ll_con.
            ll_con.addView(first_time_thing, 1);
        }

        return v;
    }

 

    @Override
    public void onResume() {
        // The ad view is resumed before super.onResume and paused or destroyed before the super
        // calls below, following the Google Mobile Ads lifecycle; it can be null before
        // onCreateView has run.
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        // Redraws everything that may have been downloaded while the fragment was not in the
        // foreground.
        showDetailedInfo();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Posts the two scores in the background; a score of 0 means a star bar was left empty, and
     * nothing is sent then.
     */
    private void fireAsyncRating(float rating_gas, float rating_services) {
        if (rating_gas != 0 && rating_services != 0 && !asyncGoing) {
        	 asyncGoing = true;
            // The station type is sent as the brand id; the context is passed in because
            // AsyncRating is a static class that needs it for the user id and the thank-you toast.
            new AsyncRating(station.get_type(),getActivity())
                    .execute(rating_gas, rating_services);
        }
    }

    private void fireAsynchGasAndRatings() {
    	
        // isAsyncFiring is set before execute so that a repeated call cannot start a second
        // download; without a connection only a toast is shown and the flag stays false, so a
        // later call can try again.
        if (!isAsyncFiring) {
            Context c = getActivity();
            if (Utils.isOnline(c)) {
                isAsyncFiring = true;
                new AsyncGasAndRatings(c, 0).execute();
            } else { // No Net
                Toast.makeText(c, R.string.noConnection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void openRoute() {
        String from = "?";
        // Example: with my_lat 40.1 and my_lng -74.2, from becomes "?saddr=40.1,-74.2&", so the
        // query reads "?saddr=40.1,-74.2&daddr=<station lat>,<station lng>"; without a location it
        // is just "?daddr=...".
        if (my_lat != 0 && my_lng != 0) {
            from = "?saddr=" + my_lat + "," + my_lng + "&";
        }
        // ACTION_VIEW with a web maps address lets the system choose a maps app or a browser to
        // show the route.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps" + from
                + "daddr=" + station.get_lat() + "," + station.get_lng()));
        startActivity(i);
    }

    protected void openMap() {
        // Hands the station id and coordinates back to the calling activity as the result, then
        // finishes, so the caller decides how to show the station on its map.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("return_id", station_id);
        returnIntent.putExtra("return_lat", station.get_lat());
        returnIntent.putExtra("return_lng", station.get_lng());
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    protected void openRating() {

        // A fresh form is inflated on every open, so the rating bar fields always point at the
        // dialog that is currently showing.
        View rating_view = LayoutInflater.from(getActivity()).inflate(R.layout.rating_form, null);
        // cleanUpAlertTempStuff nulls these bars after a changed rating is submitted.
        rb_rating = (RatingBar) rating_view.findViewById(R.id.rb_rating);
        rb_rating_services = (RatingBar) rating_view.findViewById(R.id.rb_rating_services);
        // The bars start at the user's earlier scores, which are 0 if the user has not rated this
        // station.
        rb_rating.setRating(user_gas_rating.floatValue());
        rb_rating_services.setRating(user_service_rating.floatValue());

        // Any change on either bar re-evaluates whether the positive button may be pressed.
        rb_rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                showOrHidePosButton();
            }
        });
        rb_rating_services.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                showOrHidePosButton();
            }
        });

        // The negative button has no listener and just dismisses the dialog.
        final AlertDialog ratingDialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.leave_rating, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        float new_gas_rating = rb_rating.getRating();
                        float new_service_rating = rb_rating_services.getRating();
                        // The Double fields unbox and the floats widen to double, so this is a
                        // numeric comparison; the request is sent only when at least one score
                        // changed.
                        if (!(user_service_rating == new_service_rating &&
                                user_gas_rating == new_gas_rating)) {
                            user_gas_rating = (double) new_gas_rating;
                            user_service_rating = (double) new_service_rating;
                            // The stored user scores are updated before the request, so reopening
                            // the dialog shows the new values even while the post is still
                            // running.
                            fireAsyncRating(new_gas_rating, new_service_rating);

                            // Clears the bar and button references only after a changed rating was
                            // sent; the dismiss listener then finds them null and does nothing.
                            cleanUpAlertTempStuff();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).setView(rating_view).create();
        // The positive button is captured in onShow because AlertDialog creates its buttons only
        // when the dialog is shown.
        ratingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert_bt_leave_rating = ratingDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                showOrHidePosButton();
            }
        });
        ratingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                showOrHidePosButton();

            }
        });
        ratingDialog.show();

    }

    /**
     * Draws a star rating by hand: each ImageView child from index 1 onward gets a full, half or
     * empty star image.
     */
    private void setFakeRatingStars(ViewGroup star_co, double rating) {
        ImageView iv_star;
        if (star_co != null) {
            // Rounds to the nearest half: rating 4.74 gives round(9.48) = 9, so 4.5; rating 4.75
            // gives round(9.5) = 10, so 5.0.
            double nearest_half = ((double) Math.round(rating * 2)) / 2;
            // start from the second child
            for (int i = 1; i < star_co.getChildCount(); i++) {
                int img_res;
                // Example: rating 3.3 gives round(6.6) / 2 = 3.5, so children 1 to 3 get full
                // stars, child 4 a half star and child 5 an empty one. Child index i stands for
                // star number i.
                if (i - 0.5 == nearest_half) {
                    img_res = R.drawable.ic_star_1;
                } else if (i <= nearest_half) {
                    img_res = R.drawable.ic_star_2;
                } else {
                    img_res = R.drawable.ic_star_0;
                }

                // The first child that is not an ImageView slot ends the drawing.
                iv_star = (ImageView) star_co.getChildAt(i);
                if (iv_star == null) {
                    // the view hierarchy is gone or not built yet, so stop
                    return;
                }
                iv_star.setImageResource(img_res);
            }
        }
    }

  

    /**
     * Requests a banner only when online; nothing is loaded or shown otherwise, and the ad view
     * stays as it was.
     */
    public void showGoogleAd() {
        if (Utils.isOnline(getActivity())) {
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            // The emulator and one fixed device are registered as test devices, so they receive
            // test ads instead of live ones.
            adBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            adBuilder.addTestDevice("0A830799A2979AE29D7EDBFCA09FD199");

            // The user's location is added to the request only when both coordinates are known
            // (non-zero).
            if (my_lat != 0 && my_lng != 0) {
                Location loc = new Location("");
                loc.setLatitude(my_lat);
                loc.setLongitude(my_lng);
                adBuilder.setLocation(loc);
            }

            AdRequest adRequest = adBuilder.build();

            // Loads the ad and makes the view visible in the same step, then logs an ad-view event
            // through the host activity.
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
            ((DetailedStation) getActivity()).sendEvent("action_view", "ad_view", "google_ad_view",
                    null);
        }
    }

    /**
     * Pushes the current field values into the views; it runs from onResume and from the
     * download's onPostExecute, so it must handle both "still loading" and "loaded" states.
     */
    private void showDetailedInfo() {
        // ---- Info -----

        if (tv_Telephone != null && rl_PhoneButton != null
                && !(station_phone == null || station_phone.length() == 0)) {
            // The phone row is shown only when its views exist and a non-empty number was
            // downloaded; otherwise it is hidden.
            tv_Telephone.setText(Utils.formatTel(station_phone));
            rl_PhoneButton.setVisibility(View.VISIBLE);
            rl_PhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  	  Log.e("i", "telly "+station_phone);
                    // only opens the dialer, the call itself is left to the user
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + station_phone));
                    startActivity(callIntent);
                }
            });
        } else if (rl_PhoneButton != null) {
            rl_PhoneButton.setVisibility(View.GONE);
        }
        
        // gas_types is the loading marker: null shows both progress bars and hides both grids,
        // while non-null fills the grids and reverses that.
        if (gas_types != null) {
            pb_gas.setVisibility(View.GONE);
            pb_services.setVisibility(View.GONE);
            populateGasTypes();
            gv_gas.setVisibility(View.VISIBLE);
            gv_serv.setVisibility(View.VISIBLE);
        } else {
            pb_gas.setVisibility(View.VISIBLE);
            gv_gas.setVisibility(View.GONE);
            gv_serv.setVisibility(View.GONE);
            pb_services.setVisibility(View.VISIBLE);
        }
        // ---- MY Ad ----
        if (showAd) {
            // An ad image address takes priority: the web view shows the image and the logo and
            // text views are hidden.
            if (ad_url != null) {
                 
                // WebView.loadData treats its data as percent-encoded, which is why the stylesheet
                // writes "100%25" to end up with "100%".
                ad_web_view.loadData("<html><head><style type='text/css'>body{margin:auto auto;text-align:center;background-color:#fff7ec;}img{width:auto;margin:auto;"
                 + "max-width:100%25}</style></head><body><img src='" + encodeImageSrc(ad_url) + "'/>" + 
                 "</body></html>",
                 "text/html", "UTF-8");
                ad_Logo.setVisibility(View.GONE);
                ad_tv_text.setVisibility(View.GONE);
                ad_web_view.setVisibility(View.VISIBLE);
                } else {
                // web view isn't used here, so hide it in case it was left
                // visible
                ad_Logo.setImageResource(ad_logo_res);
                ad_tv_text.setText(ad_text);
                ad_web_view.setVisibility(View.GONE);
            }
            // The ad container is shown only when the download set showAd, which requires the full
            // text plus either an image address or both a logo and a title.
            ad_con.setVisibility(View.VISIBLE);
        } else {
            // Hiding the web view too keeps a previously loaded ad image from reappearing in an
            // empty container.
            ad_con.setVisibility(View.GONE);
            ad_web_view.setVisibility(View.GONE);
        }
        // ---- Google Ad ----
        if (showGoogleAd) {
            showGoogleAd();
        }

    }

    /**
     * Example: "my%20ad.png" becomes "my%2520ad.png", which loadData decodes back to
     * "my%20ad.png"; "a.png#x" becomes "a.png%23x", which reads as "a.png#x" after decoding.
     */
    private static String encodeImageSrc(String url) {
        // attribute-encode, then keep loadData's percent-decoding from altering the result
        return TextUtils.htmlEncode(url).replace("%", "%25").replace("#", "%23");
    }

    /**
     * Fills the gas grid from gas_types and the service grid from the host's service list, and
     * wires their item taps.
     */
    private void populateGasTypes() {
        // Skips the work when the view has not been created yet or the fragment is detached,
        // because the adapters need both a grid and a context.
        if (gv_serv != null && getActivity() != null) {
            gv_gas.setAdapter(new GasDisplay(getActivity(), R.layout.detailed_price_gastype_item,
                    gas_types));
            gv_gas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                    GasService serv = (GasService) av.getAdapter().getItem(pos);
                    // setETPrices, inherited, prepares the price fields for the tapped fuel before
                    // the info window opens, so the "wrong price" section already holds values.
                    setETPrices(serv, true);
                    openInfoWindow(serv);
                }
            });

            // The service adapter shares the host's list, so the changes made in
            // fireAsyncServiceConfirmDeny and updateLike show up in the same objects.
            gv_serv.setAdapter(new ServiceDisplay(getActivity(), R.layout.detailed_price_gastype_item,
                    ((DetailedStation) getActivity()).getServices()));
            gv_serv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                    openInfoWindow((GasService) av.getAdapter().getItem(pos));
                }
            });
        }
    }

    private void determineLogo(ImageView iv) {
        // getBrandImageId turns the station type into an index into Utils.logo_images.
        iv.setImageResource(Utils.logo_images[Utils.getBrandImageId(station_type_id)]
                 );
    }

    /**
     * Asks the host to switch into its service editing mode; showEditFuels does the same for fuel
     * types.
     */
    protected void showEditServices() {
        ((DetailedStation) getActivity()).switchToEditMode(DetailedStation.EDIT_SERV);
    }

    protected void showEditFuels() {
        ((DetailedStation) getActivity()).switchToEditMode(DetailedStation.EDIT_TYPE);
    }

   
    

    /**
     * Enables the dialog's "leave rating" button only when both bars are non-zero and the scores
     * count as new; it runs on every bar change, on show and on dismiss.
     */
    @Override
    protected void showOrHidePosButton() {
        // Does nothing unless a rating dialog is showing, because its bars and button are null
        // before openRating and after cleanUpAlertTempStuff.
        if (rb_rating != null && rb_rating_services != null && alert_bt_leave_rating != null) {
            float new_user_rating_1 = rb_rating.getRating();
            float new_user_rating_2 = rb_rating_services.getRating();
            // An empty bar always disables sending, so a rating with a missing score cannot be
            // posted.
            if (new_user_rating_1 == 0f || new_user_rating_2 == 0f) {
                alert_bt_leave_rating.setEnabled(false);
            } else {
                // For a user who has rated before, the button is enabled as soon as either score
                // differs from the stored user scores.
                if (alreadyRated) {
                    alert_bt_leave_rating.setEnabled(!(
                            user_gas_rating == new_user_rating_1 &&
                                    user_service_rating == new_user_rating_2));
                } else {
                    // first rating: only enable once both values differ from the downloaded ones
                    alert_bt_leave_rating.setEnabled(!(
                            new_user_rating_1 == station_rating ||
                                    new_user_rating_2 == brand_rating));
                }
            }
        }
    }

    /**
     * Forgets the references into the last rating dialog, which turns showOrHidePosButton into a
     * no-op until the next openRating.
     */
    private void cleanUpAlertTempStuff() {
        rb_rating = null;
        rb_rating_services = null;
        alert_bt_leave_rating = null;
    }

    /**
     * Binds the info window views and sets up its buttons; it must run before openInfoWindow or
     * hideInfoWindow is used.
     */
    protected void bindInfoWindow(View parent) {
        info_window = (ViewGroup) parent.findViewById(R.id.info_window);
        iv_icon = (ImageView) info_window.findViewById(R.id.iv_icon);
        tv_title = (TextView) info_window.findViewById(R.id.tv_title);
        tv_desc = (TextView) info_window.findViewById(R.id.tv_desc);
        // Tapping anywhere on the window that no child handles closes it.
        info_window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoWindow();
            }
        });
        bt_deny = (Button) info_window.findViewById(R.id.bt_deny);
        bt_confirm = (Button) info_window.findViewById(R.id.bt_confirm);
        bt_no_gas = (Button) info_window.findViewById(R.id.bt_no_gas);
        confirm_buttons = (ViewGroup) info_window.findViewById(R.id.confirm_buttons);
        lower_section = (ViewGroup) info_window.findViewById(R.id.lower_section);
        bt_submit_changed_gas = (Button) info_window.findViewById(R.id.bt_submit_changed_gas);
        // For a gas type, "deny" does not post anything yet; it reveals the price entry section so
        // the user can send a corrected price. For a service it posts a denial at once.
        bt_deny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGasOpen()) {
                    openLowerSection();
                } else { // -- service
                    fireAsyncServiceConfirmDeny(active_serv, false);
                    hideInfoWindow();
                }
            }
        });
        // Each handler sends its request before hideInfoWindow, because hiding sets active_serv to
        // null.
        bt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGasOpen()) {
                    fireAsyncGasConfirmDeny(active_serv, true);
                    hideInfoWindow();
                } else { // -- service
                    fireAsyncServiceConfirmDeny(active_serv, true);
                    hideInfoWindow();
                }
            }
        });
        // Posts the "no such fuel here" denial, which goes to the deletePrice endpoint through
        // AsyncGasConfirmDeny.
        bt_no_gas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireAsyncGasConfirmDeny(active_serv, false);
                hideInfoWindow();
            }
        });
        // Sends the price typed into the two fields for the active gas type.
        bt_submit_changed_gas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireAsyncGasChangePrice(active_serv);
                hideInfoWindow();
            }
        });
        tv_question = (TextView) info_window.findViewById(R.id.tv_question);
    }

    /**
     * Shows the info window for the given gas type or service.
     * 
     * @param serv
     */
    protected void openInfoWindow(GasService serv) {
        // Stores the tapped item as the target of every info window button until hideInfoWindow
        // clears it.
        active_serv = serv;
        // A non-null icon marks a service and a null icon marks a gas type; isGasOpen relies on
        // the same test.
        if (active_serv.getIcon() != null) { // service
            tv_title.setText(active_serv.getName());
            iv_icon.setImageResource(active_serv.getIcon());
            iv_icon.setVisibility(View.VISIBLE);
            tv_question.setText(getString(R.string.does_serv_exist) + " " + active_serv.getName()
                    + "?");
            tv_desc.setText(serv.getDesc());
            ((View) bt_no_gas.getParent()).setVisibility(View.GONE);
        } else { // gas type
            String price = "";
            // The price is added to the title only when one is known, for example 3.5 shows as
            // "3.50" followed by the currency words.
            if (active_serv.getPrice() != null) {
                DecimalFormat df = new DecimalFormat("#0.00");
                price = " " + df.format(active_serv.getPrice()) + " " + getString(R.string.cur_words);
            }
            tv_title.setText(active_serv.getName() + price);
            iv_icon.setVisibility(View.GONE);
            tv_question.setText(R.string.does_gas_exist);
            String price_desc = "";
            // The price code picks the description text; any code other than the three listed
            // leaves the description empty.
            int price_code = serv.getPriceCode();
            if (price_code == GasService.PRICE_CONFIRMED) {
                price_desc = getString(R.string.info_gas_1);
            } else if (price_code == GasService.PRICE_TEMPORARY) {
                price_desc = getString(R.string.info_gas_2);
            } else if (price_code == GasService.PRICE_COMMON_IN_AREA) {
                price_desc = getString(R.string.info_gas_3a) + " " + station_name + " "
                        + getString(R.string.info_gas_3b);
            }
            tv_desc.setText(price_desc);
            ((View) bt_no_gas.getParent()).setVisibility(View.VISIBLE);
        }
        // Always opens in the confirm/deny state, even if the window was last left showing the
        // price entry section.
        if (confirm_buttons.getVisibility() != View.VISIBLE)
            confirm_buttons.setVisibility(View.VISIBLE);
        if (lower_section.getVisibility() != View.GONE)
            lower_section.setVisibility(View.GONE);
        info_window.setVisibility(View.VISIBLE);
        // Inherited flag telling the shared fragment code that the info window is open.
        services_info_window_showing = true;
    }

    @Override
    public void hideInfoWindow() {
        // Hidden as INVISIBLE rather than GONE, and the sections are reset so that the next
        // openInfoWindow starts in the confirm/deny state.
        info_window.setVisibility(View.INVISIBLE);
        // After this, isGasOpen and the button handlers cannot be used until openInfoWindow sets a
        // new item.
        active_serv = null;
        services_info_window_showing = false;

        confirm_buttons.setVisibility(View.VISIBLE);
        lower_section.setVisibility(View.GONE);
    }

    /**
     * Swaps the yes/no buttons for the price entry section and raises the keyboard so the user can
     * type the price at once.
     */
    protected void openLowerSection() {
        confirm_buttons.setVisibility(View.GONE);
        lower_section.setVisibility(View.VISIBLE);
        setKeyboardVisibility(getActivity(), true);
    }

    /**
     * Requires active_serv to be set; only the button handlers call it, and they run while the
     * info window is open.
     */
    private boolean isGasOpen() {
        return (active_serv.getIcon() == null); // else it's a service
    }

    /**
     * Only shows a "sending" toast; the request itself is already running by the time this is
     * called.
     */
    protected void submitEdit() {
        Toast.makeText(getActivity(), R.string.sending, Toast.LENGTH_SHORT).show();
    }

   
    /**
     * Records the user's vote locally first, on the passed object, on every host list entry with
     * the same id and on the grid's adapter, then posts it; offline, nothing is changed and an
     * error is shown.
     */
    private void fireAsyncServiceConfirmDeny(GasService serv, boolean b) {
        if (Utils.isOnline(getActivity())) {
            // update on client
            serv.setUserThinksExists(b);
            // Every entry with a matching id is updated, in case the host list holds a different
            // object than the tapped one.
            for (GasService listed_serv : ((DetailedStation) getActivity()).getServices()) {
                if (listed_serv.getId() == serv.getId()) {
                    listed_serv.setUserThinksExists(b);
                }
            }
            // update on grid view
            ((ServiceDisplay) gv_serv.getAdapter()).updateLike(serv.getId(), b);
            // update on server
            new AsyncServiceConfirmOrDeny(station_id, serv.getId(), b, getActivity()).execute();
            // The toast is shown right after the post starts, so it does not confirm that the
            // server accepted the change.
            submitEdit();
        } else { // No Net
            Utils.showNoNetError(getActivity());
        }
    }

    /**
     * Posts a confirmation or a deletion of the current price; unlike services, no local state is
     * changed before the request.
     */
    private void fireAsyncGasConfirmDeny(GasService serv, boolean confirm) {
        if (Utils.isOnline(getActivity())) {
            new AsyncGasConfirmDeny(station_id, serv.getId(), confirm, getActivity()).execute();
            submitEdit();
        } else { // No Net
            Utils.showNoNetError(getActivity());
        }
    }

    /**
     * Reads the price from two fields, whole units and hundredths, checks it, then posts it; every
     * failure ends in an error message and sends nothing.
     */
    private void fireAsyncGasChangePrice(GasService serv) {
        if (Utils.isOnline(getActivity())) {
            String price_part_1 = et_price_1.getText().toString();
            String price_part_2 = et_price_2.getText().toString();
            int len_1 = price_part_1.length();
            int len_2 = price_part_2.length();
            // The whole-unit part must have 1 or 2 characters, so an empty field or a value of 100
            // or more is rejected with the generic error.
            if (len_1 > 0 && len_1 < 3) {
                try {
                    // Example: "3" and "49" give 3 + 49 / 100 = 3.49, and an empty second field
                    // gives 3.0; note that "5" in the second field means 0.05.
                    double whole_cur = Double.parseDouble(price_part_1);
                    // second field holds the hundredths
                    double new_price = whole_cur
                            + (len_2 == 0 ? 0 : Double.parseDouble(price_part_2)) / 100;
                    new AsyncGasChangePrice(station_id, serv.getId(), new_price, getActivity()).execute();
                    submitEdit();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Utils.showError(getActivity(), R.string.genericError);
                }
            } else {
                Utils.showError(getActivity(), R.string.genericError);
            }
        } else { // No Net
            Utils.showNoNetError(getActivity());
        }
    }

    /**
     * Static task holding only the values it needs, so it keeps no reference to the fragment; the
     * result says whether the post went through without an exception.
     */
    private static class AsyncRating extends AsyncTask<Float, Void, Boolean> {
        private Context mContext;
        private int id_brand;

        public AsyncRating(int id_brand,Context c) {
            this.id_brand = id_brand;
            this.mContext = c;
        }

        @Override
        protected Boolean doInBackground(Float... rating) {
            // Form fields: brand id, the pseudo-unique user id, and the gas and service scores in
            // that order from the execute arguments.
            Map<String, String> data = new HashMap<String, String>();
            data.put("brand", Integer.toString(id_brand));
            data.put("user", Utils.getPseudoUniqueId(mContext));
            data.put("score_gas", Float.toString(rating[0]));
            data.put("score_brand", Float.toString(rating[1]));
            Log.e("i", "data "+data.toString());
            try {
                // A blocking form POST; it runs on the background thread because doInBackground is
                // never on the UI thread.
                String resp = HttpRequest.post("http://www.fuelserver.example/gasusa/api/v1/setRating")
                        .form(data).body();
                Log.e("i", "RATING  and response was : " + resp);
            } catch (Exception e1) {
                e1.getStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The thank-you toast uses the context passed in when the task was made.
            Toast.makeText(mContext, R.string.thanksForRating, Toast.LENGTH_SHORT).show();
            super.onPostExecute(success);
        }
    }
     

    /**
     * Posts the user's yes/no vote on whether a service exists at this station.
     */
    private static class AsyncServiceConfirmOrDeny extends AsyncTask<Void, Void, Void> {
        private int station_id;
        private int service_id;
        private boolean status;
        private Context c;

        public AsyncServiceConfirmOrDeny(int station_id, int service_id, boolean status, Context c) {
            this.station_id = station_id;
            this.service_id = service_id;
            this.status = status;
            this.c = c;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            Map<String, String> data = new HashMap<String, String>();
            data.put("station", Integer.toString(station_id));
            data.put("user", Utils.getPseudoUniqueId(c));
            data.put("service", Integer.toString(service_id));
            // The vote is sent as "1" for exists and "0" for does not exist.
            data.put("status", status ? "1" : "0");
            try {
                String resp = HttpRequest.post("http://www.fuelserver.example/gasusa/api/v1/setService")
                        .form(data).body();
                Log.e("i", "AsyncConfirmOrDeny response was : " + resp);
            } catch (Exception e) {
                e.getStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts either a price confirmation or a price deletion for one fuel type; which endpoint is
     * used is fixed when the task is created.
     */
    private static class AsyncGasConfirmDeny extends AsyncTask<Void, Void, Void> {
        private int station_id;
        private int gas_id;
        private String url;
        private Context c;

        public AsyncGasConfirmDeny(int station_id, int gas_id, boolean confirm, Context c) {
            this.station_id = station_id;
            this.gas_id = gas_id;
            this.c = c;
            // confirm=true picks the confirmPrice endpoint and false picks deletePrice; the form
            // is the same for both.
            url = confirm ? "http://www.fuelserver.example/gasusa/api/v1/confirmPrice"
                    : "http://www.fuelserver.example/gasusa/api/v1/deletePrice";
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            Map<String, String> data = new HashMap<String, String>();
            data.put("station", Integer.toString(station_id));
            data.put("user", Utils.getPseudoUniqueId(c));
            data.put("gas", Integer.toString(gas_id));
            try {
                String resp = HttpRequest.post(url).form(data).body();
                Log.e("i", "AsyncGasConfirm response was : " + resp);
            } catch (Exception e) {
                e.getStackTrace();
            }
            return null;
        }
    }

    /**
     * Posts a new price for one fuel type at this station.
     */
    private static class AsyncGasChangePrice extends AsyncTask<Void, Void, Void> {
        private int station_id;
        private int gas_id;
        private double new_price;
        private Context c;

        public AsyncGasChangePrice(int station_id, int gas_id, double new_price, Context c) {
            this.station_id = station_id;
            this.gas_id = gas_id;
            this.new_price = new_price;
            this.c = c;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            Map<String, String> data = new HashMap<String, String>();
            data.put("station", Integer.toString(station_id));
            data.put("user", Utils.getPseudoUniqueId(c));
            data.put("gas", Integer.toString(gas_id));
            // Double.toString sends the value as computed, for example 3.49 is sent as "3.49".
            data.put("price", Double.toString(new_price));
            try {
                String resp = HttpRequest.post("http://www.fuelserver.example/gasusa/api/v1/changePrice")
                        .form(data).body();
                Log.e("i", "AsyncGasChangePrice response was : " + resp);
            } catch (Exception e) {
                e.getStackTrace();
            }
            return null;
        }
    }

    /**
     * Non-static inner task, so it writes the fragment's fields directly from the background
     * thread and onPostExecute redraws from them on the UI thread.
     */
    private class AsyncGasAndRatings extends AsyncTask<Void, Void, Boolean> {
        private static final int TYPE_UKRAINE = 0;
        private Context mContext;
        private int chosen_type = -1;

        public AsyncGasAndRatings(Context c, int type) {
            chosen_type = type;
            mContext = c;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Does all network work and returns null, so onPostExecute always receives a null
            // result.
            downloadStationAndAd();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The stars are redrawn from whatever ratings the download left in place, which is 0
            // (all empty) if the request failed.
            setFakeRatingStars(ll_stars_1, station_rating);
            setFakeRatingStars(ll_stars_2, brand_rating);

            // Turns off the host's title-bar spinner through the context given at creation, which
            // must be a DetailedStation.
            if (mContext != null) {
                ((DetailedStation) mContext).setSupportProgressBarIndeterminateVisibility(false);
            }
            showDetailedInfo();
            // The ad-view analytics event is sent only when the in-house ad is shown and the
            // fragment is still attached.
            if (showAd && getActivity() != null) {
                ((DetailedStation) getActivity()).sendEvent("action_view", "ad_view", "ad_debug",
                        null);
            }
            super.onPostExecute(result);
        }

        /**
         * Loads the station record, then the ad settings; each has its own try block, so a failure
         * in the first still lets the ad load.
         */
        private void downloadStationAndAd() {
            // Copies the host's gas list reference first, so the grids can show even if the
            // station request fails.
            gas_types = ((DetailedStation) getActivity()).getGasTypes();
            // ---- rating stuff ----
            try {
                // Station id and pseudo-unique user id go in the query string, so the server can
                // also return this user's own rating.
                String resp = HttpRequest.post(
                        "http://www.fuelserver.example/gasusa/api/v1/getStation?id=" + station_id
                                + "&user=" + Utils.getPseudoUniqueId(getActivity())).body();
                Log.e("resp", "sun #" + station_id + "  - " + resp);
                JSONObject jo = new JSONObject(resp);
                // "rating" is read as [station average, brand average]; a missing or null entry
                // leaves both at 0.
                if (!jo.isNull("rating")) {
                    JSONArray rating = jo.getJSONArray("rating");
                    station_rating = rating.getDouble(0);
                    brand_rating  = rating.getDouble(1);
                }
                // "user" is read as [gas score, service score]; its presence alone marks the
                // station as already rated by this user.
                if (!jo.isNull("user")) {
                    JSONArray user = jo.getJSONArray("user");
                    user_gas_rating = user.getDouble(0);
                    user_service_rating = user.getDouble(1);
                    alreadyRated = true;
                }
                // Only the first phone number is kept, and a null first entry leaves station_phone
                // empty.
                if (!jo.isNull("phones")) {
                    JSONArray phones = jo.getJSONArray("phones");
                    if (!phones.isNull(0)) {
                        station_phone = phones.getString(0);
                    }
                }
                // --- Services stuff ---
                if (!jo.isNull("services")) {
                    // "services" is read as an array of the service ids that exist at this
                    // station.
                    JSONArray services = jo.getJSONArray("services");
                    // Each host service is first reset to not existing, then set again only if its
                    // id appears in the array, so ids no longer listed are cleared.
                    for (GasService serv : ((DetailedStation) getActivity()).getServices()) {
                        if (serv.isExistOnServer()) { // clean the slate of
                                                      // trues
                            serv.setExistsOnServer(false);
                        }
                        for (int i = 0; i < services.length(); i++) {

                            if (serv.getId() == services.getInt(i)) {
                                serv.setExistsOnServer(true);

                            }
                        }
                    }
                }

                // --- Gas Stuff ---
                if (!jo.isNull("gas")) {
                    // "gas" is read as an object keyed by fuel id as text, each value being
                    // [price, price code].
                    JSONObject ja_gas = jo.getJSONObject("gas");
                    // Every host fuel type is reset and then matched against every key, so the
                    // work grows with fuel types times keys.
                    for (GasService serv : ((DetailedStation) getActivity()).getGasTypes()) {
                        if (serv.isExistOnServer()) { // clean the slate of true
                            serv.setExistsOnServer(false);
                        }
                        JSONArray ja_gas_keys = ja_gas.names();
                        for (int y = 0; y < ja_gas_keys.length(); y++) {
                            String key = ja_gas_keys.getString(y);
                            JSONArray price_and_val = ja_gas.getJSONArray(key);
                            // Keys are parsed as integers; a non-numeric key throws and ends the
                            // whole record parse in the catch below.
                            if (serv.getId() == Integer.parseInt(key)) {
                                // Stores the server price and its code on the matching fuel, which
                                // is what GasDisplay and openInfoWindow later read.
                                serv.setServerPrice(price_and_val.getDouble(0),
                                        price_and_val.getInt(1));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }

            // Ad
            try {
                // The ad settings are either the text "1", meaning show a Google ad, or a JSON
                // object describing the in-house ad.
                String ad_resp = HttpRequest.get("http://www.fuelserver.example/gasusa/ad_us.txt").body();
                if (ad_resp.equals("1")) {
                    showGoogleAd = true;
                } else {
                    // Fields read: "title", "icon" (an index into Utils.logo_images), "full_text"
                    // and "url"; the text fields stay null when missing.
                    JSONObject jo_ad = new JSONObject(ad_resp);
                    ad_text = jo_ad.optString("title", null);
                    int res_id = jo_ad.optInt("icon");
                    // optInt returns 0 when "icon" is missing, so 0 means "no logo"; an index
                    // outside logo_images throws and is caught below.
                    if (res_id != 0) {
                        ad_logo_res = Utils.logo_images[res_id];
                    }
                    ad_full_text = jo_ad.optString("full_text", null);
                    ad_url =jo_ad.optString("url", null) ;

                    
                    // Example: with full_text present, a url alone is enough, or an icon together
                    // with a title; without full_text the ad never shows.
                    if (ad_full_text != null && (
                    		     (ad_logo_res != null && ad_text != null) ||
                    		     	 ad_url != null
                    		     )) {
                        showAd = true;
                    }
                }

            } catch (Exception e) {
                e.getStackTrace();
            }
        }

    }

    /**
     * Grid adapter that shows each fuel's price, coloured by its price code, and its name; it
     * reads its own list and overrides getItem and getCount.
     */
    private static class GasDisplay extends ArrayAdapter<GasService> {
        private DecimalFormat df;
        /**
         * Price codes 1 to 3 map to indexes 0 to 2 of this array.
         */
        private final static int[] status_colors = new int[] { R.color.legend_color_1,
                R.color.legend_color_2, R.color.legend_color_3 };
        private ArrayList<GasService> servs;

        public GasDisplay(Context context, int textViewResourceId, ArrayList<GasService> servs) {
            // The list is not handed to the base class, so the getItem and getCount overrides
            // below are what the grid uses.
            super(context, textViewResourceId);
            this.servs = servs;
            df = new DecimalFormat("#0.00");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GasService serv = servs.get(position);
            // A new item view is inflated for every call; convertView is not reused.
            View view = LayoutInflater.from(getContext()).inflate(
                    R.layout.detailed_price_gastype_item, parent, false);

            TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
            TextView tv_currency = (TextView) view.findViewById(R.id.tv_currency);
            // A fuel without a server price shows "0.00".
            if (serv.getServerPrice() == null) {
                tv_price.setText(df.format(0));
            } else {
                tv_price.setText(df.format(serv.getServerPrice()));
            }
            // A null price code falls back to the second legend colour; for example code 3 picks
            // status_colors[2].
            int the_color_to_use = getContext().getResources().getColor(
                    serv.getPriceCode() == null ? R.color.legend_color_2
                            : status_colors[(serv.getPriceCode() - 1)]);
            tv_price.setTextColor(the_color_to_use);
            tv_currency.setTextColor(the_color_to_use);
            TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
            tv_type.setText(serv.getName());

            return view;
        }

        @Override
        public GasService getItem(int position) {
            return servs.get(position);
        }

        @Override
        public int getCount() {
            return servs.size();
        }
    }

    /**
     * Grid adapter that draws one icon tile per service, coloured by whether the service is
     * checked.
     */
    private static class ServiceDisplay extends ArrayAdapter<GasService> {
        private ArrayList<GasService> servs;

        public ServiceDisplay(Context context, int textViewResourceId, ArrayList<GasService> servs) {
            super(context, textViewResourceId);
            this.servs = servs;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GasService serv = servs.get(position);
            View view = LayoutInflater.from(getContext()).inflate(
                    R.layout.detailed_service_item, parent, false);
            ImageView iv_con = (ImageView) view.findViewById(R.id.iv_con);
            // Background is one of two fixed colours depending on isChecked.
            view.setBackgroundColor(serv.isChecked() ? 0xFF1E5E94 : 0xFFD6D5D5);

            // Every entry in this list must have an icon, because setImageResource takes it
            // unboxed.
            iv_con.setImageResource(serv.getIcon());
            return view;
        }

        @Override
        public GasService getItem(int position) {
            return servs.get(position);
        }

        @Override
        public int getCount() {
            return servs.size();
        }

        /**
         * Updates the vote on the first service with the given id and redraws the grid;
         * notifyDataSetChanged runs even when no id matches.
         */
        public void updateLike(int id, boolean b) {
            for (GasService serv : servs) {
                if (serv.getId() == id) {
                    serv.setUserThinksExists(b);
                    break;
                }
            }
            // now you have changed the status of the service, so
            // we notify the view so it updates
            notifyDataSetChanged();
        }
    }
}
