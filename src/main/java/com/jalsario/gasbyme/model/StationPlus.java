/*
 * A Station that also holds an array of gas ids and a phone number.
 */
package com.jalsario.gasbyme.model;

public class StationPlus extends Station {

	private int[] gas_ids;
	private String tel = null;
	
	
	/**
	 * The array reference is stored as given, not copied.
	 */
	public void setGasIds(int[] ids){
		gas_ids = ids;		
	}
	public int[] getGasIds(){
		return gas_ids;		
	}
	public void set_tel(String tel) {
		this.tel = tel;
	}
	public String get_tel() {
		return tel;
	}
	
}
