/*
 * Holds one station's id, address, name, brand type, location and distance text, filled through
 * setters.
 */
package com.jalsario.gasbyme.model;

import android.location.Location;

public class Station {

	protected int _id;
	protected String address;
	protected String name=null;
	protected int type;
	protected Location loc;
	protected String dist;
	
	public Station(){}
	public void set_id(int _id) {
		this._id = _id;
	}
	public void set_address(String _address) {
		this.address = _address;
	}
	public void set_name(String _name) {
		this.name = _name;
	}
	public void set_type(int type) {
		this.type = type;
	}
	
	/**
	 * Builds a fresh Location with an empty provider name instead of reusing one.
	 */
	public void set_loc(double lat, double lng) {
		
		loc = new Location("");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
	}

	public void set_dist(String dist) {
		this.dist = dist;
	}

	public int get_id() {
		
		return _id;
	}
	
	public String get_address() {
		return address;
	}
	
	public String get_name() {
		return name;
	}
	
	public int get_type() {
		
		return type;
	}
	
	public Location get_loc() {
		
		return loc;
	}
	
	/**
	 * get_lat and get_lng need loc to be set first, or they throw NullPointerException.
	 */
	public double get_lat() {
		
		return loc.getLatitude();
	}
	
	public double get_lng() {
		
		return loc.getLongitude();
	}
	
	public String get_dist() {
		return dist;
		
	}
	
}
