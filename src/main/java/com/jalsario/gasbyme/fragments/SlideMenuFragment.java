/*
 * Builds the slide-out drawer: a two-entry navigation list shown as a header, and an expandable
 * list with one category of brand checkboxes taken from ProperActivity's in-use ids and names.
 * onCreateView builds that category and restores its checked states from default
 * SharedPreferences, and onPause writes them back. bindExpandAdapter builds the headers and filter
 * adapter on its first call, and later calls only hand over a new GasFrag. getExpandAdapter and
 * setItemChecked force that binding. currentTabOpen selects the highlighted row in SideAdapter.
 */
package com.jalsario.gasbyme.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalsario.gasbyme.ProperActivity;
import com.jalsario.gasbyme.bitsandbobs.ExpandableListAdapter;
import com.jalsario.gasbyme.bitsandbobs.Utils;
import com.jalsario.gasbyme.model.CheckableCategory;
import com.jalsario.gasbyme.model.CheckableCriteria;
import com.jalsario.gasus.R;

import java.util.ArrayList;

public class SlideMenuFragment extends SherlockFragment {

	private CheckableCategory[] categories;

	private ListView mDrawerList;
	private ExpandableListView lv_choices;

	private ExpandableListAdapter mExpandAdapter;
	
	private String[] mTabTitles;
	
	private Typeface light_roboto;
	
	private static final String KEY_CRIT_ID = "kcid";
	private static final String KEY_CRIT_VAL = "kcv";

	/**
	 * -1 means no tab has been opened yet. It is public and is read by SideAdapter to highlight
	 * the open row.
	 */
	public int currentTabOpen = -1;
	private SharedPreferences prefs = null;
	
