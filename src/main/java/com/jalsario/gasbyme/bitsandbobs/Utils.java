/*
 * Static helpers shared across the app: server endpoint constants, mapping from station type codes
 * to drawable indices and names, meter-to-mile conversion, a fallback location, network checks and
 * toasts. Two values are kept in default shared preferences. One is the last update time, which
 * falls back to a fixed constant. The other is a numeric user id fetched once in the background;
 * until it is stored, getPseudoUniqueId returns a string built from device properties instead.
 */
package com.jalsario.gasbyme.bitsandbobs;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.jalsario.gasus.R;

import java.util.GregorianCalendar;

public class Utils {

	/**
	 * Preference key for the last update time.
	 */
	private static final String KEY_LAST_UPDATE = "lu";
	public static final String adURL = "http://www.gasapi.example/gasusa/ad_us.txt";

	
	/**
	 * Preference key for the numeric user id returned by the server.
	 */
	private static final String KEY_USER_HASH = "uh";
	public static final String hash_url = "http://www.gasapi.example/gasusa/api/v1/getUserDataByDevice?device=";
	
	public static final String GET_STATIONS_URL = "http://www.gasapi.example/gasusa/api/v1/getStations?date=";

	public static final String CHANGE_PRICE_URL = "http://www.gasapi.example/gasusa/api/v1/changePrice";
	public static final String getStationUrl = "http://www.gasapi.example/gasusa/api/v1/getStation";

	public static final String DELETE_URL = "http://www.gasapi.example/gasusa/api/v1/deletePrice";
	public static final String SUBMIT_RATING_URL = "http://www.gasapi.example/gasusa/api/v1/setRating";
	public static final String SET_SERVICE_URL = "http://www.gasapi.example/gasusa/api/v1/setService";
	public static final String CONFIRM_URL = "http://www.gasapi.example/gasusa/api/v1/confirmPrice";



	
	
	
	
	/**
	 * Marker and logo arrays are parallel and both have 14 entries, indexed by getBrandImageId,
	 * with index 0 as the blank image.
	 */
	private static final int[] marker_images_us = {
		R.drawable.marker_blank, //default
		R.drawable.marker_sinclair, //1
		R.drawable.marker_shell, //2
		R.drawable.marker_bp, //3
		R.drawable.marker_ampm, //4
		R.drawable.marker_arco, //5
		R.drawable.marker_texaco, //6
		R.drawable.marker_chevron, //7
		R.drawable.marker_exxon, //8
		R.drawable.marker_mobil, //9
		R.drawable.marker_citgo, //40
		R.drawable.marker_sunoco, //100
		R.drawable.marker_elec, //30
		R.drawable.marker_hydro //35
	};
	
	private static final int[] logo_images_us = {
		R.drawable.logo_blank,
		R.drawable.logo_sinclair,
		R.drawable.logo_shell,
		R.drawable.logo_bp,
		R.drawable.logo_ampm,
		R.drawable.logo_arco,
		R.drawable.logo_texaco,
		R.drawable.logo_chevron,
		R.drawable.logo_exxon,
		R.drawable.logo_mobil,
		R.drawable.logo_citgo,
		R.drawable.logo_sunoco,
		R.drawable.logo_elec,
		R.drawable.logo_hydro,
	};


	public static final int[] logo_images = logo_images_us;
	public static final int[] marker_images = marker_images_us;

	
	
	public static float metersToMiles(float meters) {
		// For example, 1609 m becomes about 0.9998 mi.
		return 0.00062137f * meters;
	}

	public static Location getFallBackLocation() {
		// The provider name is empty; only the fixed coordinates are set.
		Location fallback_location= new Location("");
		fallback_location.setLatitude(40.714623);
		fallback_location.setLongitude(-74.066605);
		return fallback_location;
	}

	
	
	
	public static String getPseudoUniqueId(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		if (prefs.contains(KEY_USER_HASH)) {
			// A stored server id always wins over the locally built string, and is returned as its
			// decimal text.
			return "" + prefs.getInt(KEY_USER_HASH, 0); 
		}
	
		return _getPseudoUniqueId(c);
	}
	
	
	public static String _getPseudoUniqueId(Context mContext) {
    	 // Each of the 13 Build fields contributes one digit, its length mod 10; a field of length
    	 // 12 adds "2". The device id and the secure settings id are then appended.
    	 String unique_id = "" +
    	          Build.BOARD.length()%10 + 
    	          Build.BRAND.length()%10 + 
    	          Build.CPU_ABI.length()%10 + 
    	          Build.DEVICE.length()%10 +
    	          Build.DISPLAY.length()%10 +
    	          Build.HOST.length()%10 +
    	          Build.ID.length()%10 +
    	          Build.MANUFACTURER.length()%10 + 
    	          Build.MODEL.length()%10 +
    	          Build.PRODUCT.length()%10 +
    	          Build.TAGS.length()%10 +
    	          Build.TYPE.length()%10 +
    	          Build.USER.length()%10 ;    	
    	

 	   //GET IMEI NUMBER
    	TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    // The device id is appended only when the telephony service reports one.
	    if (tm.getDeviceId()!=null){
	    	unique_id += tm.getDeviceId();
	    }

	    //GET ANDROID ID
  	   String id_part_3 ="" + android.provider.Settings.Secure.getString(mContext.getContentResolver(), 
  	                                android.provider.Settings.Secure.ANDROID_ID);
  	    //concatenating
       if (id_part_3 != null){
   		unique_id+= id_part_3;
       }
       
       Log.e("i","uniquid ID is "+ unique_id);
       
        return unique_id;
    }
	
