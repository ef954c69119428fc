/*
 * Base fragment that takes locations from an OnLocationFragListener and asks it to start a loader
 * for CurStation results. The listener must be set before onStart, which calls it without a null
 * check.
 */
package com.jalsario.gasbyme.fragments;

import android.location.Location;
import android.support.v4.app.LoaderManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.jalsario.gasbyme.ProperActivity;
import com.jalsario.gasbyme.model.CurStation;

public abstract class GasFrag extends SherlockFragment implements LoaderManager.LoaderCallbacks<CurStation> {

	protected Location currentLoc = null; 
	
	public GasFrag() {
		super();
	}

	public void setOnLocationDealtWithListener(OnLocationFragListener olfl) {
		mOnLocationFragListener = olfl;
	}
	
	public abstract void newLoc(Location retLoc);
	public abstract int getLoaderId();

	/**
	 * Does nothing until both a listener and a current location are set; passes this fragment as
	 * the loader callbacks, with the subclass's loader id.
	 */
	public void requestNewCursor() {
		if (mOnLocationFragListener != null && currentLoc != null)
			mOnLocationFragListener.nowInitLoader(GasFrag.this,getLoaderId());
	}
	
	/** Passes the initial location from the listener to newLoc, if one is available.
	 */
	@Override
	public void onStart() {
		if (mOnLocationFragListener.hasInitLoc()) {
			newLoc(mOnLocationFragListener.getInitLoc());
		} 
		super.onStart();
	}
	
	@Override
	public void onResume() {
		// Hands this fragment to the hosting activity, which must be a ProperActivity.
		if (getActivity() != null)
			((ProperActivity)getActivity()).getExpandAdapter(this);
		super.onResume();
	}
	
	public abstract boolean onBack();
	
	public interface OnLocationFragListener{
		public boolean hasInitLoc();
		public Location getInitLoc();
		public void nowInitLoader(
				LoaderManager.LoaderCallbacks<CurStation> loaderCallbacks, int loadType);

		public boolean hasReturnLoc();

		public Location getReturnLoc();
	}
	
	protected OnLocationFragListener mOnLocationFragListener;

}
