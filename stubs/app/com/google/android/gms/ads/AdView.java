/*
 * Stand-in for Google Mobile Ads, which no registry serves and which is an outside service: a
 * plain view that keeps the request it is given and fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		this.request = request;
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
