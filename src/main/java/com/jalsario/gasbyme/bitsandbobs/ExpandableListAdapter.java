/*
 * Backs an ExpandableListView whose groups are CheckableCategory objects and whose children are
 * their CheckableCriteria, with each checked state kept in the model objects rather than in the
 * views. A separate reset checkbox mirrors the criteria: it becomes checked when every criterion
 * is checked, unchecked when none is, and stays as it is when they are mixed. Ticking a child
 * updates its criterion, re-syncs the reset box and asks GasFrag for a new cursor. Toggling the
 * reset box sets every criterion, redraws the list and asks for a new cursor without re-syncing.
 * Listeners are detached whenever a box is set from code, so binding never triggers filtering.
 */
package com.jalsario.gasbyme.bitsandbobs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsario.gasbyme.fragments.GasFrag;
import com.jalsario.gasbyme.model.CheckableCategory;
import com.jalsario.gasbyme.model.CheckableCriteria;
import com.jalsario.gasus.R;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
 
    private Context context;
    private CheckableCategory[] categories;
    private GasFrag gasFrag; 
    private Typeface light_roboto;
    private CheckBox cb_reset_filter;
    private ExpandableListView lv_list;
 
    public ExpandableListAdapter(Context context, Typeface light_roboto, CheckableCategory[] categories, GasFrag gasFrag, CheckBox cb_reset_filter, ExpandableListView lv_list) {
        this.context = context;
        this.categories = categories;
        this.gasFrag = gasFrag;
        this.light_roboto = light_roboto;
        this.cb_reset_filter = cb_reset_filter;
        this.lv_list = lv_list;
        // The reset box is synced first, while no listener from this adapter is on it, so
        // construction cannot run resetFilters; the next call attaches the listener even when the
        // criteria are mixed and nothing was synced.
        reCheckButtonIfNeeded();
        bindCheckBoxWithListener();
    }
 
    /**
     * Indexes the categories array and then that category's criteria list, so positions out of
     * range throw.
     */
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<CheckableCriteria> criteriaList = categories[groupPosition].getCriteria();
        return criteriaList.get(childPosition);
    }
 
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
 
    //child
    public View getChildView(int groupPosition, final int childPosition,
        boolean isLastChild, View view, ViewGroup parent) {
 
        CheckableCriteria criteria = (CheckableCriteria) getChild(groupPosition, childPosition);
        ViewHolderCB vh;
        // Rows are recycled: a new row stores its ViewHolderCB as its tag, and a reused row reads
        // it back instead of searching the views again.
        if (view == null) {
            LayoutInflater inf = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.child_row, parent, false);
            vh = new ViewHolderCB();
            vh.tv_name = (TextView) view
                .findViewById(R.id.tv_name);
            vh.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            vh.iv_brand = (ImageView) view.findViewById(R.id.iv_brand);
            view.setTag(vh);
        } else {
        	
        	
            vh = (ViewHolderCB) view.getTag();
        }
       
        //set properties
        vh.groupPosition = groupPosition;
        vh.childPosition = childPosition;
        
        vh.tv_name.setText(criteria.getName()
                .trim());
        
        // Without detaching first, setting a recycled box to this criterion's state would fire
        // criteriaCheckListener and request a new cursor on every bind that changes the box.
        vh.checkbox.setOnCheckedChangeListener(null);
        vh.checkbox.setChecked(criteria.isChecked());
        
        // INVISIBLE rather than GONE keeps the icon's space, so rows with and without an icon line
        // up.
        if (criteria.getIcon() != null) {
        	vh.iv_brand.setImageResource(criteria.getIcon());
        	vh.iv_brand.setVisibility(View.VISIBLE);
        } else {
        	vh.iv_brand.setImageBitmap(null);
        	vh.iv_brand.setVisibility(View.INVISIBLE);
        }
        
        
        // The checkbox carries the holder in its own tag because the listener only receives the
        // checkbox.
        vh.checkbox.setTag(vh);        
        vh.checkbox.setOnCheckedChangeListener(criteriaCheckListener);

        return view;
    }

    /**
     * Shared by all child checkboxes; it is only attached after a row is fully bound.
     */
    CompoundButton.OnCheckedChangeListener criteriaCheckListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ViewHolderCB vh = (ViewHolderCB) buttonView.getTag();
			CheckableCriteria crit = (CheckableCriteria) getChild(vh.groupPosition, vh.childPosition);
			crit.setChecked(isChecked);		
			// True here because a single toggle can make the criteria all checked or all
			// unchecked, e.g. unticking the last checked one makes the reset box unchecked.
			checkChanged(true);
		}

	};
    
    //counts the criteria inside a group
    public int getChildrenCount(int groupPosition) {
        ArrayList<CheckableCriteria> criteriaList = categories[groupPosition].getCriteria();
        return criteriaList.size();
    }
 
    public Object getGroup(int groupPosition) {
        return categories[groupPosition];
    }
 
    public int getGroupCount() {
        return categories.length;
    }
 
    /**
     * Group and child ids are simply their positions.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
 
    //list title + opened indicator
    public View getGroupView(int groupPosition, boolean isLastChild,
        View view, ViewGroup parent) {
        CheckableCategory category = (CheckableCategory) getGroup(groupPosition);
        ViewHolderGroup vh;
        if (view == null) {
            vh = new ViewHolderGroup();
            LayoutInflater inf = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inf.inflate(R.layout.group_heading, parent, false);
            vh.heading = (TextView) view
                .findViewById(R.id.heading);
            vh.expanded_ind = (ImageView) view.findViewById(R.id.expanded_ind); 
            view.setTag(vh);
        } else {
            vh = (ViewHolderGroup) view.getTag();
        }
        vh.heading.setTypeface(light_roboto);
        vh.heading.setText(category.getName().trim());
        
        // The arrow reflects the expansion state at the moment the group view is bound.
        vh.expanded_ind.setImageResource(lv_list.isGroupExpanded(groupPosition)? R.drawable.ic_up_arrow : R.drawable.ic_down_arrow);

        return view;
    }
 
    public boolean hasStableIds() {
        return true;
    }
 
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    

    public static class ViewHolderCB {
        TextView tv_name;
        ImageView iv_brand;
        public CheckBox checkbox;
        int groupPosition;
        int childPosition;
    }
    public static class ViewHolderGroup {
    	TextView heading;
    	ImageView expanded_ind;
    }
    
    
    /**
     * Called with false from resetFilters, whose reset box already shows the new state. With no
     * GasFrag nothing is requested.
     */
    public void checkChanged(boolean checkButton) {
    	if (checkButton) {
    		reCheckButtonIfNeeded();
    	}
		Log.e("i", "checkChanged at the disco");
    	if (gasFrag != null) {
			gasFrag.requestNewCursor();
    	}
    }
    
    
    
    
    /**
     * Walks categories in array order and their criteria in list order; the result is a new list,
     * empty when nothing is checked.
     */
    public ArrayList<CheckableCriteria> getAllCheckedCriteria() {
    	ArrayList<CheckableCriteria> checked = new ArrayList<CheckableCriteria>();
    	
		for (int i = 0; i < categories.length; i++) {
		    for (CheckableCriteria crit : categories[i].getCriteria()) {
		    	
		    	if (crit.isChecked()) {
			    	checked.add(crit);
		    	}
		    }
		}
    	
    	return checked;
    }

	/**
	 * Replaces the fragment that receives cursor requests; null stops the requests.
	 */
	public void passFrag(GasFrag gasFrag) {
		this.gasFrag = gasFrag;
	}

