/*
 * Base for fragments that edit a price as two two-character fields: the first holds the whole part
 * and the second holds the fractional part. createAndBindTwoEditTexts binds both fields from the
 * given view and moves focus to the second field when the first is full or on IME Next. After
 * every edit of the first field it calls the subclass's showOrHidePosButton. setETPrices fills
 * only the hints, either from a service's price or from the fields' current text. Subclasses
 * supply hideInfoWindow and showOrHidePosButton.
 */
package com.jalsario.gasbyme.fragments;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalsario.gasbyme.model.GasService;
import com.jalsario.gasus.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class ServicesFragment extends SherlockFragment {
	
	protected EditText et_price_1;
	protected EditText et_price_2;
	/**
	 * This class only reads the flag, through isInfoWindowOpen; it is set elsewhere.
	 */
	protected boolean services_info_window_showing = false;
	
	public boolean isInfoWindowOpen(){
		return services_info_window_showing;
	}

	protected View createAndBindTwoEditTexts(View edit_gas_price){
		
		et_price_1 = (EditText) edit_gas_price.findViewById(R.id.et_price_1);
		et_price_2 = (EditText) edit_gas_price.findViewById(R.id.et_price_2);
		
    	final InputFilter[] filterArray = new InputFilter[1]; 
		   
    	// One shared filter caps each field at two characters, matching the two-digit halves that
    	// setETPrices produces.
    	filterArray[0] = new InputFilter.LengthFilter(2); 
    	  
    	et_price_1.setFilters(filterArray);
    	et_price_2.setFilters(filterArray);
    	
    	et_price_1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Returning true consumes Next so the default focus search does not run; any other
				// action returns false and keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					et_price_2.requestFocus();
					return true;
	            }
				return false;
			}
		});
    	
    	et_price_1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The length filter stops input at two characters, so reaching two means the whole
				// part is complete.
				if(s.length() > 1){
				   et_price_2.requestFocus();
				}
				
				// Runs after every change, deletions included, so the subclass can re-check the
				// button on each keystroke.
				showOrHidePosButton();
			}
    	});
    	
    	return edit_gas_price;
	}
    
    protected void setETPrices(GasService serv, boolean override) {
		String init_1 = "00";
		String init_2 = "00";
		
		// When the fields are unbound, the price is still formatted, but the null check below
		// skips applying it.
		if(override || et_price_1 == null || et_price_2 == null){
			if(serv.getPrice() != null){
			  DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
			  
			  // English symbols force '.' as the separator so the split works in any locale; a
			  // price of 3.5 formats as 03.50 and splits into 03 and 50, while a three-digit whole
			  // part gives a three-character first hint.
			  DecimalFormat df = new DecimalFormat("00.00",otherSymbols);
			  
			  String[] prices = df.format(serv.getPrice()).split("\\.");
			  
			  init_1 = prices[0];
			  init_2 = prices[1];
			}
		} else {
			// Without override, the typed text becomes the hint, and the existing text is left as
			// it is.
			init_1 = et_price_1.getText().toString();
			init_2 = et_price_2.getText().toString();
		}
		
		if (et_price_1 != null && et_price_2 != null) {
			et_price_1.setHint(init_1);
			et_price_2.setHint(init_2);
		}
		
	}
    
    /**
     * Both branches toggle the soft keyboard rather than set it, so the result depends on its
     * state at the time of the call; a null context does nothing.
     */
    protected void setKeyboardVisibility(Context c, boolean visible){
    	if(c != null){
    		InputMethodManager inputMethodManager = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
    		
    		if(visible){
    			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    		} else {
    			inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
    		}
    	}
    }
    
	public abstract void hideInfoWindow();
	/**
	 * Called after every change to the first price field.
	 */
	protected abstract void showOrHidePosButton();

}