	public static void getUserHashIfNone(Context c) {
		// Runs only when no id is stored and the device is online; otherwise nothing happens, and
		// the next call tries again.
		if (!PreferenceManager.getDefaultSharedPreferences(c).contains(KEY_USER_HASH)) {
			if (Utils.isOnline(c)) {
				new AsyncUserHash(c).execute(_getPseudoUniqueId(c));
			}
		}
	}


	private static class AsyncUserHash extends AsyncTask<String, Void, Void> {
		
		private Context c;
		
		public AsyncUserHash(Context c) {
			this.c = c;
		}
		
		@Override
		protected Void doInBackground(String... id) {
			
			// The response body is expected to be a plain integer.
			String response = HttpRequest.get(hash_url + id[0]).body();
			
			try {
			    int new_id = Integer.parseInt(response);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
				// commit writes synchronously, which is acceptable on this background thread.
				prefs.edit().putInt(KEY_USER_HASH, new_id).commit();
			} catch(NumberFormatException e) {
			    e.printStackTrace();
			}
		
			
			
			return null;
		}
	}
	
	public static long getCurrentDateInMillis() {
		GregorianCalendar currentTime = new GregorianCalendar();
		return currentTime.getTimeInMillis();
	}
	
	
	public static long getLastUpdateTime(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Until updateLastUpdateTime has run once, the fixed value from getDBTime is returned.
		return prefs.getLong(KEY_LAST_UPDATE, getDBTime());
	}
	
	
	public static long getDBTime() {
		return 1372252825000L;
	}
	
	
	public static void updateLastUpdateTime(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putLong(KEY_LAST_UPDATE, getCurrentDateInMillis()).commit();
	}
	
	
	public static int getBrandImageId(int id) {
		int i = 0;
		// Maps a type code to the index used by logo_images and marker_images; for example 40
		// gives 10, and a code with no case, such as 48, gives 0.
		switch(id) {
		case 30: i = 12; break;
		case 35: i = 13; break;
		case 1: i = 1; break;
		case 2: i = 2; break;
		case 3: i = 3; break;
		case 4: i = 4; break;
		case 5: i = 5; break;
		case 6: i = 6; break;
		case 7: i = 7; break;
		case 8: i = 8; break;
		case 9: i = 9; break;
		case 40: i = 10; break;
		case 100: i = 11; break;
		}
		
		
		return i;
	}
	
	public static String getInUseNames() {
		// Comma-separated and parallel to getInUseIds by position, so id 30 pairs with "Electric";
		// both lists have 17 entries.
		return "Electric,Hydrogen,Sinclair,Shell,BP,AMPM,ARCO,Texaco,Chevron,Exxon,Mobil,Citgo,Sunoco,Aral,Routex,Gulf,Other";
	}
	

	
	public static String getInUseIds() {
		return "30,35,1,2,3,4,5,6,7,8,9,40,100,48,49,60,99";
	}
	
	public static String getRealName(String[] names , int[] id_names, int name_id) {
		// Linear search that returns the name at the first matching position; the names array must
		// be at least as long as id_names for a match to be read.
		for (int i = 0; i < id_names.length; i++) {
			if (id_names[i] == name_id) {
				return names[i];
			}
			
		}
		return "";
	}
	
	public static void showNoNetError(Context c) {
		Toast.makeText(c, R.string.notOnline, Toast.LENGTH_SHORT).show();
	}


	public static boolean isOnline(Context c) {
	    ConnectivityManager cm =
	        (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting also counts as online.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	public static String formatTel(String tel) {
		return PhoneNumberUtils.formatNumber(tel);
	}

	public static void showError(Context c, int string_id) {
		// A null context shows nothing, whereas showNoNetError has no such check.
		if (c != null) {
			Toast.makeText(c, c.getResources().getString(string_id), Toast.LENGTH_SHORT).show();
		}
	}
	
	
}