//if all boxes are unchecked (or all checked), set the reset filter button to match
	private void reCheckButtonIfNeeded() {
		//check all criteria 
		Boolean b = buttonNeedsRecheck();
		// Null means the criteria are mixed, so the reset box keeps whatever state it had.
		if (b != null) {
			Log.e("i","!!!!!!! reCheckButtonIfNeeded "+ b);
			checkButtonVisually(b);
		}
	}

	private void checkButtonVisually(Boolean b) {
		// Detached so that setting the box from code does not call resetFilters and overwrite the
		// criteria; the listener is put back right after.
		cb_reset_filter.setOnCheckedChangeListener(null);
		cb_reset_filter.setChecked(b);
		bindCheckBoxWithListener();
	}
	
	private void bindCheckBoxWithListener() {
		cb_reset_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				resetFilters(isChecked);
			}
		});
	}
	
	/**
	 * Returns FALSE when none are checked, which includes having no criteria at all, TRUE when all
	 * are checked, and null otherwise. For example, 3 checked and 2 unchecked gives null.
	 */
	private Boolean buttonNeedsRecheck() {
		short trueCount = 0;
		short falseCount = 0;
		for (int i = 0; i < categories.length; i++) {
		    for (CheckableCriteria crit : categories[i].getCriteria()) {
		    	
		    	if (crit.isChecked()) {
		    		trueCount++;
		    	} else {
		    		falseCount++;
		    	}
		    }
		}

		Log.e("i","counts are in "+ trueCount + " | " + falseCount);
		
		return trueCount == 0 ? Boolean.FALSE : falseCount == 0? Boolean.TRUE: null;
	}

	private void resetFilters(boolean checked) {
		
		for (int i = 0; i < categories.length; i++) {
		    for (CheckableCriteria crit : categories[i].getCriteria()) {
		    	// Every criterion takes the reset box's state, so unticking it unchecks all
		    	// filters.
		    	crit.setChecked(checked);
		    }
		}
		
		// Redraws the visible child boxes; getChildView detaches their listener while setting
		// them, so this does not re-enter checkChanged.
		notifyDataSetChanged();
		
		checkChanged(false);
		
	}
	
}