	public SlideMenuFragment(){
	      // The retained instance keeps currentTabOpen across activity recreation, so
	      // onActivityCreated announces tab 0 only once.
	      this.setRetainInstance(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is new, so the headers and adapter must be rebuilt against the new lv_choices
		// on the next bind.
		mExpandAdapter = null;
		
		View vw = inflater.inflate(R.layout.slide_out_menu, container, false);
		
		light_roboto = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		// Position 0 is tab_2a and position 1 is tab_1a; the icon and colour arrays in
		// bindExpandAdapter, and the position passed to selectItem, use the same order.
		mTabTitles = new String[]{getString(R.string.tab_2a_title), getString(R.string.tab_1a_title)};
		
		lv_choices = (ExpandableListView) vw.findViewById(R.id.lv_choices);

		// Only one category exists; it must be created before addCriteria, which reads its criteria
		// list.
		categories = new CheckableCategory[1];

		generateCriteriaHeaders(R.string.crit_2, 0);

		// The id and name arrays are parallel; names must be at least as long as ids, and each id
		// also selects its brand logo through Utils.
		int[] InUseRealNameIds = ((ProperActivity) getActivity()).getInUseIds();
		String[] InUseRealNames = ((ProperActivity) getActivity()).getInUseNames();
		
		for (int i = 0; i < InUseRealNameIds.length; i++) {
			categories[0] = addCriteria(categories[0], InUseRealNames[i], InUseRealNameIds[i], Utils.logo_images[Utils.getBrandImageId(InUseRealNameIds[i])]);
		}
		
		// prefs must be set before fillWithSavedValues here and before saveCritValues in onPause.
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		
		fillWithSavedValues();
				
		return vw;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs only while no tab is recorded, so a retained instance does not reset the user's
		// tab.
		if(getActivity() != null && currentTabOpen == -1){
			currentTabOpen = 0;
			((ProperActivity)getActivity()).onMenuAttached(currentTabOpen);
		}
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		// State is saved on every pause, before the superclass call.
		saveCritValues();
		super.onPause();
	}
	
	
	/**
	 * Stores a named, empty category at index; categories must already have room for it.
	 */
	private void generateCriteriaHeaders(int string_res, int index) {
		CheckableCategory category = new CheckableCategory();
		category.setName(getResources().getString(string_res));

		categories[index] = category;
	}

	/**
	 * Appends one criterion to the category's list and returns the same category, so each call in
	 * the loop adds exactly one entry.
	 */
	private CheckableCategory addCriteria(CheckableCategory to_add_to,
			String name, int id, Integer icon) {
		ArrayList<CheckableCriteria> criteriaList = to_add_to.getCriteria();
		CheckableCriteria criteria = new CheckableCriteria(id);
		criteria.setName(name);
		criteria.setIcon(icon);

		criteriaList.add(criteria);
		to_add_to.setCriteria(criteriaList);
		return to_add_to;
	}
	
	private void fillWithSavedValues(){
		
		if(prefs.getString(KEY_CRIT_ID, "").length() > 0){
			// Both lists are comma-joined in matching order, e.g. ids "3,7," and vals "1,0,";
			// split drops the trailing empty entry, and every entry must parse as an integer. An
			// empty saved list restores nothing.
			String[] crit_ids = prefs.getString(KEY_CRIT_ID, "").split(",");
			// crit_vals is read at the same index y, so it must have at least as many entries as
			// crit_ids.
			String[] crit_vals =  prefs.getString(KEY_CRIT_VAL, "").split(",");
			
			ArrayList<CheckableCriteria> crits;
			
			// Each saved id is compared against every criterion. Ids no longer in use are ignored,
			// criteria with no saved entry keep their default, and for a duplicated id the last
			// entry wins.
			for(int i=0; i<categories.length; i++){
				crits = categories[i].getCriteria();
				
				for(int y=0; y<crit_ids.length; y++){
					for(CheckableCriteria crit : crits){
						if (Integer.parseInt(crit_ids[y]) == crit.getId()) {
							crit.setChecked(Integer.parseInt(crit_vals[y]) == 1);
						}
					}
				}
				
			}
		}
		
	}
	
	/**
	 * Writes both lists with a comma after each entry; for criteria 3 (checked) and 7 (unchecked)
	 * it stores "3,7," and "1,0,". With no criteria it stores empty strings, which the next load
	 * treats as nothing to restore.
	 */
	private void saveCritValues() {
		String ids = "";
		String vals = "";

		ArrayList<CheckableCriteria> crits;
		
		for (int i = 0; i < categories.length; i++) {
			crits = categories[i].getCriteria();
			
			for (CheckableCriteria crit : crits) {
				ids += crit.getId() + ",";
				vals += (crit.isChecked() ? "1" : "0") + ",";
			}
		}

		// commit writes synchronously and its boolean result is ignored.
		prefs.edit().putString(KEY_CRIT_ID, ids).putString(KEY_CRIT_VAL, vals).commit();
	}

	
	/**
	 * Does nothing until the view exists. The first call inflates the navigation header and the
	 * filter header, sets both adapters and expands the only group; later calls only pass the new
	 * fragment to the existing adapter.
	 */
	public void bindExpandAdapter(GasFrag mFrag) {

		if(lv_choices != null){
			if(mExpandAdapter == null) {
				
				// Icons are indexed by tab position and must match the order of mTabTitles.
				int[] icons_off = {R.drawable.ic_map_g, R.drawable.ic_list_g};
				int[] icons_on = {R.drawable.ic_map_w, R.drawable.ic_list_w};
				
				// Indexed by tab position, like the icon arrays.
				int[] bg_colors = getResources().getIntArray(R.array.bg_colors);
				View vw = getActivity().getLayoutInflater().inflate(R.layout.list_side_thing_gah, lv_choices, false);
				
				mDrawerList = (ListView) vw.findViewById(R.id.lv_drawer_nav);
				
				// This header is not selectable. Both headers are added before setAdapter, which
				// older Android releases require.
				lv_choices.addHeaderView(vw, null, false);
				
				View filter_header = getActivity().getLayoutInflater().inflate(R.layout.filter_header, lv_choices, false);
				final CheckBox cb_reset_filter = (CheckBox) filter_header.findViewById(R.id.cb_reset_filter);
				
				// A tap anywhere on the filter header toggles its checkbox; the checkbox itself is
				// handed to the ExpandableListAdapter below.
				filter_header.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cb_reset_filter.toggle();
					}
				});
				
				lv_choices.addHeaderView(filter_header);
				
				mDrawerList.setAdapter(new SideAdapter(getActivity(), R.layout.drawer_list_item, mTabTitles, light_roboto, icons_on, icons_off, bg_colors));
				
				// Set the list's click listener
				mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
				
			    mExpandAdapter = new ExpandableListAdapter(getActivity(), light_roboto, categories, mFrag, cb_reset_filter, lv_choices);
			    lv_choices.setAdapter(mExpandAdapter);
			    
			    // Taps on a child row toggle the checkbox held in the row's ViewHolderCB tag, and
			    // returning true consumes the click. Every child view must carry that tag.
			    lv_choices.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					
					@Override
					public boolean onChildClick(ExpandableListView parent, View vw,
							int groupPosition, int childPosition, long id) {
						
						ExpandableListAdapter.ViewHolderCB vh = (ExpandableListAdapter.ViewHolderCB) vw.getTag();
						CheckBox cBox   = vh.checkbox;
						cBox.toggle();
						return true;
					}
				});
				
				
			    // Group 0 is the only category, so it is shown expanded.
			    lv_choices.expandGroup(0);
			} else{
				mExpandAdapter.passFrag(mFrag);
			}
		}
	    
		
	}
	
	public ArrayList<CheckableCriteria> getAllCheckedCriteria(){
		// Requires a prior bind; before it, mExpandAdapter is null.
		return mExpandAdapter.getAllCheckedCriteria();
	}
	
	public ExpandableListAdapter getExpandAdapter(GasFrag mFrag){
		// Binding is attempted here, but the result stays null if the view has not been created.
		if(mExpandAdapter == null){
			bindExpandAdapter(mFrag);
		} return mExpandAdapter;
	}
	
	public void setItemChecked(int position, boolean b, GasFrag mFrag) {
		if(mExpandAdapter == null){
			bindExpandAdapter(mFrag);
		}
		
		// Relies on the bind above having set mDrawerList, which needs the view to exist.
		mDrawerList.setItemChecked(position, b);
	}

	/**
	 * Draws each tab row and highlights the row whose position equals the outer currentTabOpen.
	 */
	private class SideAdapter extends ArrayAdapter<String> {

		private int[] icons_on;
		private int[] icons_off;
		private String[] names;
		private Typeface light_roboto;
		private int[] bg_colors;
		
	    public SideAdapter(Context context, int textViewResourceId, String[] names, Typeface light_roboto, int[] icons_on, int[] icons_off, int[] bg_colors){
	        // No items are given to the superclass; the row count comes from names through
	        // getCount.
	        super(context, textViewResourceId);
	        
	        this.names = names;
	        this.icons_on = icons_on;
	        this.icons_off = icons_off;
	        this.light_roboto = light_roboto;
	        this.bg_colors = bg_colors;
	    }
	    
		@Override
		public int getCount() {
			return names.length;
		}
	    
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
				
			}
			
			// The background is set on every bind because recycled rows may carry another row's
			// highlight.
			convertView.setBackgroundColor(currentTabOpen == position ? 0xCC333333 : Color.TRANSPARENT);
			
			ImageView iv_icon      = (ImageView) convertView.findViewById(R.id.iv_icon);
			View      indicator    = convertView.findViewById(R.id.indicator);
			
			TextView  tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			
			tv_title.setTypeface(light_roboto);
			tv_title.setText(names[position]);
			
			// Both icon arrays are indexed by tab position, so they must have as many entries as
			// names.
			iv_icon.setImageResource(currentTabOpen == position ? icons_on[position] : icons_off[position]);
			
			if(currentTabOpen == position) {
				indicator.setBackgroundColor(bg_colors[position]);
				indicator.setVisibility(View.VISIBLE);
			} else {
				indicator.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}

	/**
	 * Forwards the tapped tab position to ProperActivity.selectItem.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((ProperActivity)getActivity()).selectItem(position, false);
		}
	}
}
