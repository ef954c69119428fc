/*
 * Stand-in for Google Mobile Ads, which no registry serves and which is an outside service: a
 * plain view that keeps the request it is given and fetches nothing.
 */
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;

public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

	final ArrayList<String> testDevices;
	final Location location;

	private AdRequest(Builder builder) {
		testDevices = builder.testDevices;
		location = builder.location;
	}

	public static final class Builder {

		private final ArrayList<String> testDevices = new ArrayList<String>();
		private Location location;

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public Builder setLocation(Location location) {
			this.location = location;
			return this;
		}

		public AdRequest build() {
			return new AdRequest(this);
		}
	}
}
