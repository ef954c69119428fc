/*
 * Binds rows of a CurStation cursor to station list items showing name, address, brand logo and
 * distance in miles from the last location passed in. The context must be a ProperActivity, whose
 * parallel names and ids arrays turn a station's type into a display name when the station has
 * none. swapCursor closes the cursor this adapter held before handing the new one to
 * CursorAdapter, and getStation reads models from that same cursor.
 */
package com.jalsario.gasbyme.bitsandbobs;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsario.gasbyme.ProperActivity;
import com.jalsario.gasbyme.model.CurStation;
import com.jalsario.gasbyme.model.Station;
import com.jalsario.gasus.R;

import java.text.DecimalFormat;

public class StationCursorAdapter extends CursorAdapter {
	
	private int[] id_names;
	private String[] names;
	
	
	/**
	 * Kept as a CurStation so getStation can read models by position without casting.
	 */
	public CurStation mCursor;
	private Context mContext;
	
	private Location myloc;
	
	private DecimalFormat dec;

	@SuppressWarnings("deprecation")
	public StationCursorAdapter(Context context, CurStation c, boolean autoRequery) {
		super(context, c, autoRequery);
		mContext = context;
		mCursor = c;
		// The cast fails for any context that is not a ProperActivity.
		names = ((ProperActivity) mContext).getInUseNames();
		id_names = ((ProperActivity) mContext).getInUseIds();
		
		// One decimal place: 1609 m converts to about 0.9998 mi and shows as "1.0 mi".
		dec = new DecimalFormat("0.0"); 
		
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		Log.e("i","swapCursor ; "+ (mCursor == null));
		// A null cursor is ignored: nothing is closed or swapped, and null is returned.
		if (c == null) return null;
		
		// Reloaded here when the constructor got null arrays from the activity.
		if (names == null) {
			names = ((ProperActivity) mContext).getInUseNames();
		}
		if (id_names == null) {
			id_names = ((ProperActivity) mContext).getInUseIds();
		}
			// Because the previous cursor is closed here, the cursor returned by super.swapCursor
			// is already closed.
			if (mCursor != null && mCursor != c) mCursor.close();
		
		mCursor = (CurStation) c;
		notifyDataSetChanged();
		return super.swapCursor(c);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		 View v = View.inflate(context, R.layout.station_list_item, null);
		        ViewHolder vh = new ViewHolder();

		        vh.rl_Item = (RelativeLayout) v.findViewById(R.id.rl_Item);
		        vh.tv_Name = (TextView) v.findViewById(R.id.tv_Name);
		        vh.tv_Location = (TextView) v.findViewById(R.id.tv_Location);
		        vh.tv_HowClose = (TextView) v.findViewById(R.id.tv_HowClose);
		        vh.iv_Pic = (ImageView) v.findViewById(R.id.iv_Pic);

		        v.setTag(vh);

		        return v;
		
	}

	static class ViewHolder {
        RelativeLayout rl_Item;
        TextView tv_Name;
        TextView tv_Location;
        TextView tv_HowClose;
        ImageView iv_Pic;
    }
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) view.getTag();
		
		// Reads the station model at the row's cursor position.
		Station station = ((CurStation) cursor).getModel(cursor.getPosition());
		int type = station.get_type();
		String the_name;
		if (station.get_name() == null) {
			// Falls back to looking up the type among the in-use ids; an unmatched type gives an
			// empty name.
			the_name = Utils.getRealName(names , id_names, type);
		} else {
			the_name = station.get_name();
		}
		
		if (vh.tv_Name != null && vh.tv_Location != null) {
			vh.tv_Name.setText(the_name);
			vh.tv_Location.setText(station.get_address());		
		}

		// Distance is shown only after passNewLoc has supplied a location; until then this text is
		// not set.
		if (vh.tv_HowClose != null && myloc != null) {
			float distance = myloc.distanceTo(station.get_loc());
			vh.tv_HowClose.setText(dec.format(Utils.metersToMiles(distance)) + " mi");
		}
		
		if (vh.iv_Pic != null) {
			// The type is mapped to an array index, so an unknown type shows the blank logo at
			// index 0.
			vh.iv_Pic.setImageResource(Utils.logo_images[Utils.getBrandImageId(type)]);
		}
	}

	public Station getStation(int pos) {
		return mCursor.getModel(pos);
	}
	
	/**
	 * Only stores the location; rows show the new distance when they are next bound.
	 */
	public void passNewLoc(Location loc) {
		Log.e("i","passNewLoc "+ (mCursor== null) );
		myloc = loc;
	}
	
}
